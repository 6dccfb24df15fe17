/*
 * JNI natives of com.pribeza.ballisticsarc.RazorUtil: the range finder's packets.
 *
 * Every layout below is derived from the Java side (Razor.java, RazorUtil.java); none is in the
 * first commit as such. Byte 0 is the packet type (Razor's *_TYPE constants), byte 1 the format
 * (4 in every packet the app builds; the app does not read it in the packets it receives).
 *
 * A reading is a units-and-precision byte followed by its value. The byte is the one
 * RazorUtil.parseUnitsAndPrecision reads: low nibble the unit code, high nibble (signed) the
 * base-10 exponent. Integer values (16 bits, little-endian, as parseShort / parseUShort read them)
 * are scaled by 10^precision; float values (32 bits, little-endian, as parseFloat reads them) carry
 * their own scale and ignore the precision. The unit codes are those of lengthToMeters (1 m,
 * 2 yd, 3 ft), temperatureToCelsius (1 C, 2 F), pressureToMb (1 and 4 mbar, 2 mmHg, 3 inH2O,
 * 5 inHg), humidityToRelative (1 %RH) and speedToMS (1 km/h, 2 mph, 3 m/s, 4 ft/s, 5 kt); angles
 * take unit 1, degrees (the unit RazorUnitData always reports for them). Unit code 0 marks a
 * reading missing, as does any code the converter does not know: the value is then null.
 *
 * Received from the device (notified on the LRI read characteristic):
 *   DISTANCE_VECTOR_TYPE 0x05, 13 bytes (parseDistanceVector)
 *     [2] range u/p, [3..6] range float; [7] inclination u/p, [8..9] inclination int16;
 *     [10] azimuth u/p, [11..12] azimuth uint16.
 *   HI_ACC_DISTANCE_VECTOR_TYPE 0x06, 18 bytes (parseHighAccuracyDistanceVector)
 *     [2] range u/p, [3..6] range float; [7] inclination u/p, [8..11] inclination float;
 *     [12] azimuth u/p, [13..16] azimuth float; [17] reserved, not read.
 *   ENVIRO_DATA_TYPE 0x0A, 17 bytes (parseEnviroData)
 *     [2] temperature u/p, [3..4] int16; [5] pressure u/p, [6..7] uint16;
 *     [8] humidity u/p, [9..10] uint16; [11] wind speed u/p, [12..13] uint16;
 *     [14] wind direction u/p, [15..16] uint16.
 *   UNIT_SETTINGS_TYPE 0xF1, 15 bytes (parseUnitData)
 *     [2..11] one u/p byte each for range, inclination, azimuth, latitude, longitude,
 *     temperature, pressure, humidity, wind speed, wind direction; [12..14] reserved, not read.
 *     RazorUnitData takes the unit codes of range, temperature, pressure and wind speed (0: null).
 *   Read in Java:
 *   CURRENT_MODES_TYPE 0x80, 3 bytes: [2] mode.
 *   CALIBRATION_TYPE 0xDF, 5 bytes: [2] 0x80, [3] 1, [4] health percent.
 *   CONNECT_TARGET 0xF4, 5+ bytes: [2] 0, [3] 0 connected (1 none), [4..] meter name, NUL-terminated.
 *   BALLISTIC_PROFILE_TYPE 0x18, 4 bytes: [2] profile id, [3] 0xFC (profile selected).
 *   USER_SETTINGS_TYPE 0xF2, 4 bytes: [2..3] sleep delay int16.
 *   FIRMWARE_TYPE 0xFE, 4 bytes: [2] command (0x80 sequence init, 0x20 data transmit,
 *     0x90 sequence finished), [3] status (0 ok).
 *
 * Built for the device (written to the LRI write characteristic):
 *   buildProfilePacket: the header of the Java overloads {0x18, format, profile id, field}
 *     followed by the value as a float, 8 bytes.
 *   buildSolutionPacket: {0x19, 4, profile id, drop units} followed by elevation, windage, time of
 *     flight and velocity as floats, 20 bytes. Razor has no type constant for it; 0x19 lies between
 *     the ballistic profile (0x18) and ballistic settings (0x1A) types.
 * Written by Razor.java itself, in the layouts of the device's packets of the same type:
 *   CURRENT_MODES_TYPE {0x80, 4}: info request; the device answers with its mode, unit settings,
 *     user settings and, once per connection and change, its connect target.
 *   BALLISTIC_SETTINGS_TYPE {0x1A, 4, coriolis, cross-wind jump, spin drift}: flags 0 or 1.
 *   UNIT_SETTINGS_TYPE, 15 bytes as parseUnitData reads them: [2] range (DISTANCE_CODES 5, 4),
 *     [7] temperature (2 F, 1 C), [10] wind speed (2 mph, 1 km/h), angles and humidity 1,
 *     [8] pressure 0 (left as it is), [12] drop-table output (OUTPUT_CODES 2, 3).
 *   CALIBRATION_TYPE {0xDF, 4, 0x80, 0}: start compass calibration.
 *   CONNECT_TARGET {0xF4, 4, 0, action, name..., 0}: action 0 connects the named meter,
 *     1 drops it (an empty name drops whichever is connected).
 *   FIRMWARE_TYPE {0xFE, 4, 0x80}: begin an update (after the firmware unlock);
 *     {0xFE, 4, seq, data...}: a line's data, seq from 0 within a line;
 *     {0xFE, 4, 0x90, new version int32 little-endian}: the last line is processed.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <string.h>

#define UNIT_PREC_SIG "(B)Lcom/pribeza/ballisticsarc/UnitPrec;"

static void throw_short(JNIEnv *env)
{
  jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
  if (cls != NULL) {
    (*env)->ThrowNew(env, cls, "Razor packet missing or too short");
  }
}

/* Copies the first `needed` bytes of the packet, or throws when it is shorter. */
static int read_packet(JNIEnv *env, jbyteArray packet, jsize needed, uint8_t *out)
{
  jsize length = packet != NULL ? (*env)->GetArrayLength(env, packet) : 0;
  if (packet == NULL || length < needed) {
    throw_short(env);
    return 0;
  }
  (*env)->GetByteArrayRegion(env, packet, 0, needed, (jbyte *) out);
  return !(*env)->ExceptionCheck(env);
}

