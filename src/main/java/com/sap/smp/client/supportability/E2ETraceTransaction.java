package com.sap.smp.client.supportability;

/**
 * A traced business transaction: a sequence of steps.
 */
public interface E2ETraceTransaction {

  enum TransactionStatus {
    Started, Ended
  }

  TransactionStatus getStatus();

  /**
   * End the transaction and its active step.
   */
  void endTransaction();

  E2ETraceStep startStep();

  /**
   * The step started last, or null.
   */
  E2ETraceStep getActiveStep();
}
