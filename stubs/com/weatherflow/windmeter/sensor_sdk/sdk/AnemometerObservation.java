// Stand-in for the headset-jack anemometer SDK's observation (the wind meter's library): one wind
// speed reading.
package com.weatherflow.windmeter.sensor_sdk.sdk;

public class AnemometerObservation {
  private final double mWindSpeed;

  public AnemometerObservation(double windSpeed) {
    mWindSpeed = windSpeed;
  }

  public double getWindSpeed() {
    return mWindSpeed;
  }
}
