/*
 * Stand-in for the native offline engine (odataofflinejni), which cannot be had: its metadata
 * model, read from the back end's EDMX with the JDK's XML parser.
 */
package engine;

import com.sap.smp.client.odata.offline.lodata.EdmType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Edm of an OData V2 service: namespaces with entity, complex types and associations, and entity
 * containers with entity sets and association sets.
 */
class EdmModel {

	static class Namespace {
		String name;
		final List<EntityType> entityTypes = new ArrayList<>();
		final List<StructType> complexTypes = new ArrayList<>();
		final List<Association> associations = new ArrayList<>();
	}

	static class StructType {
		String name;
		Namespace namespace;
		final List<Property> properties = new ArrayList<>();
		final List<ComplexProperty> complexProperties = new ArrayList<>();

		String qualifiedName() {
			return namespace.name + "." + name;
		}

		Property property(String name) {
			for (Property p : properties) {
				if (p.name.equals(name)) {
					return p;
				}
			}
			return null;
		}

		ComplexProperty complexProperty(String name) {
			for (ComplexProperty p : complexProperties) {
				if (p.name.equals(name)) {
					return p;
				}
			}
			return null;
		}
	}

	static class EntityType extends StructType {
		final List<Property> keys = new ArrayList<>();
		final List<NavigationProperty> navigationProperties = new ArrayList<>();
		boolean media;

		NavigationProperty navigationProperty(String name) {
			for (NavigationProperty n : navigationProperties) {
				if (n.name.equals(name)) {
					return n;
				}
			}
			return null;
		}
	}

	static class Property {
		String name;
		EdmType type;
		boolean nullable;
		boolean key;
		int maxLength;
		int precision;
		int scale;
	}

	static class ComplexProperty {
		String name;
		String typeName;
		StructType type;
		boolean nullable;
	}

	static class Association {
		String name;
		Namespace namespace;
		final End[] ends = { new End(), new End() };
		/** the principal end's index, and pairs of its key property and the dependent's property */
		int principal = -1;
		final List<String[]> constraint = new ArrayList<>();

		End end(String role) {
			return ends[0].role.equals(role) ? ends[0] : ends[1];
		}

		int index(String role) {
			return ends[0].role.equals(role) ? 0 : 1;
		}
	}

	static class End {
		String role;
		String typeName;
		EntityType type;
		/** 0 zero or one, 1 one, 2 many */
		int multiplicity;
	}

	static class NavigationProperty {
		String name;
		Association relationship;
		String fromRole;
		String toRole;
	}

	static class Container {
		String name;
		boolean isDefault;
		final List<EntitySet> entitySets = new ArrayList<>();
		final List<AssociationSet> associationSets = new ArrayList<>();

		EntitySet entitySet(String name) {
			for (EntitySet s : entitySets) {
				if (s.name.equals(name)) {
					return s;
				}
			}
			return null;
		}
	}

	static class EntitySet {
		String name;
		EntityType type;
		Container container;
	}

	static class AssociationSet {
		String name;
		Association association;
		Container container;
		final EntitySet[] sets = new EntitySet[2];
	}

	final String edmx;
	final List<Namespace> namespaces = new ArrayList<>();
	final List<Container> containers = new ArrayList<>();
	private final Map<String, EntityType> entityTypes = new LinkedHashMap<>();
	private final Map<String, StructType> complexTypes = new LinkedHashMap<>();
	private final Map<String, Association> associations = new LinkedHashMap<>();

