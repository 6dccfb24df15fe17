// Stand-in for the phone's accelerometer and magnetometer: sends one reading of either sensor to
// the registered SensorEventListeners through Robolectric's SensorManager shadow, as the system
// would deliver it (a fresh SensorEvent of that sensor's type with the given x, y, z).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class PhoneSensors {
  /** The accelerometer reads x, y, z in m/s² (gravity: flat on a table is 0, 0, 9.81). */
  public static void accelerometer(float x, float y, float z) {
    send(Sensor.TYPE_ACCELEROMETER, x, y, z);
  }

  /** The magnetometer reads x, y, z in µT. */
  public static void magnetometer(float x, float y, float z) {
    send(Sensor.TYPE_MAGNETIC_FIELD, x, y, z);
  }

  private static void send(int type, float x, float y, float z) {
    SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(manager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(new float[] {x, y, z}).build());
  }
}
