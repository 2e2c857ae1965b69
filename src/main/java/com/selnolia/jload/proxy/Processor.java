package com.selnolia.jload.proxy;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Processor class forwards the HTTP request to the destination server and
 * relays the response back to the client
 */

public class Processor implements Runnable {

	Socket conn;

	Socket cascade;

	// input stream from client
	InputStream inStream;

	// input stream from target server
	InputStream inCascade;

	// output stream to client
	OutputStream outStream;

	// output stream to target
	OutputStream outCascade;

	// request header
	RequestParser request;

	int iPort;

	ByteArrayOutputStream requestText;

	byte[] requestBytes;

	// number of the request, for the debugging copies
	int number;

	// Start processing when we first get an opened socket.
	public void processReq(Socket c) {

		conn = c;
		// Only the accepting thread calls this, so each connection gets its own number.
		number = JProxy.requests_counter++;
		Thread t = new Thread(this);
		t.setPriority(t.getPriority() - 1);
		t.start();

	}

	public void run () {

		// Open the connection
		try {
			openConnection();
		}
		catch (IOException e) {
			System.err.println("");
			System.err.println("Error opening connection: "+e.toString());
			try {
				conn.close();
			}
			catch(IOException x) {}
			return;
		}

		// Process the connection if opened successfully
		try {
			processConnection();
		}
		catch (IOException e) {
		}

		// Close the connection
		closeConnection();

		cascade = null;
		conn = null;

	}

	// Open and set up input/output streams for a new connection
	private void openConnection() throws IOException {

		// Initialize connection parameters
		iPort = -1;

		// Set a timeout on reads from the client
		conn.setSoTimeout(50);
		inStream = conn.getInputStream();
		outStream = conn.getOutputStream();

		// Under the 50 ms client timeout, the request counts as complete at its first 50 ms pause,
		// and bytes sent later are never forwarded.
		requestBytes = readBytes(inStream);

		request = new RequestParser(requestBytes);

		String path = request.getPath();
		// The path must be an absolute URL, as browsers send to a proxy; otherwise
		// MalformedURLException, an IOException, makes run close the client socket.
		URL url = new URL(path);
		String host = url.getHost();
		String protocol = url.getProtocol();

		if(-1 == (iPort = url.getPort()) )
			iPort = 80;

		if( null == host || !protocol.equalsIgnoreCase("http") )
			throw new IOException("Unsupported protocol");

		// Open the connection to the appropriate server and get streams
		// Set a timeout on reads from the server
		cascade = new Socket(host, iPort);
		// Server reads now throw InterruptedIOException after 50 ms of silence, which
		// processConnection treats as "keep waiting".
		cascade.setSoTimeout(50);
		inCascade = cascade.getInputStream();
		outCascade = cascade.getOutputStream();

	}

	private byte[] readBytes(InputStream in) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] data = new byte[5120];
		int len;

		try {
		// Ends on end of stream or on the read timeout.
		while ((len = in.read(data)) > 0) {
			baos.write(data, 0, len);

		}
		}
		catch (InterruptedIOException e) {
			// read timed out: the browser waits for the answer, so the request has all come in
		}

		
		return baos.toByteArray();

	}

	// Close all streams/sockets we have open for this connection
	private void closeConnection() {

		// Each close has its own try, so one failure does not leave the others open.
		try {
			inStream.close();
		}
		catch(IOException e) {}
		try {
			inCascade.close();
		}
		catch(IOException e) {}
		try {
			outStream.close();
		}
		catch(IOException e) {}
		try {
			outCascade.close();
		}
		catch(IOException e) {}
		try {
			cascade.close();
		}
		catch(IOException e) {}
		try {
			conn.close();
		}
		catch(IOException e) {}

		inStream = null;
		inCascade = null;
		outStream = null;
		outCascade = null;
	}

	/**
	 * 
	 * Sends the request to the server and relays its response to the client
	 * until the server closes the connection
	 */


	private void processConnection() throws IOException {
		byte[] buf = new byte[5120];
		int len = 0;

		FileOutputStream respStreamClient = null;
		FileOutputStream respStreamServer = null;

		if(JProxy.debugflg) {
			try {
				respStreamServer = new FileOutputStream("Server."+ number);
				respStreamClient = new FileOutputStream("Client." + number);
			}
			catch(IOException e) {
				e.printStackTrace();
			}

		}

		// The request is logged only after the server closes normally; an IOException skips the
		// log, but finally still closes the debug files.
		try {
		// write request to server
		outCascade.write(requestBytes);

		while (true) {

			try {

				// Up to five reads per pass; a count of zero or less ends the pass early.
				for (int i = 0; i < 5; i++) {
					if ((len = inCascade.read(buf)) > 0) {
						outStream.write(buf, 0, len);
						if( respStreamServer != null )
							respStreamServer.write(buf, 0, len);
					}
					else if (len <= 0)
						break;
				}

				// Only end of stream from the server ends relaying; timeouts loop, so this waits
				// as long as the server keeps the connection open.
				if (len < 0) {
					break;
				}
			} catch (InterruptedIOException iioe) {
				// read timed out, keep waiting for the server
				continue;
			}
		}

		// log the request
		ScriptWriter.logRequest(request);
		}
		finally {
		// Close the response log stream for this transaction
		if (respStreamServer != null) {

			// The client file is opened after the server file, so it can only be open when the
			// server file is.
			try {
				if (respStreamClient != null)
					respStreamClient.close();
			}
			catch(IOException e) {}

			try {
				respStreamServer.close();
			}
			catch(IOException e) {}
		}
		}
	}

}
