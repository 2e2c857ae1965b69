/*
 * Read access to a parsed load script: its top-level tasks and aggregate timing figures.
 */
package com.selnolia.jload.load;

import java.util.ArrayList;

public interface Script {

    public String getName();

    public ArrayList getTasks();

    public long getNumHits();

    public long getAveDelay();

    public long getMaxDelay();

    public long getMinDelay();
   
}
