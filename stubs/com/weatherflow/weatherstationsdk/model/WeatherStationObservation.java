// Stand-in for the weather station SDK's observation (the wireless weather meter's library):
// one reading of wind, temperature, pressure and humidity as the station sends it.
package com.weatherflow.weatherstationsdk.model;

public class WeatherStationObservation {
  private final double mWindSpeedMps;
  private final double mWindDirectionDegreesMagnetic;
  private final double mAirTemperature;
  private final double mAirPressure;
  private final double mRelativeHumidity;

  public WeatherStationObservation(double windSpeedMps, double windDirectionDegreesMagnetic,
      double airTemperature, double airPressure, double relativeHumidity) {
    mWindSpeedMps = windSpeedMps;
    mWindDirectionDegreesMagnetic = windDirectionDegreesMagnetic;
    mAirTemperature = airTemperature;
    mAirPressure = airPressure;
    mRelativeHumidity = relativeHumidity;
  }

  public double getWindSpeedMps() {
    return mWindSpeedMps;
  }

  public double getWindDirectionDegreesMagnetic() {
    return mWindDirectionDegreesMagnetic;
  }

  public double getAirTemperature() {
    return mAirTemperature;
  }

  public double getAirPressure() {
    return mAirPressure;
  }

  public double getRelativeHumidity() {
    return mRelativeHumidity;
  }
}
