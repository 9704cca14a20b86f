package com.sap.smp.client.odata.offline.lodata;

/**
 * The result of a read of a complex property.
 */
public class ComplexTypeResult {
    private long handle;

    ComplexTypeResult(long handle) {
        this.handle = handle;
    }

    public native ComplexTypeProperty getComplexTypeProperty();

    public native ComplexTypeInstance getComplexTypeInstance();
}
