/*
 * Runs a single-threaded socket server, plain or TLS, that prints every byte it receives to
 * standard output. main picks the port, HTTP mode and TLS from up to three arguments. The
 * constructor opens the server socket at once, and listen then accepts connections one after
 * another forever. In HTTP mode a fixed HTML page is sent back when a read ends with a blank line,
 * and sending it also closes the connection.
 */
package com.selnolia.jload.load;

import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLServerSocketFactory;

// A debugging tool that prints data received on a socket.

public class SimpleListener {
	public static final int DEFAULT_PORT = 4321;
	
	ServerSocket server;
	int port;
	boolean http;
	boolean ssl;
	
	/**
	 * These are the values main starts from: HTTP mode on, TLS off.
	 */
	public static final boolean HTTP = true;
	public static final boolean SSL = false;

	public SimpleListener(int port, boolean http, boolean ssl) throws IOException {
		this.port = port;
		this.http = http;
		this.ssl = ssl;
		server = createServerSocket(port, ssl);
	}

	/**
	 * The TLS path loads a JKS keystore from etc/ssl/testkeys, relative to the working directory,
	 * using one passphrase for both store and key. Security exceptions are rethrown as an
	 * IOException holding only the exception's class name. A missing keystore file fails directly
	 * as an IOException.
	 */
	public ServerSocket createServerSocket(int port, boolean ssl) throws IOException {
		ServerSocket ss = null;
		
		if (ssl) {
			Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
			try {
				char[] passphrase = "passphrase".toCharArray();
				
				SSLContext ctx = SSLContext.getInstance("TLS");
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				KeyStore ks = KeyStore.getInstance("JKS");
				
				ks.load(new FileInputStream("etc/ssl/testkeys"), passphrase);
				kmf.init(ks, passphrase);
				// Null trust managers and random source let the context use its defaults.
				ctx.init(kmf.getKeyManagers(), null, null);
				
				SSLServerSocketFactory sslFactory = ctx.getServerSocketFactory();
				ss = sslFactory.createServerSocket(port);
 			} catch (NoSuchAlgorithmException e) {
 				e.printStackTrace();
 				throw new IOException("NoSuchAlgorithmException");
 			} catch (KeyManagementException e) {
 				e.printStackTrace();
 				throw new IOException("KeyManagementException");
 			} catch (KeyStoreException e) {
 				e.printStackTrace();
 				throw new IOException("KeyStoreException");
 			} catch (UnrecoverableKeyException e) {
 	 			e.printStackTrace();
 	 			throw new IOException("UnrecoverableKeyException");
 			} catch (CertificateException e) {
 				e.printStackTrace();
 				throw new IOException("CertificateException");
			}
		} else {
			ss = new ServerSocket(port);
		}
		
		return ss;
	}

	/**
	 * Only the last four bytes of this one read are checked. A header end split across two reads,
	 * or followed by body bytes in the same read, is not detected, while a 4-byte read of exactly
	 * CR LF CR LF returns true.
	 */
	boolean foundEOH(byte[] bytes, int len) {
		// look for \r\n\r\n at the end of the data read
		if (len < 4) return false;
		if (bytes[len - 1] == '\n' &&
			bytes[len - 2] == '\r' &&
			bytes[len - 3] == '\n' &&
			bytes[len - 4] == '\r') {
			return true;
		} else {
			return false;
		}
	}

	void sendResponse(Socket s) throws IOException {
		PrintStream out = new PrintStream(new BufferedOutputStream(s.getOutputStream()));
		String title = "Response from " + this.getClass().getName();
		String html = "<html><head><title>" + title + "</title></head><body><p>"
			+ title
			+ "</body></html>";
		out.print("HTTP/0.9 200 OK\r\n");
		out.print("Content-type: text/html\r\n");
		out.print("Content-length: " + html.length() + "\r\n");
		out.print("\r\n");
		out.print(html);
		// Closing this stream also closes the socket, so the next read in listen fails and the
		// loop moves on to the next connection.
		out.close();
	}
		
	public void listen() throws IOException {
		// test by going to http://localhost:4321/
		// or https://localhost:4321/
		while (true) {
			System.out.println("# listening on port=" + port
							   + ", http=" + http
							   + ", ssl=" + ssl);
			Socket s = server.accept();
			
			InputStream is = new BufferedInputStream(s.getInputStream());
			byte[] bytes = new byte[1024];
			int rc;
			
			try {
			while ((rc = is.read(bytes)) > 0) {
				// The response goes out before this chunk is printed.
				if (http && foundEOH(bytes, rc)) sendResponse(s);
				System.out.write(bytes, 0, rc);
			}
			} catch (IOException e) {
				// connection dropped; go back to accepting connections
			}
			s.close();
		}
	}

	public static void main(String[] args) {
		int port = SimpleListener.DEFAULT_PORT;
		boolean http = SimpleListener.HTTP;
		boolean ssl = SimpleListener.SSL;
		
		// For example, "8080 raw ssl" gives port 8080, HTTP off and TLS on. Mode words other than
		// exactly "http" or "ssl" turn that flag off, a port of zero or less falls back to 4321,
		// and other argument counts keep all defaults.
		if (args.length == 1) {
			int p = Integer.parseInt(args[0]);
			port = (p > 0) ? p : SimpleListener.DEFAULT_PORT;
		} else if (args.length == 2) {
			int p = Integer.parseInt(args[0]);
			port = (p > 0) ? p : SimpleListener.DEFAULT_PORT;
			
			http = args[1].equals("http");
		} else if (args.length == 3) {
			int p = Integer.parseInt(args[0]);
			port = (p > 0) ? p : SimpleListener.DEFAULT_PORT;
			
			http = args[1].equals("http");
				
			ssl = args[2].equals("ssl");
		}
		
		try {
			new SimpleListener(port, http, ssl).listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
