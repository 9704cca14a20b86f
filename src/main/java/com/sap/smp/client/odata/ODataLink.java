package com.sap.smp.client.odata;

import com.sap.smp.client.odata.metadata.AnnotationName;

import java.util.Set;

/**
 * Represents an OData link returned in the response of the refLinks call.
 */
public interface ODataLink extends ODataPayload {

  /**
   * Returns the URL of an OData link.
   * 
   * @return the link URL
   */
  public String getResourcePath();
  
  /**
   * Returns the values of user defined annotations.
   * 
   * @param namespace
   *            the namespace of the annotation
   * @param name
   *            the name of the annotation
   * @return the value if the annotation exists otherwise <code>null</code>
   */
  public String getAnnotation(String namespace, String name);

  /**
   * Returns the value of an annotation.
   * 
   * @param annotation
   *            the annotation containing namespace and name information
   * @return the value if the annotation is found, otherwise <code>null</code>
   */
  public String getAnnotation(AnnotationName annotation);

  /**
   * @return the unmodifiable set of annotation names
   */
  public Set<AnnotationName> getAnnotationNames();
}
