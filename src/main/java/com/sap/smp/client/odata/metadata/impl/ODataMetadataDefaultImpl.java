/*
 * Holds an entity data model as lookup maps from names to entity types, complex types and entity
 * containers, plus the namespace set and the XML text the model was read from. The constructor
 * rejects any null argument and wraps the three maps in read-only views. The name-keyed getters
 * return an entry or null, and the name-set getters return read-only key sets. Namespaces are kept
 * as passed and copied on each read. Equality and hashing cover all five fields, including the XML
 * text.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetadata;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of the {@link com.sap.smp.client.odata.metadata.ODataMetadata ODataMetadata} interface.
 * It represents an entity data model (EDM).
 */
public class ODataMetadataDefaultImpl implements ODataMetadata {

  private static final long serialVersionUID = -2265025221655277377L;
  /**
   * Stored as passed, not wrapped; getMetaNamespaces hands out a fresh copy each time, so callers
   * cannot change this set through the getter.
   */
  private Set<String> metaNamespaces = null;
  /**
   * Keys are the fully qualified names that getMetaEntity looks up; after construction this is a
   * read-only view over the caller's map, so later changes the caller makes to that map still show
   * through.
   */
  private Map<String, ODataMetaEntityType> metaEntityTypeMap = null;
  private Map<String, ODataMetaComplexType> metaComplexTypeMap = null;
  private Map<String, ODataMetaEntityContainer> entityContainerMap = null;
  /**
   * Raw metadata text, returned unchanged by getXml and included in equals and hashCode.
   */
  private String xml = null;


