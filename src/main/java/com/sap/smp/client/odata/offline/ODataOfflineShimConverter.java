/*
 * Translates between the client OData object model and the lodata types, in both directions. On
 * the write path, convertToLODataEntity copies an ODataEntity's identity, properties and
 * navigation properties into a ModifiedEntityTypeInstance. It recurses through complex properties
 * and single-entity deep inserts, and allocates every new value from the caller's ArenaAllocator.
 * On the read path, convertToShimEntity builds an ODataEntity from an EntityTypeInstance, adding
 * offline-state annotations, media links and nested inline entities resolved through association
 * sets. convertToShimMetadata rebuilds the metadata model from an Edm, and the remaining public
 * helpers convert links and single properties and report what a navigation property holds for deep
 * insert.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.ODataDuration;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataGuid;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataDurationDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataGuidDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.metadata.impl.AnnotationNameDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaComplexTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityContainerDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntitySetDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetadataDefaultImpl;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.lodata.ArenaAllocator;
import com.sap.smp.client.odata.offline.lodata.AssociationSet;
import com.sap.smp.client.odata.offline.lodata.ComplexType;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeInstance;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntityContainer;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.EntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.InlineEntities;
import com.sap.smp.client.odata.offline.lodata.Link;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.Multiplicity;
import com.sap.smp.client.odata.offline.lodata.Namespace;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.StructuralType;
import com.sap.smp.client.odata.offline.lodata.TypeInstance;
import com.sap.smp.client.odata.offline.lodata.Value;
import com.sap.smp.client.odata.offline.lodata.ValueType;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holder of static conversion methods with no instance state. The only shared data are the
 * annotation constants below, so the methods need no object and can be called in any order.
 */
class ODataOfflineShimConverter {

    /**
     * Every annotation this class attaches to entities and links uses this namespace, paired with
     * one of the term names below.
     */
    private static final String OFFLINE_VOCABULARY_NAMESPACE = "com.sap.vocabularies.Offline.v1";

    /**
     * Term set to "yes" when the lodata entity or link reports isLocal.
     */
    private static final String IS_LOCAL_ANNOTATION = "islocal";

    /**
     * Term set to "yes" only on entities whose isFromLocalRelationship is true; convertToShimLink
     * never writes it.
     */
    private static final String FROM_LOCAL_RELATIONSHIP_ANNOTATION = "fromlocalrelationship";

    /**
     * Term set to "yes" on entities and links whose inErrorState is true; the delete-error term
     * below is set the same way from isDeleteError.
     */
    private static final String ERROR_STATE_ANNOTATION = "inErrorState";

    private static final String DELETE_ERROR_ANNOTATION = "isDeleteError";

    /**
     * Media-only terms. The offline flag is written with the value "true" rather than "yes". The
     * two server link terms carry the link string itself as their value, and are written only when
     * that string is non-empty.
     */
    private static final String MEDIA_STREAM_IS_OFFLINE_ANNOTATION = "mediaIsOffline";

    private static final String SERVER_MEDIA_READ_LINK_ANNOTATION = "serverMediaReadLink";

    private static final String SERVER_MEDIA_EDIT_LINK_ANNOTATION = "serverMediaEditLink";

    /**
     * Walks the navigation properties declared on the instance's entity type, not those on the
     * ODataEntity. Navigations the type does not declare are therefore ignored, and declared ones
     * the entity lacks are skipped by the null check below.
     */
    private static void fillLODataNavProps(final ODataEntity oDataEntity,
                                           final ModifiedEntityTypeInstance modifiedEntityTypeInstance,
                                           final ArenaAllocator arena)
        throws ODataException {

        for (final NavigationProperty navigationProperty : modifiedEntityTypeInstance.getEntityType()
            .getNavigationProperties()) {
            String navigationPropertyName = navigationProperty.getName();
            ODataNavigationProperty oDataNavigationProperty =
                oDataEntity.getNavigationProperty(navigationProperty.getName());

            if (oDataNavigationProperty == null) {
                continue;
            }

            // Deep insert is supported only for a single entity. A collection of child entities
            // aborts the conversion with DEEP_INSERT_TO_ENTITY_SET.
            if (oDataNavigationProperty.getNavigationType() == ODataNavigationProperty.Type.EntitySet) {
                throw ODataOfflineException.createWithCode(ErrorCode.DEEP_INSERT_TO_ENTITY_SET);
            }

            if (oDataNavigationProperty.getNavigationType() == ODataNavigationProperty.Type.Entity) {
                ODataEntity childODataEntity = (ODataEntity) oDataNavigationProperty
                    .getNavigationContent();

                // The child's type is the relationship end opposite the from-role: from-role 1
                // selects end 2, and any other value selects end 1.
                EntityType refEntityType =
                    (navigationProperty.getFromRole() == 1) ? navigationProperty.getRelationship()
                        .getEnd2EntityType() : navigationProperty.getRelationship().getEnd1EntityType();

                final ModifiedEntityTypeInstance childModifiedEntityTypeInstance =
                    new ModifiedEntityTypeInstance(refEntityType, arena);

                // The child is attached to the parent and then filled by the full entity
                // conversion. Its own properties, complex values and nested single-entity deep
                // inserts are therefore converted recursively, to any depth.
                modifiedEntityTypeInstance.addDeepEntity(navigationProperty, childModifiedEntityTypeInstance);

                ODataOfflineShimConverter.convertToLODataEntity(childODataEntity, childModifiedEntityTypeInstance,
                                                                arena);
            } else if (oDataNavigationProperty.getNavigationType() == ODataNavigationProperty.Type.ResourcePath) {
                String resourcePath = (String) oDataNavigationProperty.getNavigationContent();
                // A path ending in "/" plus the navigation name is the navigation's own deferred
                // path, which convertToShimEntity writes for non-inline navigations; for example
                // "Orders(1)/Items" for "Items". Such a path is not turned into a binding. Only
                // other paths, such as "Items(5)", become entity bindings, and a null path is
                // ignored.
                if (resourcePath != null && !resourcePath.endsWith("/" + navigationPropertyName)) {
                    modifiedEntityTypeInstance.addEntityBinding(navigationProperty,
                                                                (String) oDataNavigationProperty.getNavigationContent());
                }
            }

        }
    }

