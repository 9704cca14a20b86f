/*
 * Holds an immutable snapshot of a transfer's state and byte counts, set once through the
 * constructor and only read afterwards.
 */
package com.sap.smp.client.odata.offline.lodata;

/**
 * Progress of a download, refresh or flush.
 */
public class ProgressStatus {
    private final ProgressState progressState;
    private final long bytesSent;
    private final long bytesRecv;
    private final long fileSize;

    /**
     * Stores the values as given, with no check of their sign or of the received bytes against the
     * file size.
     */
    public ProgressStatus(ProgressState progressState, long bytesSent, long bytesRecv, long fileSize) {
        this.progressState = progressState;
        this.bytesSent = bytesSent;
        this.bytesRecv = bytesRecv;
        this.fileSize = fileSize;
    }

    public ProgressState getProgressState() {
        return progressState;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesRecv() {
        return bytesRecv;
    }

    public long getFileSize() {
        return fileSize;
    }
}
