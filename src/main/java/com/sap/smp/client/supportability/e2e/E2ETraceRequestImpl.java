/*
 * Records one HTTP request of a trace step as named text fields, and supplies the correlation and
 * passport header values the request is to carry. The setters and mark methods each put one field
 * into an insertion-ordered map, which starts with the request's own correlation id. Timestamps
 * are taken from the clock when each mark method is called. endRequest hands that map to the step,
 * which later writes each field as an element of the BTX. When the step is null the fields are
 * still gathered but end up nowhere, while the header values still work.
 */
package com.sap.smp.client.supportability.e2e;

import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;
import com.sap.smp.client.supportability.e2e.btxmodel.Guid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The E2ETraceRequest implementation: records the request's fields and adds them to its step when
 * it ends.
 */
class E2ETraceRequestImpl implements E2ETraceRequest {

  /** null when the request is recorded nowhere */
  private final BusinessTransaction.Step step;
  private final BusinessTransaction btx;
  /**
   * A fresh random GUID per request, as 32 upper-case hex digits; it is both the X-CorrelationID
   * value and the last part of the passport.
   */
  private final String correlationId = new Guid().toHexBinary();
  /**
   * Insertion order is the element order in the written BTX; setting a field a second time
   * replaces its value but keeps its first position.
   */
  private final Map<String, String> fields = new LinkedHashMap<String, String>();

  E2ETraceRequestImpl(BusinessTransaction.Step step, BusinessTransaction btx) {
    this.step = step;
    this.btx = btx;
    fields.put("correlationId", correlationId);
  }

  private void mark(String name) {
    // Wall-clock milliseconds since the epoch, written as decimal text.
    fields.put(name, Long.toString(System.currentTimeMillis()));
  }

  private static String headers(Map<String, String> headers) {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> header : headers.entrySet()) {
      // Flattens headers to one "Name: value" line each, ending in a newline; an empty map gives
      // the empty string.
      text.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
    }
    return text.toString();
  }

  @Override
  public void markSending() {
    mark("sending");
  }

  @Override
  public void markSent() {
    mark("sent");
  }

  @Override
  public void setByteCountSent(long count) {
    fields.put("byteCountSent", Long.toString(count));
  }

  @Override
  public void setRequestLine(String requestLine) {
    fields.put("requestLine", requestLine);
  }

  @Override
  public String getCorrelationIDHttpHeader() {
    return correlationId;
  }

  @Override
  public String getPassportHttpHeader() {
    // The transaction's GUID, its trace flags as 8 upper-case hex digits, then this request's
    // correlation id, joined by dashes; flags 0 give "…-00000000-…". The flags are those fixed in
    // the transaction when it was created.
    return btx.getGuid().toHexBinary() + "-" + String.format("%08X", btx.getTraceFlags()) + "-" + correlationId;
  }

  @Override
  public void setRequestHeaders(Map<String, String> headers) {
    fields.put("requestHeaders", headers(headers));
  }

  @Override
  public void setReturnCode(String returnCode) {
    fields.put("returnCode", returnCode);
  }

  @Override
  public void setByteCountReceived(long count) {
    fields.put("byteCountReceived", Long.toString(count));
  }

  @Override
  public void setResponseHeaders(Map<String, String> headers) {
    fields.put("responseHeaders", headers(headers));
  }

  @Override
  public void markReceiving() {
    mark("receiving");
  }

  @Override
  public void markReceived() {
    mark("received");
  }

  @Override
  public void endRequest() {
    if (step != null) {
      // The map itself is added, not a copy, so fields set after this call still change what the
      // step writes, and a second call adds the same map again.
      step.addRequest(fields);
    }
  }
}
