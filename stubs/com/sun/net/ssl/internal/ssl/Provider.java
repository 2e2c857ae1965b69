/*
 * Stand-in for the old JSSE provider com.sun.net.ssl.internal.ssl.Provider,
 * which Java 17 no longer has. Java 17 has its SSL provider, SunJSSE, built in:
 * this one takes its name and holds no services, so Security.addProvider
 * finds SunJSSE installed already and the built-in one does the work.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	public Provider() {
		super("SunJSSE", "17", "stand-in for the built-in SunJSSE provider");
	}
}
