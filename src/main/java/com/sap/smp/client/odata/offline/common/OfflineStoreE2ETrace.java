package com.sap.smp.client.odata.offline.common;

import android.content.Context;

import com.sap.smp.client.supportability.E2ETrace;
import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.Supportability;

/**
 * Records an operation of the store (open, flush, refresh) as a request of the app's active
 * end-to-end trace, if one runs, and gives the engine the trace headers to send.
 */
class OfflineStoreE2ETrace {

    /** null when no trace runs */
    private final E2ETraceRequest request;

    private OfflineStoreE2ETrace(E2ETraceRequest request) {
        this.request = request;
    }

    static OfflineStoreE2ETrace startTrace(Context context) {
        E2ETrace trace = context == null ? null
                : Supportability.getInstance().getE2ETraceManager(context).getActiveTrace();
        if (!(trace instanceof E2ETraceStep) || ((E2ETraceStep) trace).getStatus() != E2ETraceStep.StepStatus.Started) {
            return new OfflineStoreE2ETrace(null);
        }
        E2ETraceRequest request = ((E2ETraceStep) trace).startRequest();
        request.markSending();
        return new OfflineStoreE2ETrace(request);
    }

    /**
     * The trace headers as "header=NAME:VALUE;" stream parameters; "" when no trace runs.
     */
    String getTraceHeaders() {
        if (request == null) {
            return "";
        }
        return "header=X-CorrelationID:" + request.getCorrelationIDHttpHeader() + ";header=SAP-PASSPORT:"
                + request.getPassportHttpHeader() + ";";
    }

    void requestFailed() {
        if (request != null) {
            request.setReturnCode("500");
        }
    }

    void endTrace(String operation) {
        if (request != null) {
            request.markSent();
            request.setRequestLine("OfflineStore " + operation);
            request.markReceiving();
            request.markReceived();
            request.endRequest();
        }
    }
}
