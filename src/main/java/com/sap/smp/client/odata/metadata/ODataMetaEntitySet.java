package com.sap.smp.client.odata.metadata;

import java.util.Set;

/**
 * ODataMetaEntitySet
 * <p/>
 * Represents the metadata information for an Entity Set. OData 2.0 compliant.
 */
public interface ODataMetaEntitySet extends ODataMetaAnnotable {

	/**
	 * @return The fully qualified name of this EntitySet
	 */
	public String getName();

	/**
	 * @return The fully qualified string of the EntityType that containg the
	 *         entity set
	 */
	public String getEntityType();

	/**
	 * @return Gets the collection of annotation Names supported by this entity
	 *         set. These names identify the keys of the annotation collection.
	 */

	public Set<AnnotationName> getAnnotationNames();

	/**
	 * @param name
	 *            the Name of the required annotation. The names are case
	 *            sensitive.
	 * @return The annotation value for given annotation name.
	 */
	public String getAnnotation(AnnotationName name);

	/**
	 * @param annotationNS
	 *            the Target name space of the annotation
	 * @param annotationName
	 *            the name of the annotation. The names are case sensitive.
	 * @return The annotation value for given namespace and annotation name.
	 */
	public String getAnnotation(String annotationNS, String annotationName);


}
