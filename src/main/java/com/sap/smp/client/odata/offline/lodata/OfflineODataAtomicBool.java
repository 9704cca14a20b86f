package com.sap.smp.client.odata.offline.lodata;

/**
 * A flag that cancels a running store operation when set.
 */
public class OfflineODataAtomicBool {
    private volatile boolean value;

    public void set(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }
}
