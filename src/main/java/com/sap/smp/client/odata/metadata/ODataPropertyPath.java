package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * ODataPropertyPath is the represenation of a PropertyPath
 *
 */
public interface ODataPropertyPath extends Serializable {

	/**
	 * @return Returns the property path that represents this PropertyPath
	 */
	public String getPropertyPath();
}
