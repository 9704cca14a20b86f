/*
 * Kinds of change ModifiedNavigationProperty.getType reports: none, deep insert or binding.
 */
package com.sap.smp.client.odata.offline.lodata;

public enum ModifiedNavigationPropertyType {
    NONE,
    DEEPINSERT,
    BINDING
}
