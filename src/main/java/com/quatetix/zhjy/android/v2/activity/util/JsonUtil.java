/*
 * Wraps Gson and org.json for responses where the wanted data sits under a named key. org.json
 * finds the key or array, each piece is turned back into text, and Gson binds that text to the
 * model class. org.json errors are caught and printed, so callers get null or a partly filled list
 * rather than an exception. The type parameter E fixes the element type of the list-returning
 * methods.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析类JSON数据
 */
public class JsonUtil<E> {

	/** 根据Json数据的特有标记对json数据解析,返回一个模型对象
	 * @param <T>
	 * @param jsonData
	 * @param classOfT
	 * @param rubyClassName 特有标记
	 * @return
	 */
	public <T> T parseModelFromJson(String jsonData, Class<T> classOfT,
			String rubyClassName) {
		JSONObject jsonObject;
		T t = null;
		try {
			jsonObject = new JSONObject(jsonData);
			Gson gson = new Gson();
			// With a null key the whole object is bound. Otherwise only the child under that key
			// is bound. If that child is missing or not an object, getJSONObject throws and null
			// is returned.
			if (rubyClassName != null) {
				t = gson.fromJson(jsonObject.getJSONObject(rubyClassName)
						.toString(), classOfT);
			} else {
				t = gson.fromJson(jsonObject.toString(), classOfT);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * 根据Json数据转化为模型对象
	 * 
	 * @param <T>
	 * @param jsonData
	 * @param classOfT
	 * @return
	 */
	public <T> T parseModelFromJson(String jsonData, Class<T> classOfT) {
		Gson gson = new Gson();
		// Nothing is caught here, so malformed text reaches the caller as Gson's
		// JsonSyntaxException.
		T t = gson.fromJson(jsonData, classOfT);
		return t;
	}

	/** 根据Json数据的特有标记对json数据解析,返回String字符串
	 * @param jsonData
	 * @param ruby_arg 特有标记
	 * @return
	 */
	public String parseStringFomrJson(String jsonData, String ruby_arg) {
		JSONObject jsonObject;
		String t = null;
		try {
			jsonObject = new JSONObject(jsonData);
			// A missing key throws inside the try, so the method returns null.
			t = jsonObject.getString(ruby_arg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return t;
	}

	/** 根据Json数据的特有标记对数组进行解析,返回模型对象ArrayList
	 * @param jsonData
	 * @param classOfT
	 * @param ruby_arg 特有标记
	 * @return
	 */
	public ArrayList<E> parseArrayFromJson(String jsonData, Class<E> classOfT,
			String ruby_arg) {
		String jsonString = parseStringFomrJson(jsonData, ruby_arg);
		ArrayList<E> t = new ArrayList<E>();
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element is read back as text so Gson can bind it. Unlike the JSONArray
				// overload, results are added without a null check.
				String jsonStr = jsonArray.getString(i);
				E tmp = parseModelFromJson(jsonStr, classOfT);
				t.add(tmp);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return t;
	}

	/** 根据Json数据的特有标记对数组进行解析,返回模型对象ArrayList
	 * @param jsonSource
	 * @param key_object
	 * @param key_array
	 * @param classOfT
	 * @return
	 */
	public ArrayList<E> parseJsonArray(String jsonSource, String key_object,
			String key_array, Class<E> classOfT) {

		Log.i("sysout", "jsonSource: " + jsonSource);
		ArrayList<E> t = new ArrayList<E>();
		try {

			JSONObject jsonObject = new JSONObject(jsonSource);
			// If key_object is missing or not an array, the empty list from above is returned.
			JSONArray jsonArray = jsonObject.getJSONArray(key_object);

			Log.i("sysout", key_array + "||" + jsonArray.length());
			// Here key_array names the key inside each array element under which the model object
			// is nested.
			t = parseArrayFromJson(jsonArray, key_array, classOfT);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return t;
	}

	/**根据Json数据的特有标记对数组进行解析,返回模型对象ArrayList
	 * @param jsonArray
	 * @param ruby_arg
	 * @param classOfT
	 * @return
	 */
	public ArrayList<E> parseArrayFromJson(JSONArray jsonArray,
			String ruby_arg, Class<E> classOfT) {
		ArrayList<E> t = new ArrayList<E>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				String jsonString = jsonArray.getJSONObject(i).toString();
				E m = parseModelFromJson(jsonString, classOfT, ruby_arg);
				// Elements whose nested key is missing give null and are left out, so the list can
				// be shorter than the array.
				if (m != null)
					t.add(m);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
		return t;
	}

	/**根据Json数据的特有标记对JsonArray解析
	 * @param jsonArray
	 * @param field
	 * @return
	 */
	public ArrayList<String> parseJsonArray(JSONArray jsonArray, String field) {
		ArrayList<String> t = new ArrayList<String>();
		try {
			// An element without the field stops the loop. Strings collected before it are kept.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				t.add(jo.getString(field));
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return t;

	}

}
