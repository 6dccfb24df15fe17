/*
 * One target in a double-target session, holding a name, a drop, two wind values and a
 * wind-direction flag. The static fromJSON and the JSONObject constructor read the same keys, and
 * toJSONObject writes them back. The JSON key "wind" maps to wind1, while "wind2" maps to wind2.
 */
package com.jalsazo.edopesdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Double Target Session data structure
 */
public class DoubleTarget
{
    public String	name;
    public double   drop;
    public double   wind1;
    public double   wind2;
    public boolean  windDir;

    public DoubleTarget()
    {
    }

    public static DoubleTarget fromJSON(JSONObject jDist)
    {
        DoubleTarget d = new DoubleTarget();

        d.name = jDist.optString("name");
        // optDouble returns NaN when the key is missing or not a number.
        d.drop = jDist.optDouble("drop");
        d.wind1 = jDist.optDouble("wind");
        d.wind2 = jDist.optDouble("wind2");
        // A missing or non-boolean "windDir" gives false.
        d.windDir = jDist.optBoolean("windDir");

        return d;
    }

    /**
     * Returns null instead of throwing, which happens if put rejects a value. For example, a NaN
     * drop left over from a missing key makes put throw JSONException.
     */
    public JSONObject toJSONObject()
    {
        try
        {
            JSONObject jDist = new JSONObject();
            jDist.put("name", name);
            jDist.put("drop", drop);
            jDist.put("wind", wind1);
            jDist.put("wind2", wind2);
            jDist.put("windDir", windDir);
            return jDist;
        } catch (JSONException e)
        {
            return null;
        }
    }

    /**
     * Parse a target object from JSON
     *
     * @param target JSON object holding the target fields
     */
    public DoubleTarget( JSONObject target )
    {
        name = target.optString( "name" );
        drop = target.optDouble( "drop" );
        wind1 = target.optDouble( "wind" );
        wind2 = target.optDouble( "wind2" );
        windDir = target.optBoolean( "windDir" );
    }
}
