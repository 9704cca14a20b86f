package com.sap.smp.client.odata;

/**
 * Represents an OData raw value returned in the response in case of the $value get request.
 */
public interface ODataRawValue extends ODataPayload {

  /**
   * Returns the value of the property.
   * 
   * @return the value
   */
  public String getValue();

}
