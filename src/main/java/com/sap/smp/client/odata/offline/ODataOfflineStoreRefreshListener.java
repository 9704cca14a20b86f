package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * {@code ODataOfflineStoreRefreshListener} is exposed to be used by client consumed applications.
 * {@code ODataOfflineStoreRefreshListener} tracks the notifications received by listening to the
 * refresh operation performed on the specified ODataOfflineStore instance.
 *
 * @see com.sap.smp.client.odata.offline.ODataOfflineStore
 *
 */

@Deprecated
public interface ODataOfflineStoreRefreshListener {
    /**
     * Notifies the client that the offline store has started to be refreshed.
     */
    void offlineStoreRefreshStarted(ODataOfflineStore offlineStore);

    /**
	 * Notifies the client that the offline store has been refreshed successfully.
	 */
	void offlineStoreRefreshSucceeded(ODataOfflineStore offlineStore);

    /**
	 * Notifies the client that the asynchronous refresh operation failed.
	 */
	void offlineStoreRefreshFailed(ODataOfflineStore offlineStore, ODataException e);

    /**
	 * Notifies the client that the refresh operation is finished.
	 */
	void offlineStoreRefreshFinished(ODataOfflineStore offlineStore);
}
