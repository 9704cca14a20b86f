/*
 * Holds the settings a store opens with in public fields that callers set directly. Defining
 * requests are the exception: they are added only through addDefiningRequest, which checks them,
 * and are read back within the package through getDefiningRequests.
 */
package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.httpc.HttpConversationManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The settings a store opens with.
 */
public class OfflineStoreOptions {
    public String host;
    public String port;
    public String storePath;
    public String storeName;
    public String serviceRoot;
    public String storeEncryptionKey;
    /**
     * Hashtable refuses null keys and values, so putting a null header or cookie name or value
     * throws a NullPointerException.
     */
    public final Map<String, String> customHeaders = new Hashtable<>();
    public final Map<String, String> customCookies = new Hashtable<>();
    public boolean enableHTTPS = false;
    public boolean enableRepeatableRequests = true;
    public int pageSize = -1;
    public HttpConversationManager conversationManager;
    public boolean serverSupportsBind = true;
    public String extraStreamParms;
    public String urlSuffix;
    public boolean enableIndividualErrorArchiveDeletion;
    private final Set<DefiningRequest> definingRequests = new HashSet<>();

    Iterable<DefiningRequest> getDefiningRequests() {
        return definingRequests;
    }

    public void addDefiningRequest(String name, String url, boolean retrieveStreams) throws OfflineStoreException {
        // A null or empty name or url is refused before anything is added; a null shows as the
        // text "null" in the message, so name "Orders" with a null url reports name "Orders" and
        // URL "null".
        if (name == null || name.length() == 0 || url == null || url.length() == 0) {
            throw OfflineStoreException.createWithCode(ErrorCode.INVALID_DEFINING_QUERY, name == null ? "null" : name,
                    url == null ? "null" : url);
        }
        definingRequests.add(new DefiningRequest(name, url, retrieveStreams));
    }
}
