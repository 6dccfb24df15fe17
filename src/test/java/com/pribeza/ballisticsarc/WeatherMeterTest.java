/*
 * Checks the WeatherMeter module against a WeatherStation: state and value events from
 * observations, wind direction from the meter or from the phone's sensors, null for out-of-range
 * readings, transmit power that reaches the station only while it reports state 2, what stop
 * leaves behind, and the compass and battery queries. The first argument of start is the transmit
 * power. Each WeatherStation call delivers its data at once, so most checks run with no idle.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.PhoneSensors;
import standin.WeatherStation;

@RunWith(RobolectricTestRunner.class)
public class WeatherMeterTest {
  ReactHost host;
  WeatherMeter meter;

  @Before
  public void setUp() {
    WeatherStation.reset();
    host = new ReactHost();
    meter = host.module("WeatherMeter");
  }

  private ReadableMap lastValue() {
    List<Object> values = host.events("weatherMeterValueChanged");
    return (ReadableMap) values.get(values.size() - 1);
  }

  @Test
  public void observationGivesStateAndValuesWithMeterOrPhoneDirection() {
    meter.start(0, true);
    WeatherStation.state(2);
    assertTrue(WeatherStation.observe(4.2, 135, 21.5, 29.92, 40));
    // State 2 is reported twice by the time the first observation has been handled.
    assertEquals(Arrays.asList(2, 2), host.events("weatherMeterStateChanged"));
    ReadableMap value = lastValue();
    assertEquals(4.2, value.getDouble("windSpeed"), 1e-9);
    assertEquals(135, value.getDouble("windDir"), 1e-9);
    assertEquals(21.5, value.getDouble("temperature"), 1e-9);
    assertEquals(29.92, value.getDouble("pressure"), 1e-9);
    assertEquals(40, value.getDouble("humidity"), 1e-9);

    // Without the meter's compass the phone's azimuth is sent: heading west reads 270.
    meter.setUseCompass(false);
    PhoneSensors.accelerometer(0, 0, 9.81f);
    // Gravity along z means the phone lies flat, and a field along its x axis puts magnetic north
    // to its right.
    PhoneSensors.magnetometer(22, 0, -40);
    WeatherStation.observe(4.2, 135, 21.5, 29.92, 40);
    assertEquals(270, lastValue().getDouble("windDir"), 1e-3);
  }

  @Test
  public void outOfRangeReadingsAreNull() {
    meter.start(0, true);
    WeatherStation.state(2);
    WeatherStation.observe(1, 2, 1000, 2000, 100.5);
    ReadableMap value = lastValue();
    // 1000, 2000 and 100.5 fall outside the accepted ranges, while 999.9, 999.9 and 100 below are
    // kept.
    assertTrue(value.isNull("temperature"));
    assertTrue(value.isNull("pressure"));
    assertTrue(value.isNull("humidity"));
    WeatherStation.observe(1, 2, 999.9, 999.9, 100);
    value = lastValue();
    assertEquals(999.9, value.getDouble("temperature"), 1e-9);
    assertEquals(999.9, value.getDouble("pressure"), 1e-9);
    assertEquals(100, value.getDouble("humidity"), 1e-9);
    // Sea-level pressure in millibars is a reading like any other.
    WeatherStation.observe(1, 2, 15, 1013.25, 50);
    // 1013.25 is kept although 2000 was not, so the pressure limit lies between them.
    assertEquals(1013.25, lastValue().getDouble("pressure"), 1e-9);
  }

  @Test
  public void transmitPowerReachesStationOnlyWhileConnected() {
    // Connected before start: the requested power goes out with the next observation.
    WeatherStation.state(2);
    meter.start(5, true);
    // Nothing is sent at start; the power goes out with the first observation.
    assertNull(WeatherStation.transmitPower());
    WeatherStation.observe(1, 2, 3, 4, 5);
    assertEquals(Short.valueOf((short) 5), WeatherStation.transmitPower());

    meter.setWirelessRange(9);
    // While connected, a new range is sent at once.
    assertEquals(Short.valueOf((short) 9), WeatherStation.transmitPower());

    // Disconnected: the change waits for state 2.
    WeatherStation.state(1);
    meter.setWirelessRange(3);
    // In state 1 the station still holds 9.
    assertEquals(Short.valueOf((short) 9), WeatherStation.transmitPower());
    WeatherStation.state(2);
    assertEquals(Short.valueOf((short) 3), WeatherStation.transmitPower());
  }

  @Test
  public void stopReportsStateZeroAndEndsObservations() {
    meter.start(0, true);
    WeatherStation.state(2);
    meter.stop();
    assertEquals(Arrays.asList(2, 0), host.events("weatherMeterStateChanged"));
    // After stop, observe returns false, and the battery query answers "--".
    assertFalse(WeatherStation.observe(1, 2, 3, 4, 5));
    ReactHost.Call battery = new ReactHost.Call();
    meter.getBatteryLevel(battery);
    assertEquals("--", battery.value);
  }

  @Test
  public void compassAndBatteryAnswerFromTheStation() {
    meter.start(0, true);
    ReactHost.Call check = new ReactHost.Call();
    meter.checkCompass(check);
    // checkCompass resolves 0 or 1, depending on whether the station has a compass.
    assertEquals(0, check.value);
    WeatherStation.compass(true);
    check = new ReactHost.Call();
    meter.checkCompass(check);
    assertEquals(1, check.value);

    WeatherStation.state(2);
    meter.calibrateCompass();
    ReactHost.idle();
    // After idle the station has counted one calibration.
    assertEquals(1, WeatherStation.calibrations());

    // Connected but no level reported yet: the SDK's failure resolves "--".
    ReactHost.Call battery = new ReactHost.Call();
    meter.getBatteryLevel(battery);
    assertEquals("--", battery.value);
    WeatherStation.battery(87);
    battery = new ReactHost.Call();
    meter.getBatteryLevel(battery);
    // The level comes back as a string, 87 here.
    assertEquals("87", battery.value);
  }
}
