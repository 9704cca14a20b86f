/*
 * Defines the checked exception for cache, internal, network and response failures, optionally
 * carrying an AdditionalNetworkExceptionInfo with a status code, a message and the originating
 * response. Four constructors combine an error code with an optional cause and optional extra
 * info. Its getMessage starts from the error code text and appends detail taken from its own extra
 * info, or else from its cause.
 */
package com.sap.smp.client.odata.exception;

import com.sap.smp.client.odata.store.ODataResponse;

import java.io.Serializable;

/**
 * The ODataNetworkException indicates an error occurred on the entity store level.
 */
public class ODataNetworkException extends ODataException {

  private static final long serialVersionUID = -821121097273798141L;
  /**
   * Stays null when built by the first two constructors, which makes getMessage fall back to the
   * cause.
   */
  private AdditionalNetworkExceptionInfo additionalInfo;
  
  public static class AdditionalNetworkExceptionInfo implements Serializable{
    private static final long serialVersionUID = 4180254433830497509L;
    private final String statusCode;
    private final String message;
    /**
     * Transient, so it is not written when the exception is serialized and reads back as null
     * afterward.
     */
    private final transient ODataResponse response;
    
    public AdditionalNetworkExceptionInfo(String statusCode, String message, ODataResponse response){
      this.statusCode = statusCode;
      this.message = message;
      this.response = response;
    }

    public String getStatusCode() {
      return statusCode;
    }

    public String getMessage() {
      return message;
    }

    public ODataResponse getResponse() {
      return response;
    }
    
    /**
     * Builds the suffix used by getMessage, skipping a field that is null or the literal text
     * "null". For example, statusCode "404" with a null message gives " , statusCode: 404", and
     * both absent give an empty string.
     */
    public String toCustomString(){
        String tmpStatusCode = (statusCode==null || statusCode.equals("null"))?"":" , statusCode: " + statusCode;
        String tmpMessage = (message==null || message.equals("null"))?"":" , message: " + message;
        return tmpStatusCode + tmpMessage;
    }
  }

  /**
   * Enum of ODataNetworkException error codes 
   */
  public enum ErrorCode implements ODataException.AbstractErrorCode {

    /** @hide */
    CacheError("Error occured regarding the cache"),
    /** @hide */
    InternalError("Unknown internal error occured"),
    /** @hide */
    NetworkError("Unknown network error occured"),
    /** @hide */
    ResponseError("Unknown network response error occured");

    private final String message;

    private ErrorCode(String message) {
      this.message = message;
    }

    @Override
    public String getMessage() {
      return message;
    }
  }

  /** @hide */
  public ODataNetworkException(ODataNetworkException.ErrorCode error) {
    super(error);
  }

  /** @hide */
  public ODataNetworkException(ODataNetworkException.ErrorCode error, Throwable e) {
    super(error, e);
  }
  
  /** @hide */
  public ODataNetworkException(ODataNetworkException.ErrorCode error, AdditionalNetworkExceptionInfo additionalInfo) {
    super(error);
    this.additionalInfo = additionalInfo;
  }
  
  /** @hide */
  public ODataNetworkException(ODataNetworkException.ErrorCode error, Throwable e, AdditionalNetworkExceptionInfo additionalInfo) {
    super(error, e);
    this.additionalInfo = additionalInfo;
  }
  
  /**
   * Appends at most one detail: own extra info first; otherwise, for an ODataNetworkException
   * cause, that cause's extra info if it has any; for any other cause, its message with no
   * separator. Example: NetworkError caused by an exception with message "timeout" yields "Unknown
   * network error occuredtimeout".
   */
  @Override
  public String getMessage()
  {
      String msg = super.getMessage();
      if(this.additionalInfo != null)
      {
          msg += this.additionalInfo.toCustomString();
      }
      else if(this.getCause() != null && this != this.getCause())
      {
          if(this.getCause() instanceof ODataNetworkException)
          {
              if(((ODataNetworkException)this.getCause()).additionalInfo != null)
              {
                  msg += ((ODataNetworkException)this.getCause()).additionalInfo.toCustomString();
              }
          }
          else
          {
              if(this.getCause().getMessage() != null)
                  msg += this.getCause().getMessage();
          }
      }
      return msg;
  }

  /**
   * Gets the additional exception info.
   *
   * @return additional info for example status code, message and the response that caused the exception.
   */
  public AdditionalNetworkExceptionInfo getAdditionalInfo() {
    return additionalInfo;
  }
}
