/*
 * Starts an echoing HTTP backend and JProxy on a free port, then sends raw proxy-style requests
 * with absolute URLs through it. It checks the relayed answers and the URLs JProxy prints between
 * its BEGIN and END markers, capturing System.out only while the requests run.
 */
package com.selnolia.jload.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// JProxy relays a browser's requests to a local server and prints their paths
public class JProxyTest {

	private String send(int port, String request) throws Exception {
		Socket s = null;
		// JProxy starts on another thread, so refused connections are retried every 50 ms, giving
		// up after about a hundred tries.
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket("localhost", port);
			}
			catch (ConnectException e) {
				if (i > 100) throw e;
				Thread.sleep(50);
			}
		}
		s.setSoTimeout(10000);
		s.getOutputStream().write(request.getBytes());
		// Reads until the proxy closes the connection, bounded by the 10 s timeout.
		String answer = new String(s.getInputStream().readAllBytes());
		s.close();
		return answer;
	}

	@Test
	public void relaysAndLogsRequests() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] page = ("got " + ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
				ex.close();
			}
		});
		server.start();
		// Learn a free port, then release it for JProxy to bind.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		Thread t = new Thread() {
			public void run() {
				JProxy.main(new String[] { "" + port });
			}
		};
		// Daemon, so the serving loop cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// The request line carries an absolute URL, as a browser sends to a proxy.
			String get = send(port, "GET " + url + "/login?a=1 HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
			String post = send(port, "POST " + url + "/form HTTP/1.1\r\nHost: x\r\nConnection: close\r\nContent-Length: 3\r\n\r\nx=1");
			assertTrue(get, get.startsWith("HTTP/1.1 200") && get.endsWith("got GET "));
			// The 3-byte POST body reaches the backend, which echoes it back.
			assertTrue(post, post.endsWith("got POST x=1"));
			// A non-HTTP URL gets an empty answer: the connection closes with nothing written.
			assertEquals("", send(port, "GET ftp://127.0.0.1/x HTTP/1.1\r\n\r\n"));
		}
		finally {
			System.setOut(stdout);
			server.stop(0);
		}
		String end = "\r\n----------------- END REQUEST -------------\n";
		// Each logged URL keeps its query string and is followed by CRLF and the END marker line.
		assertTrue(out.toString(), out.toString().contains("BEGIN REQUEST -------------\n" + url + "/login?a=1" + end));
		assertTrue(out.toString(), out.toString().contains("BEGIN REQUEST -------------\n" + url + "/form" + end));
	}

}
