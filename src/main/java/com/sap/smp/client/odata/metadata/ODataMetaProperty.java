package com.sap.smp.client.odata.metadata;

import java.util.Set;

/**
 * A property of an entity or complex type in the metadata.
 */
public interface ODataMetaProperty extends ODataMetaAnnotable {

	/**
	 * The EDM types of properties: the primitive types, Complex for a complex type, Custom for
	 * any other.
	 */
	public enum EDMType {
		Binary, Boolean, Byte, DateTime, DateTimeOffset, Decimal, Double, Guid, Int16, Int32, Int64, Null, SByte,
		Single, String, Time, Complex, Custom
	}

	public String getName();

	public EDMType getType();

	/**
	 * The qualified type name: "Edm.String" and the like, or "Namespace.Name" of a complex type.
	 */
	public String getTypeName();

	/**
	 * Whether the property is part of its entity type's key.
	 */
	public boolean isKey();

	public String getFacet(String name);

	public Set<String> getFacetNames();

	public Set<AnnotationName> getAnnotationNames();

	public String getAnnotation(AnnotationName name);

	public String getAnnotation(String annotationNS, String annotationName);
}