static float le_float(const uint8_t *b)
{
  uint32_t bits = (uint32_t) b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24;
  float value;
  memcpy(&value, &bits, sizeof value);
  return value;
}

static int le_short(const uint8_t *b)
{
  return (int16_t) (b[0] | b[1] << 8);
}

static int le_ushort(const uint8_t *b)
{
  return b[0] | b[1] << 8;
}

static void put_le_float(uint8_t *b, double value)
{
  float f = (float) value;
  uint32_t bits;
  memcpy(&bits, &f, sizeof bits);
  b[0] = bits & 0xFF;
  b[1] = (bits >> 8) & 0xFF;
  b[2] = (bits >> 16) & 0xFF;
  b[3] = (bits >> 24) & 0xFF;
}

static jobject box_double(JNIEnv *env, double value)
{
  jclass cls = (*env)->FindClass(env, "java/lang/Double");
  if (cls == NULL) {
    return NULL;
  }
  jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/Double;");
  return valueOf != NULL ? (*env)->CallStaticObjectMethod(env, cls, valueOf, value) : NULL;
}

static jobject box_int(JNIEnv *env, int value)
{
  jclass cls = (*env)->FindClass(env, "java/lang/Integer");
  if (cls == NULL) {
    return NULL;
  }
  jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
  return valueOf != NULL ? (*env)->CallStaticObjectMethod(env, cls, valueOf, value) : NULL;
}

static int units_of(uint8_t unitPrec)
{
  return unitPrec & 0x0F;
}

