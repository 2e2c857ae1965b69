package com.selnolia.jload.proxy;

/**
 * 
 * JProxy class is a simple HTTP proxy that interposes between browser and
 * web server, relaying responses and logging the requests
 */

public class JProxy {

	/**
	 * When true, each Processor copies the server's response into a file named Server.N, with N
	 * its request number.
	 */
	public static boolean debugflg = true;

	public static int requests_counter = 0; // proxy debugging

	private static ScriptWriter script;

	static {
		script = new ScriptWriter();
	}

	public static void main(String args[]) {

		if (args.length < 1) {
			System.out.println("Usage:");
			System.out.println("java Proxy <listen port>");
			return;
		}

		// A non-numeric port throws NumberFormatException before anything starts.
		int listenPort = Integer.parseInt(args[0]);

		Listener clientListener = new Listener(listenPort);
		Thread lt = new Thread(clientListener);
		lt.start();
		System.out.println("Listening on port " + listenPort);

		// wait for termination signal
		while (true) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				System.out.println("Interrupted ...");
				System.exit(1);
			}

		}
	}

	public static void logRequest(RequestParser request) {

		ScriptWriter.logRequest(request);

	}

}
