package com.sap.smp.client.odata;

import com.sap.smp.client.odata.metadata.AnnotationName;

import java.net.URL;
import java.util.Set;

/**
 * An entity: its type, properties, navigation properties, paths, ETag and media link.
 */
public interface ODataEntity extends ODataPayload {

  public String getResourcePath();

  public String getEditResourcePath();

  public void setResourcePath(String resourcePath, String editResourcePath);

  public String getEtag();

  public void setEtag(String etag);

  /**
   * The properties by name; a live map.
   */
  public ODataPropMap getProperties();

  /**
   * The qualified name of the entity type, "Namespace.Type".
   */
  public String getEntityType();

  public Set<String> getNavigationPropertyNames();

  public ODataNavigationProperty getNavigationProperty(String name);

  public ODataNavigationProperty setNavigationProperty(String name, ODataNavigationProperty navProperty);

  public boolean isMediaEntry();

  public String getMediaContentType();

  public URL getMediaLink();

  public URL getEditMediaLink();

  public void setMediaLink(String mediaContentType, URL mediaLink, URL editMediaLink);

  public String getMediaEtag();

  public void setMediaEtag(String mediaEtag);

  public Set<AnnotationName> getAnnotationNames();

  public String getAnnotation(AnnotationName name);

  public String getAnnotation(String namespace, String name);
}
