package com.sap.smp.client.odata.offline.lodata;

/**
 * Told of state changes of an open store.
 */
public interface LODataStateChangeListener {
}
