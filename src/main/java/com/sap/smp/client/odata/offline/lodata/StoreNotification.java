package com.sap.smp.client.odata.offline.lodata;

/**
 * Work found pending when a store opens; the values are bits that can be OR-ed together.
 */
public enum StoreNotification {
    PENDING_REFRESH(1),
    PENDING_FLUSH(2);

    private final int value;

    StoreNotification(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
