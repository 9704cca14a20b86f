package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;

/**
 * ODataMetaNavigationPropertyDefaultImpl implements ODataMetaNavigationProperty interface.
 */
public class ODataMetaNavigationPropertyDefaultImpl extends AnnotableDefaultImpl
implements ODataMetaNavigationProperty {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String targetEntityType;
	private final boolean isEntitySet;

	/**
	 * @param targetEntityType
	 *            the qualified name of the target entity type
	 * @param isEntitySet
	 *            whether the navigation leads to many entities
	 */
	public ODataMetaNavigationPropertyDefaultImpl(String name, String targetEntityType, boolean isEntitySet) {
		super(null);
		this.name = name;
		this.targetEntityType = targetEntityType;
		this.isEntitySet = isEntitySet;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isEntitySet() {
		return isEntitySet;
	}

	@Override
	public String getTargetEntityType() {
		return targetEntityType;
	}
}
