/*
 * Holds a range in metres plus inclination and azimuth in degrees as boxed Doubles that may each
 * be null. It writes them to a React Native bridge map through RazorUtil.putDoubleOrNull.
 */
package com.pribeza.ballisticsarc.razor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.pribeza.ballisticsarc.RazorUtil;

// DistanceVector class
public class RazorDistanceVector {
    Double rangeM;
    Double inclinationDeg;
    Double azimuthDeg;

    public RazorDistanceVector(Double rangeM, Double inclinationDeg, Double azimuthDeg) {
        this.rangeM = rangeM;
        this.inclinationDeg = inclinationDeg;
        this.azimuthDeg = azimuthDeg;
    }

    /**
     * Each key name matches its field name exactly.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        RazorUtil.putDoubleOrNull(map, "rangeM", rangeM);
        RazorUtil.putDoubleOrNull(map, "inclinationDeg", inclinationDeg);
        RazorUtil.putDoubleOrNull(map, "azimuthDeg", azimuthDeg);
        return map;
    }
}
