package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * ODataEnum
 * <p/>
 * Represents a value of an Enum type as a simple string; i.e without a name.
 * The name is determined from OData meta at runtime, from the Enum type
 * definition as defined in the oData Metadata.
 * <p/>
 * This interface specifies a Java implementation of an OData Enumeration type.
 * The internal value of the enum is stored as a String to
 * prevent problems with a changing definition of the OData Enum. A best effort
 * will be made to match the value of the ODataEnum to the available enum values
 * by degrading it to a string as per OData convention.
 */
public interface ODataEnum extends Serializable {
	/**
	 * @return The value of the enumeration as a String
	 */
	public String getValue();

	/**
	 * @return The list of string values available for this Enum
	 */
	public List<String> getAvailableValues();

	/**
	 * @return Whether the enum is a Flags enum or not
	 */
	boolean isFlags();

	/**
	 * @return The actual local name (name of enumtype ) of the ODataEnum
	 */
	public String getLocalName();

	/**
	 * @return The qualified namespace.enumtypename
	 */
	public String getQualifiedName();
}
