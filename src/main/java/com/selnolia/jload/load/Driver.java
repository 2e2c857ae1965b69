/*
 * Coordinates a test run. It starts one thread per Client and, for a positive duration, a timer
 * thread that sets the shared done flag after that many seconds. It then waits on notificationFlag
 * until no client is still running. Clients poll isDone between passes and notify the flag when
 * they finish, as the timer does when it fires. Script totals are printed afterwards unless in
 * quiet mode.
 */
package com.selnolia.jload.load;

public class Driver {

    Client[] clients;

    public Object notificationFlag = new Object();
    /**
     * volatile because the timer thread writes it while client threads read it.
     */
    volatile boolean done = false;

    private boolean quietMode = false;
    private long duration = 1;
    
    public Driver() {
        // Test length in seconds from Settings, so Settings must be loaded before this constructor
        // runs.
        duration = Settings.getTestInterval();
    }
    
    public Driver(boolean quietMode) {
        this.quietMode = quietMode;
        duration = Settings.getTestInterval();
    }
    
    public Driver(boolean quietMode, long duration) {
        this.quietMode = quietMode;
        this.duration = duration;
    }

    public boolean isQuietMode() {
        return quietMode;
    }

    public static final int CHECK_CLIENT_INTERVAL = 30000; /* 30 seconds */

    public void runTest(Client[] clients, Script script) {
        int numClients = clients.length;
        this.clients = clients;
        String threadName = "testCase";
        for (int i = 0; i < numClients; i++) {
            this.clients[i].init(this);
            new Thread(this.clients[i], threadName + "-" + i).start();
        }

        /* stop the test after duration seconds; without a duration it is done at once */
        if (duration > 0) {
            new Thread(new ExpirationTimer(duration, this), "ExpirationTimer").start();
        }
        else {
            this.done = true;
        }

        // The wait times out every 30 seconds, so a notify sent while nobody is waiting only
        // delays the check rather than hanging the loop.
        for (;;) {
            synchronized (notificationFlag) {
                try {
                    // wake up periodically to check on the clients
                    notificationFlag.wait(CHECK_CLIENT_INTERVAL);
                }
                catch (InterruptedException ie) {
                    // An interrupt skips the liveness check and waits again.
                    continue; /* try again */
                }

                if (!hasAliveClient())
                    break;
            }
        }

        if (!quietMode) {
            System.out.println("hits\t" + script.getNumHits());
            System.out.println("ave\t" + script.getAveDelay());
            System.out.println("max\t" + script.getMaxDelay());
            System.out.println("min\t" + script.getMinDelay());
        }
        
    }

    /**
     * True while at least one client has not yet set its done flag.
     */
    boolean hasAliveClient() {
        int numClients = clients.length;
        for (int i = 0; i < numClients; i++) {
            if (!clients[i].isDone())
                return (true);
        }
        return (false);
    }

    public boolean isDone() {
        return (done);
    }

    class ExpirationTimer implements Runnable {

        long secs;
        Driver driver;

        public ExpirationTimer(long secs, Driver driver) {
            this.secs = secs;
            this.driver = driver;
        }

        public void run() {
            try {
                Thread.sleep(secs * 1000L);
            }
            catch (InterruptedException ie) {
                System.err.println("# ExpirationTimer got InterruptedException while sleeping.");
            }
            // Set even after an interrupt, so an interrupted timer ends the test early.
            driver.done = true;
            synchronized (driver.notificationFlag) {
                driver.notificationFlag.notify();
            }
        }

    }
    
}
