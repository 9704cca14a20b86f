/*
 * Entity type: adds key properties, navigation properties and a media-entity flag to what
 * StructuralType provides.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class EntityType extends StructuralType {
    /**
     * Passing the handle up runs StructuralType's constructor, which already calls native getters
     * to build the qualified name.
     */
    EntityType(long handle) {
        super(handle);
    }

    public native int getNumberOfKeyProperties();

    public native List<Property> getKeyProperties();

    public native Property getKeyProperty(String name);

    public native int getNumberOfNavigationProperties();

    public native List<NavigationProperty> getNavigationProperties();

    public native NavigationProperty getNavigationProperty(String name);

    public native boolean isMediaEntity();
}