    /**
     * Copies the edit link, entity ID and ETag only when each is present, so a null leaves any
     * value already on the target unchanged. Then it fills structural properties and finally
     * navigation properties. The target must already be constructed for its entity type, because
     * both fill steps read the declared members through getEntityType. Type mismatches in property
     * values surface as ODataException.
     */
    public static void convertToLODataEntity(final ODataEntity oDataEntity,
                                             final ModifiedEntityTypeInstance modifiedEntityTypeInstance,
                                             final ArenaAllocator arena)
        throws ODataException {
        if (oDataEntity.getEditResourcePath() != null) {
            modifiedEntityTypeInstance.setEditLink(oDataEntity.getEditResourcePath());
        }

        if (oDataEntity.getResourcePath() != null) {
            modifiedEntityTypeInstance.setEntityID(oDataEntity.getResourcePath());
        }

        if (oDataEntity.getEtag() != null) {
            modifiedEntityTypeInstance.setETag(oDataEntity.getEtag());
        }

        fillLODataEntity(modifiedEntityTypeInstance, modifiedEntityTypeInstance.getEntityType(),
                         oDataEntity.getProperties(), arena);

        fillLODataNavProps(oDataEntity, modifiedEntityTypeInstance, arena);
    }

    /**
     * Fills a TypeInstance from a property map against a declared structural type. It is used for
     * the entity itself and, recursively, for each nested complex value. Only properties the type
     * declares are read, so extra map entries are ignored.
     */
    private static void fillLODataEntity(final TypeInstance typeInstance,
                                         final StructuralType structuralType,
                                         final ODataPropMap propMap,
                                         final ArenaAllocator arena)
        throws ODataException {
        List<ComplexTypeProperty> complexTypePropertyList = structuralType.getComplexTypeProperties();
        for (ComplexTypeProperty propertyComp : complexTypePropertyList) {
            // An instance is created for every declared complex property, even one missing from
            // the map. When the property is missing, the instance is simply dropped by the
            // continue below.
            ComplexTypeInstance complexTypeInstance = new ComplexTypeInstance(propertyComp.getComplexType(), arena);
            ODataProperty p = propMap.get(propertyComp.getName());

            // A missing key leaves the property unset, while a present key with a null value
            // stores an instance flagged null. On the read side, convertToShimComplexProperty
            // keeps this distinction: an absent instance is omitted, and a null-flagged one
            // becomes a property with a null value.
            if (p == null) {
                continue;
            }
            if (p.getValue() == null) {
                complexTypeInstance.setNull(true);
                typeInstance.setComplexProperty(propertyComp, complexTypeInstance);
            } else {
                // A non-null complex value must be an ODataPropMap, because it is cast directly.
                // Any other object fails the cast with ClassCastException rather than producing an
                // ODataException.
                fillLODataEntity(complexTypeInstance, propertyComp.getComplexType(), (ODataPropMap) (p.getValue()),
                                 arena);
                typeInstance.setComplexProperty(propertyComp, complexTypeInstance);
            }
        }

        // Simple properties are handled after complex ones. Each is looked up by name and passed,
        // possibly null, to the overload below, which ignores absent ones.
        List<Property> propertyList = structuralType.getProperties();
        for (Property property : propertyList) {
            ODataProperty oDataProperty = propMap.get(property.getName());
            ODataOfflineShimConverter.fillLODataEntity(typeInstance, property, oDataProperty, arena);
        }
    }

