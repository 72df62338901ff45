/*
 * Base class that reads and writes typed values and JSON in named private SharedPreferences files;
 * subclasses pass a file name and a key to each call. JSON is stored as its string form and parsed
 * back on read. Every write ends with a synchronous commit on the calling thread.
 */
package com.dranonia.tongpro.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsHelper {
    /**
     * Same rules as JsonUtil.parseArray: null or empty text gives null, and malformed text is
     * printed and also gives null.
     */
    private JSONArray parseArray(String json) {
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

    private JSONObject parseObject(String json) {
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

    private SharedPreferences getPrefs(Context context, String prefsName) {
        // Each call looks the file up again by name. MODE_PRIVATE limits it to this app.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Empties the whole named file, not only the keys this class writes.
     */
    protected void clearPrefs(Context context, String prefsName) {
        SharedPreferences prefs = getPrefs(context, prefsName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    protected void removePref(Context context, String prefsName, String keyName) {
        removePrefs(context, prefsName,  new String[] { keyName });
    }

    /**
     * All keys are removed in one editor and one commit. Absent keys are ignored, and a null array
     * throws.
     */
    protected void removePrefs(Context context, String prefsName, String[] keys) {
        SharedPreferences prefs = getPrefs(context, prefsName);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0; i<keys.length; i++) {
            editor.remove(keys[i]);
        }
        editor.commit();
    }

    protected boolean getBooleanPref(Context context, String prefsName, String keyName, boolean defaultValue) {
        SharedPreferences prefs = getPrefs(context, prefsName);
        // A key holding a value of another type makes SharedPreferences throw ClassCastException
        // here.
        boolean pref = prefs.getBoolean(keyName, defaultValue);

        return pref;
    }

    protected int getIntPref(Context context, String prefsName, String keyName, int defaultValue) {
        SharedPreferences prefs = getPrefs(context, prefsName);
        int pref = prefs.getInt(keyName, defaultValue);

        return pref;
    }

    protected JSONArray getJsonArrayPref(Context context, String prefsName, String keyName) {
        // A missing key gives null, which parseArray passes on as null.
        String pref = getStringPref(context, prefsName, keyName);

        return parseArray(pref);
    }

    protected JSONObject getJsonObjectPref(Context context, String prefsName, String keyName) {
        String pref = getStringPref(context, prefsName, keyName);

        return parseObject(pref);
    }

    protected String getStringPref(Context context, String prefsName, String keyName) {
        // With a null default, missing keys read as null.
        return getStringPrefOrDefault(context, prefsName, keyName, null);
    }

    protected String getStringPrefOrDefault(Context context, String prefsName, String keyName, String defaultValue) {
        SharedPreferences prefs = getPrefs(context, prefsName);
        String pref = prefs.getString(keyName, defaultValue);

        return pref;
    }

    protected void putBooleanPref(Context context, String prefsName, String keyName, boolean pref) {
        SharedPreferences prefs = getPrefs(context, prefsName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyName, pref);
        editor.commit();
    }

    protected void putIntPref(Context context, String prefsName, String keyName, int pref) {
        SharedPreferences prefs = getPrefs(context, prefsName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyName, pref);
        editor.commit();
    }

    protected void putJsonArrayPref(Context context, String prefsName, String keyName, JSONArray jsonArray) {
        // Null is stored as "[]", so a later read gives an empty array rather than null.
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }

        putStringPref(context, prefsName, keyName, jsonArray.toString());
    }

    protected void putJsonObjectPref(Context context, String prefsName, String keyName, JSONObject jsonObject) {
        // Likewise, null is stored as "{}".
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        putStringPref(context, prefsName, keyName, jsonObject.toString());
    }

    protected void putStringPref(Context context, String prefsName, String keyName, String pref) {
        SharedPreferences prefs = getPrefs(context, prefsName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyName, pref);
        // The value under the key is replaced. A null pref acts as a removal, so the key reads as
        // missing afterwards.
        editor.commit();
    }
}
