package com.sap.smp.client.odata.offline.lodata;

/**
 * Options of Response.generateJSON; sent to native code as its int value.
 */
public enum JSONEncoderFlag {
    NO_WHITE_SPACE(1);

    private final int value;

    JSONEncoderFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
