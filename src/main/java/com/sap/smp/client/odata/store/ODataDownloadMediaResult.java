package com.sap.smp.client.odata.store;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * <p>The result of a successful OData Media Download.</p>
 *
 */
public interface ODataDownloadMediaResult {

  /**
   * Gets the InputStream for the media content
   *
   */
  InputStream getInputStream();

  /**
   * Gets the Content-Length header value
   *
   */
  long getContentLength();

  /**
   * Gets the Content-Type header value
   *
   */
  String getContentType();

  /**
   * Gets the ETag header value
   *
   */
  String getETag();

  /**
   * Gets the full set of http response headers that were returned from the server
   *
   */
  Map<String, List<String>> getAllHttpHeaders();

}
