package com.sap.smp.client.odata;

import java.util.List;

/**
 * Represents the OData links feed returned in the response of the refLinks call.
 */
public interface ODataLinkList extends ODataPayload {

  /**
   * Returns the list of OData links in the feed.
   * 
   * @return the list of links
   */
  public List<ODataLink> getLinks();

}
