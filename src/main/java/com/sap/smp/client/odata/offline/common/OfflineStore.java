/*
 * Wraps a native offline OData store for Android. A static block loads the JNI library, static
 * methods handle process-wide init and shutdown and the deletion of a store's database, and each
 * instance owns one native Store handle. openStoreWithListener builds a StoreInfo from the
 * options, opens the native store under the write lock, caches the metadata document and service
 * root, and only then sets the open flag. Most later operations take the read lock, require open
 * and not closed, call the native store with an LODataError out-parameter and turn a failed error
 * into an OfflineStoreException. Open, flush, refresh and send pass extra stream parameters built
 * from the system proxy, the cached auth parameters and the native library location, and retry
 * once with freshly fetched auth parameters when the error is an auth-retry error.
 */
package com.sap.smp.client.odata.offline.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreOpenListener.OfflineStoreNotification;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreOpenListener.OfflineStoreState;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.LODataLogListener;
import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.LODataStoreListener;
import com.sap.smp.client.odata.offline.lodata.LODataSyncProgressListener;
import com.sap.smp.client.odata.offline.lodata.Manager;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.ProgressState;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseType;
import com.sap.smp.client.odata.offline.lodata.Store;
import com.sap.smp.client.odata.offline.lodata.StoreInfo;
import com.sap.smp.client.odata.offline.lodata.StoreNotification;
import com.sap.smp.client.odata.offline.lodata.StoreState;
import com.sap.smp.client.odata.offline.lodata.StreamWriter;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * OfflineStore object is created for the given input store options and can be
 * used to perform various functions like open, download request, flush request
 * and cancel, by providing a listener interface implementation for
 * notifications of the current activity.
 */
public class OfflineStore {

    /**
     * Used by removeStore and setupStoreWithOptions when the options give a null or empty store
     * name. The database file is then localstore.udb inside the store path, which is the name
     * localStoreExists looks for.
     */
    private static final String DEFAULT_STORE_NAME = "localstore";

    static {
        // Runs once, when the class is first initialized, so the native library is loaded before
        // any Manager call, including the Manager.createStore in the store field initializer.
        load();
    }

    /**
     * Logs and swallows any Exception raised while loading. System.loadLibrary reports a missing
     * library with UnsatisfiedLinkError, which is an Error and not an Exception, so that case is
     * not caught here and propagates out of class initialization.
     */
    private static void load() {
        Log.d("shim", "loading shared libraries");

        try {
            System.getProperty("java.vm.name").indexOf("Dalvik");
            System.loadLibrary("odataofflinejni");
        } catch (Exception e) {
            // Log.d takes only strings, so the stack trace is printed into a StringWriter first
            // and logged as one message.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.d("shim", sw.toString());
        }

        Log.d("shim", "loaded shared libraries");
    }

    /**
     * <p>
     * Initializes the global state of the Offline Engine component.
     * </p>
     * <p>
     * Calls to {@code globalInit} and {@link #globalFini()} must be matched as follows:
     * </p>
     *
     * <pre>
     * boolean shutdown = false;
     *
     * try
     * {
     *     try
     *     {
     *         globalInit();
     *
     *         // Perform the application's processing...
     *     }
     *     catch (Throwable t)
     *     {
     *         // Handle unexpected exception...
     *     }
     *     finally
     *     {
     *         globalFini();
     *         shutdown = true;
     *     }
     * }
     * finally
     * {
     *     assert shutdown == true;
     * }
     * </pre>
     */
    public static void globalInit() {
        Log.d("shim", "calling Manager.Init()");
        // The log lines bracket the native call, so if only the first one appears in the log, the
        // call did not return.
        Manager.init();
        Log.d("shim", "returned from Manager.Init()");
    }

    /**
     * <p>
     * Shuts down the global state of the Offline Engine component.
     * </p>
     *
     * @see #globalInit()
     */
    public static void globalFini() {
        Log.d("shim", "calling Manager.Fini()");
        Manager.fini();
        Log.d("shim", "returned from Manager.Fini()");
    }

    /**
     * Get version of the shared library being used.
     * 
     * @return version of the underlying library in use
     */
    public static String libraryVersion() {
        // Static, so it needs neither an instance nor an open store. openStoreWithListener logs
        // this value at INFO before it opens.
        return Manager.getLibraryVersion();
    }

