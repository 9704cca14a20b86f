/*
 * Converts a JSON request description (requestUri, method, optional headers and body) into the
 * offline store's request parameter objects. createRequestParam sends "$batch" paths to
 * createParamBatch and all others to createParamSingle. The batch path splits the body with
 * BatchRequestReader and builds one single request per part, grouping change requests into change
 * sets. Within a batch, a content-ID map is shared across all change sets, so a later request path
 * such as "$1/Items" can be rewritten against an entity created earlier. Header keys are
 * lowercased once in parseHeaders, and every later lookup relies on that.
 */
package com.sap.mp.cordova.plugins.odata;

import android.util.Base64;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataUploadMediaDefaultImpl;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.impl.ODataRequestChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RequestReader {
    /**
     * Because parseHeaders lowercases every key, this name must stay lowercase to match; it is
     * stored as the custom tag and is the only header left out of the custom headers.
     */
    private static String ODATA_CUSTOM_TAG_HEADER = "odata-offline-customtag";

    public static ODataRequestParam createRequestParam(ODataStoreContext context, JSONObject componentRequest) throws JSONException, ODataException, OfflineStoreException {
        ODataRequestParam param;

        // getPathSegment drops the query and anchor, so "$batch?sap-client=1" still selects the
        // batch path.
        String requestPathSegment = getPathSegment(context.getResourcePath(componentRequest.getString("requestUri")));
        if (requestPathSegment.equals("$batch")) {
            param = createParamBatch(context, componentRequest);
        } else {
            param = createParamSingle(context, componentRequest);
        }
        return param;
    }

    private static ODataRequestParamSingle createParamSingle(ODataStoreContext context, JSONObject componentRequest) throws JSONException, ODataException, OfflineStoreException {
        return createParamSingle(context, componentRequest, null);
    }

    /**
     * The mapping is null for top-level requests and non-null inside change sets; it only affects
     * the path used to build the payload.
     */
    private static ODataRequestParamSingle createParamSingle(ODataStoreContext context, JSONObject componentRequest, Map<String, String> contentID2EntityKeyMapping) throws JSONException, ODataException, OfflineStoreException {
        Map<String, String> headers = parseHeaders(componentRequest.optJSONObject("headers"));
        String requestUri = componentRequest.getString("requestUri");
        String method = componentRequest.getString("method");
        Object body = componentRequest.opt("body");

        String resourcePath = context.getResourcePath(requestUri);
        ODataRequestParamSingle.Mode mode = getMode(method, headers);
        // The param keeps the unmodified resourcePath; only payload type detection and parsing see
        // the path with a content-ID reference substituted.
        ODataPayload payload = createPayload(context, mode, updateResourcePath(resourcePath, contentID2EntityKeyMapping), headers, body);

        ODataRequestParamSingle param = new ODataRequestParamSingleDefaultImpl();
        param.setResourcePath(resourcePath);
        param.setMode(mode);
        param.setPayload(payload);
        // These lookups use lowercase names, which works because parseHeaders lowercased every key
        // whatever its case in the JSON.
        param.setContentID(headers.get("content-id"));
        param.setEtag(headers.get("if-match"));
        param.setCustomTag(headers.get(ODATA_CUSTOM_TAG_HEADER));
        param.getCustomHeaders().putAll(getCustomHeaders(headers));

        // Custom header keys are lowercase, so the lookup lowercases the name, while the option is
        // stored under its mixed-case form.
        String uploadCategory = param.getCustomHeaders().get("OfflineOData.UploadCategory".toLowerCase());
        if (uploadCategory != null) {
            Map<String, String> options = param.getOptions();
            // getOptions may return null, so a new map is created and set back on the param.
            if (options == null) {
                options = new HashMap<String, String>();
            }
            options.put("OfflineOData.UploadCategory", uploadCategory);
            param.setOptions(options);
        }

        return param;
    }

    private static ODataRequestParamBatch createParamBatch(ODataStoreContext context, JSONObject componentRequest) throws JSONException, ODataException, OfflineStoreException {
        Map<String, String> headers = parseHeaders(componentRequest.optJSONObject("headers"));
        String batchRequestBody = bodyAsString(componentRequest.opt("body"));

        ODataRequestParamBatchDefaultImpl param = new ODataRequestParamBatchDefaultImpl();
        param.setCustomTag(headers.get(ODATA_CUSTOM_TAG_HEADER));
        param.getCustomHeaders().putAll(getCustomHeaders(headers));

        // Each element of "__batchRequests" is either a change set (it has "__changeRequests") or
        // a plain single request.
        JSONArray batchRequests = new BatchRequestReader(batchRequestBody, headers).readBatch().getJSONArray("__batchRequests");

        // Created once outside the loop, so content IDs registered in one change set can be
        // referenced from later change sets too.
        Map<String, String> contentID2EntityKeyMapping = new HashMap<String, String>();

        for (int i = 0; i < batchRequests.length(); i++) {
            JSONObject batchRequest = batchRequests.getJSONObject(i);

            if (batchRequest.has("__changeRequests")) {
                ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
                JSONArray changeRequests = batchRequest.getJSONArray("__changeRequests");
                for (int j = 0; j < changeRequests.length(); j++) {
                    ODataRequestParamSingle changeRequest = createParamSingle(context, changeRequests.getJSONObject(j), contentID2EntityKeyMapping);
                    changeSet.add(changeRequest);

                    // Only creates that carry a content ID are registered, and only after the
                    // request is built, so a request can refer only to content IDs of earlier
                    // requests.
                    if (changeRequest.getMode() == ODataRequestParamSingle.Mode.Create && changeRequest.getContentID() != null) {
                        // The create's own path may itself start with a content ID, so it is
                        // resolved first to find the right entity set.
                        String resourcePath = updateResourcePath(changeRequest.getResourcePath(), contentID2EntityKeyMapping);
                        String entitySetName = context.getStore().determineEntitySet(resourcePath);
                        String entityKey = entitySetName + "(lodata_sys_eid=X'0000000000000000000000000000000000000000')";
                        // The key is "$" plus the content ID, matching the first segment that
                        // updateResourcePath looks up, e.g. "$1".
                        contentID2EntityKeyMapping.put("$" + changeRequest.getContentID(), entityKey);
                    }
                }
                param.add(changeSet);
            } else {
                // Top-level requests outside a change set get no mapping, so "$n" paths are left
                // unchanged for them.
                param.add(createParamSingle(context, batchRequest));
            }
        }

        return param;
    }

    /**
     * Replaces a leading "$id" segment using the map. With "$1" mapped to "Orders(k)", "$1/Items"
     * becomes "Orders(k)/Items"; "$1" without a slash, an unknown id or a null map returns the
     * path unchanged.
     */
    private static String updateResourcePath(String resourcePath, Map<String, String> contentID2EntityKeyMapping) {
        String ret = resourcePath;

        if (contentID2EntityKeyMapping != null && resourcePath.startsWith("$")) {
            int separatorIndex = resourcePath.indexOf("/");
            // Greater than zero rather than -1: a path with no "/" has nothing after the reference
            // to keep.
            if (separatorIndex > 0) {
                String replace = contentID2EntityKeyMapping.get(resourcePath.substring(0, separatorIndex));
                if (replace != null) {
                    ret = replace + resourcePath.substring(separatorIndex);
                }
            }
        }

        return ret;
    }

    private static ODataPayload createPayload(ODataStoreContext context, ODataRequestParamSingle.Mode mode, String resourcePath, Map<String, String> headers, Object body) throws JSONException, ODataException, OfflineStoreException {
        ODataPayload payload = null;

        // Reads and requests without a body get a null payload.
        if (!mode.equals(ODataRequestParamSingle.Mode.Read) && body != null) {
            ODataPayload.Type type;
            // Any path containing "$links" is treated as a link payload without asking the store
            // for its type.
            if (resourcePath.contains("$links")) {
                type = ODataPayload.Type.Link;
            } else {
                type = OfflineStoreHelper.determineODataType(context.getStore(), resourcePath, mode);
            }
            // Media resources keep the raw bytes; every other type goes through the JSON parser as
            // text.
            if (type == ODataPayload.Type.MediaResource) {
                payload = createMediaPayload(body, headers);
            } else {
                JSONPayloadParser parser = new JSONPayloadParser(context);
                payload = parser.parse(bodyAsString(body), type, resourcePath);
            }
        }

        return payload;
    }

    private static ODataUploadMedia createMediaPayload(Object body, Map<String, String> headers) throws ODataException {
        String contentEncoding = headers.get("content-encoding");
        String contentType = headers.get("content-type");

        byte[] data = bodyAsBinary(body);
        // Decoding happens only when content-encoding is "base64" in any case; otherwise the bytes
        // are uploaded as given.
        if (data != null && contentEncoding != null && contentEncoding.equalsIgnoreCase("base64")) {
            data = Base64.decode(data, Base64.DEFAULT);
        }

        return new ODataUploadMediaDefaultImpl(data, contentType);
    }

    private static String bodyAsString(Object body) {
        String ret = null;
        if (body == null) {
            ret = null;
        } else if (body instanceof String) {
            String bodyString = (String) body;
            // An empty string becomes null, so the parser and batch reader see no body at all.
            ret = bodyString.length() != 0 ? bodyString : null;
        } else if (body instanceof byte[]) {
            ret = new String((byte[]) body, Charset.defaultCharset());
        } else {
            // Other values, such as a JSONObject body, are serialized with toString.
            ret = body.toString();
        }

        return ret;
    }

    private static byte[] bodyAsBinary(Object body) throws ODataParserException {
        byte[] ret = null;
        if (body == null) {
            ret = null;
        } else if (body instanceof byte[]) {
            ret = (byte[]) body;
        } else if (body instanceof String) {
            ret = ((String)body).getBytes(Charset.defaultCharset());
        } else {
            // Unlike bodyAsString, any body that is neither bytes nor a String is rejected.
            throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError,
                    "Unsupported body");
        }

        return ret;
    }

    private static ODataRequestParamSingle.Mode getMode(String method, Map<String, String> headers) throws ODataParserException {
        ODataRequestParamSingle.Mode mode;

        String methodUpperCase = method.toUpperCase(Locale.getDefault());
        if (methodUpperCase.equals("GET")) {
            mode = ODataRequestParamSingle.Mode.Read;
        } else if (methodUpperCase.equals("PUT")) {
            mode = ODataRequestParamSingle.Mode.Update;
        } else if (methodUpperCase.equals("PATCH") || methodUpperCase.equals("MERGE")) {
            mode = ODataRequestParamSingle.Mode.Patch;
        } else if (methodUpperCase.equals("POST")) {
            mode = ODataRequestParamSingle.Mode.Create;
            // A POST carrying "x-http-method: MERGE" is tunneled as a patch rather than a create.
            if (headers != null) {
                String xHttpMethod = headers.get("x-http-method");
                if (xHttpMethod != null && xHttpMethod.equalsIgnoreCase("MERGE")) {
                    mode = ODataRequestParamSingle.Mode.Patch;
                }
            }
        } else if (methodUpperCase.equals("DELETE")) {
            mode = ODataRequestParamSingle.Mode.Delete;
        } else {
            // Any other method, e.g. "HEAD", fails the whole request rather than defaulting to a
            // mode.
            throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError,
                    "Unsupported method " + methodUpperCase);
        }

        return mode;
    }

    private static Map<String, String> getCustomHeaders(Map<String, String> headers) {
        Map<String, String> customHeaders = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String headerName = entry.getKey();
            if (!headerName.equals(ODATA_CUSTOM_TAG_HEADER)) {
                String headerValue = entry.getValue();
                // A header given as JSON null is sent as the literal string "null".
                if (headerValue == null) {
                    headerValue = "null";
                }
                customHeaders.put(headerName, headerValue);
            }
        }

        return customHeaders;
    }

    private static Map<String, String> parseHeaders(JSONObject headersJson) throws JSONException {
        Map<String, String> headers = new HashMap<String, String>();

        if (headersJson != null) {
            Iterator<String> headerKeys = headersJson.keys();
            while (headerKeys.hasNext()) {
                String key = headerKeys.next();
                Object value = headersJson.get(key);
                // JSONObject.NULL is mapped to a Java null so getCustomHeaders can tell it apart
                // from a real value.
                headers.put(key.toLowerCase(Locale.ENGLISH), value == JSONObject.NULL ? null : value.toString());
            }
        }

        return headers;
    }

    private static String getPathSegment(String resourcePath) {
        // Example: "Orders?$top=1#x" becomes "Orders".
        String path = resourcePath.split("\\?")[0]; //remove query parameters
        return path.split("#")[0]; //remove link anchor
    }
}
