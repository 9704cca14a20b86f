/*
 * Stand-in for the native offline engine (odataofflinejni), which cannot be had: one store, its
 * entities held in memory and saved in the store's file, its request queue, and its traffic with
 * the back end. Query options of requests are ignored.
 */
package engine;

import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.LODataStoreListener;
import com.sap.smp.client.odata.offline.lodata.LODataSyncProgressListener;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.ProgressState;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;
import com.sap.smp.client.odata.offline.lodata.RequestType;
import com.sap.smp.client.odata.offline.lodata.ResponseType;
import com.sap.smp.client.odata.offline.lodata.StoreNotification;
import com.sap.smp.client.odata.offline.lodata.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A store: what the engine's Store does, on data in memory saved as JSON in
 * STORE-PATH/STORE-NAME.udb.
 */
class LocalStore {

	/** The settings of StoreInfo. */
	static class Info {
		String name;
		String path;
		String host;
		int port;
		boolean https;
		String urlSuffix = "";
		String serviceRoot = "";
		final List<String[]> definingRequests = new ArrayList<>();
		final Map<String, String> customHeaders = new LinkedHashMap<>();
		final Map<String, String> customCookies = new LinkedHashMap<>();

		File file() {
			return new File(path, name + ".udb");
		}
	}

	/** A modification waiting for the next flush. */
	static class Queued {
		String method;
		String path;
		String body;
		String contentType;
		String customTag;
		RequestType requestType;
		String localKey;
		String category;
	}

	private Info info;
	EdmModel edm;
	private final Map<String, LinkedHashMap<String, Entity>> sets = new LinkedHashMap<>();
	private final List<Queued> queue = new ArrayList<>();
	private final Map<String, String> streamRequests = new LinkedHashMap<>();
	private LODataRequestErrorListener requestErrorListener;
	private volatile boolean cancelDownload;
	private volatile boolean cancelFlush;
	private boolean open;

	// ---- open, close, drop

	synchronized void open(Info info, String streamParams, LODataRequestErrorListener requestErrorListener,
			LODataStoreListener listener) throws Messages.Failure {
		this.info = info;
		this.requestErrorListener = requestErrorListener;
		state(listener, StoreState.OPENING);
		state(listener, StoreState.INITIALIZING);
		if (info.file().exists()) {
			load();
			if (!queue.isEmpty() && listener != null) {
				listener.storeNotification(StoreNotification.PENDING_FLUSH);
			}
		} else {
			cancelDownload = false;
			state(listener, StoreState.INITIAL_COMMUNICATION);
			// The metadata and, below, each defining request are fetched straight from the back
			// end over HTTP, and the stub builds the store from the answers itself. The real
			// engine instead sends the defining requests to the offline server, which reads the
			// back end and builds the database that the client then downloads.
			String[] metadata = http("GET", serviceUrl() + "/$metadata", null, null, streamParams);
			try {
				edm = new EdmModel(metadata[1]);
			} catch (Exception e) {
				throw new Messages.Failure(Messages.INVALID_PAYLOAD, "The metadata cannot be read: " + e);
			}
			state(listener, StoreState.DOWNLOADING);
			long received = metadata[1].length();
			for (String[] definingRequest : info.definingRequests) {
				received += download(definingRequest, streamParams);
				if (listener != null) {
					listener.updateSyncProgress(new ProgressStatus(ProgressState.STORE_DOWNLOADING, 0, received, 0));
				}
			}
			save();
		}
		open = true;
		state(listener, StoreState.OPEN);
	}

	private static void state(LODataStoreListener listener, StoreState state) {
		if (listener != null) {
			listener.storeStateChanged(state);
		}
	}

	synchronized void close() {
		if (open) {
			open = false;
			try {
				save();
			} catch (Messages.Failure e) {
				// the store is closed all the same
			}
		}
	}

	static void drop(Info info) throws Messages.Failure {
		File file = info.file();
		if (file.exists() && !file.delete()) {
			throw new Messages.Failure(Messages.STORE_FILE_ERROR, "Cannot delete " + file);
		}
	}

