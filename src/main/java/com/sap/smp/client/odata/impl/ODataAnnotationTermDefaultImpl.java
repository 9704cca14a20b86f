/*
 * Describes an annotation term: its names, EDM type, base term, default value, the targets it
 * applies to and its facets, plus the vocabulary annotations held by the base class. An instance
 * is built empty and filled in one step by init, which also hands the annotations to
 * setVocabularyAnnotations. The list and map are copied when init stores them and again when
 * getAppliesTo and getFacets return them, so callers cannot change the stored data through those
 * calls.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotationTerm;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.impl.AnnotableDefaultImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ODataAnnotationTermDefaultImpl extends AnnotableDefaultImpl implements ODataMetaAnnotationTerm {
    private static final long serialVersionUID = 4224274243156828246L;
    private String name;
    private String localName;
    private String qualifiedName;
    private ODataMetaProperty.EDMType type;
    private String typeName;
    private Object defaultValue;
    private ODataMetaAnnotationTerm baseTerm;
    private List<String> appliesTo;
    private Map<String, String> facets;

    public ODataAnnotationTermDefaultImpl() {
        // Passes null to the base class; the annotations arrive later through init.
        super(null);
    }

    // Should always call the setter: setVocabularyAnnotations()
    @Override
    public void init(String name, String localName, String qualifiedName, ODataMetaProperty.EDMType type, String typeName,
            ODataMetaAnnotationTerm baseTerm, Object defaultValue, List<String> appliesTo, Map<String, String> facets,
            Map<AnnotationName, ODataMetaAnnotation> annotations) {
        this.name = name;
        this.localName = localName;
        this.qualifiedName = qualifiedName;
        this.type = type;
        this.typeName = typeName;
        this.baseTerm = baseTerm;
        this.defaultValue = defaultValue;
        // appliesTo and facets must be non-null here, since the copy constructors read them; a
        // null throws NullPointerException.
        this.appliesTo = new ArrayList<String>(appliesTo);// defensive copy
        this.facets = new HashMap<String, String>(facets);// defensive copy
        setVocabularyAnnotations(annotations);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLocalName() {
        return localName;
    }

    @Override
    public String getQualifiedName() {
        return qualifiedName;
    }

    @Override
    public ODataMetaProperty.EDMType getType() {
        return type;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public ODataMetaAnnotationTerm getBaseTerm() {
        return baseTerm;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public List<String> getAppliesTo() {
        return new ArrayList<String>(this.appliesTo); // defensive copy
    }

    @Override
    public Map<String, String> getFacets() {
        return new HashMap<String, String>(this.facets); // defensive copy
    }

    @Override
    public Set<String> getFacetNames() {
        // Null only before init, because init always stores a new HashMap.
        if (this.facets == null) {
            return null;
        }
        // Unlike getFacets, this returns the internal map's key-set view, not a copy.
        return this.facets.keySet();
    }

}
