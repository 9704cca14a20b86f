/*
 * Read view of one entity instance. Native getters give its ID, ETag, edit and media links, media
 * details, and flags for local, pending-change and error state. getInlineEntities returns the
 * entities expanded under a navigation property.
 */
package com.sap.smp.client.odata.offline.lodata;

public class EntityTypeInstance extends TypeInstance {
    /**
     * Leaves the handle at zero so a subclass can assign it itself, as ModifiedEntityTypeInstance
     * does after its native allocation.
     */
    protected EntityTypeInstance() {
        super();
    }

    EntityTypeInstance(long handle) {
        super(handle);
    }

    /**
     * There is no separate native read link: the entity ID is returned as is.
     */
    public String getReadLink() {
        return getEntityID();
    }

    public native InlineEntities getInlineEntities(NavigationProperty np);

    public native String getEntityID();

    public native String getETag();

    public native String getEditLink();

    public native String getMediaReadLink();

    public native String getMediaEditLink();

    public native String getServerMediaReadLink();

    public native String getServerMediaEditLink();

    public native boolean getHasLocalRelativesIsSet();

    public native boolean getHasRelativesWithPendingChangesIsSet();

    public native String getMediaContentType();

    public native String getMediaETag();

    public native boolean isMediaStreamOffline();

    public native boolean hasLocalRelatives();

    public native boolean hasRelativesWithPendingChanges();

    public native boolean hasPendingChanges();

    public native boolean inErrorState();

    public native boolean isDeleteError();

    public native boolean isLocal();

    public native boolean isFromLocalRelationship();
}
