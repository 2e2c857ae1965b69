/*
 * Simulates one user's browser for the load test. Each request opens a new HTTPClient connection,
 * but cookies carry across requests through the per-instance context object until stop() discards
 * them. service() sends a Task as GET or POST, building its URL and body from the user and a
 * shared variable map. After each response the body may be saved to disk and is then handed back
 * to the task, so its variables can update that map for later tasks. The last status code and body
 * stay in fields for Client to read after each call.
 */
package com.selnolia.jload.load;

import HTTPClient.Cookie;
import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

public class Browser {

    /**
     * Text of the most recent response; replaced by every successful get or post and read by
     * Client for size and error checks.
     */
    private String body;
    private int statusCode;
    /**
     * User whose data feeds URL building, post data and saved file names.
     */
    private User user;

    static {
        /* accept all cookies without asking a policy handler */
        CookieModule.setCookiePolicyHandler(null);
    }
    
    public Browser(User user) {
        this.user = user;
    }

    /**
     * Static and process-wide: affects HTTPS connections opened afterwards by every Browser, not
     * only this one.
     */
    public static void setDefaultSSLSocketFactory() {
        HTTPConnection.setDefaultSSLSocketFactory(new MySSLSocketFactory());
    }

    /**
     * Name-to-value map shared by all tasks of this browser: constants and values found in
     * responses are stored here and read back when later URLs and post bodies are built.
     */
    private HashMap variables = new HashMap();

    /**
     * Only the CONST pseudo-task built from a constants element is accepted; null is passed in
     * place of a response body.
     */
    public void setConstants(Task task) throws Exception {
        if(task.getName().equals("CONST")) {
            task.findVariables(null, this.variables);
        }
        else {
            throw new Exception("browser method setConstants can only be used with task named CONST");
        }
    }
    
    /**
     * Dispatches on the task's method; a task that is neither GET nor POST only prints a message,
     * leaving status and body from the previous request in place.
     */
    public void service(Task task) throws IOException {
        if(task.isGet()) {
            get(task);
        }
        else if(task.isPost()) {
            post(task);
        }
        else {
            System.out.println("Can't service request - Unknown request method");
        }
    }
    

    public void get(Task task) throws IOException {
        String request = task.buildURL(this.variables, user);
        if(Settings.getShowRequest())
            System.out.println(request);
        
        get(request);

        // Write failures here propagate as IOException to the caller, unlike post(Task), which
        // prints them and continues.
        if(Settings.getSaveHTML()) {
            String filename = getSaveFilename(task, user);
            FileWriter out = new FileWriter(filename);
            try {
                out.write(this.body);
            }
            finally {
                out.close();
            }
        }

        // Runs after the save so the stored file is the raw response; later tasks then see any
        // variables this body yields.
        task.findVariables(this.body, this.variables);
    }
    
    
    public void get(String request) throws IOException {
        HTTPConnection http = null;
        // Preset to 500 so the field holds a failure code until a response status is read; any
        // exception below prints a stack trace and ends the process with status 1.
        this.statusCode = 500;
        try {
            URL url = new URL(request);
            http = new HTTPConnection(url);
            // Binding every connection to this browser's context keeps its cookies apart from
            // other Browser instances and carries them between its own requests.
            http.setContext(this.context);
            http.setCheckCertificates(false);
            // getFile() yields the path plus query string, since host and port are already fixed
            // by the connection.
            HTTPResponse rsp = http.Get(url.getFile());
            this.statusCode = rsp.getStatusCode();
            this.body = rsp.getText();
            rsp = null;
            http.stop();
            http = null;
            url = null;
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    

    public void post(Task task) {
        String request = task.buildURL(this.variables, user);
        String contentType = task.getContentType();
        String encoding = task.getEncoding();
        if (encoding != null) {
            // For example type text/xml with encoding UTF-8 gives the header value text/xml;
            // charset=UTF-8.
            contentType = contentType + "; charset=" + encoding;
        }
        NVPair[] reqHeaders = new NVPair[1];
        reqHeaders[0] = new NVPair("Content-type", contentType);
        byte[] postData = task.buildPostData(this.variables, user);
        // A task without post data ends the whole process rather than sending an empty body.
        if (postData == null) {
            System.out.println("No data found in file; post aborted.");
            System.exit(1);
        }

        // The body is shown decoded with the platform default charset.
        if(Settings.getShowRequest())
            System.out.println(request + " " + contentType + " " + new String(postData));

        post(request, postData, reqHeaders, encoding);

        if(Settings.getSaveHTML()) {
            String filename = getSaveFilename(task, user);

            // Save failures are printed and ignored so the test continues.
            try {
                FileWriter out = new FileWriter(filename);
                try {
                    out.write(this.body);
                }
                finally {
                    out.close();
                }
            }
            catch (java.io.IOException ie) {
                ie.printStackTrace();
            }
        }
        task.findVariables(this.body, this.variables);
    }

    
    public void post(String request, byte[] data, NVPair[] reqHeaders, String charset) {
        HTTPConnection http = null;
        this.statusCode = 500;
        try {
            URL url = new URL(request);
            http = new HTTPConnection(url);
            http.setContext(this.context);
            http.setCheckCertificates(false);
            HTTPResponse rsp = http.Post(url.getFile(), data, reqHeaders);
            this.statusCode = rsp.getStatusCode();
            // The response is decoded with the task's charset; if Java does not recognise that
            // name, the platform default is used instead.
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(rsp.getInputStream(), charset));
            }
            catch (UnsupportedEncodingException uee) {
                // we use encoding as java charset.
            
                // attempt to use default.
                in = new BufferedReader(new InputStreamReader(rsp.getInputStream()));
            }
            StringBuffer contentBuf = new StringBuffer();
            char[] buf = new char[1024];
            // Reads 1024-char chunks until end of stream; closing and nulling the reader at -1 is
            // what ends the loop.
            while(in != null) {
                int len = in.read(buf);
                if(len != -1) 
                    contentBuf.append(buf, 0, len);
                else {
                    in.close();
                    in = null;
                }
            }
            this.body = contentBuf.toString();
            rsp = null;
            contentBuf = null;
            http.stop();
            http = null;
            url = null;
        }
        catch (Exception e) {
            System.out.println("Exception while posting: " + e.getMessage());
            System.exit(1);
        }
    }
    

