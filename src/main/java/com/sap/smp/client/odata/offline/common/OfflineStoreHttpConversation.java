package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.httpc.HttpConversationManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Authenticates with the server through the app's conversation manager and hands the session on
 * to the engine as stream parameters.
 */
class OfflineStoreHttpConversation {

    private HttpConversationManager conversationManager;

    OfflineStoreHttpConversation(HttpConversationManager conversationManager) {
        this.conversationManager = conversationManager;
    }

    /**
     * Sends a request to the authentication address and returns the session cookies it sets as
     * "cookie=NAME=VALUE;" stream parameters; "" without a conversation manager.
     */
    String getAuthStreamParams(String authURL) throws OfflineStoreException {
        if (conversationManager == null) {
            return "";
        }
        HttpURLConnection connection = null;
        try {
            connection = conversationManager.create(new URL(authURL)).send("GET", null, null);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw OfflineStoreException.createWithCode(ErrorCode.AUTHENTICATION_REQUIRED, authURL + " answered " + status);
            }
            if (status >= 400) {
                throw OfflineStoreException.createWithCode(ErrorCode.COMMUNICATION_ERROR, authURL + " answered " + status);
            }
            StringBuilder params = new StringBuilder();
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                for (String cookie : cookies) {
                    params.append("cookie=").append(cookie.split(";", 2)[0]).append(';');
                }
            }
            return params.toString();
        } catch (IOException e) {
            throw OfflineStoreException.createWithCode(ErrorCode.COMMUNICATION_ERROR, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    void fini() {
        conversationManager = null;
    }
}
