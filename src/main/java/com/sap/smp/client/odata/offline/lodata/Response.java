/*
 * Result of an executed request. Native getters give the status code, headers, custom tag and
 * response type, plus typed results with getters named after the ResponseType values. generateJSON
 * returns a String built natively from the arguments.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class Response {
    private long handle;

    Response(long handle) {
        this.handle = handle;
    }

    public native void close();

    /**
     * getHeaders returns a list for one header field, while getHeader returns a single String.
     */
    public native List<String> getHeaders(String headerField);

    public native String getHeader(String headerField);

    public native ResponseType getResponseType();

    public native int getStatusCode();

    public native String getCustomTag();

    public native Edm getEdm();

    public native ErrorResult getError();

    public native EntityTypeResult getEntityTypeResult();

    public native EntitySetResult getEntitySetResult();

    public native PropertyResult getPropertyResult();

    public native ComplexTypeResult getComplexTypeResult();

    public native int getCount();

    public native String getMetadataDocument();

    public native String getServiceDocument();

    public native StreamResult getStreamResult();

    public native Link getLink();

    public native LinksResult getLinksResult();

    public native Value getValue();

    public native boolean getStoredModification();

    /**
     * Overload that fixes the flags to the value of JSONEncoderFlag.NO_WHITE_SPACE and passes the
     * other arguments unchanged.
     */
    public String generateJSON(String inscope, String location, LODataError error) {
        return generateJSON(JSONEncoderFlag.NO_WHITE_SPACE.getValue(), inscope, location, error);
    }

    public native String generateJSON(int flags, String inscope, String location, LODataError error);
}
