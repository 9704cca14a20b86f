package com.sap.smp.client.odata;

/**
 * Represents OData property.
 */
public interface ODataProperty extends ODataPayload {

  /**
   * Returns the property name.
   * 
   * @return the property name
   */
  public String getName();

  /**
   * Returns the property value. Returned object corresponds to property
   * type. See {@link Type} javadoc for details.
   * 
   * @return the object or <code>null</code> if no value is available (null can be returned for collection or complex type)
   * 
   * @see Type
   */
  public Object getValue();

  /**
   * Sets the property value. Value type should correspond to property
   * type. See {@link Type} javadoc for details.
   * 
   * @param value
   *          the value to be set
   * 
   * @see Type
   */
  public void setValue(final Object value);
  
  /**
   * Returns <code>true</code> if property is complex.
   * 
   * @return <code>true</code> if property is complex
   */
  public boolean isComplex();
}
