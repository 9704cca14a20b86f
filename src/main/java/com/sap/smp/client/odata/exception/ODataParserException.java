/*
 * Defines the checked exception for parse, serialize, validation and internal parser failures,
 * where an optional free-text detail is appended to the error code message. Every constructor
 * funnels into the two that set the final additionalInfo field.
 */
package com.sap.smp.client.odata.exception;

/**
 * The ODataParserException indicates a parsing or serializing exception occurred.
 */
public class ODataParserException extends ODataException {
  private static final long serialVersionUID = -7345216740281705116L;

  public ODataParserException(ErrorCode e) {
    // The String cast selects the String overload, since a bare null would match both this one and
    // the Throwable one and fail to compile.
    this(e, (String) null);
  }

  public ODataParserException(ErrorCode e, Throwable t) {
    this(e, null, t);
  }

  public ODataParserException(ErrorCode error, String additionalInfo) {
    super(error);
    this.additionalInfo = additionalInfo;
  }

  public ODataParserException(ErrorCode error, String additionalInfo, Throwable e) {
    super(error, e);
    this.additionalInfo = additionalInfo;
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();
    if (additionalInfo == null) {
      return message;
    } else {
      return message + ": " + additionalInfo;
    }
  }

  private final String additionalInfo;
  
  /**
   * Enum of ODataParserException error codes
   */
  public enum ErrorCode implements ODataException.AbstractErrorCode {
    /** @hide */
    DataSerializationError("Error serializing data"),
    /** @hide */
    DataDeserializationError("Error deserializing data"),
    /** @hide */
    MetadataDeserializationError("Error deserializing service metadata document"),
    /** @hide */
    ValidationError("Error during data validation"),
    /** @hide */
    InternalError("Internal parser error"),
    /** @hide */
    ODataErrorDeserializationError("Error OData error deserialization");

    private final String message;

    private ErrorCode(String message) {
      this.message = message;
    }

    @Override
    public String getMessage() {
      return message;
    }
  }
}
