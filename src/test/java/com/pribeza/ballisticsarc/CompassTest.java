/*
 * Tests Compass by feeding readings through PhoneSensors and reading getMagneticAzimuth in degrees
 * and getPitch in radians from ReactHost.Call values; both read 0 until each sensor has reported
 * once.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PhoneSensors;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
  private static double azimuth(Compass compass) {
    ReactHost.Call call = new ReactHost.Call();
    compass.getMagneticAzimuth(call);
    return ((Number) call.value).doubleValue();
  }

  private static double pitch(Compass compass) {
    ReactHost.Call call = new ReactHost.Call();
    compass.getPitch(call);
    return ((Number) call.value).doubleValue();
  }

  @Test
  public void azimuthInDegreesAndPitchInRadiansOnceBothSensorsReport() {
    Compass compass = new ReactHost().module("Compass");
    // Tilted 30 degrees nose-up; not read until the magnetometer reports too.
    PhoneSensors.accelerometer(0, 4.905f, 8.496f);
    assertEquals(0, azimuth(compass), 0);
    assertEquals(0, pitch(compass), 0);

    PhoneSensors.magnetometer(0, 22, -40);
    assertEquals(0, azimuth(compass), 1e-3);
    // Gravity parts of 4.905 and 8.496 are 9.81 times sin and cos of 30 degrees, so pitch is
    // -pi/6; the field along y gives azimuth 0.
    assertEquals(-Math.PI / 6, pitch(compass), 1e-3);

    // Negative headings wrap into 0..360: heading west (-90) reads 270.
    PhoneSensors.accelerometer(0, 0, 9.81f);
    PhoneSensors.magnetometer(22, 0, -40);
    assertEquals(270, azimuth(compass), 1e-3);
    PhoneSensors.magnetometer(-22, 22, -40);
    // Flat phone: a field of (-22, 22) has equal parts and reads 45.
    assertEquals(45, azimuth(compass), 1e-3);
  }
}
