package com.sap.smp.client.supportability;

/**
 * An end-to-end trace could not be written or uploaded.
 */
public class E2ETraceException extends Exception {

  private static final long serialVersionUID = 1L;

  public E2ETraceException(String message) {
    super(message);
  }

  public E2ETraceException(String message, Throwable cause) {
    super(message, cause);
  }
}
