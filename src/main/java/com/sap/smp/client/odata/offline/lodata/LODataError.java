package com.sap.smp.client.odata.offline.lodata;

/**
 * Error out-parameter of the engine's calls; owned by Java, released with fini.
 */
public class LODataError {
    private long handle;

    public LODataError() {
        this.handle = jniNew();
    }

    private native long jniNew();

    private native void jniFini();

    public native boolean isOK();

    public native int getErrorCode();

    public native String getReason();

    /**
     * Makes the error OK again, for a retry.
     */
    public native void clear();

    public void fini() {
        if (handle != 0) {
            jniFini();
            handle = 0;
        }
    }
}
