/*
 * Stores the signed-in user's session, profile, school and menu data in SharedPreferences through
 * one shared instance, with a getter and setter per fixed key. Nearly every key lives in the user
 * file. Only the connection URL index is read from the system file, and clearUserData is the only
 * code that touches the school file. Objects and arrays are saved as JSON text and come back as
 * null when absent or unparseable.
 */
package com.dranonia.tongpro.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPreferences extends SharedPrefsHelper {
    /**
     * Created eagerly, so the null check in getInstance is only a fallback. The class holds no
     * per-instance state, so any instance reads and writes the same files.
     */
    private static UserPreferences instance = new UserPreferences();

    /**
     * These are the file names passed to getSharedPreferences; the keys below are stored inside
     * them.
     */
    private static final String PREFS_NAME_USER_INFO = "dranonia.platform.tongpro.user";
    private static final String PREFS_NAME_SCHOOL_INFO = "dranonia.platform.tongpro.school";
    private static final String PREFS_NAME_SYSTEM_INFO = "dranonia.platform.tongpro.sys";

    private static final String PREF_PLATFORM_DEFAULT_LOGIN_INFO = "SPU_K_PLATFORM_DEFAULT_LOGIN_INFO";
    private static final String PREF_PLATFORM_MEM_NUM = "SPU_K_PLATFORM_MEM_NUM";
    private static final String PREF_PLATFORM_USERINFO = "SPU_K_PLATFORM_USERINFO";
    private static final String PREF_PLATFORM_DEFAULT_SCHOOL_INFO = "SPU_K_PLATFORM_DEFAULT_SCHOOL_INFO";
    private static final String PREF_INTERNAL_USER_INFO_VO = "SPU_K_INTERNAL_USER_INFO_VO";
    /**
     * The only key kept in the system file, so clearUserData leaves it in place.
     */
    private static final String PREF_CONNECT_URL_INDEX = "SPU_K_CONNECT_URL_INDEX";
    private static final String PREF_CONFIG_PUSH_STATE = "SPU_K_CONFIG_PUSH_STATE";
    private static final String PREF_CONVERT_TOTAL_MENU_LIST = "SPU_K_CONVERT_TOTAL_MENU_LIST";
    private static final String PREF_APP_VERSION = "SPU_K_APP_VERSION";
    private static final String PREF_REGISTKEY = "SPU_K_REGISTKEY";

    private static final String PREF_IS_LOGIN = "SPU_K_IS_LOGIN";
    private static final String PREF_IS_AUTO_LOGIN = "SPU_K_IS_AUTO_LOGIN";

    private static final String PREF_LNB_HOME_INFO = "SPU_K_LNB_HOME_INFO";
    private static final String PREF_LOGIN_TOKEN_INFO = "SPU_K_LOGIN_TOKEN_INFO";
    private static final String PREF_TOTAL_MENU_LIST = "SPU_K_TOTAL_MENU_LIST";
    private static final String PREF_USER_INFO = "SPU_K_USER_INFO";

    /**
     * School info and the school list are kept in the user file like the other keys, not in the
     * school file.
     */
    private static final String PREF_SCHOOL_INFO = "SPU_K_SCHOOL_INFO";
    private static final String PREF_SCHOOL_LIST = "SPU_K_SCHOOL_LIST";

    public static UserPreferences getInstance() {
        if (instance == null) {
            instance = new UserPreferences();
        }

        return instance;
    }

    public JSONObject getDefaultLoginInfo(Context context) {
        // Null when nothing was saved or the stored text is not a JSON object.
        return getJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_DEFAULT_LOGIN_INFO);
    }

    public JSONObject getDefaultSchoolInfo(Context context) {
        return getJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_DEFAULT_SCHOOL_INFO);
    }

    public String getMemNum(Context context) {
        return getStringPref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_MEM_NUM);
    }

    public JSONObject getPlatformUserInfo(Context context) {
        return getJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_USERINFO);
    }

    public String getRegistKey(Context context) {
        // Defaults to an empty string, not null, when nothing was saved.
        return getStringPrefOrDefault(context, PREFS_NAME_USER_INFO, PREF_REGISTKEY, "");
    }

    public JSONObject getSchoolInfo(Context context) {
        return getJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_SCHOOL_INFO);
    }

    public JSONArray getSchoolList(Context context) {
        return getJsonArrayPref(context, PREFS_NAME_USER_INFO, PREF_SCHOOL_LIST);
    }

    public JSONObject getUserInfo(Context context) {
        return getJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_USER_INFO);
    }

    /**
     * isLogin and isAutoLogin default to false, while isPushState defaults to true.
     */
    public boolean isAutoLogin(Context context) {
        return getBooleanPref(context, PREFS_NAME_USER_INFO, PREF_IS_AUTO_LOGIN, false);
    }

    public void clearUserData(Context context) {
        // Only the user and school files are emptied; the system file and its connection URL index
        // remain. Every user key goes, so login flags read false and push state reads true
        // afterwards.
        clearPrefs(context, PREFS_NAME_USER_INFO);
        clearPrefs(context, PREFS_NAME_SCHOOL_INFO);
    }

    public void removeDefaultLoginInfo(Context context) {
        removePref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_DEFAULT_LOGIN_INFO);
    }

    public void removeDefaultSchoolInfo(Context context) {
        removePref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_DEFAULT_SCHOOL_INFO);
    }

    public void setInternalUserInfoVo(Context context, String value) {
        // Saved as raw text, unlike the JSON setters.
        putStringPref(context, PREFS_NAME_USER_INFO, PREF_INTERNAL_USER_INFO_VO, value);
    }

    public void setAppVersion(Context context, int value) {
        putIntPref(context, PREFS_NAME_USER_INFO, PREF_APP_VERSION, value);
    }

    public void setAutoLogin(Context context, boolean value) {
        putBooleanPref(context, PREFS_NAME_USER_INFO, PREF_IS_AUTO_LOGIN, value);
    }

    public void setPushState(Context context, boolean value) {
        putBooleanPref(context, PREFS_NAME_USER_INFO, PREF_CONFIG_PUSH_STATE, value);
    }

    public void setConvertTotalMenuList(Context context, JSONArray value) {
        putJsonArrayPref(context, PREFS_NAME_USER_INFO, PREF_CONVERT_TOTAL_MENU_LIST, value);
    }

    public void setLogin(Context context, boolean value) {
        putBooleanPref(context, PREFS_NAME_USER_INFO, PREF_IS_LOGIN, value);
    }

    public void setBooleanPref(Context context, String key, boolean value) {
        // Writes any caller-chosen key into the user file, so a name equal to one of the keys
        // above overwrites that value.
        putBooleanPref(context, PREFS_NAME_USER_INFO, key, value);
    }

    public void setLnbHomeInfo(Context context, JSONObject value) {
        putJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_LNB_HOME_INFO, value);
    }

    public void setLoginTokenInfo(Context context, JSONObject value) {
        putJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_LOGIN_TOKEN_INFO, value);
    }

    public void setTotalMenuList(Context context, JSONArray value) {
        putJsonArrayPref(context, PREFS_NAME_USER_INFO, PREF_TOTAL_MENU_LIST, value);
    }

    /**
     * A null value is ignored and the earlier login info stays, whereas setters built on
     * putJsonObjectPref store an empty object instead.
     */
    public void setDefaultLoginInfo(Context context, JSONObject value) {
        if (value != null) {
            putStringPref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_DEFAULT_LOGIN_INFO, value.toString());
        }
    }

    public void setDefaultSchoolInfo(Context context, JSONObject value) {
        if (value != null) {
            putStringPref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_DEFAULT_SCHOOL_INFO, value.toString());
        }
    }

    public void setMemNum(Context context, String value) {
        // A null value clears the key, so getMemNum returns null again.
        putStringPref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_MEM_NUM, value);
    }

    public void setPlatformUserInfo(Context context, JSONObject value) {
        if (value != null) {
            putStringPref(context, PREFS_NAME_USER_INFO, PREF_PLATFORM_USERINFO, value.toString());
        }
    }

    public void setRegistKey(Context context, String value) {
        putStringPref(context, PREFS_NAME_USER_INFO, PREF_REGISTKEY, value);
    }

    public void setSchoolInfo(Context context, JSONObject value) {
        // Null is saved as "{}", so getSchoolInfo then returns an empty object rather than null.
        putJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_SCHOOL_INFO, value);
    }

    public void setSchoolList(Context context, JSONArray value) {
        // Null is saved as "[]".
        putJsonArrayPref(context, PREFS_NAME_USER_INFO, PREF_SCHOOL_LIST, value);
    }

    public void setUserInfo(Context context, JSONObject value) {
        putJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_USER_INFO, value);
    }

    public String getInternalUserInfoVo(Context context) {
        return getStringPref(context, PREFS_NAME_USER_INFO, PREF_INTERNAL_USER_INFO_VO);
    }

    public boolean isPushState(Context context) {
        // Push stays on until false is stored through setPushState.
        return getBooleanPref(context, PREFS_NAME_USER_INFO, PREF_CONFIG_PUSH_STATE, true);
    }

    public int getConnectUrlIndex(Context context) {
        // Read from the system file; it is 0 until a value is saved there.
        return getIntPref(context, PREFS_NAME_SYSTEM_INFO, PREF_CONNECT_URL_INDEX, 0);
    }

    public JSONArray getConvertTotalMenuList(Context context) {
        return getJsonArrayPref(context, PREFS_NAME_USER_INFO, PREF_CONVERT_TOTAL_MENU_LIST);
    }

    public boolean isLogin(Context context) {
        return getBooleanPref(context, PREFS_NAME_USER_INFO, PREF_IS_LOGIN, false);
    }

    public JSONObject getLnbHomeInfo(Context context) {
        return getJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_LNB_HOME_INFO);
    }

    public JSONObject getLoginTokenInfo(Context context) {
        return getJsonObjectPref(context, PREFS_NAME_USER_INFO, PREF_LOGIN_TOKEN_INFO);
    }

    public JSONArray getTotalMenuList(Context context) {
        return getJsonArrayPref(context, PREFS_NAME_USER_INFO, PREF_TOTAL_MENU_LIST);
    }
}
