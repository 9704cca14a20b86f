/*
 * Static native entry points: library init and fini, version query, Store creation and dropping
 * the store a StoreInfo describes.
 */
package com.sap.smp.client.odata.offline.lodata;

public class Manager {
    public static native void init();

    public static native void fini();

    public static native String getLibraryVersion();

    public static native Store createStore();

    public static native void dropStore(StoreInfo storeInfo, LODataError error);
}
