package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * ODataMetaComplexTypeDefaultImpl Default implementation for the
 * ODataMetaComplexType interface.
 */
public class ODataMetaComplexTypeDefaultImpl extends AnnotableDefaultImpl
implements ODataMetaComplexType {

	private static final long serialVersionUID = -3303877206069976984L;
	private Map<String, ODataMetaProperty> properties = null;

	/**
	 * Creates a new ODataMetaComplexTypeDefaultImpl. This constructor creates an empty map
	 * of {@link AnnotationName}/{@link ODataMetaAnnotation} using new HashMap<AnnotationName, ODataMetaAnnotation>()
	 * @param properties Map of properties
	 * @throws IllegalArgumentException if properties param is null
	 */
	public ODataMetaComplexTypeDefaultImpl(
			final Map<String, ODataMetaProperty> properties) {
		// Passing null lets the superclass create the empty annotation map.
		this(properties, null);
	}

	/**
	 * Creates a new ODataMetaComplexTypeDefaultImpl.
	 *
	 * @param properties
	 *            Map of properties
	 * @param vocabularyAnnotations
	 *            Annotations
	 * @throws IllegalArgumentException
	 *             if properties param is null
	 */
	public ODataMetaComplexTypeDefaultImpl(
			final Map<String, ODataMetaProperty> properties,
			Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations) {
		// The super call must come first, so annotations are stored before properties is checked.
		// The exception below still aborts construction.
		super(vocabularyAnnotations);

		if (properties == null) {
			throw new IllegalArgumentException("properties parameter is null");
		}

		// This is a read-only view over the caller's map, not a copy. The key set from
		// getPropertyNames is read-only too. Changes the caller makes to its own map remain
		// visible.
		this.properties = Collections.unmodifiableMap(properties);
	}


	@Override
	public Set<String> getPropertyNames() {
		return properties.keySet();
	}

	@Override
	public ODataMetaProperty getProperty(final String name) {
		return properties.get(name);
	}

	/**
	 * Hash and equality use only properties, never vocabulary annotations. Two types with equal
	 * properties but different annotations compare equal. The constructor rejects null, so the
	 * null branches apply only to objects not built through it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((properties == null) ? 0 : properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ODataMetaComplexTypeDefaultImpl other = (ODataMetaComplexTypeDefaultImpl) obj;
		if (properties == null) {
			if (other.properties != null) {
				return false;
			}
		} else if (!properties.equals(other.properties)) {
			return false;
		}
		return true;
	}
}
