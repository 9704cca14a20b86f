/*
 * Declares the blocking form of the store's requests: each method runs on the calling thread and
 * either returns its response or throws ODataException. The per-operation methods take a resource
 * path or an entity plus an options map, matching the schedule methods of the async store. They
 * return ODataResponseSingle, while executeRequest takes a prepared ODataRequestParam and returns
 * the general ODataResponse. Media downloads return nothing and hand their result to a sync
 * listener.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.exception.ODataException;

import java.net.URL;
import java.util.Map;

/**
 * A store whose requests run on the calling thread and return their response.
 */
public interface ODataStoreSync extends ODataStore {

  /**
   * Returns the general ODataResponse, whose isBatch tells a batch from a single response; the
   * other methods here are typed to ODataResponseSingle.
   */
  public ODataResponse executeRequest(ODataRequestParam request) throws ODataException;

  public ODataResponseSingle executeFunction(String resourcePath, Map<String, String> options) throws ODataException;

  public ODataResponseSingle executeReadEntitySet(String resourcePath, Map<String, String> options) throws ODataException;

  public ODataResponseSingle executeReadLinkSet(String resourcePath, Map<String, String> options) throws ODataException;

  public ODataResponseSingle executeReadLink(String resourcePath, Map<String, String> options) throws ODataException;

  public ODataResponseSingle executeReadPropertyPrimitive(String resourcePath, Map<String, String> options)
      throws ODataException;

  public ODataResponseSingle executeReadPropertyRaw(String resourcePath, Map<String, String> options) throws ODataException;

  public ODataResponseSingle executeReadPropertyComplex(String resourcePath, Map<String, String> options)
      throws ODataException;

  public ODataResponseSingle executeReadEntity(String resourcePath, Map<String, String> options) throws ODataException;

  public ODataResponseSingle executeReadEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

  public ODataResponseSingle executeCreateEntity(ODataEntity entity, String resourcePath, Map<String, String> options)
      throws ODataException;

  public ODataResponseSingle executeUpdateEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

  public ODataResponseSingle executePatchEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

  /**
   * The path form of delete takes the ETag explicitly; the entity form below has no ETag argument.
   */
  public ODataResponseSingle executeDeleteEntity(String resourcePath, String etag, Map<String, String> options)
      throws ODataException;

  public ODataResponseSingle executeDeleteEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

  /**
   * Returns void, so the downloaded media reaches the caller only through the listener.
   */
  public void executeMediaDownload(URL resourcePathURL, ODataDownloadMediaSyncListener listener) throws ODataException;
}
