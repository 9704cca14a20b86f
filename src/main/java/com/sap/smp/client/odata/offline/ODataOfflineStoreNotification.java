package com.sap.smp.client.odata.offline;

/**
 * Represents the notification from the offline store corresponding to the specific event that occurred.
 *
 */
public enum ODataOfflineStoreNotification {
	/**
	 * Indicates that a refresh operation pends.
	 */
	ODataOfflineStorePendingRefresh,

	/**
	 * Indicates that a flush operation pends.
	 */
	ODataOfflineStorePendingFlush;
}
