/*
 * Adapts a lower-level OfflineStore to the ODataStoreSync and ODataStoreAsync interfaces, so
 * callers work only with OData request, response and listener types. Each public operation
 * converts its inputs to the lower-layer types, calls the wrapped offlineStore, and turns any
 * OfflineStoreException into an ODataException through
 * ODataOfflineException.createWithOfflineStoreException. Open, refresh and flush wrap the caller's
 * listener in an adapter that re-addresses callbacks to this instance and converts states,
 * progress and exceptions; the schedule variants run the same synchronous methods on a new Thread
 * per call and only log thrown failures. Request execution checks the store status, takes the
 * store's read lock, builds RequestSingle or RequestBatch objects through prepareRequestSingle,
 * and converts responses using the cached metadata. That metadata field is filled after an open or
 * lazily by getMetadata, and cleared when a refresh reports a schema upgrade.
 */
package com.sap.smp.client.odata.offline;

import android.content.Context;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataErrorDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreFlushListener;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreOpenListener;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreRefreshListener;
import com.sap.smp.client.odata.offline.common.DefiningRequest;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.common.MessageCode;
import com.sap.smp.client.odata.offline.common.OfflineStore;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreLogger;
import com.sap.smp.client.odata.offline.common.OfflineStoreMediaStream;
import com.sap.smp.client.odata.offline.common.OfflineStoreOptions;
import com.sap.smp.client.odata.offline.lodata.ChangeSet;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.ProgressState;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.RequestType;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseBatchItem;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.StructuralType;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataDownloadMediaSyncListener;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;
import com.sap.smp.client.odata.store.ODataStoreAsync;
import com.sap.smp.client.odata.store.ODataStoreSync;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Wraps exactly one OfflineStore, created in the constructor and never replaced, so every sync and
 * async call on an instance targets the same store. A store must be opened through one of the open
 * methods before requests run, because executeRequest begins by calling checkOfflineStoreStatus
 * and rethrows its failure as an ODataException.
 */
public class ODataOfflineStore implements ODataStoreSync, ODataStoreAsync {

    // Externally set variables
    @Deprecated
    private ODataOfflineStoreListener offlineStoreListener;
    /**
     * Read by LODataRequestErrorListenerImpl at the moment a queued modify request fails, not
     * captured when the listener is installed; setRequestErrorListener keeps this field and the
     * lower-layer registration in step so the field is non-null whenever the lower layer can call
     * back.
     */
    private ODataOfflineStoreRequestErrorListener offlineStoreRequestErrorListener;

    // Meta info
    private ODataMetadata metadata;

    // Offline Store
    private OfflineStore offlineStore;

    /**
     * Static pass-through to OfflineStore.globalInit; it touches no instance state and needs no
     * open store.
     */
    @Deprecated
    public static void globalInit() {
        OfflineStore.globalInit();
    }

    /**
     * Static pass-through to OfflineStore.globalFini, the counterpart of globalInit; no instance
     * state is involved.
     */
    @Deprecated
    public static void globalFini() {
        OfflineStore.globalFini();
    }

    /**
     * Returns the lower layer's version string unchanged.
     */
    public static String libraryVersion() {
        return OfflineStore.libraryVersion();
    }

    /**
     * Erases an Offline Store.
     *
     * @param context The Android Context object for the application.
     *
     * @param options Options object identifying the store to remove.
     * @throws ODataException		
     */

