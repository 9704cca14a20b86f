/*
 * Delete behaviour of an association end, as returned by Association's OnDelete getters.
 */
package com.sap.smp.client.odata.offline.lodata;

public enum Action {
    NONE,
    CASCADE
}
