/*
 * Wraps a model business transaction and keeps a wrapper for each step it starts, in start order.
 * Starting a step adds a model step to the transaction and its wrapper to the list, so the two
 * stay in step. The active step is simply the last one started. Ending the transaction ends that
 * step if it is still running, then stamps the transaction's end time. The list is guarded by the
 * object's lock; the status is volatile so it can be read without it.
 */
package com.sap.smp.client.supportability.e2e;

import android.content.Context;

import com.sap.smp.client.supportability.E2ETraceException;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.E2ETraceTransaction;
import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The E2ETraceTransaction implementation
 */
class E2ETraceTransactionImpl implements E2ETraceTransaction {

  private final E2ETraceManagerImpl manager;
  private final BusinessTransaction btx;
  private final List<E2ETraceStepImpl> steps = new ArrayList<E2ETraceStepImpl>();
  private volatile TransactionStatus status = TransactionStatus.Started;

  E2ETraceTransactionImpl(E2ETraceManagerImpl manager, BusinessTransaction btx, Context context) {
    this.manager = manager;
    this.btx = btx;
  }

  @Override
  public TransactionStatus getStatus() {
    return status;
  }

  @Override
  public synchronized void endTransaction() {
    // Only the last started step can still be running, since earlier ones are not ended here; an
    // already ended step is left as it is.
    E2ETraceStep step = getActiveStep();
    if (step != null && step.getStatus() == E2ETraceStep.StepStatus.Started) {
      step.endStep();
    }
    btx.end();
    status = TransactionStatus.Ended;
  }

  @Override
  public synchronized E2ETraceStep startStep() {
    // The model step is created inside the transaction before its wrapper is listed, so both keep
    // the same order.
    E2ETraceStepImpl step = new E2ETraceStepImpl(manager, btx.addStep(), btx);
    steps.add(step);
    return step;
  }

  @Override
  public synchronized E2ETraceStep getActiveStep() {
    // Returns the last started step even if it has ended; null only before any step was started.
    return steps.isEmpty() ? null : steps.get(steps.size() - 1);
  }

  /**
   * True as soon as any step holds a recorded request; false for a transaction with no steps.
   */
  synchronized boolean containsRequest() {
    for (E2ETraceStepImpl step : steps) {
      if (step.containsRequest()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The model's IOException is wrapped so callers only deal with E2ETraceException, with the cause
   * kept.
   */
  String getBTX() throws E2ETraceException {
    try {
      return btx.toXML();
    } catch (IOException e) {
      throw new E2ETraceException("Failed to write BTX", e);
    }
  }
}
