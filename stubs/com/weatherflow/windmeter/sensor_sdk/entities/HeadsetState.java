// Stand-in for the headset-jack anemometer SDK's headset state (the wind meter's library):
// whether a plug is in the jack and whether it carries a microphone line.
package com.weatherflow.windmeter.sensor_sdk.entities;

public class HeadsetState {
  private boolean mPluggedIn;
  private boolean mHasMic;

  public boolean isPluggedIn() {
    return mPluggedIn;
  }

  public void setPluggedIn(boolean pluggedIn) {
    mPluggedIn = pluggedIn;
  }

  public boolean hasMic() {
    return mHasMic;
  }

  public void setHasMic(boolean hasMic) {
    mHasMic = hasMic;
  }
}
