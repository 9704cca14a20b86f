package com.sap.smp.client.odata.store;

import java.util.List;

/**
 * <p>ODataResponseBatch represents a batch response from the server.
 * It is the base type for the objects returned by the CRUDQ
 * operations in ODataStore implementation.</p>
 */
public interface ODataResponseBatch extends ODataResponse {
  /**
   * Returns the responses in this batch response. There will be
   * either a dataResponse, or an errorResponse.
   *
   * @return A list of responses from the batch response.
   */
  public List<ODataResponseBatchItem> getResponses();
}
