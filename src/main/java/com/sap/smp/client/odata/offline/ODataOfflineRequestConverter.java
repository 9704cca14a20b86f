/*
 * Translates between the ODataStore request and response model and the offline store's lodata
 * model, in both directions. Outgoing requests are built by calling init on a RequestSingle with
 * the resource path and a Method derived from the request mode, then attaching an entity, link or
 * streamed media payload. Incoming responses go through convertResponse, which switches on the
 * response type to build the matching shim payload. createResponseWithCode then wraps that payload
 * with the status code, ETag, Location and custom tag. Media reads take the separate
 * convertStreamResponse path, and OfflineStoreException and IOException failures are rethrown as
 * ODataOfflineException with a mapped error code.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataErrorDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkListDefaultImpl;
import com.sap.smp.client.odata.impl.ODataRawValueDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.common.OfflineStore;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreLogger;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeResult;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntityContainer;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntitySetResult;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.EntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.EntityTypeResult;
import com.sap.smp.client.odata.offline.lodata.ErrorResult;
import com.sap.smp.client.odata.offline.lodata.Link;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.PropertyResult;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.StreamWriter;
import com.sap.smp.client.odata.offline.lodata.Value;
import com.sap.smp.client.odata.offline.lodata.ValueType;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.impl.ODataDownloadMediaResultDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The methods within this class as used to convert between the ODataStore format (which
 * implements com.sap.smp.client.odata.store) and the Offline Store shim format
 * (which implements com.sap.smp.client.odata.offline).
 *
 * These conversions can be used to re-implement a ODataStore on top of
 * an underlying ODataOfflineStore.
 */

class ODataOfflineRequestConverter {

    // increase the READ_CHUNK_SIZE for better performance
    private static final int READ_CHUNK_SIZE = 1024;

    /**
     * Builds the header map for a response. The status code is stored as a decimal string; for
     * example, 201 becomes "201". Location and ETag are added only when they are non-null, so a
     * caller reading a missing header gets null instead of an empty entry.
     */
    static ODataResponseSingle createResponseWithCode(int code, ODataPayload payload, ODataPayload.Type payloadType, String customTag, String location, String eTag) {
        HashMap<ODataResponse.Headers, String> headers = new HashMap<>();
        headers.put(ODataResponse.Headers.Code, String.valueOf(code));

        if(location != null)
            headers.put(ODataResponse.Headers.Location, location);

        if(eTag != null)
            headers.put(ODataResponse.Headers.ETag, eTag);

        return new ODataResponseSingleDefaultImpl(payloadType, payload, headers, customTag);
    }

    /**
     * Only the resource path and the GET method are carried over; any payload on the parameters is
     * ignored. The custom tag is copied only when it is present, leaving the request's own tag
     * untouched otherwise.
     */
    public static void convertReadRequest(ODataRequestParamSingle requestParam, RequestSingle request) {
        request.init(requestParam.getResourcePath(), Method.GET);

        if(requestParam.getCustomTag()  != null) {
            request.setCustomTag(requestParam.getCustomTag());
        }
    }

    /*
     * Modes without a matching method are mapped to NOT_SET
     */
    public static Method convertModeToMethod(ODataRequestParamSingle.Mode mode) {
        // NOT_SET is returned for any mode not listed below. A null mode throws
        // NullPointerException at the switch, as Java enum switches do.
        Method method = Method.NOT_SET;

        switch(mode) {
            case Create:
                method = Method.POST;
                break;

            case Delete:
                method = Method.DEL;
                break;

            case Read:
                method = Method.GET;
                break;

            case Update:
                method = Method.PUT;
                break;

            case Patch:
                method = Method.PATCH;
                break;

            default:
                /*NO OP*/
                break;
        }

        return method;
    }

