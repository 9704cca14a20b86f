/*
 * Stand-in for the native offline engine (odataofflinejni), which cannot be had: the objects its
 * calls take and give.
 */
package engine;

import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.RequestType;
import com.sap.smp.client.odata.offline.lodata.ResponseType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's requests, responses, errors and failures.
 */
class Messages {

	/** An engine error: the code of an ErrorCode constant and a reason. */
	static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	// Codes of the ErrorCode constants the engine reports.
	static final int AUTHENTICATION_REQUIRED = 100;
	static final int COMMUNICATION_ERROR = 101;
	static final int SERVER_ERROR = 102;
	static final int INVALID_RESOURCE_PATH = 103;
	static final int RESOURCE_NOT_FOUND = 104;
	static final int INVALID_PAYLOAD = 105;
	static final int STORE_FILE_ERROR = 106;
	static final int OPERATION_CANCELLED = 107;

	/** The error out-parameter. */
	static class Error {
		int code;
		String reason;

		boolean ok() {
			return reason == null;
		}

		void set(Failure f) {
			code = f.code;
			reason = f.getMessage();
		}
	}

	static class Request {
		Method method = Method.NOT_SET;
		String path;
		final Map<String, String> headers = new LinkedHashMap<>();
		String customTag;
		Entity payload;
		String link;
		ByteArrayOutputStream stream;
		final Object allocator = new Object();
	}

	static class ChangeSet {
		final List<Request> requests = new ArrayList<>();
	}

	static class Batch {
		final List<Object> items = new ArrayList<>();
		final Map<String, String> headers = new LinkedHashMap<>();
	}

	static class Response {
		ResponseType type = ResponseType.NOT_SET;
		int status = 200;
		String customTag;
		final Map<String, String> headers = new LinkedHashMap<>();
		Error error;
		EdmModel edm;
		EdmModel.EntitySet set;
		List<Entity> entities;
		Entity entity;
		EdmModel.Property property;
		EdmModel.ComplexProperty complexProperty;
		Object value;
		String text;
		List<String> links;
		int count;
		byte[] stream;
		int read;
	}

	/** The responses of a batch, in order: a Response or a list of a change set's. */
	static class BatchResponse {
		final List<Object> items = new ArrayList<>();
	}

	/** A queued request the server refused. */
	static class RequestFailure {
		String errorCode;
		String message;
		String innerError;
		String customTag;
		RequestType requestType;
		String url;
		int status;
	}
}