  /**
   * Creates an instance of the <code>ODataMetadata</code> interface.
   * @param metaNamespaces the defined namespaces
   * @param metaEntityTypeMap the mapping of {@link com.sap.smp.client.odata.metadata.ODataMetaEntityType ODataMetaEntityType} names
   * to {@link com.sap.smp.client.odata.metadata.ODataMetaEntityType ODataMetaEntityType} objects
   * @param metaComplexTypeMap the mapping of {@link com.sap.smp.client.odata.metadata.ODataMetaComplexType ODataMetaComplexType} names
   * to {@link com.sap.smp.client.odata.metadata.ODataMetaComplexType ODataMetaComplexType} objects
   * @param entityContainerMap the mapping of {@link com.sap.smp.client.odata.metadata.ODataMetaEntityContainer ODataMetaEntityContainer}
   * names to {@link com.sap.smp.client.odata.metadata.ODataMetaEntityContainer ODataMetaEntityContainer} objects
   * @param metadataXml the XML representation of this instance
   */
  public ODataMetadataDefaultImpl(Set<String> metaNamespaces, Map<String, ODataMetaEntityType> metaEntityTypeMap,
      Map<String, ODataMetaComplexType> metaComplexTypeMap, Map<String, ODataMetaEntityContainer> entityContainerMap,
      String metadataXml) {
    super();

    // All five checks run before any field is assigned, so a null argument makes the constructor
    // throw before anything is stored.
    if (metaNamespaces == null) {
      throw new IllegalArgumentException("metaNamespaces is null");
    }

    if (metaEntityTypeMap == null) {
      throw new IllegalArgumentException("metaEntityTypeMap is null");
    }

    if (metaComplexTypeMap == null) {
      throw new IllegalArgumentException("metaComplexTypeMap is null");
    }

    if (entityContainerMap == null) {
      throw new IllegalArgumentException("entityContainerMap is null");
    }

    if (metadataXml == null) {
		throw new IllegalArgumentException("metadataXml is null");
	}

    this.metaNamespaces = metaNamespaces;
    // The wrapper stops callers of the getters from adding or removing entries, but it is a view,
    // not a copy of the map that was passed in.
    this.metaEntityTypeMap = Collections.unmodifiableMap(metaEntityTypeMap);
    this.metaComplexTypeMap = Collections.unmodifiableMap(metaComplexTypeMap);
    this.entityContainerMap = Collections.unmodifiableMap(entityContainerMap);
    this.xml = metadataXml;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.smp.client.odata.metadata.ODataMetadata#getMetaNamespaces()
   */
  @Override
  public Set<String> getMetaNamespaces() {
    // Avoid internal state modification
    return new HashSet<String>(metaNamespaces);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.sap.smp.client.odata.metadata.ODataMetadata#getMetaEntity(java.lang.String)
   */
  @Override
  public ODataMetaEntityType getMetaEntity(String fqName) {
    // A null name fails here with IllegalArgumentException instead of reaching the wrapped map.
    if (fqName == null) {
      throw new IllegalArgumentException("fqName is null");
    }

    // Returns null when no entity type is registered under that exact name.
    return metaEntityTypeMap.get(fqName);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.sap.smp.client.odata.metadata.ODataMetadata#getMetaComplex(java.lang.String)
   */
  @Override
  public ODataMetaComplexType getMetaComplex(String fqName) {
    // Returns null when no complex type has that name; there is no null check here, so a null name
    // is handed to the wrapped map as is.
    return metaComplexTypeMap.get(fqName);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.smp.client.odata.metadata.ODataMetadata#getMetaEntityNames()
   */
  @Override
  public Set<String> getMetaEntityNames() {
    // The key set of a read-only view is itself read-only, so removing from it throws
    // UnsupportedOperationException.
    return metaEntityTypeMap.keySet();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.smp.client.odata.metadata.ODataMetadata#getMetaComplexNames()
   */
  @Override
  public Set<String> getMetaComplexNames() {
    return metaComplexTypeMap.keySet();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.sap.smp.client.odata.metadata.ODataMetadata#getMetaEntityContainer(java.lang
   * .String)
   */
  @Override
  public ODataMetaEntityContainer getMetaEntityContainer(String name) {
    if (name == null) {
      throw new IllegalArgumentException("fqName is null");
    }

    // Looks the container up by the name exactly as given and returns null for an unknown name.
    return entityContainerMap.get(name);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.smp.client.odata.metadata.ODataMetadata#getMetaEntityContainerNames()
   */
  @Override
  public Set<String> getMetaEntityContainerNames() {
    return entityContainerMap.keySet();
  }

  @Override
  public String getXml() {
    // Never null, since the constructor rejects a null XML string.
    return xml;
  }

  @Override
  public String getResourcePath() {
  	// Always returns null; this implementation carries no resource path.
  	return null;
  }

  @Override
  public String getLatestResourcePath() {
  	// Always returns null, like getResourcePath.
  	return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Folds the five field hashes in a fixed order with multiplier 31; for example, if every field
    // hashed to 0, the result would be 31^5 = 28629151.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((entityContainerMap == null) ? 0 : entityContainerMap.hashCode());
    result = prime * result + ((metaComplexTypeMap == null) ? 0 : metaComplexTypeMap.hashCode());
    result = prime * result + ((metaEntityTypeMap == null) ? 0 : metaEntityTypeMap.hashCode());
    result = prime * result + ((metaNamespaces == null) ? 0 : metaNamespaces.hashCode());
    result = prime * result + ((xml == null) ? 0 : xml.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Compares exact runtime classes, so an instance of a subclass is never equal to an instance
    // of this class, even with identical content.
    if (getClass() != obj.getClass()) return false;
    ODataMetadataDefaultImpl other = (ODataMetadataDefaultImpl) obj;
    // Maps are compared by their entries, so two instances built from different map objects with
    // equal contents are equal.
    if (entityContainerMap == null) {
      if (other.entityContainerMap != null) return false;
    } else if (!entityContainerMap.equals(other.entityContainerMap)) return false;
    if (metaComplexTypeMap == null) {
      if (other.metaComplexTypeMap != null) return false;
    } else if (!metaComplexTypeMap.equals(other.metaComplexTypeMap)) return false;
    if (metaEntityTypeMap == null) {
      if (other.metaEntityTypeMap != null) return false;
    } else if (!metaEntityTypeMap.equals(other.metaEntityTypeMap)) return false;
    if (metaNamespaces == null) {
      if (other.metaNamespaces != null) return false;
    } else if (!metaNamespaces.equals(other.metaNamespaces)) return false;
    // The XML is compared as well, so two instances with equal maps but different XML strings are
    // not equal.
    if (xml == null) {
      if (other.xml != null) return false;
    } else if (!xml.equals(other.xml)) return false;
    return true;
  }

}