    /**
     * Assumes the payload is an ODataEntity; any other payload type fails with ClassCastException
     * before the store is consulted.
     */
    public static void convertModifyEntityRequest(ODataRequestParamSingle requestParam, RequestSingle request, OfflineStore store) throws ODataException {

        ODataEntity payload = (ODataEntity)requestParam.getPayload();
        Method method = Method.POST;

        EntityType eType;
        try {
            // The entity type is resolved by name first, so an unknown type fails here before the
            // request is touched. The store's error code is mapped to an ErrorCode for the thrown
            // exception.
            eType = store.getEntityTypeByName(payload.getEntityType());
        } catch (OfflineStoreException e) {
            ErrorCode code = ErrorCode.getByCode(e.getErrorCode());
            throw ODataOfflineException.createWithCode(code, e);
        }

        // The request mode decides the method; for example, Patch gives PATCH and Create gives
        // POST.
        method = convertModeToMethod(requestParam.getMode());
        // The same allocator from the request is used both to build the modified instance and to
        // convert the shim entity's values into it.
        ModifiedEntityTypeInstance lODataEntity = new ModifiedEntityTypeInstance(eType, request.getAllocator());
        ODataOfflineShimConverter.convertToLODataEntity(payload, lODataEntity, request.getAllocator());

        // init runs only after the conversion succeeds, so a conversion failure leaves the request
        // uninitialized.
        request.init(requestParam.getResourcePath(), method);
        request.setEntityPayload(lODataEntity);
    }

    /**
     * Assumes the payload is an ODataLink; the link's resource path becomes the request's link
     * payload.
     */
    public static void convertModifyRelationshipRequest(ODataRequestParamSingle requestParam, RequestSingle request) throws ODataException {
        ODataLink payload = (ODataLink)requestParam.getPayload();

        Method method = Method.POST;

        method = convertModeToMethod(requestParam.getMode());
        switch(requestParam.getMode()) {
            case Create :
            case Update :
            case Patch  :
                // Create, Update and Patch need a target path, and a null path raises
                // INVALID_LINK_ADDRESS. Delete and other modes skip this check and may pass a null
                // path on to setLinkPayload.
                if(payload.getResourcePath() == null) {
                   throw ODataOfflineException.createWithCode(ErrorCode.INVALID_LINK_ADDRESS, "null");
                }
                break;

            default:
                break;
        }

        request.init(requestParam.getResourcePath(), method);
        request.setLinkPayload(payload.getResourcePath());
    }

