/*
 * Defines the checked exception raised when a call breaks its usage contract, such as a missing
 * listener, URL or resource path, a store or cache in the wrong state, or bad input. Each
 * ErrorCode constant carries a fixed text that the inherited getMessage returns as the whole
 * exception message. The two constructors differ only in whether a cause is attached.
 */
package com.sap.smp.client.odata.exception;

/**
 * The ODataContractViolationException indicates that method was called with improper parameters or the output of the method was not acceptable by user.
 * The ODataContractViolationException extends general ODataException weaving in some common data.
 */
public class ODataContractViolationException extends ODataException {
  /**
   * Kept fixed so serialized instances stay readable across builds of this class.
   */
  private static final long serialVersionUID = -5388888242109170803L;

  /**
   * Several constants use their own name as the message text, and the constant itself stays
   * reachable through the inherited public errorCode field.
   */
  public enum ErrorCode implements ODataException.AbstractErrorCode {

    MissingStoreListener("Store listener is not specified"),

    MissingURL("URL is missing"),

    MissingResourcePath("Resource path is missing"),
    
    InvalidResourcePath("InvalidResourcePath"),

    ReadRequestInChangeSet("A read request is found within a change set of a batch request"),

    UnknownPayloadType("Payload type is unknown."),

    WrongRequestMode("Request mode outside of change set must be READ"),

    MissingBatchItems("There is no batch item in bach"),

    WrongResponseType("Unexpected response type"),
    
    StoreNotOpen("StoreNotOpen"),
    
    StoreAlreadyOpen("StoreAlreadyOpen"),
    
    StoreClosed("StoreClosed"),
    
    InvalidStoreOptionValue("InvalidStoreOptionValue"),
    
    MissingStoreOptions("MissingStoreOptions"),
    
    InvalidInputParameters("InvalidInputParameters"),
    
    WrongPropertyType("WrongPropertyType"),
    
    InvalidPayloadValue("InvalidPayloadValue"),
    
    CacheNotEnabled("CacheNotEnabled"),
    
    CacheClosed("Cache is closed)"),
    
    CacheAlreadyOpen("Cache is already open"),
    
    CachePassiveMode("Cache is in Passive mode, but no server cache available (useCache=false or cache is closed)"),
    
    MediaResourceReadSynchronously("Reading MediaResource works only in asynchronous mode, use scheduleRequest() instead of executeRequest()."),
    
    UnexpectedError("UnexpectedError");

    private final String message;

    private ErrorCode(String message) {
      this.message = message;
    }

    @Override
    public String getMessage() {
      return message;
    }
  }

  public ODataContractViolationException(ODataContractViolationException.ErrorCode message) {
    super(message);
  }

  /**
   * Keeps e as the cause, while the message still comes only from the error code.
   */
  public ODataContractViolationException(ODataContractViolationException.ErrorCode message,
      Throwable e) {
    super(message, e);
  }
}
