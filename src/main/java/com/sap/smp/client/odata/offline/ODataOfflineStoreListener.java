package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * {@code ODataOfflineStoreListener} is exposed to be used by client consumed applications.
 * {@code ODataOfflineStoreListener} tracks the notifications received by listening to
 * operations like opening performed on the specified ODataOfflineStore instance.
 *
 * @see com.sap.smp.client.odata.offline.ODataOfflineStore
 * @see com.sap.smp.client.odata.offline.ODataOfflineStoreState
 */

@Deprecated
public interface ODataOfflineStoreListener {
    /**
     * Notifies the client that the offline store has changed its state to the state specified in the
     * {@code ODataOfflineStoreState} parameter.
     *
     * @see com.sap.smp.client.odata.offline.ODataOfflineStoreState
     */
    void offlineStoreStateChanged(ODataOfflineStore offlineStore, ODataOfflineStoreState state);

    /**
	 * Notifies the client that the open operation on the specified offlineStore has finished.
	 */
    void offlineStoreOpenFinished(ODataOfflineStore offlineStore);

    /**
	 * Notifies the client when the offline store asynchronous open operation failed.
	 */
    void offlineStoreOpenFailed(ODataOfflineStore offlineStore, ODataException e);

    /**
	 * Notifies when an offline store event, which is identified by the {@code ODataOfflineStoreNotification}
     * parameter, occurs.
	 */
    void offlineStoreNotification(ODataOfflineStore offlineStore, ODataOfflineStoreNotification notification);
}
