/*
 * Forwards Android host lifecycle changes to JavaScript as device events. The constructor
 * registers this module with the React context as a lifecycle listener. Each callback then emits a
 * named event through the device event emitter, with a null payload.
 */
package com.pribeza.ballisticsarc;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class Lifecycle extends ReactContextBaseJavaModule implements LifecycleEventListener
{
  ReactApplicationContext mReactContext;
  
  public Lifecycle(ReactApplicationContext reactContext)
  {
    super(reactContext);
    mReactContext = reactContext;
    // Without this registration none of the three callbacks below would ever be invoked.
    reactContext.addLifecycleEventListener(this);
  }

  @Override
  public String getName()
  {
      // JavaScript reaches this module under this exact name.
      return "Lifecycle";
  }

  @Override
  public void onHostPause()
  {
    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onPause", null);
  }

  @Override
  public void onHostResume()
  {
    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onResume", null);
  }

  @Override
  public void onHostDestroy()
  {
    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onDestroy", null);
  }
}
