package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * <p>An ODataDownloadMediaListener provides a mechanism for callbacks to be made
 * when the status of a media download changes.</p>
 *
 */
public interface ODataDownloadMediaListener {

  /**
   *  Signals that the ODataStore has started the execution of media download.
   *
   * @param execution The ODataDownloadMediaExecution object corresponding to the
   *                       actual execution.
   */
  void mediaDownloadStarted(ODataDownloadMediaExecution execution);

  /**
   *  Signals that the ODataStore has received the media download response from the server. When this
   * callback is received, it doesn't guarantee the download was successful, only that the response
   * stream was received from the OData service.
   *
   * @param execution The ODataDownloadMediaExecution object corresponding to the
   *                       actual execution.
   * @param response An object containing information about the response.
   */
  void mediaDownloadServerResponse(ODataDownloadMediaExecution execution, ODataDownloadMediaResult response);

  /**
   *  Signals that the ODataStore has read the media download response from cache. When this callback is
   * received, it doesn't guarantee the download was successful, only that the media stream was received
   * from the local cache.
   *
   * @param execution The ODataDownloadMediaExecution object corresponding to the
   *                       actual execution.
   * @param response An object containing information about the response.
   */
  void mediaDownloadCacheResponse(ODataDownloadMediaExecution execution, ODataDownloadMediaResult response);

  /**
   *  Signals that the media download is finished. When this callback is received, it doesn't guarantee the
   * download was successful, only that it was complete (can determine if there was an error via
   * ODataDownloadMediaExecution.getStatus()).
   *
   * @param execution The ODataDownloadMediaExecution object corresponding to the
   *                       actual execution.
   */
  void mediaDownloadFinished(ODataDownloadMediaExecution execution);

  /**
   *  Signals that the media download execution failed.
   *
   * @param execution The ODataDownloadMediaExecution object corresponding to the
   *                       actual execution.
   * @param error The exception object corresponding associated with the error that occurred.
   */
  void mediaDownloadFailed(ODataDownloadMediaExecution execution, ODataException error);
}
