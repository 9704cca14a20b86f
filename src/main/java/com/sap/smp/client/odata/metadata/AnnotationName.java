package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * AnnotationName
 * <p/>
 * AnnotationName is a namespace name pair used to uniquely identify an
 * Annotation. The namespace of AnnotationName is the actual name space of the
 * annotations used in the metadata (e.g. custom_annotations). This differs from
 * the ODataMetaAnnotationTerm namespace definition, which defines the namespace
 * or type of annotation (e.g. custom_terms)
 */
public interface AnnotationName extends Serializable {
	/**
	 * @return namespace
	 */
	public String getNamespace();

	/**
	 * @return name
	 */
	public String getName();
}
