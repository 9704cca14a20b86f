package com.sap.smp.client.supportability;

/**
 * Settings shared by the client loggers.
 */
public class ClientLogManager {

  private volatile String rootContextId;

  /**
   * Set the root context id (the GUID of the active end-to-end trace transaction) that client logs
   * are correlated with.
   */
  public void setRootContextId(String rootContextId) {
    this.rootContextId = rootContextId;
  }
}
