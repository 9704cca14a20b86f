package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataRawValue;

/**
 * A raw value as text, such as a $value or a $count.
 */
public class ODataRawValueDefaultImpl implements ODataRawValue {

    private static final long serialVersionUID = 1L;

    private final String value;

    public ODataRawValueDefaultImpl(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
