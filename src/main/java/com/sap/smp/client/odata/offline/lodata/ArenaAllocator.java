package com.sap.smp.client.odata.offline.lodata;

/**
 * Memory of a request that its values and instances are allocated in; owned by the request.
 */
public class ArenaAllocator {
    private long handle;

    ArenaAllocator(long handle) {
        this.handle = handle;
    }
}
