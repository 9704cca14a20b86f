package com.sap.smp.client.odata.offline.lodata;

/**
 * A queued request that the server refused during a flush.
 */
public class ModifyRequestFailure {
    private long handle;

    ModifyRequestFailure(long handle) {
        this.handle = handle;
    }

    /**
     * The error code the server gave, as text.
     */
    public native String getErrorCode();

    public native String getErrorMessage();

    public native String getInnerError();

    public native String getCustomTag();

    public native RequestType getRequestType();

    public native String getRequestURL();

    public native int getResponseCode();
}
