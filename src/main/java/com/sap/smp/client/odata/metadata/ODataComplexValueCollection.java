package com.sap.smp.client.odata.metadata;

import com.sap.smp.client.odata.ODataPropMap;

import java.io.Serializable;
import java.util.List;

/**
 * ODataComplexValueCollection
 * <p/>
 * A collection of complex types represented as a List of ODataPropMap objects.
 */
public interface ODataComplexValueCollection extends Serializable {

	/**
	 * @return The list of values making up this collection of complex type
	 *         objects
	 */
	List<ODataPropMap> getValues();
}
