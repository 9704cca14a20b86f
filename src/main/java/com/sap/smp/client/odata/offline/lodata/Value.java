/*
 * Wraps a native value handle so that typed Java data can be passed to and from native code.
 * Static factories hand the data and an ArenaAllocator to a native init call and wrap the returned
 * handle, and native getters read the value back. Date/time values are stored as strings formatted
 * here and read back as a Calendar through getDatetimeOffset. partsToDateTimeoffset goes the other
 * way, building a Calendar from separate fields and an offset in minutes. EDM literal conversion
 * passes the EdmType's integer value to native code.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds a lodata value backed by a native handle.
 * 
 */
public class Value {
  /**
   * Formats every field from the single Calendar argument, in the calendar's own zone, ending in
   * milliseconds with no zone suffix.
   */
  private final static String DATETIME_FORMAT = "%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS.%1$tL";
  /**
   * Adds a space, a sign and two-digit hours and minutes of the offset; arguments two to four come
   * from dateTimeoffsetToString.
   */
  private final static String DATETIME_OFFSET_FORMAT = "%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS.%1$tL %2$s%3$02d:%4$02d";
  private final static int MILLISECONDS_PER_MINUTE = 60 * 1000;
  private final static int MILLISECONDS_PER_HOUR = MILLISECONDS_PER_MINUTE * 60;

  /**
   * Package-private, so values are built through the static factories, which pass in the handle
   * from a native init call.
   */
  Value(final long h){
    handle = h;
  }

  public static String toEdmUriLiteralForm(final Value value, final EdmType edmType) {
    // Native code gets the enum's integer value, not the enum itself.
    return jniToEdmUriLiteralForm(value, edmType.getValue());
  }

  public static String toEdmLiteralForm(final Value value, final EdmType edmType) {
    return jniToEdmLiteralForm(value, edmType.getValue());
  }

  public native boolean isNull();

  public native ValueType getType();

  public native double getDouble();

  public native float getFloat();

  public native byte getInt8();

  public native short getInt16();

  public native int getInt32();

  public native long getInt64();

  public static Value binaryValue(
      final ArenaAllocator allocator, final byte[] data) {
    return new Value(initBinary(allocator, data));
  }

  public native byte[] getBinary();

  public static Value boolValue(
      final ArenaAllocator allocator, final Boolean data) {
    // The Boolean is unboxed for initBoolean, so data must be non-null.
    return new Value(initBoolean(allocator, data));
  }

  public native boolean getBoolean();

  public static Value byteValue(
      final ArenaAllocator allocator, final Number data) {
    // Number.byteValue narrows to the low eight bits, so an Integer 300 is stored as 44.
    return new Value(initByte(allocator, data.byteValue()));
  }

  public native short getByte();

  public static Value datetimeValue(
      final ArenaAllocator allocator, final Calendar data) {
    // The zone is not written, so only the wall-clock fields of the Calendar are kept.
    return new Value(initString(allocator, dateTimeToString(data)));
  }

  public Calendar getDatetime() {
    // Datetime and datetime offset values are read back through the same native getter.
    return getDatetimeOffset();
  }

  public static Value datetimeOffsetValue(
      final ArenaAllocator allocator, final Calendar data) {
    // Convert date time offset to string representation
    return new Value(initString(allocator, dateTimeoffsetToString(data)));
  }

  public static String dateTimeoffsetToString(
      final Calendar calendar) {
    // Convert date time offset to string representation
    final int offset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
    // The offset in force at the calendar's instant, daylight saving included.
    // Integer division truncates toward zero, so for -5:30 (-19800000 ms) hours is -5 and minutes
    // is -30; both are printed with Math.abs.
    int hours = offset / MILLISECONDS_PER_HOUR;
    // Subtracting the whole hours leaves the remainder in minutes: +5:45 is 20700000 ms, so hours
    // is 5, the remainder is 2700000 ms and minutes is 45.
    int minutes = (offset - hours * MILLISECONDS_PER_HOUR) / MILLISECONDS_PER_MINUTE;

    return String.format(DATETIME_OFFSET_FORMAT,
        calendar, hours < 0 ? "-" : "+", Math.abs(hours), Math.abs(minutes));
  }

