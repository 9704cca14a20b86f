/*
 * Entity instance that is allocated natively for an entity type, then given an ID, ETag, edit
 * link, deep entities and bindings per navigation property; RequestSingle.setEntityPayload takes
 * it.
 */
package com.sap.smp.client.odata.offline.lodata;

public class ModifiedEntityTypeInstance extends EntityTypeInstance {
    /**
     * Only the public constructor sets this; instances wrapped from a handle keep it null, so
     * getEntityType returns null for them.
     */
    private EntityType eType;

    ModifiedEntityTypeInstance(long handle) {
        super(handle);
    }

    /**
     * The implicit super() leaves handle at zero; jniAllocNew then supplies it, given the entity
     * type and allocator.
     */
    public ModifiedEntityTypeInstance(final EntityType eType, final ArenaAllocator allocator) {
        this.eType = eType;
        handle = jniAllocNew(eType, allocator);
    }

    private native long jniAllocNew(final EntityType eType, final ArenaAllocator allocator);

    public native void setEntityID(String entityID);

    public native void setETag(String eTag);

    public native void setEditLink(String editLink);

    public native void addDeepEntity(NavigationProperty np, ModifiedEntityTypeInstance eti);

    public native void addEntityBinding(NavigationProperty np, String binding);

    public EntityType getEntityType() {
        return this.eType;
    }
}
