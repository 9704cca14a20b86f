/*
 * Root of the metadata model: lists namespaces, associations and entity containers, and looks up a
 * container by name or returns the default one, all through native calls.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class Edm {
    private long handle;

    Edm(long handle) {
        this.handle = handle;
    }

    public native List<Namespace> getNamespaces();

    public native List<Association> getAssociations();

    public native EntityContainer getEntityContainer(String name);

    public native List<EntityContainer> getEntityContainers();

    public native EntityContainer getDefaultEntityContainer();
}
