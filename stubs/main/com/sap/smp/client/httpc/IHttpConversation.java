/*
 * Stand-in for the HTTP conversation library, which is not available: a small replacement on
 * HttpURLConnection with only the members the project calls.
 */
package com.sap.smp.client.httpc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * A request to one URL, sent through the request filters of the manager that created it.
 */
public interface IHttpConversation {

	/**
	 * Add a header to the request; a null value adds nothing.
	 */
	IHttpConversation addHeader(String name, String value);

	/**
	 * Send the request with the given method, extra headers and body (null for none), and return
	 * the connection, whose response can be read.
	 */
	HttpURLConnection send(String method, Map<String, String> headers, byte[] body) throws IOException;
}
