/*
 * Checks that host lifecycle calls reach JavaScript as events in order. Creating the ReactHost
 * already emits one onResume, so pause, resume and destroy follow it as onPause, onResume and
 * onDestroy.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
  @Test
  public void hostResumePauseAndDestroyReachJs() {
    ReactHost host = new ReactHost();
    host.pause();
    host.resume();
    host.destroy();
    List<String> names = new ArrayList<>();
    for (ReactHost.Event event : host.events) {
      if (event.name.startsWith("on")) {
        names.add(event.name);
      }
    }
    assertEquals(List.of("onResume", "onPause", "onResume", "onDestroy"), names);
  }
}
