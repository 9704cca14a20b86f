/*
 * Stand-in for the native offline engine (odataofflinejni), which cannot be had: Robolectric
 * shadows of the Edm, instance, value and result wrappers.
 */
package engine;

import static engine.Shadows.fromJson;
import static engine.Shadows.id;
import static engine.Shadows.model;
import static engine.Shadows.toJson;
import static engine.Shadows.wrap;
import static engine.Shadows.wrapAll;

import com.sap.smp.client.odata.offline.lodata.ArenaAllocator;
import com.sap.smp.client.odata.offline.lodata.Association;
import com.sap.smp.client.odata.offline.lodata.AssociationSet;
import com.sap.smp.client.odata.offline.lodata.ComplexType;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeInstance;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeResult;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntityContainer;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntitySetResult;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.EntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.EntityTypeResult;
import com.sap.smp.client.odata.offline.lodata.InlineEntities;
import com.sap.smp.client.odata.offline.lodata.Link;
import com.sap.smp.client.odata.offline.lodata.LinksResult;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.Namespace;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.PropertyResult;
import com.sap.smp.client.odata.offline.lodata.StructuralType;
import com.sap.smp.client.odata.offline.lodata.TypeInstance;
import com.sap.smp.client.odata.offline.lodata.Value;
import com.sap.smp.client.odata.offline.lodata.ValueType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The shadows of the metadata graph, entity and complex instances, values and typed results.
 */
public class EdmShadows {

	/** A complex value: its type and values (a live view of its owner's map). */
	static class Complex {
		final EdmModel.StructType type;
		Map<String, Object> values;
		boolean isNull;

		Complex(EdmModel.StructType type, Map<String, Object> values) {
			this.type = type;
			this.values = values;
			this.isNull = values == null;
		}
	}

	private static Map<String, Object> values(Object instance) {
		if (instance instanceof Entity) {
			return ((Entity) instance).values;
		}
		Complex complex = (Complex) instance;
		if (complex.values == null) {
			complex.values = new LinkedHashMap<>();
		}
		return complex.values;
	}

	// ---------------------------------------------------------------- metadata

	@Implements(value = Edm.class, isInAndroidSdk = false)
	public static class ShadowEdm {
		@RealObject
		Edm real;

		private EdmModel edm() {
			return model(real);
		}

		@Implementation
		protected List<Namespace> getNamespaces() {
			return wrapAll(Namespace.class, edm().namespaces);
		}

		@Implementation
		protected List<Association> getAssociations() {
			return wrapAll(Association.class, edm().associations());
		}

		@Implementation
		protected List<EntityContainer> getEntityContainers() {
			return wrapAll(EntityContainer.class, edm().containers);
		}

		@Implementation
		protected EntityContainer getEntityContainer(String name) {
			for (EdmModel.Container c : edm().containers) {
				if (c.name.equals(name)) {
					return wrap(EntityContainer.class, c);
				}
			}
			return null;
		}

		@Implementation
		protected EntityContainer getDefaultEntityContainer() {
			return wrap(EntityContainer.class, edm().defaultContainer());
		}
	}

	@Implements(value = Namespace.class, isInAndroidSdk = false)
	public static class ShadowNamespace {
		@RealObject
		Namespace real;

		private EdmModel.Namespace ns() {
			return model(real);
		}

		@Implementation
		protected String getName() {
			return ns().name;
		}

		@Implementation
		protected List<EntityType> getEntityTypes() {
			return wrapAll(EntityType.class, ns().entityTypes);
		}

		@Implementation
		protected List<ComplexType> getComplexTypes() {
			return wrapAll(ComplexType.class, ns().complexTypes);
		}

		@Implementation
		protected List<Association> getAssociations() {
			return wrapAll(Association.class, ns().associations);
		}
	}

	@Implements(value = StructuralType.class, isInAndroidSdk = false)
	public static class ShadowStructuralType {
		@RealObject
		StructuralType real;

		EdmModel.StructType type() {
			return model(real);
		}

		@Implementation
		protected String getName() {
			return type().name;
		}

