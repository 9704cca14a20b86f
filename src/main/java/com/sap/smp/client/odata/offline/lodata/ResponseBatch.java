package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * Result of an executed batch: one item for each query operation and change set.
 */
public class ResponseBatch {
    private long handle;

    ResponseBatch(long handle) {
        this.handle = handle;
    }

    /**
     * The error of a batch that failed as a whole, or null.
     */
    public native ErrorResult getError();

    public native List<ResponseBatchItem> getItems();

    public native int getStatusCode();

    public native void close();
}
