/*
 * Feeds Crashlytics with context about the current app user. `log` passes free-text messages
 * straight through as breadcrumbs. `syncUserInfo` reads the login state and stored user data from
 * UserPreferences and tags later crash reports with them. When the user is logged in and platform
 * user info exists, reports are keyed by member id and member number. Otherwise only a push token
 * is attached. One lazily created instance is shared through `getInstance`.
 */
package com.dranonia.tongpro.analytics;

import android.content.Context;

import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;
import com.fingerpush.android.FingerPushManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class UserInfoReporter {

    private static UserInfoReporter instance;

    public static UserInfoReporter getInstance() {

        if ( instance == null) {
            instance = new UserInfoReporter();
        }

        return instance;
    }

    public void log( String pMessage ) {
        FirebaseCrashlytics.getInstance().log(pMessage);
    }

    public void syncUserInfo( Context pContext ) {

        boolean isLogin                    = UserPreferences.getInstance().isLogin( pContext );
        JSONObject oPlatformUserInfo       = UserPreferences.getInstance().getPlatformUserInfo( pContext );
        JSONObject oLoginTokenInfo         = UserPreferences.getInstance().getLoginTokenInfo( pContext );

        String sFcmKey                     = "NULL";

        // Both conditions must hold. A login flag with empty platform user info still falls
        // through to the push-token branch below.
        if ( isLogin == true && StringDateUtils.isEmptyJsonObject(oPlatformUserInfo) == false ) {

            String sMemNum = UserPreferences.getInstance().getMemNum( pContext );
            String sMemId  = JsonUtil.getString( oPlatformUserInfo, "memId" );

            // An empty token is replaced with a NULL entry, so tokenInfo always carries a visible
            // value. Only the names of the stored entries are sent, never the tokens themselves.
            if ( StringDateUtils.isEmptyJsonObject(oLoginTokenInfo) ) {
                oLoginTokenInfo = new JSONObject();
                JsonUtil.putValue( oLoginTokenInfo, "NULL", "NULL" );
            }

            FirebaseCrashlytics.getInstance().setUserId(sMemId);
            FirebaseCrashlytics.getInstance().setCustomKey( "memNum", sMemNum );
            // `String.valueOf` turns the `JSONArray` of key names into text, so with the
            // placeholder above the key reads `["NULL"]`.
            FirebaseCrashlytics.getInstance().setCustomKey( "tokenInfo", String.valueOf( oLoginTokenInfo.names() ) );

        }
        else {
            // Fallback order: the stored registration key first, then the live FingerPush token,
            // then the literal NULL, so `FCM_KEY` is never set blank.
            sFcmKey = UserPreferences.getInstance().getRegistKey( pContext );

            if ( StringDateUtils.isEmpty(sFcmKey) ) {

                sFcmKey = FingerPushManager.getToken( pContext );

                if ( StringDateUtils.isEmpty(sFcmKey) ) {
                    sFcmKey = "NULL";
                }
            }

            FirebaseCrashlytics.getInstance().setCustomKey( "FCM_KEY", sFcmKey );
        }
    }
}
