/*
 * Null-tolerant helpers around org.json: parsing, typed getters that fall back to defaults instead
 * of throwing, and array insert, merge and remove. Failures are mostly printed or logged and
 * turned into null, a default or the unchanged input, so callers check results rather than catch
 * exceptions.
 */
package com.dranonia.tongpro.util;

import android.os.Build;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Returns a new array with item placed at index and later elements shifted right.
	 * Every element of jsonArr must be a JSONObject, or the cast throws. An index outside
	 * 0..length throws IndexOutOfBoundsException, which the JSONException handler does not catch.
	 */
	public static JSONArray insertObject(JSONArray jsonArr, JSONObject item, int index){
		JSONArray json = new JSONArray();
		
		try {
			int length = jsonArr.length();
			ArrayList<JSONObject> list= new ArrayList<JSONObject>();
			for (int i = 0; i < length; i++) {   
			    list.add((JSONObject) jsonArr.get(i));
			}
			
			// 지정한 위치에 삽입
			list.add(index, item);
		    
			// The list now holds one more element than jsonArr, so the count is read again before
			// copying out.
			length = list.size();
			for (int i = 0; i < length; i++) {
				json.put(list.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
	
	public static JSONArray addAllArrays(JSONArray jsonarr1, JSONArray jsonarr2) {
		
		// If StringDateUtils.isEmptyJsonArray reports either array, a fresh empty array is
		// returned and nothing is merged.
		if (StringDateUtils.isEmptyJsonArray(jsonarr1) || StringDateUtils.isEmptyJsonArray(jsonarr2)) {
			Logger.logError("merge addAll failed");
			return new JSONArray();
		}
		
		// No copy is made: jsonarr2's elements are appended to jsonarr1 itself, so the caller's
		// first array changes too. Elements that are not objects come back from getObjectAt as
		// null.
		JSONArray mergedJsonArray = jsonarr1;	
		
		for (int i = 0; i < jsonarr2.length(); i++) {
			mergedJsonArray.put(getObjectAt(jsonarr2, i));
		}
		
		return mergedJsonArray;
		
	}
	
	public static JSONArray parseArray(String json) {
		JSONArray result = null;

		if ((json != null) && !"".equals(json)) {
			try {
				result = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static JSONObject parseObject(String json) {
		JSONObject result = null;

		if ((json != null) && !"".equals(json)) {
			try {
				result = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static boolean getBoolean(JSONObject jsonObject, String key) {
		return getBooleanOrDefault(jsonObject, key, false);
	}

	public static boolean getBooleanOrDefault(JSONObject jsonObject, String key, boolean defaultValue) {
		if ((jsonObject == null) || !jsonObject.has(key)) {
			return defaultValue;
		}

		try {
			return jsonObject.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();

			return defaultValue;
		}
	}

	public static double getDouble(JSONObject jsonObject, String key) {
		// Double.MIN_VALUE is the smallest positive double, not a negative number, so a missing
		// key gives a tiny positive value rather than zero.
		return getDoubleOrDefault(jsonObject, key, Double.MIN_VALUE);
	}

	public static double getDoubleOrDefault(JSONObject jsonObject, String key, double defaultValue) {
		if ((jsonObject == null) || !jsonObject.has(key)) {
			return defaultValue;
		}

		try {
			return jsonObject.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();

			return defaultValue;
		}
	}

	public static int getInt(JSONObject jsonObject, String key) {
		return getIntOrDefault(jsonObject, key, 0);
	}

	public static int getIntOrDefault(JSONObject jsonObject, String key, int defaultValue) {
		if ((jsonObject == null) || !jsonObject.has(key)) {
			return defaultValue;
		}

		try {
			return jsonObject.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();

			return defaultValue;
		}
	}

	public static JSONArray getArray(JSONObject jsonObject, String key) {
		JSONArray result = null;

		if (jsonObject == null) {
			return null;
		}

		try {
			if (jsonObject.has(key) == false) {
				return null;
			}

			// An explicit JSON null maps to null. A value that is not an array throws, is printed,
			// and also leaves null.
			result = ((jsonObject.isNull(key) == false) ? jsonObject.getJSONArray(key) : null);
			if (result == null) {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static JSONObject getObjectAt(JSONArray jsonArray, int index) {
		JSONObject result = null;

		if (jsonArray == null) {
			return null;
		}

		// An empty array returns early. Out-of-range indexes and non-object elements fail silently
		// in the catch below and also give null.
		if (jsonArray.length() == 0) {
			return null;
		}

		try {
			result = jsonArray.getJSONObject(index);
		} catch (JSONException e) {
		}

		return result;
	}

	public static JSONObject getObject(JSONObject jsonObject, String key) {
		JSONObject result = null;

		if (jsonObject == null) {
			return null;
		}

		try {
			// A missing key or a non-object value throws here and is silently turned into null.
			result = jsonObject.getJSONObject(key);
		} catch (JSONException e) {
		}

		return result;
	}

	public static String getString(JSONObject jsonObject, String key) {
		return getStringOrDefault(jsonObject, key, null);
	}

	public static String getStringOrDefault(JSONObject jsonObject, String key, String defaultValue) {
		if ((jsonObject == null) || !jsonObject.has(key)) {
			return defaultValue;
		}

		try {
			// A JSON null reads back as the text "null", which the anchored pattern blanks. An
			// empty result returns defaultValue only when that is non-null, so getString yields
			// "". Example: the key holds null and the default is "-", giving "null", then "", then
			// "-".
			String value = jsonObject.getString(key).replaceAll("^null$", "");
			if (value.equals("") && (defaultValue != null)) {
				return defaultValue;
			}

			return value;
		} catch (JSONException e) {
			e.printStackTrace();

			return defaultValue;
		}
	}

	public static JSONObject putValue(JSONObject object, String key, Object value){
		if (object == null) {
			return null;
		}
		try {
			// Any exception from put, such as a non-finite number, is printed, and the object is
			// returned as it was.
			object.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	public static JSONArray removeAt(JSONArray jsonArray, int removeIndex) {
		try {
			if (jsonArray != null) {
				Logger.logDebug("JsonArray 삭제 전 = " + jsonArray);
				// The older path returns a new array, while the newer one removes in place, so
				// callers must use the return value. In the copy, non-object elements become null.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// JSONArray.remove가 없는 버전에서는 리스트로 복사 후 제거
					ArrayList<JSONObject> arrNews = new ArrayList<JSONObject>();
					int cnt = jsonArray.length();
					for (int j = 0; j < cnt; j++) {
						arrNews.add(getObjectAt(jsonArray, j));
					}
					arrNews.remove(removeIndex);
					jsonArray = new JSONArray(arrNews);
				} else {
					jsonArray.remove(removeIndex);
				}
				Logger.logDebug("JsonArray 삭제 후 = " + jsonArray);
			}
		} catch (Exception e) {
			Logger.logError(e.toString());
		}
		return jsonArray;
	}
}
