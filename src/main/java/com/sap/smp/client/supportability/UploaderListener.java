package com.sap.smp.client.supportability;

/**
 * Told by an Uploader how a send ended.
 */
public interface UploaderListener {

  /**
   * @param processingError true when the send failed before the server answered
   */
  void onFinished(boolean processingError, UploadResult result);
}
