package com.sap.smp.client.odata.store;

/**
 * <p>An instance of ODataRequestExecution is passed to requestStarted,
 * requestServerResponse, requestCacheResponse, requestFinished and requestFailed
 * callbacks to enable determining which ODataRequestParam was passed to the request,</p>
 * <p>retrieving the ODataResponse yielded by the request, cancelling the request execution,
 * and reading its current status.</p>
 *
 */
public interface ODataRequestExecution {
  /**
   * <p>States of a ODataRequestExecution.</p>
   */
  public enum Status {
    /**
     * Initial status of request. Request is waiting for remote endpoint information to be retrieved
     * from metadata response.
     */
    Initialized,
    /**
     * Status of request after remote endpoint information is ready. Request is currently in
     * progress, either downloading from server or retrieving from local store.
     */
    InProgress,
    /**
     * Request successfully downloaded. A callback to
     * ODataRequestListener.requestServerResponse has been made.
     */
    Complete,
    /**
     * Status of request that has been successfully canceled with
     * ODataRequestExecution.cancelExecution. A callback to
     * ODataRequestListener.requestFailed has been made giving notification of  request cancelation.
     */
    Canceled,
    /**
     * Download has failed. A callback to ODataRequestListener.requestFailed has
     * been made giving notification of an error encountered.
     */
    Error
  }

  /**
   * Returns a unique identifier for the request. Same identifier appears in
   * callbacks from ODataRequestListener.
   *
   * @return The unique identifier for the request.
   */
  public String getUniqueId();

  /**
   * Returns the current state of the request. The status value can be used to quickly
   * determine if a request is in a state such as error or has completed.
   *
   * @return The current state of the request.
   */
  public Status getStatus();

  /**
   * Cancels the execution of the request. Asynchronous method.</p>
   * <p>If request was successfully canceled, a callback to ODataRequestListener.requestFailed has
   * been made giving notification of  request cancelation.</p>
   * <p>If the request is of type ODataRequestParamSingle or a read or delete operation, cancelExecution()
   * can be called any of the following ways: </p>
   * <ul>
   * <li> Before hand:
   * <ul>
   * <li>HTTP-online - either HTTP connection cannot be established or before the status of the
   * request is InProgress.</li>
   * <li>Offline - request has not been added to the local cache yet</li>
   * </ul>
   * </li>
   * <li> During execution:
   * <ul>
   * <li>If the network request is still in progress and the request has not responded with
   * its results</li>
   * <li>If a local read or delete operation is spawned off and still in the process of completing</li>
   * <li>If the local cache has yet to respond with the request's results (i.e. Success)</li>
   * </ul>
   * </li>
   * </ul>
   * <p>If the request is an ODataRequestParamSingle for a create or update operation but the default
   * URL has been set which resolves to the local endpoint, cancelExecution() can only be called before
   * the status of the request is InProgress.</p>
   **/
  public void cancelExecution();

  /**
   * Return the initial request that was used to generate this ODataRequestExecution.
   *
   * @return the request that was used to generate this ODataRequestExecution.
   */
  public ODataRequestParam getRequest();

  /**
   * Returns the ODataResponse that is the result of the request. Initially null. Data is still be retrieved
   * from the request, getResponse() will return null. Only after a callback to
   * ODataRequestListener.requestServerResponse has been made will this method return a non-null value.
   *
   * @return The ODataResponse that is the result of the request.
   */
  public ODataResponse getResponse();

  /**
   * <p>Checks if the request read data remotely.</p>
   *
   * <ul>
   * <li>Only applicable to ODataRequestReadSingle, ODataRequestReadCollection, ODataRequestReadLink.</li>
   * <li>False indicates the request was served from the local cache.</li>
   * <li>True indicates the request had to be downloaded from the remote OData
   * service.</li>
   * <li>HTTP requests return false and offline requests return true.</li>
   * </ul>
   * @return True for remote execution.
   */
  public boolean isUpdated();
}
