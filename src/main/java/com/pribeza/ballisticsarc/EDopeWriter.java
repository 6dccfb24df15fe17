/*
 * Writes a stage's target table to a card through EDopeDisplay over NFC, and reports the outcome
 * to JavaScript as device events. startListening must run first. It formats every target into
 * fixed-width text columns, creates and initializes EDopeDisplay unless one is already ready, and
 * enables foreground dispatch so that a tapped card arrives through onNewIntent. onNewIntent
 * builds one line per target and sends the lines, and mIsBusy stays set until onSuccess or onError
 * clears it. Host pause and resume switch foreground dispatch off and on whenever initialization
 * has succeeded.
 */
package com.pribeza.ballisticsarc;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jalsazo.edopesdk.EDopeDisplay;
import com.jalsazo.edopesdk.EDopeListener;

import java.util.ArrayList;
import java.util.Locale;

public class EDopeWriter extends ReactContextBaseJavaModule implements EDopeListener, ActivityEventListener, LifecycleEventListener {

  private ArrayList<CompTarget> mTargets;
  private String mStageName;
  private EDopeDisplay mEDope;
  private boolean mIsBusy;
  private Boolean mIsLandscape;
  /**
   * Chooses the columns of each line in onNewIntent: 0 uses the name, 1 uses the distance and 2
   * uses the second windage.
   */
  private int mDataDisplay;
  private static final String EVENT_INIT = "edopeInit";
  private static final String EVENT_COMPLETE = "edopeComplete";
  private static final String EVENT_ERROR = "edopeError";
  /**
   * Holds the result of EDopeDisplay.initialize, or -1 before startListening first runs; every use
   * of foreground dispatch checks it.
   */
  private int mStatus = -1;
  public EDopeWriter(ReactApplicationContext reactContext) {
    super(reactContext);
    getReactApplicationContext().addLifecycleEventListener(this);
    getReactApplicationContext().addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return "EDopeWriter";
  }

