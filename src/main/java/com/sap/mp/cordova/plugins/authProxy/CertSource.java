package com.sap.mp.cordova.plugins.authProxy;

import org.json.JSONObject;

/**
 * Where the client certificate of a request comes from, as the JavaScript side describes it: the
 * "Source" (such as "LOGON" for the certificate of application "AppID") and an optional "Alias" to
 * suggest when the user chooses one from the system key chain.
 */
public class CertSource {

	private final JSONObject data;

	private CertSource(JSONObject data) {
		this.data = data;
	}

	public static CertSource create(JSONObject data) {
		return new CertSource(data);
	}

	/**
	 * The alias to suggest in the system key chain, or null.
	 */
	static String getCertAlias(CertSource certSource) {
		return certSource == null ? null : certSource.data.optString("Alias", null);
	}
}
