/*
 * Represents an ISO 8601 style duration as separate non-negative year, month, day, hour and minute
 * counts, decimal seconds, and a separate sign flag. Setters reject negative parts, so direction
 * is carried only by setNegative. compareTo orders field by field, toString renders a string such
 * as P1YT2H, and the add and subtract methods apply the parts one calendar field at a time, with
 * the sign flipping each step.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataDuration;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class ODataDurationDefaultImpl implements ODataDuration {
    private static final long serialVersionUID = 652132958419403598L;
    private int minutes = 0;
    private int hours = 0;
    private int days = 0;
    private int months = 0;
    private int years = 0;
    /**
     * Starts at zero, and setSeconds dereferences its argument, so this field cannot become null
     * through the setter.
     */
    private BigDecimal seconds = BigDecimal.ZERO;

    private boolean isNegative = false;

    @Override
    public int getYears() {
        return years;
    }

    @Override
    public void setYears(int years) {
        if (years < 0) {
            throw new IllegalArgumentException("Argument 'years' must be always positive");
        }
        this.years = years;
    }

    @Override
    public int getMonths() {
        return months;
    }

    @Override
    public void setMonths(int months) {
        if (months < 0) {
            throw new IllegalArgumentException("Argument 'months' must be always positive");
        }
        this.months = months;
    }

    @Override
    public int getDays() {
        return days;
    }

    @Override
    public void setDays(int days) {
        if (days < 0) {
            throw new IllegalArgumentException("Argument 'days' must be always positive");
        }
        this.days = days;
    }

    @Override
    public int getHours() {
        return hours;
    }

    @Override
    public void setHours(int hours) {
        if (hours < 0) {
            throw new IllegalArgumentException("Argument 'hours' must be always positive");
        }
        this.hours = hours;
    }

    @Override
    public int getMinutes() {
        return minutes;
    }

    @Override
    public void setMinutes(int minutes) {
        if (minutes < 0) {
            throw new IllegalArgumentException("Argument 'minutes' must be always positive");
        }
        this.minutes = minutes;
    }

    @Override
    public BigDecimal getSeconds() {
        return seconds;
    }

    @Override
    public void setSeconds(BigDecimal seconds) {
        // A null argument throws NullPointerException here; a value such as -0.5 is rejected while
        // 0 is accepted.
        if (seconds.doubleValue() < 0) {
            throw new IllegalArgumentException("Argument 'seconds' must be always positive");
        }

        this.seconds = seconds;
    }

    @Override
    public boolean isNegative() {
        return isNegative;
    }

    @Override
    public void setNegative(boolean isNegative) {
        this.isNegative = isNegative;
    }

    @Override
    public int compareTo(ODataDuration o) {
        // Fields are compared in order without normalising, so P1Y against P13M returns 1 because
        // years 1 > 0 decide first; the sign flag plays a part only through equals.
        if (this.equals(o)) {
            return 0;
        } else if ((this.years - o.getYears()) != 0) {
            return (this.years - o.getYears()) < 0 ? -1 : 1;
        } else if ((this.months - o.getMonths()) != 0) {
            return (this.months - o.getMonths()) < 0 ? -1 : 1;
        } else if ((this.days - o.getDays()) != 0) {
            return (this.days - o.getDays()) < 0 ? -1 : 1;
        } else if ((this.hours - o.getHours()) != 0) {
            return (this.hours - o.getHours()) < 0 ? -1 : 1;
        } else if ((this.minutes - o.getMinutes()) != 0) {
            return (this.minutes - o.getMinutes()) < 0 ? -1 : 1;
        } else {
            // BigDecimal.compareTo ignores scale, so seconds of 1.0 and 1.00 give 0 here even
            // though equals returned false above.
            return this.seconds.compareTo(o.getSeconds());
        }
    }

    @Override
    public String toString() {
        StringBuffer uriStringBuffer = new StringBuffer();
        if (isNegative) {
            uriStringBuffer.append("-");
        }
        uriStringBuffer.append("P");

        // With every part zero the output is P0Y (or -P0Y), so the result is never a bare P.
        if ((years == 0) && (months == 0) && (days == 0) && (hours == 0) && (minutes == 0)
                && (seconds.compareTo(BigDecimal.ZERO)) == 0) {
            uriStringBuffer.append(years + "Y");
        }

        if (years != 0) {
            uriStringBuffer.append(years + "Y");
        }

        if (months != 0) {
            uriStringBuffer.append(months + "M");
        }

        if (days != 0) {
            uriStringBuffer.append(days + "D");
        }

        if ((hours != 0) || (minutes != 0) || ((seconds.compareTo(BigDecimal.ZERO)) != 0)) {
            uriStringBuffer.append("T");
        } else {
            // Returning here keeps a date-only value such as P2D from ending in a stray T.
            return uriStringBuffer.toString();
        }

        if (hours != 0) {
            uriStringBuffer.append(hours + "H");
        }

        if (minutes != 0) {
            uriStringBuffer.append(minutes + "M");
        }

        if (seconds.compareTo(BigDecimal.ZERO) != 0) {
            // Fractional seconds are cut by intValue, so 1.5 seconds prints as 1S.
            uriStringBuffer.append(seconds.intValue() + "S");
        }

        return uriStringBuffer.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + days;
        result = prime * result + hours;
        // Uses the same fields as equals, including the sign, so equal durations hash alike.
        result = prime * result + (isNegative ? 1231 : 1237);
        result = prime * result + minutes;
        result = prime * result + months;
        result = prime * result + ((seconds == null) ? 0 : seconds.hashCode());
        result = prime * result + years;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The runtime classes must match exactly, so the getters below read an object of this same
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ODataDuration other = (ODataDuration) obj;
        if (days != other.getDays()) {
            return false;
        }
        if (hours != other.getHours()) {
            return false;
        }
        if (isNegative != other.isNegative()) {
            return false;
        }
        if (minutes != other.getMinutes()) {
            return false;
        }
        if (months != other.getMonths()) {
            return false;
        }
        // seconds is compared with BigDecimal.equals, which counts scale, so 1.0 and 1.00 seconds
        // make two durations unequal.
        if (seconds == null) {
            if (other.getSeconds() != null) {
                return false;
            }
        } else if (!seconds.equals(other.getSeconds())) {
            return false;
        }
        if (years != other.getYears()) {
            return false;
        }
        return true;
    }

    @Override
    public void addTo(Calendar calendar) {
        // Fields are added largest first, and Calendar.add settles each step before the next:
        // January 31 plus P1M1D in a non-leap year becomes February 28 and then March 1. Seconds
        // go in as whole seconds only.
        calendar.add(Calendar.YEAR, isNegative ? -years : years);
        calendar.add(Calendar.MONTH, isNegative ? -months : months);
        calendar.add(Calendar.DATE, isNegative ? -days : days);
        calendar.add(Calendar.HOUR_OF_DAY, isNegative ? -hours : hours);
        calendar.add(Calendar.MINUTE, isNegative ? -minutes : minutes);
        calendar.add(Calendar.SECOND, isNegative ? -seconds.intValue() : seconds.intValue());
    }

    @Override
    public void subtractFrom(Calendar calendar) {
        // Mirrors addTo with each sign reversed, so a negative duration moves the calendar
        // forward.
        calendar.add(Calendar.YEAR, isNegative ? years : -years);
        calendar.add(Calendar.MONTH, isNegative ? months : -months);
        calendar.add(Calendar.DATE, isNegative ? days : -days);
        calendar.add(Calendar.HOUR_OF_DAY, isNegative ? hours : -hours);
        calendar.add(Calendar.MINUTE, isNegative ? minutes : -minutes);
        calendar.add(Calendar.SECOND, isNegative ? seconds.intValue() : -seconds.intValue());
    }

    @Override
    public void addTo(Date date) {
        // Works through a calendar in the default time zone and writes the result back into the
        // given Date, changing it in place.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        addTo(calendar);
        date.setTime(calendar.getTime().getTime());
    }

    @Override
    public void subtractFrom(Date date) {
        // Same round trip as addTo(Date), using subtractFrom on the calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        subtractFrom(calendar);
        date.setTime(calendar.getTime().getTime());
    }

}
