package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The responses of a change set, one for each of its requests.
 */
public class ChangeSetResponse {
    private long handle;

    ChangeSetResponse(long handle) {
        this.handle = handle;
    }

    public native List<Response> getResponses();
}
