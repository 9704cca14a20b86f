package com.sap.smp.client.odata.offline.lodata;

/**
 * Told of each queued request the server refuses during a flush.
 */
public interface LODataRequestErrorListener {
    void requestFailed(ModifyRequestFailure failure);
}
