package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreLogger;
import com.sap.smp.client.odata.offline.lodata.ErrorResult;
import com.sap.smp.client.odata.offline.lodata.LODataError;

/**
 * Reports an exception thrown by the OData offline store.
 *
 * <p>
 * The {@link ODataOfflineException} class carries an offline store specific error code and message.
 * It is wrapped as the cause of an {@link ODataException} of the domain the error code belongs to:
 * {@link ODataContractViolationException}, {@link ODataNetworkException} or {@link ODataParserException},
 * whose {@code errorCode} is derived from the offline store error code.
 *
 */
public class ODataOfflineException extends Exception {
	/**
	 * No constructor passes a message to Exception, so the text lives only in detailedMessage.
	 */
	private static final long serialVersionUID = 1L;
	private int code;
	private String detailedMessage;

	/**
	 * Creates an offline store exception instance accordingly to the given error code.
	 *
	 * @param error of type {@link ErrorCode} is a description of the error cause
	 * @param args are used to format the message of the {@code errorCode}
	 */
	private ODataOfflineException(ErrorCode error, Object... args) {
		// The ErrorCode message is a format string. Too few args for its placeholders makes
		// String.format throw; extra args are ignored.
		detailedMessage = String.format(error.getMessage(), args);
		code = error.getCode();
	}

	/**
	 * Creates an offline store exception instance which wraps a {@link LODataError} instance.
	 *
	 * @param error of type {@link LODataError} is a description of the error cause
	 */
	private ODataOfflineException(LODataError error) {
		code = error.getErrorCode();
		detailedMessage = error.getReason();
	}

	/**
	 * Creates an offline store exception instance which wraps a {@link ErrorResult} instance.
	 *
	 * @param result of type {@link ErrorResult} is a description of the error cause
	 */
	private ODataOfflineException(ErrorResult result) {
		code = result.getErrorCode();
		detailedMessage = result.getReason();
	}

	private ODataOfflineException(int errorCode, String message) {
		code = errorCode;
		detailedMessage = message;
	}

	/**
	 * Overridden because the superclass message is never set. Throwable's getLocalizedMessage and
	 * toString also go through this method.
	 */
	@Override
	public String getMessage() {
		return this.detailedMessage;
	}


	/**
	 * Returns the offline store error code. See {@link ErrorCode} for further explanation.
	 * @return {@code int} number of the exception error code
	 */
	public int getCode() {
		return this.code;
	}

	/**
	 * Creates an error instance with given error from LOData link offline store.
	 * @param error from LOData link offline store
	 * @return {@link ODataException} instance corresponding to the error
	 */
	static ODataException createWithError(LODataError error) {
		ODataOfflineException ex = new ODataOfflineException(error);
		// The raw numeric code stays on the wrapped exception. The looked-up ErrorCode only picks
		// the outer exception type and its code.
		return create(ErrorCode.getByCode(error.getErrorCode()), ex);
	}

	/**
	 * Creates an error instance with given error result from LOData link offline store.
	 * @param result of type {@link ErrorResult} a description of the error
	 * @return {@link ODataException} instance
	 */
	static ODataException createWithError(ErrorResult result) {
		ODataOfflineException ex = new ODataOfflineException(result);
		return create(ErrorCode.getByCode(result.getErrorCode()), ex);
	}

	/**
	 * Creates an error instance with given offline {@code errorCode}.
	 * @param error of type {@link ErrorCode} is a description of the error
	 * @param args are arbitrary arguments used by the {@code errorCode}
	 * @return {@link ODataException} instance
	 */
	static ODataException createWithCode(ErrorCode error, Object...args) {
		ODataOfflineException ex = new ODataOfflineException(error, args);
		// The ErrorCode is already known here, so no lookup by number is needed.
		return create(error, ex);
	}

	/**
	 * Creates an error instance with given OfflineStoreException instance encapsulated as an {@link ODataException} instance.
	 * @param e of type {@link OfflineStoreException} is the offline store exception instance thrown
	 * @return {@link ODataException} instance
	 */
	static ODataException createWithOfflineStoreException(OfflineStoreException e) {
		ODataOfflineException ex = new ODataOfflineException(e.getErrorCode(), e.getMessage());
		return create(ErrorCode.getByCode(e.getErrorCode()), ex);
	}

