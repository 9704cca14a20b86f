/*
 * Connects Cordova plugin calls to an offline OData store. Refresh, flush and request work is
 * handed to the Cordova thread pool. Single and batch request parameters are turned into the
 * store's native request objects, executed while the store's read lock is held, and converted to
 * results by ResponseWriter. Two nested converter classes go in opposite directions: one maps
 * client entities and property values into native typed values, the other maps the store's Edm
 * model back into client metadata objects. The static cordova field must be set through init
 * before any schedule method runs, because each of the three schedule methods dereferences it.
 */
package com.sap.mp.cordova.plugins.odata;

import android.util.Log;

import com.sap.smp.client.odata.ODataDuration;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataGuid;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.metadata.impl.ODataMetaComplexTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityContainerDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntitySetDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetadataDefaultImpl;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreFlushListener;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreRefreshListener;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.common.OfflineStore;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreMediaStream;
import com.sap.smp.client.odata.offline.lodata.ArenaAllocator;
import com.sap.smp.client.odata.offline.lodata.ChangeSet;
import com.sap.smp.client.odata.offline.lodata.ComplexType;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeInstance;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntityContainer;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.Multiplicity;
import com.sap.smp.client.odata.offline.lodata.Namespace;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.StreamWriter;
import com.sap.smp.client.odata.offline.lodata.StructuralType;
import com.sap.smp.client.odata.offline.lodata.TypeInstance;
import com.sap.smp.client.odata.offline.lodata.Value;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.InputStreamEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Holds only static members and is never instantiated. Native objects taken from the store
 * (requests, responses, errors) are released in finally blocks, so each code path, including a
 * failing one, frees them.
 */
@SuppressWarnings({"unused", "unchecked"})
class OfflineStoreHelper {
    private static final String LOG_TAG = "OfflineStoreHelper";
    // Stays null until init is called. scheduleRefresh, scheduleFlush and scheduleRequest all call
    // getThreadPool on it.
    private static CordovaInterface cordova = null;
    
    // Private so that callers use the static entry points only.
    private OfflineStoreHelper() {
    }
    
    // Replaces the shared interface used by every later schedule call. Work that was already
    // submitted keeps the pool it was given.
    static void init(CordovaInterface cordovaInterface) {
        cordova = cordovaInterface;
    }
    
