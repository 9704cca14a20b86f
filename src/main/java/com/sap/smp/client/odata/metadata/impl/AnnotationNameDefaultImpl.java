package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;

/**
 * AnnotationNameDefaultImpl Default implementation for AnnotationName
 * interface.
 */
public class AnnotationNameDefaultImpl implements AnnotationName {

	private static final long serialVersionUID = -663002336691021482L;
	private String namespace;
	private String name;
	
	/**
	 * Constructor
	 * @param namespace The namespace of the annotation name. If the specified value is null, then name is
	 * assumed to be a full qualified name
	 * @param name Name of this namespacename - can be a simple name or fully qualified name 
	 */
	public AnnotationNameDefaultImpl(final String namespace, final String name) {
		// Only name is required; namespace may be null.
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		this.namespace = namespace;
		this.name = name;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal names hash alike. A null field adds 0.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((namespace == null) ? 0 : namespace.hashCode());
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
		// Instances of any other class, even another AnnotationName, never compare equal. Map keys
		// must be this class for lookups to match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AnnotationNameDefaultImpl other = (AnnotationNameDefaultImpl) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (namespace == null) {
			if (other.namespace != null) {
				return false;
			}
		} else if (!namespace.equals(other.namespace)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// A null namespace prints as the text "null", followed by a dot and the name.
		return namespace + "." + name;
	}

}
