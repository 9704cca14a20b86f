/*
 * Holds one entity container's function imports, entity sets and string annotations in three
 * name-keyed maps, alongside the vocabulary annotations kept by AnnotableDefaultImpl. Both
 * constructors end in the four-argument one, which rejects a null map and stores the caller's maps
 * by reference, so later changes to those maps show through every getter. Lookups read straight
 * from the maps, and the two-string annotation lookup first builds an AnnotationNameDefaultImpl
 * key. equals and hashCode compare only the three maps.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionImport;

import java.util.Map;
import java.util.Set;

/**
 * ODataMetaEntityContainerDefaultImpl implements ODataMetaEntityContainer
 * interface.
 */
public class ODataMetaEntityContainerDefaultImpl extends AnnotableDefaultImpl
implements ODataMetaEntityContainer {
	private static final long serialVersionUID = -8046931790255014235L;
	private Map<String, ODataMetaFunctionImport> functionImports = null;
	private Map<String, ODataMetaEntitySet> metaEntitySets = null;
	private Map<AnnotationName, String> annotations = null;

	/**
	 * Creates a new ODataMetaEntityContainerDefaultImpl. Map of
	 * {@link AnnotationName}/{@link ODataMetaAnnotation} is initialized as an empty
	 * map using new HashMap<AnnotationName, ODataMetaAnnotation>()
	 * @param functionImports
	 *            Function import
	 * @param metaEntitySets
	 *            Entity sets
	 * @param annotations
	 *            Annotations
	 * @throws IllegalArgumentException
	 *             if functionImports is null
	 * @throws IllegalArgumentException
	 *             if metaEntitySets is null
	 * @throws IllegalArgumentException
	 *             if annotations is null
	 */
	public ODataMetaEntityContainerDefaultImpl(
			final Map<String, ODataMetaFunctionImport> functionImports,
			final Map<String, ODataMetaEntitySet> metaEntitySets,
			final Map<AnnotationName, String> annotations) {
		// A null vocabulary map here makes AnnotableDefaultImpl start with an empty HashMap.
		this(functionImports, metaEntitySets, annotations, null);
	}

	/**
	 * Creates a new ODataMetaEntityContainerDefaultImpl.
	 *
	 * @param functionImports
	 *            Function import
	 * @param metaEntitySets
	 *            Entity sets
	 * @param annotations
	 *            Annotations
	 * @param vocabularyAnnotations
	 *            Vocabulary annotations
	 * @throws IllegalArgumentException
	 *             if functionImports is null
	 * @throws IllegalArgumentException
	 *             if metaEntitySets is null
	 * @throws IllegalArgumentException
	 *             if annotations is null
	 */
	public ODataMetaEntityContainerDefaultImpl(Map<String, ODataMetaFunctionImport> functionImports,
			Map<String, ODataMetaEntitySet> metaEntitySets,
			Map<AnnotationName, String> annotations,
			Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations) {
		super(vocabularyAnnotations);
		// The checks run in the order functionImports, metaEntitySets, annotations, so when
		// several are null the exception names the first one.
		if (functionImports == null) {
			throw new IllegalArgumentException("functionImports is null");
		}

		if (metaEntitySets == null) {
			throw new IllegalArgumentException("metaEntitySets is null");
		}

		if (annotations == null) {
			throw new IllegalArgumentException("annotations is null");
		}
		this.functionImports = functionImports;
		this.metaEntitySets = metaEntitySets;
		this.annotations = annotations;
	}

	@Override
	public Set<String> getFunctionImportNames() {
		// The key set is a view of the stored map, so it follows any later change made through the
		// caller's reference.
		return functionImports.keySet();
	}

	@Override
	public ODataMetaFunctionImport getFunctionImport(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		// An unknown name yields null rather than an exception, because names must match a map key
		// exactly.
		return functionImports.get(name);
	}

	@Override
	public Set<String> getEntitySetNames() {
		return metaEntitySets.keySet();
	}

	@Override
	public ODataMetaEntitySet getMetaEntitySet(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		return metaEntitySets.get(name);
	}

	@Override
	public Set<AnnotationName> getAnnotationNames() {
		return annotations.keySet();
	}

	@Override
	public String getAnnotation(AnnotationName name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		// A key matches only when both namespace and name are equal under
		// AnnotationNameDefaultImpl.equals, so ("ns","a") does not find an entry stored under
		// ("ns2","a").
		return annotations.get(name);
	}

	@Override
	public String getAnnotation(String annotationNS, String annotationName) {
		// The AnnotationNameDefaultImpl constructor throws IllegalArgumentException when
		// annotationName is null. A null annotationNS is accepted and builds a key with a null
		// namespace, which matches only entries whose namespace is also null.
		return getAnnotation(new AnnotationNameDefaultImpl(annotationNS,
				annotationName));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The three maps are folded in with multiplier 31, in the same order equals compares them.
		// Vocabulary annotations are left out, so containers that differ only in those have equal
		// hashes.
		int result = 1;
		result = prime * result
				+ ((annotations == null) ? 0 : annotations.hashCode());
		result = prime * result
				+ ((functionImports == null) ? 0 : functionImports.hashCode());
		result = prime * result
				+ ((metaEntitySets == null) ? 0 : metaEntitySets.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means an instance of a subclass is never equal to an instance of
		// this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ODataMetaEntityContainerDefaultImpl other = (ODataMetaEntityContainerDefaultImpl) obj;
		if (annotations == null) {
			if (other.annotations != null) {
				return false;
			}
		} else if (!annotations.equals(other.annotations)) {
			return false;
		}
		if (functionImports == null) {
			if (other.functionImports != null) {
				return false;
			}
		} else if (!functionImports.equals(other.functionImports)) {
			return false;
		}
		if (metaEntitySets == null) {
			if (other.metaEntitySets != null) {
				return false;
			}
		} else if (!metaEntitySets.equals(other.metaEntitySets)) {
			return false;
		}
		return true;
	}
}
