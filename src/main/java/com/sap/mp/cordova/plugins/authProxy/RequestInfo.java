package com.sap.mp.cordova.plugins.authProxy;

import org.json.JSONObject;

/**
 * One request to send through HttpsConnection.
 */
public class RequestInfo {

	final String method;
	private final String url;
	final JSONObject headers;
	final String body;
	final String username;
	final String password;
	final int timeoutSeconds;
	final CertSource certSource;

	/**
	 * @param headers header name to value, or null
	 * @param body the body, or null for none
	 * @param username the user for basic authentication, or null for none
	 * @param certSource where the client certificate comes from, or null for none
	 */
	public RequestInfo(String method, String url, JSONObject headers, String body, String username, String password,
			int timeoutSeconds, CertSource certSource) {
		this.method = method;
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.username = username;
		this.password = password;
		this.timeoutSeconds = timeoutSeconds;
		this.certSource = certSource;
	}

	public String getUrl() {
		return url;
	}
}
