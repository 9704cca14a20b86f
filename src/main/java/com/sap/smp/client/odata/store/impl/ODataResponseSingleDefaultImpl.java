/*
 * Holds one non-batch OData response: the payload type, payload, typed headers, raw multi-valued
 * headers and custom tag. Each value is taken from the constructor and returned by its getter
 * without copying. isBatch returns false, which separates this type from the batch response. The
 * shorter constructor delegates to the full one with an empty raw-header map.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ODataResponseSingleDefaultImpl implements ODataResponseSingle {
  private final ODataPayload.Type payloadType;
  private final ODataPayload payload;
  private Map<ODataResponse.Headers, String> headers;
  private String customTag;
  private Map<String, List<String>> allHttpHeaders;

  public ODataResponseSingleDefaultImpl(ODataPayload.Type payloadType, ODataPayload payload,
      Map<ODataResponse.Headers, String> headers, Map<String, List<String>> allHttpHeaders, String customTag) {

    this.payloadType = payloadType;
    this.payload = payload;
    this.headers = headers;
    this.customTag = customTag;
    this.allHttpHeaders = allHttpHeaders;
  }

  public ODataResponseSingleDefaultImpl(ODataPayload.Type payloadType, ODataPayload payload,
      Map<ODataResponse.Headers, String> headers, String customTag) {

    // Delegates with a new empty HashMap, so callers that have no raw headers get an empty map
    // rather than null from getAllHttpHeaders.
    this(payloadType, payload, headers, new HashMap<String, List<String>>(), customTag);
  }

  @Override
  public ODataPayload.Type getPayloadType() {
    return payloadType;
  }

  @Override
  public ODataPayload getPayload() {
    return payload;
  }

  @Override
  public String getCustomTag() {
    return customTag;
  }

  @Override
  public Map<ODataResponse.Headers, String> getHeaders() {
    return headers;
  }

  @Override
  public boolean isBatch() {
    return false;
  }

  @Override
  public Map<String, List<String>> getAllHttpHeaders() {
    return allHttpHeaders;
  }
}