		@Implementation
		protected Namespace getNamespace() {
			return wrap(Namespace.class, type().namespace);
		}

		@Implementation
		protected int getNumberOfProperties() {
			return type().properties.size();
		}

		@Implementation
		protected Property getProperty(int id) {
			return wrap(Property.class, type().properties.get(id));
		}

		@Implementation
		protected Property getProperty(String name) {
			return wrap(Property.class, type().property(name));
		}

		@Implementation
		protected List<Property> getProperties() {
			return wrapAll(Property.class, type().properties);
		}

		@Implementation
		protected int getNumberOfComplexTypeProperties() {
			return type().complexProperties.size();
		}

		@Implementation
		protected ComplexTypeProperty getComplexTypeProperty(String name) {
			return wrap(ComplexTypeProperty.class, type().complexProperty(name));
		}

		@Implementation
		protected List<ComplexTypeProperty> getComplexTypeProperties() {
			return wrapAll(ComplexTypeProperty.class, type().complexProperties);
		}
	}

	@Implements(value = EntityType.class, isInAndroidSdk = false)
	public static class ShadowEntityType extends ShadowStructuralType {
		private EdmModel.EntityType entityType() {
			return model(real);
		}

		@Implementation
		protected int getNumberOfKeyProperties() {
			return entityType().keys.size();
		}

		@Implementation
		protected List<Property> getKeyProperties() {
			return wrapAll(Property.class, entityType().keys);
		}

		@Implementation
		protected List<NavigationProperty> getNavigationProperties() {
			return wrapAll(NavigationProperty.class, entityType().navigationProperties);
		}

		@Implementation
		protected NavigationProperty getNavigationProperty(String name) {
			return wrap(NavigationProperty.class, entityType().navigationProperty(name));
		}

		@Implementation
		protected boolean isMediaEntity() {
			return entityType().media;
		}
	}

	@Implements(value = ComplexType.class, isInAndroidSdk = false)
	public static class ShadowComplexType extends ShadowStructuralType {
	}

	@Implements(value = Property.class, isInAndroidSdk = false)
	public static class ShadowProperty {
		@RealObject
		Property real;

		private EdmModel.Property p() {
			return model(real);
		}

		@Implementation
		protected String getName() {
			return p().name;
		}

		@Implementation
		protected int jniGetType() {
			return p().type.getValue();
		}

		@Implementation
		protected boolean isNullable() {
			return p().nullable;
		}

		@Implementation
		protected boolean isKeyProperty() {
			return p().key;
		}

		@Implementation
		protected int getMaxLength() {
			return p().maxLength;
		}

		@Implementation
		protected int getPrecision() {
			return p().precision;
		}

		@Implementation
		protected int getScale() {
			return p().scale;
		}
	}

	@Implements(value = ComplexTypeProperty.class, isInAndroidSdk = false)
	public static class ShadowComplexTypeProperty {
		@RealObject
		ComplexTypeProperty real;

		private EdmModel.ComplexProperty p() {
			return model(real);
		}

		@Implementation
		protected String getName() {
			return p().name;
		}

		@Implementation
		protected ComplexType getComplexType() {
			return wrap(ComplexType.class, p().type);
		}

		@Implementation
		protected boolean isNullable() {
			return p().nullable;
		}
	}

	@Implements(value = NavigationProperty.class, isInAndroidSdk = false)
	public static class ShadowNavigationProperty {
		@RealObject
		NavigationProperty real;

		private EdmModel.NavigationProperty nav() {
			return model(real);
		}

		@Implementation
		protected String getName() {
			return nav().name;
		}

		@Implementation
		protected Association getRelationship() {
			return wrap(Association.class, nav().relationship);
		}

		/** 1 when the navigation starts at the association's first end, else 2. */
		@Implementation
		protected int getFromRole() {
			return nav().relationship.index(nav().fromRole) + 1;
		}

		@Implementation
		protected EntityType getToRoleEntityType() {
			return wrap(EntityType.class, nav().relationship.end(nav().toRole).type);
		}
	}

