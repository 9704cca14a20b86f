package com.sap.smp.client.odata.offline.lodata;

/**
 * Referential constraint of an association.
 */
public class ReferentialConstraint {
    private long handle;

    ReferentialConstraint(long handle) {
        this.handle = handle;
    }
}
