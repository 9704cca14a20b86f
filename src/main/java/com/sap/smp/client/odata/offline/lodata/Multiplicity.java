/*
 * Maps each association-end multiplicity to an int id and back.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.HashMap;

/**
 * Multiplicity of an association end.
 */
public enum Multiplicity {
    ZERO_OR_ONE(0),
    ONE(1),
    MANY(2);

    private static final HashMap<Integer, Multiplicity> FROM_ID = new HashMap<Integer, Multiplicity>();

    static {
        for (Multiplicity m : values()) {
            FROM_ID.put(m.getValue(), m);
        }
    }

    private final int value;

    Multiplicity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Looks the id up in the map that the static block fills; fromID(2) gives MANY, and an id with
     * no constant, such as 3, gives null.
     */
    public static Multiplicity fromID(int id) {
        return FROM_ID.get(id);
    }
}
