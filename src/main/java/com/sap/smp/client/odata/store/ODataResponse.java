package com.sap.smp.client.odata.store;

import java.util.List;
import java.util.Map;

/**
 * The response to a request: a single response or a batch.
 */
public interface ODataResponse {

  /**
   * The headers every response may carry.
   */
  public enum Headers {
    Code, ETag, Location
  }

  public String getCustomTag();

  public Map<ODataResponse.Headers, String> getHeaders();

  public boolean isBatch();

  /**
   * Every HTTP header by name.
   */
  public Map<String, List<String>> getAllHttpHeaders();
}