    public static void removeStore(Context context, ODataOfflineStoreOptions options) throws ODataException {

        // The options go through the same convert method used by open, so every field, cookie,
        // header and defining request is copied first; a null options object fails with a
        // NullPointerException on the first field read inside convert.
        try {
            OfflineStore.removeStore(context, convert(options));
        } catch (OfflineStoreException e) {
            // Only the exception type changes here, so callers deal with ODataException alone and
            // never see the lower-layer OfflineStoreException.
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    /**
     * Maps a lower-layer ProgressStatus to the public type by picking the same-named state and
     * copying bytesSent, bytesRecv and fileSize unchanged. For example, a REFRESH status with 100
     * bytes sent and 2048 received becomes an ODataOfflineProgressStatus with state REFRESH, 100,
     * 2048 and the same file size. Used by the refresh, flush and open listener adapters.
     */
    private static ODataOfflineProgressStatus convert(final ProgressStatus stat) {
        final ProgressState pstate = stat.getProgressState();
        // A null progress state would throw a NullPointerException at this switch, before the
        // default branch is reached.
        switch (pstate) {
            case STORE_DOWNLOADING: {
                return new ODataOfflineProgressStatus(
                        ODataOfflineProgressStatus.ProgressState.STORE_DOWNLOADING,
                        stat.getBytesSent(),
                        stat.getBytesRecv(),
                        stat.getFileSize());
            }
            case REFRESH: {
                return new ODataOfflineProgressStatus(
                        ODataOfflineProgressStatus.ProgressState.REFRESH,
                        stat.getBytesSent(),
                        stat.getBytesRecv(),
                        stat.getFileSize());
            }
            case UPGRADE_SCHEMA: {
                return new ODataOfflineProgressStatus(
                        ODataOfflineProgressStatus.ProgressState.UPGRADE_SCHEMA,
                        stat.getBytesSent(),
                        stat.getBytesRecv(),
                        stat.getFileSize());
            }
            case FLUSH_REQUEST_QUEUE: {
                return new ODataOfflineProgressStatus(
                        ODataOfflineProgressStatus.ProgressState.FLUSH_REQUEST_QUEUE,
                        stat.getBytesSent(),
                        stat.getBytesRecv(),
                        stat.getFileSize());
            }
            case DONE: {
                return new ODataOfflineProgressStatus(
                        ODataOfflineProgressStatus.ProgressState.DONE,
                        stat.getBytesSent(),
                        stat.getBytesRecv(),
                        stat.getFileSize());
            }
            // Any state not listed above is reported as DONE, so a new lower-layer state shows up
            // to listeners as finished rather than causing an error.
            default: {
                return new ODataOfflineProgressStatus(
                        ODataOfflineProgressStatus.ProgressState.DONE,
                        stat.getBytesSent(),
                        stat.getBytesRecv(),
                        stat.getFileSize());
            }
        }
    }

    // Constructor
    public ODataOfflineStore(Context context) {
        // Construct the SDK OfflineStore
        offlineStore = new OfflineStore(context);
    }


    /**
     * Runs openStoreWithListener off the caller's thread. Because run cannot throw checked
     * exceptions, an ODataException from the open is only logged, so the caller learns the outcome
     * through the listener callbacks alone.
     */
    private class OpenStoreWithOptionsThread extends Thread {
        private ODataOfflineStoreOptions options;
        private AbstractODataOfflineStoreOpenListener storeOpenListener;

        OpenStoreWithOptionsThread(final ODataOfflineStoreOptions options,
                                   final AbstractODataOfflineStoreOpenListener storeOpenListener){
            this.options = options;
            this.storeOpenListener = storeOpenListener;
        }
        @Override
        public void run() {
            try {
                // When the listener is non-null, openStoreWithListener's finally block still calls
                // offlineStoreOpenFinished after a failure, so the listener gets a closing
                // callback even in the logged case.
                openStoreWithListener(options, storeOpenListener);
            } catch (final ODataException e) {
                OfflineStoreLogger.logError(e);
            }
        }
    }

    /**
     * Requires a listener set earlier through setOfflineStoreListener; without one it throws at
     * once on the caller's thread and no thread is started. The adapter below reads the
     * offlineStoreListener field on every callback instead of capturing it, so a later
     * setOfflineStoreListener call redirects callbacks that have not yet fired.
     */
    @Deprecated
    public void openStoreAsync(ODataOfflineStoreOptions options) throws ODataException {
        if (offlineStoreListener == null) {
            throw ODataOfflineException.createWithCode(ErrorCode.JAVA_SHIM_MISSING_STORE_DELEGATE);
        }

        // Wraps the deprecated listener in the current listener type, forwarding the state,
        // open-failed, open-finished and notification callbacks with their arguments unchanged.
        final AbstractODataOfflineStoreOpenListener o =
                new AbstractODataOfflineStoreOpenListener() {
                    @Override
                    public void offlineStoreStateChanged(
                            ODataOfflineStore store,
                            ODataOfflineStoreState state) {
                        offlineStoreListener.offlineStoreStateChanged(store, state);
                    }

                    @Override
                    public void offlineStoreOpenFailed(
                            ODataOfflineStore store,
                            ODataException exception) {
                        offlineStoreListener.offlineStoreOpenFailed(store, exception);
                    }

                    @Override
                    public void offlineStoreOpenFinished(ODataOfflineStore store) {
                        offlineStoreListener.offlineStoreOpenFinished(store);
                    }

                    @Override
                    public void offlineStoreNotification(
                            ODataOfflineStore store,
                            ODataOfflineStoreNotification notification) {
                        offlineStoreListener.offlineStoreNotification(store, notification);
                    }
                };

        // Open the Offline Store with supplied Open Options
        final OpenStoreWithOptionsThread thread = new OpenStoreWithOptionsThread(options, o);
        // Returns as soon as the thread starts; exceptions from the open itself never reach this
        // caller and are only logged by the thread.
        thread.start();
    }

    /**
     * Same wrapping as openStoreAsync, but a missing deprecated listener is allowed: the open then
     * runs with no callbacks. It runs on the calling thread, so open failures are thrown directly
     * to the caller.
     */
    @Deprecated
    public void openStoreSync(ODataOfflineStoreOptions options) throws ODataException {
        final AbstractODataOfflineStoreOpenListener listener;
        if (offlineStoreListener != null) {
            listener = new AbstractODataOfflineStoreOpenListener() {
                @Override
                public void offlineStoreStateChanged(ODataOfflineStore store, ODataOfflineStoreState state) {
                    offlineStoreListener.offlineStoreStateChanged(store, state);
                }

                @Override
                public void offlineStoreOpenFailed(ODataOfflineStore store, ODataException exception) {
                    offlineStoreListener.offlineStoreOpenFailed(store, exception);
                }

                @Override
                public void offlineStoreOpenFinished(ODataOfflineStore store) {
                    offlineStoreListener.offlineStoreOpenFinished(store);
                }

                @Override
                public void offlineStoreNotification(ODataOfflineStore store, ODataOfflineStoreNotification notification) {
                    offlineStoreListener.offlineStoreNotification(store, notification);
                }
            };
        } else {
            listener = null;
        }

        // With a null listener, openStoreWithListener creates no lower-layer adapter and its
        // finally block reports neither state nor completion.
        openStoreWithListener(options, listener);
    }


    /**
     * openStore - opens an Offline Store.
     *
     * @param options The options used to define how Open behaves.
     * @throws ODataException
     */

    public void openStore(ODataOfflineStoreOptions options) throws ODataException{
        // Opens with no callbacks, so the only outcome signal is a thrown exception or a normal
        // return.
        openStoreWithListener(options, null);
    }


    /**
     * scheduleOpenStore - opens an Offline Store asynchronously.
     *
     * @param options The options used to define how Open behaves.
     * @param storeOpenListener A listener, into which callback interfaces can be registered, to have functions called when the execution status of the Open OfflineStore call changes.
     */

    public void scheduleOpenStore(final ODataOfflineStoreOptions options,
                                  AbstractODataOfflineStoreOpenListener storeOpenListener)
            throws ODataException {
        // One new thread per call; Thread.start returns at once, so any ODataException from the
        // open is logged by the thread instead of reaching this caller.
        final OpenStoreWithOptionsThread thread = new OpenStoreWithOptionsThread(options, storeOpenListener);
        thread.start();
    }


    /**
     * openStoreWithListener - opens an Offline Store synchronously.
     *
     * @param options The options used to define how Open behaves.
     * @param localListener A listener, into which callback interfaces can be registered, to have functions called when the execution status of the Open OfflineStore call changes.
     */

    public void openStoreWithListener(final ODataOfflineStoreOptions options,
                                      final AbstractODataOfflineStoreOpenListener localListener)
            throws ODataException {

        // Forwards the callbacks from the SDK OfflineStore layer to the given listener.
        final AbstractOfflineStoreOpenListenerImpl storeOpenListener =
                (localListener != null) ?
                        new AbstractOfflineStoreOpenListenerImpl(
                                this,
                                localListener) :
                        null;

        // Order matters: the store is opened first, then its EDMX is read and converted into the
        // cached metadata, since the EDMX can only be available after the open. A conversion
        // failure is reported to the listener through offlineStoreOpenFailed before being thrown,
        // so an asynchronous caller, whose thread only logs exceptions, still hears about it.
        try {
            // Open the Offline Store with the Open Options
            offlineStore.openStoreWithListener(
                    convert(options),
                    storeOpenListener);

            // Convert metadata (if available after open)
            final String edmxAsString = offlineStore.getMetadata();
            // When no EDMX is available the metadata field is left as it was; getMetadata retries
            // the conversion later as long as the field is null.
            if (edmxAsString != null) {
                try {
                    metadata =
                            ODataOfflineShimConverter.convertToShimMetadata(
                                    offlineStore.getEdm(),
                                    edmxAsString);
                } catch (final OfflineStoreException e) {
                    // Delegate exception
                    final ODataException exception =
                            ODataOfflineException.createWithOfflineStoreException(e);
                    if (localListener != null) {
                        // Notifies the listener before throwing, because a scheduled open only
                        // logs the exception and the listener is its only channel to the caller.
                        localListener.offlineStoreOpenFailed(this, exception);
                    }
                    throw exception;
                }
            }
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        } finally {
            // Runs on success and on failure. The lower-layer Open state is suppressed in
            // AbstractOfflineStoreOpenListenerImpl, so this is the only place
            // ODataOfflineStoreOpen is reported, and only when checkOfflineStoreStatus succeeds.
            // After that check, offlineStoreOpenFinished follows, whether or not the open
            // succeeded.
            if (localListener != null) {
                try {
                    // Throws when the store did not end up open; the catch below swallows that, so
                    // a failed open produces no Open state but still gets the finished callback.
                    offlineStore.checkOfflineStoreStatus();
                    localListener.offlineStoreStateChanged(
                            this,
                            ODataOfflineStoreState.ODataOfflineStoreOpen);
                } catch (OfflineStoreException e) {
                    // Store is not open, so no open state is reported.
                }
                // Called after the status check on both paths, making it the last callback a
                // listener receives from an open.
                localListener.offlineStoreOpenFinished(this);
            }
        }
    }


    /**
     * CloseStore - closes an Offline Store.
     *
     * @throws ODataException
     */

    public void closeStore() throws ODataException{
        // Pass-through to the lower layer; only the exception type is converted.
        try {
            offlineStore.closeStore();
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    /**
     * registerStreamRequest – allow store to handle stream Requests according to whether they match the definingRequest url.
     *
     * @param identifier  - of the definingRequest in the options.
     * @param definingRequest - the url of the published definingRequest.
     * @throws ODataException
     */


    public void registerStreamRequest(final String identifier, final String definingRequest) throws ODataException {
        // Pass-through to the lower layer with both strings unchanged; only the exception type is
        // converted.
        try {
            offlineStore.registerStreamRequest(identifier, definingRequest);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    /**
     * unregisterStreamRequest – disallow store to handle stream Requests for the method identifier.
     *
     * @param identifier  - of the stream method
     * @throws ODataException
     */


    public void unregisterStreamRequest(final String identifier) throws ODataException {
        try {
            // Pass-through with the identifier unchanged; an OfflineStoreException is rethrown as
            // an ODataException.
            offlineStore.unregisterStreamRequest(identifier);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }


    /**
     * refresh – initiates refresh operation (downloads data defined in the Open options and updates local store).
     *
     * @throws ODataException
     */

    public void refresh() throws ODataException {
        // Passes null for restartTables and no listener, running the refresh synchronously on the
        // calling thread.
        refresh(null);
    }

    public void refresh(String restartTables) throws ODataException
    {
        // The lower layer receives restartTables unchanged; no caller listener is attached, but
        // the adapter built in refreshWithListener still clears metadata on a schema upgrade.
        refreshWithListener(restartTables,null);
    }

    public void refreshWithListener(
            AbstractODataOfflineStoreRefreshListener listener)
            throws ODataException
    {
        // Refresh with a listener and a null restartTables, passed unchanged to the lower layer.
        refreshWithListener(null,listener);
    }


    /**
     * refreshWithListener – Executes refresh and reports its progress to the listener.
     *
     * @param localListener A listener, into which callback interfaces can be registered, to have functions called when the execution status of the refresh call changes.
     * @throws ODataException
     */

    public void refreshWithListener(
            final String restartTables,
            final AbstractODataOfflineStoreRefreshListener localListener)
            throws ODataException {
        // Translate listener and execute refresh with listener
        final AbstractOfflineStoreRefreshListener offlineStoreListener = new AbstractOfflineStoreRefreshListener() {
            // Unlike the flush adapter, this one is built even without a caller listener, because
            // offlineStoreProgressUpdate must clear the cached metadata on a schema upgrade; each
            // callback therefore checks localListener for null itself. The local name
            // offlineStoreListener hides the deprecated field of the same name inside this method.
            @Override
            public void offlineStoreRefreshStarted(OfflineStore store) {
                if (localListener != null) {
                    localListener.offlineStoreRefreshStarted(ODataOfflineStore.this);
                }
            }

            @Override
            public void offlineStoreRefreshFinished(OfflineStore store) {
                if (localListener != null) {
                    localListener.offlineStoreRefreshFinished(ODataOfflineStore.this);
                }
            }

            @Override
            public void offlineStoreRefreshSucceeded(OfflineStore store) {
                if (localListener != null) {
                    localListener.offlineStoreRefreshSucceeded(ODataOfflineStore.this);
                }
            }

            @Override
            public void offlineStoreRefreshFailed(OfflineStore store, OfflineStoreException exception) {
                // The lower-layer exception is converted separately for each failure callback so
                // the listener receives an ODataException.
                if (localListener != null) {
                    localListener.offlineStoreRefreshFailed(
                            ODataOfflineStore.this,
                            ODataOfflineException.createWithOfflineStoreException(exception));
                }
            }

            @Override
            public void offlineStoreProgressUpdate(
                    OfflineStore store,
                    ProgressStatus progressStatus) {
                // A schema upgrade makes the cached metadata obsolete, and nulling it lets
                // getMetadata rebuild it from the new EDMX. executeRequestSingle and
                // executeRequestBatch read the field directly, so they pass null to the response
                // converter until getMetadata is called again.
                if (progressStatus.getProgressState() == ProgressState.UPGRADE_SCHEMA) {
                    metadata = null;
                }
                if (localListener != null) {
                    localListener.offlineStoreProgressUpdate(
                            ODataOfflineStore.this,
                            convert(progressStatus));
                }
            }
        };

        try {
            // Runs synchronously; the method returns when the lower layer's refresh returns, and a
            // failure it throws is rethrown as an ODataException.
            offlineStore.refreshWithListener(
                    restartTables,
                    offlineStoreListener);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    /**
     * Runs refreshWithListener on its own thread; a thrown ODataException is only logged, so
     * failures reach the caller through the listener's failed callback or not at all.
     */
    private class ExecuteRefreshThread extends Thread {
        private final String subset;
        private final AbstractODataOfflineStoreRefreshListener listener;

        ExecuteRefreshThread(final String subset,
                             final AbstractODataOfflineStoreRefreshListener listener) {
            this.subset = subset;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                refreshWithListener(subset, listener);
            } catch (final ODataException e) {
                OfflineStoreLogger.logError(e);
            }
        }
    }


    /**
     * Deprecated variant with a null subset; see the two-argument overload.
     */
    @Deprecated
    public void scheduleRefresh(ODataOfflineStoreRefreshListener listener) throws ODataException {
        scheduleRefresh(null, listener);
    }

    /**
     * Wraps the deprecated listener so ExecuteRefreshThread can use the current listener type. A
     * null tmpListener leaves listener null, and refreshWithListener then runs without caller
     * callbacks while still clearing metadata on a schema upgrade.
     */
    @Deprecated
    public void scheduleRefresh(final String subset, ODataOfflineStoreRefreshListener tmpListener) throws ODataException {
        AbstractODataOfflineStoreRefreshListener listener = null;

        if (tmpListener != null) {
            // Wrap the deprecated listener in the current listener type.
            final ODataOfflineStoreRefreshListener l = tmpListener;
            // Forwards the started, finished, succeeded and failed callbacks unchanged.
            listener = new AbstractODataOfflineStoreRefreshListener() {
                @Override
                public void offlineStoreRefreshStarted(ODataOfflineStore store) {
                    l.offlineStoreRefreshStarted(store);
                }

                @Override
                public void offlineStoreRefreshFinished(ODataOfflineStore store) {
                    l.offlineStoreRefreshFinished(store);
                }

                @Override
                public void offlineStoreRefreshSucceeded(ODataOfflineStore store) {
                    l.offlineStoreRefreshSucceeded(store);

                }

                @Override
                public void offlineStoreRefreshFailed(ODataOfflineStore store, ODataException e) {
                    l.offlineStoreRefreshFailed(store, e);
                }
            };
        }

        // We use a thread to not block the user thread.
        final ExecuteRefreshThread thread = new ExecuteRefreshThread(subset, listener);
        // Returns as soon as the thread starts; the refresh outcome is reported only through the
        // wrapped listener.
        thread.start();
    }


    public void scheduleRefresh(
            final AbstractODataOfflineStoreRefreshListener listener) throws ODataException {
        // Same as the two-argument form with a null restartTables.
        scheduleRefresh(null,listener);
    }


    public void scheduleRefresh(final String restartTables,
                                final AbstractODataOfflineStoreRefreshListener listener) throws ODataException {
        // Starts a new thread per call, so two overlapping calls run two refreshes concurrently
        // against the same lower-layer store.
        final ExecuteRefreshThread thread = new ExecuteRefreshThread(restartTables,listener);
        thread.start();
    }


    // Executes the flush of the request queue on a separate thread
    private class ExecuteFlushQueuedRequestsThread extends Thread {
        /**
         * May be null, in which case the flush runs without caller callbacks.
         */
        private AbstractODataOfflineStoreFlushListener listener;
        /**
         * Stays null when the one-argument constructor is used, which gives the same flush as
         * flushQueuedRequestsWithListener(listener).
         */
        private String[] uploadCategories;

        ExecuteFlushQueuedRequestsThread(AbstractODataOfflineStoreFlushListener listener) {
            this.listener = listener;
        }

        ExecuteFlushQueuedRequestsThread(AbstractODataOfflineStoreFlushListener listener,
                                         String[] uploadCategories) {
            this.listener = listener;
            this.uploadCategories = uploadCategories;
        }

        @Override
        public void run() {
            try {
                // A thrown ODataException is only logged, so the caller sees failures through the
                // listener's failed callback alone.
                flushQueuedRequestsWithListener(listener, uploadCategories);
            } catch (ODataException e) {
                OfflineStoreLogger.logError(e);
            }
        }
    }

    // Public flush methods
    public void flushQueuedRequests() throws ODataException {
        // Flushes on the calling thread with no listener and null upload categories.
        flushQueuedRequestsWithListener((AbstractODataOfflineStoreFlushListener)null);
    }

    public void flushQueuedRequests(final String[] uploadCategories) throws ODataException {
        // Flushes only under the given upload categories, passed unchanged to the lower layer,
        // with no listener.
        flushQueuedRequestsWithListener((AbstractODataOfflineStoreFlushListener)null,uploadCategories);
    }

    public void flushQueuedRequestsWithListener(final AbstractODataOfflineStoreFlushListener localListener)
            throws ODataException {
        // Delegates with null upload categories, which the lower layer receives unchanged.
        flushQueuedRequestsWithListener(localListener,null);
    }

    public void flushQueuedRequestsWithListener(final AbstractODataOfflineStoreFlushListener localListener,
                                                final String[] uploadCategories)
            throws ODataException {
        // This anonymous class forwards the callbacks from the SDK OfflineStore layer to the ShimStore layer and using these throws/calls the respective callbacks of the user defined delegate.
        final AbstractOfflineStoreFlushListener offlineFlushStoreListener =
                (localListener != null) ?
                        new AbstractOfflineStoreFlushListener() {
                            @Override
                            public void offlineStoreFlushStarted(OfflineStore store) {
                                localListener.offlineStoreFlushStarted(ODataOfflineStore.this);
                            }

                            @Override
                            public void offlineStoreFlushFinished(OfflineStore store) {
                                localListener.offlineStoreFlushFinished(ODataOfflineStore.this);
                            }

                            @Override
                            public void offlineStoreFlushSucceeded(OfflineStore store) {
                                localListener.offlineStoreFlushSucceeded(ODataOfflineStore.this);
                            }

                            @Override
                            public void offlineStoreFlushFailed(OfflineStore store,
                                                                OfflineStoreException exception) {
                                localListener.offlineStoreFlushFailed(
                                        ODataOfflineStore.this,
                                        ODataOfflineException.createWithOfflineStoreException(exception));
                            }

                            @Override
                            public void offlineStoreProgressUpdate(
                                    OfflineStore store,
                                    ProgressStatus progressStatus) {
                                localListener.offlineStoreProgressUpdate(
                                        ODataOfflineStore.this,
                                        convert(progressStatus));
                            }
                        } :
                        null;
        // Runs synchronously on the calling thread and returns when the lower-layer flush returns.
        try {
            // Execute the flush operation
            offlineStore.flushQueuedRequestsWithListener(
                    offlineFlushStoreListener,
                    uploadCategories);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    /**
     * Pass-through to the lower layer's cancelDownload; only the exception type is converted.
     */
    public void cancelDownload() throws ODataException {
        try {
            offlineStore.cancelDownload();
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    /**
     * Pass-through to the lower layer's cancelFlush; only the exception type is converted.
     */
    public void cancelFlush() throws ODataException {
        try {
            offlineStore.cancelFlush();
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    /**
     * Uploads the store.
     */

    public void sendStore() throws ODataException {
        try {
            // Pass-through to the lower layer's sendStore; only the exception type is converted.
            offlineStore.sendStore();
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    /**
     * The resetPassword string is passed to the lower layer unchanged; only the exception type is
     * converted.
     */
    public void sendEncryptedStore(String resetPassword) throws ODataException {
        try {
            offlineStore.sendEncryptedStore(resetPassword);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
    }

    public void forceReauthentication() {
        // Pass-through with no exception handling, since neither this method nor the call declares
        // a checked exception.
        offlineStore.forceReauthentication();
    }


    /**
     * scheduleFlushQueuedRequests
     * @param tmpListener: Refer to ODataOfflineStoreFlushListener for the callbacks.
     */
    @Deprecated
    public void scheduleFlushQueuedRequests(final ODataOfflineStoreFlushListener tmpListener) throws ODataException {
        // Wrap the deprecated listener in the current listener type.
        AbstractODataOfflineStoreFlushListener listener = null;
        // Wraps the deprecated listener in the current type, forwarding started, finished,
        // succeeded and failed unchanged; with a null tmpListener the flush runs without
        // callbacks.
        if (tmpListener != null) {
            final ODataOfflineStoreFlushListener l = tmpListener;
            listener = new AbstractODataOfflineStoreFlushListener() {
                @Override
                public void offlineStoreFlushStarted(ODataOfflineStore store) {
                    l.offlineStoreFlushStarted(store);
                }

                @Override
                public void offlineStoreFlushFinished(ODataOfflineStore store) {
                    l.offlineStoreFlushFinished(store);
                }

                @Override
                public void offlineStoreFlushSucceeded(ODataOfflineStore store) {
                    l.offlineStoreFlushSucceeded(store);
                }

                @Override
                public void offlineStoreFlushFailed(ODataOfflineStore store, ODataException e) {
                    l.offlineStoreFlushFailed(store, e);
                }
            };
        }

        // Uses the one-argument constructor, so this deprecated path never limits the flush to
        // upload categories.
        final ExecuteFlushQueuedRequestsThread thread = new ExecuteFlushQueuedRequestsThread(listener);
        thread.start();
    }

    public void scheduleFlushQueuedRequests(
            AbstractODataOfflineStoreFlushListener listener)
            throws ODataException {

        // Starts a new thread per call; the flush runs with null upload categories and reports
        // only through the listener.
        final ExecuteFlushQueuedRequestsThread thread = new ExecuteFlushQueuedRequestsThread(listener);
        thread.start();
    }

    public void scheduleFlushQueuedRequests(
            AbstractODataOfflineStoreFlushListener listener,
            String[] uploadCategories)
            throws ODataException {

        // Starts a new thread that flushes only the given upload categories; exceptions are logged
        // by the thread.
        final ExecuteFlushQueuedRequestsThread thread = new ExecuteFlushQueuedRequestsThread(listener, uploadCategories);
        thread.start();
    }

    @Deprecated
    public void setOfflineStoreListener(ODataOfflineStoreListener offlineStoreListener) {
        // Required by openStoreAsync and optional for openStoreSync; their adapters read this
        // field at each callback, so replacing it affects opens already in progress.
        this.offlineStoreListener = offlineStoreListener;
    }

    @Deprecated
    public ODataOfflineStoreListener getOfflineStoreListener() {
        return offlineStoreListener;
    }

    public void setRequestErrorListener(ODataOfflineStoreRequestErrorListener requestErrorListener) {
        // The field is assigned before the lower layer is told, so by the time
        // LODataRequestErrorListenerImpl can be called, the listener it reads is already in place.
        this.offlineStoreRequestErrorListener = requestErrorListener;
        if (requestErrorListener == null) {
            // Clearing the lower-layer registration on null stops requestFailed from running,
            // since it dereferences offlineStoreRequestErrorListener without a null check.
            offlineStore.setRequestErrorListener(null);
        } else {
            // Forward failed modify requests of the SDK layer to the registered listener
            offlineStore.setRequestErrorListener(new LODataRequestErrorListenerImpl(this));
        }
    }

    public ODataOfflineStoreRequestErrorListener getRequestErrorListener() {
        // Returns the listener set last, or null if none has been set.
        return offlineStoreRequestErrorListener;
    }

    // Internal implementation classes for listeners
    //----------------------------------------------

    // LODataRequestErrorListenerImpl
    private static class LODataRequestErrorListenerImpl implements LODataRequestErrorListener {
        /**
         * The nested class is static, so the outer store is passed in explicitly; its
         * offlineStoreRequestErrorListener field is read on each failure.
         */
        private ODataOfflineStore offlineStore;

        public LODataRequestErrorListenerImpl(ODataOfflineStore offlineStore) {
            this.offlineStore = offlineStore;
        }


        /**
         * Rebuilds a failed queued modify request as a public execution record: an exception with
         * code PRODUCER_ERROR and the lower layer's error code, message and inner error; a single
         * request whose mode comes from the request type and whose path is the request URL; and a
         * response carrying only the response code. The execution is marked Error before the
         * listener sees it.
         */
        @Override
        public void requestFailed(ModifyRequestFailure reqFailure) {
            String lodAppErrorCode = reqFailure.getErrorCode();
            String lodAppErrorDescription = reqFailure.getErrorMessage();
            String lodAppInnerError = reqFailure.getInnerError();
            // Null error strings are replaced by empty strings, so the exception is always built
            // with three non-null details.
            ODataException exception = ODataOfflineException.createWithCode(
                    ErrorCode.PRODUCER_ERROR,
                    lodAppErrorCode == null ? "" : lodAppErrorCode,
                    lodAppErrorDescription == null ? "" : lodAppErrorDescription,
                    lodAppInnerError == null ? "" : lodAppInnerError);
            String requestCustomTag = reqFailure.getCustomTag();
            ODataRequestParamSingleDefaultImpl originalReq = new ODataRequestParamSingleDefaultImpl();
            originalReq.setMode(modifyRequestTypeToMode(reqFailure.getRequestType()));
            originalReq.setResourcePath(reqFailure.getRequestURL());
            // The failure carries no payload object, so the rebuilt request has none.
            originalReq.setPayload(null);
            originalReq.setCustomTag(requestCustomTag);
            // The response carries the server's response code and the custom tag, with payload
            // type None and no payload or headers, so listeners can match it to their request by
            // tag.
            ODataResponseSingle origResp = ODataOfflineRequestConverter.createResponseWithCode(reqFailure.getResponseCode(), null, ODataPayload.Type.None, requestCustomTag, null, null);
            ODataOfflineRequestExecution re = new ODataOfflineRequestExecution(originalReq);
            re.setStatus(ODataRequestExecution.Status.Error);
            re.setResponse(origResp);
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.CALLING_REQUEST_FAILED_DELEGATE, re.getRequest().getCustomTag());
            // Reads the outer field at call time, so the listener registered most recently is the
            // one notified.
            offlineStore.offlineStoreRequestErrorListener.offlineStoreRequestFailed(offlineStore, re, exception);
        }

        /**
         * Groups lower-layer request types into the four modify modes: for example
         * POST_AND_LINK_MEDIA_STREAM gives Create, PATCH_LINK gives Patch, PUT_MEDIA_STREAM gives
         * Update and DELETE_MEDIA_ENTITY_VIA_VALUE gives Delete. Any type not listed falls back to
         * Read; a null type throws a NullPointerException at the switch.
         */
        private ODataRequestParamSingle.Mode modifyRequestTypeToMode(RequestType requestType) {
            switch (requestType) {
                case POST_ENTITY_TYPE:
                case POST_AND_LINK_ENTITY_TYPE:
                case POST_LINKS:
                case POST_MEDIA_STREAM:
                case POST_AND_LINK_MEDIA_STREAM:
                    return ODataRequestParamSingle.Mode.Create;
                case PATCH_ENTITY_TYPE:
                case PATCH_ENTITY_TYPE_PROPERTY:
                case PATCH_VALUE:
                case PATCH_COMPLEX_TYPE_PROPERTY:
                case PATCH_LINK:
                    return ODataRequestParamSingle.Mode.Patch;
                case PUT_ENTITY_TYPE:
                case PUT_ENTITY_TYPE_PROPERTY:
                case PUT_VALUE:
                case PUT_COMPLEX_TYPE_PROPERTY:
                case PUT_LINK:
                case PUT_MEDIA_STREAM:
                    return ODataRequestParamSingle.Mode.Update;
                case DELETE_ENTITY_TYPE:
                case DELETE_VALUE:
                case DELETE_LINK:
                case DELETE_MEDIA_ENTITY_VIA_VALUE:
                    return ODataRequestParamSingle.Mode.Delete;
                default:
                    return ODataRequestParamSingle.Mode.Read;
            }
        }
    }

    // AbstractOfflineStoreOpenListenerImpl
    private static class AbstractOfflineStoreOpenListenerImpl extends AbstractOfflineStoreOpenListener {
        /**
         * The public store passed to every callback in place of the lower-layer store argument.
         */
        private ODataOfflineStore offlineStore;
        /**
         * Never null here, because openStoreWithListener only builds this adapter when it has a
         * caller listener.
         */
        private AbstractODataOfflineStoreOpenListener localListener;

        public AbstractOfflineStoreOpenListenerImpl(ODataOfflineStore store,
                                                    AbstractODataOfflineStoreOpenListener localListener) {
            this.offlineStore = store;
            this.localListener = localListener;
        }

        /**
         * Maps each lower-layer open state to the same-named public state, for example Populating
         * to ODataOfflineStorePopulating. Open is dropped here because openStoreWithListener
         * reports it itself after confirming the store with checkOfflineStoreStatus. Any unlisted
         * state keeps the initial value and is reported as ODataOfflineStoreClosed.
         */
        @Override
        public void offlineStoreStateChanged(OfflineStore store,
                                             AbstractOfflineStoreOpenListener.OfflineStoreState state) {

            ODataOfflineStoreState newState = ODataOfflineStoreState.ODataOfflineStoreClosed;
            switch (state) {
                case Closed:
                    newState = ODataOfflineStoreState.ODataOfflineStoreClosed;
                    break;
                case Downloading:
                    newState = ODataOfflineStoreState.ODataOfflineStoreDownloading;
                    break;
                case Open:
                    // The open state is reported by openStoreWithListener after the store check.
                    return;
                case Opening:
                    newState = ODataOfflineStoreState.ODataOfflineStoreOpening;
                    break;
                case Populating:
                    newState = ODataOfflineStoreState.ODataOfflineStorePopulating;
                    break;
                case Initializing:
                    newState = ODataOfflineStoreState.ODataOfflineStoreInitializing;
                    break;
                // An unmatched state falls through with newState still ODataOfflineStoreClosed.
                default:
            }

            this.localListener.offlineStoreStateChanged(
                    this.offlineStore,
                    newState);
        }

        @Override
        public void offlineStoreOpenFailed(
                OfflineStore store,
                OfflineStoreException exception) {
            // Converts the exception and re-addresses the callback to the public store.
            this.localListener.offlineStoreOpenFailed(
                    this.offlineStore,
                    ODataOfflineException.createWithOfflineStoreException(exception));
        }

        @Override
        public void offlineStoreNotification(
                OfflineStore store,
                AbstractOfflineStoreOpenListener.OfflineStoreNotification notification) {

            // Starts from PendingRefresh, so any notification other than the two listed is
            // reported as a pending refresh.
            ODataOfflineStoreNotification shimNotification =
                    ODataOfflineStoreNotification.ODataOfflineStorePendingRefresh;
            switch (notification) {
                case PendingRefresh:
                    shimNotification = ODataOfflineStoreNotification.ODataOfflineStorePendingRefresh;
                    break;
                case PendingFlush:
                    shimNotification = ODataOfflineStoreNotification.ODataOfflineStorePendingFlush;
                    break;
                default:
            }
            this.localListener.offlineStoreNotification(
                    this.offlineStore,
                    shimNotification);
        }


        @Override
        public void offlineStoreProgressUpdate(
                OfflineStore store,
                ProgressStatus progressStatus) {
            // Progress is converted with the static convert, so unlisted progress states arrive as
            // DONE.
            this.localListener.offlineStoreProgressUpdate(
                    this.offlineStore,
                    convert(progressStatus));
        }
    }

    // Offline Open Store Options Conversion
    //---------------------------------------

    private static OfflineStoreOptions convert(final ODataOfflineStoreOptions shimOpt)
            throws OfflineStoreException {
        // Copies every scalar option field one to one into a new lower-layer options object, then
        // merges the cookie and header maps with putAll; a null source map would throw a
        // NullPointerException there.
        OfflineStoreOptions coreOpt = new OfflineStoreOptions();
        coreOpt.conversationManager = shimOpt.conversationManager;
        coreOpt.enableHTTPS = shimOpt.enableHTTPS;
        coreOpt.enableRepeatableRequests = shimOpt.enableRepeatableRequests;
        coreOpt.extraStreamParms = shimOpt.extraStreamParms;
        coreOpt.host = shimOpt.host;
        coreOpt.pageSize = shimOpt.pageSize;
        coreOpt.port = shimOpt.port;
        coreOpt.serviceRoot = shimOpt.serviceRoot;
        coreOpt.storeEncryptionKey = shimOpt.storeEncryptionKey;
        coreOpt.storeName = shimOpt.storeName;
        coreOpt.storePath = shimOpt.storePath;
        coreOpt.urlSuffix = shimOpt.urlSuffix;
        coreOpt.serverSupportsBind = shimOpt.serverSupportsBind;
        coreOpt.enableIndividualErrorArchiveDeletion =
                shimOpt.enableIndividualErrorArchiveDeletion;
        coreOpt.customCookies.putAll(shimOpt.customCookies);
        coreOpt.customHeaders.putAll(shimOpt.customHeaders);

        // Defining requests from the plain name-to-URL map are added with retrieveStreams false;
        // the DefiningRequest objects added next carry their own flag. A name present in both
        // sources is passed twice, and how a repeat is handled is up to addDefiningRequest.
        for (String definingRequest : shimOpt.definingRequests.keySet()) {
            coreOpt.addDefiningRequest(
                    definingRequest,
                    shimOpt.definingRequests.get(definingRequest),
                    false);
        }
        for (DefiningRequest definingRequest : shimOpt.getDefiningRequests()) {
            coreOpt.addDefiningRequest(
                    definingRequest.getName(),
                    definingRequest.getURL(),
                    definingRequest.getRetrieveStreams());
        }
        return coreOpt;
    }


    /**
     * Builds a Read request with only the mode, resource path and a null payload; no etag, custom
     * tag, headers or content ID are set.
     */
    private ODataRequestParamSingleDefaultImpl commonCreateRead(
            Map<String, String> options,
            String resourcePath) {
        ODataRequestParamSingleDefaultImpl request = new ODataRequestParamSingleDefaultImpl();
        request.setMode(ODataRequestParamSingle.Mode.Read);
        request.setResourcePath(resourcePath);
        request.setPayload(null);

        return request;
    }

    @Override
    public ODataEntity allocateProperties(
            ODataEntity entity,
            ODataStore.PropMode propMode)
            throws ODataException {
        // Logs "null" instead of the type name so a null entity is recorded before the exception
        // below.
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.ALLOCATING_PROPERTIES,
                (entity == null) ? "null" : entity.getEntityType());

        if (entity == null) {
            throw ODataOfflineException.createWithCode(ErrorCode.SHIM_ALLOCATE_PROPS_ENT_MISSING);
        }

        // The lock is taken only after the null check, so the early throw needs no unlock; the
        // finally releases it on both success and failure.
        offlineStore.readLock().lock();
        try {
            final StructuralType st =
                    offlineStore.getEntityTypeByName(
                            entity.getEntityType());
            // Fills the entity's own property map in place; the returned entity is the same object
            // that was passed in.
            allocatePropertiesOfType(
                    st,
                    entity.getProperties(),
                    propMode);
        } catch (OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        } finally {
            offlineStore.readLock().unlock();
        }

        return entity;
    }

    /**
     * Puts name-only properties into propMap according to propMode: Keys keeps only key
     * properties, Mandatory only non-nullable ones, Optional only nullable ones, All keeps
     * everything, and any other mode keeps none. Complex properties follow the same nullable rule,
     * are never kept under Keys, and get a fresh nested map that is filled by recursing with the
     * same mode. For example, with key ID non-nullable, Name nullable, and non-nullable complex
     * Address holding nullable Street, Mandatory yields ID plus Address with an empty nested map.
     */
    private void allocatePropertiesOfType(
            final StructuralType st,
            final ODataPropMap propMap,
            final ODataStore.PropMode propMode) {

        for (final Property p : st.getProperties()) {
            boolean skip = false;
            switch (propMode) {
                case Keys:
                    skip = !p.isKeyProperty();
                    break;
                case Mandatory:
                    skip = p.isNullable();
                    break;
                case Optional:
                    skip = !p.isNullable();
                    break;
                case All:
                    skip = false;
                    break;
                default:
                    skip = true;
            }

            if (skip) {
                continue;
            }

            final String name = p.getName();
            // Each property is created with its name only and no value, ready for the caller to
            // fill in.
            propMap.put(name, new ODataPropertyDefaultImpl(name));
        }

        for (final ComplexTypeProperty cp : st.getComplexTypeProperties()) {
            boolean skip = false;
            switch (propMode) {
                case Keys:
                    // key properties cannot be of a complex type!
                    skip = true;
                    break;
                case Mandatory:
                    skip = cp.isNullable();
                    break;
                case Optional:
                    skip = !cp.isNullable();
                    break;
                case All:
                    skip = false;
                    break;
                default:
                    skip = true;
            }

            if (skip) {
                continue;
            }

            final String name = cp.getName();
            final ODataPropMap cPropMap = new ODataPropMapDefaultImpl();
            // The nested map is attached before the recursive call fills it, so the complex
            // property already holds the map that receives its children.
            propMap.put(name, new ODataPropertyDefaultImpl(name, cPropMap));

            allocatePropertiesOfType(cp.getComplexType(), cPropMap, propMode);
        }
    }


    public boolean getRequestQueueIsEmpty() throws ODataException {
        offlineStore.readLock().lock();
        try {
            // Read under the store's read lock so the answer is taken while no writer holds the
            // lock.
            return offlineStore.getRequestQueueIsEmpty();
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        } finally {
            offlineStore.readLock().unlock();
        }
    }


    /**
     * Converts the EDMX lazily and caches the result. On a conversion failure the error is logged
     * and null returned, and while the field stays null every later call retries. No lock is taken
     * here.
     */
    @Override
    public ODataMetadata getMetadata() {
        if (metadata == null) {
            try {
                final String edmxAsString = offlineStore.getMetadata();
                if (edmxAsString != null) {
                    metadata =
                            ODataOfflineShimConverter.convertToShimMetadata(
                                    offlineStore.getEdm(),
                                    edmxAsString);
                }
            } catch (final OfflineStoreException e) {
                OfflineStoreLogger.logError(e);
            }
        }
        return metadata;
    }

    @Override
    public ODataEntity allocateNavigationProperties(ODataEntity entity) throws ODataException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.ALLOCATING_NAV_PROPERTIES,
                (entity == null) ? "null" : entity.getEntityType());

        if (entity == null) {
            throw ODataOfflineException.createWithCode(ErrorCode.SHIM_ALLOCATE_PROPS_ENT_MISSING);
        }
        offlineStore.readLock().lock();
        try {
            // The lookup and the loop run under the read lock; each navigation property of the
            // type is added with a null association path and null content, overwriting nothing
            // else in the entity.
            final EntityType st =
                    offlineStore.getEntityTypeByName(
                            entity.getEntityType());

            for (final NavigationProperty navigationProperty : st.getNavigationProperties()) {
                final ODataNavigationProperty oDataNavigationProperty = new ODataNavigationPropertyDefaultImpl();
                oDataNavigationProperty.setAssociationResourcePath(null);
                oDataNavigationProperty.setNavigationContent(null);
                entity.setNavigationProperty(
                        navigationProperty.getName(),
                        oDataNavigationProperty);
            }
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        } finally {
            offlineStore.readLock().unlock();
        }
        return entity;
    }

    @Override
    public String determineEntityType(String resourcePath)
            throws ODataException {
        offlineStore.readLock().lock();
        try {
            // Pass-through under the read lock; only the exception type is converted.
            return offlineStore.determineEntityType(resourcePath);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        } finally {
            offlineStore.readLock().unlock();
        }
    }

    @Override
    public String determineEntitySet(String resourcePath)
            throws ODataException {
        offlineStore.readLock().lock();
        try {
            // Pass-through under the read lock; only the exception type is converted.
            return offlineStore.determineEntitySet(resourcePath);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        } finally {
            offlineStore.readLock().unlock();
        }
    }

    @Override
    public ODataPayload.Type determineODataType(String resourcePath,
                                                ODataRequestParamSingle.Mode mode)
            throws ODataException {
        // Starts as EMPTY so that, should no exception leave the try, the mapping below still has
        // a defined input.
        PayloadType result = PayloadType.EMPTY;
        Method oMethod = Method.NOT_SET;
        offlineStore.readLock().lock();
        try {
            // The mode conversion sits inside the try so an OfflineStoreException it throws is
            // rethrown as an ODataException, and the lock is still released.
            oMethod = ODataOfflineRequestConverter.convertModeToMethod(mode);
            result = offlineStore.determineODataType(resourcePath, oMethod);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        } finally {
            offlineStore.readLock().unlock();
        }
        // The mapping runs after the lock is released: ENTITY_TYPE_PROPERTY and
        // COMPLEX_TYPE_PROPERTY both give Property, VALUE gives Raw, STREAM gives MediaResource,
        // and any unlisted payload type leaves the result None.
        ODataPayload.Type resultType = ODataPayload.Type.None;
        switch (result) {
            case EMPTY:
                resultType = ODataPayload.Type.None;
                break;
            case ENTITY:
                resultType = ODataPayload.Type.Entity;
                break;
            case LINK:
                resultType = ODataPayload.Type.Link;
                break;
            case ENTITY_TYPE_PROPERTY:
            case COMPLEX_TYPE_PROPERTY:
                resultType = ODataPayload.Type.Property;
                break;
            case VALUE:
                resultType = ODataPayload.Type.Raw;
                break;
            case STREAM:
                resultType = ODataPayload.Type.MediaResource;
                break;
            default:
        }
        return resultType;
    }

    private ODataDownloadMediaResult executeReadStreamRequest(URL uiResURL)
            throws ODataException {
        // The lock is held across the read and the conversion, so the stream result is fully built
        // before another writer can take the lock.
        offlineStore.readLock().lock();
        try {
            URL url = uiResURL;
            OfflineStoreMediaStream strm = offlineStore.executeReadStreamRequest(url);
            Map<String, String> headers = new HashMap<String, String>();
            // Content type and length come from the stream object and are passed to the converter
            // as the response headers.
            headers.put("Content-Type", strm.getContentType());
            headers.put("Content-Length", strm.getContentLength());
            return ODataOfflineRequestConverter.convertStreamResponse(strm, headers);
        } catch (final OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        } finally {
            offlineStore.readLock().unlock();
        }
    }


    @Override
    public ODataResponse executeRequest(ODataRequestParam rd) throws ODataException {
        // The status check runs outside the error-to-response conversion below, so a store that is
        // not ready makes this method throw instead of returning an error response.
        try {
            //Raise error in case we are not in the correct state
            offlineStore.checkOfflineStoreStatus();
        } catch (OfflineStoreException e) {
            throw ODataOfflineException.createWithOfflineStoreException(e);
        }
        ODataResponse response = null;
        try {
            // A null rd matches neither branch and ends in SHIM_UNKNOWN_REQUEST_OBJECT, which the
            // catch turns into an error response with a null custom tag.
            if (rd instanceof ODataRequestParamSingle) {
                response = executeRequestSingle((ODataRequestParamSingle) rd);
            } else if (rd instanceof ODataRequestParamBatch) {
                response = executeRequestBatch((ODataRequestParamBatch) rd);
            } else {
                throw ODataOfflineException.createWithCode(ErrorCode.SHIM_UNKNOWN_REQUEST_OBJECT);
            }
        } catch (ODataException odex) {
            // Any ODataException from building or running the request becomes a single response
            // with payload type Error and status code 400, using the code and message of the
            // exception's cause read as an ODataOfflineException; request failures therefore come
            // back as responses, not exceptions.
            final HashMap<ODataResponse.Headers, String> headerMap = new HashMap<ODataResponse.Headers, String>();
            headerMap.put(ODataResponse.Headers.Code, "400");
            final ODataErrorDefaultImpl oError = new ODataErrorDefaultImpl(
                    String.valueOf(((ODataOfflineException) odex.getCause()).getCode()),
                    ((ODataOfflineException) odex.getCause()).getMessage());
            response = new ODataResponseSingleDefaultImpl(ODataPayload.Type.Error, oError, headerMap,
                    (rd == null) ? null : rd.getCustomTag());
        }
        return response;
    }

    // Internal Request Execution Implementation
    private ODataResponse executeRequestSingle(ODataRequestParamSingle req) throws ODataException {
        // Created before the lock, so the finally below can call fini on it even when
        // prepareRequestSingle throws.
        RequestSingle lOData = new RequestSingle();

        Response lODataResponse = null;
        ODataResponseSingle resp = null;

        offlineStore.readLock().lock();
        try {
            prepareRequestSingle(req, lOData);

            lODataResponse = offlineStore.executeRequest(lOData);
            // The lower-layer response is converted before the finally closes it, so the returned
            // object is fully built by then.
            resp = ODataOfflineRequestConverter.convertResponse(lODataResponse, this.metadata, offlineStore.getServiceRoot());
            return resp;
        } catch (OfflineStoreException ose) {
            throw ODataOfflineException.createWithOfflineStoreException(ose);
        } finally {
            // Nested finally: the response is closed first, and the inner finally guarantees the
            // unlock and fini happen even if close throws.
            try {
                if (lODataResponse != null) {
                    lODataResponse.close();
                }
            } finally {
                offlineStore.readLock().unlock();
                lOData.fini();
            }
        }
    }

    // Internal Request Execution Implementation
    private ODataResponse executeRequestBatch(ODataRequestParamBatch req) throws ODataException {

        // Read before the null check and outside the lock; it is used only to convert the item
        // responses later.
        final String serviceRoot = offlineStore.getServiceRoot();
        if (req == null) {
            throw ODataOfflineException.createWithCode(ErrorCode.SHIM_MISSING_REQUEST);
        }
        final RequestBatch lOData = new RequestBatch();
        ODataResponseBatchDefaultImpl resp = null;
        offlineStore.readLock().lock();
        try {
            // Batch items keep their order: a single request becomes a query operation, a change
            // set becomes a change set with one operation per element, and anything else aborts
            // the whole batch with INVALID_BATCH_OBJECT.
            for (int i = 0; i < req.size(); i++) {
                final ODataRequestBatchItem r = req.get(i);
                if (r instanceof ODataRequestParamSingle) {
                    final RequestSingle q = lOData.createQueryOperation();
                    prepareRequestSingle((ODataRequestParamSingle) r, q);
                } else if (r instanceof ODataRequestChangeSet) {
                    final ODataRequestChangeSet cs = (ODataRequestChangeSet) r;
                    final ChangeSet chs = lOData.createChangeSet();
                    for (int j = 0; j < cs.size(); j++) {
                        final ODataRequestParamSingle q = cs.get(j);
                        // Since cs.get already returns the single request type, this check only
                        // rejects null elements, which raise INVALID_CHANGESET_OBJECT.
                        if (!(q instanceof ODataRequestParamSingle)) {
                            throw ODataOfflineException.createWithCode(ErrorCode.INVALID_CHANGESET_OBJECT);
                        }
                        final RequestSingle op = chs.createOperation();
                        prepareRequestSingle(q, op);
                    }
                } else {
                    throw ODataOfflineException.createWithCode(ErrorCode.INVALID_BATCH_OBJECT);
                }
            }

            // Add headers to the batch
            final Map<String, String> headers = req.getCustomHeaders();
            // Batch-level headers are set one by one, and the first header the lower layer rejects
            // aborts the batch; the error holder is released in every case.
            if (headers != null) {
                final LODataError error = new LODataError();
                try {
                    for (final Map.Entry<String, String> headerEntry : headers.entrySet()) {
                        lOData.setHeader(headerEntry.getKey(), headerEntry.getValue(), error);
                        if (!error.isOK()) {
                            throw ODataOfflineException.createWithError(error);
                        }
                    }
                } finally {
                    error.fini();
                }
            }

            // Runs under the read lock taken above, which is released only in the outer finally.
            final ResponseBatch lODataResponse = offlineStore.exectueBatchRequest(lOData);
            try {
                // Error
                if (lODataResponse.getError() != null) {
                    // A batch-level error aborts conversion; the inner finally still closes the
                    // response before the exception leaves.
                    throw ODataOfflineException.createWithError(lODataResponse.getError());
                }
                // Convert the batch response items
                final List<ODataResponseBatchItem> result = new LinkedList<ODataResponseBatchItem>();
                // Results follow the order of the response items: SINGLE items become single
                // responses, CHANGESET items become change-set responses holding their converted
                // responses in order.
                for (ResponseBatchItem it : lODataResponse.getItems()) {
                    switch (it.getBatchItemType()) {
                        case SINGLE: {
                            final ODataResponseSingle qResult = ODataOfflineRequestConverter.convertResponse(it.getResponse(), this.metadata, serviceRoot);
                            result.add(qResult);
                            break;
                        }
                        case CHANGESET: {
                            final List<ODataResponseSingle> lchs = new LinkedList<ODataResponseSingle>();
                            for (Response r : it.getChangeSetResponse().getResponses()) {
                                final ODataResponseSingle qResult = ODataOfflineRequestConverter.convertResponse(r, this.metadata, serviceRoot);
                                lchs.add(qResult);
                            }
                            final ODataResponseChangeSetDefaultImpl cs =
                                    new ODataResponseChangeSetDefaultImpl(lchs);
                            result.add(cs);
                            break;
                        }
                        // Item types other than SINGLE and CHANGESET are left out of the result
                        // list.
                        default:
                    }
                }
                final HashMap<ODataResponse.Headers, String> responseHeaders =
                        new HashMap<ODataResponse.Headers, String>();
                // The batch's own status code becomes the Code header; individual item codes stay
                // inside the converted item responses.
                responseHeaders.put(ODataResponse.Headers.Code, String.valueOf(lODataResponse.getStatusCode()));
                resp = new ODataResponseBatchDefaultImpl(result, responseHeaders, req.getCustomTag());
            } finally {
                if (lODataResponse != null) {
                    lODataResponse.close();
                }
            }
        } catch (OfflineStoreException ose) {
            throw ODataOfflineException.createWithOfflineStoreException(ose);
        } finally {
            // Releases the lock and then frees the batch request, on success and on every failure
            // path.
            offlineStore.readLock().unlock();
            lOData.fini();
        }
        return resp;
    }


    /**
     * Turns one public request into a lower-layer request: validate mode and payload, initialise
     * by mode, then copy custom headers, Content-ID, custom tag, the ETag as If-Match, and the
     * upload category from the options. A null request raises SHIM_MISSING_REQUEST and a null mode
     * REQUEST_MODE_MISSING.
     */
    private void prepareRequestSingle(
            final ODataRequestParamSingle req,
            final RequestSingle lODataRequest) throws ODataException {
        if (req == null) {
            throw ODataOfflineException.createWithCode(ErrorCode.SHIM_MISSING_REQUEST);
        }
        if (req.getMode() == null) {
            throw ODataOfflineException.createWithCode(ErrorCode.REQUEST_MODE_MISSING);
        }
        switch (req.getMode()) {
            case Read: {
                ODataOfflineRequestConverter.convertReadRequest(req, lODataRequest);
                break;
            }
            case Create:
            case Update:
            case Patch: {
                // Create, Update and Patch need a payload, and its runtime type picks the
                // converter: entity, link or upload media. Any other payload type raises
                // INVALID_PAYLOAD_TYPE.
                final ODataPayload payload = req.getPayload();
                if (payload == null) {
                    throw ODataOfflineException.createWithCode(ErrorCode.MISSING_PAYLOAD);
                }
                if (payload instanceof ODataEntity) {
                    ODataOfflineRequestConverter.convertModifyEntityRequest(req, lODataRequest, offlineStore);
                } else if (payload instanceof ODataLink) {
                    ODataOfflineRequestConverter.convertModifyRelationshipRequest(req, lODataRequest);
                } else if (payload instanceof ODataUploadMedia) {
                    ODataOfflineRequestConverter.convertModifyMediaStream(req, lODataRequest, offlineStore);
                } else {
                    throw ODataOfflineException.createWithCode(ErrorCode.INVALID_PAYLOAD_TYPE);
                }
                break;
            }
            case Delete: {
                final ODataPayload payload = req.getPayload();
                // Delete needs no payload; the request is initialised from the resource path
                // alone.
                lODataRequest.init(req.getResourcePath(), Method.DEL);
                // Set etag if payload has etag and no etag has been set.
                if ((payload != null) && (payload instanceof ODataEntity) && (req.getEtag() == null)) {
                    // Writes the entity's etag into the caller's request object, so the change
                    // stays visible on that object after the call and feeds the If-Match header
                    // added below.
                    req.setEtag(((ODataEntity) payload).getEtag());
                }
                break;
            }
            default: {
                throw ODataOfflineException.createWithCode(ErrorCode.REQUEST_MODE_MISSING);
            }
        }

        // Add headers to the request
        final Map<String, String> headers = req.getCustomHeaders();
        if (headers != null) {
            final LODataError error = new LODataError();

            // Checked before any header is copied, so a category header that is blank after
            // trimming, such as three spaces, raises INVALID_STRING_UPLOAD_CATEGORY with no
            // headers set.
            if (headers.containsKey("OfflineOData.UploadCategory") &&
                    headers.get("OfflineOData.UploadCategory").trim().isEmpty()) {
                throw ODataOfflineException.createWithCode(ErrorCode.INVALID_STRING_UPLOAD_CATEGORY);
            }

            try {
                // The first header the lower layer rejects stops the copy with that error; the
                // finally releases the error holder on every path.
                for (final Map.Entry<String, String> headerEntry : headers.entrySet()) {
                    lODataRequest.setHeader(headerEntry.getKey(), headerEntry.getValue(), error);
                    if (!error.isOK()) {
                        throw ODataOfflineException.createWithError(error);
                    }
                }
            } finally {
                error.fini();
            }
        }

        if (req.getContentID() != null) {
            // Set without an error holder, so no failure check follows for this header.
            lODataRequest.setHeader("Content-ID", req.getContentID(), null);
        }

        if (req.getCustomTag() != null) {
            lODataRequest.setCustomTag(req.getCustomTag());
        }
        // Add the ETag as If-Match header
        if (req.getEtag() != null) {
            // Uses the request's etag, which for Delete may just have been filled from the payload
            // entity.
            lODataRequest.setHeader("If-Match", req.getEtag(), null);
        }

        // Add category from the options if not already set as header
        if (headers == null ||
                !headers.containsKey("OfflineOData.UploadCategory")) {
            // The options are consulted only when the headers lack the category, so a header value
            // wins: with header A and option B, only A is sent.
            final Map<String, String> options = req.getOptions();

            if (options != null && options.get("OfflineOData.UploadCategory") != null) {
                // A blank option value is rejected like a blank header, before anything is set on
                // the request.
                if (options.get("OfflineOData.UploadCategory").trim().isEmpty()) {
                    throw ODataOfflineException.createWithCode(ErrorCode.INVALID_STRING_UPLOAD_CATEGORY);
                }

                final LODataError error = new LODataError();
                try {
                    lODataRequest.setHeader("OfflineOData.UploadCategory", options.get("OfflineOData.UploadCategory"), error);

                    if (!error.isOK()) {
                        throw ODataOfflineException.createWithError(error);
                    }
                } finally {
                    error.fini();
                }
            }
        }
    }


    @Override
    public ODataResponseSingle executeFunction(String resourcePath, Map<String, String> options)
            throws ODataException {
        // Throws synchronously, unlike executeRequest, which turns failures into error responses.
        throw ODataOfflineException.createWithCode(ErrorCode.REQUEST_TYPE_NOT_SUPPORTED);
    }

    @Override
    public ODataResponseSingle executeReadEntitySet(String resourcePath, Map<String, String> options)
            throws ODataException {
        // For a single request, executeRequest returns either the converted single response or a
        // single error response, so this cast holds on every path.
        return (ODataResponseSingle) executeRequest(
                commonCreateRead(options, resourcePath));
    }

    @Override
    public ODataResponseSingle executeReadLinkSet(String resourcePath, Map<String, String> options)
            throws ODataException {
        // Same read request as executeReadEntitySet; the resource path alone decides what is read.
        return (ODataResponseSingle) executeRequest(
                commonCreateRead(options, resourcePath));
    }

    @Override
    public ODataResponseSingle executeReadLink(String resourcePath, Map<String, String> options)
            throws ODataException {
        // Same read request as the other executeRead methods; only the resource path differs.
        return (ODataResponseSingle) executeRequest(
                commonCreateRead(options, resourcePath));
    }

    @Override
    public ODataResponseSingle executeReadPropertyPrimitive(String resourcePath,
                                                            Map<String, String> options)
            throws ODataException {
        // Built and executed like every other read; the lower layer decides the payload type from
        // the path.
        return (ODataResponseSingle) executeRequest(
                commonCreateRead(options, resourcePath));
    }

    @Override
    public ODataResponseSingle executeReadPropertyRaw(String resourcePath,
                                                      Map<String, String> options)
            throws ODataException {
        // Built and executed like every other read; the lower layer decides the payload type from
        // the path.
        return (ODataResponseSingle) executeRequest(
                commonCreateRead(options, resourcePath));
    }

    @Override
    public ODataResponseSingle executeReadPropertyComplex(
            String resourcePath,
            Map<String, String> options)
            throws ODataException {
        // Built and executed like every other read; the lower layer decides the payload type from
        // the path.
        return (ODataResponseSingle) executeRequest(
                commonCreateRead(options, resourcePath));
    }

    @Override
    public ODataResponseSingle executeReadEntity(String resourcePath, Map<String, String> options)
            throws ODataException {
        // Built and executed like every other read; the resource path identifies the entity.
        return (ODataResponseSingle) executeRequest(
                commonCreateRead(options, resourcePath));
    }

    @Override
    public ODataResponseSingle executeReadEntity(ODataEntity entity, Map<String, String> options)
            throws ODataException {
        // Uses the entity's read path, not its edit path; a null entity throws a
        // NullPointerException here instead of producing an error response.
        return (ODataResponseSingle) executeRequest(
                commonCreateRead(options, entity.getResourcePath()));
    }


    @Override
    public ODataResponseSingle executeCreateEntity(ODataEntity entity, String resourcePath,
                                                   Map<String, String> options)
            throws ODataException {

        // The options are attached so prepareRequestSingle can take the upload category from them
        // when no header sets it.
        final ODataRequestParamSingleDefaultImpl request = new ODataRequestParamSingleDefaultImpl();
        request.setResourcePath(resourcePath);
        request.setMode(ODataRequestParamSingle.Mode.Create);
        request.setPayload(entity);
        request.setOptions(options);

        return (ODataResponseSingle) executeRequest(request);
    }

    @Override
    public ODataResponseSingle executeUpdateEntity(
            ODataEntity entity,
            Map<String, String> options)
            throws ODataException {

        // Targets the entity's edit path; prepareRequestSingle passes the entity payload to the
        // entity converter.
        final ODataRequestParamSingleDefaultImpl request = new ODataRequestParamSingleDefaultImpl();
        request.setMode(ODataRequestParamSingle.Mode.Update);
        request.setResourcePath(entity.getEditResourcePath());
        request.setPayload(entity);
        request.setOptions(options);

        return (ODataResponseSingle) executeRequest(request);
    }

    @Override
    public ODataResponseSingle executePatchEntity(ODataEntity entity,
                                                  Map<String, String> options)
            throws ODataException {

        // Same as update but in Patch mode, again addressed by the edit path.
        final ODataRequestParamSingleDefaultImpl request = new ODataRequestParamSingleDefaultImpl();
        request.setMode(ODataRequestParamSingle.Mode.Patch);
        request.setResourcePath(entity.getEditResourcePath());
        request.setPayload(entity);
        request.setOptions(options);

        return (ODataResponseSingle) executeRequest(request);
    }

    @Override
    public ODataResponseSingle executeDeleteEntity(String resourcePath, String etag,
                                                   Map<String, String> options)
            throws ODataException {

        // With a null etag and no payload, prepareRequestSingle has nothing to copy, so no
        // If-Match header is sent.
        final ODataRequestParamSingleDefaultImpl request = new ODataRequestParamSingleDefaultImpl();
        request.setEtag(etag);
        request.setMode(ODataRequestParamSingle.Mode.Delete);
        request.setResourcePath(resourcePath);
        request.setPayload(null);
        request.setOptions(options);

        return (ODataResponseSingle) executeRequest(request);
    }

    @Override
    public ODataResponseSingle executeDeleteEntity(ODataEntity entity,
                                                   Map<String, String> options)
            throws ODataException {

        // Takes both the edit path and the etag from the entity, so an entity with an etag always
        // produces an If-Match header.
        return executeDeleteEntity(
                entity.getEditResourcePath(),
                entity.getEtag(),
                options);
    }


    //----------------------------------------------------------------------------------------------------
    // ODataStoreAsync methods
    //----------------------------------------------------------------------------------------------------

    private class ExecuteRequestThread extends Thread {

        /**
         * Shared with the caller, who holds the same object returned by the schedule method and
         * observes the status set here.
         */
        private ODataOfflineRequestExecution exec;
        private ODataRequestParam rparam;
        private ODataRequestListener listener;

        ExecuteRequestThread(ODataOfflineRequestExecution exec,
                             ODataRequestParam rparam,
                             ODataRequestListener listener) {
            this.exec = exec;
            this.rparam = rparam;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Drives the execution: InProgress then requestStarted; after the request, Error plus
            // requestFailed with REQUEST_FAILED_SEE_RESPONSE for a single error response,
            // otherwise Complete plus requestServerResponse; requestFinished comes last on both
            // paths. A batch response always counts as Complete, even when items inside it failed.
            try {
                exec.setStatus(ODataRequestExecution.Status.InProgress);
                if (this.listener != null) {
                    this.listener.requestStarted(exec);
                }
                ODataResponse response = ODataOfflineStore.this.executeRequest(rparam);
                exec.setResponse(response);
                // isBatch is tested first so the cast to a single response only happens for
                // non-batch responses.
                if (!response.isBatch() &&
                        ((ODataResponseSingle) response).getPayloadType() ==
                                ODataPayload.Type.Error) {
                    exec.setStatus(ODataRequestExecution.Status.Error);
                    if (this.listener != null) {
                        this.listener.requestFailed(exec,
                                ODataOfflineException.createWithCode(ErrorCode.REQUEST_FAILED_SEE_RESPONSE));
                    }
                } else {
                    exec.setStatus(ODataRequestExecution.Status.Complete);
                    if (this.listener != null) {
                        this.listener.requestServerResponse(exec);
                    }
                }
            } catch (ODataException e) {
                // Only the status check in executeRequest throws out of it, since every other
                // failure comes back as an error response, so this path means the store was not in
                // a usable state.
                exec.setStatus(ODataRequestExecution.Status.Error);
                if (this.listener != null) {
                    this.listener.requestFailed(exec, e);
                }
            }
            if (this.listener != null) {
                this.listener.requestFinished(exec);
            }
        }
    }

    private class ExecuteMediaDownloadThread extends Thread {

        private ODataOfflineDownloadMediaExecution exec;
        private ODataDownloadMediaListener listener;

        ExecuteMediaDownloadThread(ODataOfflineDownloadMediaExecution exec,
                                   ODataDownloadMediaListener listener) {
            this.exec = exec;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Status goes InProgress, then Success with mediaDownloadServerResponse or Error with
            // mediaDownloadFailed. Both paths then set Complete before mediaDownloadFinished, so a
            // status read after the finished callback is always Complete and Success or Error are
            // visible only in between.
            try {
                exec.setStatus(ODataDownloadMediaExecution.Status.InProgress);
                if (this.listener != null) {
                    this.listener.mediaDownloadStarted(exec);
                }
                ODataDownloadMediaResult response = executeReadStreamRequest(exec.getURL());
                exec.setStatus(ODataDownloadMediaExecution.Status.Success);
                if (this.listener != null) {
                    this.listener.mediaDownloadServerResponse(exec, response);
                }
            } catch (ODataException e) {
                exec.setStatus(ODataDownloadMediaExecution.Status.Error);
                if (this.listener != null) {
                    this.listener.mediaDownloadFailed(exec, e);
                }
            }
            exec.setStatus(ODataDownloadMediaExecution.Status.Complete);
            if (this.listener != null) {
                this.listener.mediaDownloadFinished(exec);
            }
        }
    }

    @Override
    public ODataRequestExecution scheduleRequest(final ODataRequestParam rparam,
                                                 final ODataRequestListener listener) {

        // The execution is returned before the thread has necessarily run, so the caller sees its
        // status change as the thread updates it.
        ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(rparam);
        ExecuteRequestThread thread = new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;
    }


    @Override
    public ODataRequestExecution scheduleReadEntitySet(
            String resourcePath,
            final ODataRequestListener listener,
            Map<String, String> options) {

        // Same read request as the synchronous executeReadEntitySet, run on a new thread; each
        // call starts its own thread with no queue or limit.
        final ODataRequestParamSingleDefaultImpl rparam =
                commonCreateRead(options, resourcePath);

        final ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread = new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;
    }


    @Override
    public ODataRequestExecution scheduleReadEntity(String resourcePath,
                                                    final ODataRequestListener listener,
                                                    Map<String, String> options) {
        // Built like every other read; the request runs on a new thread and its outcome reaches
        // the caller only through the listener and the execution status.
        final ODataRequestParamSingleDefaultImpl rparam =
                commonCreateRead(options, resourcePath);

        final ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread = new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;

    }


    @Override
    public ODataRequestExecution scheduleReadEntity(
            ODataEntity entity,
            final ODataRequestListener listener,
            Map<String, String> options) {

        // The entity's read path is taken on the caller's thread, so a null entity throws here and
        // no thread starts.
        final ODataRequestParamSingleDefaultImpl rparam =
                commonCreateRead(options, entity.getResourcePath());

        final ODataOfflineRequestExecution exec =
                new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread =
                new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;
    }


    @Override
    public ODataRequestExecution scheduleCreateEntity(ODataEntity entity,
                                                      String resourcePath,
                                                      final ODataRequestListener listener,
                                                      Map<String, String> options) {

            // Built like executeCreateEntity, but run on a new thread; the outcome reaches the
            // caller only through the listener and the execution.
            final ODataRequestParamSingleDefaultImpl rparam = new ODataRequestParamSingleDefaultImpl();
            rparam.setResourcePath(resourcePath);
            rparam.setMode(ODataRequestParamSingle.Mode.Create);
            rparam.setPayload(entity);
            rparam.setOptions(options);

            final ODataOfflineRequestExecution exec =
                    new ODataOfflineRequestExecution(rparam);
            final ExecuteRequestThread thread =
                    new ExecuteRequestThread(exec, rparam, listener);
            thread.start();
            return exec;
    }


    @Override
    public ODataRequestExecution scheduleUpdateEntity(ODataEntity entity,
                                                      final ODataRequestListener listener,
                                                      Map<String, String> options) {

        // Built like executeUpdateEntity with the entity's edit path; the entity is read on the
        // caller's thread before the thread starts.
        final ODataRequestParamSingleDefaultImpl rparam = new ODataRequestParamSingleDefaultImpl();
        rparam.setMode(ODataRequestParamSingle.Mode.Update);
        rparam.setResourcePath(entity.getEditResourcePath());
        rparam.setPayload(entity);
        rparam.setOptions(options);

        final ODataOfflineRequestExecution exec =
                new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread =
                new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;
    }


    @Override
    public ODataRequestExecution schedulePatchEntity(ODataEntity entity,
                                                     final ODataRequestListener listener,
                                                     Map<String, String> options) {

        // Built like executePatchEntity with the entity's edit path, then run on a new thread.
        final ODataRequestParamSingleDefaultImpl rparam = new ODataRequestParamSingleDefaultImpl();
        rparam.setMode(ODataRequestParamSingle.Mode.Patch);
        rparam.setResourcePath(entity.getEditResourcePath());
        rparam.setPayload(entity);
        rparam.setOptions(options);

        final ODataOfflineRequestExecution exec =
                new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread =
                new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;
    }


    @Override
    public ODataRequestExecution scheduleDeleteEntity(ODataEntity entity,
                                                      final ODataRequestListener listener,
                                                      Map<String, String> options) {

        final ODataRequestParamSingleDefaultImpl rparam = new ODataRequestParamSingleDefaultImpl();
        // Etag and edit path come from the entity on the caller's thread; with no payload, this
        // etag is the only source of the If-Match header.
        rparam.setEtag(entity.getEtag());
        rparam.setMode(ODataRequestParamSingle.Mode.Delete);
        rparam.setResourcePath(entity.getEditResourcePath());
        rparam.setPayload(null);
        rparam.setOptions(options);

        final ODataOfflineRequestExecution exec =
                new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread =
                new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;
    }


    @Override
    public ODataRequestExecution scheduleDeleteEntity(String resourcePath,
                                                      String etag,
                                                      final ODataRequestListener listener,
                                                      Map<String, String> options) {

        final ODataRequestParamSingleDefaultImpl rparam = new ODataRequestParamSingleDefaultImpl();
        // A null etag means no If-Match header is sent for this delete.
        rparam.setEtag(etag);
        rparam.setMode(ODataRequestParamSingle.Mode.Delete);
        rparam.setResourcePath(resourcePath);
        rparam.setPayload(null);
        rparam.setOptions(options);

        final ODataOfflineRequestExecution exec =
                new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread =
                new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;
    }


    @Override
    public ODataRequestExecution scheduleReadLinkSet(String resourcePath,
                                                     final ODataRequestListener listener,
                                                     Map<String, String> options) {

        // Same read request as executeReadLinkSet, run on a new thread.
        final ODataRequestParamSingleDefaultImpl rparam =
                commonCreateRead(options, resourcePath);

        final ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread = new ExecuteRequestThread(exec, rparam, listener);
        thread.start();

        return exec;
    }


    @Override
    public ODataRequestExecution scheduleReadPropertyPrimitive(String resourcePath,
                                                               final ODataRequestListener listener,
                                                               Map<String, String> options) {

        // Same read request as executeReadPropertyPrimitive, run on a new thread.
        final ODataRequestParamSingleDefaultImpl rparam =
                commonCreateRead(options, resourcePath);

        final ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread = new ExecuteRequestThread(exec, rparam, listener);
        thread.start();

        return exec;
    }


    @Override
    public ODataRequestExecution scheduleReadPropertyComplex(String resourcePath,
                                                             final ODataRequestListener listener,
                                                             Map<String, String> options) {

        // Same read request as executeReadPropertyComplex, run on a new thread.
        final ODataRequestParamSingleDefaultImpl rparam =
                commonCreateRead(options, resourcePath);

        final ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread = new ExecuteRequestThread(exec, rparam, listener);
        thread.start();

        return exec;
    }


    @Override
    public ODataRequestExecution scheduleReadPropertyRaw(String resourcePath,
                                                         final ODataRequestListener listener,
                                                         Map<String, String> options) {

        // Same read request as executeReadPropertyRaw, run on a new thread.
        final ODataRequestParamSingleDefaultImpl rparam =
                commonCreateRead(options, resourcePath);

        final ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread = new ExecuteRequestThread(exec, rparam, listener);
        thread.start();
        return exec;
    }


    @Override
    public ODataRequestExecution scheduleReadLink(
            String resourcePath,
            final ODataRequestListener listener,
            Map<String, String> options) {
        // Same read request as executeReadLink, run on a new thread.
        final ODataRequestParamSingleDefaultImpl rparam =
                commonCreateRead(options, resourcePath);

        final ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(rparam);
        final ExecuteRequestThread thread = new ExecuteRequestThread(exec, rparam, listener);
        thread.start();

        return exec;
    }


    @Override
    public ODataRequestExecution scheduleFunction(String resourcePath,
                                                  final ODataRequestListener listener,
                                                  Map<String, String> options) {
        // Function not supported
        listener.requestFailed(null, ODataOfflineException.createWithCode(ErrorCode.REQUEST_TYPE_NOT_SUPPORTED));
        // No thread is started: the failure is reported synchronously on the caller's thread with
        // a null execution, and null is returned, so the listener must be non-null and must accept
        // a null execution.
        return null;
    }


    @Override
    public ODataDownloadMediaExecution scheduleMediaDownload(URL resourcePathURL,
                                                             final ODataDownloadMediaListener listener) {
        // The returned execution is shared with the thread, which sets its status from InProgress
        // through to Complete.
        ODataOfflineDownloadMediaExecution exec = new ODataOfflineDownloadMediaExecution(resourcePathURL);
        ExecuteMediaDownloadThread thread = new ExecuteMediaDownloadThread(exec, listener);
        thread.start();

        return exec;
    }

    @Override
    public void executeMediaDownload(URL resourcePathURL,
                                     ODataDownloadMediaSyncListener longListener)
            throws ODataException {
        // Checked before any read, so no stream is opened when there is nowhere to deliver it.
        if (longListener == null) {
            throw ODataOfflineException.createWithCode(ErrorCode.ANDROID_STREAM_LISTENER_MISSING);
        }
        // Runs on the calling thread; if the read throws, the exception propagates and the
        // listener is not called.
        longListener.mediaDownloadServerResponse(executeReadStreamRequest(resourcePathURL));
    }

}
