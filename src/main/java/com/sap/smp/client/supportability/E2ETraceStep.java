package com.sap.smp.client.supportability;

/**
 * A step of a transaction: the requests of one user interaction.
 */
public interface E2ETraceStep extends E2ETrace {

  enum StepStatus {
    Started, Ended
  }

  StepStatus getStatus();

  void endStep();

  /**
   * Start recording a request; never null. A request that may not be traced now is recorded
   * nowhere.
   */
  E2ETraceRequest startRequest();
}
