/*
 * Keeps the single OData requests of a change set in the order they were added, and refuses any
 * request in Read mode. size and get then expose that list by position.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.LinkedList;
import java.util.List;

/**
 * Default implementation for ODataChangeSet
 */
public class ODataRequestChangeSetDefaultImpl implements ODataRequestChangeSet {
  private List<ODataRequestParamSingle> requests = new LinkedList<ODataRequestParamSingle>();

  @Override
  public void add(ODataRequestParamSingle request) throws ODataException {
    // A Read-mode request fails with a contract violation before anything is stored, so the list
    // is left unchanged. A null request fails here on the getMode call.
    if (request.getMode() == ODataRequestParamSingle.Mode.Read) {
      throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.ReadRequestInChangeSet);
    }

    requests.add(request);
  }

  @Override
  public int size() {
    return requests.size();
  }

  @Override
  public ODataRequestParamSingle get(int index) {
    return requests.get(index);
  }

}
