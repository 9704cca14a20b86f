/*
 * One schema namespace: ID, name, and its entity types, complex types and associations, each
 * readable by index or as a list; Java does not check the index range.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class Namespace {
    private long handle;

    Namespace(long handle) {
        this.handle = handle;
    }

    public native int getID();

    public native String getName();

    public native EntityType getEntityType(int index);

    public native List<EntityType> getEntityTypes();

    public native ComplexType getComplexType(int index);

    public native List<ComplexType> getComplexTypes();

    public native Association getAssociation(int index);

    public native List<Association> getAssociations();
}
