/*
 * Kinds of result Response.getResponseType returns, from NOT_SET and ERR to MEDIA_STREAM.
 */
package com.sap.smp.client.odata.offline.lodata;

public enum ResponseType {
    NOT_SET,
    ERR,
    ENTITY_TYPE,
    ENTITY_SET,
    ENTITY_TYPE_PROPERTY,
    COMPLEX_TYPE_PROPERTY,
    COMPLEX_TYPE,
    COUNT,
    VALUE,
    METADATA_DOCUMENT,
    SERVICE_DOCUMENT,
    LINK,
    LINKS,
    MEDIA_STREAM
}
