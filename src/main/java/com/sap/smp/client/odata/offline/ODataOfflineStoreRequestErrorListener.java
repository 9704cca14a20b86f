package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestExecution;

/**
 * {@code ODataOfflineStoreRequestErrorListener} exposes the notifications received when
 * an error occurs during a request to the caller through a callback method.
 *
 * @see com.sap.smp.client.odata.offline.ODataOfflineStore
 *
 */
public interface ODataOfflineStoreRequestErrorListener {
	/**
	 * Notifies an offline store request error.
	 * @param store ODataStore that received the error.
	 * @param request Request that received a response with an error
	 * @param e ODataException encountered with the error.
	 */
	void offlineStoreRequestFailed(ODataOfflineStore store, ODataRequestExecution request, ODataException e);
}
