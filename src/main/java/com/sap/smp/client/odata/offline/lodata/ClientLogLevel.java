package com.sap.smp.client.odata.offline.lodata;

/**
 * Levels of the engine's log messages, from the most to the least verbose.
 */
public enum ClientLogLevel {
    ALL,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    FATAL,
    NONE
}
