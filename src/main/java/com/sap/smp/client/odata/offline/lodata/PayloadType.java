package com.sap.smp.client.odata.offline.lodata;

/**
 * Kind of payload a request with a given URL and method carries or gets.
 */
public enum PayloadType {
    EMPTY,
    ENTITY,
    LINK,
    ENTITY_TYPE_PROPERTY,
    COMPLEX_TYPE_PROPERTY,
    VALUE,
    STREAM
}