static int precision_of(uint8_t unitPrec)
{
  return ((int8_t) unitPrec) >> 4;
}

/* A 16-bit reading through one of RazorUtil's converters (int, UnitPrec) -> Double. */
static jobject convert(JNIEnv *env, jclass util, const char *converter, uint8_t unitPrec, int value)
{
  if (units_of(unitPrec) == 0) {
    return NULL;
  }
  jmethodID parse = (*env)->GetStaticMethodID(env, util, "parseUnitsAndPrecision", UNIT_PREC_SIG);
  jmethodID method = (*env)->GetStaticMethodID(env, util, converter,
      "(ILcom/pribeza/ballisticsarc/UnitPrec;)Ljava/lang/Double;");
  if (parse == NULL || method == NULL) {
    return NULL;
  }
  jobject prec = (*env)->CallStaticObjectMethod(env, util, parse, (jbyte) unitPrec);
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }
  return (*env)->CallStaticObjectMethod(env, util, method, (jint) value, prec);
}

/* A float length through RazorUtil.lengthToMeters, widened to Double. */
static jobject length_m(JNIEnv *env, jclass util, uint8_t unitPrec, float value)
{
  if (units_of(unitPrec) == 0) {
    return NULL;
  }
  jmethodID method = (*env)->GetStaticMethodID(env, util, "lengthToMeters", "(FI)Ljava/lang/Float;");
  if (method == NULL) {
    return NULL;
  }
  jobject meters = (*env)->CallStaticObjectMethod(env, util, method, (jfloat) value, (jint) units_of(unitPrec));
  if (meters == NULL || (*env)->ExceptionCheck(env)) {
    return NULL;
  }
  jclass floatCls = (*env)->GetObjectClass(env, meters);
  jmethodID floatValue = (*env)->GetMethodID(env, floatCls, "floatValue", "()F");
  if (floatValue == NULL) {
    return NULL;
  }
  return box_double(env, (*env)->CallFloatMethod(env, meters, floatValue));
}

/* An angle in degrees (unit 1); `scaled` applies 10^precision (integer readings). */
static jobject degrees(JNIEnv *env, uint8_t unitPrec, double value, int scaled)
{
  if (units_of(unitPrec) != 1) {
    return NULL;
  }
  return box_double(env, scaled ? value * pow(10.0, precision_of(unitPrec)) : value);
}

static jobject new_distance_vector(JNIEnv *env, jobject range, jobject inclination, jobject azimuth)
{
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }
  jclass cls = (*env)->FindClass(env, "com/pribeza/ballisticsarc/razor/RazorDistanceVector");
  if (cls == NULL) {
    return NULL;
  }
  jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
      "(Ljava/lang/Double;Ljava/lang/Double;Ljava/lang/Double;)V");
  return init != NULL ? (*env)->NewObject(env, cls, init, range, inclination, azimuth) : NULL;
}

JNIEXPORT jobject JNICALL
Java_com_pribeza_ballisticsarc_RazorUtil_parseUnitData(JNIEnv *env, jclass util, jbyteArray packet)
{
  uint8_t b[15];
  if (!read_packet(env, packet, sizeof b, b)) {
    return NULL;
  }
  /* [2] range, [7] temperature, [8] pressure, [10] wind speed */
  const int at[4] = {2, 7, 8, 10};
  jobject units[4];
  for (int i = 0; i < 4; i++) {
    int code = units_of(b[at[i]]);
    units[i] = code != 0 ? box_int(env, code) : NULL;
  }
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }
  jclass cls = (*env)->FindClass(env, "com/pribeza/ballisticsarc/razor/RazorUnitData");
  if (cls == NULL) {
    return NULL;
  }
  jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
      "(Ljava/lang/Integer;Ljava/lang/Integer;Ljava/lang/Integer;Ljava/lang/Integer;)V");
  return init != NULL ? (*env)->NewObject(env, cls, init, units[0], units[1], units[2], units[3]) : NULL;
}

