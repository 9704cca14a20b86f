/*
 * A mutable holder for the fields of one request, filled through setters before the request is
 * sent. No setter checks its value, so every field but the custom headers stays null until it is
 * set. The custom headers are one map created with the object and returned itself by
 * getCustomHeaders, so callers add headers by changing that map.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.HashMap;
import java.util.Map;

/**
 * A single request. The custom headers are a live map that starts empty; the options start null.
 */
public class ODataRequestParamSingleDefaultImpl implements ODataRequestParamSingle {

  private Mode mode;
  private String resourcePath;
  private ODataPayload payload;
  private String contentID;
  private String etag;
  private Map<String, String> options;
  private String customTag;
  /**
   * Final with no setter: the only way to change custom headers is to change the map that
   * getCustomHeaders returns.
   */
  private final Map<String, String> customHeaders = new HashMap<String, String>();

  @Override
  public Mode getMode() {
    return mode;
  }

  @Override
  public void setMode(Mode mode) {
    this.mode = mode;
  }

  @Override
  public String getResourcePath() {
    return resourcePath;
  }

  @Override
  public void setResourcePath(String resourcePath) {
    this.resourcePath = resourcePath;
  }

  @Override
  public ODataPayload getPayload() {
    return payload;
  }

  @Override
  public void setPayload(ODataPayload payload) {
    this.payload = payload;
  }

  @Override
  public String getContentID() {
    return contentID;
  }

  @Override
  public void setContentID(String contentID) {
    this.contentID = contentID;
  }

  @Override
  public String getEtag() {
    return etag;
  }

  @Override
  public void setEtag(String etag) {
    this.etag = etag;
  }

  @Override
  public Map<String, String> getOptions() {
    return options;
  }

  @Override
  public void setOptions(Map<String, String> options) {
    // Stores the caller's map itself, so later changes to it change this request's options.
    this.options = options;
  }

  @Override
  public String getCustomTag() {
    return customTag;
  }

  @Override
  public void setCustomTag(String tag) {
    this.customTag = tag;
  }

  @Override
  public Map<String, String> getCustomHeaders() {
    // Returns the live field, not a copy; entries put into the result belong to this request.
    return customHeaders;
  }
}
