/*
 * Routes the store's log messages to one supportability client logger, which is looked up again on
 * every call from a fixed id and the context given to setContext. The MessageCode overload fills
 * in its pattern with String.format and then passes the text to the string overload. That overload
 * sends each level to the logger method of the same severity.
 */
package com.sap.smp.client.odata.offline.common;

import android.content.Context;

import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

/**
 * Logging of the offline store, through the client logger of the offline store.
 */
public class OfflineStoreLogger {

    private static final String LOGGER_ID = "com.sap.smp.offline";

    /**
     * Volatile, so a context set on one thread is seen by logging calls made on other threads; it
     * stays null until setContext runs.
     */
    private static volatile Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    private static ClientLogger logger() {
        return Supportability.getInstance().getClientLogger(context, LOGGER_ID);
    }

    public static ClientLogLevel getClientLogLevel() {
        return logger().getLogLevel();
    }

    public static void log(ClientLogLevel level, MessageCode code, Object... args) {
        log(level, String.format(code.getMessage(), args));
    }

    public static void log(ClientLogLevel level, String message) {
        ClientLogger logger = logger();
        // NONE drops the message, and any level not named here goes to logDebug.
        switch (level) {
            case ERROR:
                logger.logError(message);
                break;
            case FATAL:
                logger.logFatal(message, null);
                break;
            case WARNING:
                logger.logWarning(message);
                break;
            case INFO:
                logger.logInfo(message);
                break;
            case NONE:
                break;
            default:
                logger.logDebug(message);
                break;
        }
    }

    /**
     * String.valueOf writes "null" for a null argument; otherwise it writes the throwable's
     * toString, which is logged at error level with the throwable attached.
     */
    public static void logError(Throwable e) {
        logger().logError(String.valueOf(e), e);
    }
}
