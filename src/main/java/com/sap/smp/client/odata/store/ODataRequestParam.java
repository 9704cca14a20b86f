package com.sap.smp.client.odata.store;

import java.util.Map;

/**
 * <p>ODataRequestParam is the base type for the data required to perform an
 * OData request.</p>
 *
 */
public interface ODataRequestParam {
  /**
   * Returns an optional custom tag that can be used for application-specific needs.
   *
   * @return The optional custom tag.
   */
  public String getCustomTag();

  /**
   * Sets an optional custom tag that can be used for application-specific needs.
   *
   * @param tag The optional custom tag.
   */
  public void setCustomTag(String tag);

  /**
   * Gets the custom headers for the request.
   * <p>Custom headers will be transferred to the server as HTTP headers.</p>
   * <p>Note the following restrictions on HTTP headers:</p>
   * <ul>
   * <li>If an invalid HTTP header is passed, an exception is thrown when the request is being executed.</li>
   * <li>The following headers cannot be used as custom headers:</li>
   * <ul>
   * <li>Accept</li>
   * <li>Content-Type</li>
   * <li>If-Match</li>
   * <li>If-None-Match</li>
   * <li>Host</li>
   * <li>Range</li>
   * </ul>
   * </ul>
   *
   * @return The custom headers for the request.
   */
  public Map<String, String> getCustomHeaders();
}
