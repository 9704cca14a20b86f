package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * {@code ODataOfflineStoreFlushListener} is exposed to be used by client consumed applications.
 * {@code ODataOfflineStoreFlushListener} tracks the notifications received by listening to the
 * flush operation performed on the specified ODataOfflineStore instance.
 *
 * @see com.sap.smp.client.odata.offline.ODataOfflineStore
 */

@Deprecated
public interface ODataOfflineStoreFlushListener {
    /**
     * Notifies the client that the flush operation has started.
     */
    void offlineStoreFlushStarted(ODataOfflineStore offlineStore);

    /**
	 * Notifies the client that the flush operation has succeeded.
	 */
	void offlineStoreFlushSucceeded(ODataOfflineStore offlineStore);

    /**
	 * Notifies the client that the flush operation has failed.
	 */
	void offlineStoreFlushFailed(ODataOfflineStore offlineStore, ODataException e);

    /**
	 * Notifies the client that the flush operation has finished.
	 */
	void offlineStoreFlushFinished(ODataOfflineStore offlineStore);
}