    /**
     * Streams an upload media payload into the store. The bytes are written through a StreamWriter
     * after the request is initialized, so init must come before createStreamWriter.
     */
    public static void convertModifyMediaStream(ODataRequestParamSingle requestParam, RequestSingle request, OfflineStore store) throws ODataException {
        ODataUploadMedia payload = (ODataUploadMedia) requestParam.getPayload();

        InputStream payloadInputStream, is = null;
        Method method = Method.POST;
        byte[] buffer = new byte[READ_CHUNK_SIZE];

        method = convertModeToMethod(requestParam.getMode());
        try {
            payloadInputStream = null;
            switch(requestParam.getMode()) {
                case Create :
                case Update :
                case Patch  :
                    // The stream is only fetched and validated for write modes, because only they
                    // need both a stream and a content type.
                    payloadInputStream = payload.getInputStream();

                    /* Check inputstream and content type, as they are important only for actual write */
                    if (payloadInputStream == null)
                        throw ODataOfflineException.createWithCode(ErrorCode.NO_INPUTSTREAM_IN_MEDIA_RESOURCE);

                    if (payload.getContentType() == null) {
                        try {
                            // The stream is closed here because is has not been assigned yet at
                            // this point, so the finally block would not close it.
                            payloadInputStream.close();
                        } catch (IOException e) {
                            OfflineStoreLogger.logError(e);
                        }
                        throw ODataOfflineException.createWithCode(ErrorCode.NO_CONTENT_TYPE_IN_MEDIA_RESOURCE);
                    }
                    break;

                default :
                    break;
            }

            /* From here on the payload stream is closed in the finally block */
            is = payloadInputStream;

            // The Content-Type header is set for every mode, including Delete, where the content
            // type may be null.
            request.init(requestParam.getResourcePath(), method);
            request.setHeader("Content-Type", payload.getContentType(), null);

            /* For delete, no inputstream read needed */
            boolean isDelete = (requestParam.getMode() == ODataRequestParamSingle.Mode.Delete);
            // Delete sends no body, so no StreamWriter is created and the payload stream is never
            // read for it.
            if(!isDelete) {

                int bytesRead;
                // Failures from createStreamWriter or writeNextChunk arrive as
                // OfflineStoreException and are mapped by the first catch block.
                StreamWriter sw = store.createStreamWriter(request);
                /* Modes not checked above fetch the payload inputstream here */
                is = (payloadInputStream == null) ? payload.getInputStream() : payloadInputStream;

                // The loop reads at most READ_CHUNK_SIZE bytes per pass and writes only the bytes
                // actually read. A 2500-byte stream gives chunks of 1024, 1024 and 452, then read
                // returns -1. A read that returns 0 also ends the loop.
                while ((bytesRead = is.read(buffer, 0, READ_CHUNK_SIZE)) > 0)
                    sw.writeNextChunk(buffer, bytesRead);
            }

        } catch (OfflineStoreException e) {
            ErrorCode code = ErrorCode.getByCode(e.getErrorCode());
            throw ODataOfflineException.createWithCode(code, e);
        } catch (IOException e) {
            OfflineStoreLogger.logError(e);
            // Read errors are logged and rethrown as ERROR_READING_FROM_INPUTSTREAM, carrying the
            // original message.
            throw ODataOfflineException.createWithCode(ErrorCode.ERROR_READING_FROM_INPUTSTREAM, e.getMessage());
        } finally {
            // Whatever stream was assigned to is gets closed here on both success and failure. A
            // close error is only logged, so it never replaces an exception already being thrown.
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    OfflineStoreLogger.logError(e);
                }
            }
        }
    }

    /**
     * payload stays null and payloadType stays None for any response type that sets neither. The
     * status code and headers are still returned in that case.
     */
    public static ODataResponseSingle convertResponse( Response lODataResponse, ODataMetadata metadata, String user) throws ODataException {

        ODataPayload payload = null;
        ODataPayload.Type payloadType = ODataPayload.Type.None;
        String customTag = lODataResponse.getCustomTag();

        String eTag     = lODataResponse.getHeader("ETag");
        String location = lODataResponse.getHeader("Location");

        // The default entity container of the response's Edm is passed to each entity conversion
        // below.
        EntityContainer entityContainer = lODataResponse.getEdm().getDefaultEntityContainer();

        switch(lODataResponse.getResponseType()) {

            case NOT_SET:
                /*NO OP*/
                break;

            case ENTITY_SET:
                EntitySetResult entitySetResult = lODataResponse.getEntitySetResult();

                List<ODataEntity> shimEntityList = new LinkedList<>();

                EntityType entityType = entitySetResult.getEntityType();
                EntitySet entitySet = entitySetResult.getEntitySet();

                // The page is built from the inline count and the next link, and its resource path
                // is the entity set name.
                ODataEntitySetDefaultImpl shimEntitySet = new ODataEntitySetDefaultImpl(entitySetResult.getInlinecount(), null, Collections.emptySet());
                shimEntitySet.setNextResourcePath(entitySetResult.getNextLink());
                shimEntitySet.setEntities(shimEntityList);
                shimEntitySet.setResourcePath(entitySet.getName());

                // The property lists are fetched once per entity type and reused for every
                // instance in the set.
                List<Property> propertyList = entityType.getProperties();
                List<ComplexTypeProperty> complexTypePropertyList = entityType.getComplexTypeProperties();
                List<NavigationProperty> navigationPropertyList = entityType.getNavigationProperties();

                for (EntityTypeInstance entityTypeInstance : entitySetResult.getEntityTypeInstances()) {
                    ODataEntity shimEntity = ODataOfflineShimConverter.convertToShimEntity(entityTypeInstance, entityContainer, entityType, entitySet, propertyList, complexTypePropertyList, navigationPropertyList, user);
                    shimEntityList.add(shimEntity);
                }

                payload = shimEntitySet;
                payloadType = ODataPayload.Type.EntitySet;
                break;

            case ENTITY_TYPE:
                EntityTypeResult entityTypeResult = lODataResponse.getEntityTypeResult();

                EntityTypeInstance entityTypeInstance = entityTypeResult.getEntityTypeInstance();
                EntityType lEntityType = entityTypeResult.getEntityType();

                // A result without an instance leaves the payload empty instead of failing.
                if(entityTypeInstance != null ) {
                    List<Property> lPropertyList = lEntityType.getProperties();
                    List<ComplexTypeProperty> lComplexTypePropertyList = lEntityType.getComplexTypeProperties();
                    List<NavigationProperty> lNavigationPropertyList = lEntityType.getNavigationProperties();

                    payload = ODataOfflineShimConverter.convertToShimEntity(entityTypeInstance, entityContainer, lEntityType, entityTypeResult.getEntitySet(), lPropertyList, lComplexTypePropertyList, lNavigationPropertyList, user);
                    payloadType = ODataPayload.Type.Entity;
                }
                break;

            case ENTITY_TYPE_PROPERTY:
            // Simple and complex-type single properties both go through the simple property
            // conversion.
            case COMPLEX_TYPE_PROPERTY:
                PropertyResult propertyResult = lODataResponse.getPropertyResult();
                payload = ODataOfflineShimConverter.convertToShimSimpleProperty(propertyResult.getProperty(), propertyResult.getValue());
                payloadType = ODataPayload.Type.Property;
                break;

            case COMPLEX_TYPE:
                ComplexTypeResult complexTypeResult = lODataResponse.getComplexTypeResult();
                payload = ODataOfflineShimConverter.convertToShimComplexProperty(complexTypeResult.getComplexTypeProperty(), complexTypeResult.getComplexTypeInstance());
                payloadType = ODataPayload.Type.Property;
                break;

            case VALUE:
                // The raw value is turned into a string by convertToShimRawValue and then wrapped
                // as a Raw payload.
                String value = convertToShimRawValue( lODataResponse.getValue() );
                payload = new ODataRawValueDefaultImpl(value);
                payloadType = ODataPayload.Type.Raw;
                break;

            case COUNT:
                // The count is returned as its decimal string, so a count of 42 gives a Raw
                // payload of "42".
                long count = lODataResponse.getCount();
                String sCount = String.valueOf(count);
                payload = new ODataRawValueDefaultImpl(sCount);
                payloadType = ODataPayload.Type.Raw;
                break;

            case LINK:
                Link link = lODataResponse.getLink();
                if(link != null) {
                    payload = ODataOfflineShimConverter.convertToShimLink(link);
                    payloadType = ODataPayload.Type.Link;
                }
                break;

            case LINKS:
                List<Link> links = lODataResponse.getLinksResult().getLinks();

                List<ODataLink> shimLinks = new LinkedList<>();
                // Null entries are skipped, so three links with one null give a list of two.
                for(Link nextLink : links) {
                    if(nextLink != null) {
                        shimLinks.add(ODataOfflineShimConverter.convertToShimLink(nextLink));
                    }
                }

                payload = new ODataLinkListDefaultImpl(shimLinks);
                payloadType = ODataPayload.Type.LinkList;
                break;

            case METADATA_DOCUMENT:
            case SERVICE_DOCUMENT:
                // The metadata passed in by the caller is returned as the payload.
                payload = metadata;
                payloadType = ODataPayload.Type.Metadata;
                break;

            case ERR:
                ErrorResult error = lODataResponse.getError();
                // The numeric error code is turned into a string and paired with the reason text.
                payload = new ODataErrorDefaultImpl(String.valueOf(error.getErrorCode()), error.getReason());
                payloadType = ODataPayload.Type.Error;
                break;

            case MEDIA_STREAM:
                // Media stream responses cannot be carried by this payload model, so they must go
                // through the stream path instead.
                throw ODataOfflineException.createWithCode(ErrorCode.WRONG_METHOD_FOR_STREAM_READ);

            default:
                /* NOOP */
        }

        return createResponseWithCode(lODataResponse.getStatusCode(), payload, payloadType, customTag, location, eTag);
    }

    /**
     * Binary values are rendered in their Edm BINARY literal form, and all other value types use
     * getString.
     */
    public static String convertToShimRawValue(Value value) {
        if ( value.getType() == ValueType.BINARY_TYPE ) {
            return Value.toEdmLiteralForm(value, EdmType.BINARY);
        } else {
            return value.getString();
        }
    }

    /**
     *
     * The stream contained in {@link com.sap.smp.client.odata.store.ODataDownloadMediaResult}
     * <b>must be</b> closed by the client.
     *
     * @param stream the media stream
     * @param headers the response headers, used for the content type and length
     * @return the download media result wrapping the stream
     * @throws ODataException
     */
    public static ODataDownloadMediaResult convertStreamResponse(InputStream stream, Map<String, String> headers) throws ODataException {
        // Only Content-Type and Content-Length are read from the headers. The result is created
        // with a new empty header map rather than with the incoming one.
        String contentType = headers.get("Content-Type");
        String contentLength = headers.get("Content-Length");

        long iContentLength;
        // The content length becomes -1 when the header is missing or not a valid long. For
        // example, "512" gives 512 and "abc" gives -1.
        if(contentLength != null) {
            try {
                iContentLength = Long.parseLong(contentLength);
            } catch(NumberFormatException nfe) {
                iContentLength = -1;
            }
        } else {
            iContentLength = -1; // unknown length
        }

        // build ODataDownloadMediaResult
        return new ODataDownloadMediaResultDefaultImpl(stream, contentType, iContentLength, new HashMap<String, String>());
    }
}
