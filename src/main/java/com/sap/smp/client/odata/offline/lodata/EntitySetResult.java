package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The result of a read of an entity set.
 */
public class EntitySetResult {
    private long handle;

    EntitySetResult(long handle) {
        this.handle = handle;
    }

    public native EntityType getEntityType();

    public native EntitySet getEntitySet();

    public native int getInlinecount();

    public native String getNextLink();

    public native List<EntityTypeInstance> getEntityTypeInstances();
}
