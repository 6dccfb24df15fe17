/*
 * Helpers for a binary device protocol. They read little-endian fields out of packet byte arrays,
 * and they split and pack bytes whose low nibble is a unit code and whose high nibble is a
 * base-ten exponent. They turn scaled readings into meters, Celsius, millibars, relative humidity
 * and m/s. Each converter returns null for a unit code it does not handle, which the put...OrNull
 * helpers write as a JS null. Outgoing profile packets are a four-byte header followed by a
 * payload, and the methods marked native are implemented through JNI.
 */
package com.pribeza.ballisticsarc;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.pribeza.ballisticsarc.razor.RazorDistanceVector;
import com.pribeza.ballisticsarc.razor.RazorEnviroData;
import com.pribeza.ballisticsarc.razor.RazorUnitData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RazorUtil {
  public static native RazorUnitData parseUnitData(byte[] packet);

  public static native RazorEnviroData parseEnviroData(byte[] packet);

  public static native RazorDistanceVector parseDistanceVector(byte[] packet);

  public static native RazorDistanceVector parseHighAccuracyDistanceVector(byte[] packet);

  /**
   * Native overload taking a double value. A call with a byte payload binds to the Java byte
   * overload instead, because an exact byte match beats widening to double.
   */
  public static native byte[] buildProfilePacket(
      byte format, byte profileId, byte field, double value);

  public static native byte[] buildSolutionPacket(
      int profileId,
      int dropUnits,
      double elevation,
      double windage,
      double timeSec,
      double velocityFps);

  public static void putIntegerOrNull(WritableMap map, String key, Integer value) {
    if (value != null) {
      map.putInt(key, value);
    } else {
      map.putNull(key);
    }
  }

  public static void putDoubleOrNull(WritableMap map, String key, Double value) {
    if (value != null) {
      map.putDouble(key, value);
    } else {
      map.putNull(key);
    }
  }

  public static void putFloatOrNull(WritableMap map, String key, Float value) {
    if (value != null) {
      map.putDouble(key, value);
    } else {
      map.putNull(key);
    }
  }

  // Low nibble holds the units, high nibble the precision exponent
  public static UnitPrec parseUnitsAndPrecision(byte value) {
    // value >> 4 shifts the sign-extended byte, so a high nibble of 8 to 15 gives a negative
    // exponent: 0xE1 is -31, giving units 1 and precision -2.
    return new UnitPrec(value & 0x0F, value >> 4);
  }

  /**
   * Inverse of parseUnitsAndPrecision: lower keeps only its low four bits and upper is shifted
   * into the high four, so lower 1 and upper -2 give 0x01 | 0xE0 = 0xE1.
   */
  public static byte combineToByte(int lower, int upper) {
    byte result = (byte) lower;
    result &= 0x0F;
    result |= (byte) upper << 4 & 0xF0;
    return result;
  }

  /**
   * Reads four bytes at offset as a little-endian float. Arrays.copyOfRange pads with zeros if the
   * range runs past the end, and throws if offset lies beyond it.
   */
  public static float parseFloat(byte[] array, int offset) {
    return ByteBuffer.wrap(Arrays.copyOfRange(array, offset, offset + Float.BYTES))
        .order(ByteOrder.LITTLE_ENDIAN)
        .getFloat();
  }

  public static short parseShort(byte[] array, int offset) {
    return ByteBuffer.wrap(Arrays.copyOfRange(array, offset, offset + Short.BYTES))
        .order(ByteOrder.LITTLE_ENDIAN)
        .getShort();
  }

  /**
   * Masking with 0xFFFF undoes sign extension, so bytes FF FF read as 65535 rather than -1.
   */
  public static int parseUShort(byte[] array, int offset) {
    return (ByteBuffer.wrap(Arrays.copyOfRange(array, offset, offset + Short.BYTES))
            .order(ByteOrder.LITTLE_ENDIAN)
            .getShort())
        & 0xFFFF;
  }

  /**
   * Any scale other than 1, 2 or 3 leaves meters null, so callers must handle a null result.
   */
  public static Float lengthToMeters(float value, int scale) {
    Float meters = null;
    switch (scale) {
      case 1: // meters
        meters = value;
        break;
      case 2: // yards
        meters = value * 0.9144f;
        break;
      case 3: // feet
        meters = value * 0.3048f;
        break;
    }
    return meters;
  }

  /**
   * The raw integer is first scaled by 10^precision: value 725 with precision -1 and unit 2 is
   * 72.5, giving (72.5 - 32) / 1.8 = 22.5 Celsius.
   */
  public static Double temperatureToCelsius(int value, UnitPrec unitPrec) {
    double temperature = value * Math.pow(10.0, unitPrec.precision);
    Double celsius = null;

    switch (unitPrec.units) {
      case 1: // Celsius
        celsius = temperature;
        break;
      case 2: // Fahrenheit
        celsius = (temperature - 32.0) / 1.8;
        break;
    }
    return celsius;
  }

  /**
   * Scaled the same way. Codes 1 and 4 pass through unchanged, and codes outside 1 to 5 return
   * null.
   */
  public static Double pressureToMb(int value, UnitPrec unitPrec) {
    double pressure = value * Math.pow(10.0, unitPrec.precision);
    Double millibars = null;
    switch (unitPrec.units) {
      case 1:
      case 4: // already in millibars
        millibars = pressure;
        break;
      case 2: // mmHg
        millibars = pressure * 1.33322;
        break;
      case 3: // inH2O
        millibars = pressure * 2.49089;
        break;
      case 5: // inHg
        millibars = pressure * 33.86389;
        break;
    }
    return millibars;
  }

  /**
   * Only unit code 1 is accepted; every other code returns null.
   */
  public static Double humidityToRelative(int value, UnitPrec unitPrec) {
    double humidity = value * Math.pow(10.0, unitPrec.precision);
    Double relative = null;

    switch (unitPrec.units) {
      case 1: // relative humidity
        relative = humidity;
        break;
    }
    return relative;
  }

  /**
   * Example: value 100, precision -1 and unit 2 is 10 mph, and times 0.44704 that gives 4.4704
   * m/s.
   */
  public static Double speedToMS(int value, UnitPrec unitPrec) {
    double windSpeed = value * Math.pow(10.0, unitPrec.precision);
    Double metersPerSecond = null;

    switch (unitPrec.units) {
      case 1: // km/h
        metersPerSecond = windSpeed * 0.27778;
        break;
      case 2: // mph
        metersPerSecond = windSpeed * 0.44704;
        break;
      case 3: // m/s
        metersPerSecond = windSpeed;
        break;
      case 4: // ft/s
        metersPerSecond = windSpeed * 0.3048;
        break;
      case 5: // kt
        metersPerSecond = windSpeed * 0.51444;
        break;
    }
    return metersPerSecond;
  }

  /**
   * Throws on the first non-number element instead of skipping it; an empty array gives an empty
   * list.
   */
  public static List<Double> convertDoubleReadableArray(ReadableArray readableArray) {
    List<Double> list = new ArrayList<>();
    for (int i = 0; i < readableArray.size(); i++) {
      if (readableArray.getType(i) != ReadableType.Number)
        throw new IllegalArgumentException("Array contains non-number type");
      list.add(readableArray.getDouble(i));
    }
    return list;
  }

  /**
   * Low byte first: 0x1234 becomes {0x34, 0x12}, and bits above 16 are dropped.
   */
  public static byte[] u16toByteArray(int value) {
    byte[] bytes = new byte[2];
    bytes[1] = (byte) ((value & 0xFF00) >> 8);
    bytes[0] = (byte) (value & 0x00FF);
    return bytes;
  }

  public static byte[] combineByteArray(byte[] a, byte[] b) {
    ByteBuffer byteBuf = ByteBuffer.allocate(a.length + b.length);
    byteBuf.put(a);
    byteBuf.put(b);
    return byteBuf.array();
  }

  /**
   * Keeps at most 15 characters, appends a NUL terminator, encodes with the platform default
   * charset and sends it as field 0. A null name throws NullPointerException.
   */
  public static byte[] buildNameProfilePacket(byte format, byte profileId, String name) {
    return buildProfilePacket(
        format,
        profileId,
        ((byte) 0),
        (name.substring(0, Math.min(15, name.length())) + '\0').getBytes());
  }

  public static byte[] buildProfilePacket(
      byte format, byte profileId, byte field, byte payload) {
    return buildProfilePacket(
        format, profileId, field, new byte[] {payload});
  }

  public static byte[] buildProfilePacket(
      byte format, byte profileId, byte field, byte[] payload) {
    // The header is the constant 0x18, then format, profile id and field; the payload follows with
    // no length byte.
    byte[] header = new byte[] {0x18, format, profileId, field};
    return RazorUtil.combineByteArray(header, payload);
  }
}
