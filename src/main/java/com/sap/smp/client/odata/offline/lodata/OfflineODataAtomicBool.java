package com.sap.smp.client.odata.offline.lodata;

/**
 * A flag that cancels a running store operation; the store's callers pass none.
 */
public class OfflineODataAtomicBool {
}