	@Implements(value = Association.class, isInAndroidSdk = false)
	public static class ShadowAssociation {
		@RealObject
		Association real;

		private EdmModel.Association a() {
			return model(real);
		}

		@Implementation
		protected String getName() {
			return a().name;
		}

		@Implementation
		protected String getEnd1Role() {
			return a().ends[0].role;
		}

		@Implementation
		protected String getEnd2Role() {
			return a().ends[1].role;
		}

		@Implementation
		protected EntityType getEnd1EntityType() {
			return wrap(EntityType.class, a().ends[0].type);
		}

		@Implementation
		protected EntityType getEnd2EntityType() {
			return wrap(EntityType.class, a().ends[1].type);
		}

		@Implementation
		protected int jniGetEnd1Multiplicity() {
			return a().ends[0].multiplicity;
		}

		@Implementation
		protected int jniGetEnd2Multiplicity() {
			return a().ends[1].multiplicity;
		}

		@Implementation
		protected Namespace getNamespace() {
			return wrap(Namespace.class, a().namespace);
		}
	}

	@Implements(value = AssociationSet.class, isInAndroidSdk = false)
	public static class ShadowAssociationSet {
		@RealObject
		AssociationSet real;

		private EdmModel.AssociationSet set() {
			return model(real);
		}

		@Implementation
		protected String getName() {
			return set().name;
		}

		@Implementation
		protected Association getAssociation() {
			return wrap(Association.class, set().association);
		}

		@Implementation
		protected EntitySet getEnd1EntitySet() {
			return wrap(EntitySet.class, set().sets[0]);
		}

		@Implementation
		protected EntitySet getEnd2EntitySet() {
			return wrap(EntitySet.class, set().sets[1]);
		}

		@Implementation
		protected int getEnd1Role() {
			return 1;
		}

		@Implementation
		protected int getEnd2Role() {
			return 2;
		}

		@Implementation
		protected EntityContainer getEntityContainer() {
			return wrap(EntityContainer.class, set().container);
		}
	}

	@Implements(value = EntityContainer.class, isInAndroidSdk = false)
	public static class ShadowEntityContainer {
		@RealObject
		EntityContainer real;

		private EdmModel.Container c() {
			return model(real);
		}

		@Implementation
		protected EntitySet getEntitySet(String name) {
			return wrap(EntitySet.class, c().entitySet(name));
		}

		@Implementation
		protected int getNumberOfEntitySets() {
			return c().entitySets.size();
		}

		@Implementation
		protected List<EntitySet> getEntitySets() {
			return wrapAll(EntitySet.class, c().entitySets);
		}

		@Implementation
		protected AssociationSet getAssociationSet(EntitySet entitySet, NavigationProperty navProperty) {
			EdmModel.EntitySet set = model(entitySet);
			EdmModel.NavigationProperty nav = model(navProperty);
			for (EdmModel.AssociationSet as : c().associationSets) {
				if (as.association == nav.relationship && (as.sets[0] == set || as.sets[1] == set)) {
					return wrap(AssociationSet.class, as);
				}
			}
			return null;
		}

		@Implementation
		protected List<AssociationSet> getAssociationSets() {
			return wrapAll(AssociationSet.class, c().associationSets);
		}

		@Implementation
		protected String getName() {
			return c().name;
		}

		@Implementation
		protected boolean isDefault() {
			return c().isDefault;
		}
	}

	@Implements(value = EntitySet.class, isInAndroidSdk = false)
	public static class ShadowEntitySet {
		@RealObject
		EntitySet real;

		private EdmModel.EntitySet set() {
			return model(real);
		}

		@Implementation
		protected String getName() {
			return set().name;
		}

		@Implementation
		protected EntityType getEntityType() {
			return wrap(EntityType.class, set().type);
		}

		@Implementation
		protected EntityContainer getEntityContainer() {
			return wrap(EntityContainer.class, set().container);
		}
	}

	// ---------------------------------------------------------------- instances

