package com.sap.mp.cordova.plugins.core;

import com.sap.smp.client.supportability.Supportability;

/**
 * Logging for the plugin classes that have no logger of their own.
 */
public class LoggerSingleton {

	/**
	 * Write the stack trace of the given exception through the logger of the given tag.
	 */
	public static void logStackTrace(String tag, Exception e) {
		// The loggers write through android.util.Log, which needs no context.
		SMPBasePlugin.logStackTrace(Supportability.getInstance().getClientLogger(null, tag), e);
	}
}
