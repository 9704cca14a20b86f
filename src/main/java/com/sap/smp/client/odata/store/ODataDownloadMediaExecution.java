package com.sap.smp.client.odata.store;

import java.net.URL;

/**
 * <p>An instance of ODataDownloadMediaExecution is passed to the ODataDownloadMediaListener callbacks
 * to enable cancelling the media download, retrieving the target URL, and reading the current status.</p>
 *
 */
public interface ODataDownloadMediaExecution {
  /**
   * <p>States of a ODataDownloadMediaExecution.</p>
   */
  public enum Status {
    /**
     * Request currently in progress, either downloading from server or retrieving from cache
     */
    InProgress,
    /**
     * Media downloaded successfully
     */
    Success,
    /**
     * Media download was canceled with ODataDownloadMediaExecution.cancelExecution
     */
    Canceled,
    /**
     * Media download finished with error and there was a fatal error that it didnt recover from.
     * see ODataDownloadMediaListener.mediaDownloadFailed for the error that occurred
     */
    Error,
    /**
     * Media download succeeded but there was an recoverable error that occurred
     */
    Complete
  }

  /**
   * Returns a unique identifier for the execution.
   *
   * @return The unique identifier for the execution.
   */
  public String getUniqueId();

  /**
   * Returns the current state of the execution
   * @return The current state of the execution.
   */
  public Status getStatus();

  /**
   * Cancels the execution of the media download. Asynchronous method.</p>
   * <p>If media download was successfully canceled, a callback to
   * ODataDownloadMediaListener.mediaDownloadFailed is made giving notification of the
   * media download being canceled.</p>
   **/
  public void cancelExecution();

  /**
   * Retrieves URL for the location the media will be download to.
   *
   * @return URL that downloaded media will be write to
   */
  public URL getURL();

}
