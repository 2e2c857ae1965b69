/*
 * Runs the script repeatedly for one simulated user on its own thread until the Driver reports the
 * test is over. Each pass creates a fresh Browser and waits the configured client delay before
 * every top-level task. It loads CONST tasks as constants and executes the rest with timing
 * statistics, recursing into subtasks. A response containing an error marker is dumped to a
 * temporary file and ends the pass early. When run() finishes it sets its done flag and notifies
 * the Driver's notificationFlag, so init(driver) must be called before the thread starts.
 */
package com.selnolia.jload.load;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Client implements Runnable {

    private Script script;
    private User user;
    /**
     * Set once run() leaves its loop; Driver.hasAliveClient polls it through isDone.
     */
    private boolean done = false;
    private Driver driver;

    private final static boolean SHOW_DETAILS = true;
    /**
     * One level of indentation per nesting depth in showStat output.
     */
    private final static String INDENT = " ";

    public Client(Script script, User user) throws IOException {
        this.script = script;
        this.user = user;
    }

    public void init(Driver driver) {
        this.driver = driver;
    }

    private void doTest() {
        // A new Browser per pass gives each pass an empty variable map and its own cookie context.
        Browser browser = new Browser(user);
        ArrayList tasks = this.script.getTasks();
        Statistics stats = new Statistics();
        for (int i = 0; i < tasks.size(); i++) {
            // Every task, the first included, is preceded by the delay.
            simulateDelay();
            stats.reset();
            Task task = (Task) tasks.get(i);
            if (task.getName().equals("CONST")) {
                try {
                    browser.setConstants(task);
                }
                catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
            else {
                try {
                    executeTask(browser, task, stats);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // Recorded even after an IOException, so status and size are those left by the
                // last completed request.
                stats.setStatus(browser.getStatusCode());
                stats.setDataSize(browser.getBody().length());
                showStats(user, stats);

                // show any errors the body may contain
                if (recordErrors(browser.getBody(), user.getLogin(), task.getName())) {
                    // Setting i past the end skips the remaining tasks of this pass; run() then
                    // starts a new pass if the test is not done.
                    i = tasks.size() + 1; // exit task loop to end test
                }
            }
        }
        browser.stop();
    }
    

    /**
     * Times a task together with its subtasks. rootstats covers only this task's own request,
     * while stats spans the whole tree: a 120 ms request with subtasks of 80 and 50 ms passes
     * about 250 ms to task.hit. The closing status and size come from the last request made, which
     * is the last subtask when there are any.
     */
    private void executeTask(Browser agent, Task task, Statistics stats) throws IOException {
        stats.setTask(task);
        long start = System.currentTimeMillis();
        stats.setStart(start);

        Statistics rootstats = new Statistics();
        rootstats.reset();
        rootstats.setTask(task);
        rootstats.setStart(System.currentTimeMillis());
        agent.service(task);
        rootstats.setStop(System.currentTimeMillis());
        rootstats.setStatus(agent.getStatusCode());
        rootstats.setDataSize(agent.getBody().length());
        stats.setRootstat(rootstats);

        ArrayList tasks = task.getSubtasks();
        for (int i = 0; i < tasks.size(); i++) {
            Task subtask = (Task) tasks.get(i);
            Statistics substats = new Statistics();
            substats.reset();
            // Attached before recursing, so the parent's list keeps subtasks in script order.
            stats.addSubstat(substats);
            executeTask(agent, subtask, substats);
        }

        // task hit stats
        long stop = System.currentTimeMillis();
        stats.setStop(stop);
        task.hit(stop - start);
        stats.setStatus(agent.getStatusCode());
        stats.setDataSize(agent.getBody().length());
    }
    
    /**
     * Substrings that mark a response as an error; recordErrors checks them in this order.
     */
    public static String[] errorStrings = { "ErrorDisplay", "Not Found (404)" };

    /**
     * Stops at the first marker found, leaving j at its index: a body holding only Not Found (404)
     * misses index 0, matches index 1 and reports that string. Returns true to end the pass.
     */
    private boolean recordErrors(String body, String login, String taskname) {
        int idx = -1;
        int numStrings = errorStrings.length;
        int j = 0;
        while (idx < 0 && j <= numStrings - 1) {
            idx = body.indexOf(errorStrings[j]);
            if (idx < 0) {
                j++;
            }
        }
        if (idx >= 0) {
            System.out.println("ERROR: body contained " + errorStrings[j]);
            System.out.println("user: " + login);
            System.out.println("script task: " + taskname);
            // dump the error file to a temp directory.
            try {
                // For example login u1 and task home give jloaderror_u1_home.html in the JVM's
                // temporary directory.
                String errorFileName = System.getProperty("java.io.tmpdir") + File.separator + "jloaderror_" + login + "_" + taskname
                        + ".html";
                FileWriter out = new FileWriter(errorFileName);
                try {
                    out.write(body);
                }
                finally {
                    out.close();
                }
            }
            catch (IOException ie) {
                // If the file cannot be written, the body goes to standard output instead.
                System.out.println(ie.getMessage());
                System.out.println(body);
            }
            return (true);
        }
        else {
            return (false);
        }
    }
    
    public void run() {
        // Checked only between passes, so a pass in progress runs to its end after the test
        // expires.
        while (!this.driver.isDone())
            doTest();
        done = true;
        // notify driver 
        synchronized (this.driver.notificationFlag) {
            this.driver.notificationFlag.notify();
        }
    }

    /**
     * Blocks for Settings.getClientDelay() seconds, so 2 gives 2000 ms; an interrupt only prints a
     * message and cuts the wait short.
     */
    public void simulateDelay() {
        int clientDelay = Settings.getClientDelay();
        try {
            // sleep clientDelay seconds
            Thread.sleep(1000 * clientDelay);
        }
        catch (InterruptedException ie) {
            System.err.println("# " + Thread.currentThread() + " received InterruptedException while sleeping.");
        }
    }

    public boolean isDone() {
        return done;
    }

    // per client stats
    public void showStats(User user, Statistics stats) {
        if (SHOW_DETAILS) {
            // Quiet mode, as used by the warmup round, suppresses all per-task lines.
            if (this.driver.isQuietMode())
                return;
            showStat(user, stats, "");
        }
    }

    
    /**
     * Prints one line per Statistics. Only when there are substats does it add the root request's
     * line one level deeper and each subtask two levels deeper.
     */
    public void showStat(User user, Statistics stats, String prefix) {
        System.out.println(prefix + user.getLogin() + "\t" + stats);
        ArrayList list = stats.getSubstats();
        if (list.size() > 0) {
            Statistics rootstat = stats.getRootstat();
            if (rootstat != null)
                showStat(user, rootstat, prefix + INDENT);
            for (int i = 0; i < list.size(); i++) {
                showStat(user, (Statistics) list.get(i), prefix + INDENT + INDENT);
            }
        }
    }
    

    /**
     * Runs a single pass of the script named by the first argument for a test user, on the calling
     * thread.
     */
    public static void main(String args[]) {
        String fname = args[0];
        try {
            ScriptMaker sm = new ScriptMaker(fname);
            User user = new User("test", "test");
            Client test = new Client(sm, user);
            test.init(new Driver());
            test.doTest();
        }
        catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

}
