/*
 * Carries a single-point ballistic result and copies it into a React Native bridge map: distance,
 * elevation and windage in mils, velocity, energy, maximum-ordinate coordinates, spinDriftDiff,
 * cwjDiff and time.
 */
package com.pribeza.ballisticsarc.nativeballistics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class NumericSolution {
    double distanceFt;
    double elevationMils;
    double windageMils;
    double velocityFps;
    double energyFtLb;
    double maxOrdXFt;
    double maxOrdYFt;
    double spinDriftDiff;
    double cwjDiff;
    double time;

    public NumericSolution() {
    }

    /**
     * All ten parameters are doubles, so swapping two of them still compiles and quietly sends
     * values under the wrong bridge keys.
     */
    public NumericSolution(double distanceFt, double elevationMils, double windageMils, double velocityFps, double energyFtLb, double maxOrdXFt, double maxOrdYFt, double spinDriftDiff, double cwjDiff, double time) {
        this.distanceFt = distanceFt;
        this.elevationMils = elevationMils;
        this.windageMils = windageMils;
        this.velocityFps = velocityFps;
        this.energyFtLb = energyFtLb;
        this.maxOrdXFt = maxOrdXFt;
        this.maxOrdYFt = maxOrdYFt;
        this.spinDriftDiff = spinDriftDiff;
        this.cwjDiff = cwjDiff;
        this.time = time;
    }

    /**
     * Every field is written unconditionally under a key equal to its field name, so fields left
     * unset by the empty constructor arrive as 0.0 rather than being absent.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putDouble("distanceFt", distanceFt);
        map.putDouble("elevationMils", elevationMils);
        map.putDouble("windageMils", windageMils);
        map.putDouble("velocityFps", velocityFps);
        map.putDouble("energyFtLb", energyFtLb);
        map.putDouble("maxOrdXFt", maxOrdXFt);
        map.putDouble("maxOrdYFt", maxOrdYFt);
        map.putDouble("spinDriftDiff", spinDriftDiff);
        map.putDouble("cwjDiff", cwjDiff);
        map.putDouble("time", time);
        return map;
    }
}
