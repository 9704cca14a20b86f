package com.sap.smp.client.odata;

import java.util.List;
import java.util.Set;

/**
 * Represents an OData feed.
 */
public interface ODataEntitySet extends ODataPayload {

  /**
   * Returns the list of OData entities in the feed.
   *
   * @return the list of entities
   */
  public List<ODataEntity> getEntities();

  /**
   * Returns the number of entities in the feed (if inline count option available).
   * 
   * @return the number of entities
   */
  public int getCount();

  /**
   * Returns the link which enables you to retrieve the next set of results.
   * 
   * @return the link to the next set or <code>null</code> if no next set link is available
   */
  public String getNextResourcePath();

  /**
   * Returns the link which enables you to retrieve a given delta.
   * 
   * @return the link which enables you to retrieve a given delta
   */
  public String getDeltaPath();
  
  /**
   * @return delete operations and entity sets
   */
  public Set<String> getDeletedEntities();
  
  /**
   * Return the resource path from where the entity set is received in case of online request
   * @return the resource path from where the entity set is received in case of online call or null in case of offline store call
   */
  public String getResourcePath();
}
