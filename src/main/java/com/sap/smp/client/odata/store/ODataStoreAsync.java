/*
 * Declares the background form of the store's requests, on top of the metadata and type lookups of
 * ODataStore. Each schedule method returns an ODataRequestExecution or ODataDownloadMediaExecution
 * at once instead of a response, and the outcome goes to the listener passed with the call. The
 * target is named by a resource path, an entity, a prepared ODataRequestParam or a URL. All
 * methods but scheduleRequest and scheduleMediaDownload also take a map of options. Reads,
 * creates, updates, patches, deletes, link and property reads and function calls each have their
 * own method.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;

import java.net.URL;
import java.util.Map;

/**
 * A store whose requests run in the background and report to a listener.
 */
public interface ODataStoreAsync extends ODataStore {

  /**
   * Takes a prepared parameter object instead of a path and options, so any mode it carries can be
   * scheduled through this one method.
   */
  public ODataRequestExecution scheduleRequest(ODataRequestParam request, ODataRequestListener listener);

  public ODataRequestExecution scheduleReadEntitySet(String resourcePath, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution scheduleReadEntity(String resourcePath, ODataRequestListener listener,
      Map<String, String> options);

  /**
   * The entity overloads take the target from an ODataEntity instead of a resource path string.
   */
  public ODataRequestExecution scheduleReadEntity(ODataEntity entity, ODataRequestListener listener,
      Map<String, String> options);

  /**
   * Create is the only entity method that also takes a resource path, which names where the new
   * entity is to go.
   */
  public ODataRequestExecution scheduleCreateEntity(ODataEntity entity, String resourcePath,
      ODataRequestListener listener, Map<String, String> options);

  public ODataRequestExecution scheduleUpdateEntity(ODataEntity entity, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution schedulePatchEntity(ODataEntity entity, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution scheduleDeleteEntity(ODataEntity entity, ODataRequestListener listener,
      Map<String, String> options);

  /**
   * The path form of delete takes the ETag as its own argument; the entity form has no such
   * argument.
   */
  public ODataRequestExecution scheduleDeleteEntity(String resourcePath, String etag, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution scheduleReadLinkSet(String resourcePath, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution scheduleReadPropertyPrimitive(String resourcePath, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution scheduleReadPropertyComplex(String resourcePath, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution scheduleReadPropertyRaw(String resourcePath, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution scheduleReadLink(String resourcePath, ODataRequestListener listener,
      Map<String, String> options);

  public ODataRequestExecution scheduleFunction(String resourcePath, ODataRequestListener listener,
      Map<String, String> options);

  /**
   * Takes a full URL rather than a resource path, and has neither an options map nor an
   * ODataRequestListener.
   */
  public ODataDownloadMediaExecution scheduleMediaDownload(URL resourcePathURL, ODataDownloadMediaListener listener);
}
