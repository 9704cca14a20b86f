package com.sap.smp.client.odata.offline.lodata;

/**
 * One item of a batch response: a single response or a change set's responses.
 */
public class ResponseBatchItem {
    private long handle;

    ResponseBatchItem(long handle) {
        this.handle = handle;
    }

    public native BatchItemType getBatchItemType();

    public native Response getResponse();

    public native ChangeSetResponse getChangeSetResponse();
}
