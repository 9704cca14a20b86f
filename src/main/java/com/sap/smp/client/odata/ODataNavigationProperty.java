/*
 * Describes a navigation property holding an association resource path and untyped content whose
 * kind is reported as one of the four Type constants.
 */
package com.sap.smp.client.odata;

import java.io.Serializable;

public interface ODataNavigationProperty extends Serializable {
  public enum Type {
    Empty, ResourcePath, Entity, EntitySet
  };

  public Type getNavigationType();

  public String getAssociationResourcePath();

  public Object getNavigationContent();

  public void setAssociationResourcePath(String associationResourcePath);

  public void setNavigationContent(Object navigationData);

  public boolean hasNavigationInline();
}
