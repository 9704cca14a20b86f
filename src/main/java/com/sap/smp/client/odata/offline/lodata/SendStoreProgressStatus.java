package com.sap.smp.client.odata.offline.lodata;

/**
 * Progress of sending the store file to the server; the store's callers listen for none.
 */
public class SendStoreProgressStatus {
}
