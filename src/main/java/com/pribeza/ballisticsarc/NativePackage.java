/*
 * Registers the app's native modules with React Native. createViewManagers contributes no views.
 * createNativeModules builds a new instance of every module for the given context.
 */
package com.pribeza.ballisticsarc;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class NativePackage implements ReactPackage
{
  public NativePackage() {}

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Every call constructs fresh instances. Building Lifecycle subscribes it to host events, and
    // the first NativeBallistics1219 triggers its native library load.
    List<NativeModule> modules = new ArrayList<>();

    modules.add(new NativeBallistics1219(reactContext));
    modules.add(new WeatherMeter(reactContext));
    modules.add(new WindMeter(reactContext));
    modules.add(new Compass(reactContext));
    modules.add(new Lifecycle(reactContext));
    modules.add(new Filesystem(reactContext));
    modules.add(new BillingModule(reactContext));
    modules.add(new KestrelLink(reactContext));
    modules.add(new EDopeWriter(reactContext));
    modules.add(new Razor(reactContext));
    modules.add(new WeatherMeterRazor(reactContext));
    modules.add(new Vortex(reactContext));
    modules.add(new AppUpdate(reactContext));
    modules.add(new BluetoothHelper(reactContext));
    
    return modules;
  }
}
