// Stand-in for the weather station SDK (the wireless weather meter's library), which no registry
// here serves. It keeps what the station would report: its connection state, its battery level
// and whether it has a compass, each set through its way in (state, observe, battery, compass),
// and hands states and observations to the registered listener while the device listener runs.
// Nothing is reported until the way in is driven.
package com.weatherflow.weatherstationsdk;

import android.content.Context;

import com.weatherflow.weatherstationsdk.model.WeatherStationObservation;

public class WeatherStationSDK {
  /** State the station reports once its radio link is up. */
  public static final int STATE_CONNECTED = 2;

  public interface OnValueChangedListener {
    void onValueChanged(WeatherStationObservation observation);

    void onStateChanged(int state);

    void onError(String error);
  }

  private static WeatherStationSDK sInstance;

  private static int sState;
  private static boolean sCompass;
  private static Short sBatteryLevel;

  private OnValueChangedListener mListener;
  private boolean mListening;
  private Short mTransmitPower;
  private int mCalibrations;

  private WeatherStationSDK() {}

  public static synchronized WeatherStationSDK getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new WeatherStationSDK();
    }
    return sInstance;
  }

  public void setOnValueChangedListener(OnValueChangedListener listener) {
    mListener = listener;
  }

  public void startDeviceListener() {
    mListening = true;
  }

  /** Stops listening; the link to the station is dropped with it. */
  public void stopDeviceListener() {
    mListening = false;
    sState = 0;
  }

  public static boolean isConnected() {
    return sState == STATE_CONNECTED;
  }

  /** Reaches the station only over a live link. */
  public void setTransmitPower(short power) {
    if (isConnected()) {
      mTransmitPower = power;
    }
  }

  public static boolean isCompassAvailable() {
    return sCompass;
  }

  /** Reaches the station only over a live link, and only a station with a compass calibrates. */
  public void startCompassCalibration() {
    if (isConnected() && sCompass) {
      mCalibrations++;
    }
  }

  public short getBatteryLevel() {
    if (!isConnected() || sBatteryLevel == null) {
      throw new IllegalStateException("station has reported no battery level");
    }
    return sBatteryLevel;
  }

  // ---- way in: what the station would report ----

  /** The station's connection state changes (2 = connected); the listener hears it while listening. */
  public void state(int state) {
    sState = state;
    if (mListening && mListener != null) {
      mListener.onStateChanged(state);
    }
  }

  /** The station sends an observation; delivered only while listening and connected. */
  public boolean observe(double windSpeedMps, double windDirectionMagnetic, double airTemperature,
      double airPressure, double relativeHumidity) {
    if (!mListening || mListener == null || !isConnected()) {
      return false;
    }
    mListener.onValueChanged(new WeatherStationObservation(windSpeedMps, windDirectionMagnetic,
        airTemperature, airPressure, relativeHumidity));
    return true;
  }

  /** The station reports its battery level. */
  public void battery(short level) {
    sBatteryLevel = level;
  }

  /** The station reports whether it carries a compass. */
  public void compass(boolean available) {
    sCompass = available;
  }

  /** The transmit power the station was last set to, or null if never set. */
  public Short transmitPower() {
    return mTransmitPower;
  }

  /** How many compass calibrations the station was asked to start. */
  public int calibrations() {
    return mCalibrations;
  }

  /** Forgets the station (a fresh device, no listener). */
  public static synchronized void reset() {
    sInstance = null;
    sState = 0;
    sCompass = false;
    sBatteryLevel = null;
  }
}
