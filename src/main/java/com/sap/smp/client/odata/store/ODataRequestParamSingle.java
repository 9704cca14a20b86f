package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

import java.util.Map;

/**
 * A single request: its mode, resource path, payload, options, ETag and content ID.
 */
public interface ODataRequestParamSingle extends ODataRequestParam, ODataRequestBatchItem {

  /**
   * What a request does.
   */
  public enum Mode {
    Read, Create, Update, Patch, Delete
  }

  public Mode getMode();

  public void setMode(Mode mode);

  public String getResourcePath();

  public void setResourcePath(String resourcePath);

  public ODataPayload getPayload();

  public void setPayload(ODataPayload payload);

  /**
   * The content ID that other requests of a change set refer to, or null.
   */
  public String getContentID();

  public void setContentID(String contentID);

  public String getEtag();

  public void setEtag(String etag);

  /**
   * The query options, or null.
   */
  public Map<String, String> getOptions();

  public void setOptions(Map<String, String> options);
}
