package com.sap.smp.client.odata.offline.lodata;

/**
 * Told by the engine how opening a store goes.
 */
public interface LODataStoreListener {
    void storeStateChanged(StoreState state);

    void storeNotification(StoreNotification notification);

    void updateSyncProgress(ProgressStatus progressStatus);
}
