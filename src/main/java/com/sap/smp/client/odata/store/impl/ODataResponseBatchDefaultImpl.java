/*
 * Holds the result of a batch request: the per-item responses, the typed header map, the full raw
 * header map and the custom tag. Each is stored exactly as passed to the constructor and returned
 * as is. isBatch is fixed to true, which lets callers tell this type apart from a single response.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ODataResponseBatchDefaultImpl implements ODataResponseBatch {

  private final List<ODataResponseBatchItem> responses;
  private String tag;
  private Map<ODataResponse.Headers, String> headers;

  private Map<String, List<String>> allHeaders;

  public ODataResponseBatchDefaultImpl(List<ODataResponseBatchItem> responses,
      Map<ODataResponse.Headers, String> headers, String tag) {

    // The three-argument form supplies a new empty mutable map for the raw headers, so
    // getAllHttpHeaders does not return null when this constructor is used.
    this(responses, headers, new HashMap<String, List<String>>(), tag);
  }

  public ODataResponseBatchDefaultImpl(List<ODataResponseBatchItem> responses,
      Map<ODataResponse.Headers, String> headers, Map<String, List<String>> allHeaders, String tag) {

    this.responses = responses;
    this.tag = tag;
    this.headers = headers;
    this.allHeaders = allHeaders;
  }

  @Override
  public String getCustomTag() {
    return tag;
  }

  @Override
  public Map<ODataResponse.Headers, String> getHeaders() {
    return headers;
  }

  @Override
  public List<ODataResponseBatchItem> getResponses() {
    return responses;
  }

  @Override
  public boolean isBatch() {
    return true;
  }

  @Override
  public Map<String, List<String>> getAllHttpHeaders() {
    return allHeaders;
  }

}
