package com.sap.smp.client.odata.metadata;

import java.util.Set;

/**
 * ODataMetaFunctionImport
 * <p/>
 * Represent the metadata information for a function import
 */
public interface ODataMetaFunctionImport extends ODataMetaAnnotable {

	/**
	 * @return The fully qualified function name
	 */
	public String getName();

	/**
	 * @return The fully qualified return type name for the function. Null if
	 *         function returns void.
	 */
	public String getReturnTypeName();

	/**
	 * @return boolean flag indicating whether the function returns a collection
	 *         of Return types or a single Return type
	 */
	public boolean isReturnCollection();

	/**
	 * @return The Http Method that should be used supported by the function
	 *         Valid Values: GET, POST
	 */
	public String getCallMethod();

	/**
	 * @return The list of fully qualified names for the parameters of the
	 *         function
	 */
	public Set<String> getParameterNames();

	/**
	 * @param name
	 *            Qualified name of the requested parameter
	 * @return The parameter meta with the specified name or null if no param
	 *         with this name exists on this function
	 */
	public ODataMetaFunctionParameter getParameter(String name);

	/**
	 * returns the name of the entity set that this function import returns
	 * if the function import returns a collection of entities from a 
	 * specific entity set.
	 * 
	 * @return <b>String<b>entity set name
	 * 		<b>null<b>if the function import does not return a collection 
	 * 				  of entities from a predefined entity set
	 */
	public String getReturnEntitySetName();

	/**
	 * Gets the collection of annotation Names supported by this function import.
	 * These names identify the keys of the annotation collection.
	 */
	public Set<AnnotationName> getAnnotationNames();
	
	/**
	* @param name 
	*            the Name of the required annotation. The names are case sensitive. 
	*            It throws  IllegalArgumentException if <b>name</b> is null.
	* @return The annotation value for given annotation name.
	*/
	public String getAnnotation(AnnotationName name);
	
	/**
	* @param annotationNS the Target name space of the annotation 
	* @param annotationName the name of the annotation. The names are case sensitive. 
	*                       Throws IllegalArgumentException if  <b>annotationNS</b> or 
	*                       <b>annotationName</b> is null.
	* @return The annotation value for given namespace and annotation name.
	*/
	public String getAnnotation(String annotationNS, String annotationName);
}
