/*
 * Stand-in for the mobile platform server: the OData back end the offline store talks to, with
 * its metadata from an EDMX file and its entity sets from JSON files, changed in memory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An OData V2 service at /odata: DATA-FOLDER/odata/metadata.xml is its $metadata, and
 * DATA-FOLDER/odata/SET.json (a JSON array of entities) the first content of each entity set.
 * GET reads sets and entities by key (query options are ignored); POST creates (400 for a key that
 * exists); PUT, MERGE and PATCH (also as POST with X-HTTP-Method) change, DELETE removes (404 for a
 * key that does not exist). POST, PUT and DELETE on $links change links through the referential
 * constraints. An entity of an m:HasStream type keeps a media stream (the first ones from
 * DATA-FOLDER/odata/media/SET/KEY.EXTENSION): GET and PUT on SET(KEY)/$value read and replace it,
 * and a POST of a non-JSON body to its set creates an entity with a new key and that media.
 */
class ODataService {

	private final File folder;
	private String metadata;
	/** entity set to {entity type name, key property names...} */
	private final Map<String, List<String>> sets = new LinkedHashMap<>();
	private final Map<String, Map<String, JSONObject>> data = new LinkedHashMap<>();
	private String namespace;
	/** SET/NAV to its NavigationProperty, ASSOCIATION to its Association, ASSOCIATION/ROLE to its entity set */
	private final Map<String, Element> navigations = new LinkedHashMap<>();
	private final Map<String, Element> associations = new LinkedHashMap<>();
	private final Map<String, String> roleSets = new LinkedHashMap<>();
	/** the entity types with m:HasStream, the numeric key properties as TYPE/NAME */
	private final Set<String> streamTypes = new HashSet<>();
	private final Set<String> numericKeys = new HashSet<>();
	/** SET/KEY to the entity's media stream and its Content-Type */
	private final Map<String, byte[]> media = new HashMap<>();
	private final Map<String, String> mediaTypes = new HashMap<>();

	ODataService(File folder) {
		this.folder = folder;
	}

