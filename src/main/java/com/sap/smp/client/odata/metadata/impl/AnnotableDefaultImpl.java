package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotable;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * AnnotableDefaultImpl implements ODataMetaAnnotable.
 */
public class AnnotableDefaultImpl implements ODataMetaAnnotable {
	private static final long serialVersionUID = 1L;
	/**
	 * Map which holds the vocab annotations for the given Annotatable
	 * object, can be empty.
	 */
	private Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations = null;

	/**
	 * Creates a new AnnotableDefaultImpl.
	 *
	 * @param vocabularyAnnotations
	 *            Vocabulary annotations; an empty map is used if null
	 */
	public AnnotableDefaultImpl(
			Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations) {

		// A null argument is replaced by a new empty map, so the getters below can use the field
		// without a null check.
		if (vocabularyAnnotations == null) {
			this.vocabularyAnnotations = new HashMap<AnnotationName, ODataMetaAnnotation>();
		} else {
			// The caller's map is kept by reference, not copied, so later changes to it show
			// through this object.
			this.vocabularyAnnotations = vocabularyAnnotations;
		}
	}

	/**
	 * Returns the set of annotation names.
	 */
	@Override
	public Set<AnnotationName> getVocabularyAnnotationNames() {
		// This is the map's live key set, not a snapshot.
		return vocabularyAnnotations.keySet();
	}

	/**
	 * Get the annotation with the specified name, or null if there is none.
	 */
	@Override
	public ODataMetaAnnotation getVocabularyAnnotation(AnnotationName name) {
		return vocabularyAnnotations.get(name);
	}

	/**
	 * Get the annotation with the specified namespace and name, or null if
	 * there is none.
	 */
	@Override
	public ODataMetaAnnotation getVocabularyAnnotation(String namespace,
			String name) {
		// The constructor throws IllegalArgumentException for a null name. Lookup only hits keys
		// that are AnnotationNameDefaultImpl instances, because equals compares classes.
		return getVocabularyAnnotation(new AnnotationNameDefaultImpl(namespace,
				name));
	}

	/**
	 * Sets the map of vocabulary annotations
	 */
	public void setVocabularyAnnotations(
			Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations) {
		this.vocabularyAnnotations = vocabularyAnnotations;
	}
}
