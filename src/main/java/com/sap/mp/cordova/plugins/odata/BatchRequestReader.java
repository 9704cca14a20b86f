/*
 * Turns a multipart/mixed OData batch body into a JSON object whose "__batchRequests" array holds
 * one object per operation, with changesets nested as "__changeRequests" arrays. All parsing walks
 * one string with one shared cursor, position, which readTo moves past each delimiter it finds.
 * readLine, readHeaders, readRequest and readRequests are all built on readTo, so the calls must
 * run in document order. The top-level boundary comes from the content-type of the given headers,
 * and a changeset's boundary comes from the content-type of that part.
 */
package com.sap.mp.cordova.plugins.odata;

import com.sap.smp.client.odata.exception.ODataParserException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements reading a Batch Request
 */
class BatchRequestReader {

    /**
     * Headers of the outer request; only their content-type is read, to find the top-level
     * boundary.
     */
    private Map<String, String> requestHeaders;

    private String requestData;

    /**
     * Index in requestData of the next unread character; every read starts here and moves it
     * forward.
     */
    private int position = 0;

    public BatchRequestReader(String requestBody, Map<String, String> requestHeaders) {
        requestData = requestBody;
        this.requestHeaders = requestHeaders;
    }

    /**
     * Call once per reader, because position is never reset.
     */
    public JSONObject readBatch() throws JSONException, ODataParserException {
        JSONObject requestObject = new JSONObject();

        requestObject.put("__batchRequests", readRequests(requestHeaders));

        return requestObject;
    }

    /**
     * Reads every part delimited by the boundary taken from headers, recursing for parts that are
     * themselves multipart.
     */
    private JSONArray readRequests(Map<String, String> headers) throws JSONException, ODataParserException {
        JSONArray requestArray = new JSONArray();
        String boundary = "--" + getBoundary(headers);

        // Skip to beginning of first part
        readTo(boundary);

        // Skip the trailing CRLF
        readLine();

        while (position < requestData.length()) {
            Map<String, String> partHeaders = readHeaders();
            String contentType = getContentType(partHeaders);

            if (contentType != null && contentType.equals("multipart/mixed")) {
                // The recursion consumes the changeset, ending just after its own closing
                // delimiter; readTo then skips past the next outer boundary, leaving the cursor
                // where the single-request branch would leave it.
                JSONArray changesetArray = readRequests(partHeaders);

                requestArray.put(new JSONObject().put("__changeRequests", changesetArray));

                readTo(boundary);
            } else if (contentType != null && contentType.equals("application/http")) {
                // readRequest ends just after the boundary that follows the body, so the next two
                // characters show whether that was the closing delimiter.
                JSONObject singleRequest = readRequest(boundary);
                if (singleRequest != null) {
                    requestArray.put(singleRequest);
                } else {
                    // Invalid request
                    throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, "Invalid batch request");
                }
            } else {
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, "Invalid content-type  " + contentType);
            }

