package com.sap.smp.client.odata.offline.lodata;

/**
 * The bytes of a media stream result, read in order; owned by its Response.
 */
public class StreamResult {
    private long handle;

    StreamResult(long handle) {
        this.handle = handle;
    }

    /**
     * Reads up to length bytes into buffer at offset; returns the number read, or -1 at the end.
     */
    public native int read(byte[] buffer, int offset, int length);
}
