/*
 * Request kinds, grouped as modification, query, batch and support requests. The constants have no
 * explicit values, so ordinal() follows declaration order. Inserting or moving a constant shifts
 * the ordinals of all later ones.
 */
package com.sap.smp.client.odata.offline.lodata;

public enum RequestType {
    NOT_SET,

    // Modification Requests
    POST_ENTITY_TYPE,
    POST_AND_LINK_ENTITY_TYPE,
    PUT_ENTITY_TYPE,
    PATCH_ENTITY_TYPE,
    DELETE_ENTITY_TYPE,
    PUT_ENTITY_TYPE_PROPERTY,
    PATCH_ENTITY_TYPE_PROPERTY,
    PUT_VALUE,
    PATCH_VALUE,
    DELETE_VALUE,
    PUT_COMPLEX_TYPE_PROPERTY,
    PATCH_COMPLEX_TYPE_PROPERTY,
    POST_LINKS,
    PUT_LINK,
    PATCH_LINK,
    DELETE_LINK,
    POST_MEDIA_STREAM,
    POST_AND_LINK_MEDIA_STREAM,
    PUT_MEDIA_STREAM,
    DELETE_MEDIA_ENTITY_VIA_VALUE,

    // Query Requests
    ERR,
    ENTITY_TYPE,
    ENTITY_SET,
    ENTITY_TYPE_PROPERTY,
    COMPLEX_TYPE_PROPERTY,
    COMPLEX_TYPE,
    COUNT_SET,
    COUNT_SINGLE,
    VALUE,
    METADATA_DOCUMENT,
    SERVICE_DOCUMENT,
    LINK,
    LINKS,

    // Other Requests
    BATCH_REQUEST,

    // Support Requests
    MEDIA_STREAM
}
