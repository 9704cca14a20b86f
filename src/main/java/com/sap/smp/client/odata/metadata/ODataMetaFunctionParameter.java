package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.Set;

/**
 * ODataMetaFunctionParameter
 * <p/>
 * Represents the metadata information for a FunctionParameter. OData 2.0
 * compliant.
 */
public interface ODataMetaFunctionParameter extends Serializable {

	/**
	 * Enum of the types of parameter flow.
	 */
	public enum ParameterMode {
		/**
		 * Constant names match the mode strings IN, OUT and INOUT named in the getMode contract,
		 * so ParameterMode.valueOf on one of those strings returns the matching constant. Any
		 * other string, including a lower-case spelling, makes valueOf throw
		 * IllegalArgumentException. Renaming a constant breaks that match for every caller that
		 * converts mode text this way.
		 */
		IN, OUT, INOUT
	}

	/**
	 * @return The name of the parameter
	 */
	public String getName();

	/**
	 * @return Declared Type of the parameter. This can be a named type, an
	 *         enumeration type, or a named collection or structural equivalents
	 *         definition.
	 */
	public String getTypeName();

	/**
	 * @return False if this parameter is one value and true if it is a
	 *         collection
	 */
	public boolean isCollection();

	/**
	 * @return The parameter mode - Valid values: IN,INOUT, OUT as defined by
	 *         the Spec.
	 */
	public ParameterMode getMode();

	/**
	 * @param name
	 *            Qualified name of the requested facet
	 * @return The value of the named facet for this Function. If name is
	 *         null/empty or this functionimport does not have any facets, null
	 *         is returned.
	 */
	public String getFacet(String name);

	/**
	 * @return The collection of all known facets associated with this function
	 *         import, according to the spec
	 */
	public Set<String> getFacetNames();

	/**
	 * @return Gets the collection of annotation Names supported by this function
	 *         Parameter. These names identify the keys of the annotation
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