	private synchronized void load() throws Exception {
		if (metadata != null) {
			return;
		}
		metadata = new String(Files.readAllBytes(new File(folder, "metadata.xml").toPath()), StandardCharsets.UTF_8);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new File(folder, "metadata.xml")).getDocumentElement();
		Map<String, List<String>> keys = new LinkedHashMap<>();
		NodeList types = root.getElementsByTagNameNS("*", "EntityType");
		for (int i = 0; i < types.getLength(); i++) {
			Element type = (Element) types.item(i);
			namespace = ((Element) type.getParentNode()).getAttribute("Namespace");
			String typeName = namespace + "." + type.getAttribute("Name");
			List<String> names = new ArrayList<>();
			NodeList refs = type.getElementsByTagNameNS("*", "PropertyRef");
			for (int j = 0; j < refs.getLength(); j++) {
				names.add(((Element) refs.item(j)).getAttribute("Name"));
			}
			keys.put(typeName, names);
			if ("true".equals(type.getAttributeNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "HasStream"))) {
				streamTypes.add(typeName);
			}
			for (Element property : elements(type.getChildNodes(), "Property")) {
				if (names.contains(property.getAttribute("Name")) && property.getAttribute("Type").matches("Edm\\.(S?Byte|Int\\d+|Decimal)")) {
					numericKeys.add(typeName + "/" + property.getAttribute("Name"));
				}
			}
		}
		NodeList entitySets = root.getElementsByTagNameNS("*", "EntitySet");
		for (int i = 0; i < entitySets.getLength(); i++) {
			Element set = (Element) entitySets.item(i);
			List<String> info = new ArrayList<>();
			info.add(set.getAttribute("EntityType"));
			info.addAll(keys.get(set.getAttribute("EntityType")));
			sets.put(set.getAttribute("Name"), info);
			Map<String, JSONObject> entities = new LinkedHashMap<>();
			File file = new File(folder, set.getAttribute("Name") + ".json");
			if (file.exists()) {
				JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				for (int j = 0; j < array.length(); j++) {
					entities.put(key(set.getAttribute("Name"), array.getJSONObject(j)), array.getJSONObject(j));
				}
			}
			data.put(set.getAttribute("Name"), entities);
			// the first media: DATA-FOLDER/odata/media/SET/KEY.EXTENSION, its Content-Type told by the extension
			File[] mediaFiles = new File(folder, "media/" + set.getAttribute("Name")).listFiles();
			for (File m : mediaFiles == null ? new File[0] : mediaFiles) {
				String mediaKey = set.getAttribute("Name") + "/" + m.getName().replaceFirst("\\.[^.]*$", "");
				media.put(mediaKey, Files.readAllBytes(m.toPath()));
				String mediaType = URLConnection.guessContentTypeFromName(m.getName());
				mediaTypes.put(mediaKey, mediaType == null ? "application/octet-stream" : mediaType);
			}
			for (Element nav : elements(types, "NavigationProperty")) {
				if (set.getAttribute("EntityType").equals(namespace + "." + ((Element) nav.getParentNode()).getAttribute("Name"))) {
					navigations.put(set.getAttribute("Name") + "/" + nav.getAttribute("Name"), nav);
				}
			}
		}
		for (Element association : elements(root.getElementsByTagNameNS("*", "Schema"), "Association")) {
			associations.put(namespace + "." + association.getAttribute("Name"), association);
		}
		for (Element associationSet : elements(root.getElementsByTagNameNS("*", "EntityContainer"), "AssociationSet")) {
			for (Element end : elements(associationSet.getChildNodes(), "End")) {
				roleSets.put(associationSet.getAttribute("Association") + "/" + end.getAttribute("Role"), end.getAttribute("EntitySet"));
			}
		}
	}

	/** The elements of the given name among and below the given nodes. */
	private static List<Element> elements(NodeList nodes, String name) {
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				Element e = (Element) nodes.item(i);
				if (name.equals(e.getLocalName())) {
					result.add(e);
				}
				result.addAll(elements(e.getChildNodes(), name));
			}
		}
		return result;
	}

	/**
	 * A change of ENTITY/$links/NAV: POST and PUT relate the entity to the one the body's uri
	 * addresses, DELETE removes its relation to the one NAV(KEY) names (or of a single-valued end),
	 * through the association's referential constraint. 404 when the linked entity does not exist.
	 */
	private void link(HttpExchange exchange, String set, JSONObject entity, String end, String method, String body) throws Exception {
		int paren = end.indexOf('(');
		Element nav = navigations.get(set + "/" + (paren < 0 ? end : end.substring(0, paren)));
		if (nav == null) {
			error(exchange, 404, "NOT_FOUND", "No navigation property " + end + " of " + set);
			return;
		}
		Element association = associations.get(nav.getAttribute("Relationship"));
		String otherSet = roleSets.get(nav.getAttribute("Relationship") + "/" + nav.getAttribute("ToRole"));
		String other = method.equals("DELETE") ? end : new JSONObject(body).getString("uri");
		other = other.substring(other.lastIndexOf('/', other.indexOf('(')) + 1);
		JSONObject linked = other.indexOf('(') < 0 ? null
				: data.get(otherSet).get(key(other.substring(other.indexOf('(') + 1, other.lastIndexOf(')'))));
		List<Element> principal = elements(association.getChildNodes(), "Principal");
		boolean fromPrincipal = !principal.isEmpty() && principal.get(0).getAttribute("Role").equals(nav.getAttribute("FromRole"));
		JSONObject dependent = fromPrincipal ? linked : entity;
		if (dependent == null || (linked == null && !method.equals("DELETE"))) {
			error(exchange, 404, "NOT_FOUND", "No entity " + other + " in " + otherSet);
			return;
		}
		if (!principal.isEmpty()) {
			List<Element> principalRefs = elements(principal.get(0).getChildNodes(), "PropertyRef");
			List<Element> dependentRefs = elements(association.getChildNodes(), "Dependent");
			dependentRefs = elements(dependentRefs.get(0).getChildNodes(), "PropertyRef");
			for (int i = 0; i < dependentRefs.size(); i++) {
				dependent.put(dependentRefs.get(i).getAttribute("Name"), method.equals("DELETE") ? JSONObject.NULL
						: (fromPrincipal ? entity : linked).get(principalRefs.get(i).getAttribute("Name")));
			}
		}
		Server.answer(exchange, 204, "");
	}

	/** The key of an entity as "value" or "A=value,B=value", without literal quotes. */
	private String key(String set, JSONObject entity) {
		List<String> names = sets.get(set).subList(1, sets.get(set).size());
		if (names.size() == 1) {
			return String.valueOf(entity.opt(names.get(0)));
		}
		StringBuilder key = new StringBuilder();
		for (String name : names) {
			key.append(key.length() > 0 ? "," : "").append(name).append('=').append(entity.opt(name));
		}
		return key.toString();
	}

	/** The key of a key predicate, written as key() writes it. */
	private static String key(String predicate) {
		StringBuilder key = new StringBuilder();
		for (String part : predicate.split(",")) {
			String[] nameValue = part.split("=", 2);
			String value = (nameValue.length == 2 ? nameValue[1] : nameValue[0]).trim();
			if (value.endsWith("'")) {
				value = value.substring(value.indexOf('\'') + 1, value.length() - 1).replace("''", "'");
			} else if (value.matches("-?[0-9.]+[LMmdDfF]")) {
				value = value.substring(0, value.length() - 1);
			}
			key.append(key.length() > 0 ? "," : "").append(nameValue.length == 2 ? nameValue[0].trim() + "=" : "").append(value);
		}
		return key.toString();
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			load();
			String path = exchange.getRequestURI().getPath().substring("/odata".length());
			path = path.startsWith("/") ? path.substring(1) : path;
			String method = exchange.getRequestMethod();
			String tunnelled = exchange.getRequestHeaders().getFirst("X-HTTP-Method");
			if ("POST".equals(method) && tunnelled != null) {
				method = tunnelled;
			}
			if (path.equals("$metadata")) {
				exchange.getResponseHeaders().set("Content-Type", "application/xml");
				Server.answer(exchange, 200, metadata);
				return;
			}
			String first = path.split("/")[0];
			int paren = first.indexOf('(');
			String set = paren < 0 ? first : first.substring(0, paren);
			if (!sets.containsKey(set)) {
				error(exchange, 404, "NOT_FOUND", "No entity set " + set);
				return;
			}
			byte[] bytes = exchange.getRequestBody().readAllBytes();
			String body = new String(bytes, StandardCharsets.UTF_8);
			synchronized (this) {
				Map<String, JSONObject> entities = data.get(set);
				String key = paren < 0 ? null : key(first.substring(paren + 1, first.lastIndexOf(')')));
				JSONObject entity = key == null ? null : entities.get(key);
				if (key != null && entity == null) {
					error(exchange, 404, "NOT_FOUND", "No entity " + first);
				} else if (path.equals(first + "/$value")) {
					media(exchange, set + "/" + key, method, bytes);
				} else if (method.equals("POST") && key == null && streamTypes.contains(sets.get(set).get(0)) && !body.trim().startsWith("{")) {
					// a media resource: a new entity with a new key, and the body as its media
					JSONObject created = new JSONObject();
					for (String name : sets.get(set).subList(1, sets.get(set).size())) {
						if (numericKeys.contains(sets.get(set).get(0) + "/" + name)) {
							long next = 1;
							for (JSONObject e : entities.values()) {
								next = Math.max(next, e.optLong(name) + 1);
							}
							created.put(name, next);
						} else {
							created.put(name, UUID.randomUUID().toString());
						}
					}
					String newKey = key(set, created);
					entities.put(newKey, created);
					keepMedia(exchange, set + "/" + newKey, bytes);
					json(exchange, 201, withMetadata(exchange, set, created));
				} else if (path.contains("/$links/") && !method.equals("GET")) {
					link(exchange, set, entity, path.substring(path.indexOf("/$links/") + 8), method, body);
				} else if (path.contains("/$links/")) {
					Server.answer(exchange, 204, "");
				} else if (method.equals("GET")) {
					JSONArray results = new JSONArray();
					for (JSONObject e : key == null ? entities.values() : List.of(entity)) {
						results.put(withMetadata(exchange, set, e));
					}
					json(exchange, 200, key == null ? new JSONObject().put("results", results) : results.getJSONObject(0));
				} else if (method.equals("POST")) {
					JSONObject created = new JSONObject(body);
					created.remove("__metadata");
					String newKey = key(set, created);
					if (entities.containsKey(newKey)) {
						error(exchange, 400, "DUPLICATE_KEY", "An entity with key " + newKey + " exists in " + set);
					} else {
						entities.put(newKey, created);
						json(exchange, 201, withMetadata(exchange, set, created));
					}
				} else if (method.equals("DELETE")) {
					entities.remove(key);
					media.remove(set + "/" + key);
					Server.answer(exchange, 204, "");
				} else if (key != null) {
					JSONObject changes = new JSONObject(body);
					if (!method.equals("MERGE") && !method.equals("PATCH") && path.equals(first)) {
						JSONObject kept = new JSONObject();
						for (String name : sets.get(set).subList(1, sets.get(set).size())) {
							kept.put(name, entity.get(name));
						}
						entity = kept;
						entities.put(key, entity);
					}
					for (Iterator<String> names = changes.keys(); names.hasNext();) {
						String name = names.next();
						if (!name.equals("__metadata")) {
							entity.put(name, changes.get(name));
						}
					}
					Server.answer(exchange, 204, "");
				} else {
					error(exchange, 405, "METHOD_NOT_ALLOWED", method + " is not allowed on " + set);
				}
			}
		} catch (Exception e) {
			error(exchange, 500, "INTERNAL", e.toString());
		}
	}

	/**
	 * GET of an entity's media answers it with its Content-Type (404 when it has none); PUT replaces it.
	 */
	private void media(HttpExchange exchange, String entity, String method, byte[] bytes) throws IOException {
		if (method.equals("PUT")) {
			keepMedia(exchange, entity, bytes);
			Server.answer(exchange, 204, "");
		} else if (!method.equals("GET")) {
			error(exchange, 405, "METHOD_NOT_ALLOWED", method + " is not allowed on media");
		} else if (!media.containsKey(entity)) {
			error(exchange, 404, "NOT_FOUND", "No media of " + entity);
		} else {
			exchange.getResponseHeaders().set("Content-Type", mediaTypes.get(entity));
			Server.answer(exchange, 200, media.get(entity));
		}
	}

	/** Keep the request's body as the entity's media, with the request's Content-Type. */
	private void keepMedia(HttpExchange exchange, String entity, byte[] bytes) {
		media.put(entity, bytes);
		mediaTypes.put(entity, exchange.getRequestHeaders().getFirst("Content-Type"));
	}

	private JSONObject withMetadata(HttpExchange exchange, String set, JSONObject entity) throws Exception {
		JSONObject result = new JSONObject(entity.toString());
		String predicate = sets.get(set).size() == 2 ? literal(entity.opt(sets.get(set).get(1))) : key(set, entity);
		result.put("__metadata", new JSONObject()
				.put("uri", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/odata/" + set + "(" + predicate + ")")
				.put("type", sets.get(set).get(0)));
		return result;
	}

	private static String literal(Object value) {
		return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : String.valueOf(value);
	}

	private static void json(HttpExchange exchange, int status, JSONObject d) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		Server.answer(exchange, status, new JSONObject().put("d", d).toString());
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		Server.answer(exchange, status, "{\"error\":{\"code\":" + JSONObject.quote(code) + ",\"message\":{\"lang\":\"en\",\"value\":"
				+ JSONObject.quote(message) + "}}}");
	}
}