    /**
     * Converts one simple property in two passes. The first checks that the Java value's class
     * fits the declared EdmType and, if not, throws INVALID_PROPERTY_VALUE_TYPE with the property
     * name and the expected class name. The second builds the typed Value in the arena. Because
     * the check comes first, no Value is allocated for a rejected property.
     */
    private static void fillLODataEntity(final TypeInstance typeInstance,
                                         final Property property,
                                         final ODataProperty oDataProperty,
                                         final ArenaAllocator arena)
        throws ODataException {
        if (oDataProperty == null) {
            return;
        }

        // A present property with a null value becomes an explicit null Value, whatever its
        // declared type.
        if (oDataProperty.getValue() == null) {
            typeInstance.setProperty(property, Value.nullValue(arena));
        } else {
            Value innerValue = null;
            String invalidClassName = null;

            switch (property.getType()) {
                case BOOLEAN:
                    if (!(oDataProperty.getValue() instanceof Boolean)) {
                        invalidClassName = "java.lang.Boolean";
                    }
                    break;
                case INT64:
                case INT16:
                case SBYTE:
                case SBYTE_POSITIVE:
                case SBYTE_NEGATIVE:
                case BOOLEAN_BYTE:
                case BYTE:
                case INT32:
                case SINGLE:
                case DOUBLE:

                    // All integer and floating kinds accept any Number, so an Integer given for an
                    // Int64, or a Double for a Single, passes. The width conversion is left to the
                    // Value factory chosen in the second switch.
                    if (!(oDataProperty.getValue() instanceof Number)) {
                        invalidClassName = "java.lang.Number";
                    }
                    break;
                case DECIMAL:
                    if (!(oDataProperty.getValue() instanceof BigDecimal)) {
                        invalidClassName = "java.math.BigDecimal";
                    }
                    break;
                case GUID:
                    // GUIDs are accepted either as a String, which is passed through without
                    // checks, or as an ODataGuid, which is converted with guidAsString36 below.
                    if (!(oDataProperty.getValue() instanceof String)
                        && !(oDataProperty.getValue() instanceof ODataGuid)) {
                        invalidClassName = "com.sap.smp.client.odata.ODataGuid";
                    }
                    break;
                case STRING:
                    if (!(oDataProperty.getValue() instanceof String)) {
                        invalidClassName = "java.lang.String";
                    }
                    break;
                case DATETIME:
                case DATETIME_OFFSET:
                    if (!(oDataProperty.getValue() instanceof Calendar)) {
                        invalidClassName = "java.lang.Calendar";
                    }
                    break;
                case BINARY:
                    if (!(oDataProperty.getValue() instanceof byte[])) {
                        invalidClassName = "byte[]";
                    }
                    break;
                case TIME:
                    if (!(oDataProperty.getValue() instanceof ODataDuration)) {
                        invalidClassName = "com.sap.smp.client.odata.ODataDuration";
                    }
                    break;
                // EDM_NULL accepts any value; the second switch stores a null Value for it.
                case EDM_NULL:
                    break;
            }

            if (invalidClassName != null) {
                throw ODataOfflineException.createWithCode(ErrorCode.INVALID_PROPERTY_VALUE_TYPE, property.getName(),
                                                           invalidClassName);
            }

            // The casts in this switch cannot fail, because the first switch rejected every class
            // mismatch for these types.
            switch (property.getType()) {
                case BOOLEAN:
                    innerValue = Value.boolValue(arena, (Boolean) oDataProperty.getValue());
                    break;
                case INT64:
                    innerValue = Value.int64Value(arena, (Number) oDataProperty.getValue());
                    break;
                case INT16:
                    innerValue = Value.int16Value(arena, (Number) oDataProperty.getValue());
                    break;
                case SBYTE:
                case SBYTE_POSITIVE:
                case SBYTE_NEGATIVE:
                case BOOLEAN_BYTE:
                    innerValue = Value.int8Value(arena, (Number) oDataProperty.getValue());
                    break;
                case BYTE:
                    innerValue = Value.byteValue(arena, (Number) oDataProperty.getValue());
                    break;
                case INT32:
                    innerValue = Value.int32Value(arena, (Number) oDataProperty.getValue());
                    break;
                case SINGLE:
                    innerValue = Value.floatValue(arena, (Number) oDataProperty.getValue());
                    break;
                case DOUBLE:
                    innerValue = Value.doubleValue(arena, (Number) oDataProperty.getValue());
                    break;
                case DECIMAL:
                    // Decimals are stored as plain strings with no exponent: a BigDecimal of
                    // 1.5E+3 is written as "1500". The string then reads back through new
                    // BigDecimal in convertToShimSimpleProperty.
                    innerValue = Value.stringValue(arena, ((BigDecimal) oDataProperty.getValue()).toPlainString());
                    break;
                case GUID:
                    if (oDataProperty.getValue() instanceof String) {
                        innerValue = Value.guidValue(arena, (String) oDataProperty.getValue());
                    } else {
                        innerValue =
                            Value.guidValue(arena,
                                            ((ODataGuid) oDataProperty.getValue()).guidAsString36());

                    }
                    break;
                case STRING:
                    innerValue = Value.stringValue(arena, (String) oDataProperty.getValue());
                    break;
                case DATETIME:
                    innerValue = Value.datetimeValue(arena, (Calendar) oDataProperty.getValue());
                    break;
                case DATETIME_OFFSET:
                    innerValue = Value.datetimeOffsetValue(arena, (Calendar) oDataProperty.getValue());
                    break;
                case BINARY:
                    innerValue = Value.binaryValue(arena, (byte[]) oDataProperty.getValue());
                    break;
                case TIME:
                    // Builds a duration string in the P..Y..M..DT..H..M..S shape, with every field
                    // written even when it is zero. A negative duration of 1 day, 2 hours and 30.5
                    // seconds gives "-P0Y0M1DT2H0M30.5S". Seconds use toPlainString, so no
                    // exponent appears; this matters because the reading parser in
                    // convertToShimSimpleProperty skips letters such as 'E'.
                    ODataDuration odataDuration = (ODataDuration) oDataProperty.getValue();
                    String durationAsString = "";
                    durationAsString += odataDuration.isNegative() ? "-" : "";
                    durationAsString += "P";
                    durationAsString += odataDuration.getYears() + "Y";
                    durationAsString += odataDuration.getMonths() + "M";
                    durationAsString += odataDuration.getDays() + "D";
                    durationAsString += "T";
                    durationAsString += odataDuration.getHours() + "H";
                    durationAsString += odataDuration.getMinutes() + "M";
                    durationAsString += odataDuration.getSeconds().toPlainString() + "S";

                    innerValue = Value.stringValue(arena, durationAsString);
                    break;
                case EDM_NULL:
                    innerValue = Value.nullValue(arena);
                    break;
            }

            typeInstance.setProperty(property, innerValue);
        }
    }

    /**
     * Builds one container per lodata EntityContainer, keyed by container name, and each container
     * holds its entity sets keyed by set name. Each set records its entity type as namespace plus
     * "." plus type name, which matches the keys convertToShimMetadata uses for entity types. The
     * two other constructor maps and the set annotations are passed empty. A duplicate name
     * overwrites the earlier entry.
     */
    private static Map<String, ODataMetaEntityContainer> convertToShimMetadataEntityContainers(final Edm lodataEdm) {
        HashMap<String, ODataMetaEntityContainer> entityContainers = new HashMap<String, ODataMetaEntityContainer>();

        for (EntityContainer lodataEntityContainer : lodataEdm.getEntityContainers()) {
            String containerName = lodataEntityContainer.getName();

            HashMap<String, ODataMetaEntitySet> entitySets = new HashMap<String, ODataMetaEntitySet>();
            for (EntitySet lodataEntitySet : lodataEntityContainer.getEntitySets()) {
                String entitySetName = lodataEntitySet.getName();
                String entityTypeName =
                    lodataEntitySet.getEntityType().getNamespace().getName() + "."
                        + lodataEntitySet.getEntityType().getName();

                ODataMetaEntitySet metaEntitySet =
                    new ODataMetaEntitySetDefaultImpl(entitySetName, entityTypeName, Collections.emptyMap());
                entitySets.put(entitySetName, metaEntitySet);
            }

            ODataMetaEntityContainer metaEntityContainer =
                new ODataMetaEntityContainerDefaultImpl(Collections.emptyMap(), entitySets, Collections.emptyMap());
            entityContainers.put(containerName, metaEntityContainer);
        }

        return entityContainers;
    }

