package com.sap.smp.client.odata.offline.lodata;

/**
 * A property whose type is a complex type.
 */
public class ComplexTypeProperty {
    private long handle;

    ComplexTypeProperty(long handle) {
        this.handle = handle;
    }

    public native String getName();

    public native ComplexType getComplexType();

    public native boolean isNullable();
}
