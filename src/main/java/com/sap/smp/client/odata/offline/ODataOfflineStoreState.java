package com.sap.smp.client.odata.offline;

/**
 * This represents different states of the offline store.
 */
public enum ODataOfflineStoreState {
	/**
	 * The store is being opened.
	 *
	 */
	ODataOfflineStoreOpening,

	/**
	 * The store is initializing.
	 *
	 */
	ODataOfflineStoreInitializing,

	/**
	 * The offline store is being filled with data from backing store.
	 *
	 */
	ODataOfflineStorePopulating,

	/**
	 * The operation to download data is in progress in the store.
	 *
	 */
	ODataOfflineStoreDownloading,

	/**
	 * The offline store is opened.
	 *
	 */
	ODataOfflineStoreOpen,

	 /**
	  * The offline store is closed.
	  *
	  */
	 ODataOfflineStoreClosed


}
