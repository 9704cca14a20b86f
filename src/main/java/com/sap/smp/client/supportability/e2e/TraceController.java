package com.sap.smp.client.supportability.e2e;

import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;

/**
 * Holds the trace flags and creates the business transactions that carry them.
 */
class TraceController {

  private static final TraceController INSTANCE = new TraceController();

  /** 0 is the flags of the LOW level. */
  private volatile int traceFlags = 0;

  static TraceController getInstance() {
    return INSTANCE;
  }

  int getTraceFlags() {
    return traceFlags;
  }

  void setTraceFlags(int traceFlags) {
    this.traceFlags = traceFlags;
  }

  /**
   * A new transaction with a new GUID and the current trace flags.
   *
   * @param parent the transaction the new one belongs to, or null
   */
  BusinessTransaction createTransaction(String name, BusinessTransaction parent) {
    return new BusinessTransaction(name, traceFlags, parent);
  }
}
