/*
 * Progress states, from store download through refresh, schema upgrade and request-queue flush to
 * DONE.
 */
package com.sap.smp.client.odata.offline.lodata;

public enum ProgressState {
    STORE_DOWNLOADING,
    REFRESH,
    UPGRADE_SCHEMA,
    FLUSH_REQUEST_QUEUE,
    DONE
}