  @ReactMethod
  public void startListening(String stageName, ReadableArray targets,
		  int decimalMode, Boolean displayFeet, int dataDisplay, Boolean isLandscape) {
  
	mStageName = stageName;
    mIsLandscape = isLandscape;
	mDataDisplay = dataDisplay;
    // With feet the distance keeps one decimal, and otherwise it rounds to a whole number; for
    // example, 312.46 gives 312.5 or 312.
    String distanceFormat = displayFeet ? "%.1f" : "%.0f";
    // The elevation column is one direction letter plus the number. decimalMode 2 uses %6.2f for a
    // width of 7, and any other mode uses %5.1f, which gives a width of 6 when decimalMode is 1.
    int elevationLength = decimalMode + 5;
    String elevationFormat = decimalMode == 2 ? "%s%6.2f" : "%s%5.1f";;
    double elevationZero = decimalMode == 2 ? .005 : .05;

    mTargets = new ArrayList<CompTarget>();
	for (int i = 0, size = targets.size(); i < size; i++) {
	  ReadableMap target = targets.getMap(i);
	  CompTarget t = new CompTarget();
	  String tempName = "";
	  if(target.hasKey("name")) {
	    tempName = target.getString("name");
	    if (tempName.length() >= 5)
	      tempName = tempName.substring(0, 5);
      }
      // Names are cut to 5 characters and padded on the right to 5, so Target1 becomes Targe and
      // T1 becomes T1 followed by three spaces.
      tempName = String.format("%1$-5s", tempName);
	  String tempDistance = "";
	  String tempElevation = "";
	  String tempWindage = "";
	  String tempWindage2 = "";

      if (target.hasKey("distance")) {
        double d = target.getDouble("distance");
        tempDistance = String.format(Locale.US, distanceFormat, d);
      }
      // The distance is left-aligned in 5 columns, and a missing distance gives 5 spaces.
      tempDistance = String.format("%1$-5s", tempDistance);

      if (target.hasKey("elevation")) {
        Double e = target.getDouble("elevation");
	    // Values within ±elevationZero get no letter, since they print as zero. Negative means D
	    // and positive means U.
	    String s = e < -elevationZero ? "D" : e > elevationZero ? "U" : "";
	    tempElevation = String.format(Locale.US, elevationFormat, s, Math.abs(e));
	  }
	  // Right-aligns the elevation to the column width; for example, decimalMode 1 with -3.46
	  // gives D, two spaces and 3.5.
	  tempElevation = String.format("%" + elevationLength + "s", tempElevation);

      if (target.hasKey("windage")) {
		Double w = target.getDouble("windage");
		// Windage beyond ±0.05 gets R when positive and L when negative; -1.26 formats as L 1.3,
		// which fills the 5 columns.
		String s = w > .05 ? "R" : w < -.05 ? "L" : "";
		tempWindage = String.format(Locale.US, "%s%4.1f", s, Math.abs(w));
	  }
	  tempWindage = String.format("%5s", tempWindage);

      if (target.hasKey("windage2")) {
        Double w2 = target.getDouble("windage2");
        String s2 = w2 > .05 ? "R" : w2 < -.05 ? "L" : "";
        tempWindage2 = String.format(Locale.US,"%s%4.1f", s2, Math.abs(w2));
      }
      tempWindage2 = String.format("%5s", tempWindage2);
	  t.name = tempName;
	  t.distance = tempDistance;
	  t.elevation = tempElevation;
	  t.windage = tempWindage;
	  t.windage2 = tempWindage2;
	  mTargets.add(t);
	}
    // An EDopeDisplay whose status is OK is reused across calls. Any other status, including the
    // starting -1, creates a new instance and tries initialize again.
    if(mStatus != EDopeDisplay.INIT_NFC_OK) {
      mEDope = new EDopeDisplay(getCurrentActivity(), this);
      mStatus = mEDope.initialize();
    }
    if (mStatus == EDopeDisplay.INIT_NFC_OK) {
      mEDope.enableForegroundDispatch(getCurrentActivity());
    }
    else if (mStatus == EDopeDisplay.INIT_NFC_NOTFOUND) {
      emitError("Phone does not have NFC");
    }
    else if (mStatus == EDopeDisplay.INIT_NFC_DISABLED) {
      emitError("NFC not enabled, please enable NFC in phone settings");
    }
    else if (mStatus == EDopeDisplay.INIT_NFC_ERROR) {
      emitError("Unexpected error when initializing NFC");
    }
  }
  /**
   * Emits the message as an edopeError device event, with the text as its payload.
   */
  private void emitError(String error) {
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVENT_ERROR, error);
  }
  /**
   * Stops foreground dispatch while the activity is paused, and onHostResume turns it back on.
   * Both steps are skipped when initialization has not succeeded or no activity is current.
   */
  @Override
  public void onHostPause() {
    Activity a = getCurrentActivity();
    if (mStatus == EDopeDisplay.INIT_NFC_OK && a != null) {
      mEDope.disableForegroundDispatch(a);
    }
  }
  @Override
  public void onHostResume() {
    Activity a = getCurrentActivity();
    if (mStatus == EDopeDisplay.INIT_NFC_OK && a != null) {
      mEDope.enableForegroundDispatch(a);
    }
  }
  @Override
  public void onHostDestroy() {
  }
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }
  @Override
  public void onNewIntent(Intent intent) {
    try {
      // mEDope is only created in startListening after mTargets is filled, so this check also
      // keeps the loop below from reaching a null list.
      if (mEDope == null) {
        return;
      }
      // Further card taps are ignored while a send is running, until onSuccess or onError clears
      // the flag.
      if (mIsBusy) {
        return;
      }
      if (mStageName == null || mStageName.isEmpty()) {
        mStageName = "RangeApp";
      }

      // Passes the tag from the intent to EDopeDisplay before asking whether it is a supported
      // card.
      mEDope.setTarget(intent);

      if (!mEDope.isEdopeDisplay()) {
        emitError("DRS E-Dope Card not found");
        return;
      }
      ArrayList<String> lines = new ArrayList<String>();
      for (CompTarget t : mTargets) {
    	String line = "";
    	// mDataDisplay picks three columns joined by single spaces; any value other than 0, 1 or 2
    	// adds an empty line.
    	switch(mDataDisplay) {
    	case 0:
    	  line = String.format("%s %s %s", t.name, t.elevation, t.windage);
    	  break;
    	case 1:
          line = String.format("%s %s %s", t.distance, t.elevation, t.windage);
          break;
    	case 2:
          line = String.format("%s %s %s", t.elevation, t.windage, t.windage2);
          break;
    	}
        lines.add(line);
      }
      mEDope.sendStrings(mStageName, lines, mIsLandscape);
      mIsBusy = true;
    }
    catch(Exception e) {
      emitError("on new intent failure");
    }
  }
  @Override
  public void onProgress(int progress) {
  }
  @Override
  public void onStartProgress(int maxProgress) {
  }
  /**
   * Called by EDopeDisplay when a card connects: shows a short toast and emits edopeInit with no
   * payload.
   */
  @Override
  public void onInit() {
    Toast.makeText(getReactApplicationContext(), "Connected to EDope Card",
            Toast.LENGTH_SHORT).show();
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVENT_INIT, null);
  }
  /**
   * Clears the busy flag, reports the error and stops foreground dispatch. No further card tap is
   * delivered until onHostResume or startListening turns dispatch back on.
   */
  @Override
  public void onError(String error) {
    mIsBusy = false;
    emitError(error);
    if (mStatus == EDopeDisplay.INIT_NFC_OK) {
      mEDope.disableForegroundDispatch(getCurrentActivity());
    }
  }
  @Override
  public void onSuccess() {
    mIsBusy = false;
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVENT_COMPLETE, null);
  }
}
