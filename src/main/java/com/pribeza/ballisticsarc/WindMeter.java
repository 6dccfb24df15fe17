/*
 * A React Native module that relays a headset-jack wind sensor from the WeatherFlow WFSensor SDK
 * to JS. start registers a headset-plug receiver on the application context once, loads the sensor
 * config and sets this module as the value listener. resume and pause pass on the lifecycle, and
 * stop clears the listener, reports the sensor unplugged and unregisters the receiver. Headset
 * changes are forwarded to WFSensor and emitted as windMeterStateChanged booleans. Readings are
 * emitted as windMeterValueChanged maps, with direction taken from the phone compass.
 */
package com.pribeza.ballisticsarc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.weatherflow.windmeter.sensor_sdk.entities.HeadsetState;
import com.weatherflow.windmeter.sensor_sdk.sdk.AnemometerObservation;
import com.weatherflow.windmeter.sensor_sdk.sdk.HeadphonesReceiver;
import com.weatherflow.windmeter.sensor_sdk.sdk.IHeadphonesStateListener;
import com.weatherflow.windmeter.sensor_sdk.sdk.WFConfig;
import com.weatherflow.windmeter.sensor_sdk.sdk.WFSensor;

public class WindMeter extends ReactContextBaseJavaModule implements IHeadphonesStateListener, WFSensor.OnValueChangedListener {
  ReactApplicationContext mReactContext;
  BroadcastReceiver mHeadphonesReceiver;
  boolean isRegistered = false;
  Compass mCompass;

  public WindMeter(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
    mHeadphonesReceiver = new HeadphonesReceiver(this);
    mCompass = new Compass(reactContext);
  }

  @Override
  public String getName() {
    return "WindMeter";
  }

  @ReactMethod
  public void start() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      if (!isRegistered) {
        // isRegistered stops a second registration when start runs again, though the value
        // listener is reset on every call.
        mReactContext.registerReceiver(mHeadphonesReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        isRegistered = true;
      }

      WFConfig.getAnoConfig(activity);

      WFSensor connectedSensor = WFSensor.getInstance(activity);

      connectedSensor.setOnValueChangedListener(this);
    }
      
  }

  /**
   * resume and pause pass on to the sensor's lifecycle hooks and do nothing without a current
   * activity.
   */
  @ReactMethod
  public void resume() {
    Activity activity = getCurrentActivity();

    if (activity != null) {
      WFSensor connectedSensor = WFSensor.getInstance(activity);
      connectedSensor.onResume();
    }
  }

  @ReactMethod
  public void pause()
  {
    Activity activity = getCurrentActivity();

    if (activity != null) {
      WFSensor connectedSensor = WFSensor.getInstance(activity);
      connectedSensor.onPause();
    }
  }

  @ReactMethod
  public void stop() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      WFSensor connectedSensor = WFSensor.getInstance(activity);
      connectedSensor.setOnValueChangedListener(null);
    }

    // Report the meter as unplugged
    HeadsetState headsetState = new HeadsetState();
    headsetState.setPluggedIn(false);
    // Going through onHeadphonesStateChanged also forwards the unplugged state to WFSensor and
    // emits false to JS.
    onHeadphonesStateChanged(headsetState);

    if (isRegistered) {
      // Registered on the app context, so it is unregistered even without an activity.
      try{
        mReactContext.unregisterReceiver(mHeadphonesReceiver);
      }
      catch(IllegalArgumentException e){
          // receiver was not registered
      }
      isRegistered = false;
    }
  }

  @Override
  public void onHeadphonesStateChanged(HeadsetState headsetState) {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      WFSensor connectedSensor = WFSensor.getInstance(activity);

      connectedSensor.onHeadphonesStateChanged(headsetState);
    }

    // JS sees true only when a plugged headset also reports a microphone.
    boolean headPhonesIn = headsetState.isPluggedIn() && headsetState.hasMic();

    mReactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("windMeterStateChanged", headPhonesIn);
  }

  @Override
  public void onValueChanged(AnemometerObservation observation) {
    if (observation != null) {
      WritableMap map = Arguments.createMap();

      // Wind direction always comes from the phone compass here. hasWeather is false because only
      // wind speed is read from the observation.
      double windDir = mCompass.getAzim();

      map.putDouble("windSpeed", observation.getWindSpeed());

      map.putDouble("windDir", windDir);

      map.putBoolean("hasWeather", false);

      mReactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("windMeterValueChanged", map);
    }
  }

  @Override
  public void onError(String error) {
    Log.e("WindStation", "onError=" + error);
  }

}
