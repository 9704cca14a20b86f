/*
 * Wraps one model step of a business transaction and tracks whether it has ended. A request
 * started here is tied to the model step only while the manager reports that tracing is allowed;
 * otherwise it is tied to nothing. Either way the request gets the transaction so it can build its
 * passport header.
 */
package com.sap.smp.client.supportability.e2e;

import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;

/**
 * The E2ETraceStep implementation
 */
class E2ETraceStepImpl implements E2ETraceStep {

  private final E2ETraceManagerImpl manager;
  private final BusinessTransaction.Step step;
  private final BusinessTransaction btx;
  private volatile StepStatus status = StepStatus.Started;

  E2ETraceStepImpl(E2ETraceManagerImpl manager, BusinessTransaction.Step step, BusinessTransaction btx) {
    this.manager = manager;
    this.step = step;
    this.btx = btx;
  }

  @Override
  public StepStatus getStatus() {
    return status;
  }

  @Override
  public void endStep() {
    // The model step takes its end time before the status flips to Ended.
    step.end();
    status = StepStatus.Ended;
  }

  @Override
  public E2ETraceRequest startRequest() {
    // Only while the manager's active transaction and step run is a request recorded.
    boolean allowed = manager.getRequestTracingStatus() == RequestTracingStatus.Allowed;
    // The transaction is passed even when recording is refused, so the request can still give
    // correlation and passport headers.
    return new E2ETraceRequestImpl(allowed ? step : null, btx);
  }

  /**
   * Package-private; used by the transaction to learn whether any of its steps recorded a request.
   */
  boolean containsRequest() {
    return step.containsRequest();
  }
}
