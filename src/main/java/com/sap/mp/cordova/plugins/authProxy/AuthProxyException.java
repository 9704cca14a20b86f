package com.sap.mp.cordova.plugins.authProxy;

/**
 * A request through the authentication proxy failed; the code tells why.
 */
public class AuthProxyException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthProxyException(int code, String message) {
		super("Error " + code + ": " + message);
	}
}
