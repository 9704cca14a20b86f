package com.sap.smp.client.odata.offline.lodata;

/**
 * A complex type of the Edm.
 */
public class ComplexType extends StructuralType {
    ComplexType(long handle) {
        super(handle);
    }
}
