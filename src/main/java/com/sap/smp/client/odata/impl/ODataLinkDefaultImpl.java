/*
 * Holds a link as its resource path alone, and every annotation query answers as if the link had
 * none.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.metadata.AnnotationName;

import java.util.Collections;
import java.util.Set;

/**
 * A link to an entity, by its resource path. It has no annotations.
 */
public class ODataLinkDefaultImpl implements ODataLink {

    private static final long serialVersionUID = 1L;

    private final String uri;

    public ODataLinkDefaultImpl(String uri) {
        this.uri = uri;
    }

    @Override
    public String getResourcePath() {
        return uri;
    }

    /**
     * Returns null for any namespace and name, including nulls.
     */
    @Override
    public String getAnnotation(String namespace, String name) {
        return null;
    }

    @Override
    public String getAnnotation(AnnotationName annotation) {
        return null;
    }

    @Override
    public Set<AnnotationName> getAnnotationNames() {
        // The empty set cannot be modified, so callers cannot add names to it.
        return Collections.emptySet();
    }
}
