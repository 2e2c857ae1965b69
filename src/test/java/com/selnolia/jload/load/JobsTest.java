/*
 * Runs the load jobs end to end over real sockets. setUp starts an in-process HTTP server on a
 * free loopback port, whose handler records each request as one text line, and points System.out
 * at a buffer. Each test writes its settings, script and users files into a temporary folder and
 * runs JLoad, Client, Browser or SimpleListener. It then checks the records through saw and
 * matches the captured output with regular expressions. tearDown restores System.out and stops the
 * server.
 */
package com.selnolia.jload.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import HTTPClient.NVPair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// the load runner's jobs, each against a server on a free loopback port
public class JobsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add records while the test thread reads
     * them.
     */
    private List seen = Collections.synchronizedList(new ArrayList());
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout = System.out;

    @Before
    public void setUp() throws IOException {
        // records each request; sets a cookie; /gone answers with an error page
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A record is the method, the URI, the Cookie and Content-type headers, then the
                // body; a missing header prints as null, and saw compares records by prefix.
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " cookie=" + ex.getRequestHeaders().getFirst("Cookie")
                        + " type=" + ex.getRequestHeaders().getFirst("Content-type") + " body=" + new String(ex.getRequestBody().readAllBytes()));
                // Only /gone gets the error-page text, still with status 200, so errors must be
                // spotted in the body; other paths get the token=[T0K3N] page for variable
                // capture.
                byte[] page = (ex.getRequestURI().getPath().equals("/gone") ? "<h1>Not Found (404)</h1>" : "<p>token=[T0K3N]</p>").getBytes();
                // Every reply sets sid=s1, so a later record with cookie=sid=s1 shows the cookie
                // was kept and resent.
                ex.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            }
        });
        server.start();
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        server.stop(0);
    }

    private String write(String name, String text) throws IOException {
        File file = new File(dir.getRoot(), name);
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
        return file.getPath();
    }

    private String settings(String server, String more) throws IOException {
        return write("jload.properties", "server=" + server + "\nminClientDelay=0\nmaxClientDelay=0\ntestInterval=1\n" + more);
    }

    private String local() {
        return "localhost:" + server.getAddress().getPort();
    }

    private String task(String name, String body) {
        // The path equals the task name, and body lands inside the task element, so parameters,
        // responses and nested tasks can go there.
        return "<task name='" + name + "' method='GET'><request path='/" + name + "'/>" + body + "</task>";
    }

    private boolean saw(String request) {
        for (int i = 0; i < seen.size(); i++) {
            // Prefix match; since a space follows the URI in each record, a trailing space in
            // request pins where the URI ends.
            if (((String) seen.get(i)).startsWith(request))
                return true;
        }
        return false;
    }

    // SimpleListener on a free port, listening in the background
    private int listen(boolean ssl) throws IOException {
        // Bind port 0 to learn a free port, then release it so SimpleListener can bind that
        // number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        final SimpleListener listener = new SimpleListener(port, true, ssl);
        Thread t = new Thread() {
            public void run() {
                try {
                    listener.listen();
                }
                catch (IOException e) {
                }
            }
        };
        // Daemon, so the looping listener does not keep the JVM alive; an IOException just ends
        // the thread.
        t.setDaemon(true);
        t.start();
        return port;
    }

    @Test
    public void jloadRunsScriptForEachUser() throws Exception {
        String upload = write("upload.txt", "user=$LOGIN$");
        String script = write("script.xml", "<script name='t'><constants><constant name='ITEM'>book-42</constant></constants>"
                + task("login", "<parameter name='user' value='$LOGIN$'/><parameter name='pw' value='$PASSWORD$'/>"
                        + "<parameter name='item' value='$ITEM$'/>"
                        + "<response><variable name='TOKEN'><leading>token=[</leading><trailing>]</trailing></variable></response>")
                + task("next", "<parameter name='t' value='$TOKEN$'/>" + task("sub", ""))
                + "<task name='form' method='POST'><request path='/form'/><parameter name='a' value='$LOGIN$'/></task>"
                + "<task name='upload' method='POST' type='text/plain' encoding='UTF-8'><request path='/upload'/>"
                + "<file name='" + upload + "'/></task>"
                + "<task name='plain' method='POST' type='text/plain'><request path='/plain'/><file name='" + upload + "'/></task></script>");
        String users = write("users.xml", "<users><user login='alice' password='secret'/></users>");

        JLoad.main(new String[] { settings(local(), ""), script, users, "1" });

        // Parameters keep their order, with $LOGIN$, $PASSWORD$ and the script constant $ITEM$
        // replaced; the trailing space shows the query ends there.
        assertTrue(seen.toString(), saw("GET /login?user=alice&pw=secret&item=book-42 "));
        // T0K3N was cut from the login reply between token=[ and ], and that reply's cookie is
        // sent back.
        assertTrue(seen.toString(), saw("GET /next?t=T0K3N cookie=sid=s1"));
        assertTrue(saw("GET /sub "));
        // Without a type attribute, a POST is form-encoded with an empty charset and its parameter
        // as the body.
        assertTrue(seen.toString(), saw("POST /form cookie=sid=s1 type=application/x-www-form-urlencoded; charset= body=a=alice"));
        // encoding='UTF-8' fills the charset, and the body is the file's text after substitution,
        // user=alice.
        assertTrue(seen.toString(), saw("POST /upload cookie=sid=s1 type=text/plain; charset=UTF-8 body=user=alice"));
        assertTrue(seen.toString(), saw("POST /plain cookie=sid=s1 type=text/plain; charset= body=user=alice"));
        String text = out.toString();
        String line = "alice\t\\d+\t200\t\\d+\t";
        // These lines must appear in this order: the second next line is indented one space and
        // the sub line two, followed by form and upload with no indent.
        assertTrue(text, text.matches("(?s).*\n" + line + "next\n " + line + "next\n  " + line + "sub\n" + line + "form\n" + line + "upload\n.*"));
        assertTrue(text, text.matches("(?s).*\nhits\t\\d+\nave\t\\d+\nmax\t\\d+\nmin\t\\d+\n"));
    }

    @Test(timeout = 30000)
    public void jloadRelaxedHttpsAcceptsSelfSignedServer() throws Exception {
        int port = listen(true);
        String script = write("script.xml", "<script name='s'>" + task("home", "") + "</script>");
        // a client that does not trust the test key refuses it; the listener goes on
        // (its plain socket stays open, so the listener reads the refusal)
        Socket plain = new Socket("localhost", port);
        // autoClose false layers TLS over plain without closing plain along with the TLS socket;
        // plain is closed only after the run.
        SSLSocket refused = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, "localhost", port, false);
        try {
            refused.startHandshake();
            fail("handshake with the untrusted test key");
        }
        catch (SSLHandshakeException e) {
        }

        // Relaxed certificate checking lets the runner finish its request to this same listener.
        JLoad.main(new String[] { settings("https://localhost:" + port, "ssl.relaxCertChecking=true\n"), script, "1" });
        plain.close();

        // With no users file the line shows login user0, and both the status 200 and the 161 must
        // match exactly.
        assertTrue(out.toString(), out.toString().matches("(?s).*\nuser0\t\\d+\t200\t161\thome\n.*"));
    }

    @Test
    public void errorPageEndsPassAndIsDumped() throws Exception {
        File dump = new File(System.getProperty("java.io.tmpdir"), "jloaderror_test_gone.html");
        // Deleted first so a file left by an earlier run cannot satisfy the exists check.
        dump.delete();
        // Client.main takes only a script, so the settings are loaded beforehand.
        Settings.load(settings(local(), ""));

        Client.main(new String[] { write("script.xml", "<script name='s'>" + task("gone", "") + task("after", "") + "</script>") });

        // Found from the page text, since /gone was answered with status 200.
        assertTrue(out.toString().contains("ERROR: body contained Not Found (404)"));
        assertTrue(dump.exists());
        // The failing task ends the pass, so the task after it is never requested.
        assertFalse(saw("GET /after"));
        dump.delete();
    }

    @Test
    public void clientMainRunsScriptOnce() throws Exception {
        Settings.load(settings(local(), ""));

        Client.main(new String[] { write("script.xml", "<script name='s'>" + task("home", "") + "</script>") });

        assertEquals(1, seen.size());
        assertTrue(out.toString(), out.toString().matches("test\t\\d+\t200\t\\d+\thome\n"));
    }

    @Test
    public void runJLoadEndsAfterItsTestInterval() throws Exception {
        String a = write("a.xml", "<script name='a'>" + task("a", "") + "</script>");
        String b = write("b.xml", "<script name='b'>" + task("b", "") + "</script>");
        long start = System.currentTimeMillis();

        new JLoad().runJLoad(new String[] { a, b }, "", new String[] { "ann", "ben" }, new String[] { "p1", "p2" },
                0, 0, 2, local(), false, false, false);

        long took = System.currentTimeMillis() - start;
        // At least 2000 ms shows the run waited out its interval; under 20000 ms shows it then
        // ended.
        assertTrue("took " + took, took >= 2000 && took < 20000);
        assertTrue(saw("GET /a ") && saw("GET /b "));
    }

    @Test
    public void browserPostsWithoutCharsetAndListsCookiesUntilStopped() throws Exception {
        Browser browser = new Browser(new User("u", "p"));
        browser.post("http://" + local() + "/", new byte[0], new NVPair[0], "");
        assertEquals("<p>token=[T0K3N]</p>", browser.getBody());
        assertEquals(1, browser.listAllCookies().length);
        assertEquals("sid", browser.listAllCookies()[0].getName());
        // stop() empties the cookie list, as the zero count below shows.
        browser.stop();
        assertEquals(0, browser.listAllCookies().length);
    }

    @Test
    public void simpleListenerAnswersAndPrintsRequest() throws Exception {
        int port = listen(false);
        Socket s = new Socket("localhost", port);
        s.setSoTimeout(10000);
        s.getOutputStream().write("GET /hello HTTP/1.0\r\n\r\n".getBytes());
        // readAllBytes returns only once the listener closes the connection.
        String answer = new String(s.getInputStream().readAllBytes());
        s.close();
        assertTrue(answer, answer.startsWith("HTTP/0.9 200 OK") && answer.endsWith("<p>Response from " + SimpleListener.class.getName() + "</body></html>"));
        // The listener prints on its own thread, so poll up to 100 times at 20 ms, about two
        // seconds.
        for (int i = 0; i < 100 && !out.toString().contains("GET /hello HTTP/1.0\r\n\r\n"); i++)
            Thread.sleep(20);
        assertTrue(out.toString(), out.toString().contains("GET /hello HTTP/1.0\r\n\r\n"));
    }

}
