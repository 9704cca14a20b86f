/*
 * Bundles one open offline store with its options, name, service root and autoFlush/autoRefresh
 * flags, and loads the store's metadata once during construction. Its helpers convert request URIs
 * between three forms: local offline URLs, absolute URLs under the service root, and relative
 * resource paths. getResourcePath reduces any of these to a relative path. makeAbsolute and
 * makeAbsoluteMedia join a relative path onto the service root; the media variant first removes
 * options.urlSuffix from the root's path.
 */
package com.sap.mp.cordova.plugins.odata;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.common.OfflineStore;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreOptions;

import java.net.MalformedURLException;
import java.net.URL;

class ODataStoreContext {

    private OfflineStore store;
    private OfflineStoreOptions options;
    private String serviceRoot;
    private String storeName;
    private ODataMetadata oDataMetadata;
    private boolean autoFlush;
    private boolean autoRefresh;

    /**
     * Throws if the store's metadata cannot be read, so no context exists without metadata.
     */
    public ODataStoreContext(OfflineStore store, OfflineStoreOptions options, String storeName, String serviceRoot, boolean autoFlush, boolean autoRefresh)
            throws OfflineStoreException {
        this.store = store;
        this.options = options;
        this.storeName = storeName;
        this.serviceRoot = serviceRoot;
        this.autoFlush = autoFlush;
        this.autoRefresh = autoRefresh;
        this.oDataMetadata = OfflineStoreHelper.getMetadata(store);
    }
    
    /**
     * Both autoFlush and autoRefresh default to false.
     */
    public ODataStoreContext(OfflineStore store, OfflineStoreOptions options, String storeName, String serviceRoot)
            throws OfflineStoreException {
        this(store, options, storeName, serviceRoot, false, false);
    }


    public OfflineStore getStore() {
        return store;
    }
    
    public String getServiceRoot() {
        return serviceRoot;
    }

    public String getStoreName() {
        return storeName;
    }
    
    public ODataMetadata getODataMetadata() {
        return oDataMetadata;
    }
    
    /**
     * Turns an offline URL, an absolute service URL or a relative path into a path relative to the
     * service root, with no leading "/" except for the root itself.
     */
    public String getResourcePath(final String requestUri) throws ODataException {
        String resourcePath = requestUri;
        
        if (resourcePath != null) {
            if (OfflineODataURL.isOfflineURL(resourcePath)) {
                // Get the resource path from the base path
                OfflineODataURL offlineURL = OfflineODataURL.parse(resourcePath);
                // The store's URL without a "/" after its name is the store's root.
                resourcePath = offlineURL != null ? offlineURL.getResourcePath() : "/";
            } else if (resourcePath.startsWith("http://") || resourcePath.startsWith("https://")) {
                try {
                    URL rootUrl = new URL(serviceRoot);
                    URL url = new URL(resourcePath);
                    
                    // Check that the root and request URI resolve to the same place
                    if (!rootUrl.getProtocol().equals(url.getProtocol())
                            || !rootUrl.getHost().equalsIgnoreCase(url.getHost()) || getPortForURL(rootUrl) != getPortForURL(url)
                            || url.getFile().indexOf(rootUrl.getFile()) != 0) {
                        throw new ODataParserException(ODataParserException.ErrorCode.ValidationError, "Invalid request URI " + requestUri);
                    }
                    
                    resourcePath = url.getFile().substring(rootUrl.getFile().length());
                } catch (MalformedURLException e) {
                    throw new ODataParserException(ODataParserException.ErrorCode.ValidationError, "Invalid request URI " + requestUri, e);
                }
            }
        }
        
        // Empty input, or input that is only a query or a fragment, means the service root "/".
        // Otherwise one leading slash is dropped, so "/Items" becomes "Items".
        if (resourcePath == null || resourcePath.length() == 0 || resourcePath.startsWith("?") || resourcePath.startsWith("#")) {
            resourcePath = "/";
        } else {
            if (resourcePath.startsWith("/") && resourcePath.length() > 1) {
                resourcePath = resourcePath.substring(1);
            }
        }
        
        if (resourcePath.startsWith("$metadata")) {
            // For example, "$metadata?sap-language=en" becomes "$metadata".
            if (resourcePath.contains("?")) {
                // Ignore parameters on $metadata.
                resourcePath = resourcePath.split("\\?")[0];
            }
        }        
        
        return resourcePath;
    }
    
    /**
     * Builds an absolute media URL. Input that is already http or https, and null input, are
     * returned unchanged.
     */
    public String makeAbsoluteMedia(String path) throws ODataException {
        // makeAbsolute plus strip the URL suffix from the service root.
        String result = path;
        
        if (result != null && !result.startsWith("http://") && !result.startsWith("https://")) {
            if (result.startsWith("/")) {
                if (result.length() == 1) {
                    result = "";
                } else {
                    result = result.substring(1);
                }
            }
            
            String partialServiceRoot = serviceRoot;
            if (options.urlSuffix != null) {
                try {
                    URL url = new URL(serviceRoot);
                    String file = url.getFile();
                    if (file.startsWith(options.urlSuffix)) {
                        // Remove the suffix from the url
                        partialServiceRoot = file.substring(options.urlSuffix.length());
                        partialServiceRoot = (new URL(url.getProtocol(), url.getHost(), url.getPort(), partialServiceRoot)).toString();
                    }
                } catch (MalformedURLException e) {
                    throw new ODataParserException(ODataParserException.ErrorCode.ValidationError, "Invalid request URI " + result, e);
                }
            }
            
            if (serviceRoot.endsWith("/")) {
                result = String.format("%s%s", partialServiceRoot, result);
            } else {
                result = String.format("%s/%s", partialServiceRoot, result);
            }
        }
        
        return result;
    }
    
    public String makeAbsolute(String path) {
        String result = path;
        
        if (result != null && !result.startsWith("http://") && !result.startsWith("https://")) {
            if (result.startsWith("/")) {
                if (result.length() == 1) {
                    result = "";
                } else {
                    result = result.substring(1);
                }
            }
            
            if (serviceRoot.endsWith("/")) {
                result = String.format("%s%s", serviceRoot, result);
            } else {
                result = String.format("%s/%s", serviceRoot, result);
            }
        }
        
        return result;
    }
    
    private int getPortForURL(URL url) {
        int port = url.getPort();
        if (port == -1) {
            if (url.getProtocol().equals("http")) {
                port = 80;
            } else if (url.getProtocol().equals("https")) {
                port = 443;
            }
        }
        
        return port;
    }

    public boolean isAutoFlush() {
        return this.autoFlush;
    }

    public boolean isAutoRefresh() {
        return this.autoRefresh;
    }

}
