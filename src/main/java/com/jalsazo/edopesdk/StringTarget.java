/*
 * Holds one target's name, drop, two wind values and a wind-direction flag, converting to and from
 * JSON with the keys name, drop, wind, wind2 and windDir.
 */
package com.jalsazo.edopesdk;

import org.json.JSONException;
import org.json.JSONObject;

public class StringTarget {
	public String name;
	public String drop;
	public String wind1;
	public String wind2;
	public boolean windDir;
	
	public StringTarget() {
		
	}
	
	public static StringTarget fromJSON(JSONObject obj)
	{
		StringTarget target = new StringTarget();
		
		target.name = obj.optString("name");
		target.drop = obj.optString("drop");
		// The field wind1 maps to the key "wind", not "wind1"; missing string keys become empty
		// strings and a missing windDir becomes false.
		target.wind1 = obj.optString("wind");
		target.wind2 = obj.optString("wind2");
		target.windDir = obj.optBoolean("windDir");
		
		return target;
	}

	public JSONObject toJSONObject()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("name", name);
			obj.put("drop", drop);
			obj.put("wind", wind1);
			obj.put("wind2", wind2);
			obj.put("windDir", windDir);
			return obj;
		} catch (JSONException je)
		{
			// A JSONException from put is not rethrown; callers receive null instead.
			return null;
		}
	}

	/**
	 * Fills this instance with the same key mapping as fromJSON.
	 */
	public StringTarget(JSONObject obj)
	{
		name = obj.optString("name");
		drop = obj.optString("drop");
		wind1 = obj.optString("wind");
		wind2 = obj.optString("wind2");
		windDir = obj.optBoolean("windDir");
	}
}
