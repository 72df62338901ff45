/*
 * Receives the SDK's setDevice result and reposts it onto the main looper as a
 * SetDeviceSuccessTask or SetDeviceErrorTask. Each task gets this listener and reads the helper,
 * context and identity from its fields.
 */
package com.dranonia.tongpro.fcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fingerpush.android.NetworkUtility;

import org.json.JSONObject;

/**
 * Forwards setDevice results to the main thread.
 */
class MainThreadListener implements NetworkUtility.ObjectListener {

    final FingerPushHelper helper;
    final Context context;
    final String identity;

    MainThreadListener(FingerPushHelper helper, Context context, String identity) {

        this.helper = helper;
        this.context = context;
        this.identity = identity;
    }

    @Override
    public void onComplete(String code, String message, JSONObject data) {
        // A new Handler per callback; posting to the main looper works whatever thread the SDK
        // calls back on.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new SetDeviceSuccessTask(this, code, message));
    }

    @Override
    public void onError(String code, String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new SetDeviceErrorTask(this, code, message));
    }
}
