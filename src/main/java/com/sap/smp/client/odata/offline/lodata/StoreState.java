package com.sap.smp.client.odata.offline.lodata;

/**
 * States a store passes through, reported to LODataStoreListener.
 */
public enum StoreState {
    OPENING,
    INITIALIZING,
    INITIAL_COMMUNICATION,
    DOWNLOADING,
    FILE_DOWNLOADING,
    SENDING_STORE,
    OPEN,
    CLOSED,
    ERR
}
