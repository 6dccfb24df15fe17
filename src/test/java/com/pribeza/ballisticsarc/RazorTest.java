package com.pribeza.ballisticsarc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BlePeripheral;
import standin.RangeFinder;

@RunWith(RobolectricTestRunner.class)
public class RazorTest {
  private static final String ADDRESS = "AA:BB:CC:DD:EE:06";

  @Before
  public void setUp() {
    BlePeripheral.reset();
    standin.PermissionDialog.grant(new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"});
  }

  @Test
  public void explore() {
    ReactHost host = new ReactHost();
    Razor razor = host.module("Razor");
    RangeFinder.appear(ADDRESS, "LRF-1");
    ReactHost.Call c = new ReactHost.Call();
    razor.start(c);
    ReactHost.idle();
    System.out.println("start " + c + " " + host.events);
    c = new ReactHost.Call();
    razor.connect(ADDRESS, c);
    ReactHost.idle();
    System.out.println("connect " + c + " " + host.events);
    RangeFinder.units(ADDRESS, 2, 2, 5, 2);
    RangeFinder.distance(ADDRESS, 500.0, -3.5, 271.2);
    RangeFinder.hiAccDistance(ADDRESS, 500.0, null, 271.2);
    RangeFinder.enviro(ADDRESS, 70.0, 29.92, 45.0, 10.0, 90.0);
    ReactHost.idle();
    System.out.println("readings " + host.events);
    System.out.println(RangeFinder.written(ADDRESS));
  }
}
