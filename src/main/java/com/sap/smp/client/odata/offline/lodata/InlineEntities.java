/*
 * Entities reached through one navigation property, given as a count, a list, a single instance
 * and a next link. Multiplicity arrives as a native int that Multiplicity.fromID turns into an
 * enum.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class InlineEntities {
    private long handle;

    InlineEntities(long handle) {
        this.handle = handle;
    }

    public native int getNumberOfEntityTypeInstances();

    public native List<EntityTypeInstance> getEntityTypeInstances();

    public native EntityTypeInstance getEntityTypeInstance();

    public native String getNextLink();

    public Multiplicity getMultiplicity() {
        return Multiplicity.fromID(this.jniGetMultiplicity());
    }

    private native int jniGetMultiplicity();
}
