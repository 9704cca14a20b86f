package com.sap.smp.client.odata;

import java.io.Serializable;
import java.util.Map;

/**
 * Represents OData entity data model as property name & value map.
 * 
 * @see ODataEntity
 * @see ODataProperty
 */
public interface ODataPropMap extends Map<String, ODataProperty>, Serializable {}
