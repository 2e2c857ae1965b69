package com.selnolia.jload.load;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Security;
import java.util.Properties;
import java.util.Random;

// Holds configuration settings.
// There are several ways to set the settings:
// 1. call load with the name of a properties file
// 2. call setAll
// Fields that are never set keep their default values.

public class Settings {
	// set default values, just in case some of them aren't set when they're
	// retrieved below.
	private static int minClientDelay = 3;
	private static int maxClientDelay = 7;
	private static int testInterval = 60;
	private static String server = "localhost";
	private static boolean saveHTML = false;
	private static boolean showRequest = false;
	private static String fileDirectory = "";
	
	/**
	 * Shared by every getClientDelay call.
	 */
	private static Random r = new Random(); 
	 
	
	/**
	 * Integer keys and server that are absent or empty keep their current values. saveHTML and
	 * showRequest instead fall back to false, and fileDirectory is never read here. A non-numeric
	 * integer value throws NumberFormatException out of this method.
	 */
	public static void load(String filename) throws IOException {
		Properties props = new Properties();
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(filename));
		try {
			props.load(in);
		}
		finally {
			in.close();
		}
		
		minClientDelay = getInt(props, "minClientDelay", minClientDelay);
		maxClientDelay = getInt(props, "maxClientDelay", maxClientDelay);
		testInterval   = getInt(props, "testInterval",   testInterval);
		server         = props.getProperty("server",   server);
		
		boolean acceptAll = getBoolean(props, "ssl.relaxCertChecking", false);
		if (server.startsWith("https://")) initJSSE(acceptAll);
		
		saveHTML    = getBoolean(props, "saveHTML",    false);
		showRequest = getBoolean(props, "showRequest", false);
	}
	
	public static void setAll(
		int mnc,
		int mxc,
		int ti,
		String s,
		boolean sh,
		boolean sr,
		boolean acceptAll,
		String fd) throws IOException {
		
		minClientDelay = mnc;
		maxClientDelay = mxc;
		testInterval   = ti;
		server         = s;
		saveHTML       = sh;
		showRequest    = sr;
		
		// s must be non-null here, and a null fd leaves the previous fileDirectory in place.
		if (server.startsWith("https://")) initJSSE(acceptAll);
		if (fd != null) {
		    fileDirectory = fd;
		    System.out.println("fileDirectory is " + fileDirectory);
		}
	}

	/**
	 * nextInt(range) yields 0 to range-1, so the defaults 3 and 7 give 3 to 6 and maxClientDelay
	 * itself is never returned. When max is not above min, min is returned.
	 */
	public static int getClientDelay() {
		int range = maxClientDelay - minClientDelay;
		return (range > 0)
			? r.nextInt(range) + minClientDelay
			: minClientDelay;
	}

	public static int getTestInterval() {
		return testInterval;
	}

	public static String getServer() {
		return server;
	}
	
	public static boolean getSaveHTML() {
		return saveHTML;
	}
	
	public static boolean getShowRequest() {
		return showRequest;
	}
	
	public static String getFileDirectory(){
	    return fileDirectory;
	}
	
	/**
	 * All members are static, so no instances are made.
	 */
	private Settings() {}

	private static void initJSSE(boolean acceptAllCerts) {
		// register the JSSE Provider
		Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
        
		// create support for https URLs
		System.setProperty("java.protocol.handler.pkgs",
						   "com.sun.net.ssl.internal.www.protocol");
        
		// if necessary, accept every certificate.
		if (acceptAllCerts) Browser.setDefaultSSLSocketFactory();
	}

	private static int getInt(Properties props, String name, int dflt) {
		String s = props.getProperty(name);
		return (s == null || s.length() == 0)
			? dflt
			: Integer.parseInt(s);
	}

	/**
	 * Only the exact text "true" gives true, so "TRUE" or "yes" give false.
	 */
	private static boolean getBoolean(Properties props, String name, boolean dflt) {
		String s = props.getProperty(name);
		return (s == null || s.length() == 0)
			? dflt
			: s.equals("true");
	}
}
