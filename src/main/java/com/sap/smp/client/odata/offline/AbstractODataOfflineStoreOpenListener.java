package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Every callback is an empty default. Unlike the flush and refresh listeners, there is no started
 * callback and no callback made regardless of outcome. OpenFinished is described as success only,
 * so cleanup after a failure must also be handled in OpenFailed.
 */
public abstract class AbstractODataOfflineStoreOpenListener {

    /**
     * Offline Store progress update listener.
     *
     * @param store
     *            the destination offline store reference, of type
     *            ODataOfflineStore
     * @param progressStatus
     *            the current download progress status report, see class
     *            ODataOfflineProgressStatus
     */
    public void offlineStoreProgressUpdate(ODataOfflineStore store, ODataOfflineProgressStatus progressStatus) {
    }

    /**
     * Notification listener method, which is invoked whenever a store
     * notification is issued.
     *
     * @param store
     *            the destination offline store reference
     * @param notification
     *            the store notification object
     */
    public void offlineStoreNotification(ODataOfflineStore store, ODataOfflineStoreNotification notification) {
    }

    /**
     * Offline Store open finished listener. Notifies that the open operation
     * has successfully completed.
     *
     * @param store
     *            the destination offline store reference
     */
    public void offlineStoreOpenFinished(ODataOfflineStore store) {
    }

    /**
     * Offline Store open failed listener. Notifies that the open operation has
     * failed.
     *
     * @param store
     *            the destination offline store reference
     * @param exception
     *            the error cause, of type ODataException
     */
    public void offlineStoreOpenFailed(ODataOfflineStore store, ODataException exception) {
    }

    /**
     * Offline Store state change listener. Called when the state of a store has
     * changed.
     *
     * @param store
     *            the destination offline store reference
     * @param state
     *            the new offline store state, of type
     *            ODataOfflineStoreState
     */

    public void offlineStoreStateChanged(ODataOfflineStore store, ODataOfflineStoreState state) {
    }

}
