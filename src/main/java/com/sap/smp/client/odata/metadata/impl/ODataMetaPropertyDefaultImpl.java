/*
 * Describes one property from the metadata: its name, EDM type, qualified type name, key flag,
 * facets and annotations. Every field is set once in the constructor, and each getter answers
 * straight from its field or map.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.Map;
import java.util.Set;

/**
 * ODataMetaPropertyDefaultImpl implements ODataMetaProperty interface.
 */
public class ODataMetaPropertyDefaultImpl extends AnnotableDefaultImpl implements ODataMetaProperty {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final EDMType type;
	private final String typeName;
	private final boolean isKey;
	private final Map<String, String> facets;
	private final Map<AnnotationName, String> annotations;

	/**
	 * @throws IllegalArgumentException
	 *             - if name, type, typeName, facets or annotations is null
	 */
	public ODataMetaPropertyDefaultImpl(String name, EDMType type, String typeName, boolean isKey,
			Map<String, String> facets, Map<AnnotationName, String> annotations) {
		super(null);
		// Each reference argument is checked in turn, so the first null one decides the message;
		// isKey is a primitive and needs no check.
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}
		if (typeName == null) {
			throw new IllegalArgumentException("typeName is null");
		}
		if (facets == null) {
			throw new IllegalArgumentException("facets parameter is null");
		}
		if (annotations == null) {
			throw new IllegalArgumentException("annotations parameter is null");
		}
		// The facet and annotation maps are kept by reference, so later changes by the caller show
		// in the getters.
		this.name = name;
		this.type = type;
		this.typeName = typeName;
		this.isKey = isKey;
		this.facets = facets;
		this.annotations = annotations;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public EDMType getType() {
		return type;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public boolean isKey() {
		return isKey;
	}

	@Override
	public String getFacet(String name) {
		// Returns null for an unknown facet name.
		return facets.get(name);
	}

	@Override
	public Set<String> getFacetNames() {
		return facets.keySet();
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
