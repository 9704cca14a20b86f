/*
 * Base for instance wrappers: reads and writes simple property Values and complex property
 * instances through native calls.
 */
package com.sap.smp.client.odata.offline.lodata;

public class TypeInstance {
    /**
     * Protected so subclasses can assign it after using the no-argument constructor.
     */
    protected long handle;

    protected TypeInstance() {
    }

    TypeInstance(long handle) {
        this.handle = handle;
    }

    public native Value getProperty(Property property);

    public native ComplexTypeInstance getComplexProperty(ComplexTypeProperty property);

    public native void setProperty(Property property, Value value);

    public native void setComplexProperty(ComplexTypeProperty property, ComplexTypeInstance complexProperty);
}