    // Returns at once after queuing the refresh on a pool thread. Only an OfflineStoreException
    // thrown directly by refreshWithListener is handled here. It goes to the listener's failure
    // callback, or to the log when no listener was given. Success and asynchronous failures are
    // reported by the store through the listener.
    static void scheduleRefresh(final OfflineStore store, final String topicId, final AbstractOfflineStoreRefreshListener listener) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    store.refreshWithListener(topicId, listener);
                } catch (OfflineStoreException e) {
                    if (listener != null) {
                        listener.offlineStoreRefreshFailed(store, e);
                    } else {
                        Log.e(LOG_TAG, "scheduleRefresh with exception " + e.getLocalizedMessage());
                    }
                }
            }
        };
        
        // No waiting or result is returned to the caller. Completion is visible only through the
        // listener.
        cordova.getThreadPool().execute(run);
    }

    // Mirrors scheduleRefresh for flushing queued requests. The tags varargs are forwarded as
    // given, so calling with no tags passes an empty array to the store.
    static void scheduleFlush(final OfflineStore store, final AbstractOfflineStoreFlushListener listener, final String... tags) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    store.flushQueuedRequestsWithListener(listener, tags);
                } catch (OfflineStoreException e) {
                    if (listener != null) {
                        listener.offlineStoreFlushFailed(store, e);
                    } else {
                        Log.e(LOG_TAG, "scheduleFlush with exception " + e.getLocalizedMessage());
                    }
                }
            }
        };
        
        cordova.getThreadPool().execute(run);
    }

    // Runs executeRequest on a pool thread and always replies with status OK. Store, JSON and
    // encoding failures are already folded into an error result by executeRequestSingle and
    // executeRequestBatch, so the JavaScript side has to inspect the returned JSON to tell success
    // from failure.
    static void scheduleRequest(final ODataStoreContext context, final ODataRequestParam param, final CallbackContext callbackContext) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                ODataRequestResult result = executeRequest(context, param);
                // toJSONObject is evaluated on the pool thread, so the callback receives a
                // finished object.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result.toJSONObject());
                callbackContext.sendPluginResult(pluginResult);
            }
        };
        
        cordova.getThreadPool().execute(run);
    }

    // Dispatch is by runtime type only. Anything that is not an ODataRequestParamSingle is cast to
    // ODataRequestParamBatch and handled as a batch.
    static ODataRequestResult executeRequest(ODataStoreContext context, ODataRequestParam param) {
        if (param instanceof ODataRequestParamSingle) {
            return executeRequestSingle(context, (ODataRequestParamSingle)param);
        }
        else {
            return executeRequestBatch(context, (ODataRequestParamBatch)param);
        }
    }
    
    // Reads the media stream at relativeUri and attaches it to the caller's HttpResponse instead
    // of returning a result object. The stream is not closed here, because the response entity
    // reads from it later. Store errors propagate as OfflineStoreException.
    static void executeReadStreamRequest(ODataStoreContext context, URL relativeUri, HttpResponse response)
        throws OfflineStoreException
    {
        HashMap<String, String> headersMap = new HashMap<String, String>();
        
        OfflineStore store = context.getStore();
        OfflineStoreMediaStream stream = store.executeReadStreamRequest(relativeUri);

        // No length is passed, so the entity reports an unknown content length and is read until
        // the stream ends.
        InputStreamEntity entity = new InputStreamEntity(stream);
        // The Content-Type header comes from the stream, so the caller's response carries the
        // stored media type.
        response.setHeader("Content-Type", stream.getContentType());
        response.setEntity(entity);
    }

    // Builds, runs and serializes a single request entirely under the store's read lock, so the
    // response is written before it is closed. The three checked exception types each become an
    // error result carrying the exception message. Any other exception propagates, but only after
    // the cleanup below.
    private static ODataRequestResult executeRequestSingle(ODataStoreContext context, ODataRequestParamSingle param) {
        ODataRequestResult requestResult = null;
        
        OfflineStore store = context.getStore();
        // Created before the lock is taken. The innermost finally always calls fini on it, even
        // when preparation fails part-way.
        RequestSingle requestShim = new RequestSingle();
        Response response = null;
        
        // Locked outside the try, so the finally block unlocks only a lock that was actually
        // acquired.
        store.readLock().lock();
        try {
            // Checked before the request is filled. A failing check ends in the
            // OfflineStoreException catch and becomes an error result.
            store.checkOfflineStoreStatus();
            prepareRequestSingle(store, param, requestShim);
            response = store.executeRequest(requestShim);
            // The response must still be open here. It is closed only in the finally block below.
            requestResult = ResponseWriter.writeResponseSingle(response, context);
        }
        catch (OfflineStoreException e) {
            requestResult = ResponseWriter.writeErrorResponse(e.getMessage());
        }
        catch (JSONException e) {
            requestResult = ResponseWriter.writeErrorResponse(e.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            requestResult = ResponseWriter.writeErrorResponse(e.getMessage());
        }
        finally {
            // Nested finally blocks fix the cleanup order: close the response, release the lock,
            // then finalize the request. The unlock and fini still run if close throws, and
            // response stays null when execution failed, which skips the close.
            try {
                if (response != null) {
                    response.close();
                }
            }
            finally {
                store.readLock().unlock();
                requestShim.fini();
            }
        }
        
        return requestResult;
    }

    // Same lock, catch and cleanup pattern as executeRequestSingle, applied to a batch. The
    // original param is passed to writeResponseBatch together with the native batch response.
    private static ODataRequestResult executeRequestBatch(ODataStoreContext context, ODataRequestParamBatch param) {
        ODataRequestResult requestResult = null;

        OfflineStore store = context.getStore();
        RequestBatch requestShim = new RequestBatch();
        ResponseBatch response = null;
        
        store.readLock().lock();
        try {
            store.checkOfflineStoreStatus();
            prepareRequestBatch(store, param, requestShim);
            response = store.exectueBatchRequest(requestShim);
            // Serialization happens while the lock is still held and before the batch response is
            // closed.
            requestResult = ResponseWriter.writeResponseBatch(param, response, context);
        }
        catch (OfflineStoreException e) {
            requestResult = ResponseWriter.writeErrorResponse(e.getMessage());
        }
        catch (JSONException e) {
            requestResult = ResponseWriter.writeErrorResponse(e.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            requestResult = ResponseWriter.writeErrorResponse(e.getMessage());
        }
        finally {
            // Cleanup order matches the single case: close, unlock, fini, with the last two
            // guaranteed even if close throws.
            try {
                if (response != null) {
                    response.close();
                }
            }
            finally {
                store.readLock().unlock();
                requestShim.fini();
            }
        }

        return requestResult;
    }

    // Asks the store to classify resourcePath for the HTTP method derived from mode, then maps the
    // native PayloadType to the client's payload enum. Example: mode Create becomes POST. A path
    // the store classifies as COMPLEX_TYPE_PROPERTY comes back as Property.
    static ODataPayload.Type determineODataType(OfflineStore store, String resourcePath, ODataRequestParamSingle.Mode mode)
        throws OfflineStoreException
    {
        PayloadType type = store.determineODataType(resourcePath, ODataRequestConverter.convertModeToMethod(mode));
        switch (type) {
            case EMPTY:
                return ODataPayload.Type.None; 
                
            case ENTITY:
                return ODataPayload.Type.Entity; 
                
            case LINK:
                return ODataPayload.Type.Link; 
                
            case COMPLEX_TYPE_PROPERTY:
            // Both kinds of property payload collapse into the single client Property type.
            case ENTITY_TYPE_PROPERTY:
                return ODataPayload.Type.Property; 
                
            case VALUE:
                return ODataPayload.Type.Raw; 
                
            case STREAM:
                return ODataPayload.Type.MediaResource; 
        }
        
        // Reached by any PayloadType not listed in the switch, which is then reported as None.
        return ODataPayload.Type.None;
    }

    // Converts the store's Edm model and raw metadata string into a new ODataMetadata on each
    // call. The read lock covers both reads and the conversion. A conversion exception still
    // releases the lock through the finally block.
    static ODataMetadata getMetadata(OfflineStore store) throws OfflineStoreException {
        ODataMetadata metadata;
        
        store.readLock().lock();
        try {
            metadata = ODataMetadataConverter.convertToODataMetadata(store.getEdm(), store.getMetadata());
        }
        finally {
            store.readLock().unlock();
        }
        
        return metadata;
    }

    // Fills an uninitialized native request from param. The mode branch first initializes the
    // request (resource path and method) and sets its payload. After that come the custom headers,
    // Content-ID, custom tag and If-Match. For Delete, this method may write an etag back into
    // param.
    private static void prepareRequestSingle(OfflineStore store, ODataRequestParamSingle param, RequestSingle request)
        throws OfflineStoreException
    {
        if (param == null) {
            // A null param is rejected with a store error code, so batch items fail the same way
            // as top-level requests.
            throw OfflineStoreException.createWithCode(ErrorCode.SHIM_MISSING_REQUEST);
        }
        
        if (param.getMode() == null) {
            throw OfflineStoreException.createWithCode(ErrorCode.REQUEST_MODE_MISSING);
        }
        
        switch (param.getMode()) {
            case Read:
                ODataRequestConverter.convertReadRequest(param, request);
                break;

            // A Delete needs no payload. When the payload is an entity and param carries no
            // explicit etag, the entity's etag is copied into param. For example, entity etag e1
            // with no param etag ends up sent as If-Match e1.
            case Delete:
                ODataPayload payload = param.getPayload();
                request.init(param.getResourcePath(), Method.DEL);
                if (payload != null && payload instanceof ODataEntity) {
                    if (param.getEtag() == null) {
                        param.setEtag(((ODataEntity)payload).getEtag());
                    }
                }
                break;
                
            // These modes require a payload. Its runtime class picks the converter: an entity, a
            // link, or an uploaded media stream. Each converter initializes the request itself.
            case Create:
            case Update:
            case Patch:
                payload = param.getPayload();
                if (payload == null) {
                    throw OfflineStoreException.createWithCode(ErrorCode.MISSING_PAYLOAD);
                }
                else if (payload instanceof ODataEntity) {
                    ODataRequestConverter.convertModifyEntityRequest(param, request, store);
                }
                else if (payload instanceof ODataLink) {
                    ODataRequestConverter.convertModifyRelationshipRequest(param, request);
                }
                else if (payload instanceof ODataUploadMedia) {
                    ODataRequestConverter.convertModifyMediaStream(param, request, store);
                }
                else {
                    throw OfflineStoreException.createWithCode(ErrorCode.INVALID_PAYLOAD_TYPE);
                }
                break;
                
            // Any mode not listed above is reported with the same code as a missing mode.
            default:
                throw OfflineStoreException.createWithCode(ErrorCode.REQUEST_MODE_MISSING);
        }
        
        // A single LODataError is reused for every header and checked after each setHeader call.
        // The first rejected header stops the loop with an exception. Headers set before it stay
        // on the request, and the error object is finalized whether or not anything was thrown.
        Map<String, String> headers = param.getCustomHeaders();
        if (headers != null) {
            LODataError error = new LODataError();
            try {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    request.setHeader(h.getKey(), h.getValue(), error);
                    if (!error.isOK()) {
                        throw OfflineStoreException.createWithError(error);
                    }
                }
            }
            finally {
                error.fini();
            }
        }
        
        // Content-ID, If-Match and the tag are applied with a null error holder, so no per-header
        // status is checked for them, unlike the custom headers above.
        if (param.getContentID() != null) {
            request.setHeader("Content-ID", param.getContentID(), null);
        }
        
        if (param.getCustomTag() != null) {
            request.setCustomTag(param.getCustomTag());
        }
        
        // Because of the Delete branch above, this also covers an etag taken from the entity
        // payload.
        if (param.getEtag() != null) {
            request.setHeader("If-Match", param.getEtag(), null);
        }
    }

    // Each batch item becomes a native sub-request created by the batch itself. A single param
    // becomes a query operation. A change set becomes a native change set whose operations are
    // prepared in list order. Any other item type aborts preparation, and the caller then skips
    // execution and finalizes the whole batch.
    private static void prepareRequestBatch(OfflineStore store, ODataRequestParamBatch param, RequestBatch request)
        throws OfflineStoreException
    {
        for (int i = 0; i < param.size(); ++i) {
            ODataRequestBatchItem subParam = param.get(i);
            
            if (subParam instanceof ODataRequestParamSingle) {
                ODataRequestParamSingle subSingleParam = (ODataRequestParamSingle) subParam;
                // The sub-request is created on the batch before it is filled, so a failure inside
                // prepareRequestSingle leaves a partly filled operation that fini on the batch
                // later releases.
                RequestSingle subRequest = request.createQueryOperation();
                prepareRequestSingle(store, subSingleParam, subRequest);
            } 
            else if (subParam instanceof ODataRequestChangeSet) {
                ODataRequestChangeSet subChangeSetParam = (ODataRequestChangeSet) subParam;
                ChangeSet subRequest = request.createChangeSet();
                for (int j = 0; j < subChangeSetParam.size(); ++j) {
                    ODataRequestParamSingle changeSetSubSingleParam = subChangeSetParam.get(j);
                    RequestSingle subSubRequest = subRequest.createOperation();
                    prepareRequestSingle(store, changeSetSubSingleParam, subSubRequest);
                }
            }
            else {
                // Items already added before the unknown item remain in the batch, but the batch
                // is never executed because this exception reaches the caller's catch.
                throw OfflineStoreException.createWithCode(ErrorCode.INVALID_BATCH_OBJECT);
            }
        }
        
        // Batch-level headers are applied after all items, with the same stop-at-first-error and
        // always-fini rules as in prepareRequestSingle.
        Map<String, String> headers = param.getCustomHeaders();
        if (headers != null) {
            LODataError error = new LODataError();
            try {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    request.setHeader(h.getKey(), h.getValue(), error);
                    if (!error.isOK()) {
                        throw OfflineStoreException.createWithError(error);
                    }
                }
            }
            finally {
                error.fini();
            }
        }
    }

    // Works in two directions. It turns a client ODataEntity into a native
    // ModifiedEntityTypeInstance for writes, and it turns the store's Edm into client metadata
    // objects for reads.
    private static class ODataMetadataConverter {
        /**
         * Copies the edit link, the entity ID (taken from the resource path) and the etag only
         * when each is non-null. It then fills the structural properties and navigation properties
         * against the instance's own entity type. The same allocator is passed into every nested
         * value and nested entity.
         */
        public static void convertToLODataEntity(ODataEntity odataEntity, ModifiedEntityTypeInstance shimInstance, ArenaAllocator allocator)
            throws OfflineStoreException
        {
            if (odataEntity.getEditResourcePath() != null) {
                shimInstance.setEditLink(odataEntity.getEditResourcePath());
            }
            
            if (odataEntity.getResourcePath() != null) {
                shimInstance.setEntityID(odataEntity.getResourcePath());
            }
            
            if (odataEntity.getEtag() != null) {
                shimInstance.setETag(odataEntity.getEtag());
            }
            
            ODataMetadataConverter.fillLODataEntity(shimInstance, shimInstance.getEntityType(), odataEntity.getProperties(), allocator);
            ODataMetadataConverter.fillLODataNavProps(odataEntity, shimInstance, allocator);
        }
        
        /**
         * Iterates the navigation properties declared on the entity type, so client navigation
         * entries with names the type does not declare are ignored. A nested entity becomes a deep
         * insert, a resource path becomes a binding, and a collection is rejected. Other
         * navigation types add nothing.
         */
        private static void fillLODataNavProps(ODataEntity odataEntity, ModifiedEntityTypeInstance shimInstance, ArenaAllocator allocator)
            throws OfflineStoreException
        {
            EntityType et = shimInstance.getEntityType();
            for (NavigationProperty np : et.getNavigationProperties()) {
                String relName = np.getName();
                ODataNavigationProperty navProp = odataEntity.getNavigationProperty(np.getName());
                if (navProp != null) {
                    if (navProp.getNavigationType() == ODataNavigationProperty.Type.EntitySet) {
                        throw OfflineStoreException.createWithCode(ErrorCode.DEEP_INSERT_TO_ENTITY_SET);
                    }
                    
                    if (navProp.getNavigationType() == ODataNavigationProperty.Type.Entity) {
                        ODataEntity subODataEntity = (ODataEntity) navProp.getNavigationContent();
                        // The target type is the relationship end opposite this property's
                        // starting role. Role 1 points to end 2; any other role points to end 1.
                        EntityType toEntityType = (np.getFromRole() == 1) ? np.getRelationship().getEnd2EntityType() : np.getRelationship().getEnd1EntityType();
                        ModifiedEntityTypeInstance subshimInstance = new ModifiedEntityTypeInstance(toEntityType, allocator);
                        // The nested instance is attached first and then filled recursively, so
                        // nested entities of any depth are converted the same way.
                        shimInstance.addDeepEntity(np, subshimInstance);
                        ODataMetadataConverter.convertToLODataEntity(subODataEntity, subshimInstance, allocator);
                    }
                    else if (navProp.getNavigationType() == ODataNavigationProperty.Type.ResourcePath) {
                        // The content is read as a path string, and a null path binds nothing.
                        // Example: for navigation property Items, the path Orders(1)/Items is
                        // skipped, while Items(5) is bound.
                        String relEntityName = (String) navProp.getNavigationContent();
                        if ((relEntityName != null) && !relEntityName.endsWith("/" + relName)) { // skip paths that point back to this navigation property
                            shimInstance.addEntityBinding(np, (String)navProp.getNavigationContent());
                        }
                    }
                }
            }
        }
        
        /**
         * The declared type drives the conversion. Complex properties come first and simple
         * properties second. A complex property is set only when the client map has an entry for
         * it. A null entry produces an instance marked null; otherwise the entry's value is cast
         * to a nested property map and filled recursively with the complex type's own members.
         */
        private static void fillLODataEntity(TypeInstance typeInstance, StructuralType structuralType, ODataPropMap props, ArenaAllocator allocator)
            throws OfflineStoreException
        {
            for (ComplexTypeProperty prop : structuralType.getComplexTypeProperties()) {
                ComplexTypeInstance sti = new ComplexTypeInstance(prop.getComplexType(), allocator);
                ODataProperty p = props.get(prop.getName());
                if (p != null) {
                    if (p.getValue() == null) {
                        sti.setNull(true);
                    }
                    else {
                        ODataMetadataConverter.fillLODataEntity(sti, prop.getComplexType(), (ODataPropMap) p.getValue(), allocator);
                    }
                    typeInstance.setComplexProperty(prop, sti);
                }
            }

            // Each declared simple property is looked up by name. Missing entries are skipped by
            // the overload below, so client properties that the type does not declare never reach
            // the native instance.
            for (Property prop : structuralType.getProperties()) {
                ODataProperty p = props.get(prop.getName());
                ODataMetadataConverter.fillLODataEntity(typeInstance, prop, p, allocator);
            }
        }
        
        /**
         * Sets a single native property. A missing client property leaves the native property
         * untouched. A null value becomes a native null. Otherwise the Java class of the value is
         * first checked against the EdmType, which fails with the property name and the expected
         * class name, and then converted with the matching Value factory.
         */
        private static void fillLODataEntity(TypeInstance entity, Property prop, ODataProperty p, ArenaAllocator allocator)
            throws OfflineStoreException
        {
            if (p == null) {
                return;
            }
            
            Value sp;
            if (p.getValue() == null) {
                sp = Value.nullValue(allocator);
            }
            else {
                sp = null;
                String expected = null;
                
                // Checking before converting means the casts in the second switch match the
                // checked classes. Types absent from this switch pass the check unconditionally.
                switch (prop.getType()) {
                    case BOOLEAN: 
                        expected = (p.getValue() instanceof Boolean) ? null : "java.lang.Boolean";
                        break;
                        
                    case BYTE: 
                    case INT16: 
                    case INT32: 
                    case INT64: 
                    case SINGLE: 
                    case DOUBLE: 
                    case SBYTE: 
                    case SBYTE_POSITIVE: 
                    case SBYTE_NEGATIVE: 
                    case BOOLEAN_BYTE: 
                        // All integer and floating kinds accept any Number. Narrowing to the
                        // declared width is left to the Value factory used below.
                        expected = (p.getValue() instanceof Number) ? null : "java.lang.Number";
                        break;
                        
                    case DECIMAL: 
                        expected = (p.getValue() instanceof BigDecimal) ? null : "java.math.BigDecimal";
                        break;
                        
                    case TIME: 
                        expected = (p.getValue() instanceof ODataDuration) ? null : "com.sap.smp.client.odata.ODataDuration";
                        break;
                        
                    case GUID: 
                        // A GUID may arrive either as a plain String, which is passed on
                        // unchanged, or as an ODataGuid, which is converted to its 36-character
                        // text form.
                        expected = (p.getValue() instanceof String || p.getValue() instanceof ODataGuid) ? null : "com.sap.smp.client.odata.ODataGuid";
                        break;
                        
                    case STRING: 
                        expected = (p.getValue() instanceof String) ? null : "java.lang.String";
                        break;
                        
                    case DATETIME:
                    case DATETIME_OFFSET:
                        expected = (p.getValue() instanceof Calendar) ? null : "java.lang.Calendar";
                        break;
                        
                    case BINARY:
                        expected = (p.getValue() instanceof byte[]) ? null : "byte[]";
                        break;
                }
                
                if (expected != null) {
                    throw OfflineStoreException.createWithCode(ErrorCode.INVALID_PROPERTY_VALUE_TYPE, prop.getName(), expected); //bad prop type
                }
                
                // Maps each EdmType to its native value. EDM_NULL always yields a native null. Any
                // type not listed reaches setProperty with sp still null.
                switch (prop.getType()) {
                    case BOOLEAN: 
                        sp = Value.boolValue(allocator, (Boolean)p.getValue()); 
                        break;
                        
                    case BYTE: 
                        sp = Value.byteValue(allocator, (Number)p.getValue()); 
                        break;
                        
                    case INT16: 
                        sp = Value.int16Value(allocator, (Number)p.getValue()); 
                        break;
                        
                    case INT32: 
                        sp = Value.int32Value(allocator, (Number)p.getValue()); 
                        break;
                        
                    case INT64: 
                        sp = Value.int64Value(allocator, (Number)p.getValue()); 
                        break;
                        
                    case SINGLE: 
                        sp = Value.floatValue(allocator, (Number)p.getValue()); 
                        break;
                        
                    case DOUBLE: 
                        sp = Value.doubleValue(allocator, (Number)p.getValue()); 
                        break;
                        
                    // All four signed-byte variants are stored through int8Value, even though the
                    // metadata mapping below reports three of them as Byte.
                    case SBYTE_POSITIVE: 
                        sp = Value.int8Value(allocator, (Number)p.getValue()); 
                        break;
                        
                    case SBYTE_NEGATIVE: 
                        sp = Value.int8Value(allocator, (Number)p.getValue()); 
                        break;
                        
                    case BOOLEAN_BYTE: 
                        sp = Value.int8Value(allocator, (Number)p.getValue()); 
                        break;
                        
                    case SBYTE: 
                        sp = Value.int8Value(allocator, (Number)p.getValue()); 
                        break;
                        
                    case DECIMAL: 
                        // Stored as text without an exponent. For example, a BigDecimal of 1E+3 is
                        // sent as 1000.
                        sp = Value.stringValue(allocator, ((BigDecimal)p.getValue()).toPlainString()); 
                        break;
                        
                    // Built as an ISO 8601 duration that always includes every field, zeros
                    // included. For example, a negative duration of 1 hour, 30 minutes and 5.5
                    // seconds becomes -P0Y0M0DT1H30M5.5S. The seconds use toPlainString, so
                    // fractions keep their digits without an exponent.
                    case TIME: 
                        ODataDuration duration = (ODataDuration)p.getValue();
                        String timeS = duration.isNegative() ? "-" : "";
                        timeS = timeS + "P";
                        timeS = timeS + duration.getYears() + "Y";
                        timeS = timeS + duration.getMonths() + "M";
                        timeS = timeS + duration.getDays() + "D";
                        timeS = timeS + "T";
                        timeS = timeS + duration.getHours() + "H";
                        timeS = timeS + duration.getMinutes() + "M";
                        timeS = timeS + duration.getSeconds().toPlainString() + "S";
                        sp = Value.stringValue(allocator, timeS); 
                        break;
                        
                    case GUID: 
                        sp = (p.getValue() instanceof String) ? Value.guidValue(allocator, (String)p.getValue()) : Value.guidValue(allocator, ((ODataGuid) p.getValue()).guidAsString36()); 
                        break;
                        
                    case STRING: 
                        sp = Value.stringValue(allocator, (String)p.getValue()); 
                        break;
                        
                    case DATETIME: 
                        sp = Value.datetimeValue(allocator, (Calendar)p.getValue()); 
                        break;
                        
                    case DATETIME_OFFSET: 
                        sp = Value.datetimeOffsetValue(allocator, (Calendar)p.getValue()); 
                        break;
                        
                    case BINARY: 
                        sp = Value.binaryValue(allocator, (byte[])p.getValue()); 
                        break;
                        
                    case EDM_NULL: 
                        sp = Value.nullValue(allocator); 
                        break;
                        
                    default: 
                        break;
                }
            }
            
            entity.setProperty(prop, sp);
        }
        
        /**
         * Builds one client container per native container, keyed by container name. Each holds
         * its entity sets keyed by set name, with the entity type written as a namespace-qualified
         * name. Annotations and the first map argument are always empty. A repeated name
         * overwrites the earlier entry in the HashMap.
         */
        private static Map<String, ODataMetaEntityContainer> convertToShimMetadataEntityContainers(Edm shimEdm) {
            HashMap<String, ODataMetaEntityContainer> containers = new HashMap<String, ODataMetaEntityContainer>();
            
            for (EntityContainer shimContainer : shimEdm.getEntityContainers()) {
                String containerName = shimContainer.getName();
                
                HashMap<String, ODataMetaEntitySet> entitySets = new HashMap<String, ODataMetaEntitySet>();
                
                for (EntitySet shimEs : shimContainer.getEntitySets()) {
                    String entitySetName = shimEs.getName();
                    // Example: entity type Order in namespace Sales gives Sales.Order.
                    String entityTypeQN = shimEs.getEntityType().getNamespace().getName() + "." + shimEs.getEntityType().getName();
                    entitySets.put(entitySetName, new ODataMetaEntitySetDefaultImpl(entitySetName, entityTypeQN, Collections.<AnnotationName, String>emptyMap()));
                }
                
                containers.put(containerName, new ODataMetaEntityContainerDefaultImpl(Collections.emptyMap(), 
                    entitySets, 
                    Collections.<AnnotationName, String>emptyMap()));
            }
            
            return containers;
        }
        
        /**
         * Adds one client navigation property per native one, keyed by name into the caller's map.
         * Both the target type and the multiplicity are read from the end opposite the starting
         * role. For example, role 1 with end 2 of multiplicity MANY yields a collection of the end
         * 2 type.
         */
        private static void convertToShimMetadataNavigationProperties(EntityType shimEntityType, Map<String, ODataMetaNavigationProperty> navigationProperties) {
            for (NavigationProperty shimNp : shimEntityType.getNavigationProperties()) {
                String npName = shimNp.getName();
                
                Multiplicity multiplicity;
                EntityType targetType;
                if (shimNp.getFromRole() == 1) {
                    targetType = shimNp.getRelationship().getEnd2EntityType();
                    multiplicity = shimNp.getRelationship().getEnd2Multiplicity();
                }
                else {
                    targetType = shimNp.getRelationship().getEnd1EntityType();
                    multiplicity = shimNp.getRelationship().getEnd1Multiplicity();
                }
                String targetTypeQN = targetType.getNamespace().getName() + "." + targetType.getName();
                // Only MANY counts as a collection. Single-valued multiplicities such as one or
                // zero-or-one give a single-valued property.
                boolean isCollection = (multiplicity == Multiplicity.MANY);
                
                navigationProperties.put(npName, new ODataMetaNavigationPropertyDefaultImpl(npName, targetTypeQN, isCollection));
            }
        }
        
        /**
         * Key property names are appended to keys in declaration order; keys is null for complex
         * types. Complex-typed properties are recorded as Complex, with the name qualified by
         * structuralType's namespace.
         */
        private static void convertToShimMetadataProperties(StructuralType structuralType, Map<String, ODataMetaProperty> properties, List<String> keys) {
            for (Property shimSp : structuralType.getProperties()) {
                String propertyName = shimSp.getName();
                
                // Both the enum form and the Edm.* string form are derived from the same native
                // type. A type that neither helper maps gives EDMType.Null and a null type string.
                properties.put(propertyName, new ODataMetaPropertyDefaultImpl(propertyName, convertToShimEdmType(shimSp.getType()), 
                    convertToShimEdmTypeString(shimSp.getType()), 
                    shimSp.isKeyProperty(), 
                    Collections.<String, String>emptyMap(), 
                    Collections.<AnnotationName, String>emptyMap()));
                
                if (shimSp.isKeyProperty() && (keys != null)) {
                    keys.add(propertyName);
                }
            }
            
            for (ComplexTypeProperty shimCtp : structuralType.getComplexTypeProperties()) {
                String propertyName = shimCtp.getName();
                String complexTypeQN = structuralType.getNamespace().getName() + "." + shimCtp.getComplexType().getName();
                properties.put(propertyName, new ODataMetaPropertyDefaultImpl(propertyName, ODataMetaProperty.EDMType.Complex, complexTypeQN, false, Collections.<String, String>emptyMap(), Collections.<AnnotationName, String>emptyMap()));
            }
        }
        
        /**
         * Makes three passes over the namespaces: one to collect namespace names, one for entity
         * types keyed by qualified name (with properties, navigation properties and the media
         * flag), and one for complex types. It then adds the containers and passes the raw
         * metadata text through unchanged.
         */
        public static ODataMetadata convertToODataMetadata(Edm shimEdm, String actualMetadata) {
            HashSet<String> namespaceNames = new HashSet<String>();
            for (Namespace shimNs : shimEdm.getNamespaces()) {
                namespaceNames.add(shimNs.getName());
            }
            
            HashMap<String, ODataMetaEntityType> entityTypes = new HashMap<String, ODataMetaEntityType>();
            for (Namespace shimNs : shimEdm.getNamespaces()) {
                String nsName = shimNs.getName();
                for (EntityType shimEt : shimNs.getEntityTypes()) {
                    String entityTypeQN = nsName + "." + shimEt.getName();
                    HashMap<String, ODataMetaProperty> properties = new HashMap<String, ODataMetaProperty>();
                    LinkedList<String> keys = new LinkedList<String>();
                    HashMap<String, ODataMetaNavigationProperty> navigationProperties = new HashMap<String, ODataMetaNavigationProperty>();
                    convertToShimMetadataProperties(shimEt, properties, keys);
                    convertToShimMetadataNavigationProperties(shimEt, navigationProperties);
                    
                    entityTypes.put(entityTypeQN, new ODataMetaEntityTypeDefaultImpl(properties, 
                        entityTypeQN, 
                        shimEt.isMediaEntity(), 
                        navigationProperties, 
                        Collections.<AnnotationName, String>emptyMap()));
                }
            }
            
            HashMap<String, ODataMetaComplexType> complexTypes = new HashMap<String, ODataMetaComplexType>();
            for (Namespace shimNs : shimEdm.getNamespaces()) {
                String nsName = shimNs.getName();
                for (ComplexType shimCt : shimNs.getComplexTypes()) {
                    String complexTypeQN = nsName + "." + shimCt.getName();
                    Map<String, ODataMetaProperty> properties = new HashMap<String, ODataMetaProperty>();
                    // Complex types pass a null key list, so key flags are still recorded on the
                    // properties but no key names are collected.
                    convertToShimMetadataProperties(shimCt, properties, null);
                    
                    complexTypes.put(complexTypeQN, new ODataMetaComplexTypeDefaultImpl(properties));
                }
            }
            
            return new ODataMetadataDefaultImpl(namespaceNames, 
                entityTypes, 
                complexTypes, 
                ODataMetadataConverter.convertToShimMetadataEntityContainers(shimEdm), 
                actualMetadata);
        }
        
        /**
         * Maps a native EdmType to the client enum. BOOLEAN_BYTE and both SBYTE sign variants are
         * reported as Byte, while plain SBYTE stays SByte. Any other type falls back to Null. The
         * grouping has to stay in step with convertToShimEdmTypeString.
         */
        private static ODataMetaProperty.EDMType convertToShimEdmType(EdmType type) {
            ODataMetaProperty.EDMType shimType;
            
            switch (type) {
                case BOOLEAN: 
                    shimType = ODataMetaProperty.EDMType.Boolean;
                    break;
                    
                case BYTE: 
                case BOOLEAN_BYTE:
                case SBYTE_POSITIVE: 
                case SBYTE_NEGATIVE: 
                    shimType = ODataMetaProperty.EDMType.Byte;
                    break;
                    
                case SBYTE: 
                    shimType = ODataMetaProperty.EDMType.SByte;
                    break;
                    
                case INT16: 
                    shimType = ODataMetaProperty.EDMType.Int16;
                    break;
                    
                case INT32: 
                    shimType = ODataMetaProperty.EDMType.Int32;
                    break;
                    
                case INT64: 
                    shimType = ODataMetaProperty.EDMType.Int64;
                    break;
                    
                case SINGLE: 
                    shimType = ODataMetaProperty.EDMType.Single;
                    break;
                    
                case DOUBLE: 
                    shimType = ODataMetaProperty.EDMType.Double;
                    break;
                    
                case DECIMAL: 
                    shimType = ODataMetaProperty.EDMType.Decimal;
                    break;
                    
                case TIME: 
                    shimType = ODataMetaProperty.EDMType.Time;
                    break;
                    
                case GUID: 
                    shimType = ODataMetaProperty.EDMType.Guid;
                    break;
                    
                case STRING: 
                    shimType = ODataMetaProperty.EDMType.String;
                    break;
                    
                case DATETIME: 
                    shimType = ODataMetaProperty.EDMType.DateTime;
                    break;
                    
                case DATETIME_OFFSET: 
                    shimType = ODataMetaProperty.EDMType.DateTimeOffset;
                    break;
                    
                case BINARY: 
                    shimType = ODataMetaProperty.EDMType.Binary;
                    break;
                    
                default:
                    shimType = ODataMetaProperty.EDMType.Null;
                    break;
            }
            
            return shimType;
        }
        
        /**
         * String twin of convertToShimEdmType with the same case grouping. Unmapped types give
         * null instead of an Edm.* name.
         */
        private static String convertToShimEdmTypeString(EdmType type) {
            String shimType;
            
            switch (type) {
                case BOOLEAN: 
                    shimType = "Edm.Boolean";
                    break;
                    
                case BYTE: 
                case BOOLEAN_BYTE:
                case SBYTE_POSITIVE: 
                case SBYTE_NEGATIVE: 
                    shimType = "Edm.Byte";
                    break;
                    
                case SBYTE: 
                    shimType = "Edm.SByte";
                    break;
                    
                case INT16: 
                    shimType = "Edm.Int16";
                    break;
                    
                case INT32: 
                    shimType = "Edm.Int32";
                    break;
                    
                case INT64: 
                    shimType = "Edm.Int64";
                    break;
                    
                case SINGLE: 
                    shimType = "Edm.Single";
                    break;
                    
                case DOUBLE: 
                    shimType = "Edm.Double";
                    break;
                    
                case DECIMAL: 
                    shimType = "Edm.Decimal";
                    break;
                    
                case TIME: 
                    shimType = "Edm.Time";
                    break;
                    
                case GUID: 
                    shimType = "Edm.Guid";
                    break;
                    
                case STRING: 
                    shimType = "Edm.String";
                    break;
                    
                case DATETIME: 
                    shimType = "Edm.DateTime";
                    break;
                    
                case DATETIME_OFFSET: 
                    shimType = "Edm.DateTimeOffset";
                    break;
                    
                case BINARY: 
                    shimType = "Edm.Binary";
                    break;
                    
                default:
                    shimType = null;
                    break;
            }
            
            return shimType;
        }
    }

    // Builds native requests from client params. Every converter initializes the request with the
    // param's resource path and the method derived from its mode before setting the payload.
    private static class ODataRequestConverter {
        /**
         * Reads carry no payload, only the resource path, the GET method and an optional custom
         * tag.
         */
        public static void convertReadRequest (ODataRequestParamSingle param, RequestSingle request) {
            request.init(param.getResourcePath(), Method.GET);
            
            if (param.getCustomTag() != null) {
                request.setCustomTag(param.getCustomTag());
            }
        }
        
        /**
         * Maps each known mode to its HTTP method, and any other mode to NOT_SET. A null mode
         * makes the enum switch throw NullPointerException; prepareRequestSingle rejects null
         * before it gets here, while determineODataType passes its mode straight through.
         */
        public static Method convertModeToMethod(ODataRequestParamSingle.Mode mode) {
            Method method;

            switch (mode) {
                case Read: 
                    method = Method.GET; 
                    break;
                    
                case Create: 
                    method = Method.POST; 
                    break;
                    
                case Update: 
                    method = Method.PUT; 
                    break;
                    
                case Patch: 
                    method = Method.PATCH; 
                    break;
                    
                case Delete: 
                    method = Method.DEL; 
                    break;
                    
                default:
                    method = Method.NOT_SET;
            }

            return method;
        }
        
        /**
         * Resolves the entity's declared type name in the store, builds the native instance on the
         * request's own allocator, and only then initializes the request and attaches the instance
         * as the entity payload.
         */
        public static void convertModifyEntityRequest(ODataRequestParamSingle param, RequestSingle request, OfflineStore store)
            throws OfflineStoreException
        {
            ODataEntity entity = (ODataEntity) param.getPayload();
            Method shimMethod = Method.POST;
            
            EntityType shimEntityType;
            try {
                shimEntityType = store.getEntityTypeByName(entity.getEntityType());
            }
            catch (OfflineStoreException e) {
                // A lookup failure is rethrown with the same error code and the original exception
                // attached as its cause.
                throw OfflineStoreException.createWithCode(ErrorCode.getByCode(e.getErrorCode()), e);
            }
            
            shimMethod = convertModeToMethod(param.getMode());
            ModifiedEntityTypeInstance shimInstance = new ModifiedEntityTypeInstance(shimEntityType, request.getAllocator());
            ODataMetadataConverter.convertToLODataEntity(entity, shimInstance, request.getAllocator());
            request.init(param.getResourcePath(), shimMethod);
            
            request.setEntityPayload(shimInstance);
        }
        
        /**
         * Sends the link target's resource path as the payload. For Create, Update and Patch, a
         * missing path fails with an invalid-address error whose detail is the text null.
         */
        public static void convertModifyRelationshipRequest(ODataRequestParamSingle param, RequestSingle request)
            throws OfflineStoreException
        {
            ODataLink link = (ODataLink)param.getPayload();
            Method shimMethod = Method.POST;

            shimMethod = convertModeToMethod(param.getMode());
            
            switch (param.getMode()) {
                case Create: 
                case Update: 
                case Patch: {
                    if (link.getResourcePath() == null) {
                        throw OfflineStoreException.createWithCode(ErrorCode.INVALID_LINK_ADDRESS, "null");
                    }
                    break;
                }
                    
                case Read: 
                case Delete: 
                default: {
                }
            }
            
            request.init(param.getResourcePath(), shimMethod);
            request.setLinkPayload(link.getResourcePath());
        }
        
        /**
         * Streams an uploaded media resource into the request in 1024-byte chunks through a
         * store-created StreamWriter. For modifying modes, a missing stream or a missing content
         * type is rejected first, and the stream is closed before the content-type error is
         * thrown. Delete sends no body.
         */
        public static void convertModifyMediaStream(ODataRequestParamSingle param, RequestSingle request, OfflineStore store) 
            throws OfflineStoreException
        {
            ODataUploadMedia media = (ODataUploadMedia)param.getPayload();
            Method shimMethod = Method.POST;
            InputStream inputStream = null;
            byte[] buffer = new byte[1024];
            
            shimMethod = convertModeToMethod(param.getMode());
            
            switch (param.getMode()) {
                case Create: 
                case Update: 
                case Patch: {
                    inputStream = media.getInputStream();
                    if (inputStream == null) {
                        throw OfflineStoreException.createWithCode(ErrorCode.NO_INPUTSTREAM_IN_MEDIA_RESOURCE);
                    }
                    else if (media.getContentType() == null) {
                        try {
                            inputStream.close();
                        }
                        catch (IOException e) {
                            Log.e(LOG_TAG, "convertModifyMediaStream with exception " + e.getLocalizedMessage());
                        }
                        
                        throw OfflineStoreException.createWithCode(ErrorCode.NO_CONTENT_TYPE_IN_MEDIA_RESOURCE);
                    }
                    break;
                }
            }
            
            // Every mode except Delete initializes the request and copies the body. The input
            // stream is closed in the finally block whether or not copying succeeds.
            if (param.getMode() != ODataRequestParamSingle.Mode.Delete) {
                try {
                    request.init(param.getResourcePath(), shimMethod);
                    request.setHeader("Content-Type", media.getContentType(), null);
                    
                    // The writer is created only after the request has its method, path and
                    // Content-Type, and it writes into that request.
                    StreamWriter streamWriter = store.createStreamWriter(request); 
                    if (inputStream == null) {
                        inputStream = media.getInputStream();
                    }
                    
                    // Copies until read reports the end of the stream. Example: 2500 bytes are
                    // written as chunks of 1024, 1024 and 452.
                    for (int bs; (bs = inputStream.read(buffer, 0, buffer.length)) > 0; ) {
                        streamWriter.writeNextChunk(buffer, bs);
                    }
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "convertModifyMediaStream with exception " + e.getLocalizedMessage());
                    // An I/O failure while copying is logged and rethrown as a store error
                    // carrying the I/O message, so the caller's catch turns it into an error
                    // result.
                    throw OfflineStoreException.createWithCode(ErrorCode.ERROR_READING_FROM_INPUTSTREAM, e.getMessage());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (IOException e) {
                            Log.e(LOG_TAG, "convertModifyMediaStream with exception " + e.getLocalizedMessage());
                        }
                    }
                }
            }
        }
    }
}
