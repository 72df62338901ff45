// Stand-in for the FingerPush SDK (com.fingerpush.android, Kissoft), a vendor SDK that no registry here serves.
// It answers the app's calls without a push server: setDevice makes a device token (UUID-based) and keeps it,
// with the identity and the push switch, in the app's SharedPreferences. Listener callbacks are delivered on the
// calling thread (the app posts to the main thread itself where it needs to). The only network access is the
// attached-image fetch, which runs on a background thread and answers on the main thread.
package com.fingerpush.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fingerpush.android.dataset.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class FingerPushManager {

    private static final String TAG = "FingerPushStandIn";
    private static final String PREFS = "com.fingerpush.android.standin";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_DEVICE_IDX = "deviceIdx";
    private static final String KEY_IDENTITY = "identity";
    private static final String KEY_PUSH_ENABLED = "pushEnabled";

    private final Context context;

    private FingerPushManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A manager bound to the given context's application (all state lives in its SharedPreferences). */
    public static FingerPushManager getInstance(Context context) {
        return new FingerPushManager(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The device token made by setDevice, or null before the device is registered. */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    /** The device index given by setDevice, or null before the device is registered. */
    public static String getDeviceIdx(Context context) {
        return prefs(context).getString(KEY_DEVICE_IDX, null);
    }

    /** Registers the device: makes a token on the first call and keeps it; answers "200". */
    public void setDevice(NetworkUtility.ObjectListener listener) {
        SharedPreferences p = prefs(context);
        String token = p.getString(KEY_TOKEN, null);
        if (token == null) {
            token = "standin-" + UUID.randomUUID();
            String idx = String.valueOf(UUID.randomUUID().getMostSignificantBits() & 0x7fffffffL);
            p.edit().putString(KEY_TOKEN, token).putString(KEY_DEVICE_IDX, idx).commit();
        }
        Log.d(TAG, "setDevice -> token " + token);
        listener.onComplete("200", "OK", new JSONObject());
    }

    public void setIdentity(String identity, NetworkUtility.ObjectListener listener) {
        prefs(context).edit().putString(KEY_IDENTITY, identity).commit();
        Log.d(TAG, "setIdentity -> " + identity);
        listener.onComplete("200", "OK", new JSONObject());
    }

    public void setPushEnable(boolean enable, NetworkUtility.ObjectListener listener) {
        prefs(context).edit().putBoolean(KEY_PUSH_ENABLED, enable).commit();
        Log.d(TAG, "setPushEnable -> " + enable);
        listener.onComplete("200", "OK", new JSONObject());
    }

    /** Answers "200" with a JSONObject (DeviceInfo keys) built from what this stand-in keeps. */
    public void getDeviceInfo(NetworkUtility.ObjectListener listener) {
        SharedPreferences p = prefs(context);
        JSONObject data = new JSONObject();
        try {
            data.put(DeviceInfo.APPKEY, context.getPackageName());
            data.put(DeviceInfo.DEVICE_TYPE, "A");
            data.put(DeviceInfo.ACTIVITY, p.getBoolean(KEY_PUSH_ENABLED, true) ? "A" : "D");
            data.put(DeviceInfo.AD_ACTIVITY, "D");
            data.put(DeviceInfo.IDENTITY, p.getString(KEY_IDENTITY, ""));
            data.put(DeviceInfo.TIMEZONE, TimeZone.getDefault().getID());
            data.put(DeviceInfo.COUNTRY, Locale.getDefault().getCountry());
            String verCode = "";
            String verName = "";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                verCode = String.valueOf(info.versionCode);
                verName = info.versionName != null ? info.versionName : "";
            } catch (Exception e) {
                Log.w(TAG, "getDeviceInfo: no package info", e);
            }
            data.put(DeviceInfo.VERCODE, verCode);
            data.put(DeviceInfo.VERNAME, verName);
            data.put(DeviceInfo.OSVER, Build.VERSION.RELEASE);
        } catch (JSONException e) {
            listener.onError("500", e.toString());
            return;
        }
        listener.onComplete("200", "OK", data);
    }

    /** The push text as it is (the vendor SDK unescapes its own markup here; this stand-in has none). */
    public String parseText(String text) {
        return text;
    }

    /** Loads the image with HttpURLConnection on a background thread; answers on the main thread. */
    public void getAttachedImageURL(final String imageUrl, final NetworkUtility.NetworkBitmapListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String code = "-1";
                String error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    int status = connection.getResponseCode();
                    code = String.valueOf(status);
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        if (bitmap == null) {
                            error = "image could not be decoded";
                        }
                    } else {
                        error = "image request failed: HTTP " + status;
                    }
                } catch (Exception e) {
                    error = "image request failed: " + e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                final String resultCode = bitmap != null ? "200" : code;
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onComplete(resultCode, imageUrl, result);
                        } else {
                            Log.w(TAG, "getAttachedImageURL " + imageUrl + ": " + message);
                            listener.onError(resultCode, message);
                        }
                    }
                });
            }
        }, "FingerPushStandIn-image").start();
    }
}
