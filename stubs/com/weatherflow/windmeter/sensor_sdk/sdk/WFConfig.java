// Stand-in for the headset-jack anemometer SDK's configuration (the wind meter's library): the
// one configuration of the anemometer for the application.
package com.weatherflow.windmeter.sensor_sdk.sdk;

import android.content.Context;

public class WFConfig {
  private static WFConfig sAnoConfig;

  private final Context mContext;

  private WFConfig(Context context) {
    mContext = context;
  }

  public static synchronized WFConfig getAnoConfig(Context context) {
    if (sAnoConfig == null) {
      sAnoConfig = new WFConfig(context.getApplicationContext());
    }
    return sAnoConfig;
  }

  static synchronized void reset() {
    sAnoConfig = null;
  }
}
