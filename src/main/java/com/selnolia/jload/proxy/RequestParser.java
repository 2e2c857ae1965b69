package com.selnolia.jload.proxy;

/**
 * RequestParser reads the request line of a proxied HTTP request
 */

public class RequestParser {

	// request target, an absolute URL when sent to a proxy
	private String path = "";

	public RequestParser(byte[] requestBytes) {
		String request = new String(requestBytes);
		int eol = request.indexOf("\r\n");
		String[] words = (eol < 0 ? request : request.substring(0, eol)).split(" ");
		if (words.length > 1)
			path = words[1];
	}

	public String getPath() {
		return path;
	}
}