    /**
     * Delete the store associated with the parameters specified in the options
     * parameter. Use this if an instance of the store has been opened
     * previously. The created database will be deleted.
     * 
     * @param options
     *            {@link OfflineStoreOptions}
     * @throws OfflineStoreException
     */
    public static void removeStore(Context appContext, OfflineStoreOptions options) throws OfflineStoreException {
        // Both native helper objects are created before the try, so the finally releases them with
        // fini on every path, including the early throws for missing options or a missing context.
        LODataError error = new LODataError();
        StoreInfo storeInfo = new StoreInfo();
        try {
            // Gives the logger the app context on this static path, which can run without any
            // OfflineStore having been constructed.
            OfflineStoreLogger.setContext(appContext);
            
            if (options == null) {
                throw OfflineStoreException.createWithCode(ErrorCode.SHIM_STORE_OPTIONS_NOT_PROVIDED);
            }

            // Uses the same name and path defaults as setupStoreWithOptions, so removeStore
            // targets the database that an open with the same options would use. The two must be
            // changed together.
            String storeName = DEFAULT_STORE_NAME;
            if (options.storeName != null && !options.storeName.isEmpty()) {
                storeName = options.storeName;
            }

            String storePath;
            if (options.storePath != null && !options.storePath.isEmpty()) {
                storePath = options.storePath;
            } else {
                // A context is needed only when no explicit path is given, because the default
                // path is the app's files directory.
                if (appContext == null) {
                    throw OfflineStoreException.createWithCode(ErrorCode.ANDROID_CONTEXT_NOT_PROVIDED);
                }
                
                storePath = appContext.getFilesDir().toString();
            }
            storeInfo.setStoreName(storeName);
            storeInfo.setStorePath(storePath);

            // dropStore reports failure through the error object rather than by throwing, so the
            // isOK check is what turns a failed drop into an exception.
            Manager.dropStore(storeInfo, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            error.fini();
            storeInfo.fini();
        }
    }

    /**
     * Cached metadata document. It is filled during a successful open or lazily by getMetadata.
     * The refresh progress adapter resets it to null on UPGRADE_SCHEMA, so the next getMetadata
     * fetches it again.
     */
    private String metadataStr = null;
    /**
     * Stays null until an open succeeds, when it is copied from the native store.
     */
    private String serviceRoot = null;
    /**
     * Taken from the options on each open attempt. The retry paths use it: an auth-retry error is
     * retried only when it is non-null.
     */
    private HttpConversationManager conversationManager;
    /**
     * Fetches auth stream parameters from authURL for getAuthParams. It is created in
     * openStoreWithListener and released by finalize.
     */
    private OfflineStoreHttpConversation conversation;
    /**
     * Set to true only at the end of a successful open. Together with closed it gives each
     * instance a single lifecycle: not open, then open, then closed. checkOfflineStoreStatus
     * requires open to be true and closed to be false.
     */
    private AtomicBoolean open = new AtomicBoolean();
    /**
     * Set by closeStore with compareAndSet. Nothing in this class sets it back to false, so a
     * closed instance can never be reopened.
     */
    private AtomicBoolean closed = new AtomicBoolean();
    /**
     * Bit set of StoreNotification values that LODataStoreListenerImpl ORs in during the native
     * open. The finally of openStoreWithListener tests it to report pending refresh or flush.
     * Nothing in this class clears it.
     */
    private int notifications = 0;
    private String authURL;
    /**
     * An empty string means the auth parameters have not been fetched. getAuthParams fills it when
     * it is empty or null, or when a fetch is forced. forceReauthentication resets it to empty.
     * Its value is appended to the extra stream parameters of every network call.
     */
    private String authStreamParms = "";
    /**
     * Optional application callback. LODataRequestErrorListenerImpl reads it on each failure, so
     * setting it after open still takes effect.
     */
    private LODataRequestErrorListener requestErrorListener;
    /**
     * May be null. It is needed for the default store path and is passed to
     * OfflineStoreE2ETrace.startTrace.
     */
    private Context context;

    /**
     * Native library directory found by the constructor. It is passed to the native store as a
     * stream parameter. It stays null when the constructor gets no context, and the parameter is
     * then omitted.
     */
    private String _stream_library_location = null;

    /**
     * {@link ReentrantReadWriteLock} object used in avoiding torn-down during an
     * operation.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    /**
     * Created by field initialization, which relies on the static block having loaded the native
     * library. openStoreWithListener replaces it with a fresh handle before its auth retry, and
     * finalize releases it with fini.
     */
    private Store store = Manager.createStore();

    /**
     * Public so code outside this class can hold off a concurrent open. Most operations here take
     * this lock in shared mode, while openStoreWithListener takes the exclusive side for the whole
     * native open and metadata fetch.
     */
    public ReentrantReadWriteLock.ReadLock readLock() {
        return rwl.readLock();
    }
    /**
     * Private. In this class only openStoreWithListener takes it, so that no read-locked operation
     * overlaps a store that is half open.
     */
    private ReentrantReadWriteLock.WriteLock writeLock() {
        return rwl.writeLock();
    }

    /**
     * Creates an object that represents state of a data store.
     * 
     * @param appContext
     *            Application context
     */
    public OfflineStore(Context appContext) {
        // Both flags start false anyway. Setting them states the starting point of the lifecycle:
        // not open and not closed.
        open.set(false);
        closed.set(false);
        this.context = appContext;

        // The logger gets the context even when it is null. removeStore sets it the same way for
        // the static path.
        OfflineStoreLogger.setContext(appContext);
        if (appContext != null) {
            try {
                ApplicationInfo appInfo;
                // Asks the package manager for this app's native library directory. That directory
                // later reaches the native store through getStreamLibraryLocationParms.
                appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_SHARED_LIBRARY_FILES);
                _stream_library_location = appInfo.nativeLibraryDir;
            } catch (NameNotFoundException e) {
                // Fallback when the package lookup fails. For package a.b the path is
                // /data/data/a.b/lib.
                _stream_library_location = "/data/data/" + appContext.getPackageName() + "/lib";
            }
        }
    }

    /**
     * Close connection to the data store. You will need to call
     * <code>openStoreWithListener</code> to allow read/write operations again
     * 
     * @see #openStoreWithListener(OfflineStoreOptions,
     *      AbstractOfflineStoreOpenListener)
     * @throws OfflineStoreException
     */
    public void closeStore() throws OfflineStoreException {
        LODataError error = new LODataError();
        try {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.CLOSING_STORE);
            // compareAndSet makes closing one-shot: of several calls, only the first gets past
            // here, and later calls get STORE_PREVIOUSLY_CLOSED. It succeeds even on a store that
            // was never opened, after which openStoreWithListener refuses with the same code.
            if (closed.compareAndSet(false, true)) {
                open.set(false);
            } else {
                throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
            }

            // No lock is taken, and the flags are already flipped before the native close. A
            // native close error is still thrown, but the instance stays closed.
            if (store != null)
                store.close(error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            error.fini();
        }
    }

    /**
     * Create a stream writer for the named stream properties
     * 
     * @param streamParams
     * @return StreamWriter instance
     * @throws OfflineStoreException
     *             if the store is not open
     */
    public StreamWriter createStreamWriter(RequestSingle streamParams) throws OfflineStoreException {
        LODataError error = new LODataError();
        StreamWriter stream = null;
        // The lock is taken before the try, so the finally never unlocks a lock that was not
        // acquired. The returned writer is not covered by the lock once this method returns.
        readLock().lock();

        try {
            checkOfflineStoreStatus();
            stream = store.createStreamWriter(streamParams, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
            return stream;
        } finally {
            readLock().unlock();
            error.fini();
        }
    }

    /**
     * Grab the Edm from this store
     * 
     * @return Edm object
     * @throws OfflineStoreException
     */
    public Edm getEdm() throws OfflineStoreException {
        readLock().lock();
        try {
            // Unlike the other getters, no error object is involved. Whatever the native store
            // returns is passed straight back.
            checkOfflineStoreStatus();
            return store.getEdm();
        } finally {
            readLock().unlock();
        }
    }

    /**
     * Gets an entity type object given its name
     * 
     * @param name
     * @return entity type
     * @throws OfflineStoreException
     */
    public EntityType getEntityTypeByName(String name) throws OfflineStoreException {
        LODataError error = new LODataError();
        EntityType result = null;
        readLock().lock();

        try {
            checkOfflineStoreStatus();
            // The name is handed to the native lookup unchanged. A failed lookup is reported
            // through the error object and thrown, not returned as null.
            result = store.getEntityTypeByName(name, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
            return result;
        } finally {
            readLock().unlock();
            error.fini();
        }
    }

    /**
     * Provides the name of the entity type corresponding to the supplied URL
     * 
     * @param url
     *            URL of an entity
     * @return String of the entity type
     * @throws OfflineStoreException
     */
    public String determineEntityType(String url) throws OfflineStoreException {
        LODataError error = new LODataError();
        EntitySet eset = null;

        readLock().lock();
        try {
            checkOfflineStoreStatus();

            // The URL is resolved to an entity set by the native store. determineEntitySet does
            // the same lookup and differs only in which name it returns.
            eset = store.getEntitySetFromURL(url, error);

            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }

            // The set's entity type supplies the name. The entity set itself is not released here.
            return eset.getEntityType().getName();
        } finally {
            readLock().unlock();
            error.fini();
        }

    }

    /**
     * Provides the name of the entity set corresponding to the supplied URL
     * 
     * @param url
     *            URL of an entity
     * @return String of the entity set
     * @throws OfflineStoreException
     */
    public String determineEntitySet(String url) throws OfflineStoreException {
        LODataError error = new LODataError();
        EntitySet eset = null;

        readLock().lock();
        try {
            checkOfflineStoreStatus();

            eset = store.getEntitySetFromURL(url, error);

            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }

            return eset.getName();
        } finally {
            readLock().unlock();
            error.fini();
        }

    }

