/*
 * Models one HTTP request of a load test: a method, a URL built on the configured server,
 * parameters that form a query string or POST body, variables captured from response text, an
 * optional body template file, and child requests. Callers pass a map of captured variables and a
 * User into buildURL and buildPostData. findVariables fills that same map from response text for
 * later requests. hit accumulates delay statistics under the object's lock so concurrent threads
 * can record timings.
 */
package com.selnolia.jload.load;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

// one HTTP request, with all of the required data
public class Task {
    private String name;
    private String path;
    private String method = "GET";
    private String body = null;
    private String file = null;
    private String contentType = "application/x-www-form-urlencoded";
    /**
     * An empty encoding makes processFile use the platform default charset.
     */
    private String encoding = "";
    private ArrayList parameters = new ArrayList();
    private ArrayList variables = new ArrayList();
    private ArrayList subtasks = new ArrayList();
    private byte[] postData;
    
    // delays
    private long numHits = 0;
    private long totalDelay = 0;
    private long aveDelay = 0;
    private long maxDelay = 0;
    /**
     * Starts at Long.MAX_VALUE so the first hit always becomes the minimum, and getMinDelay
     * reports this value until then.
     */
    private long minDelay = Long.MAX_VALUE;
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
    
    /**
     * The comparison is case-sensitive, so a method of "get" is neither GET nor POST.
     */
    public boolean isGet() {
        return method.equals("GET");
    }
    
    public boolean isPost() {
        return method.equals("POST");
    }
    
    public void setPath(String path) {
        String server = Settings.getServer();
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
        	server = "http://" + server;
        }
        this.path = server + path;
    }
    
    public String getPath() {
        return path;
    }
    
    public void setFile(String file) {
        this.file = file;
    }
    
    public String getFile() {
        return file;
    }
    
    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }
    
    public void addVariable(Variable variable) {
        variables.add(variable);
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public String getContentType() {
        return this.contentType;
    }
    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    public String buildURL(HashMap variables, User user) {
        if (isGet()) {
            String query = buildQuery(variables, user);
            if (query != null) {
                return path + '?' + query;
            }
        }
        return path;
    }
    
    /**
     * Non-POST requests get null, and a file body takes precedence over parameters. No parameters
     * give an empty array, and the query is encoded with the default charset rather than the
     * encoding field.
     */
    public byte[] buildPostData(HashMap variables, User user) {
        if (!isPost()) {
            return null;
        }
        
        if (file != null) {
            return processFile(variables, user);
        }
        
        String query = buildQuery(variables, user);
        if (query == null) {
            return new byte[0];
        } else {
            return query.getBytes();
        }
    }
    
    /**
     * Each variable that finds a value overwrites any earlier entry of that name in the shared
     * map.
     */
    public void findVariables(String src, HashMap variables) {
        for (int i = 0; i < this.variables.size(); ++i) {
            Variable var = (Variable) this.variables.get(i);
            String value = var.findValue(src);
            if (value != null) {
                variables.put(var.getName(), value);
            }
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append(name);
        
        return sb.toString();
    }
    
    private String buildQuery(HashMap variables, User user) {
        if (parameters.size() == 0) {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        // The loop has no condition and breaks after appending the last parameter, so '&' goes
        // only between entries.
        for (int i=0; ; ++i) {
            sb.append(((Parameter)parameters.get(i)).buildQuery(variables, user));
            if (i == parameters.size() - 1) {
                break;
            }
            sb.append('&');
        }
        
        return sb.toString();
    }
    
    // delays
    
    public void hit(long delay) {
        // hits come in simultaneously, so multiple threads must not access
        // these numbers at the same time.
        synchronized(this) {
            numHits++;
            totalDelay = totalDelay + delay;
            // Integer division truncates: delays 3 and 4 give a total of 7 and an average of 3.
            aveDelay = totalDelay / numHits;
            maxDelay = Math.max(maxDelay, delay);
            minDelay = Math.min(minDelay, delay);
        }
    }
    
    /**
     * The getters share the lock used by hit, so each one reads a value no concurrent hit is
     * midway through changing.
     */
    public synchronized long getNumHits() {
        return this.numHits;
    }
    
    public synchronized long getAveDelay() {
        return this.aveDelay;
    }
    
    public synchronized long getMaxDelay() {
        return this.maxDelay;
    }
    
    public synchronized long getMinDelay() {
        return this.minDelay;
    }
    
    public void addSubtask(Task childTask) {
    	subtasks.add(childTask);
    }
    
    public ArrayList getSubtasks() {
    	return subtasks;
    }

    public boolean areThereSubtasks() {
    	return !subtasks.isEmpty();
    }
    
    /**
     * Decodes the whole file with the chosen charset and re-encodes it with the same one. In
     * between, Util.substituteVars replaces $NAME$ markers from the variable map or the user's
     * login and password, and exits on unknown names. Any exception prints a message and returns
     * null, so a POST can still get null from buildPostData.
     */
    private byte[] processFile(HashMap variables, User user) {
        BufferedInputStream is = null;
        try {
            File file = new File(this.file);
            is = new BufferedInputStream(new FileInputStream(file));
            int len = (int) file.length();
            byte[] bytes = new byte[len];
            is.read(bytes);
            is.close();
            // without an encoding, the default charset
            String charset = encoding.length() == 0 ? Charset.defaultCharset().name() : encoding;
            String content = new String(bytes, 0, len, charset);
            content = Util.substituteVars(content, variables, user, this.file);
            return content.getBytes(charset);
        } catch(Exception e) {
            System.out.println( "Error while trying to read from file "+this.file);
            return null;
        }
    }
}
