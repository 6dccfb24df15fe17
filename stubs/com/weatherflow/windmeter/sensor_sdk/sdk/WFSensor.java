// Stand-in for the headset-jack anemometer SDK's sensor (the wind meter's library), which no
// registry here serves. The sensor measures only while a plug with a microphone line is in the
// jack (as onHeadphonesStateChanged tells it) and it is not paused; its way in, observe, is a
// wind speed the anemometer would measure, handed to the listener only then. Nothing is reported
// until the way in is driven.
package com.weatherflow.windmeter.sensor_sdk.sdk;

import android.content.Context;

import com.weatherflow.windmeter.sensor_sdk.entities.HeadsetState;

public class WFSensor {
  public interface OnValueChangedListener {
    void onValueChanged(AnemometerObservation observation);

    void onError(String error);
  }

  private static WFSensor sInstance;

  private OnValueChangedListener mListener;
  private boolean mPaused;
  private boolean mPlugged;

  private WFSensor() {}

  public static synchronized WFSensor getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new WFSensor();
    }
    return sInstance;
  }

  public void setOnValueChangedListener(OnValueChangedListener listener) {
    mListener = listener;
  }

  public void onResume() {
    mPaused = false;
  }

  public void onPause() {
    mPaused = true;
  }

  public void onHeadphonesStateChanged(HeadsetState headsetState) {
    mPlugged = headsetState.isPluggedIn() && headsetState.hasMic();
  }

  // ---- way in: what the anemometer would measure ----

  /** The anemometer measures a wind speed; returns whether the listener got it. */
  public boolean observe(double windSpeed) {
    if (mPaused || !mPlugged || mListener == null) {
      return false;
    }
    mListener.onValueChanged(new AnemometerObservation(windSpeed));
    return true;
  }

  /** Forgets the sensor (nothing plugged, not paused, no listener). */
  public static synchronized void reset() {
    sInstance = null;
    WFConfig.reset();
  }
}
