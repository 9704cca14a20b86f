/*
 * Metadata of one property: ID, name, primitive type, nullability, length, precision, scale, and
 * key or dependent status with its key index.
 */
package com.sap.smp.client.odata.offline.lodata;

public class Property {
    private long handle;

    Property(long handle) {
        this.handle = handle;
    }

    public native int getID();

    public native String getName();

    /**
     * Maps the native type ID through EdmType.fromID: 14 gives STRING, and an ID with no EdmType
     * constant gives null.
     */
    public EdmType getType() {
        return EdmType.fromID(jniGetType());
    }

    private native int jniGetType();

    public native boolean isNullable();

    public native int getMaxLength();

    public native int getPrecision();

    public native int getScale();

    public native boolean isKeyProperty();

    public native boolean isDependentProperty();

    public native int getKeyIndex();
}
