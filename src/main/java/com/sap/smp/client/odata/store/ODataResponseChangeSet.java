package com.sap.smp.client.odata.store;

import java.util.List;

/**
 * <p>ODataResponseChangeSet represents a change set in a batch
 * response from the server. This type is returned only as part
 * of an ODataResponseBatch and is not returned as standalone
 * object by any of the CRUDQ operations.</p>
 */
public interface ODataResponseChangeSet extends ODataResponseBatchItem {
  /**
   * Returns the responses in this change set response. There will
   * be either dataResponse, or an errorResponse.
   *
   * @return A list of responses from the change set response.
   */
  public List<ODataResponseSingle> getResponses();
}
