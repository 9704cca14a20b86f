package com.sap.mp.cordova.plugins.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection settings the JavaScript side passes in: the server, the application connection
 * and the credentials.
 * <p>
 * Keys: serverHost, serverPort (optional), https (optional, false by default),
 * applicationConnectionId, appId, user and password (optional).
 */
public class ConnectionInfo {

	public String connectionId;
	public String appId;
	public String username;
	public String psswrd;

	private final String baseURL;

	public ConnectionInfo(JSONObject connectionInfo) throws JSONException {
		String host = connectionInfo.getString("serverHost");
		String port = connectionInfo.has("serverPort") ? ":" + connectionInfo.getInt("serverPort") : "";
		baseURL = (connectionInfo.optBoolean("https") ? "https://" : "http://") + host + port + "/";
		connectionId = connectionInfo.optString("applicationConnectionId", null);
		appId = connectionInfo.optString("appId", null);
		username = connectionInfo.optString("user", null);
		psswrd = connectionInfo.optString("password", null);
	}

	/**
	 * Get the server's base URL, ending with "/".
	 */
	public String getBaseURL() {
		return baseURL;
	}
}
