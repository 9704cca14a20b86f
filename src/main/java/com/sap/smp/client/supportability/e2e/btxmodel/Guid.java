package com.sap.smp.client.supportability.e2e.btxmodel;

import java.util.UUID;

/**
 * A random 128-bit identifier.
 */
public class Guid {

  private final UUID uuid = UUID.randomUUID();

  /**
   * The 32 upper-case hex digits.
   */
  public String toHexBinary() {
    return uuid.toString().replace("-", "").toUpperCase();
  }
}
