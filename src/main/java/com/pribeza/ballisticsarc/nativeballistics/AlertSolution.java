/*
 * Holds three alert distances in feet and turns them into a React Native bridge map, leaving out
 * any distance that is not greater than -1.
 */
package com.pribeza.ballisticsarc.nativeballistics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class AlertSolution {
    double vitalDistFt;
    double energyDistFt;
    double velocityDistFt;

    public AlertSolution() {
    }

    public AlertSolution(double vitalDistFt, double energyDistFt, double velocityDistFt) {
        this.vitalDistFt = vitalDistFt;
        this.energyDistFt = energyDistFt;
        this.velocityDistFt = velocityDistFt;
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        // A value of -1 or less drops the key, but 0 is still sent, so the no-argument constructor
        // yields all three keys at 0.0.
        if (vitalDistFt > -1) {
            map.putDouble("vitalDistFt", vitalDistFt);
        }
        if (energyDistFt > -1) {
            map.putDouble("energyDistFt", energyDistFt);
        }
        if (velocityDistFt > -1) {
            map.putDouble("velocityDistFt", velocityDistFt);
        }
        return map;
    }
}
