package com.sap.mp.cordova.plugins.authProxy;

import android.app.Activity;

import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import org.apache.cordova.CordovaPlugin;

/**
 * The authentication proxy plugin. Loaded at start-up, it keeps the activity that the system key
 * chain asks the user from when a request needs a client certificate.
 */
public class AuthProxy extends CordovaPlugin {

	static final String LOGGER_TAG = "SMP_AUTH_PROXY";

	/** The loggers write through android.util.Log, which needs no context. */
	static ClientLogger clientLogger = Supportability.getInstance().getClientLogger(null, LOGGER_TAG);

	private static volatile Activity activity;

	@Override
	protected void pluginInitialize() {
		activity = cordova.getActivity();
	}

	/**
	 * The activity of the running app, or null before the plugin is loaded.
	 */
	static Activity getActivity() {
		return activity;
	}

	/**
	 * Whether a certificate the user chose for a host and port is used again without asking.
	 */
	static boolean getRememberSystemCertificateSelection() {
		return true;
	}
}
