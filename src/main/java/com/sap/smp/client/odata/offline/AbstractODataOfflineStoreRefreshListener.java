package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Every callback is an empty default, so a subclass overrides only what it needs. Finished is
 * described as reported when the refresh ends, separately from Succeeded and Failed, so shared
 * cleanup belongs there.
 */
public abstract class AbstractODataOfflineStoreRefreshListener {

	/**
	 * Offline Store progress update listener.
	 * 
	 * @param store
	 *                the destination offline store reference, of type
	 *                ODataOfflineStore
	 * @param progressStatus
	 *                the current download progress status report, of type
	 *                ODataOfflineProgressStatus
	 */
	public void offlineStoreProgressUpdate(ODataOfflineStore store, ODataOfflineProgressStatus progressStatus) {
	}

	/**
	 * Offline Store refresh started listener. Notifies that the refresh
	 * operation has started.
	 * 
	 * @param store
	 *                the destination offline store reference, of type
	 *                ODataOfflineStore
	 */
	public void offlineStoreRefreshStarted(ODataOfflineStore store) {
	}

	/**
	 * Offline Store refresh succeeded listener. Notifies that the refresh
	 * operation has successfully completed.
	 * 
	 * @param store
	 *                the destination offline store reference, of type
	 *                ODataOfflineStore
	 */
	public void offlineStoreRefreshSucceeded(ODataOfflineStore store) {
	}

	/**
	 * Offline Store refresh failed listener.
	 * 
	 * @param store
	 *                the destination offline store reference, of type
	 *                ODataOfflineStore
	 * @param exception
	 *                the refresh failed cause, defined as an ODataException
	 */
	public void offlineStoreRefreshFailed(ODataOfflineStore store, ODataException exception) {
	}

	/**
	 * Offline Store refresh finished listener. Notifies that the refresh
	 * operation is finished.
	 * 
	 * @param store
	 *                the destination offline store reference, of type
	 *                ODataOfflineStore
	 */
	public void offlineStoreRefreshFinished(ODataOfflineStore store) {
	}

}
