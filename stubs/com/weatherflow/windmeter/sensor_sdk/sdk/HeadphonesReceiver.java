// Stand-in for the headset-jack anemometer SDK's headset receiver (the wind meter's library):
// turns an ACTION_HEADSET_PLUG broadcast's "state" and "microphone" extras into a HeadsetState
// for its listener.
package com.weatherflow.windmeter.sensor_sdk.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weatherflow.windmeter.sensor_sdk.entities.HeadsetState;

public class HeadphonesReceiver extends BroadcastReceiver {
  private final IHeadphonesStateListener mListener;

  public HeadphonesReceiver(IHeadphonesStateListener listener) {
    mListener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
      return;
    }
    HeadsetState headsetState = new HeadsetState();
    headsetState.setPluggedIn(intent.getIntExtra("state", 0) == 1);
    headsetState.setHasMic(intent.getIntExtra("microphone", 0) == 1);
    mListener.onHeadphonesStateChanged(headsetState);
  }
}