	@Implements(value = TypeInstance.class, isInAndroidSdk = false)
	public static class ShadowTypeInstance {
		@RealObject
		TypeInstance real;

		@Implementation
		protected Value getProperty(Property property) {
			EdmModel.Property p = model(property);
			return wrap(Value.class, fromJson(values(model(real)).get(p.name), p.type));
		}

		@Implementation
		protected ComplexTypeInstance getComplexProperty(ComplexTypeProperty property) {
			EdmModel.ComplexProperty p = model(property);
			return wrap(ComplexTypeInstance.class, new Complex(p.type, Json.map(values(model(real)).get(p.name))));
		}

		@Implementation
		protected void setProperty(Property property, Value value) {
			EdmModel.Property p = model(property);
			values(model(real)).put(p.name, toJson(model(value), p.type));
		}

		@Implementation
		protected void setComplexProperty(ComplexTypeProperty property, ComplexTypeInstance complexProperty) {
			Complex complex = model(complexProperty);
			values(model(real)).put(((EdmModel.ComplexProperty) model(property)).name, complex.isNull ? null : complex.values);
		}
	}

	@Implements(value = ComplexTypeInstance.class, isInAndroidSdk = false)
	public static class ShadowComplexTypeInstance extends ShadowTypeInstance {
		@Implementation
		protected long jniAllocNew(ComplexType cType, ArenaAllocator allocator) {
			return id(new Complex(model(cType), new LinkedHashMap<>()));
		}

		@Implementation
		protected boolean isNull() {
			return ((Complex) model(real)).isNull;
		}

		@Implementation
		protected void setNull(boolean isNull) {
			((Complex) model(real)).isNull = isNull;
		}
	}

	@Implements(value = EntityTypeInstance.class, isInAndroidSdk = false)
	public static class ShadowEntityTypeInstance extends ShadowTypeInstance {
		Entity entity() {
			return model(real);
		}

		@Implementation
		protected InlineEntities getInlineEntities(NavigationProperty np) {
			return null;
		}

		@Implementation
		protected String getEntityID() {
			return entity().set == null ? entity().entityID : entity().path();
		}

		@Implementation
		protected String getETag() {
			return entity().etag;
		}

		@Implementation
		protected String getEditLink() {
			return entity().set == null ? entity().editLink : entity().path();
		}

		private String media() {
			return entity().media == null ? null : entity().path() + "/$value";
		}

		@Implementation
		protected String getMediaReadLink() {
			return media();
		}

		@Implementation
		protected String getMediaEditLink() {
			return media();
		}

		@Implementation
		protected String getServerMediaReadLink() {
			return media();
		}

		@Implementation
		protected String getServerMediaEditLink() {
			return media();
		}

		@Implementation
		protected String getMediaContentType() {
			return entity().contentType;
		}

		@Implementation
		protected String getMediaETag() {
			return entity().media == null ? null : entity().etag;
		}

		@Implementation
		protected boolean isMediaStreamOffline() {
			return entity().media != null;
		}

		@Implementation
		protected boolean hasPendingChanges() {
			return entity().local;
		}

		@Implementation
		protected boolean inErrorState() {
			return entity().error;
		}

		@Implementation
		protected boolean isDeleteError() {
			return false;
		}

		@Implementation
		protected boolean isLocal() {
			return entity().local;
		}

		@Implementation
		protected boolean isFromLocalRelationship() {
			return false;
		}
	}

	@Implements(value = ModifiedEntityTypeInstance.class, isInAndroidSdk = false)
	public static class ShadowModifiedEntityTypeInstance extends ShadowEntityTypeInstance {
		@Implementation
		protected long jniAllocNew(EntityType eType, ArenaAllocator allocator) {
			return id(new Entity(model(eType)));
		}

		@Implementation
		protected void setEntityID(String entityID) {
			entity().entityID = entityID;
		}

		@Implementation
		protected void setETag(String eTag) {
			entity().etag = eTag;
		}

		@Implementation
		protected void setEditLink(String editLink) {
			entity().editLink = editLink;
		}

