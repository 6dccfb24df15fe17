// Stand-in for the headset-jack anemometer SDK's headset listener (the wind meter's library).
package com.weatherflow.windmeter.sensor_sdk.sdk;

import com.weatherflow.windmeter.sensor_sdk.entities.HeadsetState;

public interface IHeadphonesStateListener {
  void onHeadphonesStateChanged(HeadsetState headsetState);
}