    public String getBody() {
        return (this.body);
    }

    public int getStatusCode() {
        return (this.statusCode);
    }

    /**
     * Lists cookies held for this browser's context only.
     */
    public Cookie[] listAllCookies() {
        return (CookieModule.listAllCookies(this.context));
    }

    /**
     * Discards this browser's cookies; Client calls it at the end of each pass.
     */
    public void stop() {
        CookieModule.discardAllCookies(this.context);
    }

    /**
     * Builds the path for a saved response. A login of dummy adds no prefix; any other login adds
     * login plus underscore. For example directory out/, login u1 and task home give
     * out/u1_home.html.
     */
    protected String getSaveFilename(Task task, User user) {
        String fname = null;
        // save output
        String directory = Settings.getFileDirectory();
        String userId = user.getLogin();
        if (userId.equals("dummy")) {
            userId = "";
        } else {
            userId = userId + "_";
        }
        // For this content type the name is the task's file path with its extension replaced by
        // .xlog, the login prefix going before the whole path: data/order.xml with login u1
        // becomes u1_data/order.xlog. A name without a dot makes substring throw.
        if (task.getContentType().equals("application/x-icc-xml")) {
            String xdl = task.getFile();
            xdl = xdl.substring(0, xdl.lastIndexOf("."));
            fname = userId + xdl + ".xlog";
        }
        else {
            fname = directory + userId + task.getName() + ".html";
        }
        return (fname);
    }

    /**
     * Its only role is as a key: HTTPClient keeps cookies per context object, so each Browser has
     * its own set.
     */
    private Object context = new Object();

    /**
     * Manual check: fetches one page and prints its length and cookie list, then prints both again
     * without a second request.
     */
    public static void main(String args[]) {
        User user = new User("test", "test");
        Browser brw = new Browser(user);
        try {
            brw.get("http://www.webstore.example");
            String body = brw.getBody();
            System.out.println("# size="+body.length());
            Cookie cookies[] = brw.listAllCookies();
            for(int i = 0; i < cookies.length; i++) {
                System.out.println(cookies[i]);
            }
            body = brw.getBody();
            System.out.println("# size="+body.length());
            cookies = brw.listAllCookies();
            for(int i = 0; i < cookies.length; i++) {
                System.out.println(cookies[i]);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

}
