package com.sap.smp.client.odata.offline.lodata;

/**
 * Receives the engine's log messages of the level it asks for and above.
 */
public interface LODataLogListener {
    ClientLogLevel getClientLogLevel();

    void log(ClientLogLevel level, String message);
}