	EdmModel(String edmx) throws Exception {
		this.edmx = edmx;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(edmx.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		List<Element[]> containerElements = new ArrayList<>();
		for (Element schema : all(root, "Schema")) {
			Namespace ns = new Namespace();
			ns.name = schema.getAttribute("Namespace");
			namespaces.add(ns);
			for (Element e : children(schema, "EntityType")) {
				EntityType type = new EntityType();
				readStruct(type, ns, e);
				type.media = "true".equals(attr(e, "m:HasStream"));
				for (Element key : all(e, "PropertyRef")) {
					Property p = type.property(key.getAttribute("Name"));
					p.key = true;
					type.keys.add(p);
				}
				for (Element n : children(e, "NavigationProperty")) {
					NavigationProperty nav = new NavigationProperty();
					nav.name = n.getAttribute("Name");
					nav.fromRole = n.getAttribute("FromRole");
					nav.toRole = n.getAttribute("ToRole");
					nav.relationship = new Association();
					nav.relationship.name = n.getAttribute("Relationship");
					type.navigationProperties.add(nav);
				}
				ns.entityTypes.add(type);
				entityTypes.put(type.qualifiedName(), type);
			}
			for (Element e : children(schema, "ComplexType")) {
				StructType type = new StructType();
				readStruct(type, ns, e);
				ns.complexTypes.add(type);
				complexTypes.put(type.qualifiedName(), type);
			}
			for (Element e : children(schema, "Association")) {
				Association a = new Association();
				a.name = e.getAttribute("Name");
				a.namespace = ns;
				List<Element> ends = children(e, "End");
				for (int i = 0; i < 2; i++) {
					a.ends[i].role = ends.get(i).getAttribute("Role");
					a.ends[i].typeName = ends.get(i).getAttribute("Type");
					String m = ends.get(i).getAttribute("Multiplicity");
					a.ends[i].multiplicity = "*".equals(m) ? 2 : "1".equals(m) ? 1 : 0;
				}
				for (Element rc : children(e, "ReferentialConstraint")) {
					Element principal = children(rc, "Principal").get(0);
					Element dependent = children(rc, "Dependent").get(0);
					a.principal = a.index(principal.getAttribute("Role"));
					List<Element> pRefs = children(principal, "PropertyRef");
					List<Element> dRefs = children(dependent, "PropertyRef");
					for (int i = 0; i < pRefs.size(); i++) {
						a.constraint.add(new String[] { pRefs.get(i).getAttribute("Name"), dRefs.get(i).getAttribute("Name") });
					}
				}
				ns.associations.add(a);
				associations.put(ns.name + "." + a.name, a);
			}
			for (Element e : children(schema, "EntityContainer")) {
				containerElements.add(new Element[] { e });
			}
		}
		for (StructType t : all()) {
			for (ComplexProperty cp : t.complexProperties) {
				cp.type = complexTypes.get(cp.typeName);
			}
		}
		for (Association a : associations.values()) {
			for (End end : a.ends) {
				end.type = entityTypes.get(end.typeName);
			}
		}
		for (EntityType t : entityTypes.values()) {
			for (NavigationProperty nav : t.navigationProperties) {
				nav.relationship = associations.get(nav.relationship.name);
			}
		}
		for (Element[] ce : containerElements) {
			Element e = ce[0];
			Container c = new Container();
			c.name = e.getAttribute("Name");
			c.isDefault = "true".equals(attr(e, "m:IsDefaultEntityContainer")) || containers.isEmpty();
			for (Element s : children(e, "EntitySet")) {
				EntitySet set = new EntitySet();
				set.name = s.getAttribute("Name");
				set.type = entityTypes.get(s.getAttribute("EntityType"));
				set.container = c;
				c.entitySets.add(set);
			}
			for (Element s : children(e, "AssociationSet")) {
				AssociationSet set = new AssociationSet();
				set.name = s.getAttribute("Name");
				set.association = associations.get(s.getAttribute("Association"));
				set.container = c;
				for (Element end : children(s, "End")) {
					set.sets[set.association.index(end.getAttribute("Role"))] = c.entitySet(end.getAttribute("EntitySet"));
				}
				c.associationSets.add(set);
			}
			containers.add(c);
		}
	}

	private static void readStruct(StructType type, Namespace ns, Element e) {
		type.name = e.getAttribute("Name");
		type.namespace = ns;
		for (Element p : children(e, "Property")) {
			String typeName = p.getAttribute("Type");
			boolean nullable = !"false".equals(p.getAttribute("Nullable"));
			if (typeName.startsWith("Edm.")) {
				Property property = new Property();
				property.name = p.getAttribute("Name");
				property.type = edmType(typeName);
				property.nullable = nullable;
				property.maxLength = number(p.getAttribute("MaxLength"));
				property.precision = number(p.getAttribute("Precision"));
				property.scale = number(p.getAttribute("Scale"));
				type.properties.add(property);
			} else {
				ComplexProperty property = new ComplexProperty();
				property.name = p.getAttribute("Name");
				property.typeName = typeName;
				property.nullable = nullable;
				type.complexProperties.add(property);
			}
		}
	}

	private static int number(String text) {
		return text.matches("\\d+") ? Integer.parseInt(text) : 0;
	}

	private static String attr(Element e, String qualifiedName) {
		String local = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			if (local.equals(a.getLocalName())) {
				return a.getNodeValue();
			}
		}
		return "";
	}

	static EdmType edmType(String typeName) {
		switch (typeName) {
		case "Edm.Binary": return EdmType.BINARY;
		case "Edm.Boolean": return EdmType.BOOLEAN;
		case "Edm.Byte": return EdmType.BYTE;
		case "Edm.DateTime": return EdmType.DATETIME;
		case "Edm.DateTimeOffset": return EdmType.DATETIME_OFFSET;
		case "Edm.Decimal": return EdmType.DECIMAL;
		case "Edm.Double": return EdmType.DOUBLE;
		case "Edm.Guid": return EdmType.GUID;
		case "Edm.Int16": return EdmType.INT16;
		case "Edm.Int32": return EdmType.INT32;
		case "Edm.Int64": return EdmType.INT64;
		case "Edm.Single": return EdmType.SINGLE;
		case "Edm.SByte": return EdmType.SBYTE;
		case "Edm.Time": return EdmType.TIME;
		default: return EdmType.STRING;
		}
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static List<Element> all(Element parent, String localName) {
		List<Element> result = new ArrayList<>();
		org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	private List<StructType> all() {
		List<StructType> types = new ArrayList<>(entityTypes.values());
		types.addAll(complexTypes.values());
		return types;
	}

	EntityType entityType(String qualifiedName) {
		return entityTypes.get(qualifiedName);
	}

	StructType complexType(String qualifiedName) {
		return complexTypes.get(qualifiedName);
	}

	List<Association> associations() {
		return new ArrayList<>(associations.values());
	}

	Container defaultContainer() {
		for (Container c : containers) {
			if (c.isDefault) {
				return c;
			}
		}
		return containers.get(0);
	}

	EntitySet entitySet(String name) {
		for (Container c : containers) {
			EntitySet set = c.entitySet(name);
			if (set != null) {
				return set;
			}
		}
		return null;
	}

	/**
	 * The entity set at the other end of a navigation from the given set.
	 */
	EntitySet target(EntitySet from, NavigationProperty nav) {
		for (AssociationSet as : from.container.associationSets) {
			if (as.association == nav.relationship) {
				return as.sets[nav.relationship.index(nav.toRole)];
			}
		}
		for (EntitySet s : from.container.entitySets) {
			if (s.type == nav.relationship.end(nav.toRole).type) {
				return s;
			}
		}
		return null;
	}
}