	/**
	 * Every exception built here is logged once before it is returned, so callers of the factory
	 * methods get an already logged exception.
	 */
	private static ODataException create(ErrorCode code, ODataOfflineException detailedException) {
		ODataException result;

		// The domain picks the exception type: 1 parser, 2 network, 3 contract violation. Any
		// other domain becomes a contract violation with UnexpectedError. For example, domain 2
		// with HAPI code 3 gives ODataNetworkException with NetworkError.
		switch (code.getHAPIDomain()) {
		case 1:
			//parser code
			result = new ODataParserException(getParserCode(code.getHAPICode()), detailedException);
			break;
		case 2:
			// network code
			result = new ODataNetworkException(getNetworkCode(code.getHAPICode()), detailedException);
			break;
		case 3:
			// contract code
			result = new ODataContractViolationException(getContractViolationCode(code.getHAPICode()), detailedException);
			break;
		default:
			// internal code
			result = new ODataContractViolationException(ODataContractViolationException.ErrorCode.UnexpectedError, detailedException);
			break;
		}

		OfflineStoreLogger.logError(result);
		return result;
	}

	/**
	 * Codes 4 and 15 both map to InvalidInputParameters. 999 and any unlisted code give
	 * UnexpectedError.
	 */
	private static ODataContractViolationException.ErrorCode getContractViolationCode(int hapiCode) {
		switch (hapiCode) {
		case 1:
			return ODataContractViolationException.ErrorCode.MissingStoreListener;
		case 2:
			return ODataContractViolationException.ErrorCode.MissingURL;
		case 3:
			return ODataContractViolationException.ErrorCode.MissingResourcePath;
		case 4:
			return ODataContractViolationException.ErrorCode.InvalidInputParameters;
		case 5:
			return ODataContractViolationException.ErrorCode.InvalidResourcePath;
		case 6:
			return ODataContractViolationException.ErrorCode.UnknownPayloadType;
		case 7:
			return ODataContractViolationException.ErrorCode.WrongRequestMode;
		case 8:
			return ODataContractViolationException.ErrorCode.MissingBatchItems;
		case 9:
			return ODataContractViolationException.ErrorCode.WrongResponseType;
		case 10:
			return ODataContractViolationException.ErrorCode.StoreNotOpen;
		case 11:
			return ODataContractViolationException.ErrorCode.StoreAlreadyOpen;
		case 12:
			return ODataContractViolationException.ErrorCode.StoreClosed;
		case 13:
			return ODataContractViolationException.ErrorCode.InvalidStoreOptionValue;
		case 14:
			return ODataContractViolationException.ErrorCode.MissingStoreOptions;
		case 15:
			return ODataContractViolationException.ErrorCode.InvalidInputParameters;
		case 16:
			return ODataContractViolationException.ErrorCode.WrongPropertyType;
		case 17:
			return ODataContractViolationException.ErrorCode.InvalidPayloadValue;
		case 999:
		default:
			return ODataContractViolationException.ErrorCode.UnexpectedError;
		}
	}

	/**
	 * Code 2 and any unlisted code both give InternalError.
	 */
	private static ODataNetworkException.ErrorCode getNetworkCode(int hapiCode) {
		switch (hapiCode) {
		case 1:
			return ODataNetworkException.ErrorCode.CacheError;
		case 2:
			return ODataNetworkException.ErrorCode.InternalError;
		case 3:
			return ODataNetworkException.ErrorCode.NetworkError;
		case 4:
			return ODataNetworkException.ErrorCode.ResponseError;
		default:
			return ODataNetworkException.ErrorCode.InternalError;
		}
	}

	/**
	 * Code 5 and any unlisted code both give InternalError.
	 */
	private static ODataParserException.ErrorCode getParserCode(int hapiCode) {
		switch (hapiCode) {
		case 1:
			return ODataParserException.ErrorCode.DataSerializationError;
		case 2:
			return ODataParserException.ErrorCode.DataDeserializationError;
		case 3:
			return ODataParserException.ErrorCode.MetadataDeserializationError;
		case 4:
			return ODataParserException.ErrorCode.ValidationError;
		case 5:
			return ODataParserException.ErrorCode.InternalError;
		case 6:
			return ODataParserException.ErrorCode.ODataErrorDeserializationError;
		default:
			return ODataParserException.ErrorCode.InternalError;
		}
	}
}
