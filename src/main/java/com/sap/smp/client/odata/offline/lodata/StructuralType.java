/*
 * Base of metadata types that have properties. Native getters give the ID, name, namespace,
 * properties and complex-type properties by ID, by name or as lists. The qualified name is built
 * once in Java and cached.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;
import java.util.Locale;

public class StructuralType {
    private long handle;
    private String qualifiedName;

    StructuralType(long handle) {
        // The handle is set before the native getNamespace and getName calls below run on this
        // object.
        this.handle = handle;
        // Joins namespace name, a dot and type name with a null Locale, so no localization
        // applies: namespace Sales and type Order give Sales.Order. A null namespace throws
        // NullPointerException here.
        this.qualifiedName = String.format((Locale) null, "%s.%s", this.getNamespace().getName(), this.getName());
    }

    public native int getID();

    public native String getName();

    public String getQualifiedName() {
        return qualifiedName;
    }

    public native Namespace getNamespace();

    public native int getNumberOfProperties();

    public native Property getProperty(int id);

    public native Property getProperty(String name);

    public native List<Property> getProperties();

    public native int getNumberOfComplexTypeProperties();

    public native ComplexTypeProperty getComplexTypeProperty(int id);

    public native ComplexTypeProperty getComplexTypeProperty(String name);

    public native List<ComplexTypeProperty> getComplexTypeProperties();
}