	String serviceUrl() {
		String root = info.serviceRoot.startsWith("/") ? info.serviceRoot : "/" + info.serviceRoot;
		if (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		return (info.https ? "https" : "http") + "://" + info.host + ":" + info.port + info.urlSuffix + root;
	}

	// ---- the store file

	private void save() throws Messages.Failure {
		try {
			// the engine makes the store's folder, as a new database does
			Files.createDirectories(info.file().toPath().getParent());
			Files.write(info.file().toPath(), snapshot().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new Messages.Failure(Messages.STORE_FILE_ERROR, "Cannot write " + info.file() + ": " + e);
		}
	}

	private void load() throws Messages.Failure {
		try {
			restore(new String(Files.readAllBytes(info.file().toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new Messages.Failure(Messages.STORE_FILE_ERROR, "Cannot read " + info.file() + ": " + e);
		}
	}

	/** The store's content as JSON text. */
	private String snapshot() throws Exception {
		JSONObject json = new JSONObject().put("edmx", edm.edmx);
		JSONObject data = new JSONObject();
		for (Map.Entry<String, LinkedHashMap<String, Entity>> set : sets.entrySet()) {
			JSONArray entities = new JSONArray();
			for (Entity e : set.getValue().values()) {
				entities.put(new JSONObject().put("key", e.key).put("etag", e.etag).put("local", e.local)
						.put("error", e.error).put("contentType", e.contentType)
						.put("media", e.media == null ? null : Base64.getEncoder().encodeToString(e.media))
						.put("values", Json.write(e.values)));
			}
			data.put(set.getKey(), entities);
		}
		JSONArray q = new JSONArray();
		for (Queued r : queue) {
			q.put(new JSONObject().put("method", r.method).put("path", r.path).put("body", r.body)
					.put("contentType", r.contentType).put("customTag", r.customTag)
					.put("requestType", r.requestType.name()).put("localKey", r.localKey).put("category", r.category));
		}
		json.put("sets", data).put("queue", q).put("streams", new JSONObject(streamRequests));
		return json.toString();
	}

	private void restore(String snapshot) throws Exception {
		JSONObject json = new JSONObject(snapshot);
		edm = new EdmModel(json.getString("edmx"));
		sets.clear();
		JSONObject data = json.getJSONObject("sets");
		for (Iterator<String> it = data.keys(); it.hasNext();) {
			String name = it.next();
			EdmModel.EntitySet set = edm.entitySet(name);
			JSONArray entities = data.getJSONArray(name);
			for (int i = 0; i < entities.length(); i++) {
				JSONObject e = entities.getJSONObject(i);
				Entity entity = new Entity(set.type);
				entity.set = set;
				entity.key = e.getString("key");
				entity.etag = e.optString("etag", null);
				entity.local = e.getBoolean("local");
				entity.error = e.getBoolean("error");
				entity.contentType = e.optString("contentType", null);
				entity.media = e.has("media") ? Base64.getDecoder().decode(e.getString("media")) : null;
				Json.read(set.type, e.getJSONObject("values"), entity.values);
				entities(set).put(entity.key, entity);
			}
		}
		queue.clear();
		streamRequests.clear();
		JSONArray q = json.getJSONArray("queue");
		for (int i = 0; i < q.length(); i++) {
			JSONObject r = q.getJSONObject(i);
			Queued queued = new Queued();
			queued.method = r.getString("method");
			queued.path = r.getString("path");
			queued.body = r.optString("body", null);
			queued.contentType = r.optString("contentType", null);
			queued.customTag = r.optString("customTag", null);
			queued.requestType = RequestType.valueOf(r.getString("requestType"));
			queued.localKey = r.optString("localKey", null);
			queued.category = r.optString("category", null);
			queue.add(queued);
		}
		JSONObject streams = json.getJSONObject("streams");
		for (Iterator<String> it = streams.keys(); it.hasNext();) {
			String id = it.next();
			streamRequests.put(id, streams.getString(id));
		}
	}

	private LinkedHashMap<String, Entity> entities(EdmModel.EntitySet set) {
		return sets.computeIfAbsent(set.name, n -> new LinkedHashMap<>());
	}

	// ---- traffic with the back end

	private String[] http(String method, String url, byte[] body, String contentType, String streamParams)
			throws Messages.Failure {
		return http(method, url, body, contentType, streamParams, StandardCharsets.UTF_8);
	}

	/**
	 * Send a request to the back end; returns {status, body, Content-Type}, the body read in the
	 * given character set. Stream parameters add cookies ("cookie=NAME=VALUE;") and headers
	 * ("header=NAME:VALUE;").
	 */
	private String[] http(String method, String url, byte[] body, String contentType, String streamParams,
			Charset charset) throws Messages.Failure {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			boolean tunnel = !method.equals("GET") && !method.equals("POST") && !method.equals("DELETE");
			c.setRequestMethod(tunnel ? "POST" : method);
			if (tunnel) {
				c.setRequestProperty("X-HTTP-Method", method);
			}
			c.setRequestProperty("Accept", "application/json");
			for (Map.Entry<String, String> h : info.customHeaders.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
			List<String> cookies = new ArrayList<>();
			for (Map.Entry<String, String> cookie : info.customCookies.entrySet()) {
				cookies.add(cookie.getKey() + "=" + cookie.getValue());
			}
			for (String param : (streamParams == null ? "" : streamParams).split(";")) {
				if (param.startsWith("cookie=")) {
					cookies.add(param.substring(7));
				} else if (param.startsWith("header=") && param.indexOf(':') > 0) {
					c.setRequestProperty(param.substring(7, param.indexOf(':')), param.substring(param.indexOf(':') + 1));
				}
			}
			if (!cookies.isEmpty()) {
				c.setRequestProperty("Cookie", String.join("; ", cookies));
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			String text = in == null ? "" : new String(in.readAllBytes(), charset);
			if (status == 401 || status == 403) {
				throw new Messages.Failure(Messages.AUTHENTICATION_REQUIRED, url + " answered " + status);
			}
			return new String[] { Integer.toString(status), text, c.getContentType() };
		} catch (IOException e) {
			throw new Messages.Failure(Messages.COMMUNICATION_ERROR, url + ": " + e);
		}
	}

	private String[] get(String url, String streamParams) throws Messages.Failure {
		String[] answer = http("GET", url, null, null, streamParams);
		if (!answer[0].startsWith("2")) {
			throw new Messages.Failure(Messages.SERVER_ERROR, "GET " + url + " answered " + answer[0] + ": " + answer[1]);
		}
		return answer;
	}

	/**
	 * Download a defining request {name, url, retrieveStreams} into its entity set: the entities it
	 * gives replace the set's downloaded ones; entities with changes not yet flushed stay. With
	 * retrieveStreams, or while a stream request names the defining request, the media of the
	 * entities it gives are downloaded too. Returns the bytes received.
	 */
	private long download(String[] definingRequest, String streamParams) throws Messages.Failure {
		String url = definingRequest[1];
		if (cancelDownload) {
			throw new Messages.Failure(Messages.OPERATION_CANCELLED, "The download was cancelled");
		}
		String relative = url.startsWith("/") ? url.substring(1) : url;
		String setName = relative.split("[(/?]")[0];
		EdmModel.EntitySet set = edm.entitySet(setName);
		if (set == null) {
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No entity set " + setName);
		}
		String[] answer = get(serviceUrl() + "/" + relative, streamParams);
		List<Entity> downloaded = new ArrayList<>();
		try {
			JSONArray results = Json.results(answer[1]);
			LinkedHashMap<String, Entity> entities = entities(set);
			entities.values().removeIf(e -> !e.local);
			for (int i = 0; i < results.length(); i++) {
				Entity entity = new Entity(set.type);
				entity.set = set;
				Json.read(set.type, results.getJSONObject(i), entity.values);
				entity.key = Json.key(set.type, entity.values);
				JSONObject metadata = results.getJSONObject(i).optJSONObject("__metadata");
				entity.etag = metadata == null ? null : metadata.optString("etag", null);
				if (!entities.containsKey(entity.key)) {
					entities.put(entity.key, entity);
					downloaded.add(entity);
				}
			}
		} catch (Exception e) {
			throw new Messages.Failure(Messages.INVALID_PAYLOAD, "The answer to " + url + " cannot be read: " + e);
		}
		long received = answer[1].length();
		if (set.type.media && (Boolean.parseBoolean(definingRequest[2]) || streamRequests.containsValue(definingRequest[0])
				|| streamRequests.containsValue(url))) {
			for (Entity entity : downloaded) {
				String[] media = http("GET", serviceUrl() + "/" + entity.path() + "/$value", null, null, streamParams,
						StandardCharsets.ISO_8859_1);
				if (media[0].startsWith("2")) {
					entity.media = media[1].getBytes(StandardCharsets.ISO_8859_1);
					entity.contentType = media[2];
					received += entity.media.length;
				}
			}
		}
		return received;
	}

	synchronized void refresh(String subset, String streamParams, LODataSyncProgressListener progress)
			throws Messages.Failure {
		cancelDownload = false;
		// names of defining requests (or their URLs), separated by commas, each maybe in quotes
		List<String> names = subset == null ? null : Arrays.asList(subset.replace("\"", "").split(","));
		long received = 0;
		for (String[] definingRequest : info.definingRequests) {
			if (names == null || names.contains(definingRequest[0]) || names.contains(definingRequest[1])) {
				received += download(definingRequest, streamParams);
				if (progress != null) {
					progress.updateSyncProgress(new ProgressStatus(ProgressState.REFRESH, 0, received, 0));
				}
			}
		}
		save();
	}

	/**
	 * Send the queued requests (of the given upload categories, if any) in order. A request the
	 * server refuses is reported to the request-error listener and leaves the queue all the same.
	 */
	synchronized void flush(String streamParams, LODataSyncProgressListener progress, String[] categories)
			throws Messages.Failure {
		cancelFlush = false;
		long sent = 0;
		for (Iterator<Queued> it = queue.iterator(); it.hasNext();) {
			Queued q = it.next();
			if (categories != null && !Arrays.asList(categories).contains(q.category)) {
				continue;
			}
			if (cancelFlush) {
				save();
				throw new Messages.Failure(Messages.OPERATION_CANCELLED, "The flush was cancelled");
			}
			// a media stream's bytes are kept one char each
			boolean media = q.requestType == RequestType.POST_MEDIA_STREAM || q.requestType == RequestType.PUT_MEDIA_STREAM;
			byte[] body = q.body == null ? null : q.body.getBytes(media ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
			// Each queued request is sent straight to the back end, one HTTP call per request. The
			// real engine instead uploads the request queue to the offline server, which replays
			// it against the back end.
			String[] answer = http(q.method, serviceUrl() + "/" + q.path, body, q.contentType, streamParams);
			sent += body == null ? 0 : body.length;
			it.remove();
			if (answer[0].startsWith("2")) {
				accepted(q, answer[1]);
			} else {
				// A refused request only marks its local entity and is reported to the listener.
				// The stub adds no entry to an error archive the app could read back, unlike the
				// real engine, which records failed requests in its ErrorArchive entity set.
				refused(q, Integer.parseInt(answer[0]), answer[1]);
			}
			if (progress != null) {
				progress.updateSyncProgress(new ProgressStatus(ProgressState.FLUSH_REQUEST_QUEUE, sent, 0, 0));
			}
		}
		save();
	}

	private void accepted(Queued q, String body) {
		String setName = q.path.split("[(/]")[0];
		EdmModel.EntitySet set = edm.entitySet(setName);
		if (set == null) {
			return;
		}
		LinkedHashMap<String, Entity> entities = entities(set);
		Entity entity = q.localKey != null ? entities.get(q.localKey) : null;
		if (entity != null && q.method.equals("POST")) {
			// the server's entity takes the place of the local one
			try {
				entities.remove(q.localKey);
				Json.read(set.type, Json.results(body).getJSONObject(0), entity.values);
				entity.key = Json.key(set.type, entity.values);
			} catch (Exception e) {
				// an answer without the entity: the local one stays as it is
			}
			entity.local = false;
			entities.put(entity.key, entity);
		}
	}

	private void refused(Queued q, int status, String body) {
		Messages.RequestFailure failure = new Messages.RequestFailure();
		failure.errorCode = Integer.toString(status);
		failure.message = body;
		try {
			JSONObject error = new JSONObject(body).getJSONObject("error");
			failure.errorCode = error.optString("code", failure.errorCode);
			Object message = error.opt("message");
			failure.message = message instanceof JSONObject ? ((JSONObject) message).optString("value") : String.valueOf(message);
			failure.innerError = error.has("innererror") ? error.get("innererror").toString() : null;
		} catch (Exception e) {
			// not an OData error: the body is the message
		}
		failure.customTag = q.customTag;
		failure.requestType = q.requestType;
		failure.url = q.path;
		failure.status = status;
		if (q.localKey != null) {
			Entity entity = entities(edm.entitySet(q.path.split("[(/]")[0])).get(q.localKey);
			if (entity != null) {
				entity.error = true;
			}
		}
		if (requestErrorListener != null) {
			requestErrorListener.requestFailed(Shadows.wrap(com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure.class, failure));
		}
	}

	void cancelDownload() {
		cancelDownload = true;
	}

	void cancelFlush() {
		cancelFlush = true;
	}

	synchronized boolean queueIsEmpty() {
		return queue.isEmpty();
	}

	synchronized void registerStreamRequest(String id, String definingRequest) throws Messages.Failure {
		streamRequests.put(id, definingRequest);
		save();
	}

	synchronized void unregisterStreamRequest(String id) throws Messages.Failure {
		if (streamRequests.remove(id) == null) {
			throw new Messages.Failure(Messages.RESOURCE_NOT_FOUND, "No stream request " + id);
		}
		save();
	}

	/**
	 * Upload the store file to the server: plain, or encrypted with a key made from the password.
	 */
	synchronized void sendStore(String streamParams, String password) throws Messages.Failure {
		save();
		try {
			byte[] bytes = Files.readAllBytes(info.file().toPath());
			if (password != null) {
				SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
				byte[] salt = info.name.getBytes(StandardCharsets.UTF_8);
				byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 128)).getEncoded();
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
				bytes = cipher.doFinal(bytes);
			}
			String url = (info.https ? "https" : "http") + "://" + info.host + ":" + info.port + info.urlSuffix
					+ "/MobiLink/ServletAsync/store?name=" + info.name + (password != null ? "&encrypted=true" : "");
			String[] answer = http("POST", url, bytes, "application/octet-stream", streamParams);
			if (!answer[0].startsWith("2")) {
				throw new Messages.Failure(Messages.SERVER_ERROR, "Sending the store answered " + answer[0]);
			}
		} catch (Messages.Failure e) {
			throw e;
		} catch (Exception e) {
			throw new Messages.Failure(Messages.STORE_FILE_ERROR, "Cannot send the store: " + e);
		}
	}

	// ---- requests on the local data

	/** A resource path taken apart: the entity set, the entity, and what follows. */
	private class Target {
		EdmModel.EntitySet set;
		Entity entity;
		String predicate;
		final List<String> rest = new ArrayList<>();
	}

	private Target target(String path) throws Messages.Failure {
		String relative = path;
		String root = serviceUrl();
		if (relative.startsWith(root)) {
			relative = relative.substring(root.length());
		} else if (relative.contains("://")) {
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "The URL " + path + " is not under " + root);
		}
		relative = relative.split("\\?")[0];
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		Target t = new Target();
		if (relative.isEmpty()) {
			return t;
		}
		List<String> segments = new ArrayList<>(Arrays.asList(relative.split("/")));
		String first = segments.remove(0);
		int paren = first.indexOf('(');
		String setName = paren < 0 ? first : first.substring(0, paren);
		t.set = edm == null ? null : edm.entitySet(setName);
		if (t.set == null) {
			if (first.equals("$metadata")) {
				t.rest.add(first);
				return t;
			}
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No entity set " + setName);
		}
		if (paren >= 0) {
			t.predicate = Json.canonicalKey(t.set.type, first.substring(paren + 1, first.lastIndexOf(')')));
			t.entity = entities(t.set).get(t.predicate);
		}
		t.rest.addAll(segments);
		return t;
	}

	/**
	 * The entity set of the entities a URL addresses, following a navigation property.
	 */
	synchronized EdmModel.EntitySet entitySetFromUrl(String url) throws Messages.Failure {
		Target t = target(url);
		if (t.set == null) {
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No entity set in " + url);
		}
		EdmModel.NavigationProperty nav = t.rest.isEmpty() ? null : t.set.type.navigationProperty(t.rest.get(0));
		return nav == null ? t.set : edm.target(t.set, nav);
	}

	/**
	 * What a request with this URL and method carries: ENTITY, LINK, ENTITY_TYPE_PROPERTY,
	 * COMPLEX_TYPE_PROPERTY, VALUE, STREAM or EMPTY.
	 */
	synchronized PayloadType payloadType(String url, Method method) throws Messages.Failure {
		Target t = target(url);
		if (method == Method.DEL || t.set == null) {
			return PayloadType.EMPTY;
		}
		if (t.rest.isEmpty()) {
			return method == Method.POST && t.entity == null && t.set.type.media ? PayloadType.STREAM : PayloadType.ENTITY;
		}
		String next = t.rest.get(0);
		if (next.equals("$links")) {
			return PayloadType.LINK;
		}
		if (next.equals("$value")) {
			return PayloadType.STREAM;
		}
		if (t.rest.size() > 1 && t.rest.get(1).equals("$value")) {
			return PayloadType.VALUE;
		}
		if (t.set.type.complexProperty(next) != null) {
			return PayloadType.COMPLEX_TYPE_PROPERTY;
		}
		return t.set.type.property(next) != null ? PayloadType.ENTITY_TYPE_PROPERTY : PayloadType.ENTITY;
	}

	synchronized Messages.Response execute(Messages.Request request) {
		Messages.Response response = new Messages.Response();
		response.edm = edm;
		response.customTag = request.customTag;
		try {
			run(request, response);
		} catch (Messages.Failure f) {
			response.type = ResponseType.ERR;
			response.status = f.code == Messages.RESOURCE_NOT_FOUND ? 404 : 400;
			response.error = new Messages.Error();
			response.error.set(f);
		}
		return response;
	}

	private void run(Messages.Request request, Messages.Response response) throws Messages.Failure {
		Target t = target(request.path);
		if (t.set == null) {
			if (t.rest.isEmpty()) {
				response.type = ResponseType.SERVICE_DOCUMENT;
			} else {
				response.type = ResponseType.METADATA_DOCUMENT;
				response.text = edm.edmx;
			}
			return;
		}
		if (t.predicate != null && t.entity == null) {
			throw new Messages.Failure(Messages.RESOURCE_NOT_FOUND, "No entity " + t.set.name + "(" + t.predicate + ")");
		}
		switch (request.method) {
		case GET:
			read(t, response);
			break;
		case POST:
			create(t, request, response);
			break;
		case PUT:
		case PATCH:
			update(t, request, response);
			break;
		case DEL:
			delete(t, request, response);
			break;
		default:
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No method given for " + request.path);
		}
	}

	private void read(Target t, Messages.Response response) throws Messages.Failure {
		response.set = t.set;
		if (t.entity == null) {
			List<Entity> all = new ArrayList<>(entities(t.set).values());
			if (!t.rest.isEmpty() && t.rest.get(0).equals("$count")) {
				response.type = ResponseType.COUNT;
				response.count = all.size();
			} else {
				response.type = ResponseType.ENTITY_SET;
				response.entities = all;
			}
			return;
		}
		response.entity = t.entity;
		if (t.entity.etag != null) {
			response.headers.put("ETag", t.entity.etag);
		}
		if (t.rest.isEmpty()) {
			response.type = ResponseType.ENTITY_TYPE;
			return;
		}
		String next = t.rest.get(0);
		EdmModel.NavigationProperty nav = t.set.type.navigationProperty(t.rest.get(next.equals("$links") ? 1 : 0));
		if (next.equals("$value")) {
			if (t.entity.media == null) {
				throw new Messages.Failure(Messages.RESOURCE_NOT_FOUND, "No media of " + t.entity.path());
			}
			response.type = ResponseType.MEDIA_STREAM;
			response.stream = t.entity.media;
			response.headers.put("Content-Type", t.entity.contentType);
			response.headers.put("Content-Length", Integer.toString(t.entity.media.length));
		} else if (nav != null) {
			List<Entity> related = related(t.set, t.entity, nav);
			boolean many = nav.relationship.end(nav.toRole).multiplicity == 2;
			response.set = edm.target(t.set, nav);
			if (!many && related.isEmpty()) {
				throw new Messages.Failure(Messages.RESOURCE_NOT_FOUND, "No " + nav.name + " of " + t.entity.path());
			}
			if (next.equals("$links")) {
				response.type = many ? ResponseType.LINKS : ResponseType.LINK;
				response.links = new ArrayList<>();
				for (Entity e : related) {
					response.links.add(e.path());
				}
			} else if (many) {
				response.type = ResponseType.ENTITY_SET;
				response.entities = related;
			} else {
				response.type = ResponseType.ENTITY_TYPE;
				response.entity = related.get(0);
			}
		} else if (t.set.type.complexProperty(next) != null) {
			response.type = ResponseType.COMPLEX_TYPE;
			response.complexProperty = t.set.type.complexProperty(next);
			response.value = t.entity.values.get(next);
		} else if (t.set.type.property(next) != null) {
			response.property = t.set.type.property(next);
			response.value = t.entity.values.get(next);
			boolean raw = t.rest.size() > 1 && t.rest.get(1).equals("$value");
			response.type = raw ? ResponseType.VALUE : ResponseType.ENTITY_TYPE_PROPERTY;
			response.text = raw ? String.valueOf(response.value) : null;
		} else {
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No property " + next + " in " + t.set.type.name);
		}
	}

	/**
	 * The entities a navigation leads to, found through the association's referential constraint.
	 */
	private List<Entity> related(EdmModel.EntitySet set, Entity entity, EdmModel.NavigationProperty nav) {
		List<Entity> result = new ArrayList<>();
		EdmModel.EntitySet target = edm.target(set, nav);
		EdmModel.Association a = nav.relationship;
		if (target == null || a.principal < 0) {
			return result;
		}
		boolean fromPrincipal = a.principal == a.index(nav.fromRole);
		for (Entity candidate : entities(target).values()) {
			boolean match = true;
			for (String[] pair : a.constraint) {
				Object mine = entity.values.get(fromPrincipal ? pair[0] : pair[1]);
				Object theirs = candidate.values.get(fromPrincipal ? pair[1] : pair[0]);
				match &= mine != null && String.valueOf(mine).equals(String.valueOf(theirs));
			}
			if (match) {
				result.add(candidate);
			}
		}
		return result;
	}

	private void create(Target t, Messages.Request request, Messages.Response response) throws Messages.Failure {
		if (!t.rest.isEmpty() && t.rest.get(0).equals("$links")) {
			changeLink(t, request, "POST", RequestType.POST_LINKS);
			response.status = 204;
			return;
		}
		EdmModel.EntitySet set = t.set;
		Entity parent = null;
		EdmModel.NavigationProperty nav = null;
		if (t.entity != null) {
			nav = t.set.type.navigationProperty(t.rest.isEmpty() ? "" : t.rest.get(0));
			if (nav == null) {
				throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "Cannot create at " + request.path);
			}
			parent = t.entity;
			set = edm.target(t.set, nav);
		}
		Entity entity = request.payload;
		if (entity == null && request.stream != null) {
			entity = new Entity(set.type);
			entity.media = request.stream.toByteArray();
			entity.contentType = request.headers.get("Content-Type");
		}
		if (entity == null) {
			throw new Messages.Failure(Messages.INVALID_PAYLOAD, "No entity to create at " + request.path);
		}
		Entity created = insert(set, entity, parent, nav, request);
		response.type = ResponseType.ENTITY_TYPE;
		response.status = 201;
		response.set = set;
		response.entity = created;
		response.headers.put("Location", serviceUrl() + "/" + created.path());
		response.headers.put("ETag", created.etag);
	}

	private Entity insert(EdmModel.EntitySet set, Entity entity, Entity parent, EdmModel.NavigationProperty nav,
			Messages.Request request) throws Messages.Failure {
		entity.set = set;
		if (parent != null) {
			link(entity, parent, nav, true, false);
		}
		for (Map.Entry<String, List<String>> binding : entity.bindings.entrySet()) {
			EdmModel.NavigationProperty bound = set.type.navigationProperty(binding.getKey());
			for (String path : binding.getValue()) {
				Target other = target(path);
				if (other.entity == null) {
					throw new Messages.Failure(Messages.RESOURCE_NOT_FOUND, "No entity " + path + " to bind");
				}
				link(entity, other.entity, bound, false, false);
			}
		}
		boolean keyed = true;
		for (EdmModel.Property key : set.type.keys) {
			keyed &= entity.values.get(key.name) != null;
		}
		entity.key = keyed ? Json.key(set.type, entity.values)
				: "lodata_sys_eid=X'" + UUID.randomUUID().toString().replace("-", "").toUpperCase() + "'";
		if (entities(set).containsKey(entity.key)) {
			throw new Messages.Failure(Messages.INVALID_PAYLOAD, "An entity " + entity.path() + " exists already");
		}
		entity.local = true;
		entity.etag = "W/\"" + UUID.randomUUID() + "\"";
		entities(set).put(entity.key, entity);
		if (entity.media != null) {
			queue(request, "POST", set.name, null, entity.contentType, entity.key, RequestType.POST_MEDIA_STREAM);
			queue.get(queue.size() - 1).body = new String(entity.media, StandardCharsets.ISO_8859_1);
		} else {
			queue(request, "POST", set.name, body(entity), "application/json", entity.key, RequestType.POST_ENTITY_TYPE);
		}
		for (Map.Entry<String, List<Entity>> deep : entity.deep.entrySet()) {
			EdmModel.NavigationProperty deepNav = set.type.navigationProperty(deep.getKey());
			for (Entity child : deep.getValue()) {
				insert(edm.target(set, deepNav), child, entity, deepNav, request);
			}
		}
		save();
		return entity;
	}

	/**
	 * Relate an entity to another through a navigation property, or remove that relation, by
	 * setting the dependent's properties of the referential constraint.
	 */
	private static void link(Entity entity, Entity other, EdmModel.NavigationProperty nav, boolean fromOther, boolean remove) {
		EdmModel.Association a = nav.relationship;
		if (a.principal < 0) {
			return;
		}
		boolean otherIsPrincipal = fromOther ? a.principal == a.index(nav.fromRole) : a.principal == a.index(nav.toRole);
		for (String[] pair : a.constraint) {
			if (otherIsPrincipal) {
				entity.values.put(pair[1], remove ? null : other.values.get(pair[0]));
			} else {
				other.values.put(pair[1], remove ? null : entity.values.get(pair[0]));
			}
		}
	}

	/**
	 * A change through ENTITY/$links/NAV: POST adds and PUT replaces the link to the entity that the
	 * link payload addresses, DELETE removes the link (to the entity that NAV(KEY) names, or the one
	 * of a single-valued end). The change is made here and queued for flush.
	 */
	private void changeLink(Target t, Messages.Request request, String method, RequestType type) throws Messages.Failure {
		String end = t.rest.size() > 1 ? t.rest.get(1) : "";
		int paren = end.indexOf('(');
		EdmModel.NavigationProperty nav = t.set.type.navigationProperty(paren < 0 ? end : end.substring(0, paren));
		if (t.entity == null || nav == null) {
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No link at " + request.path);
		}
		Entity other;
		String body = null;
		if (type == RequestType.DELETE_LINK) {
			EdmModel.EntitySet target = edm.target(t.set, nav);
			List<Entity> related = related(t.set, t.entity, nav);
			other = paren < 0 ? (related.isEmpty() ? null : related.get(0))
					: entities(target).get(Json.canonicalKey(target.type, end.substring(paren + 1, end.lastIndexOf(')'))));
			if (other == null || !related.contains(other)) {
				throw new Messages.Failure(Messages.RESOURCE_NOT_FOUND, "No link " + request.path);
			}
		} else {
			if (request.link == null) {
				throw new Messages.Failure(Messages.INVALID_PAYLOAD, "No link for " + request.path);
			}
			// the link's last segment, SET(KEY), whatever root comes before it
			other = target(request.link.substring(request.link.lastIndexOf('/', request.link.indexOf('(')) + 1)).entity;
			if (other == null) {
				throw new Messages.Failure(Messages.RESOURCE_NOT_FOUND, "No entity " + request.link + " to link");
			}
			body = new JSONObject(Map.of("uri", serviceUrl() + "/" + other.path())).toString();
		}
		link(t.entity, other, nav, false, type == RequestType.DELETE_LINK);
		queue(request, method, t.entity.path() + "/$links/" + end, body, body == null ? null : "application/json", null, type);
		save();
	}

	private static String body(Entity entity) throws Messages.Failure {
		try {
			return Json.write(entity.values).toString();
		} catch (Exception e) {
			throw new Messages.Failure(Messages.INVALID_PAYLOAD, e.toString());
		}
	}

	private void update(Target t, Messages.Request request, Messages.Response response) throws Messages.Failure {
		if (t.entity == null) {
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No entity to update at " + request.path);
		}
		String ifMatch = request.headers.get("If-Match");
		if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(t.entity.etag)) {
			throw new Messages.Failure(Messages.INVALID_PAYLOAD, "The ETag " + ifMatch + " does not match");
		}
		if (!t.rest.isEmpty() && t.rest.get(0).equals("$links")) {
			changeLink(t, request, "PUT", RequestType.PUT_LINK);
			response.status = 204;
			return;
		}
		String method = request.method == Method.PUT ? "PUT" : "MERGE";
		String path = t.entity.path();
		String body;
		RequestType type;
		if (t.rest.isEmpty()) {
			if (request.payload == null) {
				throw new Messages.Failure(Messages.INVALID_PAYLOAD, "No entity for " + request.path);
			}
			if (request.method == Method.PUT) {
				t.entity.values.keySet().retainAll(keyNames(t.set.type));
			}
			t.entity.values.putAll(request.payload.values);
			body = body(request.payload);
			type = request.method == Method.PUT ? RequestType.PUT_ENTITY_TYPE : RequestType.PATCH_ENTITY_TYPE;
		} else if (t.rest.get(0).equals("$value") && request.stream != null) {
			t.entity.media = request.stream.toByteArray();
			t.entity.contentType = request.headers.get("Content-Type");
			path += "/$value";
			method = "PUT";
			body = new String(t.entity.media, StandardCharsets.ISO_8859_1);
			type = RequestType.PUT_MEDIA_STREAM;
		} else {
			if (request.payload == null || !request.payload.values.containsKey(t.rest.get(0))) {
				throw new Messages.Failure(Messages.INVALID_PAYLOAD, "No value for " + request.path);
			}
			Object value = request.payload.values.get(t.rest.get(0));
			t.entity.values.put(t.rest.get(0), value);
			path += "/" + t.rest.get(0);
			method = "PUT";
			try {
				body = new JSONObject().put(t.rest.get(0), value instanceof Map ? Json.write(Json.map(value)) : value).toString();
			} catch (Exception e) {
				throw new Messages.Failure(Messages.INVALID_PAYLOAD, e.toString());
			}
			type = RequestType.PUT_ENTITY_TYPE_PROPERTY;
		}
		t.entity.etag = "W/\"" + UUID.randomUUID() + "\"";
		queue(request, method, path, body, request.stream != null ? t.entity.contentType : "application/json", null, type);
		response.status = 204;
		response.headers.put("ETag", t.entity.etag);
		save();
	}

	private static List<String> keyNames(EdmModel.EntityType type) {
		List<String> names = new ArrayList<>();
		for (EdmModel.Property key : type.keys) {
			names.add(key.name);
		}
		return names;
	}

	private void delete(Target t, Messages.Request request, Messages.Response response) throws Messages.Failure {
		if (t.entity == null) {
			throw new Messages.Failure(Messages.INVALID_RESOURCE_PATH, "No entity to delete at " + request.path);
		}
		if (!t.rest.isEmpty() && t.rest.get(0).equals("$links")) {
			changeLink(t, request, "DELETE", RequestType.DELETE_LINK);
		} else {
			entities(t.set).remove(t.entity.key);
			if (t.entity.local) {
				// never sent: the queued creation goes with it
				queue.removeIf(q -> t.entity.key.equals(q.localKey));
			} else {
				queue(request, "DELETE", t.entity.path(), null, null, null, RequestType.DELETE_ENTITY_TYPE);
			}
		}
		response.status = 204;
		save();
	}

	private void queue(Messages.Request request, String method, String path, String body, String contentType,
			String localKey, RequestType type) {
		Queued q = new Queued();
		q.method = method;
		q.path = path;
		q.body = body;
		q.contentType = contentType;
		q.customTag = request.customTag;
		q.localKey = localKey;
		q.requestType = type;
		q.category = request.headers.get("OfflineOData.UploadCategory");
		queue.add(q);
	}

	/**
	 * Run a batch: query operations one by one, and each change set as a whole: when one of its
	 * requests fails, the changes of the others are undone.
	 */
	synchronized Messages.BatchResponse executeBatch(Messages.Batch batch) throws Messages.Failure {
		Messages.BatchResponse result = new Messages.BatchResponse();
		for (Object item : batch.items) {
			if (item instanceof Messages.Request) {
				result.items.add(execute((Messages.Request) item));
				continue;
			}
			String before;
			try {
				before = snapshot();
			} catch (Exception e) {
				throw new Messages.Failure(Messages.STORE_FILE_ERROR, e.toString());
			}
			List<Messages.Response> responses = new ArrayList<>();
			Map<String, String> created = new LinkedHashMap<>();
			for (Messages.Request request : ((Messages.ChangeSet) item).requests) {
				String contentId = request.headers.get("Content-ID");
				if (request.path.startsWith("$")) {
					String reference = request.path.split("/")[0].substring(1);
					if (created.containsKey(reference)) {
						request.path = created.get(reference) + request.path.substring(reference.length() + 1);
					}
				}
				Messages.Response response = execute(request);
				responses.add(response);
				if (response.type == ResponseType.ERR) {
					try {
						restore(before);
					} catch (Exception e) {
						throw new Messages.Failure(Messages.STORE_FILE_ERROR, e.toString());
					}
					save();
					responses = new ArrayList<>();
					responses.add(response);
					break;
				}
				if (contentId != null && response.entity != null) {
					created.put(contentId, response.entity.path());
				}
			}
			result.items.add(responses);
		}
		return result;
	}
}