    /**
     * Adds one metadata navigation property per navigation of the entity type, keyed by name into
     * the caller's map. The target is the relationship end opposite the from-role, as in
     * fillLODataNavProps: from-role 1 reads end 2's type and multiplicity, and any other value
     * reads end 1's. The collection flag is true only for multiplicity MANY; any other
     * multiplicity gives a single-valued navigation.
     */
    private static void convertToShimMetadataNavigationProperties(final EntityType lodataEntityType,
                                                                  final Map<String, ODataMetaNavigationProperty> metaNavigationProperties) {
        for (NavigationProperty lodataNavigationProperty : lodataEntityType.getNavigationProperties()) {
            String navigationPropertyName = lodataNavigationProperty.getName();
            EntityType toRole;
            Multiplicity toMultiplicity;

            if (lodataNavigationProperty.getFromRole() == 1) {
                toRole = lodataNavigationProperty.getRelationship().getEnd2EntityType();
                toMultiplicity = lodataNavigationProperty.getRelationship().getEnd2Multiplicity();
            } else {
                toRole = lodataNavigationProperty.getRelationship().getEnd1EntityType();
                toMultiplicity = lodataNavigationProperty.getRelationship().getEnd1Multiplicity();
            }

            String entityTypeName = toRole.getNamespace().getName() + "." + toRole.getName();
            ODataMetaNavigationProperty metaNavigationProperty =
                new ODataMetaNavigationPropertyDefaultImpl(navigationPropertyName, entityTypeName,
                                                           toMultiplicity == Multiplicity.MANY);
            metaNavigationProperties.put(navigationPropertyName, metaNavigationProperty);
        }
    }

    /**
     * Fills the caller's map with the simple properties and then the complex properties of a
     * structural type. It appends the names of simple key properties to keyPropertyNames in
     * declaration order. Complex-type callers pass null for the key list, which is touched only
     * when a property reports isKeyProperty. Complex properties are always recorded as non-key.
     */
    private static void convertToShimMetadataProperties(final StructuralType lodataStructuralType,
                                                        final Map<String, ODataMetaProperty> metaProperties,
                                                        final List<String> keyPropertyNames) {

        for (Property lodataProperty : lodataStructuralType.getProperties()) {
            String propertyName = lodataProperty.getName();
            ODataMetaProperty metaProperty =
                new ODataMetaPropertyDefaultImpl(propertyName, ODataOfflineShimConverter.convertToShimEdmType(lodataProperty.getType()),
                                                 ODataOfflineShimConverter.convertToShimEdmTypeString(lodataProperty.getType()),
                                                 lodataProperty.isKeyProperty(), Collections.emptyMap(),
                                                 Collections.emptyMap());
            metaProperties.put(propertyName, metaProperty);
            if (lodataProperty.isKeyProperty()) {
                keyPropertyNames.add(propertyName);
            }
        }

        for (ComplexTypeProperty lodataComplexProperty : lodataStructuralType.getComplexTypeProperties()) {
            String propertyName = lodataComplexProperty.getName();

            // The complex property's type name is qualified with the namespace of the structural
            // type that declares the property. It is not read from the complex type's own
            // namespace.
            String qualifiedTypeName =
                lodataStructuralType.getNamespace().getName() + "."
                    + lodataComplexProperty.getComplexType().getName();

            ODataMetaProperty metaProperty =
                new ODataMetaPropertyDefaultImpl(propertyName, ODataMetaProperty.EDMType.Complex, qualifiedTypeName, false,
                                                 Collections.emptyMap(), Collections.emptyMap());
            metaProperties.put(propertyName, metaProperty);
        }
    }

    /**
     * Rebuilds the metadata model from an Edm in one pass over its namespaces, then adds the
     * containers. Entity and complex types are keyed by qualified name; for example, namespace
     * "NS" and type "Order" give "NS.Order". Each entity type gets its properties, key names,
     * navigation properties and media flag, while complex types get only their properties.
     * serviceRoot is passed to the result unchanged.
     */
    public static ODataMetadata convertToShimMetadata(final Edm lodataEdm, String serviceRoot) {
        Set<String> namespaceNames = new HashSet<String>();
        Map<String, ODataMetaEntityType> metaEntityTypes = new HashMap<String, ODataMetaEntityType>();
        Map<String, ODataMetaComplexType> metaComplexTypes = new HashMap<String, ODataMetaComplexType>();

        /*
         * Map namespaces, entity types and complex types.
         */
        for (Namespace lodataNamespace : lodataEdm.getNamespaces()) {
            String namespaceName = lodataNamespace.getName();
            namespaceNames.add(namespaceName);

            for (EntityType lodataEntityType : lodataNamespace.getEntityTypes()) {
                String entityTypeName = namespaceName + "." + lodataEntityType.getName();
                Map<String, ODataMetaProperty> metaProperties = new HashMap<String, ODataMetaProperty>();
                // A LinkedList keeps the key names in the order the properties are declared.
                List<String> keyNames = new LinkedList<String>();
                Map<String, ODataMetaNavigationProperty> metaNavigationProperties =
                    new HashMap<String, ODataMetaNavigationProperty>();

                ODataOfflineShimConverter.convertToShimMetadataProperties(lodataEntityType, metaProperties, keyNames);
                ODataOfflineShimConverter.convertToShimMetadataNavigationProperties(lodataEntityType,
                                                                      metaNavigationProperties);

                ODataMetaEntityType metaEntityType =
                    new ODataMetaEntityTypeDefaultImpl(metaProperties, entityTypeName,
                                                       lodataEntityType.isMediaEntity(), metaNavigationProperties,
                                                       Collections.emptyMap());

                metaEntityTypes.put(entityTypeName, metaEntityType);
            }

            for (ComplexType lodataComplexType : lodataNamespace.getComplexTypes()) {
                String complexTypeName = namespaceName + "." + lodataComplexType.getName();
                Map<String, ODataMetaProperty> metaProperties = new HashMap<String, ODataMetaProperty>();

                ODataOfflineShimConverter.convertToShimMetadataProperties(lodataComplexType, metaProperties, null);

                ODataMetaComplexType metaComplexType =
                    new ODataMetaComplexTypeDefaultImpl(metaProperties);

                metaComplexTypes.put(complexTypeName, metaComplexType);
            }
        }

        return new ODataMetadataDefaultImpl(namespaceNames, metaEntityTypes, metaComplexTypes,
                                            ODataOfflineShimConverter.convertToShimMetadataEntityContainers(lodataEdm), serviceRoot);
    }


