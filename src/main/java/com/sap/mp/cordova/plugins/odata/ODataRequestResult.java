/*
 * Holds one HTTP-style response from an offline OData request: a status code, optional status
 * text, headers as a JSONObject and a string body. It can render itself two ways: toString gives
 * raw HTTP/1.1 response text with CRLF line ends, and toJSONObject gives a JSON object holding the
 * same four fields.
 */
package com.sap.mp.cordova.plugins.odata;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class ODataRequestResult {
    
    public int statusCode = 0;
    public String statusText = null;
    public JSONObject headers = null;
    public String body = null;
    
    public ODataRequestResult(int statusCode)
    {
        this.statusCode = statusCode;
    }
    
    
    public ODataRequestResult(int statusCode, String statusText, JSONObject headers, String body) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.headers = headers;
        this.body = body;
    }
    
    public ODataRequestResult(int statusCode, JSONObject headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
    
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null status text leaves the reason phrase empty, so a 404 with no text gives "HTTP/1.1
        // 404 \r\n".
        builder.append(String.format("HTTP/1.1 %d %s\r\n", statusCode, (statusText != null ? statusText : "") ));
        if (headers != null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A header whose JSON value is null is still written, with an empty value such as
                // "X-Id: \r\n".
                builder.append(String.format("%s: %s\r\n", key, (headers.isNull(key) ? "" :headers.optString(key)) ));
            }
        }
        // This blank line ends the header block; with no body, a second CRLF follows it.
        builder.append("\r\n");
        if (body != null) {
            builder.append(String.format("%s\r\n", body));
        } else {
            builder.append("\r\n");
        }
        return builder.toString();
    }
    
    public JSONObject toJSONObject()
    {
        JSONObject obj = null;
        try
        {
            // JSONObject.put with a null value removes the key, so a null statusText, headers or
            // body is absent from the object rather than present as null.
            obj = new JSONObject()
                .put("statusCode", statusCode)
                .put("statusText", statusText)
                .put("headers", headers)
                .put("body", body);
        }
        catch (JSONException e)
        {
            // Ignore
        }
        // obj stays null only if one of the puts above threw.
        return obj;
    }
}
