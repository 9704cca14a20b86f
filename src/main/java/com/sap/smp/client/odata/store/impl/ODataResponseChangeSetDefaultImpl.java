/*
 * Wraps the list of single responses for one change set within a batch response; the list is kept
 * by reference and returned unchanged.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.List;

public class ODataResponseChangeSetDefaultImpl implements ODataResponseChangeSet {
  private final List<ODataResponseSingle> responses;

  public ODataResponseChangeSetDefaultImpl(List<ODataResponseSingle> responses) {
    this.responses = responses;
  }

  @Override
  public List<ODataResponseSingle> getResponses() {
    return responses;
  }
}
