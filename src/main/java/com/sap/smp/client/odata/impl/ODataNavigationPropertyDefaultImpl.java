/*
 * Holds a navigation property's association path and content, and derives its type from the
 * content's runtime class each time it is asked.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataNavigationProperty;

/**
 * A navigation property. Its type follows from its content: an entity set, an entity, a resource
 * path (a String), or nothing.
 */
public class ODataNavigationPropertyDefaultImpl implements ODataNavigationProperty {

    private static final long serialVersionUID = 1L;

    private String associationResourcePath;
    private Object navigationContent;

    @Override
    public Type getNavigationType() {
        // The order matters: content that is both a set and an entity counts as EntitySet, while
        // null or any other class gives Empty.
        if (navigationContent instanceof ODataEntitySet) {
            return Type.EntitySet;
        }
        if (navigationContent instanceof ODataEntity) {
            return Type.Entity;
        }
        if (navigationContent instanceof String) {
            return Type.ResourcePath;
        }
        return Type.Empty;
    }

    @Override
    public String getAssociationResourcePath() {
        return associationResourcePath;
    }

    @Override
    public Object getNavigationContent() {
        return navigationContent;
    }

    @Override
    public void setAssociationResourcePath(String associationResourcePath) {
        this.associationResourcePath = associationResourcePath;
    }

    @Override
    public void setNavigationContent(Object navigationData) {
        this.navigationContent = navigationData;
    }

    /**
     * A resource path or empty content is not inline, so this is true only for an Entity or
     * EntitySet.
     */
    @Override
    public boolean hasNavigationInline() {
        Type type = getNavigationType();
        return type == Type.Entity || type == Type.EntitySet;
    }
}
