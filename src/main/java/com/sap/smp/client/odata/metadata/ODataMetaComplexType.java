package com.sap.smp.client.odata.metadata;

import java.util.Set;

/**
 * ODataMetaComplexType
 * <p/>
 * Represents the metadata information for ComplexType.
 */
public interface ODataMetaComplexType extends ODataMetaAnnotable {

	/**
	 * @return The list of fully qualified names for all properties defined on
	 *         this complex type
	 */
	public Set<String> getPropertyNames();

	/**
	 * @param name
	 *            Qualified name of the requested property
	 * @return The property metadata with the given name or null if this
	 *         property does not exist
	 */
	public ODataMetaProperty getProperty(String name);
}
