/*
 * Exposes a native ballistics solver to JavaScript as a promise-based method. run first checks
 * that the velocity and drag arrays have equal length. It then copies them, and the optional
 * velocity-level list, into plain double arrays. It passes everything to the JNI method runNative
 * from the library loaded in the static initializer, and resolves the promise with the resulting
 * Solution as a map.
 */
package com.pribeza.ballisticsarc;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.pribeza.ballisticsarc.nativeballistics.Solution;

public class NativeBallistics1219 extends ReactContextBaseJavaModule
{
  // Loads the native 'ballistics1219' library when this class is loaded.
  static
  {
    // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and this
    // class fails to initialize, so constructing the module fails.
    System.loadLibrary("ballistics1219");
  }

  public NativeBallistics1219(ReactApplicationContext reactContext)
  {
    super(reactContext);
  }

  @Override
  public String getName()
  {
      return "NativeBallistics1219";
  }

  /**
   * The result goes back only through the promise. A length mismatch rejects it with code
   * BALLISTICS_ERROR; otherwise it is resolved with the solver output. bcVelocityCount and
   * bcDragCount are forwarded as given and are not compared with the array sizes.
   */
  @ReactMethod
  public void run(
      int dragFunction, 
      int retardationStep, 
      int mach5, 
      int extraMode, 
      double ballisticCoefficient, 
      double cantAngle, 
      double bulletDiameter,
      double sightHeight, 
      boolean useTwistRate, 
      double twistRate, 
      double rifleZeroAltitude, 
      double temperature, 
      double zeroTemperature, 
      double bulletWeight, 
      double muzzleVelocity, 
      double shootingTemperature,
      double trajectoryAngle, 
      double maxRange, 
      double rangeStep, 
      double distanceToTarget, 
      double shootingAltitude, 
      double mach6, 
      double atmosphereDensity, 
      double extraValue, 
      double extraFactor, 
      double extraLimit, 
      int bcVelocityCount, 
      int bcDragCount, 
      ReadableArray bcVelocity, 
      ReadableArray cdDrag, 
      boolean variableWindVelocity, 
      boolean variableWindAngle, 
      boolean variableDewpoint,
      double windVelocity, 
      double windAngle, 
      double dewpoint, 
      boolean isInWindLeft,
      double atmosphericPressure,
      double latitude,
      boolean historicalVelocity,
      ReadableArray velocityLevels, 
      Promise promise) 
  { 
    int bcVelocityLength = bcVelocity.size();
    int cdDragLength = cdDrag.size();
    // Example: five velocities and four drag values reject here before any native call. Two empty
    // arrays pass, since 0 equals 0.
    if (bcVelocityLength != cdDragLength) {
      promise.reject("BALLISTICS_ERROR", "The number of BC drag data points must equal the number of BC velocity data points");
      return;
    }

    double[] bcVelocityFloat = new double[bcVelocityLength];
    double[] cdDragFloat = new double[cdDragLength];

    for (int i = 0; i < bcVelocityLength; i ++) {
      bcVelocityFloat[i] = bcVelocity.getDouble(i);
    }

    for (int i = 0; i < cdDragLength; i ++) {
      cdDragFloat[i] = cdDrag.getDouble(i);
    }

    double[] velocityLevelsFloat;
    double[] velocityLevelLocations;
    // Levels are used only when there are at least two entries. A null list or a single entry
    // yields two empty arrays, so a lone level is dropped rather than sent.
    if (velocityLevels != null && velocityLevels.size() > 1) {
      int velocityLevelsLength = velocityLevels.size();
      velocityLevelsFloat = new double[velocityLevelsLength];
      velocityLevelLocations = new double[velocityLevelsLength];

      for (int i = 0; i < velocityLevelsLength; i ++) {
        ReadableMap velocityLevel = velocityLevels.getMap(i);
        velocityLevelsFloat[i] = velocityLevel.getDouble("velocityFps");
        // The locations array carries each entry's temperatureF, paired by index with its
        // velocityFps in the other array.
        velocityLevelLocations[i] = velocityLevel.getDouble("temperatureF");
      }
    } else {
      velocityLevelsFloat = new double[0];
      velocityLevelLocations = new double[0];
    }

    // Arguments are positional and must follow the native signature order. The last two pass the
    // temperature-based locations before the velocities, matching runNative's parameter order.
    Solution solution = runNative(
      dragFunction, 
      retardationStep, 
      mach5, 
      extraMode, 
      ballisticCoefficient, 
      cantAngle, 
      bulletDiameter,
      sightHeight, 
      useTwistRate, 
      twistRate, 
      rifleZeroAltitude, 
      temperature, 
      zeroTemperature, 
      bulletWeight, 
      muzzleVelocity, 
      shootingTemperature,
      trajectoryAngle, 
      maxRange, 
      rangeStep, 
      distanceToTarget, 
      shootingAltitude, 
      mach6, 
      atmosphereDensity, 
      extraValue, 
      extraFactor, 
      extraLimit, 
      bcVelocityCount, 
      bcDragCount, 
      bcVelocityFloat, 
      cdDragFloat, 
      variableWindVelocity, 
      variableWindAngle, 
      variableDewpoint, 
      windVelocity, 
      windAngle, 
      dewpoint, 
      isInWindLeft,
      atmosphericPressure,
      latitude,
      historicalVelocity,
      velocityLevelLocations, 
      velocityLevelsFloat
    );

    // The Solution is converted to a writable map so the bridge can hand it to JavaScript.
    promise.resolve(solution.toWritableMap());
  }

  /**
   * Implemented in the loaded native library. Its result is used directly by run, with no null
   * check.
   */
  public native Solution runNative(
    int dragFunction, 
    int retardationStep, 
    int mach5, 
    int extraMode, 
    double ballisticCoefficient, 
    double cantAngle, 
    double bulletDiameter,
    double sightHeight, 
    boolean useTwistRate, 
    double twistRate, 
    double rifleZeroAltitude, 
    double temperature, 
    double zeroTemperature, 
    double bulletWeight, 
    double muzzleVelocity, 
    double shootingTemperature,
    double trajectoryAngle, 
    double maxRange, 
    double rangeStep, 
    double distanceToTarget, 
    double shootingAltitude, 
    double mach6, 
    double atmosphereDensity, 
    double extraValue, 
    double extraFactor, 
    double extraLimit, 
    int bcVelocityLength, 
    int bcDragLength, 
    double[] bcVelocity, 
    double[] cdDrag, 
    boolean variableWindVelocity, 
    boolean variableWindAngle, 
    boolean variableDewpoint,
    double windVelocity, 
    double windAngle, 
    double dewpoint, 
    boolean isInWindLeft,
    double atmosphericPressure,
    double latitude,
    boolean historicalVelocity,
    double[] velocityLevelLocations, 
    double[] velocityLevels
  );

}
