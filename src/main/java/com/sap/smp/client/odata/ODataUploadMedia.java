package com.sap.smp.client.odata;

import java.io.InputStream;

/**
 * Represents the OData media resource externally updated when an entity is created.
 */
public interface ODataUploadMedia extends ODataPayload {

  /**
   * Returns the content-type of the media input stream.
   * 
   * @return content-type of the media
   */
  public String getContentType();

  /**
   * Returns the length of the media input stream.
   * 
   * @return length of the media
   */
  public long getContentLength();

  /**
   * Returns the media input stream.
   * 
   * @return media input stream
   */
  public InputStream getInputStream();

}
