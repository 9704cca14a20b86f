package com.sap.smp.client.supportability;

import java.util.Map;

/**
 * The record of one HTTP request of a step.
 */
public interface E2ETraceRequest {

  void markSending();

  void markSent();

  void setByteCountSent(long count);

  /**
   * The request line, "METHOD URL".
   */
  void setRequestLine(String requestLine);

  /**
   * The value of the X-CorrelationID header the request is to carry.
   */
  String getCorrelationIDHttpHeader();

  /**
   * The value of the SAP-PASSPORT header the request is to carry: the transaction's identity and
   * trace flags.
   */
  String getPassportHttpHeader();

  void setRequestHeaders(Map<String, String> headers);

  void setReturnCode(String returnCode);

  void setByteCountReceived(long count);

  void setResponseHeaders(Map<String, String> headers);

  void markReceiving();

  void markReceived();

  /**
   * Close the record into its step.
   */
  void endRequest();
}
