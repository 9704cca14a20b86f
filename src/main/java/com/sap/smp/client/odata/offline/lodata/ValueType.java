/*
 * Lists the kinds of value a Value can hold: a null kind and the primitive Edm types.
 */
package com.sap.smp.client.odata.offline.lodata;

/**
 * Kind of a Value.
 */
public enum ValueType {
    NULL_TYPE,
    BINARY_TYPE,
    BOOLEAN_TYPE,
    BYTE_TYPE,
    DATETIME_TYPE,
    DATETIME_OFFSET_TYPE,
    DECIMAL_TYPE,
    DOUBLE_TYPE,
    GUID_TYPE,
    INT16_TYPE,
    INT32_TYPE,
    INT64_TYPE,
    SINGLE_TYPE,
    SBYTE_TYPE,
    STRING_TYPE,
    TIME_TYPE
}
