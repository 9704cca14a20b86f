/*
 * Binds an Association to two concrete entity sets inside an entity container, with each end's
 * role given as an int; every accessor is native.
 */
package com.sap.smp.client.odata.offline.lodata;

public class AssociationSet {
    public long handle;

    AssociationSet(long handle) {
        this.handle = handle;
    }

    public native String getName();

    public native Association getAssociation();

    public native EntitySet getEnd1EntitySet();

    public native EntitySet getEnd2EntitySet();

    public native int getEnd1Role();

    public native int getEnd2Role();

    public native EntityContainer getEntityContainer();
}
