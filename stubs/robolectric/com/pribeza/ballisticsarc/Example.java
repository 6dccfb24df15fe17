// Example, not product code: starts the modules through the host stand-in, as React Native
// starts them, and relays the calls given on the command line (see README: ./build.sh example).
// Each step is three words: Target method 'json-array-of-args'. Target is a module's name (its
// @ReactMethod is called, with a recording Promise where it takes one), Host (a ReactHost method),
// EDopeDisplay (the E-Dope SDK as its callers use it: one display on the host's activity,
// initialized, whose listener prints each callback; an Intent argument is the card EDopeCard
// placed last, an Activity the host's, and JSON objects in a list go through the element
// class's fromJSON) or the class name of a stand-in in package standin (one of its static
// methods). After each step the main looper is idled and the promise, the stand-in's answer and
// new events printed.
package com.pribeza.ballisticsarc;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.jalsazo.edopesdk.EDopeDisplay;
import com.jalsazo.edopesdk.EDopeListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.EDopeCard;

@RunWith(RobolectricTestRunner.class)
public class Example {
  private static EDopeDisplay sDisplay;
  private static volatile boolean sSession;

  @Test
  public void relay() throws Exception {
    List<String> words = Files.readAllLines(Paths.get(System.getProperty("example.steps")), StandardCharsets.UTF_8);
    ReactHost host = new ReactHost();
    ReactHost.idle();
    int seen = print(host, 0);
    for (int i = 0; i + 2 < words.size(); i += 3) {
      String target = words.get(i);
      String name = words.get(i + 1);
      JSONArray args = new JSONArray(words.get(i + 2));
      System.out.println("> " + target + "." + name + " " + args);
      try {
        step(host, target, name, args);
      } catch (Exception e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        System.out.println("  failed: " + cause);
      }
      seen = print(host, seen);
    }
  }

  private static void step(ReactHost host, String target, String name, JSONArray args) throws Exception {
    ReactHost.Call call = new ReactHost.Call();
    Class<?> type;
    Object receiver;
    if (target.equals("Host")) {
      receiver = host;
      type = ReactHost.class;
    } else if (target.equals("EDopeDisplay")) {
      receiver = display(host);
      type = EDopeDisplay.class;
    } else {
      receiver = find(host, target);
      type = receiver != null ? receiver.getClass() : Class.forName("standin." + target);
    }
    Method method = method(type, name, args.length(), receiver);
    Class<?>[] params = method.getParameterTypes();
    Type[] generic = method.getGenericParameterTypes();
    Object[] values = new Object[params.length];
    for (int p = 0, a = 0; p < params.length; p++) {
      if (params[p] == Promise.class) values[p] = call;
      else if (params[p] == Intent.class) values[p] = EDopeCard.intent();
      else if (params[p] == Activity.class) values[p] = host.activity;
      else if (params[p] == ArrayList.class) values[p] = list((JSONArray) args.get(a++), generic[p]);
      else values[p] = convert(args.get(a++), params[p]);
    }
    Object answer = method.invoke(receiver, values);
    ReactHost.idleFor(1000);
    for (long end = System.currentTimeMillis() + 10000; sSession && System.currentTimeMillis() < end; ) {
      ReactHost.idleFor(50); // the display's card session runs until its listener hears the end
    }
    if (method.getReturnType() != void.class) {
      System.out.println("  returned " + answer);
    }
    if (params.length > 0 && params[params.length - 1] == Promise.class) {
      System.out.println("  promise " + call);
    }
  }

  private static NativeModule find(ReactHost host, String name) {
    for (NativeModule module : host.modules) {
      if (module.getName().equals(name)) {
        return module;
      }
    }
    return null;
  }

