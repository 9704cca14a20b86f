/*
 * One entity container of the model: looks up entity sets by name, counts and lists them, finds
 * the association set for an entity set and navigation property, and reports its name and whether
 * it is the default.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class EntityContainer {
    private long handle;

    EntityContainer(long handle) {
        this.handle = handle;
    }

    public native EntitySet getEntitySet(String name);

    public native int getNumberOfEntitySets();

    public native List<EntitySet> getEntitySets();

    public native AssociationSet getAssociationSet(EntitySet entitySet, NavigationProperty navProperty);

    public native List<AssociationSet> getAssociationSets();

    public native String getName();

    public native boolean isDefault();
}
