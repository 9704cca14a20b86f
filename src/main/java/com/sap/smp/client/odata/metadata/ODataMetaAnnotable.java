package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.Set;

/**
 * ODataMetaAnnotable Represents an interface for Annotatable types. An
 * annotatable type is a type an interface thats supports Vocabulary annotations
 *
 */
public interface ODataMetaAnnotable extends Serializable {

	/**
	 * @return Collection of Annotation names supported by this interface
	 */
	public Set<AnnotationName> getVocabularyAnnotationNames();

	/**
	 * @param name
	 *            Annotation name
	 * @return ODataMetaAnnotation The Metadata information for an Annotation
	 *         represented by the name parameter
	 */
	public ODataMetaAnnotation getVocabularyAnnotation(AnnotationName name);

	/**
	 * @param namespace
	 *            Annotation namespace
	 * @param name
	 *            Annotation name
	 * @return ODataMetaAnnotation The Metadata information for an Annotation
	 *         represented by the name parameter
	 */
	public ODataMetaAnnotation getVocabularyAnnotation(String namespace,
			String name);
}
