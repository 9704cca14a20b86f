package com.sap.smp.client.odata.offline.lodata;

/**
 * Modifying requests of a batch that succeed or fail together.
 */
public class ChangeSet {
    private long handle;

    ChangeSet(long handle) {
        this.handle = handle;
    }

    /**
     * A new request at the end of the change set; owned by the change set.
     */
    public native RequestSingle createOperation();
}
