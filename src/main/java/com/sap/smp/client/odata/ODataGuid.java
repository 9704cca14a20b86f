package com.sap.smp.client.odata;

import java.io.Serializable;

/**
 * Supported representations of OData Guid.
 */
public interface ODataGuid extends Serializable {

  /** Returns Guid as byte array. */
  public byte[] guidAsBinary();

  /** Returns Guid as string with canonical form (8 4 4 4 12 - separated with dashes in 36 length string). */
  public String guidAsString36();

  /** Returns Guid as non canonical form when dashes are removed (compact-ed string with 32 length). */
  public String guidAsString32();
}