            // A closing delimiter is the boundary followed by "--", so seeing "--" right after a
            // boundary ends this level.
            if (isPartEnd()) {
                // No more requests
                break;
            } else {
                // Skip the CRLF to beginning of next part
                readLine();
            }
        }

        return requestArray;
    }

    private static String getContentType(Map<String, String> headers) {
        // For "multipart/mixed; boundary=b1" the first field is "multipart/mixed"; callers compare
        // it exactly, so case and surrounding spaces matter.
        String[] fields = headers.get("content-type").split(";");
        if (fields != null) {
            return fields[0];
        }

        return null;
    }

    /**
     * Scans the parameters after the media type: " boundary=batch_1" splits at its first "=" into
     * "boundary" and "batch_1", both trimmed, so "batch_1" is returned and readRequests uses
     * "--batch_1"; without a boundary parameter the result is null.
     */
    private static String getBoundary(Map<String, String> headers) {
        String[] fields = headers.get("content-type").split(";");
        if (fields != null) {
            for (int n = 1; n < fields.length; ++n) {
                String[] param = fields[n].split("=", 2);
                if (param != null && param[0].trim().equals("boundary")) {
                    return param[1].trim();
                }
            }
        }

        return null;
    }

    /**
     * Also false when fewer than two characters remain.
     */
    private boolean isPartEnd() {
        int endIndex = position + 2;

        if (endIndex <= requestData.length()) {
            return requestData.substring(position, endIndex).equals("--");
        }

        return false;
    }

    /**
     * Parses the request line, headers and body of one operation, returning null for a malformed
     * request line so the caller can raise the error.
     */
    private JSONObject readRequest(String boundary) throws JSONException {
        JSONObject request = new JSONObject();

        String requestLine = readLine();
        // METHOD URI HTTP/1.1
        if (requestLine == null || requestLine.length() <= 0) {
            // Invalid request
            return null;
        }

        int index1 = requestLine.indexOf(' ');
        if (index1 <= 0) {
            // Invalid request
            return null;
        }

        // The method ends at the first space and the protocol starts after the last one, so a URI
        // containing spaces stays whole; a line with a single space, or with a trailing space, is
        // rejected. "GET Customers HTTP/1.1" gives index1 3 and index2 13.
        int index2 = requestLine.lastIndexOf(' ');
        if ((index2 - index1) <= 0 || index2 >= (requestLine.length() -1)) {
            // Invalid request
            return null;
        }

        String method = requestLine.substring(0, index1);
        String requestUri = requestLine.substring(index1 + 1, index2);
        String httpProtocol = requestLine.substring(index2 + 1);
        if (method.length() <= 0 || requestUri.length() <= 0 || httpProtocol.length() <= 0) {
            // Invalid request
            return null;
        }

        request.put("method", method);
        request.put("requestUri", requestUri);

        request.put("headers", readJSONHeaders());

        // Read the content - set body to the content, if there is no content set to undefined
        String body = readTo("\r\n" + boundary);

        // The body runs up to, but not including, the CRLF before the next boundary, and the
        // cursor ends just after that boundary.
        request.put("body", body);

        return request;
    }

    private JSONObject readJSONHeaders() throws JSONException {
        Map<String, String> headers = readHeaders();
        JSONObject jsonHeaders = new JSONObject();

        for (Iterator<Entry<String, String>> iterator = headers.entrySet().iterator(); iterator.hasNext();) {
            Entry<String, String> header = iterator.next();
            jsonHeaders.put(header.getKey(), header.getValue());
        }

        return jsonHeaders;
    }

    /**
     * Reads lines until a blank line or the end of the data. Only lines containing ": " are kept,
     * split at the first one, so a value may itself contain ": "; a repeated name keeps its last
     * value, and values are not trimmed.
     */
    private Map<String, String> readHeaders() {
        Map<String, String> headers = new HashMap<String, String>();

        for (;;) {
            String headerLine = readLine();
            if (headerLine == null || headerLine.length() == 0) {
                // Done
                break;
            }

            String[] fields = headerLine.split(": ", 2);
            if (fields != null && fields.length == 2) {
                // Header field names are NOT case-sensitive so convert it to lower case when storing it in the map
                headers.put(fields[0].toLowerCase(Locale.ENGLISH), fields[1]);
            }
        }

        return headers;
    }

    private String readLine() {
        return readTo("\r\n");
    }

    /**
     * Returns the text from the cursor up to the delimiter and moves the cursor past the
     * delimiter; a null delimiter takes the rest of the data. If the delimiter is not found, null
     * is returned and the cursor stays where it was.
     */
    private String readTo(String delimiter) {
        int start = position;
        int end = requestData.length();
        if (delimiter != null) {
            end = requestData.indexOf(delimiter, position);
            if (end == -1) {
                return null;
            }
            position = end + delimiter.length();
        } else {
            position = end;
        }

        return requestData.substring(start, end);
    }
}
