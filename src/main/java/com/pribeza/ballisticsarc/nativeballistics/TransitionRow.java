/*
 * Pairs a transition label, looked up from a fixed table, with a distance in feet for the React
 * Native bridge.
 */
package com.pribeza.ballisticsarc.nativeballistics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class TransitionRow {
    private static String[] types = {
            "",
            "MVR",
            "ER",
            "VR"
    };

    String type;
    double distanceFt;

    public TransitionRow() {
    }

    /**
     * typeIndex must lie in 0 to 3, or the array lookup throws.
     */
    public TransitionRow(int typeIndex, double distanceFt) {
        this.type = types[typeIndex];
        this.distanceFt = distanceFt;
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("type", type);
        map.putDouble("distanceFt", distanceFt);
        return map;
    }
}
