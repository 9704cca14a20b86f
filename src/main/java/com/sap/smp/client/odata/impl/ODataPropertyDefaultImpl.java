/*
 * Holds a named property whose value may change; equality and hash use both name and value.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;

/**
 * A property: a primitive value, or an ODataPropMap for a complex one.
 */
public class ODataPropertyDefaultImpl implements ODataProperty {

    private static final long serialVersionUID = 1L;

    private final String name;
    private Object value;

    public ODataPropertyDefaultImpl(String name) {
        this(name, null);
    }

    public ODataPropertyDefaultImpl(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean isComplex() {
        // Only an ODataPropMap value counts as complex, so null or any primitive gives false.
        return value instanceof ODataPropMap;
    }

    @Override
    public int hashCode() {
        // A name "A" (hash 65) with a null value gives 31 * 65 = 2015; setValue changes the hash,
        // so a stored property should not be changed while it sits in a hashed collection.
        return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ODataPropertyDefaultImpl)) {
            return false;
        }
        ODataPropertyDefaultImpl other = (ODataPropertyDefaultImpl) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (value == null ? other.value == null : value.equals(other.value));
    }
}
