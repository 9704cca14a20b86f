package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.ProgressStatus;

/**
 * Told how a refresh of the store goes. Every method does nothing unless overridden.
 */
public abstract class AbstractOfflineStoreRefreshListener {

    public void offlineStoreRefreshStarted(OfflineStore store) {
    }

    public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus progressStatus) {
    }

    public void offlineStoreRefreshSucceeded(OfflineStore store) {
    }

    public void offlineStoreRefreshFailed(OfflineStore store, OfflineStoreException exception) {
    }

    public void offlineStoreRefreshFinished(OfflineStore store) {
    }
}
