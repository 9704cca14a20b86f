package com.sap.smp.client.odata.store;

/**
 * <p>An ODataDownloadMediaSyncListener provides a mechanism for callbacks to be made
 * for a Synchronous download media request.</p>
 *
 */
public interface ODataDownloadMediaSyncListener {

  /**
   *  Signals that the ODataStore has received the media download response from the server. When this
   * callback is received, it doesn't guarantee the download was successful, only that the response
   * stream was received from the OData service.
   *
   * @param response An object containing information about the response.
   */
  void mediaDownloadServerResponse(ODataDownloadMediaResult response);
}
