package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Anemometer;
import standin.PhoneSensors;

@RunWith(RobolectricTestRunner.class)
public class WindMeterTest {
  ReactHost host;
  WindMeter meter;

  @Before
  public void setUp() {
    Anemometer.reset();
    host = new ReactHost();
    meter = host.module("WindMeter");
  }

  @Test
  public void pluggedMeterReportsWindWithPhoneAzimuth() {
    // Plugged in before start: the sticky broadcast reports it at registration.
    Anemometer.plug(true);
    meter.start();
    // Runs what the module posted to the main looper, so the state event is recorded before the
    // assertion.
    ReactHost.idle();
    assertEquals(Arrays.asList(true), host.events("windMeterStateChanged"));
    // A phone lying flat, gravity on z; with this field the wind direction is expected at 270
    // degrees.
    PhoneSensors.accelerometer(0, 0, 9.81f);
    PhoneSensors.magnetometer(22, 0, -40);
    assertTrue(Anemometer.observe(6.5));
    ReadableMap value = (ReadableMap) host.events("windMeterValueChanged").get(0);
    assertEquals(6.5, value.getDouble("windSpeed"), 1e-9);
    assertEquals(270, value.getDouble("windDir"), 1e-3);
    assertFalse(value.getBoolean("hasWeather"));
  }

  @Test
  public void plugWithoutMicrophoneIsNoMeter() {
    meter.start();
    Anemometer.plug(false);
    ReactHost.idle();
    // A plug without a microphone line counts as no meter.
    assertEquals(Arrays.asList(false), host.events("windMeterStateChanged"));
    assertFalse(Anemometer.observe(6.5));
  }

  @Test
  public void pauseAndResumeReachTheSensor() {
    meter.start();
    Anemometer.plug(true);
    ReactHost.idle();
    meter.pause();
    // While paused, readings do not get through.
    assertFalse(Anemometer.observe(3));
    meter.resume();
    assertTrue(Anemometer.observe(3));
  }

  @Test
  public void stopReportsUnpluggedAndUnregisters() {
    meter.start();
    Anemometer.plug(true);
    ReactHost.idle();
    meter.stop();
    assertEquals(Arrays.asList(true, false), host.events("windMeterStateChanged"));
    assertFalse(Anemometer.observe(3));
    Anemometer.plug(true);
    ReactHost.idle();
    // After stop, a new plug adds no third state event.
    assertEquals(2, host.events("windMeterStateChanged").size());
  }
}
