package com.sap.smp.client.supportability;

/**
 * How an upload ended: the server's status (null when it never answered) and a hint.
 */
public interface UploadResult {

  Integer getResponseStatusCode();

  String getHint();
}
