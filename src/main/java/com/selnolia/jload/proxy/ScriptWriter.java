package com.selnolia.jload.proxy;

/**
 * 
 * ScriptWriter prints the paths of proxied requests to standard output
 */

public class ScriptWriter {

	private static final String EOL = "\r\n";

	// suffixes of static resources
	private static final String[] SUFFIXES_TO_IGNORE = { ".gif", ".jpg", ".css",
			".dtd", ".js", ".htm", ".html" };

	/**
	 * prints the request path to standard output
	 */

	public synchronized static void logRequest(RequestParser request) {

		// Synchronized on the class, so concurrent Processor threads each print a whole BEGIN/END
		// block.
		System.out.println("--------------- BEGIN REQUEST "
				+ "-------------");
		System.out.print(request.getPath() + EOL);

		System.out.println("----------------- END REQUEST "
				+ "-------------");

	}
}
