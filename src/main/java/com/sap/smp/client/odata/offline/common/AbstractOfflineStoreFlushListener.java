package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.ProgressStatus;

/**
 * Told how a flush of the request queue goes. Every method does nothing unless overridden.
 */
public abstract class AbstractOfflineStoreFlushListener {

    public void offlineStoreFlushStarted(OfflineStore store) {
    }

    public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus progressStatus) {
    }

    public void offlineStoreFlushSucceeded(OfflineStore store) {
    }

    public void offlineStoreFlushFailed(OfflineStore store, OfflineStoreException exception) {
    }

    public void offlineStoreFlushFinished(OfflineStore store) {
    }
}
