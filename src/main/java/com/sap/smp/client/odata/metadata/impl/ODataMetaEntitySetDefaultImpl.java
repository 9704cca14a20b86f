package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;

import java.util.Map;
import java.util.Set;

/**
 * ODataMetaEntitySetDefaultImpl implements ODataMetaEntitySet interface.
 */
public class ODataMetaEntitySetDefaultImpl extends AnnotableDefaultImpl
implements ODataMetaEntitySet {
	private static final long serialVersionUID = 1L;
	private String name = null;
	private String entityType = null;
	private Map<AnnotationName, String> annotations = null;

	/**
	 * Creates new ODataMetaEntitySetDefaultImpl. Map of {@link AnnotationName}/{@link ODataMetaAnnotation}
	 * is initialized to an empty map 
	 * <code> new HashMap<AnnotationName, ODataMetaAnnotation>();</code>
	 * @param name
	 *            Name
	 * @param entityType
	 *            Entity type
	 * @param annotations
	 *            Annotations
	 * @throws IllegalArgumentException
	 *             - if name is null
	 * @throws IllegalArgumentException
	 *             - if entityType is null
	 * @throws IllegalArgumentException
	 *             - if annotations is null
	 */
	public ODataMetaEntitySetDefaultImpl(final String name,
			final String entityType,
			final Map<AnnotationName, String> annotations) {
		// Passing null lets the superclass create an empty vocabulary annotation map.
		this(name, entityType, annotations, null);
	}

	/**
	 * Creates new ODataMetaEntitySetDefaultImpl.
	 *
	 * @param name
	 *            Name
	 * @param entityType
	 *            Entity type
	 * @param annotations
	 *            Annotations
	 * @param vocabularyAnnotations
	 *            Vocabulary annotations
	 * @throws IllegalArgumentException
	 *             - if name is null
	 * @throws IllegalArgumentException
	 *             - if entityType is null
	 * @throws IllegalArgumentException
	 *             - if annotations is null
	 */
	public ODataMetaEntitySetDefaultImpl(String name, String entityType,
			Map<AnnotationName, String> annotations,
			Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations) {
		super(vocabularyAnnotations);
		// The superclass constructor has already run. Checks go name, entityType, annotations, and
		// only the first null is reported.
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}

		if (entityType == null) {
			throw new IllegalArgumentException("entityType is null");
		}

		if (annotations == null) {
			throw new IllegalArgumentException("annotations parameter is null");
		}

		this.name = name;
		this.entityType = entityType;
		// Kept by reference without copying, so the caller's later changes show in
		// getAnnotationNames and getAnnotation.
		this.annotations = annotations;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getEntityType() {
		return entityType;
	}

	@Override
	public Set<AnnotationName> getAnnotationNames() {
		return annotations.keySet();
	}

	@Override
	public String getAnnotation(AnnotationName name) {
		// A null name is rejected here rather than passed to the map, whose handling of null keys
		// depends on its type.
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		return annotations.get(name);
	}

	@Override
	public String getAnnotation(String annotationNS, String annotationName) {
		// A null annotationName throws IllegalArgumentException. A null annotationNS matches only
		// keys whose namespace is null.
		return getAnnotation(new AnnotationNameDefaultImpl(annotationNS,
				annotationName));
	}

	/**
	 * Hash and equality cover annotations, entityType and name, but not vocabulary annotations.
	 * Two sets that differ only in those annotations compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((annotations == null) ? 0 : annotations.hashCode());
		result = prime * result
				+ ((entityType == null) ? 0 : entityType.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		final ODataMetaEntitySetDefaultImpl other = (ODataMetaEntitySetDefaultImpl) obj;
		if (annotations == null) {
			if (other.annotations != null) {
				return false;
			}
		} else if (!annotations.equals(other.annotations)) {
			return false;
		}
		if (entityType == null) {
			if (other.entityType != null) {
				return false;
			}
		} else if (!entityType.equals(other.entityType)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}
}
