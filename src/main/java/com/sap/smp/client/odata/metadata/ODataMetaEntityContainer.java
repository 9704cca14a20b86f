package com.sap.smp.client.odata.metadata;

import java.util.Set;

/**
 * ODataMetaEntityContainer Represents the metadata information for an Entity
 * container
 */
public interface ODataMetaEntityContainer extends ODataMetaAnnotable {

	/**
	 * @return The list of qualified names for Function imports available on
	 *         this container. In the event of overloaded functions, the first
	 *         overloaded will be returned
	 */
	public Set<String> getFunctionImportNames();

	/**
	 * @param name
	 *            The simple (fully qualified) function name
	 * @return The ODataMetaFunctionImport matching the specified name (first
	 *         overloaded version), null otherwise
	 */
	public ODataMetaFunctionImport getFunctionImport(String name);

	/**
	 * @return The list of entity set names defined on this container
	 */
	public Set<String> getEntitySetNames();

	/**
	 * @param name
	 *            The simple (fully qualified) entity set name
	 * @return The ODataMetaEntitySet matching the specified name, null otherwise
	 */
	public ODataMetaEntitySet getMetaEntitySet(String name);

	/**
	 * @return Gets the collection of annotation Names supported by this entity
	 *         container. These names identify the keys of the annotation
	 *         collection.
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