		@Implementation
		protected void addDeepEntity(NavigationProperty np, ModifiedEntityTypeInstance eti) {
			entity().addDeep(((EdmModel.NavigationProperty) model(np)).name, model(eti));
		}

		@Implementation
		protected void addEntityBinding(NavigationProperty np, String binding) {
			entity().addBinding(((EdmModel.NavigationProperty) model(np)).name, binding);
		}
	}

	// ---------------------------------------------------------------- values

	@Implements(value = Value.class, isInAndroidSdk = false)
	public static class ShadowValue {
		@RealObject
		Value real;

		private Shadows.Val v() {
			return model(real);
		}

		private Number n() {
			return v().v instanceof Number ? (Number) v().v : Double.valueOf(v().v.toString());
		}

		@Implementation
		protected boolean isNull() {
			return v().type == ValueType.NULL_TYPE;
		}

		@Implementation
		protected ValueType getType() {
			return v().type;
		}

		@Implementation
		protected double getDouble() {
			return n().doubleValue();
		}

		@Implementation
		protected float getFloat() {
			return n().floatValue();
		}

		@Implementation
		protected byte getInt8() {
			return n().byteValue();
		}

		@Implementation
		protected short getInt16() {
			return n().shortValue();
		}

		@Implementation
		protected int getInt32() {
			return n().intValue();
		}

		@Implementation
		protected long getInt64() {
			return v().v instanceof Number ? ((Number) v().v).longValue() : Long.parseLong(v().v.toString());
		}

		@Implementation
		protected byte[] getBinary() {
			return v().v instanceof byte[] ? (byte[]) v().v : Base64.getDecoder().decode(v().v.toString());
		}

		@Implementation
		protected boolean getBoolean() {
			return v().v instanceof Boolean ? (Boolean) v().v : Boolean.parseBoolean(v().v.toString());
		}

		@Implementation
		protected short getByte() {
			return n().shortValue();
		}

		@Implementation
		protected Calendar getDatetimeOffset() {
			return Shadows.calendar(v().v);
		}

		@Implementation
		protected String getGuid() {
			return v().v.toString();
		}

		@Implementation
		protected boolean isNegative() {
			return v().v.toString().startsWith("-");
		}

		@Implementation
		protected String getString() {
			return v().v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v().v) : String.valueOf(v().v);
		}

		@Implementation
		protected static String jniToEdmUriLiteralForm(Value value, int edmType) {
			return Json.literal(EdmType.fromID(edmType), toJson(model(value), EdmType.fromID(edmType)));
		}

		@Implementation
		protected static String jniToEdmLiteralForm(Value value, int edmType) {
			return String.valueOf(toJson(model(value), EdmType.fromID(edmType)));
		}

		private static long of(ValueType type, Object value) {
			return id(new Shadows.Val(type, value));
		}

		@Implementation
		protected static long initBinary(ArenaAllocator allocator, byte[] data) {
			return of(ValueType.BINARY_TYPE, data);
		}

		@Implementation
		protected static long initBoolean(ArenaAllocator allocator, boolean data) {
			return of(ValueType.BOOLEAN_TYPE, data);
		}

		@Implementation
		protected static long initDouble(ArenaAllocator allocator, double data) {
			return of(ValueType.DOUBLE_TYPE, data);
		}

		@Implementation
		protected static long initFloat(ArenaAllocator allocator, float data) {
			return of(ValueType.SINGLE_TYPE, (double) data);
		}

		@Implementation
		protected static long initGuid(ArenaAllocator allocator, String guid) {
			return of(ValueType.GUID_TYPE, guid);
		}

		@Implementation
		protected static long initByte(ArenaAllocator allocator, byte data) {
			return of(ValueType.BYTE_TYPE, data & 0xFF);
		}

		@Implementation
		protected static long initInt8(ArenaAllocator allocator, byte data) {
			return of(ValueType.SBYTE_TYPE, (int) data);
		}

		@Implementation
		protected static long initInt16(ArenaAllocator allocator, short data) {
			return of(ValueType.INT16_TYPE, (int) data);
		}

