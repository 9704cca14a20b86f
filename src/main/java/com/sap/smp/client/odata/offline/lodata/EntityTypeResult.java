package com.sap.smp.client.odata.offline.lodata;

/**
 * The result of a read of one entity.
 */
public class EntityTypeResult {
    private long handle;

    EntityTypeResult(long handle) {
        this.handle = handle;
    }

    public native EntityTypeInstance getEntityTypeInstance();

    public native EntityType getEntityType();

    public native EntitySet getEntitySet();
}
