package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.ErrorResult;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;

/**
 * An error of the offline store: its numeric code (an ErrorCode's) and message.
 */
public class OfflineStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    private OfflineStoreException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public static OfflineStoreException createWithCode(ErrorCode code, Object... args) {
        return new OfflineStoreException(code.getCode(), String.format(code.getMessage(), args));
    }

    private static OfflineStoreException createWithEngineError(int code, String reason) {
        return createWithCode(ErrorCode.getByCode(code), reason);
    }

    public static OfflineStoreException createWithError(LODataError error) {
        return createWithEngineError(error.getErrorCode(), error.getReason());
    }

    public static OfflineStoreException createWithError(ErrorResult error) {
        return createWithEngineError(error.getErrorCode(), error.getReason());
    }

    /**
     * The failure of a queued request that the server refused during a flush.
     */
    public static OfflineStoreException createWithRequestFailure(ModifyRequestFailure failure) {
        return createWithCode(ErrorCode.PRODUCER_ERROR, failure.getErrorCode(), failure.getErrorMessage(),
                failure.getInnerError() != null ? failure.getInnerError() : "");
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Whether the error asks for new authentication, after which the operation is tried again.
     */
    public boolean isAuthRetryException() {
        return errorCode == ErrorCode.AUTHENTICATION_REQUIRED.getCode();
    }
}
