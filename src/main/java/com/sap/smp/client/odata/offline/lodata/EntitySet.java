/*
 * Names an entity set and links it to its entity type and owning container, all through native
 * calls.
 */
package com.sap.smp.client.odata.offline.lodata;

public class EntitySet {
    private long handle;

    EntitySet(long handle) {
        this.handle = handle;
    }

    public native String getName();

    public native EntityType getEntityType();

    public native EntityContainer getEntityContainer();
}
