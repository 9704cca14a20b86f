package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * <p>An ODataRequestListener provides a mechanism for callbacks to be made when the status of a requests
 * changes.</p>
 *
 */
public interface ODataRequestListener {

  /**
   *  Signals that the ODataStore has started the execution of a request.
   *
   * @param execution The ODataRequestExecution object corresponding to the actual execution.
   */
  void requestStarted(ODataRequestExecution execution);

  /**
   *  Signals that the ODataStore has received the response from the request. When this
   * callback is received, it doesn't guarantee the request was successful, only that a response
   * from the datasource was received. If an error occurred that did not result in a failed
   * http status code, but an error that prevented the OData request to complete, this callback
   * will not be received, but the ODataException event will be returned.
   *
   * @param execution The ODataRequestExecution object corresponding to the actual execution.
   */
  void requestServerResponse(ODataRequestExecution execution);

  /**
   * Signals that the ODataStore has read the response from the local cache.
   * <br/>
   * When this callback is received, it doesn't guarantee the download was successful, only that the response
   * stream was received from the local cache.
   *
   * @param execution The ODataRequestExecution object corresponding to the actual execution.
   */
  void requestCacheResponse(ODataRequestExecution execution);

  /**
   *  Signals that the request is finished.
   * <p>When this callback is received, it doesn't guarantee the download was successful, only that it was
   * complete (can determine if there was an error via ODataRequestExecution.getStatus()). After this
   * callback finishes executing, the ODataResponse from ODataRequestExecution.getResponse() is no longer
   * valid.
   *
   * @param execution The ODataRequestExecution object corresponding to the actual execution.
   */
  void requestFinished(ODataRequestExecution execution);

  /**
   *  Signals that the request execution failed.
   *
   * @param execution The ODataRequestExecution object corresponding to the actual execution.
   * @param error The exception object corresponding associated with the error that occurred.
   */
  void requestFailed(ODataRequestExecution execution, ODataException error);
}
