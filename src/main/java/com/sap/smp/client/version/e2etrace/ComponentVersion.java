package com.sap.smp.client.version.e2etrace;

/**
 * The version of the end-to-end trace component.
 */
public class ComponentVersion {

  private static final String NAME = "E2ETrace";
  private static final String VERSION = "1.0.0";

  /**
   * Name and version of the component, for the log.
   */
  public static String getAllInfo() {
    return NAME + " version " + VERSION;
  }
}
