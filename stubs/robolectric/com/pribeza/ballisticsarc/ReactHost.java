// Stand-in, not product code: does React Native's part in starting this package and no more.
// React Native's JS engine and JNI bridge cannot run here, so this host builds a
// ReactApplicationContext that records every event a module emits through RCTDeviceEventEmitter,
// creates the modules only through NativePackage.createNativeModules, as React Native does, gives
// them a current Activity, and hands host resume, pause and destroy, activity results and new
// intents to the listeners as React Native hands them. Call records how a Promise settled.
package com.pribeza.ballisticsarc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactHost {
  /** One event a module emitted: its name and payload. */
  public static class Event {
    public final String name;
    public final Object data;

    Event(String name, Object data) {
      this.name = name;
      this.data = data;
    }

    @Override
    public String toString() {
      return name + " " + data;
    }
  }

  /** A Promise that records how it settled: resolved with a value, or rejected with a code. */
  public static class Call implements Promise {
    public boolean settled;
    public boolean resolved;
    public Object value;
    public String code;
    public String message;
    public Throwable error;

    @Override public void resolve(Object value) { settle(true, value, null, null, null); }
    @Override public void reject(String code, String message) { settle(false, null, code, message, null); }
    @Override public void reject(String code, Throwable e) { settle(false, null, code, null, e); }
    @Override public void reject(String code, String message, Throwable e) { settle(false, null, code, message, e); }
    @Override public void reject(Throwable e) { settle(false, null, null, null, e); }
    @Override public void reject(Throwable e, WritableMap userInfo) { settle(false, null, null, null, e); }
    @Override public void reject(String code, WritableMap userInfo) { settle(false, null, code, null, null); }
    @Override public void reject(String code, Throwable e, WritableMap userInfo) { settle(false, null, code, null, e); }
    @Override public void reject(String code, String message, WritableMap userInfo) { settle(false, null, code, message, null); }
    @Override public void reject(String code, String message, Throwable e, WritableMap userInfo) { settle(false, null, code, message, e); }
    @Override public void reject(String message) { settle(false, null, null, message, null); }

    private synchronized void settle(boolean ok, Object value, String code, String message, Throwable e) {
      if (settled) {
        return; // as in React Native, the first settlement stands
      }
      settled = true;
      resolved = ok;
      this.value = value;
      this.code = code;
      this.message = message != null ? message : e != null ? e.getMessage() : null;
      this.error = e;
    }

    @Override
    public String toString() {
      if (!settled) {
        return "pending";
      }
      return resolved ? "resolved " + value : "rejected " + code + ": " + message;
    }
  }

  /** The app's activity: hands new intents and activity results on as React Native's activity does. */
  public static class HostActivity extends Activity {
    ReactHost mHost;

    @Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      mHost.newIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      mHost.activityResult(requestCode, resultCode, data);
    }
  }

  public final BridgeReactContext context;
  public final Activity activity;
  public final List<NativeModule> modules;
  public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

  /** Starts the package as React Native does: context, modules, then the activity resumes. */
  public ReactHost() {
    final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (eventName, data) -> events.add(new Event(eventName, data));
    context = new BridgeReactContext(RuntimeEnvironment.getApplication()) {
      @Override
      @SuppressWarnings("unchecked")
      public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) emitter;
      }
    };
    modules = new NativePackage().createNativeModules(context);
    HostActivity hostActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
    hostActivity.mHost = this;
    activity = hostActivity;
    context.onHostResume(activity);
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    for (NativeModule module : modules) {
      if (module.getName().equals(name)) {
        return (T) module;
      }
    }
    throw new IllegalArgumentException("no module " + name);
  }

  /** Payloads of the events of that name, oldest first. */
  public List<Object> events(String name) {
    List<Object> found = new ArrayList<>();
    synchronized (events) {
      for (Event event : events) {
        if (event.name.equals(name)) {
          found.add(event.data);
        }
      }
    }
    return found;
  }

  public void resume() {
    context.onHostResume(activity);
  }

  public void pause() {
    context.onHostPause();
  }

  public void destroy() {
    context.onHostDestroy();
  }

  public void activityResult(int requestCode, int resultCode, Intent data) {
    context.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void newIntent(Intent intent) {
    context.onNewIntent(activity, intent);
  }

  /** Runs what the modules posted to the main looper, and what that posts in turn. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the given time pass on the main looper, giving background threads a moment too. */
  public static void idleFor(long millis) {
    for (long t = 0; t < millis; t += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
