package com.sap.smp.client.odata.metadata;

import java.util.Set;

/**
 * ODataMetaEntityType
 * <p/>
 * Represents the metadata information for an Entity Type
 */
public interface ODataMetaEntityType extends ODataMetaAnnotable {

	/**
	 * @return The fully qualified name of the EntityType
	 */
	public String getName();

	/**
	 * @return List of fully qualified properties names associated with this
	 *         Entity Type
	 */
	public Set<String> getPropertyNames();

	/**
	 * @return List of fully qualified names for all Navigation properties
	 */
	public Set<String> getNavigationPropertyNames();

	/**
	 * @return The list of fully qualified Property names that compose the key
	 *         (primary) part of this EntityType
	 */
	public Set<String> getKeyPropertyNames();

	/**
	 * @param name
	 *            Fully qualified name of the requested property
	 * @return The property metadata with the given name or null if this
	 *         property does not exist
	 */
	public ODataMetaProperty getProperty(String name);

	/**
	 * @param name
	 *            Fully qualified navigation name
	 * @return Return the ODataMetaNavigationProperty with the given name or null
	 *         if this navigation property does not exist
	 */
	public ODataMetaNavigationProperty getNavigationProperty(String name);

	/**
	 * @return Boolean value that indicates whether this entity required the Atom
	 *         'MediaEntry' feature as defined in the spec.
	 */
	public boolean isMediaEntity();

	/**
	 * @return Gets the collection of annotation Names supported by this entity
	 *         type. These names identify the keys of the annotation collection.
	 */

	public Set<AnnotationName> getAnnotationNames();

	/**
	 * @param name
	 *            the Name of the required annotation. The names are case
	 *            sensitive. It throws IllegalArgumentException if <b>name</b>
	 *            is null.
	 * @return The annotation value for given annotation name.
	 */
	public String getAnnotation(AnnotationName name);

	/**
	 * @param annotationNS
	 *            the Target name space of the annotation
	 * @param annotationName
	 *            the name of the annotation. The names are case sensitive.
	 *            Throws IllegalArgumentException if <b>annotationNS</b> or
	 *            <b>annotationName</b> is null.
	 * @return The annotation value for given namespace and annotation name.
	 */
	public String getAnnotation(String annotationNS, String annotationName);
}
