/*
 * Stand-in for the native offline engine (odataofflinejni), which cannot be had: an entity held
 * in memory, or the payload of a request.
 */
package engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity: its values in OData V2 JSON form (a complex value is a map), key, ETag and state.
 * As a request payload it also carries deep inserts and bindings.
 */
class Entity {
	final EdmModel.EntityType type;
	EdmModel.EntitySet set;
	String key;
	final Map<String, Object> values = new LinkedHashMap<>();
	String etag;
	boolean local;
	boolean error;
	String contentType;
	byte[] media;
	String editLink;
	String entityID;
	final Map<String, List<Entity>> deep = new LinkedHashMap<>();
	final Map<String, List<String>> bindings = new LinkedHashMap<>();

	Entity(EdmModel.EntityType type) {
		this.type = type;
	}

	void addDeep(String nav, Entity entity) {
		deep.computeIfAbsent(nav, n -> new ArrayList<>()).add(entity);
	}

	void addBinding(String nav, String path) {
		bindings.computeIfAbsent(nav, n -> new ArrayList<>()).add(path);
	}

	String path() {
		return set.name + "(" + key + ")";
	}
}
