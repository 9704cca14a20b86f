package com.sap.smp.client.odata.offline.lodata;

/**
 * The error of a failed request, held by its Response.
 */
public class ErrorResult {
    private long handle;

    ErrorResult(long handle) {
        this.handle = handle;
    }

    public native int getErrorCode();

    public native String getReason();
}
