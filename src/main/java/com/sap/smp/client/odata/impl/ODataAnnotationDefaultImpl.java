/*
 * Holds an annotation term, its value and its qualifier, all set once in the constructor; there
 * are no setters, and each getter returns the stored reference.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotationTerm;

public class ODataAnnotationDefaultImpl implements ODataMetaAnnotation {
    private static final long serialVersionUID = -4019243864355637811L;
    private ODataMetaAnnotationTerm term;
    private Object value;
    private String qualifier;

    /**
     * Any argument may be null; nothing is checked or copied, so a mutable value stays shared with
     * the caller.
     */
    public ODataAnnotationDefaultImpl(ODataMetaAnnotationTerm term, Object value, String qualifier) {
        this.term = term;
        this.value = value;
        this.qualifier = qualifier;
    }

    @Override
    public ODataMetaAnnotationTerm getTerm() {
        return this.term;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public String getQualifier() {
        return this.qualifier;
    }

}
