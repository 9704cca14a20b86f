package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Every callback is an empty default, so a subclass overrides only what it needs. Finished is
 * described as reported whatever the result, so shared cleanup belongs there rather than in both
 * Succeeded and Failed.
 */
public abstract class AbstractODataOfflineStoreFlushListener {

    /**
     * Notifies that the flushing operation has started.
     *
     * @param store
     *            the destination offline store reference, of type
     *            ODataOfflineStore
     */
    public void offlineStoreFlushStarted(ODataOfflineStore store) {
    }

    /**
     * Offline Store progress update listener.
     *
     * @param store
     *            the destination offline store reference, of type
     *            ODataOfflineStore
     * @param progressStatus
     *            the current upload progress status report, of type
     *            ODataOfflineProgressStatus
     */
    public void offlineStoreProgressUpdate(ODataOfflineStore store, ODataOfflineProgressStatus progressStatus) {
    }

    /**
     * Notifies that the flushing operation has successfully completed.
     *
     * @param store
     *            the destination offline store reference, of type
     *            ODataOfflineStore
     */
    public void offlineStoreFlushSucceeded(ODataOfflineStore store) {
    }

    /**
     * Notifies that the flushing operation has failed.
     *
     * @param store
     *            the destination offline store reference, of type
     *            ODataOfflineStore
     * @param exception
     *            the failure cause, defined as an ODataException
     */
    public void offlineStoreFlushFailed(ODataOfflineStore store, ODataException exception) {
    }

    /**
     * Notifies that the flushing operation is completed, irrespective of its
     * result.
     *
     * @param store
     *            the destination offline store reference, of type
     *            ODataOfflineStore
     */
    public void offlineStoreFlushFinished(ODataOfflineStore store) {
    }

}
