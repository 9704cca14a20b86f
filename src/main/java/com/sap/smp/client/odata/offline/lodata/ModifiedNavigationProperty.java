/*
 * Reads back what a modified navigation property carries: at most one deep entity, a list of
 * binding strings, and its ModifiedNavigationPropertyType.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.LinkedList;
import java.util.List;

public class ModifiedNavigationProperty {
    private long handle;

    ModifiedNavigationProperty(final long handle) {
        this.handle = handle;
    }

    /**
     * Calls the native getter once to test for null and again to take the value, so the list holds
     * zero or one entity.
     */
    List<ModifiedEntityTypeInstance> getDeepEntities() {
        List<ModifiedEntityTypeInstance> result = new LinkedList<ModifiedEntityTypeInstance>();
        if (jniGetDeepEntity() != null) {
            result.add(jniGetDeepEntity());
        }
        return result;
    }

    private native ModifiedEntityTypeInstance jniGetDeepEntity();

    public native List<String> getEntityBindings();

    public native ModifiedNavigationPropertyType getType();
}
