package com.sap.smp.client.odata.offline.lodata;

/**
 * A batch of query operations and change sets; owned by Java, released with fini.
 */
public class RequestBatch {
    private long handle;

    public RequestBatch() {
        this.handle = jniNew();
    }

    private native long jniNew();

    private native void jniFini();

    /**
     * A new read request at the end of the batch; owned by the batch.
     */
    public native RequestSingle createQueryOperation();

    /**
     * A new change set at the end of the batch; owned by the batch.
     */
    public native ChangeSet createChangeSet();

    public native void setHeader(final String header, final String value, LODataError error);

    public void fini() {
        if (handle != 0) {
            jniFini();
            handle = 0;
        }
    }
}
