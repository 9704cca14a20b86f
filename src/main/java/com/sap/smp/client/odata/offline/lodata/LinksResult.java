package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The result of a read of a set of links.
 */
public class LinksResult {
    private long handle;

    LinksResult(long handle) {
        this.handle = handle;
    }

    public native List<Link> getLinks();
}
