/*
 * Static helpers for device and platform concerns. They cover runtime permission requests through
 * TedPermission, a Google Play services check, HTML parsing, color and drawable lookup, a JSON
 * summary of the phone model and OS version, and a connectivity check. Where the Android API
 * differs between releases, each method picks a call by Build.VERSION.SDK_INT. The only shared
 * state is the static networkConnected flag, which the M-and-above branch of isNetworkConnected
 * writes and then returns.
 */
package com.dranonia.tongpro.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import org.json.JSONObject;

@SuppressWarnings("HardCodedStringLiteral")
public class DeviceUtils{

    /**
     * Holds the last result of the M-and-above connectivity check. Being static, it is shared by
     * all callers and overwritten on each call; the pre-M branch neither reads nor writes it.
     */
    private static boolean networkConnected;

    /**
     * The outcome arrives asynchronously through permissionListener, not as a return value; the
     * context parameter is not read by the body.
     */
    public static void requestPermissions(final Context context, String rationaleMsg, String[] permissions, final com.gun0912.tedpermission.PermissionListener permissionListener){
        com.gun0912.tedpermission.normal.TedPermission.Builder tedPermission = com.gun0912.tedpermission.normal.TedPermission.create();
        tedPermission.setPermissionListener(permissionListener);
        tedPermission.setRationaleMessage(rationaleMsg);
        tedPermission.setPermissions(permissions);
        // check() comes last because it starts the request with whatever listener, rationale and
        // permission list the builder holds at that moment.
        tedPermission.check();
    }

    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it shows the Play services
     * resolution dialog if the error is user-resolvable, or a plain alert if not, and returns
     * false.
     */
    public static boolean checkPlayServices(final Context context) {
        com.google.android.gms.common.GoogleApiAvailability googleApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int playStatus = googleApi.isGooglePlayServicesAvailable(context);
        if (playStatus != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (googleApi.isUserResolvableError(playStatus)) {
                // The cast requires an Activity whenever the error is user-resolvable; any other
                // Context type throws ClassCastException here. 9000 is passed as the dialog's
                // request code.
                googleApi.getErrorDialog((Activity) context, playStatus,
                        9000).show();
            } else {
                AlertUtil alertUtil = new AlertUtil();
                alertUtil.showAlert(context, "This device is not supported.");

            }
            return false;
        }
        return true;
    }

    public static Spanned fromHtml(String html){
        Spanned result;
        // Below N only the one-argument Html.fromHtml exists, so the flag-taking overload is used
        // from N upward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            result = Html.fromHtml(html);
        } else {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for
            // versions below android N
            // we are using this flag to give a consistent behaviour
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }

        return result;
    }

    /**
     * Resolves a color resource to its ARGB int, through ContextCompat on M and later and through
     * Resources.getColor before that.
     */
    public static final int getColorCompat(Context context, @ColorRes int rId) {
        int nRet = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nRet = androidx.core.content.ContextCompat.getColor(context, rId);
        } else {
            nRet = context.getResources().getColor(rId);
        }

        return nRet;
    }

    /**
     * Uses the same split as getColorCompat, but at LOLLIPOP: ContextCompat.getDrawable from there
     * on, and Resources.getDrawable below it.
     */
    public static final Drawable getDrawableCompat(Context context, @DrawableRes int rId) {
        Drawable retDrawable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            retDrawable = androidx.core.content.ContextCompat.getDrawable(context, rId);
        } else {
            retDrawable = context.getResources().getDrawable(rId);
        }

        return  retDrawable;
    }

    public static JSONObject getPhoneInfo(Context context){
        // The model and manufacturer are joined as MODEL(MANUFACTURER); for example, model "ABC-1"
        // from maker "maker" gives "ABC-1(maker)".
        String strModel = android.os.Build.MODEL +"(" + android.os.Build.MANUFACTURER + ")";
        String strVersion = android.os.Build.VERSION.RELEASE;

        Logger.logLongInfo("PhoneState", "PhoneState_MODEL = " + strModel);
        Logger.logLongInfo("PhoneState", "PhoneState_VERSION.RELEASE = " + strVersion);

        // The result holds two keys, modelName and osVersion, and both are also logged before
        // being stored.
        JSONObject jo_info = new JSONObject();
        JsonUtil.putValue(jo_info, "modelName", strModel);
        JsonUtil.putValue(jo_info, "osVersion", strVersion);

        return jo_info;
    }

    public static boolean isNetworkConnected(Context context) {
        // Before M, mobile and Wi-Fi are queried separately, and a null NetworkInfo counts as that
        // type being absent. The method returns true if any present type reports isConnected.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mobile == null && wifi == null) {
                return false;
            } else if (mobile == null) {
                return wifi.isConnected();
            } else if (wifi == null) {
                return mobile.isConnected();
            } else {
                return mobile.isConnected() || wifi.isConnected();
            }
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            //Obtain the current active network information, or null
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null){
                Logger.logDebug("isNetworkON : " + netInfo.toString());

                // Wi-Fi or mobile counts as connected while still connecting. Any other type
                // counts only once its state is CONNECTED, so a connecting network of another type
                // yields false.
                if (
                        (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnectedOrConnecting())
                                ||
                                (netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo.isConnectedOrConnecting())
                                ||
                                (netInfo.getState() == NetworkInfo.State.CONNECTED)
                        ) {
                    networkConnected = true;
                } else {
                    networkConnected = false;
                }
            }
            else {
                Logger.logDebug("isNetworkON : NULL");
                networkConnected = false;
            }

            // Returns the static flag just assigned above, so callers see this call's result.
            return networkConnected;
        }
    }
}
