/*
 * A plain HashMap of properties by name: unordered, and it allows a null key.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;

import java.util.HashMap;

/**
 * Properties by name.
 */
public class ODataPropMapDefaultImpl extends HashMap<String, ODataProperty> implements ODataPropMap {

    private static final long serialVersionUID = 1L;
}
