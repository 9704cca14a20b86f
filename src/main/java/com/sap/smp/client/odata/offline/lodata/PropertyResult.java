package com.sap.smp.client.odata.offline.lodata;

/**
 * The result of a read of a primitive property.
 */
public class PropertyResult {
    private long handle;

    PropertyResult(long handle) {
        this.handle = handle;
    }

    public native Property getProperty();

    public native Value getValue();
}
