/*
 * Bundles a full trajectory result (chart rows, drop, transition rows, numeric and alert
 * solutions) and serializes it, together with each nested object's own toWritableMap, into one
 * React Native bridge map. The constructor also builds a text summary from the last chart row.
 */
package com.pribeza.ballisticsarc.nativeballistics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Locale;

public class Solution {
    /**
     * Indexed by windAngleUnit_index, which must lie in 0 to 2.
     */
    private static String[] solutionUnits = {
            "mrad",
            "MOA",
            "in"
    };

    Row[] chartData;
    TransitionRow[] transitionArray;
    NumericSolution numericSolution;
    AlertSolution alertSolution;
    double drop;
    String summary;

    public Solution() {
    }

    public Solution(Row[] chartData, double drop, TransitionRow[] transitionArray,
            NumericSolution numericSolution, AlertSolution alertSolution, int windAngleUnit_index) {
        this.chartData = chartData;
        this.drop = drop;
        this.transitionArray = transitionArray;
        this.numericSolution = numericSolution;
        this.alertSolution = alertSolution;
        this.summary = "";

        if (chartData.length > 0) {
            Row finalChartData = chartData[chartData.length - 1];

            // For rows from Row's numeric constructor, cells 1 and 2 are elevation and windage.
            // Last cells "U 3.2" and "R 0.4" with index 0 give "U 3.2 mrad / R 0.4 mrad". An empty
            // chartData keeps summary empty.
            this.summary = String.format(Locale.US, "%s %s / %s %s", finalChartData.rowData[1],
                    solutionUnits[windAngleUnit_index], finalChartData.rowData[2],
                    solutionUnits[windAngleUnit_index]);
        }
    }

    /**
     * chartData, transitionArray, numericSolution and alertSolution must all be non-null here, and
     * the empty constructor leaves them null.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        WritableArray chartArray = Arguments.createArray();
        for (Row row : chartData) {
            chartArray.pushMap(row.toWritableMap());
        }
        map.putArray("chartData", chartArray);
        map.putString("summary", summary);
        map.putDouble("drop", drop);
        WritableArray trans = Arguments.createArray();
        for (TransitionRow row : transitionArray) {
            trans.pushMap(row.toWritableMap());
        }
        map.putArray("transitionArray", trans);
        map.putMap("numericSolution", numericSolution.toWritableMap());
        map.putMap("alertSolution", alertSolution.toWritableMap());
        return map;
    }
}
