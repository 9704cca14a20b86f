package com.sap.smp.client.odata.store;

/**
 * <p>The ODataRequestBatchItem is the base type of the objects which can be within an
 * ODataRequestParamBatch instance.</p>
 *
 */
public interface ODataRequestBatchItem {

}
