package com.sap.smp.client.odata.store;

/**
 * <p>The ODataResponseBatchItem is the base type of the objects which can be within an
 * ODataResponseBatch instance.</p>
 *
 */
public interface ODataResponseBatchItem {

}
