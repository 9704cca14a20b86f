package com.sap.smp.client.odata.offline.lodata;

/**
 * Kind of an item of a batch response.
 */
public enum BatchItemType {
    SINGLE,
    CHANGESET
}
