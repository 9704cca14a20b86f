package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * ODataNavigationPropertyPath represents a NavigationPropertyPath as defined in
 * the OData documents
 *
 */
public interface ODataNavigationPropertyPath extends Serializable {

	/**
	 * @return Returns the fully qualified path of this navigation property path
	 */
	public String getNavigationPropertyPath();
}