  public static String dateTimeToString(
      final Calendar calendar) {
    return String.format(DATETIME_FORMAT, calendar);
  }

  public native Calendar getDatetimeOffset();

  public static Value doubleValue(
      final ArenaAllocator allocator, final Number data) {
    return new Value(initDouble(allocator, data.doubleValue()));
  }

  public static Value floatValue(
      final ArenaAllocator allocator, final Number data) {
    return new Value(initFloat(allocator, data.floatValue()));
  }

  public static Value guidValue(
      final ArenaAllocator allocator, final String guid) {
    return new Value(initGuid(allocator, guid));
  }

  public native String getGuid();

  public native boolean isNegative();

  public static Value int8Value(
      final ArenaAllocator allocator, final Number data) {
    // Narrows exactly like byteValue, but stores the value through initInt8 instead of initByte.
    return new Value(initInt8(allocator, data.byteValue()));
  }

  public static Value int16Value(
      final ArenaAllocator allocator, final Number data) {
    return new Value(initInt16(allocator, data.shortValue()));
  }

  public static Value int32Value(
      final ArenaAllocator allocator, final Number data) {
    return new Value(initInt32(allocator, data.intValue()));
  }

  public static Value int64Value(
      final ArenaAllocator allocator, final Number data) {
    return new Value(initInt64(allocator, data.longValue()));
  }

  public static Value stringValue(
      final ArenaAllocator allocator, final String data) {
    return new Value(initString(allocator, data));
  }

  public native String getString();

  public static Value nullValue(final ArenaAllocator allocator) {
    // The factory for an empty value needs only the allocator.
    return new Value(initEmpty(allocator));
  }

  public static Calendar partsToDateTimeoffset(
      final int year, 
      final int month, 
      final int day, 
      final int hour,
      final int minute,
      final int second,
      final long microseconds,
      final int offsetMinutes){

    // Build a GMT zone id, splitting the offset into hours and minutes
    String zoneString = "GMT";
    // A zero offset leaves the plain "GMT" zone id.
    if (offsetMinutes != 0) {
      zoneString += offsetMinutes < 0 ? "-" : "+";
      int offset = Math.abs(offsetMinutes);
      // An offset of -330 gives "GMT-5:30"; minutes are padded to two digits, hours are not.
      zoneString += String.valueOf(offset / 60) + ":" + String.format("%02d", offset % 60);
    }

    // Set the date parts in the zone built from the offset
    final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneString));
    // Clearing resets every field, including milliseconds, so nothing from the current time leaks
    // into fields that are not set below.
    calendar.clear();
    // The month is passed to Calendar.set unchanged, so it follows Calendar's zero-based months.
    calendar.set(year, month, day, hour, minute, second);
    // Microseconds are truncated to milliseconds, so 123999 becomes 123.
    calendar.set(Calendar.MILLISECOND, (int)(microseconds / 1000));

    return calendar;
  }

  /**
   * The edmType parameter is the integer from EdmType.getValue supplied by the public wrappers.
   */
  private static native String jniToEdmUriLiteralForm(Value value, int edmType);

  private static native String jniToEdmLiteralForm(Value value, int edmType);

  private static native long initBinary(ArenaAllocator allocator, byte[] data);

  private static native long initBoolean(ArenaAllocator allocator, boolean data);

  private static native long initDouble(ArenaAllocator allocator, double data);

  private static native long initFloat(ArenaAllocator allocator, float data);

  private static native long initGuid(ArenaAllocator allocator, String guid);

  private static native long initByte(ArenaAllocator allocator, byte data);

  private static native long initInt8(ArenaAllocator allocator, byte data);

  private static native long initInt16(ArenaAllocator allocator, short data);

  private static native long initInt32(ArenaAllocator allocator, int data);

  private static native long initInt64(ArenaAllocator allocator, long data);

  private static native long initString(ArenaAllocator allocator, String data);

  private static native long initEmpty(ArenaAllocator allocator);

  /**
   * Set only by the constructor; no Java method in this class reads it.
   */
  private long handle;
}
