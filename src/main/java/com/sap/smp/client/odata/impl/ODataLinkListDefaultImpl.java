/*
 * Wraps a list of links; getLinks returns the list object it was built with, so changes through
 * either reference show in both.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataLinkList;

import java.util.List;

/**
 * A list of links.
 */
public class ODataLinkListDefaultImpl implements ODataLinkList {

    private static final long serialVersionUID = 1L;

    private final List<ODataLink> links;

    public ODataLinkListDefaultImpl(List<ODataLink> links) {
        this.links = links;
    }

    @Override
    public List<ODataLink> getLinks() {
        return links;
    }
}