    private static String prependServiceRoot(final String serviceRoot, String url) {
        String fullUrl;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            fullUrl = url;
        } else {
            String root = serviceRoot;
            if (root.endsWith("/") && url.startsWith("/")) {
                url = url.substring(1);
            } else if (!root.endsWith("/") && !url.startsWith("/")) {
                root += "/";
            }

            fullUrl = root + url;
        }
        return fullUrl;
    }

    /**
     * Wraps a lodata link's URL in an ODataOfflineLink and records its offline state as
     * annotations valued "yes", one each for local, error-state and delete-error links. A link
     * with none of these flags gets an empty annotation map. The map is passed to the link's
     * constructor first and filled afterwards.
     */
    public static ODataLink convertToShimLink(final Link lodataLink) {
        Map<AnnotationName, String> annotations = new HashMap<AnnotationName, String>();
        ODataLink link = new ODataOfflineLink(lodataLink.getURL(), annotations);
        if (lodataLink.isLocal()) {
            annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                   ODataOfflineShimConverter.IS_LOCAL_ANNOTATION), "yes");
        }

        if (lodataLink.inErrorState()) {
            annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                   ODataOfflineShimConverter.ERROR_STATE_ANNOTATION), "yes");
        }

        if (lodataLink.isDeleteError()) {
            annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                   ODataOfflineShimConverter.DELETE_ERROR_ANNOTATION), "yes");
        }

        return link;
    }

    /**
     * Finds the entity set at the far end of a navigation from entitySet, for resolving inline
     * children. The local fromRole holds the role of the target end: from-role 1 becomes 2, and
     * anything else becomes 1. That role is matched against the association set's end numbering.
     * If end 1 plays role 1, target role 1 is end 1; otherwise the ends are swapped. For example,
     * from-role 1 gives target role 2, and with end 1 in role 1 the result is end 2's set.
     */
    private static EntitySet getNextEntitySet(final EntitySet entitySet,
                                              final NavigationProperty navigationProperty) {
        AssociationSet associationSet =
            entitySet == null ? null : entitySet.getEntityContainer().getAssociationSet(entitySet, navigationProperty);

        byte fromRole = (navigationProperty.getFromRole() == 1) ? (byte) 2 : (byte) 1;

        EntitySet toEntitySet = null;

        // A null entitySet, or a container with no matching association set, leaves the result
        // null.
        if (associationSet != null) {
            if (associationSet.getEnd1Role() == 1) {
                toEntitySet =
                    (fromRole == 1) ? associationSet.getEnd1EntitySet()
                        : associationSet.getEnd2EntitySet();
            } else {
                toEntitySet =
                    (fromRole == 1) ? associationSet.getEnd2EntitySet()
                        : associationSet.getEnd1EntitySet();
            }
        }

        return toEntitySet;
    }

    /**
     * Builds a client entity from a stored instance: its qualified type name, ETag, resource path
     * and edit link, offline-state annotations, media information, complex and simple properties,
     * and navigation properties. The property and navigation lists are passed in rather than read
     * from the type, so the caller decides which members appear. For nested inline entities, this
     * method supplies the target type's full lists itself while recursing through
     * getNextEntitySet.
     */
    public static ODataEntity convertToShimEntity(final EntityTypeInstance entityTypeInstance,
                                                  final EntityContainer lodataEntityContainer,
                                                  final EntityType lodataEntityType,
                                                  final EntitySet lodataEntitySet,
                                                  final List<Property> properties,
                                                  final List<ComplexTypeProperty> complexTypeProperties,
                                                  final List<NavigationProperty> navigationProperties,
                                                  final String serviceRoot) {
        Map<AnnotationName, String> annotations = new HashMap<AnnotationName, String>();

        String typeName = lodataEntityType.getNamespace().getName() + "." + lodataEntityType.getName();
        ODataEntity entity = new ODataEntityDefaultImpl(typeName, annotations);
        entity.setEtag(entityTypeInstance.getETag());
        String entityID = entityTypeInstance.getEntityID();
        entity.setResourcePath(entityID, entityTypeInstance.getEditLink());

        if (entityTypeInstance.isLocal()) {
            annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                   ODataOfflineShimConverter.IS_LOCAL_ANNOTATION), "yes");
        }

        if (entityTypeInstance.isFromLocalRelationship()) {
            annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                   ODataOfflineShimConverter.FROM_LOCAL_RELATIONSHIP_ANNOTATION), "yes");
        }

        if (entityTypeInstance.inErrorState()) {
            annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                   ODataOfflineShimConverter.ERROR_STATE_ANNOTATION), "yes");
        }

        if (entityTypeInstance.isDeleteError()) {
            annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                   ODataOfflineShimConverter.DELETE_ERROR_ANNOTATION), "yes");
        }

        // Media handling applies only to media entity types. The edit link is optional and stays
        // null when absent, while the read link is always resolved against serviceRoot. If either
        // URL is malformed, setMediaLink is skipped, but the media ETag and the media annotations
        // below are still set.
        if (lodataEntityType.isMediaEntity()) {
            try {
                String relativeMediaEditLink = entityTypeInstance.getMediaEditLink();
                URL mediaEditUrl =
                    (relativeMediaEditLink != null) ? new URL(ODataOfflineShimConverter.prependServiceRoot(serviceRoot,
                                                                                        relativeMediaEditLink)) : null;
                URL mediaReadUrl =
                    new URL(ODataOfflineShimConverter.prependServiceRoot(serviceRoot, entityTypeInstance.getMediaReadLink()));
                entity.setMediaLink(entityTypeInstance.getMediaContentType(), mediaReadUrl, mediaEditUrl);
            } catch (MalformedURLException mue) {
                // Malformed media links are ignored; the media link is then left unset.
            }
            entity.setMediaEtag(entityTypeInstance.getMediaETag());
            if (entityTypeInstance.isMediaStreamOffline()) {
                annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                       ODataOfflineShimConverter.MEDIA_STREAM_IS_OFFLINE_ANNOTATION), "true");
            }

            String serverMediaEditLink = entityTypeInstance.getServerMediaEditLink();
            // Server media links are copied verbatim, without joining them to the service root. An
            // empty string is treated like null.
            if (serverMediaEditLink != null && !"".equals(serverMediaEditLink)) {
                annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                       ODataOfflineShimConverter.SERVER_MEDIA_EDIT_LINK_ANNOTATION), serverMediaEditLink);
            }

            String serverMediaReadLink = entityTypeInstance.getServerMediaReadLink();
            if (serverMediaReadLink != null && !"".equals(serverMediaReadLink)) {
                annotations.put(new AnnotationNameDefaultImpl(ODataOfflineShimConverter.OFFLINE_VOCABULARY_NAMESPACE,
                                                       ODataOfflineShimConverter.SERVER_MEDIA_READ_LINK_ANNOTATION), serverMediaReadLink);
            }
        }

        // Complex properties are added before simple ones, keyed by name. A null from the
        // converter means the instance holds no value for that property, and the property is then
        // left out of the entity rather than set to null.
        for (ComplexTypeProperty complexTypeProperty : complexTypeProperties) {
            ODataProperty property =
                ODataOfflineShimConverter.convertToShimComplexProperty(complexTypeProperty,
                                                             entityTypeInstance.getComplexProperty(complexTypeProperty));
            if (property != null) {
                entity.getProperties().put(property.getName(), property);
            }
        }

        for (Property simpleProperty : properties) {
            ODataProperty property =
                ODataOfflineShimConverter.convertToShimSimpleProperty(simpleProperty,
                                                            entityTypeInstance.getProperty(simpleProperty));
            if (property != null) {
                entity.getProperties().put(property.getName(), property);
            }
        }

        for (NavigationProperty navigationProperty : navigationProperties) {
            ODataNavigationProperty oDataNavigationProperty = new ODataNavigationPropertyDefaultImpl();
            String navName = navigationProperty.getName();
            // Every navigation, inline or not, gets an association path made of the entity's
            // resource path, "/$links/" and the name; for example "Orders(1)/$links/Items".
            oDataNavigationProperty.setAssociationResourcePath(entity.getResourcePath() + "/$links/" + navName);
            entity.setNavigationProperty(navName, oDataNavigationProperty);

            InlineEntities inlineEntities = entityTypeInstance.getInlineEntities(navigationProperty);
            // Without inline data, the content is the deferred path: the entity ID, "/" and the
            // name. When the entity is written back, fillLODataNavProps recognizes this suffix and
            // does not turn it into a binding.
            if (inlineEntities == null) {
                oDataNavigationProperty.setNavigationContent(entityID + "/" + navigationProperty.getName());
            } else {
                EntitySet nextEntitySet =
                    ODataOfflineShimConverter.getNextEntitySet(lodataEntitySet, navigationProperty);

                // For MANY, the content is an entity set named after the target entity set,
                // holding one converted child per inline instance in the order returned. An empty
                // inline result yields an empty set.
                if (inlineEntities.getMultiplicity() == Multiplicity.MANY) {
                    ODataEntitySetDefaultImpl entitySet = new ODataEntitySetDefaultImpl(0, null, null);
                    oDataNavigationProperty.setNavigationContent(entitySet);

                    entitySet.setResourcePath(nextEntitySet.getName());
                    List<ODataEntity> children = new ArrayList<ODataEntity>();
                    entitySet.setEntities(children);

                    EntityType nextEntityType = nextEntitySet.getEntityType();
                    final List<Property> nextProperties = nextEntityType.getProperties();
                    final List<ComplexTypeProperty> nextComplexTypeProperties = nextEntityType.getComplexTypeProperties();
                    final List<NavigationProperty> nextNavigationProperties = nextEntityType.getNavigationProperties();

                    for (EntityTypeInstance child : inlineEntities.getEntityTypeInstances()) {
                        children.add(ODataOfflineShimConverter.convertToShimEntity(child, lodataEntityContainer, nextEntityType,
                                                                     nextEntitySet, nextProperties,
                                                                     nextComplexTypeProperties,
                                                                     nextNavigationProperties, serviceRoot));
                    }
                } else {
                    // For a single-valued navigation the content is the converted child. When the
                    // inline result holds no child, the content stays unset, unlike the
                    // deferred-path case above.
                    EntityTypeInstance child = inlineEntities.getEntityTypeInstance();

                    if (child != null) {
                        final EntityType nextEntityType = nextEntitySet.getEntityType();
                        final List<Property> nextProperties = nextEntityType.getProperties();
                        final List<ComplexTypeProperty> nextComplexTypeProperties =
                            nextEntityType.getComplexTypeProperties();
                        final List<NavigationProperty> nextNavigationProperties =
                            nextEntityType.getNavigationProperties();
                        oDataNavigationProperty.setNavigationContent(ODataOfflineShimConverter.convertToShimEntity(child,
                                                                                                     lodataEntityContainer,
                                                                                                     nextEntityType,
                                                                                                     nextEntitySet,
                                                                                                     nextProperties,
                                                                                                     nextComplexTypeProperties,
                                                                                                     nextNavigationProperties,
                                                                                                     serviceRoot));
                    }
                }
            }
        }

        return entity;
    }

    /**
     * Converts one stored Value according to the property's declared type, not the Value's own
     * type. A null Value means absent and returns null, which callers use to leave the property
     * out. A NULL_TYPE Value returns a property whose value is never set. Each integer kind is
     * read through its matching getter; for example, the SBYTE family uses getInt8.
     */
    public static ODataProperty convertToShimSimpleProperty(final Property property, final Value value) {
        if (value == null) {
            return null;
        }

        ODataProperty oDataProperty = new ODataPropertyDefaultImpl(property.getName());

        if (value.getType() != ValueType.NULL_TYPE) {
            switch (property.getType()) {
                case BOOLEAN:
                    oDataProperty.setValue(value.getBoolean());
                    break;
                case INT64:
                    oDataProperty.setValue(value.getInt64());
                    break;
                case INT16:
                    oDataProperty.setValue(value.getInt16());
                    break;
                case SBYTE:
                case SBYTE_POSITIVE:
                case SBYTE_NEGATIVE:
                case BOOLEAN_BYTE:
                    oDataProperty.setValue(value.getInt8());
                    break;
                case BYTE:
                    oDataProperty.setValue(value.getByte());
                    break;
                case INT32:
                    oDataProperty.setValue(value.getInt32());
                    break;
                case SINGLE:
                    oDataProperty.setValue(value.getFloat());
                    break;
                case DOUBLE:
                    oDataProperty.setValue(value.getDouble());
                    break;
                case DECIMAL:
                    String decValue = value.getString();
                    // An empty stored decimal string is read as 0.0, because new BigDecimal would
                    // throw NumberFormatException on an empty string.
                    decValue = (decValue.length() == 0) ? "0.0" : decValue;
                    oDataProperty.setValue(new BigDecimal(decValue));
                    break;
                case GUID:
                    oDataProperty.setValue(ODataGuidDefaultImpl.initWithString36(value.getGuid()));
                    break;
                case STRING:
                    oDataProperty.setValue(value.getString());
                    break;
                case DATETIME:
                    oDataProperty.setValue(value.getDatetime());
                    break;
                case DATETIME_OFFSET:
                    oDataProperty.setValue(value.getDatetimeOffset());
                    break;
                case BINARY:
                    oDataProperty.setValue(value.getBinary());
                    break;
                case TIME:
                    // Parses the duration one character at a time. Digits and '.' collect in
                    // accum, and each designator letter flushes accum into its field. 'T' switches
                    // 'M' from months to minutes, so "-P0Y2M0DT0H5M1.5S" gives negative, 2 months,
                    // 5 minutes and 1.5 seconds. Any other character is skipped, and an empty
                    // string leaves the duration at its defaults. A designator with no digits
                    // before it passes an empty string to the parser, which throws
                    // NumberFormatException.
                    final String durationStr = value.getString(); // form PnYnMnDTnHnMnS
                    final ODataDuration odataDuration = new ODataDurationDefaultImpl();

                    StringBuilder accum = new StringBuilder();
                    if (durationStr.length() > 0) {
                        boolean inHMS = false;
                        for (int i = 0; i < durationStr.length(); i++) {
                            char character = durationStr.charAt(i);
                            switch (character) {
                                case 'P':
                                    /* Ignore */
                                    break;
                                case 'Y':
                                    odataDuration.setYears(Integer.parseInt(accum.toString()));
                                    accum.setLength(0);
                                    break;
                                case 'M':
                                    if (inHMS) {
                                        odataDuration.setMinutes(Integer.parseInt(accum.toString()));
                                    } else {
                                        odataDuration.setMonths(Integer.parseInt(accum.toString()));
                                    }
                                    accum.setLength(0);
                                    break;
                                case 'D':
                                    odataDuration.setDays(Integer.parseInt(accum.toString()));
                                    accum.setLength(0);
                                    break;
                                case 'T':
                                    inHMS = true;
                                    break;
                                case 'H':
                                    odataDuration.setHours(Integer.parseInt(accum.toString()));
                                    accum.setLength(0);
                                    break;
                                case 'S':
                                    odataDuration.setSeconds(new BigDecimal(accum.toString()));
                                    accum.setLength(0);
                                    break;
                                case '-':
                                    odataDuration.setNegative(true);
                                    break;
                                case '.':
                                case '0':
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    accum.append(character);
                                    break;
                            }
                        }
                    }

                    oDataProperty.setValue(odataDuration);
                    break;
                case EDM_NULL:
                    oDataProperty.setValue(null);

                default:
                    break;
            }
        }
        return oDataProperty;
    }

    /**
     * Rebuilds a complex value from a ComplexTypeInstance, converting nested complex properties
     * before simple ones, the same order used when writing. A null instance returns null, so the
     * caller omits the property. A null-flagged instance gives a property with a null value.
     * Otherwise the value is an ODataPropMap holding only the children that have values.
     */
    public static ODataProperty convertToShimComplexProperty(final ComplexTypeProperty property,
                                                             final ComplexTypeInstance complexInstance) {
        ComplexType structuralType = property.getComplexType();

        if (complexInstance == null) {
            return null;
        }
        String name = property.getName();
        ODataProperty oDataProperty = new ODataPropertyDefaultImpl(name);

        if (complexInstance.isNull()) {

            oDataProperty.setValue(null);
        } else {
            ODataPropMap propMap = new ODataPropMapDefaultImpl();
            oDataProperty.setValue(propMap);

            for (ComplexTypeProperty childProperty : structuralType.getComplexTypeProperties()) {
                ODataProperty p = ODataOfflineShimConverter.convertToShimComplexProperty(childProperty, complexInstance.getComplexProperty(childProperty));
                if (p != null) {
                    propMap.put(p.getName(), p);
                }
            }

            for (Property childProperty : structuralType.getProperties()) {
                ODataProperty p = ODataOfflineShimConverter.convertToShimSimpleProperty(childProperty, complexInstance.getProperty(childProperty));
                if (p != null) {
                    propMap.put(p.getName(), p);
                }
            }
        }

        return oDataProperty;
    }

    /**
     * Maps a lodata EdmType to the metadata enum. SBYTE_POSITIVE, SBYTE_NEGATIVE and BOOLEAN_BYTE
     * are reported as Byte, while plain SBYTE keeps SByte. Any kind without a case, such as
     * EDM_NULL, becomes Null.
     */
    private static ODataMetaProperty.EDMType convertToShimEdmType(EdmType lodataEdmType) {
        ODataMetaProperty.EDMType edmType;

        switch (lodataEdmType) {
            case BOOLEAN:
                edmType = ODataMetaProperty.EDMType.Boolean;
                break;
            case INT64:
                edmType = ODataMetaProperty.EDMType.Int64;
                break;
            case INT16:
                edmType = ODataMetaProperty.EDMType.Int16;
                break;
            case SBYTE:
                edmType = ODataMetaProperty.EDMType.SByte;
                break;
            case SBYTE_POSITIVE:
            case SBYTE_NEGATIVE:
            case BOOLEAN_BYTE:
            case BYTE:
                edmType = ODataMetaProperty.EDMType.Byte;
                break;
            case INT32:
                edmType = ODataMetaProperty.EDMType.Int32;
                break;
            case SINGLE:
                edmType = ODataMetaProperty.EDMType.Single;
                break;
            case DOUBLE:
                edmType = ODataMetaProperty.EDMType.Double;
                break;
            case DECIMAL:
                edmType = ODataMetaProperty.EDMType.Decimal;
                break;
            case GUID:
                edmType = ODataMetaProperty.EDMType.Guid;
                break;
            case STRING:
                edmType = ODataMetaProperty.EDMType.String;
                break;
            case DATETIME:
                edmType = ODataMetaProperty.EDMType.DateTime;
                break;
            case DATETIME_OFFSET:
                edmType = ODataMetaProperty.EDMType.DateTimeOffset;
                break;
            case BINARY:
                edmType = ODataMetaProperty.EDMType.Binary;
                break;
            case TIME:
                edmType = ODataMetaProperty.EDMType.Time;
                break;
            default:
                edmType = ODataMetaProperty.EDMType.Null;
                break;
        }

        return edmType;
    }

    /**
     * Gives the "Edm."-prefixed name for each kind, matching convertToShimEdmType case by case.
     * Kinds that map to EDMType.Null there return null here.
     */
    private static String convertToShimEdmTypeString(EdmType lodataEdmType) {
        String edmTypeString = null;

        switch (lodataEdmType) {
            case BOOLEAN:
                edmTypeString = "Edm.Boolean";
                break;
            case INT64:
                edmTypeString = "Edm.Int64";
                break;
            case INT16:
                edmTypeString = "Edm.Int16";
                break;
            case SBYTE:
                edmTypeString = "Edm.SByte";
                break;
            case BYTE:
            case BOOLEAN_BYTE:
            case SBYTE_POSITIVE:
            case SBYTE_NEGATIVE:
                edmTypeString = "Edm.Byte";
                break;
            case INT32:
                edmTypeString = "Edm.Int32";
                break;
            case SINGLE:
                edmTypeString = "Edm.Single";
                break;
            case DOUBLE:
                edmTypeString = "Edm.Double";
                break;
            case DECIMAL:
                edmTypeString = "Edm.Decimal";
                break;
            case GUID:
                edmTypeString = "Edm.Guid";
                break;
            case STRING:
                edmTypeString = "Edm.String";
                break;
            case DATETIME:
                edmTypeString = "Edm.DateTime";
                break;
            case DATETIME_OFFSET:
                edmTypeString = "Edm.DateTimeOffset";
                break;
            case BINARY:
                edmTypeString = "Edm.Binary";
                break;
            case TIME:
                edmTypeString = "Edm.Time";
                break;
            default:
                break;
        }

        return edmTypeString;
    }

    /**
     * Returns the entity that a navigation property holds for deep insert. It expects
     * hasDeepInsertChild to have returned 1 for the same name. A missing navigation throws
     * NullPointerException, and content that is not an ODataEntity throws ClassCastException.
     */
    public static ODataEntity getDeepInsertChild(final ODataEntity oDataEntity, final String navPropName) {
        ODataNavigationProperty oDataNavProp =
            oDataEntity.getNavigationProperty(navPropName);

        return (ODataEntity) oDataNavProp.getNavigationContent();
    }

    /**
     * Reports what a navigation property holds for deep insert, as an int. It returns 1 for a
     * single entity, -1 for an entity set, and 0 when the navigation is missing or holds a
     * resource path or anything else.
     */
    public static int hasDeepInsertChild(final ODataEntity oDataEntity, final String navPropName) {
        ODataNavigationProperty oDataNavProp = oDataEntity.getNavigationProperty(navPropName);
        int deepInsertType = 0;
        if (oDataNavProp != null) {
            if (oDataNavProp.getNavigationType() == ODataNavigationProperty.Type.Entity) {
                deepInsertType = 1;
            } else if (oDataNavProp.getNavigationType() == ODataNavigationProperty.Type.EntitySet) {
                deepInsertType = -1;
            }
        }

        return deepInsertType;
    }
}
