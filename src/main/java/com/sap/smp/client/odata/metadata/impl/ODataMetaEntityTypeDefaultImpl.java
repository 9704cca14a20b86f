/*
 * Describes an entity type from the metadata by its name, property and navigation-property maps,
 * media flag and annotations, and serves lookups straight from those maps. The key is not stored:
 * getKeyPropertyNames rebuilds it on each call from the properties whose isKey is true. The string
 * form of getAnnotation builds an annotation name and goes through the typed form.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * ODataMetaEntityTypeDefaultImpl implements ODataMetaEntityType interface. Its key is made of the
 * properties whose isKey is true.
 */
public class ODataMetaEntityTypeDefaultImpl extends AnnotableDefaultImpl implements ODataMetaEntityType {
	private static final long serialVersionUID = 1L;
	private final Map<String, ODataMetaProperty> properties;
	private final String name;
	private final boolean isMediaEntity;
	private final Map<String, ODataMetaNavigationProperty> navigationProperties;
	private final Map<AnnotationName, String> annotations;

	/**
	 * @throws IllegalArgumentException
	 *             - if properties, name, navigationProperties or annotations is null
	 */
	public ODataMetaEntityTypeDefaultImpl(Map<String, ODataMetaProperty> properties, String name,
			boolean isMediaEntity, Map<String, ODataMetaNavigationProperty> navigationProperties,
			Map<AnnotationName, String> annotations) {
		super(null);
		// The getters use these maps without null checks, so the constructor rejects null here
		// instead of failing later on a lookup.
		if (properties == null) {
			throw new IllegalArgumentException("properties parameter is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (navigationProperties == null) {
			throw new IllegalArgumentException("navigationProperties parameter is null");
		}
		if (annotations == null) {
			throw new IllegalArgumentException("annotations parameter is null");
		}
		// The maps are kept by reference, not copied, so later changes by the caller show in every
		// getter.
		this.properties = properties;
		this.name = name;
		this.isMediaEntity = isMediaEntity;
		this.navigationProperties = navigationProperties;
		this.annotations = annotations;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Set<String> getPropertyNames() {
		// This is the map's live key view, so it follows later changes to the map.
		return properties.keySet();
	}

	@Override
	public Set<String> getNavigationPropertyNames() {
		return navigationProperties.keySet();
	}

	@Override
	public Set<String> getKeyPropertyNames() {
		// A LinkedHashSet keeps the map's iteration order; for properties ID (key), Name and Sub
		// (key) in a LinkedHashMap the result is {ID, Sub}, and with no key properties it is
		// empty.
		Set<String> keys = new LinkedHashSet<String>();
		for (ODataMetaProperty property : properties.values()) {
			if (property.isKey()) {
				keys.add(property.getName());
			}
		}
		return keys;
	}

	@Override
	public ODataMetaProperty getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public ODataMetaNavigationProperty getNavigationProperty(String name) {
		return navigationProperties.get(name);
	}

	@Override
	public boolean isMediaEntity() {
		return isMediaEntity;
	}

	@Override
	public Set<AnnotationName> getAnnotationNames() {
		return annotations.keySet();
	}

	@Override
	public String getAnnotation(AnnotationName name) {
		// A null name throws instead of being looked up.
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		return annotations.get(name);
	}

	@Override
	public String getAnnotation(String annotationNS, String annotationName) {
		// The new name object is never null, so this path never throws the null-name exception
		// above.
		return getAnnotation(new AnnotationNameDefaultImpl(annotationNS, annotationName));
	}
}