    /**
     * Provides the OData type corresponding to the supplied URL and OData verb
     * 
     * @param url
     *            URL of an entity
     * @param verb
     * 
     * @return PayloadType of the OData type
     * @throws OfflineStoreException
     */
    public PayloadType determineODataType(String url, Method verb) throws OfflineStoreException {
        LODataError error = new LODataError();
        // The outer try releases the error object after the inner finally has released the lock.
        // Because the lock sits inside the outer try, error.fini still runs when
        // checkOfflineStoreStatus throws.
        try {
            PayloadType ret;
            readLock().lock();
            try {
                checkOfflineStoreStatus();
                ret = store.getPayloadTypeFromURL(url, verb, error);
                if (!error.isOK()) {
                    throw OfflineStoreException.createWithError(error);
                }
            } finally {
                readLock().unlock();
            }
            return ret;
        } finally {
            error.fini();
        }
    }

    /**
     * Execute a batch of request against the offline store
     * 
     * @param batchRequest
     * @return ResponseBatch - instance of the result of the batch execution
     * @throws OfflineStoreException
     */
    public ResponseBatch exectueBatchRequest(RequestBatch batchRequest) throws OfflineStoreException {
        ResponseBatch batchResp = null;
        readLock().lock();

        try {
            checkOfflineStoreStatus();
            // The null check comes after the status check, so a closed store reports
            // STORE_NOT_OPEN even for a null batch. Native errors inside the batch are not
            // converted, and the caller inspects the ResponseBatch.
            if (batchRequest == null)
                throw OfflineStoreException.createWithCode(ErrorCode.SHIM_MISSING_REQUEST);
            batchResp = store.executeBatchRequest(batchRequest);
            return batchResp;
        } finally {
            readLock().unlock();
        }
    }

    /**
     * Execute a read stream request against the offline store
     * 
     * @param mediaStreamURL
     * @return OfflineStoreMediaStream - instance used to read the stream
     * @throws OfflineStoreException
     */
    public OfflineStoreMediaStream executeReadStreamRequest(URL mediaStreamURL) throws OfflineStoreException {
        RequestSingle req = new RequestSingle();
        Response resp = null;
        readLock().lock();
        try {
            checkOfflineStoreStatus();

            // A null URL throws NullPointerException here. That is inside the try, so the lock is
            // still released and the request still finished.
            req.init(mediaStreamURL.toString(), Method.GET);
            resp = store.executeRequest(req);

            // An ERR response becomes an exception built from its own error, which is read before
            // the finally closes the response. Any other type that is not a media stream becomes
            // WRONG_METHOD_FOR_STREAM_READ.
            if (resp.getResponseType() == ResponseType.ERR) {
                throw OfflineStoreException.createWithError(resp.getError());
            }

            if (resp.getResponseType() != ResponseType.MEDIA_STREAM) {
                throw OfflineStoreException.createWithCode(ErrorCode.WRONG_METHOD_FOR_STREAM_READ);
            }

            switch (resp.getResponseType()) {
                case MEDIA_STREAM:
                    // Ownership of the media stream response passes to OfflineStoreMediaStream.
                    // The finally deliberately skips closing it.
                    return new OfflineStoreMediaStream(resp);
                default:
                    throw OfflineStoreException.createWithCode(ErrorCode.WRONG_METHOD_FOR_STREAM_READ);
            }
        } finally {
            try {
                // Closes every response that is not a media stream, including ERR responses whose
                // error has already been turned into the exception.
                if ((resp != null) && (resp.getResponseType() != ResponseType.MEDIA_STREAM)) {
                    resp.close();
                }
            } finally {
                // The nested finally unlocks and finishes the request even if resp.close throws.
                readLock().unlock();
                req.fini();
            }
        }
    }

    /**
     * Execute a request against the offline store in which the entire response
     * is returned as a response object
     * 
     * @param subRequest
     * @return Response
     * @throws OfflineStoreException
     */
    public Response executeRequest(RequestSingle subRequest) throws OfflineStoreException {
        // Taken before the try, so the finally always has a held lock to release.
        readLock().lock();
        Response response = null;

        try {
            checkOfflineStoreStatus();
            response = store.executeRequest(subRequest);
            // ERR responses are only logged, not thrown. The caller receives every response,
            // checks its type and owns closing it.
            if (response.getResponseType() == ResponseType.ERR) {
                OfflineStoreLogger.log(ClientLogLevel.ERROR, response.getError().getReason());
            }
        } finally {
            readLock().unlock();
        }

        return response;
    }

    /**
     * Flush the offline store's request queue and call back to the listener
     * 
     * @param listener
     * @throws OfflineStoreException
     */
    public void flushQueuedRequestsWithListener(final AbstractOfflineStoreFlushListener listener)
            throws OfflineStoreException {
        // Passes null categories. flushQueuedRequests then skips logging them and hands null to
        // the native flush.
        flushQueuedRequestsWithListener(listener, null);
    }

    /**
     * Flush the offline store's request queue and call back to the listener
     * @param listener
     * @param uploadCategories
     * @throws OfflineStoreException
     */
    public void flushQueuedRequestsWithListener(final AbstractOfflineStoreFlushListener listener, String[] uploadCategories)
            throws OfflineStoreException {
        try {
            LODataSyncProgressListener progressListener = null;
            // Listener callbacks arrive in this order: Started, progress updates through the
            // adapter (the last is a DONE status from flushQueuedRequests), then Succeeded or
            // Failed, and always Finished. With a null listener, no adapter is built and no
            // callbacks are made.
            if (listener != null) {
                listener.offlineStoreFlushStarted(this);
                progressListener = new LODataSyncProgressListener() {

                    @Override
                    public void updateSyncProgress(ProgressStatus progressStatus) {
                        listener.offlineStoreProgressUpdate(OfflineStore.this, progressStatus);
                    }
                };
            }
            flushQueuedRequests(progressListener, uploadCategories);
            if (listener != null) {
                listener.offlineStoreFlushSucceeded(OfflineStore.this);
            }
        } catch (OfflineStoreException e) {
            if (listener != null) {
                listener.offlineStoreFlushFailed(OfflineStore.this, e);
            }
            throw e;
        } finally {
            if (listener != null) {
                listener.offlineStoreFlushFinished(OfflineStore.this);
            }
        }
    }

