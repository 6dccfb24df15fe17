// Stand-in for the wireless weather station (the weather meter device): the example's and tests'
// way in to the station SDK stand-in. Each method is what the station would report, forwarded to
// WeatherStationSDK, or reads back what the app set on the station.
package standin;

import com.weatherflow.weatherstationsdk.WeatherStationSDK;

import org.robolectric.RuntimeEnvironment;

public class WeatherStation {
  private static WeatherStationSDK sdk() {
    return WeatherStationSDK.getInstance(RuntimeEnvironment.getApplication());
  }

  /** The station sends an observation; returns whether the app's listener got it. */
  public static boolean observe(double windSpeed, double windDir, double temperature, double pressure, double humidity) {
    return sdk().observe(windSpeed, windDir, temperature, pressure, humidity);
  }

  /** The station's connection state changes (2 = connected). */
  public static void state(int state) {
    sdk().state(state);
  }

  /** The station reports its battery level. */
  public static void battery(int level) {
    sdk().battery((short) level);
  }

  /** The station reports whether it has a compass. */
  public static void compass(boolean available) {
    sdk().compass(available);
  }

  /** The transmit power the app last set on the station (null if never). */
  public static Short transmitPower() {
    return sdk().transmitPower();
  }

  /** How many compass calibrations the app started on the station. */
  public static int calibrations() {
    return sdk().calibrations();
  }

  /** A fresh station: disconnected, no compass, no battery reading. */
  public static void reset() {
    WeatherStationSDK.reset();
  }
}
