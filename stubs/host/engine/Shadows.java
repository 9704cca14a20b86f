/*
 * Stand-in for the native offline engine (odataofflinejni), which cannot be had: Robolectric
 * shadows that serve the native methods of the lodata wrappers, each wrapper's handle standing for
 * an object of this engine.
 */
package engine;

import com.sap.smp.client.odata.offline.lodata.ArenaAllocator;
import com.sap.smp.client.odata.offline.lodata.BatchItemType;
import com.sap.smp.client.odata.offline.lodata.ChangeSet;
import com.sap.smp.client.odata.offline.lodata.ChangeSetResponse;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeResult;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntitySetResult;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.EntityTypeResult;
import com.sap.smp.client.odata.offline.lodata.ErrorResult;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.LODataLogListener;
import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.LODataSendStoreProgressListener;
import com.sap.smp.client.odata.offline.lodata.LODataStateChangeListener;
import com.sap.smp.client.odata.offline.lodata.LODataStoreListener;
import com.sap.smp.client.odata.offline.lodata.LODataSyncProgressListener;
import com.sap.smp.client.odata.offline.lodata.Link;
import com.sap.smp.client.odata.offline.lodata.LinksResult;
import com.sap.smp.client.odata.offline.lodata.Manager;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.odata.offline.lodata.OfflineODataAtomicBool;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.PropertyResult;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.RequestType;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseBatchItem;
import com.sap.smp.client.odata.offline.lodata.ResponseType;
import com.sap.smp.client.odata.offline.lodata.Store;
import com.sap.smp.client.odata.offline.lodata.StoreInfo;
import com.sap.smp.client.odata.offline.lodata.StreamResult;
import com.sap.smp.client.odata.offline.lodata.StreamWriter;
import com.sap.smp.client.odata.offline.lodata.Value;
import com.sap.smp.client.odata.offline.lodata.ValueType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The shadows, and the handles that tie each wrapper to its engine object.
 */
public class Shadows {

	private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
	private static final Map<Object, Long> ids = new IdentityHashMap<>();
	private static long next = 1;

	static synchronized long id(Object model) {
		if (model == null) {
			return 0;
		}
		Long id = ids.get(model);
		if (id == null) {
			id = next++;
			ids.put(model, id);
			objects.put(id, model);
		}
		return id;
	}

	static synchronized void release(Object wrapper) {
		Object model = objects.remove(handle(wrapper));
		if (model != null) {
			ids.remove(model);
		}
	}

