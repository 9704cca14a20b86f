/*
 * Describes a mutable, signed OData duration held as year, month, day, hour and minute counts plus
 * seconds, with a getter and setter pair for each part and for the sign.
 */
package com.sap.smp.client.odata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents a value of the OData primitive property of type Duration.
 */
public interface ODataDuration extends Comparable<ODataDuration>, Serializable {

  public boolean isNegative();

  public int getYears();

  public int getMonths();

  public int getDays();

  public int getHours();

  public int getMinutes();

  public BigDecimal getSeconds();

  public void setNegative(boolean isNegative);

  public void setYears(int years);

  public void setMonths(int months);

  public void setDays(int days);

  public void setHours(int hours);

  public void setMinutes(int minutes);

  public void setSeconds(BigDecimal seconds);

  /**
   * Returns nothing, so shifting by this duration can only show up in the given Calendar or Date
   * object.
   */
  public void addTo(final Calendar theDate);

  public void addTo(final Date theDate);

  public void subtractFrom(final Calendar theDate);

  public void subtractFrom(final Date theDate);
}
