package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * ODataMetaAnnotation Represents the metadata information for an actual
 * annotation as it is represented in the metadata. An annotation is an
 * instantiation of an annotation term with a specific value and an optional
 * qualifier.
 */
public interface ODataMetaAnnotation extends Serializable {

	/**
	 * @return The Annotation term this is an instance of
	 */
	public ODataMetaAnnotationTerm getTerm();

	/**
	 * @return The value of the annotation. The value is the result of a
	 *         constant expression such as int,string, bool etc.
	 */
	public Object getValue();

	/**
	 * @return The Optional qualifier
	 */
	public String getQualifier();
}
