package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * <p>The ODataRequestParamBatch is used to configure a batch
 * request and can only be created using createRequestParamBatch().
 * Ordered list of one or more ODataRequestBatchItem for the batch.
 * Only add() can be used to add new ODataRequestBatchItem
 * objects. The following are valid ODataRequestBatchItem types:</p>
 * <ul>
 * <li>ODataRequestParamSingle created and added via createRequestRead() or
 * <li>createRequestChangeSet()</li>
 * <li>ODataRequestChangeSet created and added via
 * <li>createRequestChangeSet()</li>
 * </ul>
 *
 */
public interface ODataRequestParamBatch extends ODataRequestParam {
  /**
   * Adds an object of type ODataRequestBatchItem to the end of
   * this ODataRequestParamBatch. Only objects of ODataRequestParamSingle created by
   * createRequestRead(), or objects of ODataRequestChangeSet created by
   * createRequestChangeSet() can be used and added to this batch
   * request using this method.
   *
   * @param item The instance of ODataRequestBatchItem to add to
   * the end of this.
   * @throws ODataException if a request cannot be added to the batch
   */
  public void add(final ODataRequestBatchItem item) throws ODataException;

  /**
   * Returns the ODataRequestBatchItem object stored at the
   * specified index within this ODataRequestParamBatch
   * instance.
   *
   * @param index The specified index.
   * @return The ODataRequestBatchItem object in the list at the
   * specified index or null if the value for index was unable to be found.
   */
  public ODataRequestBatchItem get(final int index);

  /**
   * Returns the number of objects contained in this
   * ODataRequestParamBatch.
   *
   * @return Number of objects stored in this object.
   */
  public int size();
}
