/*
 * Handles a failed setDevice on the main thread. It logs the code, and only for code "504" runs
 * the same follow-up as a success: enable push, register the identity if non-empty, and fetch
 * device info. Other codes are only logged.
 */
package com.dranonia.tongpro.fcm;

import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.Logger;

class SetDeviceErrorTask implements Runnable {

    final MainThreadListener listener;
    final String code;
    final String message;

    SetDeviceErrorTask(MainThreadListener listener, String code,
            String message) {

        this.listener = listener;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {

        Logger.logLongDebug("FingerPushApi(FINGER_GCM)", "setDevice -> onError"
            + " code = "
            + code
            + "\nreturnMsg = "
            + message);

        if (code.equals("504")) {
            listener.helper.enablePush(listener.context, true);
            // An empty identity skips registerIdentity, so storeRegistration is not reached on
            // this path.
            if (!StringDateUtils.isEmpty(listener.identity)) {
                listener.helper.registerIdentity(listener.context,listener.identity);
            }
            listener.helper.fetchDeviceInfo(listener.context);
        }

    }
}
