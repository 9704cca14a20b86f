package com.sap.smp.client.odata.offline.lodata;

/**
 * Writes the body of a media request; the bytes are sent when the request is executed.
 */
public class StreamWriter {
    private long handle;

    StreamWriter(long handle) {
        this.handle = handle;
    }

    public native void writeNextChunk(byte[] buffer, int length);
}
