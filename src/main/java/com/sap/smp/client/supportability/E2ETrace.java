package com.sap.smp.client.supportability;

/**
 * A unit of an end-to-end trace that requests are recorded in.
 */
public interface E2ETrace {
}
