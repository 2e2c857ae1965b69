/*
 * Command-line entry point. It loads settings and takes users from a file or generates them. It
 * runs a one-second quiet warmup with one user, then the real test with one Client per user, all
 * sharing a single parsed script. runJLoad runs the same kind of test from an API, taking settings
 * as arguments and one script document per user.
 */
package com.selnolia.jload.load;

import java.io.IOException;
import java.util.ArrayList;

public class JLoad {

    public static void main(String args[]) {
        
        String settingsFile = null;
        String scriptName = null;
        String userName = null;
        int numClients = 1;

        // Four arguments add a user file; with three, numClients users are generated instead. A
        // non-numeric count throws NumberFormatException before any check.
        if (args.length == 4) {
            settingsFile = args[0];
            scriptName = args[1];
            userName = args[2];
            numClients = Integer.parseInt(args[3]);
            if (numClients < 1) {
                System.out.println("Need at least one or more clients, got " + numClients);
                System.exit(1);
            }
        }
        else if (args.length == 3) {
            settingsFile = args[0];
            scriptName = args[1];
            numClients = Integer.parseInt(args[2]);
            if (numClients < 1) {
                System.out.println("Need at least one or more clients, got " + numClients);
                System.exit(1);
            }
        }
        else {
            System.err.println("Usage: java http.Main settingsFile scriptFile {userFile} numClients");
            System.exit(1);
        }

        try {
            Settings.load(settingsFile);
            UserMaker userMaker = null;
            if (userName != null) {
                userMaker = new UserMaker(userName);
                // A user file may list more users than needed; only the first numClients are used.
                if (userMaker.getUsers().size() < numClients) {
                    System.out.println("Needed " + numClients + " users. Got " + userMaker.getUsers().size());
                    System.exit(1);
                }
            }
            else {
                userMaker = new UserMaker(numClients);
            }

            
            // Uses its own script instance, so warmup hits do not reach the totals printed for the
            // real test.
            runWarmupRound(scriptName);
            
            ArrayList users = userMaker.getUsers();
            // All clients share this one script, so the printed hit and delay figures combine
            // every user.
            Script script = new ScriptMaker(scriptName);

            Client[] clientArray = new Client[numClients];
            for (int i = 0; i < clientArray.length; i++) 
                clientArray[i] = new Client(script, (User) users.get(i));
            // Created after Settings.load, so the test interval comes from the loaded settings.
            new Driver().runTest(clientArray, script);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Runs a load test with one script document per user. */
    public void runJLoad(String scriptDocs[], String fileDirectory, String userNames[], String passwordArray[],
            int minClientDelay, int maxClientDelay, int testInterval, String server, boolean saveHTML,
            boolean showRequest, boolean acceptAll) throws IOException, ArrayIndexOutOfBoundsException {

        // userNames sets the client count; passwordArray and scriptDocs need at least as many
        // entries or an ArrayIndexOutOfBoundsException results. The Driver is built after
        // Settings.setAll so it picks up testInterval.
        int numClients = userNames.length;
        Client[] clients = new Client[numClients];
        Script script = null;

        Settings.setAll(minClientDelay, maxClientDelay, testInterval, server, saveHTML, showRequest, acceptAll,
                fileDirectory);
        Driver driver = new Driver();

        for (int i = 0; i < numClients; i++) {
            User user = new User(userNames[i], passwordArray[i]);
            script = new ScriptMaker(scriptDocs[i]);
            clients[i] = new Client(script, user);
        }
        // script is the last one built, so the printed totals cover only the last client's tasks.
        driver.runTest(clients, script);
    }
    
    

    private static void runWarmupRound(String scriptName) throws IOException {
        System.out.print("Warmup round [starting.");
        ArrayList users = new UserMaker(1).getUsers();
        Script script = new ScriptMaker(scriptName);

        Client[] clientArray = new Client[1];
        clientArray[0] = new Client(script, (User) users.get(0));

        // Quiet mode with a one-second duration: the lone client finishes the pass it is in, and
        // no totals are printed.
        new Driver(true, 1).runTest(clientArray, script);

        System.out.println("..done]");
    }

}
