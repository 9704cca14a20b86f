package com.sap.smp.client.odata.exception;

/**
 * The ODataException is the base class for all exceptions thrown from Odata calls.
 */
public abstract class ODataException extends Exception {
  private static final long serialVersionUID = -6324559480782687830L;

  public final AbstractErrorCode errorCode;

  protected ODataException(AbstractErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  protected ODataException(AbstractErrorCode errorCode, Throwable e) {
    // Throwable would take its message from the cause, but getMessage below ignores that and uses
    // the code.
    super(e);
    this.errorCode = errorCode;
  }

  /**
   * The message always comes from errorCode. A null errorCode makes this throw
   * NullPointerException.
   */
  @Override
  public String getMessage() {
    return errorCode.getMessage();
  }

  public interface AbstractErrorCode {
    public String getMessage();
  }
}
