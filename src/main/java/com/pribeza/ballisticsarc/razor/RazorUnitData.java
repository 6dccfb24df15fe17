/*
 * Holds four selectable unit codes, for range, temperature, pressure and wind speed, and expands
 * them into a ten-key React Native bridge map. The other six unit keys are written as the constant
 * 1, so only the four stored codes vary between instances.
 */
package com.pribeza.ballisticsarc.razor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.pribeza.ballisticsarc.RazorUtil;

public class RazorUnitData {
    Integer rangeUnits;
    Integer temperatureUnits;
    Integer pressureUnits;
    Integer windSpeedUnits;

    public RazorUnitData(Integer rangeUnits, Integer temperatureUnits, Integer pressureUnits, Integer windSpeedUnits) {
        this.rangeUnits = rangeUnits;
        this.temperatureUnits = temperatureUnits;
        this.pressureUnits = pressureUnits;
        this.windSpeedUnits = windSpeedUnits;
    }

    /**
     * The four boxed fields may be null and are passed unchanged to RazorUtil.putIntegerOrNull,
     * while the fixed keys pass the literal 1, which is autoboxed.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        RazorUtil.putIntegerOrNull(map, "rangeUnits", rangeUnits);
        RazorUtil.putIntegerOrNull(map, "inclinationUnits", 1);     // always 1
        RazorUtil.putIntegerOrNull(map, "azimuthUnits", 1);         // always 1
        RazorUtil.putIntegerOrNull(map, "latitudeUnits", 1);        // always 1
        RazorUtil.putIntegerOrNull(map, "longitudeUnits", 1);       // always 1
        RazorUtil.putIntegerOrNull(map, "temperatureUnits", temperatureUnits);
        RazorUtil.putIntegerOrNull(map, "pressureUnits", pressureUnits);
        RazorUtil.putIntegerOrNull(map, "humidityUnits", 1);        // always 1
        RazorUtil.putIntegerOrNull(map, "windSpeedUnits", windSpeedUnits);
        RazorUtil.putIntegerOrNull(map, "windDirectionUnits", 1);   // always 1
        return map;
    }
}
