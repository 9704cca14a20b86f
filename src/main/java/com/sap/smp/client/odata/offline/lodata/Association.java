/*
 * Wraps one association of the metadata model. Native methods give its ID, name, two role names,
 * end entity types, referential constraint and namespace. Multiplicity and OnDelete action arrive
 * as native ints, which the public getters turn into enums.
 */
package com.sap.smp.client.odata.offline.lodata;

public class Association {
    private long handle;

    Association(long handle) {
        this.handle = handle;
    }

    public native int getID();

    public native String getName();

    public native String getEnd1Role();

    public native String getEnd2Role();

    public native EntityType getEnd1EntityType();

    public native EntityType getEnd2EntityType();

    public native ReferentialConstraint jniGetReferentialConstraint();

    /**
     * Converts the native end-1 ID with Multiplicity.fromID; the end-2 getter below does the same
     * with its own native call.
     */
    public Multiplicity getEnd1Multiplicity() {
        return Multiplicity.fromID(jniGetEnd1Multiplicity());
    }

    public Multiplicity getEnd2Multiplicity() {
        return Multiplicity.fromID(jniGetEnd2Multiplicity());
    }

    public Action getEnd1OnDeleteAction() {
        // The declared OnDelete action: ID 0 gives NONE, every other ID gives CASCADE.
        return jniGetEnd1OnDeleteAction() == 0 ? Action.NONE : Action.CASCADE;
    }

    public Action getEnd2OnDeleteAction() {
        // Same rule as end 1.
        return jniGetEnd2OnDeleteAction() == 0 ? Action.NONE : Action.CASCADE;
    }

    private native int jniGetEnd1Multiplicity();

    private native int jniGetEnd2Multiplicity();

    private native int jniGetEnd1OnDeleteAction();

    private native int jniGetEnd2OnDeleteAction();

    public native Namespace getNamespace();
}
