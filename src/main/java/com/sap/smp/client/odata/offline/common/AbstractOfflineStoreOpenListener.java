/*
 * A base class for listeners that are told how opening an offline store goes: state changes,
 * failure, finish, notifications and progress. Subclasses override only the calls they need.
 */
package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.ProgressStatus;

/**
 * Told how opening a store goes. Every method does nothing unless overridden.
 */
public abstract class AbstractOfflineStoreOpenListener {

    /**
     * The values passed to offlineStoreStateChanged.
     */
    public enum OfflineStoreState {
        Opening, Initializing, Populating, Downloading, SendingStore, Open, Closed
    }

    /**
     * The values passed to offlineStoreNotification.
     */
    public enum OfflineStoreNotification {
        PendingRefresh, PendingFlush
    }

    public void offlineStoreStateChanged(OfflineStore store, OfflineStoreState state) {
    }

    public void offlineStoreOpenFailed(OfflineStore store, OfflineStoreException exception) {
    }

    public void offlineStoreOpenFinished(OfflineStore store) {
    }

    public void offlineStoreNotification(OfflineStore store, OfflineStoreNotification notification) {
    }

    public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus progressStatus) {
    }
}
