package com.sap.smp.client.odata.metadata;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ODataMetaAnnotationTerm
 * <p/>
 * Represents the metadata information for an Annotation Term Type. See OData
 * Spec 2.0 for additonal information such as available facets, etc.
 */
public interface ODataMetaAnnotationTerm extends ODataMetaAnnotable {

	/**
	 * @return The set of fully qualified names for the facets defined for this
	 *         Annotation Term
	 */
	public Set<String> getFacetNames();

	/**
	 * @return The facets defined for this Annotation Term, mapped from facet
	 *         name to value
	 */
	public Map<String, String> getFacets();

	/**
	 * @return Returns the AppliesTo values associated with the Annotation.
	 */
	public List<String> getAppliesTo();

	/**
	 * @return The type of the annotation term
	 */
	public ODataMetaProperty.EDMType getType();

	/**
	 * @return The declared type (name) of the Annotation Term. This can be a
	 *         named type, an enumeration type, or a named collection or
	 *         structural equivalent definition. Available values for a
	 *         EDMType.Custom annotation can be found using the
	 *         ODataMetaComplexType/ODataMetaEntityType methods in
	 *         ODataMetaProperty.getStructType method
	 */
	public String getTypeName();

	/**
	 * @return Default value for the declared type specified in Type.
	 */
	public Object getDefaultValue();

	/**
	 * @return reference to base term definition or null.
	 */
	public ODataMetaAnnotationTerm getBaseTerm();

	/**
	 * @return The simple unqualified name of the annotation term.
	 */
	public String getName();

	/**
	 * @return The local unqualified name of the annotation term
	 */
	public String getLocalName();

	/**
	 * @return The qualified names of this Annotation Term
	 */
	public String getQualifiedName();

	/**
	 * API to initialize an object that implements this interface.
	 *
	 * @param vocabularyAnnotations
	 *            Vocabulary annotations
	 */
	public void init(final String localName, final String qualifiedName,
			final String namespace, final ODataMetaProperty.EDMType type,
			final String typeName, final ODataMetaAnnotationTerm baseTerm,
			final Object defaultValue, final List<String> appliesTo,
			final Map<String, String> facets,
			final Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations);
}
