/*
 * Stand-in for the HTTP conversation library, which is not available: a small replacement on
 * HttpURLConnection with only the members the project calls.
 */
package com.sap.smp.client.httpc.events;

import java.util.Map;

/**
 * A request about to be sent.
 */
public interface ISendEvent {

	/**
	 * The request's headers; what a filter puts here is sent.
	 */
	Map<String, String> getRequestHeaders();
}
