/*
 * Holds environmental readings as boxed Doubles that may each be null: temperature in Celsius,
 * pressure in millibars, relative humidity, wind speed in m/s and wind direction in degrees. It
 * copies them into a React Native bridge map.
 */
package com.pribeza.ballisticsarc.razor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.pribeza.ballisticsarc.RazorUtil;

public class RazorEnviroData {
    Double tempC;
    Double pressMb;
    Double humidityRel;
    Double windSpeedMs;
    Double windDirDeg;

    public RazorEnviroData(Double tempC, Double pressMb, Double humidityRel, Double windSpeedMs, Double windDirDeg) {
        this.tempC = tempC;
        this.pressMb = pressMb;
        this.humidityRel = humidityRel;
        this.windSpeedMs = windSpeedMs;
        this.windDirDeg = windDirDeg;
    }

    /**
     * Each value goes to RazorUtil.putDoubleOrNull under a key equal to its field name, so null
     * fields are passed to that helper, not skipped here.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        RazorUtil.putDoubleOrNull(map, "tempC", tempC);
        RazorUtil.putDoubleOrNull(map, "pressMb", pressMb);
        RazorUtil.putDoubleOrNull(map, "humidityRel", humidityRel);
        RazorUtil.putDoubleOrNull(map, "windSpeedMs", windSpeedMs);
        RazorUtil.putDoubleOrNull(map, "windDirDeg", windDirDeg);
        return map;
    }
}
