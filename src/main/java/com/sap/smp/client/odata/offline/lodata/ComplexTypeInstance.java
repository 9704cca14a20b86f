package com.sap.smp.client.odata.offline.lodata;

/**
 * A value of a complex type, allocated in a request's allocator.
 */
public class ComplexTypeInstance extends TypeInstance {
    ComplexTypeInstance(long handle) {
        super(handle);
    }

    public ComplexTypeInstance(final ComplexType cType, final ArenaAllocator allocator) {
        super(0);
        handle = jniAllocNew(cType, allocator);
    }

    private native long jniAllocNew(final ComplexType cType, final ArenaAllocator allocator);

    public native boolean isNull();

    public native void setNull(boolean isNull);
}
