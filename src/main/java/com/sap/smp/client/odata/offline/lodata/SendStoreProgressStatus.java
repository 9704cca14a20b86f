package com.sap.smp.client.odata.offline.lodata;

/**
 * Progress of sending the store file to the server.
 */
public class SendStoreProgressStatus {
    private final long bytesSent;
    private final long fileSize;

    public SendStoreProgressStatus(long bytesSent, long fileSize) {
        this.bytesSent = bytesSent;
        this.fileSize = fileSize;
    }
}
