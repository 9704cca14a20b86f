/*
 * Holds the items of a batch request in the order they were added, together with a custom tag the
 * caller can set and a mutable map of custom headers. A single request added directly to the batch
 * must be in Read mode, while any other kind of item is stored without checks. The headers map is
 * handed out itself, so callers fill it in place.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for BatchRequest
 */
public class ODataRequestParamBatchDefaultImpl implements ODataRequestParamBatch {
  private String customTag;
  private List<ODataRequestBatchItem> items = new LinkedList<ODataRequestBatchItem>();
  private Map<String, String> headers = new HashMap<String, String>();


  @Override
  public String getCustomTag() {
    return customTag;
  }

  @Override
  public void setCustomTag(String tag) {
    customTag = tag;
  }

  @Override
  public void add(ODataRequestBatchItem item) throws ODataException {
    // Only single requests are checked for their mode; an item of any other ODataRequestBatchItem
    // type skips the check and goes straight into items.
    if (item instanceof ODataRequestParamSingle) {
      ODataRequestParamSingle request = (ODataRequestParamSingle) item;

      if (request.getMode() != ODataRequestParamSingle.Mode.Read) {
        throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.WrongRequestMode);
      }
    }

    items.add(item);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public ODataRequestBatchItem get(int index) {
    return items.get(index);
  }

  @Override
  public Map<String, String> getCustomHeaders() {
    // The live map is returned, not a copy, so entries the caller puts into it become the batch's
    // custom headers.
    return headers;
  }
}