JNIEXPORT jobject JNICALL
Java_com_pribeza_ballisticsarc_RazorUtil_parseEnviroData(JNIEnv *env, jclass util, jbyteArray packet)
{
  uint8_t b[17];
  if (!read_packet(env, packet, sizeof b, b)) {
    return NULL;
  }
  jobject temp = convert(env, util, "temperatureToCelsius", b[2], le_short(b + 3));
  jobject press = convert(env, util, "pressureToMb", b[5], le_ushort(b + 6));
  jobject humidity = convert(env, util, "humidityToRelative", b[8], le_ushort(b + 9));
  jobject wind = convert(env, util, "speedToMS", b[11], le_ushort(b + 12));
  jobject direction = degrees(env, b[14], le_ushort(b + 15), 1);
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }
  jclass cls = (*env)->FindClass(env, "com/pribeza/ballisticsarc/razor/RazorEnviroData");
  if (cls == NULL) {
    return NULL;
  }
  jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
      "(Ljava/lang/Double;Ljava/lang/Double;Ljava/lang/Double;Ljava/lang/Double;Ljava/lang/Double;)V");
  return init != NULL ? (*env)->NewObject(env, cls, init, temp, press, humidity, wind, direction) : NULL;
}

JNIEXPORT jobject JNICALL
Java_com_pribeza_ballisticsarc_RazorUtil_parseDistanceVector(JNIEnv *env, jclass util, jbyteArray packet)
{
  uint8_t b[13];
  if (!read_packet(env, packet, sizeof b, b)) {
    return NULL;
  }
  jobject range = length_m(env, util, b[2], le_float(b + 3));
  jobject inclination = degrees(env, b[7], le_short(b + 8), 1);
  jobject azimuth = degrees(env, b[10], le_ushort(b + 11), 1);
  return new_distance_vector(env, range, inclination, azimuth);
}

JNIEXPORT jobject JNICALL
Java_com_pribeza_ballisticsarc_RazorUtil_parseHighAccuracyDistanceVector(JNIEnv *env, jclass util, jbyteArray packet)
{
  uint8_t b[18];
  if (!read_packet(env, packet, sizeof b, b)) {
    return NULL;
  }
  jobject range = length_m(env, util, b[2], le_float(b + 3));
  jobject inclination = degrees(env, b[7], le_float(b + 8), 0);
  jobject azimuth = degrees(env, b[12], le_float(b + 13), 0);
  return new_distance_vector(env, range, inclination, azimuth);
}

static jbyteArray to_java(JNIEnv *env, const uint8_t *bytes, jsize length)
{
  jbyteArray array = (*env)->NewByteArray(env, length);
  if (array != NULL) {
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
  }
  return array;
}

JNIEXPORT jbyteArray JNICALL
Java_com_pribeza_ballisticsarc_RazorUtil_buildProfilePacket(JNIEnv *env, jclass util,
    jbyte format, jbyte profileId, jbyte field, jdouble value)
{
  uint8_t b[8] = {0x18, (uint8_t) format, (uint8_t) profileId, (uint8_t) field};
  put_le_float(b + 4, value);
  return to_java(env, b, sizeof b);
}

JNIEXPORT jbyteArray JNICALL
Java_com_pribeza_ballisticsarc_RazorUtil_buildSolutionPacket(JNIEnv *env, jclass util,
    jint profileId, jint dropUnits, jdouble elevation, jdouble windage, jdouble timeSec, jdouble velocityFps)
{
  uint8_t b[20] = {0x19, 4, (uint8_t) profileId, (uint8_t) dropUnits};
  put_le_float(b + 4, elevation);
  put_le_float(b + 8, windage);
  put_le_float(b + 12, timeSec);
  put_le_float(b + 16, velocityFps);
  return to_java(env, b, sizeof b);
}
