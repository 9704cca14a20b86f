/*
 * Wraps an offline store that is opened with a StoreInfo and URL. It executes single and batch
 * requests and stream writes, and syncs through refresh, flushQueuedRequests and sendStore. It
 * also manages defining queries and reports pending state and metadata, and most methods take an
 * LODataError argument. The constructor is package-private, so code outside this package gets
 * stores from Manager.createStore.
 */
package com.sap.smp.client.odata.offline.lodata;

public class Store {
    private long handle;

    Store(long handle) {
        this.handle = handle;
    }

    private native PayloadType jniPayloadTypeFromURL(String url, int method, LODataError error);

    public native void open(StoreInfo storeInfo, String url, OfflineODataAtomicBool cancel, LODataRequestErrorListener requestListener, LODataStoreListener storeListener, LODataLogListener logListener, LODataStateChangeListener state, LODataError error);

    public native void cancelDownload(LODataError error);

    public native void undoPendingChanges(String configuration, LODataError error);

    /**
     * Calls the native close only while the handle is nonzero and leaves the handle as it is, so
     * fini can still follow.
     */
    public void close(LODataError error) {
        if (handle != 0) {
            jniClose(error);
        }
    }

    /**
     * Zeroes the handle after the native fini, so any later close or fini returns without calling
     * native code.
     */
    public void fini(LODataError error) {
        if (handle != 0) {
            jniFini(error);
            handle = 0;
        }
    }

    public native void sendStore(String configuration, LODataError error, LODataSendStoreProgressListener send, String postDefiningRequests);

    public native void unregisterStreamRequest(String url, LODataError error);

    public native void registerStreamRequest(String url, String mediaETag, LODataError error);

    public native void cancelFlush(LODataError error);

    public native void flushQueuedRequests(String configuration, OfflineODataAtomicBool cancel, LODataError error, LODataSyncProgressListener progress, String[] callbackStrings);

    public native void refresh(String serviceRoot, String configuration, OfflineODataAtomicBool cancel, LODataError error, LODataSyncProgressListener syncProgressListener);

    public native void pingServer(LODataError error);

    public native Response executeRequest(RequestSingle request);

    public native ResponseBatch executeBatchRequest(RequestBatch batchRequest);

    public native StreamWriter createStreamWriter(RequestSingle request, LODataError error);

    public native boolean getHasPendingDownload(LODataError error);

    public native boolean getHasPendingUpload(LODataError error);

    public native boolean getRequestQueueIsEmpty(LODataError error);

    public native long getTotalRowsDownloaded();

    /**
     * Passes the Method's int value to the native lookup; a null method throws
     * NullPointerException here in Java.
     */
    public PayloadType getPayloadTypeFromURL(final String url, final Method method, LODataError error) {
        return jniPayloadTypeFromURL(url, method.getValue(), error);
    }

    public native void addDefiningQuery(final String qualifiedName, final String query, final boolean downloadMedia, LODataError error);

    public native Edm getEdm();

    public native EntityType getEntityTypeByName(String qualifiedName, LODataError error);

    public native ComplexType getComplexTypeByName(String qualifiedName, LODataError error);

    public native String printDefiningRequests(LODataError error);

    public native String printRequestQueue(LODataError error);

    public native EntitySet getEntitySetFromURL(String url, LODataError error);

    public native String getEntitySetNameFromEntityType(String qualifiedName, LODataError error);

    public native String getServiceRoot();

    private native void jniClose(LODataError error);

    private native void jniFini(LODataError error);
}