  private static Method method(Class<?> type, String name, int argCount, Object receiver) {
    for (Method m : type.getMethods()) {
      if (!m.getName().equals(name) || (receiver == null && !Modifier.isStatic(m.getModifiers()))) {
        continue;
      }
      if (receiver instanceof NativeModule && !m.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      int count = 0;
      for (Class<?> param : m.getParameterTypes()) {
        count += param == Promise.class || param == Intent.class || param == Activity.class ? 0 : 1;
      }
      if (count == argCount) {
        return m;
      }
    }
    throw new IllegalArgumentException("no method " + type.getSimpleName() + "." + name + " taking " + argCount + " arguments");
  }

  /** The SDK's display as an app makes it: on the host's activity, initialized, a listener printing. */
  private static EDopeDisplay display(ReactHost host) {
    if (sDisplay == null) {
      sDisplay = new EDopeDisplay(host.activity, new EDopeListener() {
        @Override public void onInit() { sSession = true; System.out.println("  listener onInit"); }
        @Override public void onError(String error) { sSession = false; System.out.println("  listener onError " + error); }
        @Override public void onSuccess() { sSession = false; System.out.println("  listener onSuccess"); }
        @Override public void onProgress(int progress) { System.out.println("  listener onProgress " + progress); }
        @Override public void onStartProgress(int max) { System.out.println("  listener onStartProgress " + max); }
      });
      System.out.println("  initialize " + sDisplay.initialize());
    }
    return sDisplay;
  }

  /** A list argument: JSON objects through the element class's own fromJSON, other values converted. */
  private static ArrayList<Object> list(JSONArray array, Type type) throws Exception {
    Class<?> element = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
    ArrayList<Object> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      Object item = array.get(i);
      list.add(item instanceof JSONObject ? element.getMethod("fromJSON", JSONObject.class).invoke(null, item) : convert(item, element));
    }
    return list;
  }

  private static int print(ReactHost host, int seen) {
    synchronized (host.events) {
      for (; seen < host.events.size(); seen++) {
        System.out.println("  event " + host.events.get(seen));
      }
    }
    return seen;
  }

  private static Object convert(Object json, Class<?> type) throws Exception {
    if (json == JSONObject.NULL) {
      return null;
    }
    if (type == int.class || type == Integer.class) return ((Number) json).intValue();
    if (type == long.class || type == Long.class) return ((Number) json).longValue();
    if (type == double.class || type == Double.class) return ((Number) json).doubleValue();
    if (type == float.class || type == Float.class) return ((Number) json).floatValue();
    if (type == byte.class || type == Byte.class) return ((Number) json).byteValue();
    if (type == boolean.class || type == Boolean.class) return (Boolean) json;
    if (type == String.class) return json.toString();
    if (type == byte[].class || type == double[].class || type == String[].class) {
      JSONArray array = (JSONArray) json;
      Object out = java.lang.reflect.Array.newInstance(type.getComponentType(), array.length());
      for (int i = 0; i < array.length(); i++) {
        java.lang.reflect.Array.set(out, i, convert(array.get(i), type.getComponentType()));
      }
      return out;
    }
    return js(json);
  }

  /** A JSON value as React Native hands it to Java: maps and arrays as ReadableMap/ReadableArray. */
  private static Object js(Object json) throws Exception {
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      JavaOnlyMap map = new JavaOnlyMap();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = js(object.get(key));
        if (value == null) map.putNull(key);
        else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
        else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
        else if (value instanceof String) map.putString(key, (String) value);
        else if (value instanceof ReadableMap) map.putMap(key, (ReadableMap) value);
        else map.putArray(key, (ReadableArray) value);
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      JavaOnlyArray list = new JavaOnlyArray();
      for (int i = 0; i < array.length(); i++) {
        Object value = js(array.get(i));
        if (value == null) list.pushNull();
        else if (value instanceof Boolean) list.pushBoolean((Boolean) value);
        else if (value instanceof Number) list.pushDouble(((Number) value).doubleValue());
        else if (value instanceof String) list.pushString((String) value);
        else if (value instanceof ReadableMap) list.pushMap((ReadableMap) value);
        else list.pushArray((ReadableArray) value);
      }
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }
}
