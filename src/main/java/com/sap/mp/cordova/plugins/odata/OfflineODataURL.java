package com.sap.mp.cordova.plugins.odata;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Splits a path such as ".../offline/<store>/<resource>" into a decoded store name and a resource
 * path.
 */
class OfflineODataURL {
    /**
     * Must be set before isOfflineURL or getStoreServiceUrl is used.
     */
    public static String BASE_URL;
    private static final String OFFLINE_COMPONENT = "offline/";
    private String storeName;
    private String resourcePath;
    
    public OfflineODataURL(String storeName, String resourcePath) {
        this.storeName = storeName;
        this.resourcePath = resourcePath;
    }
    
    public static OfflineODataURL parse(String url) {
        return parse(Uri.parse(url));
    }
    
    /**
     * Returns null when no "/" follows the store name or when decoding fails. Only the first
     * "offline/" in the path is used. The store name is decoded once, as getStoreServiceUrl
     * encoded it; the resource path keeps the query.
     */
    public static OfflineODataURL parse(Uri url) {
        OfflineODataURL result = null;
        String path = url.getEncodedPath();
        if (path != null) {
            // Locate the offline/ path component
            int pos = path.indexOf(OFFLINE_COMPONENT);
            if (pos >= 0 || path.length() <= pos + OFFLINE_COMPONENT.length()) {
                pos += OFFLINE_COMPONENT.length();

                // Now extract the store name prefix
                String storeName;
                String resourcePath;
                int pos2 = pos >= 0 ? path.indexOf('/', pos) : -1;
                if (pos2 >= 0) {
                    try {
                        // Form decoding is used, so "+" in the store name becomes a space and
                        // "%2B" a "+".
                        storeName = URLDecoder.decode(path.substring(pos, pos2), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        return null;
                    }
                    // Example: "/offline/s/Items" gives store "s" and resource "Items", while
                    // "/offline/s/" gives resource "/".
                    resourcePath = Uri.decode(path.substring(pos2)) + (url.getEncodedQuery() != null ? "?" + url.getEncodedQuery() : "");
                    
                    if (resourcePath == null || resourcePath.length() == 0) {
                        resourcePath = "/";
                    } else {
                        if (resourcePath.startsWith("/") && resourcePath.length() > 1) {
                            resourcePath = resourcePath.substring(1);
                        }
                    }
                    
                    result = new OfflineODataURL(storeName, resourcePath);
                }
            }
        }
        
        return result;
    }

    public static boolean isOfflineURL(String href) {
        return href != null && href.startsWith(BASE_URL);
    }

    public String getStoreName() {
        return storeName;
    }

    public String getResourcePath() {
        return resourcePath;
    }
    
    /**
     * Null only if UTF-8 is unsupported. Form encoding turns spaces into "+".
     */
    static String getStoreServiceUrl(String storeName) {
        String url = null;
        try {
            url = BASE_URL + URLEncoder.encode(storeName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }
    
    @Override
    public String toString() {
        String url = getStoreServiceUrl(storeName);
        if (url == null) {
            return null;
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append(url).append("/");
        // A root resource "/" yields just the store URL followed by a slash.
        builder.append(resourcePath != null && !resourcePath.equals("/") ? resourcePath : "");
        return builder.toString();
    }
}
