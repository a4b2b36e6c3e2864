/*
 * Lenient getters for org.json lookups that return a fallback instead of throwing: "" for strings,
 * 0 for numbers, false for booleans, and null for arrays and the boxed Long. getString, both
 * getInt overloads and getArray catch only JSONException. The other getters catch any Exception,
 * so a null jo also gives their fallback.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static String getString(JSONObject jo, String key) {
		String rtn = "";
		try {
			rtn = jo.getString(key);
		} catch (JSONException e) {
		}
		return rtn;
	}

	public static int getInt(JSONObject jo, String key) {
		int rtn = 0;
		try {
			rtn = jo.getInt(key);
		} catch (JSONException e) {
		}
		return rtn;
	}

	
	/**
	 * Same as getInt above, but the caller chooses the fallback, for example -1 when 0 is a valid
	 * value.
	 */
	public static int getInt(JSONObject jo, String key, int defaultValue) {
		int rtn = defaultValue;
		try {
			rtn = jo.getInt(key);
		} catch (JSONException e) {
		}
		return rtn;
	}
	
	public static float getFloat(JSONObject jo, String key) {
		float rtn = 0;
		try {
			// The value is read as text and parsed, so "3.5" gives 3.5. Empty or non-numeric text
			// gives 0.
			String value = jo.getString(key);
			if (value != null && !"".equals(value)) {
				rtn = Float.parseFloat(value);
			}
		} catch (Exception e) {
		}
		return rtn;
	}

	public static double getDouble(JSONObject jo, String key) {
		double rtn = 0;
		try {
			String value = jo.getString(key);
			if (!TextUtils.isEmpty(value)) {
				rtn = Double.parseDouble(value);
			}
		} catch (Exception e) {
		}
		return rtn;
	}

	public static long getLong(JSONObject jo, String key) {
		long rtn = 0;
		try {
			rtn = jo.getLong(key);
		} catch (Exception e) {
		}
		return rtn;
	}

	public static Long getLongObject(JSONObject jo, String key) {
		 // Null lets callers tell a missing key apart from a real 0.
		 Long rtn = null;
		try {
			rtn = jo.getLong(key);
		} catch (Exception e) {
		}
		return rtn;
	}
	
	public static JSONArray getArray(JSONObject jo, String key) {
		JSONArray rtn = null;
		try {
			rtn = jo.getJSONArray(key);
		} catch (JSONException e) {
		}
		return rtn;
	}

	public static boolean getBoolean(JSONObject jo, String key) {
		boolean rtn = false;
		try {
			rtn = jo.getBoolean(key);
		} catch (Exception e) {
		}
		return rtn;
	}
}
