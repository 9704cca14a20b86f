package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

/**
 * <p>ODataResponseSingle represents a single item for a response from
 * the server. It is the base type for the objects returned by the
 * CRUDQ operations in ODataStore implementation.</p>
 *
 * <ul>
 * <li>When returned from an ODataRequestSuccess, it is called a
 * dataResponse.</li>
 * <li>When returned from an ODataRequestFailure, it is called an
 * errorResponse.</li>
 * </ul>
 */
public interface ODataResponseSingle extends ODataResponse, ODataResponseBatchItem {
  /**
   * Returns the payload of the single response, if any. The
   * payload can be:
   * <ul>
   * <li>ODataProperty representing properties of type
   * com.sap.smp.client.odata.ODataEntity or
   * com.sap.smp.client.odata.ODataComplexProperty</li>
   * <li>ODataCollection representing com.sap.smp.client.odata.ODataEntityCollection,
   * com.sap.smp.client.odata.ODataPropertyCollection, com.sap.smp.client.odata.ODataComplexPropertyCollection,
   * or com.sap.smp.client.odata.ODataLinkCollection</li>
   * <li>ODataLink representing navigation properties</li>
   * <li>ODataMediaResource representing a media binary object returned. Note that ODataMediaResource is a
   * subclass of ODataMediaEntity.</li>
   * </ul>
   *
   * @return The payload of the single response, if any.
   */
  public ODataPayload getPayload();

  /**
   * Returns the payload type of the requested data.
   *
   * @return The payload type of the requested data.
   * @see ODataPayload.Type
   */
  public ODataPayload.Type getPayloadType();
}
