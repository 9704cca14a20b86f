/*
 * Configuration for a store, passed to Store.open and Manager.dropStore. The constructor allocates
 * a native object, and fini releases it. Every setting in between, from host, port and credentials
 * to merge options, page size and encryption key, is written and read through native methods.
 */
package com.sap.smp.client.odata.offline.lodata;

public class StoreInfo {
    private long handle;

    /**
     * Each new StoreInfo allocates its own native object, and only fini releases it.
     */
    public StoreInfo() {
        this.handle = jniNew();
    }

    private native long jniNew();

    private native void jniFini();

    /**
     * The nonzero check and the zeroing together mean only the first fini call releases anything.
     */
    public void fini() {
        if (handle != 0) {
            jniFini();
            handle = 0;
        }
    }

    public native void setUsername(String username);

    public native String getUsername();

    public native void setPassword(String password);

    public native String getPassword();

    public native void setHost(String host);

    public native String getHost();

    /**
     * The port goes to native code as an int with no range check in Java.
     */
    public native void setPort(int port);

    public native int getPort();

    public native void setServiceRoot(String serviceRoot);

    public native String getServiceRoot();

    public native void setStoreName(String storeName);

    public native String getStoreName();

    public native void setURLSuffix(String urlSuffix);

    public native String getURLSuffix();

    public native void setEnableHttps(boolean isHttps);

    public native boolean getEnableHttps();

    public native void setServerSupportsBind(boolean dependentRelationshipSupported);

    public native boolean getServerSupportsBind();

    public native void setStorePath(String path);

    public native String getStorePath();

    public native void setEnableRepeatableRequests(boolean enableRepeatableRequests);

    public native boolean getEnableRepeatableRequests();

    public native void setEnableIndividualErrorArchiveDeletion(boolean enableIndividualErrorArchiveDeletion);

    public native boolean getEnableIndividualErrorArchiveDeletion();

    public native void setEnableTransactionMerge(boolean enableTransactionMerge);

    public native boolean getEnableTransactionMerge();

    public native void setEnableCreateDeleteMerge(boolean enableCreateDelete);

    public native boolean getEnableCreateDeleteMerge();

    public native void setTimeout(int timeout);

    public native int getTimeout();

    public native void setExtraStreamParms(final String extraStreamParms);

    public native String getExtraStreamParms();

    /**
     * Adding a custom header or cookie takes an LODataError argument, as does addDefiningRequest
     * below; the plain setters do not.
     */
    public native void addCustomHeader(String headerName, String headerValue, LODataError error);

    public native void addCustomCookie(String cookieName, String cookieValue, LODataError error);

    public native void setEnableAlwaysMerge(boolean enabled);

    public native boolean getEnableAlwaysMerge();

    public native void setAppcid(String appcid);

    public native String getAppcid();

    public native void addDefiningRequest(String url, String mediaETag, boolean offlineEnabled, LODataError error);

    public native void setStoreEncryptionKey(String key);

    public native String getStoreEncryptionKey();

    public native void setPageSize(int pageSize);

    public native int getPageSize();
}
