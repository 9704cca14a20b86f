/*
 * Holds the result of a media download as it was handed to the constructor: the stream, content
 * type, length and a map of single-valued headers. The getters return these values unchanged. The
 * ETag and the full header view are both read from that one header map.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataDownloadMediaResult;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloaded media: its stream, content type, length (-1 when unknown) and headers.
 */
public class ODataDownloadMediaResultDefaultImpl implements ODataDownloadMediaResult {

  private final InputStream stream;
  private final String contentType;
  private final long contentLength;
  private final Map<String, String> headers;

  /**
   * The header map is stored itself, not copied, so later changes the caller makes to it show in
   * getETag and getAllHttpHeaders.
   */
  public ODataDownloadMediaResultDefaultImpl(InputStream stream, String contentType, long contentLength,
      Map<String, String> headers) {
    this.stream = stream;
    this.contentType = contentType;
    this.contentLength = contentLength;
    this.headers = headers;
  }

  @Override
  public InputStream getInputStream() {
    return stream;
  }

  @Override
  public long getContentLength() {
    return contentLength;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public String getETag() {
    // Looks up the exact key "ETag" in the stored map; a header stored under another spelling is
    // not found and null comes back.
    return headers.get("ETag");
  }

  @Override
  public Map<String, List<String>> getAllHttpHeaders() {
    // A new map is built on each call, so changes to the result never reach the stored headers.
    Map<String, List<String>> all = new HashMap<String, List<String>>();
    for (Map.Entry<String, String> header : headers.entrySet()) {
      // Each single value becomes a one-element list to fit the multi-valued header shape of
      // ODataResponse; for example "ETag" to "W/1" becomes "ETag" to ["W/1"].
      all.put(header.getKey(), Collections.singletonList(header.getValue()));
    }
    return all;
  }
}
