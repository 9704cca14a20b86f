/*
 * Stand-in for the native offline engine (odataofflinejni), which cannot be had: values in the
 * OData V2 JSON form and in URL literals.
 */
package engine;

import com.sap.smp.client.odata.offline.lodata.EdmType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between the OData V2 JSON form of values, their URL literals, and entities.
 */
class Json {

	/**
	 * A value read from JSON, normalised to the form the engine keeps for its type: numbers of the
	 * integer types as Integer, Double and Single as Double, the others as text.
	 */
	static Object normalise(EdmType type, Object json) {
		if (json == null || json == JSONObject.NULL) {
			return null;
		}
		switch (type) {
		case BOOLEAN:
			return json instanceof Boolean ? json : Boolean.valueOf(json.toString());
		case BYTE: case SBYTE: case INT16: case INT32:
			return json instanceof Number ? ((Number) json).intValue() : Integer.valueOf(json.toString());
		case DOUBLE: case SINGLE:
			return json instanceof Number ? ((Number) json).doubleValue() : Double.valueOf(json.toString());
		default:
			return json.toString();
		}
	}

	/**
	 * The URL literal of a value, as in a key predicate.
	 */
	static String literal(EdmType type, Object value) {
		String text = String.valueOf(value);
		switch (type) {
		case STRING:
			return "'" + text.replace("'", "''") + "'";
		case INT64:
			return text + "L";
		case DECIMAL:
			return text + "M";
		case GUID:
			return "guid'" + text + "'";
		case DATETIME:
			return "datetime'" + text + "'";
		default:
			return text;
		}
	}

	/**
	 * The value a URL literal stands for, as text.
	 */
	static String unliteral(String literal) {
		String text = literal.trim();
		int quote = text.indexOf('\'');
		if (quote >= 0 && text.endsWith("'")) {
			return text.substring(quote + 1, text.length() - 1).replace("''", "'");
		}
		if (text.matches("-?[0-9.]+[LMmdDfF]")) {
			return text.substring(0, text.length() - 1);
		}
		return text;
	}

	/**
	 * The key predicate of an entity: "1", "'a'" or "A=1,B='x'".
	 */
	static String key(EdmModel.EntityType type, Map<String, Object> values) {
		if (type.keys.size() == 1) {
			EdmModel.Property p = type.keys.get(0);
			return literal(p.type, values.get(p.name));
		}
		StringBuilder key = new StringBuilder();
		for (EdmModel.Property p : type.keys) {
			key.append(key.length() > 0 ? "," : "").append(p.name).append('=').append(literal(p.type, values.get(p.name)));
		}
		return key.toString();
	}

	/**
	 * The key predicate of a request, written as the entity's would be.
	 */
	static String canonicalKey(EdmModel.EntityType type, String predicate) {
		if (predicate.startsWith("lodata_sys_eid=")) {
			return predicate;
		}
		Map<String, Object> values = new LinkedHashMap<>();
		if (type.keys.size() == 1 && !predicate.contains("=")) {
			values.put(type.keys.get(0).name, unliteral(predicate));
		} else {
			for (String part : predicate.split(",")) {
				String[] nameValue = part.split("=", 2);
				values.put(nameValue[0].trim(), unliteral(nameValue[1]));
			}
		}
		return key(type, values);
	}

	/**
	 * Read an entity's values from its JSON object.
	 */
	static void read(EdmModel.StructType type, JSONObject json, Map<String, Object> values) {
		for (EdmModel.Property p : type.properties) {
			if (json.has(p.name)) {
				values.put(p.name, normalise(p.type, json.opt(p.name)));
			}
		}
		for (EdmModel.ComplexProperty cp : type.complexProperties) {
			JSONObject complex = json.optJSONObject(cp.name);
			if (complex != null) {
				Map<String, Object> complexValues = new LinkedHashMap<>();
				read(cp.type, complex, complexValues);
				values.put(cp.name, complexValues);
			}
		}
	}

	/**
	 * The JSON object of the given values.
	 */
	static JSONObject write(Map<String, Object> values) throws Exception {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			json.put(e.getKey(), v instanceof Map ? write(map(v)) : v == null ? JSONObject.NULL : v);
		}
		return json;
	}

	/**
	 * An entity in OData V2 JSON form, with its metadata and deferred navigation properties.
	 */
	static JSONObject entity(Entity entity, String base) throws Exception {
		JSONObject json = new JSONObject();
		String uri = base + "/" + entity.path();
		JSONObject metadata = new JSONObject().put("uri", uri).put("type", entity.type.qualifiedName());
		if (entity.etag != null) {
			metadata.put("etag", entity.etag);
		}
		if (entity.media != null) {
			metadata.put("media_src", uri + "/$value").put("content_type", entity.contentType);
		}
		json.put("__metadata", metadata);
		JSONObject values = write(entity.values);
		for (Iterator<String> it = values.keys(); it.hasNext();) {
			String name = it.next();
			json.put(name, values.get(name));
		}
		for (EdmModel.NavigationProperty nav : entity.type.navigationProperties) {
			json.put(nav.name, new JSONObject().put("__deferred", new JSONObject().put("uri", uri + "/" + nav.name)));
		}
		return json;
	}

	/**
	 * The entities of a V2 JSON response: {"d":{"results":[...]}}, {"d":[...]} or {"d":{...}}.
	 */
	static JSONArray results(String body) throws Exception {
		Object d = new JSONObject(body).get("d");
		if (d instanceof JSONArray) {
			return (JSONArray) d;
		}
		JSONObject object = (JSONObject) d;
		return object.has("results") ? object.getJSONArray("results") : new JSONArray().put(object);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object value) {
		return (Map<String, Object>) value;
	}
}
