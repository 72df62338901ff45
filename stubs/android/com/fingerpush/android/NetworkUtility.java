// Stand-in for the FingerPush SDK (com.fingerpush.android, Kissoft), a vendor SDK that no registry here serves.
// Only the two callback interfaces the app implements are provided.
package com.fingerpush.android;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class NetworkUtility {

    /** Result of a FingerPushManager call: code "200" on success, with a message and (maybe) data. */
    public interface ObjectListener {
        void onComplete(String code, String message, JSONObject data);

        void onError(String code, String message);
    }

    /** Result of FingerPushManager.getAttachedImageURL: onComplete("200", imageUrl, bitmap), or onError(code, message). */
    public interface NetworkBitmapListener {
        void onComplete(String code, String message, Bitmap bitmap);

        void onError(String code, String message);
    }
}
