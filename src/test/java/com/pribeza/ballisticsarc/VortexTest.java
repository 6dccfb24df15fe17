package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BlePeripheral;
import standin.VortexDevice;

@RunWith(RobolectricTestRunner.class)
public class VortexTest {
  private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
  private static final String KEY = "000102030405060708090a0b0c0d0e0f";

  @Before
  public void setUp() {
    BlePeripheral.reset();
    org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  @Test
  public void flow() {
    ReactHost host = new ReactHost();
    Vortex vortex = host.module("Vortex");
    ReactHost.Call c = new ReactHost.Call();
    vortex.initVortexManager(KEY, "112233445566", 4660, c);
    ReactHost.Call s = new ReactHost.Call();
    vortex.start(s);
    System.out.println(c + " " + s);
    VortexDevice.appear(ADDRESS, "Fury", 6);
    vortex.startScanning();
    ReactHost.idle();
    vortex.connectDevice("AABBCCDDEE01");
    ReactHost.idleFor(2000);
    vortex.SendSubscribeMessage("AABBCCDDEE01", "chat");
    vortex.SendPublishMessage("AABBCCDDEE01", "AABBCCDDEE01/chat", "hello");
    ReactHost.idle();
    VortexDevice.publish(ADDRESS, "x/y", "from device");
    ReactHost.idle();
    for (ReactHost.Event e : host.events) {
      if (!e.name.equals("vortexLog")) System.out.println(e);
      else System.out.println("   LOG " + e);
    }
    System.out.println(VortexDevice.received(ADDRESS));
    System.out.println(VortexDevice.network(ADDRESS));
  }
}
