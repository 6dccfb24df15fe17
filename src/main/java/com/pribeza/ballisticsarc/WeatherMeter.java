/*
 * A React Native module that relays a WeatherStationSDK device listener to JS events. start
 * registers the module as the SDK listener once, and stop removes it and emits state 0. The
 * requested transmit power is kept apart from the last power actually sent. Whenever the two
 * differ, the next observation or state-2 callback applies the requested power if the device is
 * connected. Each observation becomes a weatherMeterValueChanged map, with out-of-range readings
 * set to null, preceded by a state-2 event. Wind direction comes from the device or from the phone
 * Compass, depending on mUseCompass.
 */
package com.pribeza.ballisticsarc;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.weatherflow.weatherstationsdk.WeatherStationSDK;
import com.weatherflow.weatherstationsdk.model.WeatherStationObservation;

public class WeatherMeter extends ReactContextBaseJavaModule implements WeatherStationSDK.OnValueChangedListener {

  /**
   * Prevents registering the listener twice; start sets it and stop clears it.
   */
  boolean isListener = false;
  ReactApplicationContext mReactContext;
  /**
   * mTransmitPower is the requested power and mLastTransmitPower the last one sent to a connected
   * device. Both start at 0, and whenever they differ the callbacks retry sending.
   */
  short mTransmitPower;
  short mLastTransmitPower;
  boolean mUseCompass;
  Compass mCompass;
  boolean hasWeather;

  public WeatherMeter(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
    mCompass = new Compass(reactContext);
  }

  @Override
  public String getName() {
    return "WeatherMeter";
  }

  @ReactMethod
  public void start(int transmitPower, boolean useCompass) {
    // The power is only recorded here. It reaches the device later, once a connected callback sees
    // it differs from mLastTransmitPower. Values outside short range wrap on the cast.
    mTransmitPower = (short) transmitPower;
    mUseCompass = useCompass;
    Activity activity = getCurrentActivity();
    if (activity != null) {
      WeatherStationSDK weatherStationSDK = WeatherStationSDK.getInstance(activity);

      if (!isListener && weatherStationSDK != null) {
        weatherStationSDK.setOnValueChangedListener(this);
        weatherStationSDK.startDeviceListener();
        isListener = true;
      }
    }
  }

  @ReactMethod
  public void stop() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      WeatherStationSDK weatherStationSDK = WeatherStationSDK.getInstance(activity);
      // State 0 is emitted only when a listener was actually removed, so repeated stops stay
      // silent.
      if (isListener && weatherStationSDK != null) {
        weatherStationSDK.stopDeviceListener();
        weatherStationSDK.setOnValueChangedListener(null);
        isListener = false;
        mReactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("weatherMeterStateChanged", 0);
      }
    }
  }

  @ReactMethod
  public void setWirelessRange(int range) {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      mTransmitPower = (short) range;
      WeatherStationSDK weatherStationSDK = WeatherStationSDK.getInstance(activity);
      // When the device is not connected, the new value stays pending and is applied by
      // onValueChanged or onStateChanged.
      if (weatherStationSDK != null && WeatherStationSDK.isConnected()) {
        weatherStationSDK.setTransmitPower(mTransmitPower);
        mLastTransmitPower = mTransmitPower;
      }
    }
  }

  @ReactMethod
  public void setUseCompass(boolean use) {
    mUseCompass = use;
  }

  @ReactMethod
  public void checkCompass(Promise promise) {
    if (WeatherStationSDK.isCompassAvailable()) {
      // Resolves 1 or 0 rather than a boolean.
      promise.resolve(1);
    } else {
      promise.resolve(0);
    }
  }

  @ReactMethod
  public void calibrateCompass() {
    final Activity act = getCurrentActivity();
    if (act != null) {
      // The SDK call is posted to the UI thread, and compass availability is checked again there.
      act.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              if (WeatherStationSDK.isCompassAvailable()) {
                WeatherStationSDK.getInstance(act).startCompassCalibration();
              }
            }
          });
    }
  }

  @ReactMethod
  public void getBatteryLevel(Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity != null && WeatherStationSDK.isConnected()) {
      try {
        WeatherStationSDK weatherStationSDK = WeatherStationSDK.getInstance(activity);
        // Resolves a string and never rejects: "--" covers no activity, no connection and any SDK
        // exception.
        promise.resolve(Short.toString(weatherStationSDK.getBatteryLevel()));
      } catch (Exception ex) {
        promise.resolve("--");
      }
    } else {
      promise.resolve("--");
    }
  }

  @Override
  public void onValueChanged(WeatherStationObservation observation) {
    if (observation != null) {

      // Apply a pending transmit power change
      if (mLastTransmitPower != mTransmitPower) {
        Activity activity = getCurrentActivity();
        if (activity != null) {

          WeatherStationSDK weatherStationSDK = WeatherStationSDK.getInstance(activity);

          if (weatherStationSDK != null && WeatherStationSDK.isConnected()) {
            weatherStationSDK.setTransmitPower(mTransmitPower);
            mLastTransmitPower = mTransmitPower;
          }
        }
      }

      WritableMap map = Arguments.createMap();

      double windSpeed = observation.getWindSpeedMps();
      double windDir = observation.getWindDirectionDegreesMagnetic();
      double temperature = observation.getAirTemperature();
      double pressure = observation.getAirPressure();
      double humidity = observation.getRelativeHumidity();

      map.putDouble("windSpeed", windSpeed);

      // When mUseCompass is true, the device's magnetic wind direction is used; otherwise the
      // phone Compass azimuth replaces it.
      if (mUseCompass) map.putDouble("windDir", windDir);
      else map.putDouble("windDir", mCompass.getAzim());

      // Temperature readings of 1000 or more, pressure readings of 2000 or more, and humidity
      // above 100, are sent as null.
      if (temperature < 1000.0) map.putDouble("temperature", temperature);
      else map.putNull("temperature");

      if (pressure < 2000.0) map.putDouble("pressure", pressure);
      else map.putNull("pressure");

      if (humidity <= 100.0) map.putDouble("humidity", humidity);
      else map.putNull("humidity");

      // A state-2 event goes out before every value event.
      mReactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("weatherMeterStateChanged", 2);

      mReactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("weatherMeterValueChanged", map);
    }
  }

  @Override
  public void onStateChanged(int state) {
    try {
      // Only state 2 triggers the pending transmit power update. Every state is then forwarded to
      // JS, and any exception is logged instead of thrown back into the SDK.
      if (state == 2 && mLastTransmitPower != mTransmitPower) {
        Activity activity = getCurrentActivity();
        if (activity != null) {

          WeatherStationSDK weatherStationSDK = WeatherStationSDK.getInstance(activity);

          if (weatherStationSDK != null && WeatherStationSDK.isConnected()) {
            weatherStationSDK.setTransmitPower(mTransmitPower);
            mLastTransmitPower = mTransmitPower;
          }
        }
      }
      mReactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("weatherMeterStateChanged", state);
    } catch (Exception e) {
      Log.e("ReactNativeJS", "Error onStateChanged " + e);
    }
  }

  @Override
  public void onError(String error) {
    Log.e("WeatherStation", "onError=" + error);
  }
}
