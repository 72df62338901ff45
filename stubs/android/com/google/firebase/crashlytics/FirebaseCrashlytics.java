// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): the real library cannot start
// without the vendor's build plugin (google-services values, mapping upload) and its servers. This one keeps what
// the app reports in memory and writes it to android.util.Log; it sends nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "CrashlyticsStandIn";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;
    private String userId;
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    /**
     * This never fails, while the real getInstance throws when the default FirebaseApp is not
     * initialised.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled = " + enabled);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "userId = " + identifier);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, "key " + key + " = " + value);
    }

    public synchronized void log(String message) {
        logs.add(message);
        Log.i(TAG, "log: " + message);
    }
}
