package com.sap.smp.client.odata;

/**
 * Represents the OData error returned in the response in case of a general error or an error for an operation contained
 * in the batch response.
 */
public interface ODataError extends ODataPayload {

  /**
   * Returns the error code.
   * 
   * @return the error code
   */
  public String getCode();

  /**
   * Returns the error message.
   * 
   * @return the error message
   */
  public String getMessage();
}
