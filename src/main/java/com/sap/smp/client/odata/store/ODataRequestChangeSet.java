package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * <p>The ODataRequestChangeSet is used to configure a change set within a batch
 * request. Only add() can be used to add new ODataRequestParamSingle objects.</p>
 *
 */
public interface ODataRequestChangeSet extends ODataRequestBatchItem {
  /**
   * Adds an object of ODataRequestParamSingle to the end of
   * this ODataRequestChangeSet. Only objects of ODataRequestParamSingle created by
   * createRequestRead(),
   * createRequestCreate(),
   * createRequestUpdate() and
   * createRequestDelete() can be used and added to this change set using this
   * method.
   *
   * @param request The instance of ODataRequestParamSingle to add to
   * the end of this.
   * @throws ODataException if a request cannot be added to the change set
   */
  public void add(final ODataRequestParamSingle request) throws ODataException;

  /**
   * Returns the ODataRequestParamSingle object stored at the
   * specified index within this ODataRequestChangeSet.
   *
   * @param index The specified index.
   * @return The ODataRequestParamSingle object in the list at the
   * specified index or null if the value for index was unable to be found.
   */
  public ODataRequestParamSingle get(final int index);

  /**
   * Returns the number of objects contained in this
   * ODataRequestChangeSet.
   *
   * @return Number of objects stored in this object.
   */
  public int size();
}
