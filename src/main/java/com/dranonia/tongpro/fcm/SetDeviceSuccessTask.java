/*
 * Handles a completed setDevice on the main thread. Codes "200" or "201" enable push and register
 * the identity if it is non-empty. Unlike the error task, device info is fetched for every code.
 */
package com.dranonia.tongpro.fcm;

import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.Logger;
import com.fingerpush.android.FingerPushManager;

class SetDeviceSuccessTask implements Runnable {

    final MainThreadListener listener;
    final String code;
    final String message;

    SetDeviceSuccessTask(MainThreadListener listener, String code,
            String message) {

        this.listener = listener;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {

        Logger.logLongDebug("FingerPushApi(FINGER_GCM)", "setDevice -> onComplete"
            + " code = "
            + code
            + "\nreturnMsg = "
            + message
            + "\ntokenID = "
            + FingerPushManager.getToken(listener.context));

        // Any other completion code skips enabling and identity registration but still reaches
        // fetchDeviceInfo.
        if (code.equals("200") || code.equals("201")) {
            listener.helper.enablePush(listener.context, true);
            if (!StringDateUtils.isEmpty(listener.identity)) {
                listener.helper.registerIdentity(listener.context,listener.identity);
            }
        }

        listener.helper.fetchDeviceInfo(listener.context);
    }
}
