package com.sap.smp.client.odata.offline.common;

import java.util.HashMap;

/**
 * Enumeration of the errors of the offline store, looked up by numeric code. Codes below 10000 are
 * reported by the offline engine, the others by the store's Java layer.
 * <p>
 * The HAPI domain is 1 for parser, 2 for network and 3 for contract errors (any other value is
 * unexpected); the HAPI code selects the error within that domain.
 */
public enum ErrorCode {

    /** Reported for an engine code that has no constant of its own; the argument is the error. */
    UNKNOWN(0, "[0] %s", 0, 0),

    // Engine errors: the one argument is the engine's reason.
    AUTHENTICATION_REQUIRED(100, "[100] Authentication with the server is required: %s", 2, 3),
    COMMUNICATION_ERROR(101, "[101] Communication with the server failed: %s", 2, 3),
    SERVER_ERROR(102, "[102] The server refused the request: %s", 2, 4),
    INVALID_RESOURCE_PATH(103, "[103] The resource path is not valid: %s", 3, 5),
    RESOURCE_NOT_FOUND(104, "[104] The resource does not exist: %s", 3, 5),
    INVALID_PAYLOAD(105, "[105] The payload is not valid: %s", 1, 2),
    STORE_FILE_ERROR(106, "[106] The store file cannot be read or written: %s", 2, 1),
    OPERATION_CANCELLED(107, "[107] The operation was cancelled: %s", 2, 2),

    // Java layer errors.
    ANDROID_CONTEXT_NOT_PROVIDED(10001, "[10001] No Android context was provided.", 3, 4),
    ANDROID_STREAM_LISTENER_MISSING(10002, "[10002] No stream listener was provided.", 3, 1),
    DEEP_INSERT_TO_ENTITY_SET(10003, "[10003] A deep insert into an entity set is not supported.", 3, 17),
    ERROR_READING_FROM_INPUTSTREAM(10004, "[10004] Reading from the input stream failed: %s", 1, 2),
    INVALID_BATCH_OBJECT(10005, "[10005] The batch request holds an object that is not a request or change set.", 3, 8),
    INVALID_CHANGESET_OBJECT(10006, "[10006] The change set holds an object that is not a single request.", 3, 8),
    INVALID_DEFINING_QUERY(10007, "[10007] The defining query with name \"%s\" and URL \"%s\" is not valid.", 3, 13),
    INVALID_LINK_ADDRESS(10008, "[10008] The link address \"%s\" is not valid.", 3, 5),
    INVALID_PAYLOAD_TYPE(10009, "[10009] The payload type is not valid for the request.", 3, 6),
    INVALID_PROPERTY_VALUE_TYPE(10010, "[10010] The value of property \"%s\" must be of type %s.", 3, 16),
    INVALID_STRING_UPLOAD_CATEGORY(10011, "[10011] An upload category is empty.", 3, 4),
    JAVA_SHIM_MISSING_STORE_DELEGATE(10012, "[10012] No store listener was provided.", 3, 1),
    MISSING_PAYLOAD(10013, "[10013] The request has no payload.", 3, 6),
    NO_CONTENT_TYPE_IN_MEDIA_RESOURCE(10014, "[10014] The media resource has no content type.", 3, 17),
    NO_INPUTSTREAM_IN_MEDIA_RESOURCE(10015, "[10015] The media resource has no input stream.", 3, 17),
    PRODUCER_ERROR(10016, "[10016] The server reported error %s: %s %s", 2, 4),
    REQUEST_FAILED_SEE_RESPONSE(10017, "[10017] The request failed; see the response for details.", 2, 4),
    REQUEST_MODE_MISSING(10018, "[10018] The request has no mode.", 3, 7),
    REQUEST_TYPE_NOT_SUPPORTED(10019, "[10019] The request type is not supported.", 3, 7),
    SHIM_ALLOCATE_PROPS_ENT_MISSING(10020, "[10020] No entity was provided to allocate properties for.", 3, 4),
    SHIM_MISSING_REQUEST(10021, "[10021] No request was provided.", 3, 4),
    SHIM_STORE_OPTIONS_NOT_PROVIDED(10022, "[10022] No store options were provided.", 3, 14),
    SHIM_UNKNOWN_REQUEST_OBJECT(10023, "[10023] The request object is of an unknown kind.", 3, 4),
    STORE_ALREADY_OPEN(10024, "[10024] The store is already open.", 3, 11),
    STORE_NOT_OPEN(10025, "[10025] The store is not open.", 3, 10),
    STORE_PREVIOUSLY_CLOSED(10026, "[10026] The store was closed and cannot be used again.", 3, 12),
    WRONG_METHOD_FOR_STREAM_READ(10027, "[10027] The resource is not a media stream.", 3, 9);

    private final int code;
    private final String message;
    private final int hapiDomain;
    private final int hapiCode;

    private static final HashMap<Integer, ErrorCode> codeMap = new HashMap<Integer, ErrorCode>();

    static {
        for (ErrorCode errorCode : values()) {
            codeMap.put(errorCode.code, errorCode);
        }
    }

    ErrorCode(int code, String message, int hapiDomain, int hapiCode) {
        this.code = code;
        this.message = message;
        this.hapiDomain = hapiDomain;
        this.hapiCode = hapiCode;
    }

    /**
     * The constant with the given code, or UNKNOWN; never null.
     */
    public static ErrorCode getByCode(final int code) {
        ErrorCode errorCode = codeMap.get(code);
        return errorCode != null ? errorCode : UNKNOWN;
    }

    /**
     * The message, a String.format pattern.
     */
    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public int getHAPIDomain() {
        return hapiDomain;
    }

    public int getHAPICode() {
        return hapiCode;
    }
}
