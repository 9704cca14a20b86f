package com.sap.smp.client.supportability;

/**
 * Told how an upload of an end-to-end trace ended.
 */
public interface UploadListener {

  void onUploadSuccess();

  void onUploadFailure(UploadResult result);
}
