package com.sap.smp.client.supportability.e2e;

/**
 * Whether a request may be traced now, and if not, why.
 */
enum RequestTracingStatus {
  Allowed, NoActiveTransaction, ActiveTransactionEnded, NoActiveStep, ActiveStepEnded
}
