package com.selnolia.jload.load;

import java.util.ArrayList;

// the cloneable inteface allows us to make multible copies of this 
// statistics object

public class Statistics implements Cloneable {
	/**
	 * clone is shallow, so clones share task, root and the substats list.
	 */
	private Task task;
	private long start;
	private long stop;
	private int status;
	private long dataSize;
	
	private Statistics root = null;
	private ArrayList substats = new ArrayList();
	
	// clear out all old junk so we can re-use this structure
	public void reset() {
		task = null;
		start = 0;
		stop = 0;
		// A record that is never given a status reports 500.
		status = 500;
		dataSize = 0;
		root = null;
		substats.clear();
	}
	
	public void setTask(Task task) {
		this.task = task;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setStop(long stop) {
		this.stop = stop;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}
	
	public Object clone() throws CloneNotSupportedException {
		/* Shallow copy: the clone shares the task, root and substats
		 * references with the original.
		 */
		return super.clone();
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(stop - start);       // delay
		sb.append("\t" + status);      // status
		sb.append("\t" + dataSize);    // response bytes
		sb.append("\t" + task);        // task;
		
		return sb.toString();
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList getSubstats() {
		return substats;
	}

	public void addSubstat(Statistics substat) {
		substats.add(substat);
	}

	public Statistics getRootstat() {
		return root;
	}

	public void setRootstat(Statistics root) {
		this.root = root;
	}

}
