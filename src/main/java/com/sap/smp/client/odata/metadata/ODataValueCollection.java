package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * ODataValueCollection
 * <p/>
 * A collection of Values of the same type represented as a List of values
 * casted as Object. The type of the collection may be one of EDMTypes available
 * for properties.
 */
public interface ODataValueCollection extends Serializable {

	/**
	 * @return The type of the collection's values
	 */
	public ODataMetaProperty.EDMType getType();

	/**
	 * @return The list of values making up this collection
	 */
	public List<Object> getValues();
}
