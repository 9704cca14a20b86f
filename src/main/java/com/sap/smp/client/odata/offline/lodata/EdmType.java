/*
 * Primitive property types, each with a fixed numeric ID that Property.getType maps back through
 * fromID. IDs 1 to 15 run in sequence, and 2000 to 2003 are set apart.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.HashMap;

public enum EdmType {
    BINARY(1),
    BOOLEAN(2),
    BYTE(3),
    DATETIME(4),
    DATETIME_OFFSET(5),
    DECIMAL(6),
    DOUBLE(7),
    GUID(8),
    INT16(9),
    INT32(10),
    INT64(11),
    SINGLE(12),
    SBYTE(13),
    STRING(14),
    TIME(15),
    BOOLEAN_BYTE(2000),
    EDM_NULL(2001),
    SBYTE_POSITIVE(2002),
    SBYTE_NEGATIVE(2003);

    /**
     * Filled once by the static block below, which runs after all constants exist; since no two
     * IDs repeat, each ID maps to exactly one constant.
     */
    private static final HashMap<Integer, EdmType> FROM_ID = new HashMap<Integer, EdmType>();

    static {
        for (EdmType s : values()) {
            FROM_ID.put(s.getValue(), s);
        }
    }

    private final int value;

    EdmType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Plain map lookup: fromID(10) gives INT32, while an ID with no constant, such as 16, gives
     * null rather than an exception.
     */
    public static EdmType fromID(int id) {
        return FROM_ID.get(id);
    }
}