		@Implementation
		protected static long initInt32(ArenaAllocator allocator, int data) {
			return of(ValueType.INT32_TYPE, data);
		}

		@Implementation
		protected static long initInt64(ArenaAllocator allocator, long data) {
			return of(ValueType.INT64_TYPE, data);
		}

		@Implementation
		protected static long initString(ArenaAllocator allocator, String data) {
			return of(ValueType.STRING_TYPE, data);
		}

		@Implementation
		protected static long initEmpty(ArenaAllocator allocator) {
			return of(ValueType.NULL_TYPE, null);
		}
	}

	// ---------------------------------------------------------------- results

	@Implements(value = EntitySetResult.class, isInAndroidSdk = false)
	public static class ShadowEntitySetResult {
		@RealObject
		EntitySetResult real;

		private Messages.Response r() {
			return model(real);
		}

		@Implementation
		protected EntityType getEntityType() {
			return wrap(EntityType.class, r().set.type);
		}

		@Implementation
		protected EntitySet getEntitySet() {
			return wrap(EntitySet.class, r().set);
		}

		@Implementation
		protected int getInlinecount() {
			return r().entities.size();
		}

		@Implementation
		protected String getNextLink() {
			// This stub always returns null, so a result never reports a further page, while the
			// real engine gives the OData next link when a collection is returned in pages.
			return null;
		}

		@Implementation
		protected List<EntityTypeInstance> getEntityTypeInstances() {
			return wrapAll(EntityTypeInstance.class, r().entities);
		}
	}

	@Implements(value = EntityTypeResult.class, isInAndroidSdk = false)
	public static class ShadowEntityTypeResult {
		@RealObject
		EntityTypeResult real;

		private Messages.Response r() {
			return model(real);
		}

		@Implementation
		protected EntityTypeInstance getEntityTypeInstance() {
			return wrap(EntityTypeInstance.class, r().entity);
		}

		@Implementation
		protected EntityType getEntityType() {
			return wrap(EntityType.class, r().entity.type);
		}

		@Implementation
		protected EntitySet getEntitySet() {
			return wrap(EntitySet.class, r().entity.set);
		}
	}

	@Implements(value = PropertyResult.class, isInAndroidSdk = false)
	public static class ShadowPropertyResult {
		@RealObject
		PropertyResult real;

		private Messages.Response r() {
			return model(real);
		}

		@Implementation
		protected Property getProperty() {
			return wrap(Property.class, r().property);
		}

		@Implementation
		protected Value getValue() {
			return wrap(Value.class, fromJson(r().value, r().property.type));
		}
	}

	@Implements(value = ComplexTypeResult.class, isInAndroidSdk = false)
	public static class ShadowComplexTypeResult {
		@RealObject
		ComplexTypeResult real;

		private Messages.Response r() {
			return model(real);
		}

		@Implementation
		protected ComplexTypeProperty getComplexTypeProperty() {
			return wrap(ComplexTypeProperty.class, r().complexProperty);
		}

		@Implementation
		protected ComplexTypeInstance getComplexTypeInstance() {
			return wrap(ComplexTypeInstance.class, new Complex(r().complexProperty.type, Json.map(r().value)));
		}
	}

	@Implements(value = Link.class, isInAndroidSdk = false)
	public static class ShadowLink {
		@RealObject
		Link real;

		@Implementation
		protected String getURL() {
			return ((String[]) model(real))[0];
		}

		@Implementation
		protected boolean isLocal() {
			return false;
		}

		@Implementation
		protected boolean inErrorState() {
			return false;
		}

		@Implementation
		protected boolean isDeleteError() {
			return false;
		}
	}

	@Implements(value = LinksResult.class, isInAndroidSdk = false)
	public static class ShadowLinksResult {
		@RealObject
		LinksResult real;

		@Implementation
		protected List<Link> getLinks() {
			List<Object> links = new ArrayList<>();
			for (String link : Shadows.<List<String>>model(real)) {
				links.add(new String[] { link });
			}
			return wrapAll(Link.class, links);
		}
	}
}
