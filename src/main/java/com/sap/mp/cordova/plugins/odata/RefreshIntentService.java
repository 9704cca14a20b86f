/*
 * Runs an offline store flush or refresh as background work queued through JobIntentService. Each
 * queued Intent carries the operation enum, a ResultReceiver and the store parameters as a JSON
 * array string. onHandleIntent unpacks them and passes the parameters, with a listener, to
 * OData.flushStoreFromService or OData.refreshOfflineStoreFromService. The listener reports
 * through the receiver: RECEIVER_OK on success, RECEIVER_ERROR with the message and stack trace on
 * failure, and RECEIVER_PROGRESS with a JSON progress event. Each bundle is tagged under
 * RECEIVER_RESULT.
 */
package com.sap.mp.cordova.plugins.odata;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreFlushListener;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreRefreshListener;
import com.sap.smp.client.odata.offline.common.OfflineStore;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshIntentService extends JobIntentService {
    private static final String LOG_TAG = "RefreshIntentService";

    /**
     * Every piece of work for this service is enqueued under this one job id.
     */
    static final int JOB_ID = 1000;

    public enum SyncOperation {
        FLUSH, REFRESH
    }

    /**
     * Extra keys that every work Intent must carry: a SyncOperation, a ResultReceiver and a JSON
     * array string of store parameters.
     */
    public static final String INTENT_KEY_OFFLINE_OPERATION = "operation";
    public static final String INTENT_KEY_RESULTRECEIVER = "result_receiver";
    public static final String INTENT_KEY_OFFLINE_STORE_PARAMS = "store_params";

    /**
     * Bundle keys used in every message sent back through the ResultReceiver.
     */
    public static final String RECEIVER_MSG = "msg";
    public static final String RECEIVER_RESULT = "result";
    public static final String RECEIVER_STACKTRACE = "stacktrace";

    /**
     * These are passed as the resultCode of ResultReceiver.send, so the receiver can branch on
     * them without reading the bundle.
     */
    public static final int RECEIVER_OK = 100;
    public static final int RECEIVER_ERROR = 200;
    public static final int RECEIVER_PROGRESS = 300;

    /**
     * Queues the Intent for background handling under JOB_ID; the service later calls onHandleWork
     * with it.
     */
    public static void enqueueIntent(Context context, Intent work) {
        enqueueWork(context, RefreshIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Hands each Intent to onHandleIntent.
        onHandleIntent(intent);
    }

    protected void onHandleIntent(Intent intent) {
        try {
            // Each intent's listeners keep its own receiver, since the work runs later on the
            // Cordova thread pool, when the next intent may already be handled.
            final SyncOperation operation = (SyncOperation) intent.getSerializableExtra(INTENT_KEY_OFFLINE_OPERATION);
            final ResultReceiver rReceiver = intent.getParcelableExtra(INTENT_KEY_RESULTRECEIVER);
            String sParams = intent.getStringExtra(INTENT_KEY_OFFLINE_STORE_PARAMS);
            // If the parameter string is not a valid JSON array, this throws JSONException, which
            // the catch at the bottom only prints, so the receiver gets no message.
            JSONArray jsonParams = new JSONArray(sParams);
            // A missing operation extra makes this switch throw NullPointerException, which the
            // JSONException catch below does not handle.
            switch (operation) {
                case FLUSH:
                    OData.flushStoreFromService(jsonParams, new AbstractOfflineStoreFlushListener() {
                        @Override
                        public void offlineStoreFlushSucceeded(OfflineStore store) {
                            Bundle bundle = new Bundle();
                            // A successful flush reports "SUCCESS", while a successful refresh
                            // reports "OK", so receivers must accept both words or branch on the
                            // result code.
                            bundle.putString(RECEIVER_RESULT, "SUCCESS");
                            rReceiver.send(RECEIVER_OK, bundle);
                            super.offlineStoreFlushSucceeded(store);
                        }

                        @Override
                        public void offlineStoreFlushFailed(OfflineStore store, OfflineStoreException e) {
                            Bundle bundle = new Bundle();
                            bundle.putString(RECEIVER_RESULT, "ERROR");
                            // The error bundle is sent even when no exception is given, carrying
                            // only the "ERROR" result.
                            if (e != null) {
                                bundle.putString(RECEIVER_MSG, e.getMessage());
                                bundle.putString(RECEIVER_STACKTRACE, getStackTraceString(e));
                            }
                            rReceiver.send(RECEIVER_ERROR, bundle);
                            super.offlineStoreFlushFailed(store, e);
                        }

                        @Override
                        public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus status) {
                            JSONObject result = null;
                            try {
                                // Progress is sent as {"event":"progress","message":{...}} in
                                // RECEIVER_MSG; when createJSONObjectForProgress returns null or
                                // building the JSON fails, no progress message is sent.
                                JSONObject jsonProgress = OData.createJSONObjectForProgress(status);
                                if (jsonProgress != null) {
                                    result = new JSONObject().put("event", "progress").put("message", jsonProgress);
                                }
                            } catch (JSONException e) {
                                // Nothing to do
                            }
                            if (result != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString(RECEIVER_RESULT, "PROGRESS");
                                bundle.putString(RECEIVER_MSG, result.toString());
                                rReceiver.send(RECEIVER_PROGRESS, bundle);
                            }
                            super.offlineStoreProgressUpdate(store, status);
                        }

                    });
                    break;
                case REFRESH:
                    OData.refreshOfflineStoreFromService(jsonParams, new AbstractOfflineStoreRefreshListener() {
                        @Override
                        public void offlineStoreRefreshSucceeded(OfflineStore store) {
                            Bundle bundle = new Bundle();
                            bundle.putString(RECEIVER_RESULT, "OK");
                            rReceiver.send(RECEIVER_OK, bundle);
                            super.offlineStoreRefreshSucceeded(store);
                        }

                        @Override
                        public void offlineStoreRefreshFailed(OfflineStore store, OfflineStoreException e) {
                            Bundle bundle = new Bundle();
                            bundle.putString(RECEIVER_RESULT, "ERROR");
                            // As with flush, the message and stack trace are added only when an
                            // exception is present.
                            if (e != null) {
                                bundle.putString(RECEIVER_MSG, e.getMessage());
                                bundle.putString(RECEIVER_STACKTRACE, getStackTraceString(e));
                            }
                            rReceiver.send(RECEIVER_ERROR, bundle);
                            super.offlineStoreRefreshFailed(store, e);
                        }

                        @Override
                        public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus status) {
                            JSONObject result = null;
                            try {
                                JSONObject jsonProgress = OData.createJSONObjectForProgress(status);
                                // Refresh progress uses the same event shape and skip rules as
                                // flush progress.
                                if (jsonProgress != null) {
                                    result = new JSONObject().put("event", "progress").put("message", jsonProgress);
                                }
                            } catch (JSONException e) {
                                // Nothing to do
                            }
                            if (result != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString(RECEIVER_RESULT, "PROGRESS");
                                bundle.putString(RECEIVER_MSG, result.toString());
                                rReceiver.send(RECEIVER_PROGRESS, bundle);
                            }
                            super.offlineStoreProgressUpdate(store, status);
                        }

                    });
                    break;
                default:
                    break;
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Captures the exception's full printed stack trace as text, so it can travel in the bundle to
     * the receiver.
     */
    private String getStackTraceString(Exception ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
