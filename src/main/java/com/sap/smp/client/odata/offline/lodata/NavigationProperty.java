/*
 * One navigation property: ID, name, the association it uses, its from-role number, target entity
 * type, and the EntitySet returned for a given source set.
 */
package com.sap.smp.client.odata.offline.lodata;

public class NavigationProperty {
    private long handle;

    NavigationProperty(long handle) {
        this.handle = handle;
    }

    public native int getID();

    public native String getName();

    public native Association getRelationship();

    public native int getFromRole();

    public native EntityType getToRoleEntityType();

    public native EntitySet getNextEntitySet(EntitySet srcEntitySet);
}
