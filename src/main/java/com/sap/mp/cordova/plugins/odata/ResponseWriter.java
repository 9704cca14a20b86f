/*
 * Turns offline store results into ODataRequestResult objects holding a status, a JSON headers
 * object and a body string. writeResponseSingle chooses headers and body by the response type,
 * producing JSON through the store's generateJSON or building service documents and errors itself.
 * writeResponseBatch pairs each response item with the request item at the same index and writes
 * them into a multipart/mixed body, rendering each part with writeResponseSingle. Failures are
 * reported through writeErrorResponse as a 400 with an OData-style JSON error.
 */
package com.sap.mp.cordova.plugins.odata;

import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.lodata.BatchItemType;
import com.sap.smp.client.odata.offline.lodata.ErrorResult;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseBatchItem;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResponseWriter {
    /**
     * Fixed multipart boundaries: one for the outer batch body and one for every nested change
     * set.
     */
    private static final String KAPSEL_BATCH_BOUNDARY = "+++++batchresponse_com.sap.kapsel.odata";
    private static final String KAPSEL_CHANGESET_BOUNDARY = "+++++changesetresponse_com.sap.kapsel.odata";

    /**
     * Produces {"error":{"code":"","message":{"lang":"en-US","value":message}}} with status 400.
     */
    public static ODataRequestResult writeErrorResponse(String message) {
        JSONObject headers = new JSONObject();
        JSONObject body = new JSONObject();

        try {
            headers.put("Content-Type", "application/json");

            body.put("error",
                    new JSONObject()
                            .put("code", "")
                            .put("message", new JSONObject()
                                    .put("lang","en-US")
                                    .put("value", message)));

        } catch (JSONException je) {
        }

        return new ODataRequestResult(400, "Bad Request", headers, body.toString());
    }

    public static ODataRequestResult writeErrorResponse(Exception e) {
        // The cause's message is preferred, so an exception wrapping another reports the inner
        // message.
        Throwable cause = e.getCause();
        return writeErrorResponse(cause != null ? cause.getMessage() : e.getMessage());
    }

    public static ODataRequestResult writeResponseSingle(Response response, ODataStoreContext context) throws JSONException, UnsupportedEncodingException, OfflineStoreException {
        JSONObject headers = new JSONObject();
        String body = null;

        int statusCode = response.getStatusCode();
        // The entity tag is copied as lowercase "etag" only when the store returned one.
        String etag = response.getHeader("ETag");
        String serviceRoot = context.getServiceRoot();
        String storeUrl = OfflineODataURL.getStoreServiceUrl(context.getStoreName());

        if (etag != null) {
            headers.put("etag", etag);
        }

        switch (response.getResponseType()) {
            // NOT_SET leaves the body null and sets no Content-Type.
            case NOT_SET:
                break;
            case COUNT:
            // Count and raw values are labelled text/plain but still take their body from the
            // store's generateJSON.
            case VALUE:
                headers.put("Content-Type", "text/plain");
                body = generateJSON(response, serviceRoot, storeUrl);
                break;
            case METADATA_DOCUMENT:
                headers.put("Content-Type", "application/xml");
                body = generateJSON(response, serviceRoot, storeUrl);
                break;
            case SERVICE_DOCUMENT:
                headers.put("Content-Type", "application/json");
                // Lists entity set names from every container, e.g.
                // {"d":{"EntitySets":["Orders","Items"]}}.
                JSONArray entitySets = new JSONArray();
                ODataMetadata metadata = context.getODataMetadata();
                for (String containerName : metadata.getMetaEntityContainerNames()) {
                    for (String entitySetName : metadata.getMetaEntityContainer(containerName).getEntitySetNames()) {
                        entitySets.put(entitySetName);
                    }
                }
                body = new JSONObject().put("d", new JSONObject().put("EntitySets", entitySets)).toString();
                break;
            case ERR:
                headers.put("Content-Type", "application/json");
                JSONObject errorBody = new JSONObject();

                // Error code and reason come from the store's result, in the same shape as
                // writeErrorResponse builds.
                ErrorResult error = response.getError();
                errorBody.put("error",
                        new JSONObject()
                                .put("code", error.getErrorCode())
                                .put("message", new JSONObject()
                                        .put("lang","en-US")
                                        .put("value",error.getReason())));
                body = errorBody.toString();
                break;
            default:
                headers.put("Content-Type", "application/json");
                body =generateJSON(response, serviceRoot, storeUrl);
                break;
        }

        // The status comes from the store response; no reason phrase is set.
        return new ODataRequestResult(statusCode, null, headers, body);
    }

    public static ODataRequestResult writeResponseBatch(ODataRequestParamBatch param, ResponseBatch response, ODataStoreContext context) throws JSONException, UnsupportedEncodingException, OfflineStoreException {
        StringBuilder batchResultBuilder = new StringBuilder();
        List<ResponseBatchItem> items = response.getItems();

        JSONObject headers = new JSONObject();
        headers.put("Content-Type", String.format("multipart/mixed; boundary=%s", KAPSEL_BATCH_BOUNDARY));

        int index = 0;

        for (ResponseBatchItem item : items) {
            // Assumes the n-th response item answers the n-th request item of the batch parameter.
            ODataRequestBatchItem batchRequest = param.get(index++);

            batchResultBuilder.append(String.format("--%s\r\n", KAPSEL_BATCH_BOUNDARY));

            // A nested multipart part is written only when the request was a change set and the
            // store answered with one.
            if ((batchRequest instanceof ODataRequestChangeSet) &&
                    (item.getBatchItemType() == BatchItemType.CHANGESET)) {

                batchResultBuilder.append(String.format("Content-Type: multipart/mixed; boundary=%s\r\n", KAPSEL_CHANGESET_BOUNDARY));
                batchResultBuilder.append("\r\n");

                // Each change set response becomes an application/http part whose content is the
                // result's toString form.
                for (Response resp : item.getChangeSetResponse().getResponses()) {
                    batchResultBuilder.append(String.format("--%s\r\n", KAPSEL_CHANGESET_BOUNDARY));
                    batchResultBuilder.append("Content-Type: application/http\r\n");
                    batchResultBuilder.append("Content-Transfer-Encoding: binary\r\n");
                    batchResultBuilder.append("\r\n");
                    batchResultBuilder.append(writeResponseSingle(resp, context).toString());
                }

                batchResultBuilder.append(String.format("--%s--\r\n", KAPSEL_CHANGESET_BOUNDARY));
                batchResultBuilder.append("\r\n");

            } else if (((batchRequest instanceof ODataRequestChangeSet) || (batchRequest instanceof ODataRequestParamSingle)) &&
                        (item.getBatchItemType() == BatchItemType.SINGLE)) {

                // A single response item is accepted whether the request at that index was a
                // single request or a change set.
                batchResultBuilder.append("Content-Type: application/http\r\n");
                batchResultBuilder.append("Content-Transfer-Encoding: binary\r\n");
                batchResultBuilder.append("\r\n");
                batchResultBuilder.append(writeResponseSingle(item.getResponse(), context).toString());
            } else {
                // Mismatched pairs still yield a part, carrying a 400 error, so the batch stays
                // well formed.
                ODataRequestResult unknownResponse = writeErrorResponse("Unknown response item type " + item.getClass().toString());

                batchResultBuilder.append("Content-Type: application/http\r\n");
                batchResultBuilder.append("Content-Transfer-Encoding: binary\r\n");
                batchResultBuilder.append("\r\n");
                batchResultBuilder.append(unknownResponse.toString());
            }
        }

        // The closing delimiter ends with "--", as a multipart body requires.
        batchResultBuilder.append(String.format("--%s--\r\n", KAPSEL_BATCH_BOUNDARY));

        // The batch itself is always 202 Accepted; per-request statuses sit inside the parts.
        return new ODataRequestResult(202, "Accepted", headers, batchResultBuilder.toString());
    }

    /**
     * Store errors are reported through lodataError rather than thrown, so it is checked after the
     * call and turned into an exception.
     */
    private static String generateJSON(Response response, String serviceRoot, String storeUrl) throws OfflineStoreException {
        String ret = null;
        LODataError lodataError = new LODataError();
        try {
            ret = response.generateJSON(serviceRoot, storeUrl, lodataError);
            if (!lodataError.isOK()) {
                throw OfflineStoreException.createWithError(lodataError);
            }
        } finally {
            // fini is called on both the normal and the exception path.
            lodataError.fini();
        }
        return ret;
    }
}
