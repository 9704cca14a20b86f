package com.sap.smp.client.supportability;

/**
 * How much the server traces for the requests of an end-to-end trace.
 */
public enum E2ETraceLevel {
  NONE, LOW, MEDIUM, HIGH
}
