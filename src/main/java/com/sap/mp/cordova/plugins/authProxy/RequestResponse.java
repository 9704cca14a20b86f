package com.sap.mp.cordova.plugins.authProxy;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The answer to a request: its status, headers and body stream.
 */
public class RequestResponse {

	private final int status;
	private final JSONObject responseHeaders;
	private final InputStream inputStream;

	RequestResponse(int status, JSONObject responseHeaders, InputStream inputStream) {
		this.status = status;
		this.responseHeaders = responseHeaders;
		this.inputStream = inputStream;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The body, read as it arrives (the error body for a status of 400 or more); may be null. The
	 * caller closes it.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Header name to value.
	 */
	public JSONObject getResponseHeaders() {
		return responseHeaders;
	}
}
