// Stand-in for the FingerPush SDK (com.fingerpush.android, Kissoft), a vendor SDK that no registry here serves.
// The vendor class is a FirebaseMessagingService that hands each push to onMessage(Context, Bundle); this one is a
// plain Service (no Firebase here): a push is delivered by calling onMessage with the push keys ("data.message", ...).
package com.fingerpush.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FingerPushFcmListener extends Service {

    /** Called with the push payload; the keys are the ones the push service sends ("data.message", ...). */
    public abstract void onMessage(Context context, Bundle data);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
