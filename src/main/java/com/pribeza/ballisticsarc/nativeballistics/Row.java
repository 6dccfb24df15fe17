/*
 * Represents one chart row for the bridge as an array of cell strings plus a background color
 * string. The numeric constructor formats distance, elevation, windage, velocity and energy into
 * five cells, and toWritableMap pushes the cells into an array in that order.
 */
package com.pribeza.ballisticsarc.nativeballistics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Locale;

public class Row {
    /**
     * Indexed by rowBackColorIndex in the numeric constructor, which must lie in 0 to 3 or the
     * lookup throws.
     */
    private static String[] rowBackgroundColors = {
            "",
            "rgb(192, 192, 192)",
            "rgb(255, 128, 128)",
            "rgb(255, 255, 128)"
    };

    String[] rowData;
    String rowBackgroundColor;

    public Row() {
    }

    public Row(String[] rowData, String rowBackgroundColor) {
        this.rowData = rowData;
        this.rowBackgroundColor = rowBackgroundColor;
    }

    public Row(double dist, double elev, double windage, double velocity, double energy,
            int sigFigures, int rowBackColorIndex) {
        rowBackgroundColor = rowBackgroundColors[rowBackColorIndex];

        // Values within ±0.05 get a blank direction letter. The sign is carried by the letter, and
        // the number is printed as its absolute value, so elev -2.34 with sigFigures 1 becomes "D
        // 2.3".
        String elevDir = elev < -0.05 ? "D" : (elev > 0.05 ? "U" : " ");
        String windageDir = windage < -0.05 ? "L" : (windage > 0.05 ? "R" : " ");

        // sigFigures sets digits after the decimal point. Locale.US keeps a period as the decimal
        // separator.
        String distFormat = "%." + sigFigures + "f";
        String elevFormat = "%s %." + sigFigures + "f";
        String windageFormat = "%s %." + sigFigures + "f";
        String velocityFormat = "%." + sigFigures + "f";
        String energyFormat = "%." + sigFigures + "f";

        rowData = new String[] {
            String.format(Locale.US, distFormat, dist),
            String.format(Locale.US, elevFormat, elevDir, Math.abs(elev)),
            String.format(Locale.US, windageFormat, windageDir, Math.abs(windage)),
            String.format(Locale.US, velocityFormat, velocity),
            String.format(Locale.US, energyFormat, energy)
        };
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        WritableArray arr = Arguments.createArray();
        for (String cell : rowData) {
            arr.pushString(cell);
        }
        map.putArray("rowData", arr);
        map.putString("rowBackgroundColor", rowBackgroundColor);
        return map;
    }
}
