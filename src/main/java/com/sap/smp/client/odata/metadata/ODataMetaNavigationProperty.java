package com.sap.smp.client.odata.metadata;

/**
 * ODataMetaNavigationProperty
 * <p/>
 * Represents metadata for navigation property, which is a neccessary component
 * for resolving relationships defined in an ODataMetaAssociation
 */
public interface ODataMetaNavigationProperty extends ODataMetaAnnotable {

	/**
	 * @return The fully qualified name of the navigation property
	 */
	public String getName();

	/**
	 * @return indicated whether the target entity type is collection
	 */
	public boolean isEntitySet();

	/**
	 * @return The fully qualified entity type name which this Navigation
	 *         property definition points
	 */
	public String getTargetEntityType();
}
