/*
 * Wraps a native link handle; each getter asks native code for the link's URL or one of its flags.
 */
package com.sap.smp.client.odata.offline.lodata;

/**
 * A link to an entity.
 */
public class Link {
    private long handle;

    Link(long handle) {
        this.handle = handle;
    }

    public native String getURL();

    public native boolean isLocal();

    public native boolean inErrorState();

    public native boolean isDeleteError();
}
