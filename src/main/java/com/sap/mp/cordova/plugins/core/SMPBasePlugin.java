package com.sap.mp.cordova.plugins.core;

import com.sap.mp.cordova.plugins.authProxy.MeteringRequestFilter;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import org.apache.cordova.CordovaPlugin;

/**
 * Base class of the SMP Cordova plugins: loggers and HTTP conversation managers.
 */
public class SMPBasePlugin extends CordovaPlugin {

	/**
	 * Prepares an HttpConversationManager for the requests a plugin sends.
	 */
	public interface ConversationManagerConfigurator {
		void configure(HttpConversationManager manager);
	}

	/**
	 * Get the logger for the given tag.
	 */
	protected ClientLogger getLogger(String tag) {
		return Supportability.getInstance().getClientLogger(cordova.getActivity().getApplicationContext(), tag);
	}

	/**
	 * Write the stack trace of the given exception through the logger.
	 */
	public static void logStackTrace(ClientLogger logger, Throwable e) {
		logger.logError(String.valueOf(e), e);
	}

	/**
	 * Get the configurator that prepares a conversation manager for this plugin's requests: every
	 * request it sends carries the metering header.
	 */
	protected ConversationManagerConfigurator getConversationManagerConfigurator() {
		return new ConversationManagerConfigurator() {
			@Override
			public void configure(HttpConversationManager manager) {
				manager.addFilter(new MeteringRequestFilter());
			}
		};
	}
}