	private static long handle(Object wrapper) {
		for (Class<?> c = wrapper.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField("handle");
				f.setAccessible(true);
				return f.getLong(wrapper);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("No handle in " + wrapper.getClass());
	}

	@SuppressWarnings("unchecked")
	static <T> T model(Object wrapper) {
		return wrapper == null ? null : (T) objects.get(handle(wrapper));
	}

	/** A wrapper of the given class for an engine object, or null for none. */
	static <T> T wrap(Class<T> type, Object model) {
		if (model == null) {
			return null;
		}
		try {
			Constructor<T> c = type.getDeclaredConstructor(long.class);
			c.setAccessible(true);
			return c.newInstance(id(model));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static <T> List<T> wrapAll(Class<T> type, List<?> models) {
		List<T> result = new ArrayList<>();
		for (Object model : models) {
			result.add(wrap(type, model));
		}
		return result;
	}

	private static void fail(LODataError error, Messages.Failure f) {
		if (error != null) {
			((Messages.Error) model(error)).set(f);
		}
	}

	/** A value: its type and the Java object that holds it. */
	static class Val {
		final ValueType type;
		final Object v;

		Val(ValueType type, Object v) {
			this.type = type;
			this.v = v;
		}
	}

	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");

	/** The value of a property in the engine's JSON form. */
	static Object toJson(Val value, EdmType type) {
		if (value == null || value.type == ValueType.NULL_TYPE) {
			return null;
		}
		Object v = value.v;
		switch (type) {
		case DATETIME:
		case DATETIME_OFFSET:
			return v instanceof String && ((String) v).startsWith("/Date(") ? v : "/Date(" + calendar(v).getTimeInMillis() + ")/";
		case BINARY:
			return v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v.toString();
		case BOOLEAN:
			return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
		default:
			return Json.normalise(type, v instanceof Number && (type == EdmType.INT64 || type == EdmType.DECIMAL) ? v.toString() : v);
		}
	}

	/** The value of a property held in the engine's JSON form. */
	static Val fromJson(Object json, EdmType type) {
		if (json == null) {
			return new Val(ValueType.NULL_TYPE, null);
		}
		switch (type) {
		case BINARY: return new Val(ValueType.BINARY_TYPE, Base64.getDecoder().decode(json.toString()));
		case BOOLEAN: return new Val(ValueType.BOOLEAN_TYPE, json);
		case BYTE: return new Val(ValueType.BYTE_TYPE, json);
		case DATETIME: return new Val(ValueType.DATETIME_TYPE, json);
		case DATETIME_OFFSET: return new Val(ValueType.DATETIME_OFFSET_TYPE, json);
		case DECIMAL: return new Val(ValueType.DECIMAL_TYPE, json);
		case DOUBLE: return new Val(ValueType.DOUBLE_TYPE, json);
		case GUID: return new Val(ValueType.GUID_TYPE, json);
		case INT16: return new Val(ValueType.INT16_TYPE, json);
		case INT32: return new Val(ValueType.INT32_TYPE, json);
		case INT64: return new Val(ValueType.INT64_TYPE, json);
		case SINGLE: return new Val(ValueType.SINGLE_TYPE, json);
		case SBYTE: return new Val(ValueType.SBYTE_TYPE, json);
		case TIME: return new Val(ValueType.TIME_TYPE, json);
		default: return new Val(ValueType.STRING_TYPE, json);
		}
	}

	/**
	 * A date and time from "/Date(ms)/" or "yyyy-MM-ddTHH:mm:ss[.SSS][ +hh:mm]", in UTC unless an
	 * offset is given.
	 */
	static Calendar calendar(Object value) {
		String text = value.toString();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Matcher date = DATE.matcher(text);
		if (date.matches()) {
			c.setTimeInMillis(Long.parseLong(date.group(1)));
			return c;
		}
		Matcher m = Pattern.compile("(\\d+)-(\\d+)-(\\d+)T(\\d+):(\\d+):(\\d+)(?:\\.(\\d+))?\\s*(?:([+-])(\\d+):(\\d+))?").matcher(text);
		if (!m.find()) {
			throw new IllegalArgumentException("Not a date and time: " + text);
		}
		if (m.group(8) != null) {
			int offset = (Integer.parseInt(m.group(9)) * 60 + Integer.parseInt(m.group(10))) * 60000;
			c.setTimeZone(new SimpleTimeZone(m.group(8).equals("-") ? -offset : offset, "offset"));
		}
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		c.set(Calendar.MILLISECOND, m.group(7) == null ? 0 : Integer.parseInt((m.group(7) + "00").substring(0, 3)));
		return c;
	}

	/** The Method of its int value, as the wrappers send it. */
	static Method method(int value) {
		for (Method m : Method.values()) {
			if (m.getValue() == value) {
				return m;
			}
		}
		return Method.NOT_SET;
	}

	// ---------------------------------------------------------------- the store

	@Implements(value = Manager.class, isInAndroidSdk = false)
	public static class ShadowManager {
		/**
		 * The body is empty in this stub, so no engine setup happens here, unlike the native
		 * Manager.init, which initialises the offline engine library before stores are created.
		 */
		@Implementation
		protected static void init() {
		}

		/**
		 * The body is empty in this stub, unlike the native Manager.fini, which shuts down the
		 * engine library that init set up.
		 */
		@Implementation
		protected static void fini() {
		}

		/**
		 * This stub returns a fixed text, whereas the native library reports the version of its
		 * own build.
		 */
		@Implementation
		protected static String getLibraryVersion() {
			return "offline engine stand-in 1.0";
		}

		@Implementation
		protected static Store createStore() {
			return wrap(Store.class, new LocalStore());
		}

		@Implementation
		protected static void dropStore(StoreInfo storeInfo, LODataError error) {
			try {
				LocalStore.drop(model(storeInfo));
			} catch (Messages.Failure f) {
				fail(error, f);
			}
		}
	}

	@Implements(value = LODataError.class, isInAndroidSdk = false)
	public static class ShadowLODataError {
		@RealObject
		LODataError real;

		private Messages.Error error() {
			return model(real);
		}

		@Implementation
		protected long jniNew() {
			return id(new Messages.Error());
		}

		@Implementation
		protected void jniFini() {
			release(real);
		}

		@Implementation
		protected boolean isOK() {
			return error().ok();
		}

		@Implementation
		protected int getErrorCode() {
			return error().code;
		}

		@Implementation
		protected String getReason() {
			return error().reason;
		}

		@Implementation
		protected void clear() {
			error().code = 0;
			error().reason = null;
		}
	}

	@Implements(value = StoreInfo.class, isInAndroidSdk = false)
	public static class ShadowStoreInfo {
		@RealObject
		StoreInfo real;

		private LocalStore.Info info() {
			return model(real);
		}

		@Implementation
		protected long jniNew() {
			return id(new LocalStore.Info());
		}

		@Implementation
		protected void jniFini() {
			release(real);
		}

		@Implementation
		protected void setHost(String host) {
			info().host = host;
		}

		@Implementation
		protected void setPort(int port) {
			info().port = port;
		}

		@Implementation
		protected void setServiceRoot(String serviceRoot) {
			info().serviceRoot = serviceRoot;
		}

		@Implementation
		protected void setStoreName(String storeName) {
			info().name = storeName;
		}

		@Implementation
		protected String getStoreName() {
			return info().name;
		}

		@Implementation
		protected void setStorePath(String path) {
			info().path = path;
		}

		@Implementation
		protected String getStorePath() {
			return info().path;
		}

		@Implementation
		protected void setURLSuffix(String urlSuffix) {
			String suffix = urlSuffix == null || urlSuffix.equals("/") ? "" : urlSuffix;
			suffix = suffix.endsWith("/") ? suffix.substring(0, suffix.length() - 1) : suffix;
			info().urlSuffix = suffix.isEmpty() || suffix.startsWith("/") ? suffix : "/" + suffix;
		}

		@Implementation
		protected void setEnableHttps(boolean isHttps) {
			info().https = isHttps;
		}

		/**
		 * In this stub the header is always stored and the error argument is never set, so a
		 * caller's LODataError stays OK whatever the name or value.
		 */
		@Implementation
		protected void addCustomHeader(String headerName, String headerValue, LODataError error) {
			info().customHeaders.put(headerName, headerValue);
		}

		@Implementation
		protected void addCustomCookie(String cookieName, String cookieValue, LODataError error) {
			info().customCookies.put(cookieName, cookieValue);
		}

		@Implementation
		protected void addDefiningRequest(String name, String url, boolean retrieveStreams, LODataError error) {
			info().definingRequests.add(new String[] { name, url, Boolean.toString(retrieveStreams) });
		}
	}

	@Implements(value = Store.class, isInAndroidSdk = false)
	public static class ShadowStore {
		@RealObject
		Store real;

		private LocalStore store() {
			return model(real);
		}

		/**
		 * This stub ignores the cancel flag, the log listener and the state-change listener, so no
		 * log lines or open-state changes reach them, unlike the native open, which reports
		 * through these listeners.
		 */
		@Implementation
		protected void open(StoreInfo storeInfo, String url, OfflineODataAtomicBool cancel,
				LODataRequestErrorListener requestListener, LODataStoreListener storeListener, LODataLogListener logListener,
				LODataStateChangeListener state, LODataError error) {
			try {
				store().open(model(storeInfo), url, requestListener, storeListener);
			} catch (Messages.Failure f) {
				fail(error, f);
			}
		}

		/**
		 * This stub never sets the error argument on close, so a caller sees no close failure.
		 */
		@Implementation
		protected void jniClose(LODataError error) {
			store().close();
		}

		@Implementation
		protected void jniFini(LODataError error) {
			store().close();
			release(real);
		}

		@Implementation
		protected Response executeRequest(RequestSingle request) {
			return wrap(Response.class, store().execute(model(request)));
		}

		@Implementation
		protected ResponseBatch executeBatchRequest(RequestBatch batchRequest) {
			try {
				return wrap(ResponseBatch.class, store().executeBatch(model(batchRequest)));
			} catch (Messages.Failure f) {
				Messages.BatchResponse failed = new Messages.BatchResponse();
				failed.items.add(f);
				return wrap(ResponseBatch.class, failed);
			}
		}

		/**
		 * This stub ignores the cancel flag, so a flush cannot be cut short through it, whereas
		 * the native flush checks the flag.
		 */
		@Implementation
		protected void flushQueuedRequests(String configuration, OfflineODataAtomicBool cancel, LODataError error,
				LODataSyncProgressListener progress, String[] callbackStrings) {
			try {
				store().flush(configuration, progress, callbackStrings);
			} catch (Messages.Failure f) {
				fail(error, f);
			}
		}

		/**
		 * This stub ignores the cancel flag, so a refresh cannot be cut short through it.
		 */
		@Implementation
		protected void refresh(String subset, String configuration, OfflineODataAtomicBool cancel, LODataError error,
				LODataSyncProgressListener syncProgressListener) {
			try {
				store().refresh(subset, configuration, syncProgressListener);
			} catch (Messages.Failure f) {
				fail(error, f);
			}
		}

		/**
		 * This stub only forwards to the local store and never sets the error argument.
		 */
		@Implementation
		protected void cancelDownload(LODataError error) {
			store().cancelDownload();
		}

		@Implementation
		protected void cancelFlush(LODataError error) {
			store().cancelFlush();
		}

		/**
		 * This stub ignores the send-progress listener, so no progress reaches it.
		 */
		@Implementation
		protected void sendStore(String configuration, LODataError error, LODataSendStoreProgressListener send,
				String password) {
			try {
				store().sendStore(configuration, password);
			} catch (Messages.Failure f) {
				fail(error, f);
			}
		}

		@Implementation
		protected void registerStreamRequest(String id, String definingRequest, LODataError error) {
			try {
				store().registerStreamRequest(id, definingRequest);
			} catch (Messages.Failure f) {
				fail(error, f);
			}
		}

		@Implementation
		protected void unregisterStreamRequest(String id, LODataError error) {
			try {
				store().unregisterStreamRequest(id);
			} catch (Messages.Failure f) {
				fail(error, f);
			}
		}

		/**
		 * This stub never sets the error argument here, so the emptiness test cannot report a
		 * failure.
		 */
		@Implementation
		protected boolean getRequestQueueIsEmpty(LODataError error) {
			return store().queueIsEmpty();
		}

		@Implementation
		protected String getServiceRoot() {
			return store().serviceUrl();
		}

		@Implementation
		protected Edm getEdm() {
			return wrap(Edm.class, store().edm);
		}

		@Implementation
		protected EntityType getEntityTypeByName(String qualifiedName, LODataError error) {
			EdmModel.EntityType type = store().edm.entityType(qualifiedName);
			if (type == null) {
				fail(error, new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No entity type " + qualifiedName));
			}
			return wrap(EntityType.class, type);
		}

		@Implementation
		protected EntitySet getEntitySetFromURL(String url, LODataError error) {
			try {
				return wrap(EntitySet.class, store().entitySetFromUrl(url));
			} catch (Messages.Failure f) {
				fail(error, f);
				return null;
			}
		}

		@Implementation
		protected PayloadType jniPayloadTypeFromURL(String url, int method, LODataError error) {
			try {
				return store().payloadType(url, method(method));
			} catch (Messages.Failure f) {
				fail(error, f);
				return null;
			}
		}

		@Implementation
		protected StreamWriter createStreamWriter(RequestSingle request, LODataError error) {
			Messages.Request r = model(request);
			r.stream = new ByteArrayOutputStream();
			return wrap(StreamWriter.class, r.stream);
		}
	}

	@Implements(value = StreamWriter.class, isInAndroidSdk = false)
	public static class ShadowStreamWriter {
		@RealObject
		StreamWriter real;

		@Implementation
		protected void writeNextChunk(byte[] buffer, int length) {
			((ByteArrayOutputStream) model(real)).write(buffer, 0, length);
		}
	}

	// ---------------------------------------------------------------- requests

	@Implements(value = RequestSingle.class, isInAndroidSdk = false)
	public static class ShadowRequestSingle {
		@RealObject
		RequestSingle real;

		private Messages.Request request() {
			return model(real);
		}

		@Implementation
		protected long jniNew() {
			return id(new Messages.Request());
		}

		@Implementation
		protected void jniInit(String resourcePath, int method) {
			request().path = resourcePath;
			request().method = method(method);
		}

		@Implementation
		protected void jniFini() {
			release(real);
		}

		@Implementation
		protected void setCustomTag(String customTag) {
			request().customTag = customTag;
		}

		@Implementation
		protected ArenaAllocator getAllocator() {
			return wrap(ArenaAllocator.class, request().allocator);
		}

		@Implementation
		protected void setEntityPayload(ModifiedEntityTypeInstance etInstance) {
			request().payload = model(etInstance);
		}

		@Implementation
		protected void setLinkPayload(String link) {
			request().link = link;
		}

		@Implementation
		protected void setHeader(String header, String value, LODataError error) {
			request().headers.put(header, value);
		}
	}

	@Implements(value = RequestBatch.class, isInAndroidSdk = false)
	public static class ShadowRequestBatch {
		@RealObject
		RequestBatch real;

		private Messages.Batch batch() {
			return model(real);
		}

		@Implementation
		protected long jniNew() {
			return id(new Messages.Batch());
		}

		@Implementation
		protected void jniFini() {
			release(real);
		}

		@Implementation
		protected RequestSingle createQueryOperation() {
			Messages.Request request = new Messages.Request();
			batch().items.add(request);
			return wrap(RequestSingle.class, request);
		}

		@Implementation
		protected ChangeSet createChangeSet() {
			Messages.ChangeSet changeSet = new Messages.ChangeSet();
			batch().items.add(changeSet);
			return wrap(ChangeSet.class, changeSet);
		}

		@Implementation
		protected void setHeader(String header, String value, LODataError error) {
			batch().headers.put(header, value);
		}
	}

	@Implements(value = ChangeSet.class, isInAndroidSdk = false)
	public static class ShadowChangeSet {
		@RealObject
		ChangeSet real;

		@Implementation
		protected RequestSingle createOperation() {
			Messages.Request request = new Messages.Request();
			((Messages.ChangeSet) model(real)).requests.add(request);
			return wrap(RequestSingle.class, request);
		}
	}

	// ---------------------------------------------------------------- responses

	@Implements(value = Response.class, isInAndroidSdk = false)
	public static class ShadowResponse {
		@RealObject
		Response real;

		private Messages.Response response() {
			return model(real);
		}

		@Implementation
		protected void close() {
			release(real);
		}

		@Implementation
		protected String getHeader(String headerField) {
			return response().headers.get(headerField);
		}

		@Implementation
		protected ResponseType getResponseType() {
			return response().type;
		}

		@Implementation
		protected int getStatusCode() {
			return response().status;
		}

		@Implementation
		protected String getCustomTag() {
			return response().customTag;
		}

		@Implementation
		protected Edm getEdm() {
			return wrap(Edm.class, response().edm);
		}

		@Implementation
		protected ErrorResult getError() {
			return wrap(ErrorResult.class, response().error);
		}

		@Implementation
		protected EntityTypeResult getEntityTypeResult() {
			return wrap(EntityTypeResult.class, response().type == ResponseType.ENTITY_TYPE ? response() : null);
		}

		@Implementation
		protected EntitySetResult getEntitySetResult() {
			return wrap(EntitySetResult.class, response().type == ResponseType.ENTITY_SET ? response() : null);
		}

		@Implementation
		protected PropertyResult getPropertyResult() {
			return wrap(PropertyResult.class, response().property != null ? response() : null);
		}

		@Implementation
		protected ComplexTypeResult getComplexTypeResult() {
			return wrap(ComplexTypeResult.class, response().complexProperty != null ? response() : null);
		}

		@Implementation
		protected int getCount() {
			return response().count;
		}

		@Implementation
		protected String getMetadataDocument() {
			return response().text;
		}

		@Implementation
		protected StreamResult getStreamResult() {
			return wrap(StreamResult.class, response().stream != null ? response() : null);
		}

		@Implementation
		protected Link getLink() {
			List<String> links = response().links;
			return links == null || links.isEmpty() ? null : wrap(Link.class, new String[] { links.get(0) });
		}

		@Implementation
		protected LinksResult getLinksResult() {
			return wrap(LinksResult.class, response().links);
		}

		@Implementation
		protected Value getValue() {
			Messages.Response r = response();
			return r.property == null ? null : wrap(Value.class, fromJson(r.value, r.property.type));
		}

		/**
		 * The result in OData V2 JSON form (plain text for a count, a raw value or the metadata),
		 * with URIs under the location given, or else under the online service root.
		 */
		@Implementation
		protected String generateJSON(int flags, String inscope, String location, LODataError error) {
			Messages.Response r = response();
			String base = location != null ? location : inscope;
			try {
				switch (r.type) {
				case COUNT:
					return Integer.toString(r.count);
				case VALUE:
				case METADATA_DOCUMENT:
					return r.text;
				case ENTITY_SET:
					JSONArray results = new JSONArray();
					for (Entity e : r.entities) {
						results.put(Json.entity(e, base));
					}
					return new JSONObject().put("d", new JSONObject().put("results", results)).toString();
				case ENTITY_TYPE:
					return new JSONObject().put("d", Json.entity(r.entity, base)).toString();
				case ENTITY_TYPE_PROPERTY:
				case COMPLEX_TYPE:
					Map<String, Object> values = new LinkedHashMap<>();
					values.put(r.property != null ? r.property.name : r.complexProperty.name, r.value);
					return new JSONObject().put("d", Json.write(values)).toString();
				case LINK:
					return new JSONObject().put("d", new JSONObject().put("uri", base + "/" + r.links.get(0))).toString();
				case LINKS:
					JSONArray links = new JSONArray();
					for (String link : r.links) {
						links.put(new JSONObject().put("uri", base + "/" + link));
					}
					return new JSONObject().put("d", new JSONObject().put("results", links)).toString();
				case ERR:
					return new JSONObject().put("error", new JSONObject().put("code", r.error.code)
							.put("message", new JSONObject().put("lang", "en").put("value", r.error.reason))).toString();
				default:
					return "";
				}
			} catch (Exception e) {
				fail(error, new Messages.Failure(Messages.INVALID_PAYLOAD, e.toString()));
				return null;
			}
		}
	}

	@Implements(value = ErrorResult.class, isInAndroidSdk = false)
	public static class ShadowErrorResult {
		@RealObject
		ErrorResult real;

		@Implementation
		protected int getErrorCode() {
			Object e = model(real);
			return e instanceof Messages.Failure ? ((Messages.Failure) e).code : ((Messages.Error) e).code;
		}

		@Implementation
		protected String getReason() {
			Object e = model(real);
			return e instanceof Messages.Failure ? ((Messages.Failure) e).getMessage() : ((Messages.Error) e).reason;
		}
	}

	@Implements(value = StreamResult.class, isInAndroidSdk = false)
	public static class ShadowStreamResult {
		@RealObject
		StreamResult real;

		@Implementation
		protected int read(byte[] buffer, int offset, int length) {
			Messages.Response r = model(real);
			if (r.read >= r.stream.length) {
				return -1;
			}
			int n = Math.min(length, r.stream.length - r.read);
			System.arraycopy(r.stream, r.read, buffer, offset, n);
			r.read += n;
			return n;
		}
	}

	@Implements(value = ResponseBatch.class, isInAndroidSdk = false)
	public static class ShadowResponseBatch {
		@RealObject
		ResponseBatch real;

		private Messages.BatchResponse batch() {
			return model(real);
		}

		private Messages.Failure failure() {
			return batch().items.size() == 1 && batch().items.get(0) instanceof Messages.Failure
					? (Messages.Failure) batch().items.get(0) : null;
		}

		@Implementation
		protected ErrorResult getError() {
			return wrap(ErrorResult.class, failure());
		}

		@Implementation
		protected List<ResponseBatchItem> getItems() {
			return failure() != null ? new ArrayList<>() : wrapAll(ResponseBatchItem.class, new ArrayList<>(batch().items));
		}

		/**
		 * This stub gives a fixed 400 when the batch failed as a whole and 202 otherwise, whereas
		 * the native engine gives the status the batch actually received.
		 */
		@Implementation
		protected int getStatusCode() {
			return failure() != null ? 400 : 202;
		}

		@Implementation
		protected void close() {
			release(real);
		}
	}

	@Implements(value = ResponseBatchItem.class, isInAndroidSdk = false)
	public static class ShadowResponseBatchItem {
		@RealObject
		ResponseBatchItem real;

		@Implementation
		protected BatchItemType getBatchItemType() {
			return model(real) instanceof List ? BatchItemType.CHANGESET : BatchItemType.SINGLE;
		}

		@Implementation
		protected Response getResponse() {
			Object item = model(real);
			return item instanceof Messages.Response ? wrap(Response.class, item) : null;
		}

		@Implementation
		protected ChangeSetResponse getChangeSetResponse() {
			Object item = model(real);
			return item instanceof List ? wrap(ChangeSetResponse.class, item) : null;
		}
	}

	@Implements(value = ChangeSetResponse.class, isInAndroidSdk = false)
	public static class ShadowChangeSetResponse {
		@RealObject
		ChangeSetResponse real;

		@Implementation
		protected List<Response> getResponses() {
			return wrapAll(Response.class, model(real));
		}
	}

	@Implements(value = ModifyRequestFailure.class, isInAndroidSdk = false)
	public static class ShadowModifyRequestFailure {
		@RealObject
		ModifyRequestFailure real;

		private Messages.RequestFailure failure() {
			return model(real);
		}

		@Implementation
		protected String getErrorCode() {
			return failure().errorCode;
		}

		@Implementation
		protected String getErrorMessage() {
			return failure().message;
		}

		@Implementation
		protected String getInnerError() {
			return failure().innerError;
		}

		@Implementation
		protected String getCustomTag() {
			return failure().customTag;
		}

		@Implementation
		protected RequestType getRequestType() {
			return failure().requestType;
		}

		@Implementation
		protected String getRequestURL() {
			return failure().url;
		}

		@Implementation
		protected int getResponseCode() {
			return failure().status;
		}
	}
}
