package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.metadata.ODataMetadata;

/**
 * A store of OData entities: its metadata and the type lookups.
 */
public interface ODataStore {

  /**
   * Which properties allocateProperties adds: the key ones, the non-nullable ones, the nullable
   * ones, or all.
   */
  public enum PropMode {
    Keys, Mandatory, Optional, All
  }

  public ODataMetadata getMetadata();

  /**
   * Add the entity type's properties that the mode names to the entity, without values.
   */
  public ODataEntity allocateProperties(ODataEntity entity, ODataStore.PropMode propMode) throws ODataException;

  /**
   * Add an empty navigation property for each of the entity type's navigation properties.
   */
  public ODataEntity allocateNavigationProperties(ODataEntity entity) throws ODataException;

  public String determineEntityType(String resourcePath) throws ODataException;

  public String determineEntitySet(String resourcePath) throws ODataException;

  /**
   * The kind of payload a request with this path and mode gets.
   */
  public ODataPayload.Type determineODataType(String resourcePath, ODataRequestParamSingle.Mode mode)
      throws ODataException;
}
