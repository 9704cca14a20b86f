package com.sap.smp.client.supportability;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the supportability features: client loggers and their manager.
 */
public class Supportability {

	private static final Supportability INSTANCE = new Supportability();

	private final Map<String, ClientLogger> loggers = new HashMap<String, ClientLogger>();
	private final ClientLogManager logManager = new ClientLogManager();

	public static Supportability getInstance() {
		return INSTANCE;
	}

	/**
	 * Get the logger with the given id; the same id always gives the same logger.
	 */
	public synchronized ClientLogger getClientLogger(Context context, String id) {
		ClientLogger logger = loggers.get(id);
		if (logger == null) {
			logger = new ClientLogger(id, ClientLogLevel.DEBUG);
			loggers.put(id, logger);
		}
		return logger;
	}

	public ClientLogManager getClientLogManager(Context context) {
		return logManager;
	}
}
