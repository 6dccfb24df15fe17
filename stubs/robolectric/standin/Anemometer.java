// Stand-in for the headset-jack anemometer (the wind meter device): the example's and tests' way
// in. plug and unplug send the system's ACTION_HEADSET_PLUG broadcast, sticky as Android sends it,
// so a receiver registered later gets the current state (the app's headset receiver turns it into
// a headset state); observe is a wind speed the anemometer measures, forwarded to
// the WFSensor stand-in.
package standin;

import android.content.Intent;

import com.weatherflow.windmeter.sensor_sdk.sdk.WFSensor;

import org.robolectric.RuntimeEnvironment;

public class Anemometer {
  /** A plug goes into the headset jack, with or without a microphone line. */
  public static void plug(boolean microphone) {
    send(1, microphone);
  }

  /** The plug comes out of the headset jack. */
  public static void unplug() {
    send(0, false);
  }

  /** The anemometer measures a wind speed; returns whether the app's listener got it. */
  public static boolean observe(double speed) {
    return WFSensor.getInstance(RuntimeEnvironment.getApplication()).observe(speed);
  }

  /** A fresh anemometer: nothing plugged, sensor not paused, no listener. */
  public static void reset() {
    WFSensor.reset();
  }

  private static void send(int state, boolean microphone) {
    Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
    intent.putExtra("state", state);
    intent.putExtra("name", "Headset");
    intent.putExtra("microphone", microphone ? 1 : 0);
    RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
  }
}