    /**
     * Cancel any pending downloads/refresh of data into this store
     * 
     * @throws OfflineStoreException
     */
    public void cancelDownload() throws OfflineStoreException {
        LODataError error = new LODataError();
        try {
            // Unlike most operations, it takes no lock and checks only the closed flag. It can
            // therefore run while openStoreWithListener holds the write lock and before the open
            // flag is set.
            if (closed.get() == true) {
                throw OfflineStoreException.createWithCode(ErrorCode.STORE_NOT_OPEN);
            }
            store.cancelDownload(error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            error.fini();
        }
    }

    /**
     * Cancel any pending upload to the OData server from this store
     * 
     * @throws OfflineStoreException
     */
    public void cancelFlush() throws OfflineStoreException {
        LODataError error = new LODataError();
        // Takes the read lock like flushQueuedRequests does. Read locks are shared, so a cancel
        // from another thread is not blocked by a flush in progress.
        readLock().lock();

        try {
            checkOfflineStoreStatus();
            store.cancelFlush(error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            readLock().unlock();
            error.fini();
        }
    }

    /**
     * Send the store to the server
     * 
     * @throws OfflineStoreException
     */
    public void sendStore() throws OfflineStoreException {
        // A null password selects the unencrypted send in SynchronousSendStore.
        SynchronousSendStore(null);
    }

    /**
     * Send the store to the server, encrypted with the given password
     * 
     * @param keystorePassword
     * @throws OfflineStoreException
     */
    public void sendEncryptedStore(String keystorePassword) throws OfflineStoreException {
        // The password is passed through unchanged to the native sendStore.
        SynchronousSendStore(keystorePassword);
    }

    /**
     * Clears the cached authentication parameters so that they are requested
     * again on the next communication with the server.
     */
    public void forceReauthentication() {
        // Uses the same monitor as getAuthParams and the body of openStoreWithListener, so
        // clearing cannot interleave with a fetch. The next getAuthParams(false) sees an empty
        // string and fetches again.
        synchronized (this) {
            readLock().lock();
            try {
                authStreamParms = "";
            } finally {
                readLock().unlock();
            }
        }
    }

    public String getMetadata() throws OfflineStoreException {
        // Fetches /$metadata only when nothing is cached. There is no lock or status check here,
        // and the cache is set only when the response is not ERR.
        if (metadataStr == null) {
            Response ret = null;
            RequestSingle mreq = null;
            try {
                mreq = new RequestSingle();
                mreq.init("/$metadata", Method.GET);
                ret = store.executeRequest(mreq);
                if (ret.getResponseType() == ResponseType.ERR) {
                    throw OfflineStoreException.createWithError(ret.getError());
                } else {
                    metadataStr = ret.getMetadataDocument();
                }
            } finally {
                // Both native objects are released whether the fetch succeeded or threw.
                if (ret != null)
                    ret.close();
                if (mreq != null)
                    mreq.fini();
            }
        }

        return metadataStr;
    }

    public boolean getRequestQueueIsEmpty() throws OfflineStoreException {
        LODataError error = new LODataError();
        boolean result = true;
        readLock().lock();

        try {
            checkOfflineStoreStatus();
            // The queue state comes from the native store. A failure is thrown rather than
            // reported as empty.
            result = store.getRequestQueueIsEmpty(error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
            return result;
        } finally {
            readLock().unlock();
            error.fini();
        }
    }

    public String getServiceRoot() {
        // Null until an open succeeds.
        return serviceRoot;
    }

    /**
     * Open creates a representation of the desired store.
     * 
     * @param options
     * @param listener
     * @throws OfflineStoreException
     */
    public void openStoreWithListener(OfflineStoreOptions options, final AbstractOfflineStoreOpenListener listener) throws OfflineStoreException {
        LODataError error = new LODataError();
        StoreInfo storeInfo = new StoreInfo();
        OfflineStoreLogger.log(ClientLogLevel.INFO, "Version: " + OfflineStore.libraryVersion());
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.OPENING_STORE);

        // This throw happens before the try, so a null options argument produces none of the
        // listener's failure or finished callbacks.
        if (options == null) {
            throw OfflineStoreException.createWithCode(ErrorCode.SHIM_STORE_OPTIONS_NOT_PROVIDED);
        }

        try {
            // Serializes opens with getAuthParams and forceReauthentication. A second concurrent
            // open waits here and then fails with STORE_ALREADY_OPEN.
            synchronized (this) {
                if (open.get()) {
                    throw OfflineStoreException.createWithCode(ErrorCode.STORE_ALREADY_OPEN);
                } else if (closed.get()) {
                    throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
                }

                // Also normalizes options.urlSuffix in place. authURL below depends on that, so it
                // must be built after this call.
                setupStoreWithOptions(options, storeInfo);

                conversationManager = options.conversationManager;
                conversation = new OfflineStoreHttpConversation(conversationManager);

                String protocol = options.enableHTTPS ? "https" : "http";
                // The port is inserted as the string from the options, and the suffix is already
                // normalized, so there is never a doubled or missing slash before the servlet
                // path.
                authURL = String.format("%s://%s:%s%s%s", protocol, options.host, options.port, options.urlSuffix, "/MobiLink/ServletAsync");

                // Auth parameters are fetched before the first attempt only when no local database
                // file exists yet. An existing store opens without fetching them first; they are
                // fetched later on an auth-retry error or by the next flush, refresh or send.
                if (!localStoreExists(storeInfo)) {
                    getAuthParams(false);
                }
                // Started before the write lock and ended in the inner finally, so every attempt,
                // including a retry, falls inside one trace.
                OfflineStoreE2ETrace e2eTrace = OfflineStoreE2ETrace.startTrace(context); 
                boolean forceAuth = false;
                try {
                    // Held for the native open and the metadata fetch. The open flag is set only
                    // after release, so read-locked operations that waited here still fail the
                    // status check until the flag is set.
                    writeLock().lock();
                    // Runs at most twice. A second pass happens only after an auth retry, and
                    // forceAuth then rules out a third.
                    for (;;) {
                        // Segments are concatenated in a fixed order, and each non-empty one ends
                        // with a semicolon. For example, a proxy p:3128, no auth and library dir
                        // /x give proxy_host=p;proxy_port=3128; plus the trace headers plus
                        // _stream_library_location=/x;.
                        String extraStreamParms = getSystemProxyStreamParms() + e2eTrace.getTraceHeaders() + authStreamParms + getStreamLibraryLocationParms();
                        
                        store.open(storeInfo, extraStreamParms, null, new LODataRequestErrorListenerImpl(this), new LODataStoreListenerImpl(this, listener), new LODataLogListenerImpl(), null, error);

                        // Checked before the error, because closeStore takes neither this monitor
                        // nor the lock and can run during the native open. The state is then
                        // reported as Closed and the method returns without throwing, while the
                        // outer finally still sends OpenFinished.
                        if (closed.get()) {
                            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.STORE_STATE_CLOSED);
                            if (listener != null) {
                                listener.offlineStoreStateChanged(this, OfflineStoreState.Closed);
                            }
                            return;
                        } else if (!error.isOK()) {
                            // The failed native store is closed before deciding between retry and
                            // throw.
                            store.close(null);
                            OfflineStoreException oe = OfflineStoreException.createWithError(error);
                            // An auth-retry error is retried once, and only when a conversation
                            // manager was supplied. Any other failure, or a second auth failure,
                            // is thrown.
                            if (oe.isAuthRetryException() && !forceAuth && conversationManager != null) {
                                // Takes the read lock while this thread holds the write lock.
                                // ReentrantReadWriteLock allows a writer to acquire the read lock,
                                // and the monitor is reentrant.
                                getAuthParams(true);
                                error.clear();
                                forceAuth = true;
                                // The handle from the failed attempt is released and replaced, so
                                // the retry opens on a fresh native store.
                                store.fini(null);
                                store = Manager.createStore();
                                continue;
                            } else {
                                // Marks the trace failed before the exception leaves. endTrace
                                // still runs in the inner finally.
                                e2eTrace.requestFailed();
                                throw oe;
                            }
                        } else {
                            // The metadata is fetched while the write lock is still held. An ERR
                            // response throws out of the loop before open is set, and the listener
                            // gets OpenFailed.
                            RequestSingle mreq = null;
                            Response ret = null;
                            try {                                
                                mreq = new RequestSingle();
                                mreq.init("/$metadata", Method.GET);
                                ret = store.executeRequest(mreq);
                                if (ret.getResponseType() == ResponseType.ERR) {
                                    throw OfflineStoreException.createWithError(ret.getError());
                                }                                        
                                metadataStr = ret.getMetadataDocument();
                             } finally {
                                 if (ret != null)
                                     ret.close();
                                 if (mreq != null)
                                     mreq.fini();
                             }

                            serviceRoot = store.getServiceRoot();
                        }
                        // Reached only after a successful open with metadata. The failure paths
                        // either continue or throw.
                        break;
                    }
                } finally {                
                    writeLock().unlock();
                    e2eTrace.endTrace("Open");
                }

                // Set only after the lock is released and the trace has ended.
                open.set(true);

                // The closed check covers a closeStore that ran after the native open returned.
                if (listener != null && open.get() && !closed.get()) {
                    listener.offlineStoreStateChanged(this, OfflineStoreState.Open);
                }
            }
        } catch (OfflineStoreException e) {
            // The listener hears OpenFailed before the exception is rethrown to the caller.
            if (listener != null) {
                listener.offlineStoreOpenFailed(this, e);
            }
            throw e;
        } finally {
            // This finally runs on success, on failure and on the early return after a close: it
            // releases the helpers, reports pending work, then sends a DONE progress and
            // OpenFinished.
            error.fini();
            storeInfo.fini();

            // Bits collected through storeNotification during the native open. For example,
            // PENDING_REFRESH followed by PENDING_FLUSH sets both bits, and both warnings and both
            // notifications follow.
            if ((notifications & StoreNotification.PENDING_REFRESH.getValue()) != 0) {
                OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.HAS_PENDING_DOWNLOAD);
                if (listener != null) {
                    listener.offlineStoreNotification(this, OfflineStoreNotification.PendingRefresh);
                }
            }

            if ((notifications & StoreNotification.PENDING_FLUSH.getValue()) != 0) {
                OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.HAS_PENDING_UPLOAD);
                if (listener != null) {
                    listener.offlineStoreNotification(this, OfflineStoreNotification.PendingFlush);
                }
            }

            if (listener != null) {
                // A synthetic DONE status with zero counts, so the listener's progress always ends
                // before OpenFinished.
                listener.offlineStoreProgressUpdate(this, new ProgressStatus(ProgressState.DONE, 0, 0, 0));
                listener.offlineStoreOpenFinished(this);
            }
        }
    }

    /**
     * Initialize the store with data from the given URL.
     * 
     * @param url
     *            String endpoint of a OData service
     * @param listener
     * @throws OfflineStoreException
     */
    public void refreshWithListener(String url, final AbstractOfflineStoreRefreshListener listener) throws OfflineStoreException {
        try {
            LODataSyncProgressListener progressListener = null;
            // Same callback order as the flush: Started, progress, Succeeded or Failed, then
            // Finished.
            if (listener != null) {
                listener.offlineStoreRefreshStarted(this);
                progressListener = new LODataSyncProgressListener() {

                    @Override
                    public void updateSyncProgress(ProgressStatus progressStatus) {
                        // A schema upgrade makes the cached metadata stale, so it is dropped and
                        // getMetadata fetches again. The reset happens only in this adapter, which
                        // exists only when a listener is passed.
                        if (progressStatus.getProgressState() == ProgressState.UPGRADE_SCHEMA) {
                            metadataStr = null;
                        }
                        listener.offlineStoreProgressUpdate(OfflineStore.this, progressStatus);
                    }
                };
            }
            refresh(url, progressListener);
            if (listener != null) {
                listener.offlineStoreRefreshSucceeded(this);
            }
        } catch (OfflineStoreException e) {
            if (listener != null) {
                listener.offlineStoreRefreshFailed(this, e);
            }
            throw e;
        } finally {
            if (listener != null) {
                listener.offlineStoreRefreshFinished(this);
            }
        }
    }

    public void registerStreamRequest(String url, String name) throws OfflineStoreException {
        // Logged before the lock and status check, so the attempt is logged even when the store is
        // not open.
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.REGISTERING_STREAM_REQUEST, url, name);
        LODataError error = new LODataError();
        readLock().lock();

        try {
            checkOfflineStoreStatus();
            store.registerStreamRequest(url, name, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            readLock().unlock();
            error.fini();
        }
    }

    public void setRequestErrorListener(LODataRequestErrorListener listener) {
        // A plain field write with no lock. It is read on each request failure.
        requestErrorListener = listener;
    }

    public void unregisterStreamRequest(String url) throws OfflineStoreException {
        // Like registerStreamRequest: logged first, then locked, checked and converted.
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.UNREGISTERING_STREAM_REQUEST, url);
        LODataError error = new LODataError();
        readLock().lock();

        try {
            checkOfflineStoreStatus();
            store.unregisterStreamRequest(url, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            readLock().unlock();
            error.fini();
        }
    }

    /**
     * Bridges native store events during open to the public open listener. It translates states,
     * collects notification bits into the owning store and forwards progress.
     */
    private final static class LODataStoreListenerImpl implements LODataStoreListener {
        private final OfflineStore offlineStore;
        private AbstractOfflineStoreOpenListener storeOpenListener;

        private LODataStoreListenerImpl(OfflineStore offlineStore, AbstractOfflineStoreOpenListener listener) {
            this.offlineStore = offlineStore;
            this.storeOpenListener = listener;
        }

        public void storeStateChanged(StoreState state) {
            MessageCode code = MessageCode.STORE_STATE_OPENING;
            OfflineStoreState openState = OfflineStoreState.Closed;
            boolean notifyState = false;
            
            // With no listener, states are neither translated nor logged.
            if (storeOpenListener != null) {
                switch (state) {
                    case OPENING:
                        code = MessageCode.STORE_STATE_OPENING;
                        openState = OfflineStoreState.Opening;
                        notifyState = true;
                        break;
                    case INITIALIZING:
                        code = MessageCode.STORE_STATE_INITIALIZING;
                        openState = OfflineStoreState.Initializing;
                        notifyState = true;
                        break;
                    // Both native states map to Populating, while FILE_DOWNLOADING maps to
                    // Downloading.
                    case INITIAL_COMMUNICATION:
                    case DOWNLOADING:
                        code = MessageCode.STORE_STATE_INITIAL_COMMUNICATION;
                        openState = OfflineStoreState.Populating;
                        notifyState = true;
                        break;
                    case FILE_DOWNLOADING:
                        code = MessageCode.STORE_STATE_DOWNLOADING;
                        openState = OfflineStoreState.Downloading;
                        notifyState = true;
                        break;
                    case SENDING_STORE:
                        code = MessageCode.STORE_STATE_SENDING;
                        openState = OfflineStoreState.SendingStore;
                        notifyState = true;
                        break;
                    // OPEN, CLOSED and ERR are logged but not forwarded, because
                    // openStoreWithListener reports Open and Closed itself.
                    case OPEN:
                        code = MessageCode.STORE_STATE_OPEN;
                        openState = OfflineStoreState.Open;
                        break;
                    case CLOSED:
                        code = MessageCode.STORE_STATE_CLOSED;
                        openState = OfflineStoreState.Closed;
                        break;
                    case ERR:
                        code = MessageCode.STORE_STATE_ERROR;
                        openState = OfflineStoreState.Closed;
                        break;
                    // Any state not listed is logged and treated as an error.
                    default:
                        code = MessageCode.STORE_STATE_ERROR;
                        openState = OfflineStoreState.Closed;
                        break;
                }
    
                OfflineStoreLogger.log(ClientLogLevel.INFO, code);
                if (notifyState)
                    storeOpenListener.offlineStoreStateChanged(offlineStore, openState);
            }
        }
    
        public void storeNotification(StoreNotification notification) {
            // An OR rather than an assignment, so several notifications during one open all
            // survive until the finally of openStoreWithListener reads them.
            offlineStore.notifications |= notification.getValue();
        }
    
        public void updateSyncProgress(ProgressStatus progressStatus) {
            // Forwards native progress during open. Refresh and flush use their own adapters
            // instead.
            if (storeOpenListener != null) {
                storeOpenListener.offlineStoreProgressUpdate(offlineStore, progressStatus);
            }
        }
    }

    /**
     * Registered anew for each open attempt. It forwards native modify-request failures to the
     * application's listener, if one is set.
     */
    private final static class LODataRequestErrorListenerImpl implements LODataRequestErrorListener {
        private final OfflineStore offlineStore;

        public LODataRequestErrorListenerImpl(OfflineStore offlineStore) {
            this.offlineStore = offlineStore;
        }

        public void requestFailed(ModifyRequestFailure failure) {
            OfflineStoreException.createWithRequestFailure(failure);
            // The field is read at the time of the failure, so a listener set after open is still
            // used.
            if (offlineStore.requestErrorListener != null) {
                offlineStore.requestErrorListener.requestFailed(failure);
            }
        }
    }

    /**
     * Lets the native side query the current log threshold and send its messages back through
     * OfflineStoreLogger. It maps between two enums that share a name.
     */
    private final static class LODataLogListenerImpl implements LODataLogListener {
        public com.sap.smp.client.odata.offline.lodata.ClientLogLevel getClientLogLevel() {
            // Each level maps one to one. NONE and any value not listed both map to NONE.
            switch (OfflineStoreLogger.getClientLogLevel()) {
                case ALL:
                    return com.sap.smp.client.odata.offline.lodata.ClientLogLevel.ALL;
                case DEBUG:
                    return com.sap.smp.client.odata.offline.lodata.ClientLogLevel.DEBUG;
                case INFO:
                    return com.sap.smp.client.odata.offline.lodata.ClientLogLevel.INFO;
                case WARNING:
                    return com.sap.smp.client.odata.offline.lodata.ClientLogLevel.WARNING;
                case ERROR:
                    return com.sap.smp.client.odata.offline.lodata.ClientLogLevel.ERROR;
                case FATAL:
                    return com.sap.smp.client.odata.offline.lodata.ClientLogLevel.FATAL;
                case NONE:
                default:    
                    return com.sap.smp.client.odata.offline.lodata.ClientLogLevel.NONE;
            }
        }
        
        public void log(com.sap.smp.client.odata.offline.lodata.ClientLogLevel level, String message) {
            // The reverse mapping, with the same NONE fallback for values not listed.
            switch (level) {
                case ALL:
                    OfflineStoreLogger.log(ClientLogLevel.ALL, message);
                    break;
                case DEBUG:
                    OfflineStoreLogger.log(ClientLogLevel.DEBUG, message);
                    break;
                case INFO:
                    OfflineStoreLogger.log(ClientLogLevel.INFO, message);
                    break;
                case WARNING:
                    OfflineStoreLogger.log(ClientLogLevel.WARNING, message);
                    break;
                case ERROR:
                    OfflineStoreLogger.log(ClientLogLevel.ERROR, message);
                    break;
                case FATAL:
                    OfflineStoreLogger.log(ClientLogLevel.FATAL, message);
                    break;
                case NONE:
                default:    
                    OfflineStoreLogger.log(ClientLogLevel.NONE, message);
                    break;
            }
        }
    }
    

    
    // methods not meant to be exposed to the public

    protected void finalize() {
        // A store not yet closed is closed here, and its exception is swallowed, because finalize
        // cannot usefully report it. Even a never-opened store goes through closeStore and its
        // native close.
        if (!closed.get()) {
            try {
                closeStore();
            } catch (OfflineStoreException e) {
            }
        }

        // Released after the close and set to null, so a second pass does not release it again.
        if (conversation != null) {
            conversation.fini();
            conversation = null;
        }

        if (store != null) {
            store.fini(null);
        }
    }

    /**
     * Flush the offline store's request queue
     * 
     * @param listener
     * @throws OfflineStoreException
     */
    private void flushQueuedRequests(LODataSyncProgressListener listener, String[] uploadCategories) throws OfflineStoreException {
        // Null categories are not logged and are passed to the native flush unchanged.
        if (uploadCategories != null)
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.UPLOAD_CATEGORIES, Arrays.toString(uploadCategories));
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.UPLOADING_QUEUED_REQUESTS);
        
        OfflineStoreE2ETrace e2eTrace = OfflineStoreE2ETrace.startTrace(context);
        boolean forceAuth = false;
        LODataError error = new LODataError();
        // Held across all attempts. Read locks are shared, so this does not block other
        // read-locked operations, only openStoreWithListener.
        readLock().lock();
        
        try {
            for (;;) {
                // The status is rechecked on each attempt, so a close between attempts stops the
                // retry.
                checkOfflineStoreStatus();
                // Fetches only when nothing is cached. After a forced fetch, the next pass reuses
                // the new value.
                getAuthParams(false);
                String extraStreamParms = getSystemProxyStreamParms() + e2eTrace.getTraceHeaders() + authStreamParms + getStreamLibraryLocationParms();
                store.flushQueuedRequests(extraStreamParms, null, error, listener, uploadCategories);
                if (!error.isOK()) {
                    OfflineStoreException oe = OfflineStoreException.createWithError(error);
                    // One retry, only for an auth-retry error with a conversation manager.
                    // Otherwise the trace is marked failed and the exception thrown.
                    if (oe.isAuthRetryException() && !forceAuth && conversationManager != null) {
                        getAuthParams(true);
                        error.clear();
                        forceAuth = true;
                    } else {
                        e2eTrace.requestFailed();
                        throw oe;
                    }
                } else 
                    break;
            }
        } finally {
            // The unlock comes first, then a DONE status to the progress listener on success or
            // failure, then release of the error. endTrace sits in its own finally so it runs even
            // if those steps throw.
            try {
            readLock().unlock();
            if (listener != null) {
                listener.updateSyncProgress(new ProgressStatus(ProgressState.DONE, 0, 0, 0));
            }
            error.fini();
            } finally {
                e2eTrace.endTrace("Flush");
            }
        }
        // Reached only on success. A throw from the loop skips this log.
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.FINISHED_UPLOAD);
    }

    /**
     * Uses the same monitor as forceReauthentication and the open body. Callers reach it only
     * after openStoreWithListener has created the conversation: open calls it after building it,
     * and the others call checkOfflineStoreStatus first.
     */
    private void getAuthParams(boolean forceRequest) throws OfflineStoreException {
        synchronized (this) {
            readLock().lock();
            try {
                if (closed.get() == true) {
                    throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
                }

                // With forceRequest false, a cached value is reused. With true, it is always
                // refetched, which is how the retry paths replace parameters the server rejected.
                if (forceRequest || authStreamParms == null || authStreamParms.length() == 0) {
                    authStreamParms = conversation.getAuthStreamParams(authURL);
                }
            } finally {
                readLock().unlock();
            }

        }
    }

    /**
     * For directory /x the result is _stream_library_location=/x;. Without a directory, it is
     * empty, so the concatenations in callers stay well formed.
     */
    private String getStreamLibraryLocationParms() {
        String result = "";

        if (_stream_library_location != null) {
            result = "_stream_library_location=" + _stream_library_location + ";";
        }

        return result;
    }

    /**
     * Looks up proxy values if already set by the operating system for this
     * application and provides them to the underlying library
     * 
     * @return String used to update the stream parameters provided to the
     *         underlying library
     */
    private String getSystemProxyStreamParms() {
        String ret = "";

        // Proxies are looked up for authURL, so they match the server the store talks to.
        ProxySelector defaultSelector = ProxySelector.getDefault();
        for (java.net.Proxy p : defaultSelector.select(URI.create(authURL))) {
            // The first entry decides the result. NO_PROXY gives an empty string, and the first
            // proxy with a socket address gives host and port. For example, a proxy at p:3128
            // yields proxy_host=p;proxy_port=3128;.
            if (p == Proxy.NO_PROXY)
                return ret;
            SocketAddress a = p.address();
            if (a instanceof InetSocketAddress) {
                InetSocketAddress s = (InetSocketAddress) a;
                // getHostName can perform a reverse lookup when the address was created from an
                // IP.
                ret = String.format("proxy_host=%s;proxy_port=%d;", s.getHostName(), s.getPort());
                return ret;
            }
        }

        return ret;
    }

    /**
     * For example, path /files and name localstore give /files/localstore.udb.
     */
    private boolean localStoreExists(StoreInfo storeInfo) {
        // the local store exists once its .udb file has been created
        String filename = storeInfo.getStorePath() + File.separator + storeInfo.getStoreName() + ".udb";
        File file = new File(filename);
        return file.exists();
    }

    /**
     * The raw value decides which message is logged, while displayValue is what is printed, which
     * lets the encryption key show as *** instead of its value.
     */
    private void logOption(String name, String value, String displayValue) {
        if (value != null) {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_STORE_OPTION, name, displayValue);
        } else {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_STORE_OPTION_NOT_SET, name);
        }
    }
    
    private void logOption(String name, String value) {
        logOption(name, value, value);
    }

    private void refresh(String url, LODataSyncProgressListener listener) throws OfflineStoreException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.DOWNLOADING_STORE);
        
        OfflineStoreE2ETrace e2eTrace = OfflineStoreE2ETrace.startTrace(context);
        boolean forceAuth = false;
        LODataError error = new LODataError();
        readLock().lock();
        
        try {
            for (;;) {
                checkOfflineStoreStatus();
                getAuthParams(false);
                String extraStreamParms = getSystemProxyStreamParms() + e2eTrace.getTraceHeaders() + authStreamParms + getStreamLibraryLocationParms();
                store.refresh(url, extraStreamParms, null, error, listener);
                if (!error.isOK()) {
                    OfflineStoreException oe = OfflineStoreException.createWithError(error);
                    if (oe.isAuthRetryException() && !forceAuth && conversationManager != null) {
                        getAuthParams(true);
                        error.clear();
                        forceAuth = true;
                    } else {
                        e2eTrace.requestFailed();
                        throw oe;
                    }
                } else 
                    break;
            }
        } finally {
            try {
            readLock().unlock();
            if (listener != null) {
                listener.updateSyncProgress(new ProgressStatus(ProgressState.DONE, 0, 0, 0));
            }
            error.fini();
            } finally {
                e2eTrace.endTrace("Refresh");
            }
        }
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.FINISHED_DOWNLOADING_STORE);
    }

    private void setupStoreWithOptions(OfflineStoreOptions options, StoreInfo storeInfo) throws OfflineStoreException {
        // A missing conversation manager is only a warning. The open can still proceed, but
        // auth-retry errors are then never retried.
        if (options.conversationManager == null) {
            OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.SHIM_CONV_MANAGER_NOT_PROVIDED);
        }
        
        if (options.storeEncryptionKey == null || options.storeEncryptionKey.isEmpty()) {
            OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.ENCRYPT_KEY_NOT_PROVIDED);
        }

        // The same defaulting as removeStore, so both resolve the same database for the same
        // options.
        String storeName = DEFAULT_STORE_NAME;
        if (options.storeName != null && !options.storeName.isEmpty()) {
            storeName = options.storeName;
        }

        String storePath;
        if (options.storePath != null && !options.storePath.isEmpty()) {
            storePath = options.storePath;
        } else {
            if (context == null) {
                throw OfflineStoreException.createWithCode(ErrorCode.ANDROID_CONTEXT_NOT_PROVIDED);
            }
            storePath = context.getFilesDir().toString();
        }

        logOption("serviceRoot", options.serviceRoot);
        logOption("storeName", options.storeName);
        logOption("storePath", options.storePath);
        // The key is masked, while every other option is logged as given.
        logOption("storeEncryptionKey", options.storeEncryptionKey, "***");
        logOption("host", options.host);
        logOption("port", options.port);
        logOption("urlSuffix", options.urlSuffix);
        logOption("extraStreamParms", options.extraStreamParms);
        logOption("enableRepeatableRequests", options.enableRepeatableRequests?"true":"false");
        logOption("enableHTTPS", options.enableHTTPS?"true":"false");
        logOption("pageSize", String.valueOf(options.pageSize));
        logOption("serverSupportsBind", options.serverSupportsBind?"true":"false");
        logOption("enableIndividualErrorArchiveDeletion", 
                    (options.enableIndividualErrorArchiveDeletion ? "true" : "false"));
        for (DefiningRequest query : options.getDefiningRequests()) {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_DEFINING_QUERY, query.getName(), query.getURL(), String.valueOf(query.getRetrieveStreams()));
        }
        
        for (String header : options.customHeaders.keySet()) {
            String value = options.customHeaders.get(header);
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_CUSTOM_HEADER, header, value);
        }
        
        for (String key : options.customCookies.keySet()) {
            String value = options.customCookies.get(key);
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_CUSTOM_COOKIE, key, value);
        }
               
        // Nullable string options are copied only when set. The remaining fields below are always
        // set.
        if (options.serviceRoot != null) {
            storeInfo.setServiceRoot(options.serviceRoot);
        }
        if (options.storeEncryptionKey != null) {
            storeInfo.setStoreEncryptionKey(options.storeEncryptionKey);
        }
        if (options.host != null) {
            storeInfo.setHost(options.host);
        }
        if (options.urlSuffix != null) {
            storeInfo.setURLSuffix(options.urlSuffix);
        }
        if (options.extraStreamParms != null) {
            storeInfo.setExtraStreamParms(options.extraStreamParms);
        }

        storeInfo.setStoreName(storeName);
        storeInfo.setStorePath(storePath);
        // The port string is parsed here. A null or non-numeric value throws an unchecked
        // NumberFormatException, which escapes the open without an OpenFailed callback, although
        // OpenFinished still follows.
        storeInfo.setPort(Integer.parseInt(options.port));
        storeInfo.setEnableHttps(options.enableHTTPS);
        storeInfo.setEnableRepeatableRequests(options.enableRepeatableRequests);
        storeInfo.setPageSize(options.pageSize);
        storeInfo.setServerSupportsBind(options.serverSupportsBind);
        storeInfo.setEnableIndividualErrorArchiveDeletion(options.enableIndividualErrorArchiveDeletion);
        
        // One error object is shared by all additions. The first failing addition throws, and the
        // finally releases the object.
        LODataError error = new LODataError();
        
        try {
            // Each defining request is passed with its name, URL and stream flag. The same list
            // was logged above.
            for (DefiningRequest query : options.getDefiningRequests()) {
                storeInfo.addDefiningRequest(query.getName(), query.getURL(), query.getRetrieveStreams(), error);
                if (!error.isOK()) {
                    throw OfflineStoreException.createWithError(error);
                }
            }

            for (String header : options.customHeaders.keySet()) {
                String value = options.customHeaders.get(header);
                storeInfo.addCustomHeader(header, value, error);
                if (!error.isOK()) {
                    throw OfflineStoreException.createWithError(error);
                }
            }

            for (String key : options.customCookies.keySet()) {
                String value = options.customCookies.get(key);
                storeInfo.addCustomCookie(key, value, error);
                if (!error.isOK()) {
                    throw OfflineStoreException.createWithError(error);
                }
            }
        } finally {
            error.fini();
        }
        //
        // clean up URL suffix -
        // the suffix gets a leading / and loses a trailing /
        //
        if (options.urlSuffix == null || "/".equals(options.urlSuffix)) {
            // Null or a single slash becomes empty. An empty suffix stays empty because the next
            // branch needs a length greater than zero.
            options.urlSuffix = "";
        }
        else if (options.urlSuffix.length()>0) {
            // Only one trailing slash is removed, and a leading one is added. For example, mob/
            // becomes /mob, /mob is unchanged, and mob// becomes /mob/. StoreInfo already received
            // the suffix as given, so only authURL sees the normalized form.
            if (options.urlSuffix.endsWith("/")) {
                options.urlSuffix = options.urlSuffix.substring(0, options.urlSuffix.length()-1);
            }
            if (!options.urlSuffix.startsWith("/")) {
                options.urlSuffix = "/" + options.urlSuffix;
            }
        }          
    }

    /**
     * Follows the same lock, status check and one-time auth retry as flush and refresh. It uses no
     * end-to-end trace, so its extra stream parameters carry no trace headers.
     */
    private void SynchronousSendStore(String keystorePassword) throws OfflineStoreException {
        LODataError error = new LODataError();
        boolean forceAuth = false;
        readLock().lock();
        
        try {
            for (;;) {
                checkOfflineStoreStatus();
                getAuthParams(false);            
                String extraStreamParms = getSystemProxyStreamParms() + authStreamParms + getStreamLibraryLocationParms();
                // A null keystorePassword comes from sendStore, and a non-null one from
                // sendEncryptedStore.
                store.sendStore(extraStreamParms, error, null, keystorePassword);
                if (!error.isOK()) {
                    OfflineStoreException oe = OfflineStoreException.createWithError(error);
                    if (oe.isAuthRetryException() && !forceAuth && conversationManager != null) {
                        getAuthParams(true);
                        error.clear();
                        forceAuth = true;
                    } else {
                        throw oe;
                    }
                } else 
                    break;
            }
        } finally {
            readLock().unlock();
            error.fini();
        }
    }

    /**
     * Checks if the store is open.
     * @throws OfflineStoreException thrown if the store is not open.
     */
    public void checkOfflineStoreStatus() throws OfflineStoreException {
        // Both flags are required: open must have been set by a successful open, and closed must
        // still be false.
        if ((closed.get() == true) || (open.get() != true)) {
            throw OfflineStoreException.createWithCode(ErrorCode.STORE_NOT_OPEN);
        }
    }
}
