/*
 * Static logging front end over android.util.Log. The debug, verbose and dump methods print only
 * while debugEnabled is true; logError and logInfo always print. Each message is tagged by
 * buildTag with the calling class, method, file and line. Long text is split into chunks, intents
 * and JSON objects are dumped between S and E marker lines, and a static StringBuffer collects
 * text through the singleton instance.
 */
package com.dranonia.tongpro.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public class Logger {
    private static boolean debugEnabled;
    /**
     * The chunk length logLongInfo uses; logLongDebug uses its own fixed 4000.
     */
    private static int chunkSize = 3_000;
    private static String TAG_PREFIX = "APP#";

    /**
     * logBuffer has no initializer, so the buffer this eager constructor call creates survives
     * static initialization.
     */
    private static Logger instance = new Logger();
    private static StringBuffer logBuffer;

    private Logger() {
        logBuffer = new StringBuffer();
    }

    public static void logDebug(String msg) {
        if (debugEnabled) {
            // Appending "" turns a null msg into the text "null" instead of passing null to Log.
            msg = msg + "";
            Log.d(buildTag(), msg);
        }
    }

    public static void logLongDebug(String tag, String longMsg) {
        if (debugEnabled) {
            try {
                // A 9000-character message prints as 4000, 4000 and 1000 characters, and every
                // chunk but the last starts with a newline.
                while (longMsg.length() > 0) {
                    if (longMsg.length() > 4000) {
                        Log.d(buildTag(), "\n" + longMsg.substring(0, 4000));
                        longMsg = longMsg.substring(4000);
                    } else {
                        Log.d(buildTag(), longMsg);
                        longMsg = "";
                    }
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }
    }

    public static void logError(String msg) {
        msg = msg + "";
        Log.e(buildTag(), msg);
    }

    public static void logErrorDetail(String TAG, String msg) {
        if (debugEnabled)
            Log.e(buildTag(), msg);
    }

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    public static void logInfo(String msg) {
        msg = msg + "";
        Log.i(buildTag(), msg);
    }

    public static void logLongInfo(String TAG, String longMsg) {
        if (debugEnabled) {
            try {
                while (longMsg.length() > 0) {
                    // Here every chunk, the last included, starts with two newlines, so 7000
                    // characters print as 3000, 3000 and 1000.
                    if (longMsg.length() > chunkSize) {

                        Log.i(buildTag(), "\n\n" + longMsg.substring(0, chunkSize));
                        longMsg = longMsg.substring(chunkSize);
                    } else {
                        Log.i(buildTag(), "\n\n" + longMsg);
                        longMsg = "";
                    }
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }
    }

    public static void logIntent(Intent intent) {
        if (debugEnabled) {
            String TAG = "intent";
            logLongInfo(buildTag(), TAG + " S =============================================================================================================================");

            if (intent == null) {
                Log.d(buildTag(), "intent is null");
            } else {
                if (intent.getData() != null) {
                    Log.d(buildTag(), TAG + " data : " + intent.getData().toString());
                }

                try {
                    Log.d(buildTag(), TAG + " action : " + intent.getAction());
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            Object value = extras.get(key);
                            // Only String, Integer, Boolean, Long and ArrayList values are
                            // printed; any other type shows as Unknown Type.
                            if (value instanceof String) {
                                Log.d(buildTag(), TAG + " " + key + " : " + (String) value);
                            } else if (value instanceof Integer) {
                                Log.d(buildTag(), TAG + " " + key + " : " + (Integer) value);
                            } else if (value instanceof Boolean) {
                                Log.d(buildTag(), TAG + " " + key + " : " + (Boolean) value);
                            } else if (value instanceof Long) {
                                Log.d(buildTag(), TAG + " " + key + " : " + (Long) value);
                            } else if (value instanceof ArrayList<?>) {
                                Log.d(buildTag(), TAG + " " + key + " : " + ((ArrayList<?>) value).toString());
                            } else {
                                Log.d(buildTag(), TAG + " " + key + " : Unknown Type..");
                            }
                        }
                    }
                } catch (Exception e) {
                    // The E marker is printed on the exception path too, so each dump is closed.
                    logLongInfo(buildTag(), TAG + " E =============================================================================================================================");
                    return;
                }
            }
            logLongInfo(buildTag(), TAG + " E =============================================================================================================================");
        }
    }

    public static void logIntentWithTag(String TAG, Intent intent) {
        logIntent(intent);
    }

    public static void logJson(String TAG, JSONObject mJsonObject) {
        if (!debugEnabled) {
            return;
        }
        String isArray = "JsonArray";

        // TAG must not be null, since equals is called on it. A non-empty tag is wrapped in
        // parentheses after the type label.
        if (!TAG.equals("")) {
            TAG = "(" + TAG + ")";
        }

        if (mJsonObject == null) {
            Log.d(Logger.buildTag(), " \nJsonObject S =============================================================================================================================\n" + "type : " + isArray + TAG + "\n" + "JsonObject is null" + "\nJsonObject E =============================================================================================================================");
        } else {
            isArray = "JsonObject";
            GsonBuilder builder = new GsonBuilder();
            builder.setPrettyPrinting();
            // The org.json object is parsed again with Gson so it can be printed indented.
            Log.d(Logger.buildTag(), " \nJsonObject S =============================================================================================================================\n" + "type : " + isArray + TAG + "\n" + builder.create().toJson(new JsonParser().parse(mJsonObject.toString())) + "\nJsonObject E =============================================================================================================================");
        }
    }

    // Builds a log tag from the calling class, method, file and line
    private static String buildTag() {
        final int MAX_TAG_SIZE = 80;

        TAG_PREFIX = "APP#";

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Index 4 is a fixed depth in the trace, so buildTag's position under the public log
        // method matters. Wrapping the call in another method shifts which frame is named.
        StackTraceElement element = trace[4];
        String fileName = element.getFileName();
        String className = element.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String methodName = element.getMethodName();
        int lineNumber = element.getLineNumber();
        String fileCaller = "(" + fileName + ":" + lineNumber + ")";
        String classCaller = TAG_PREFIX + " " + className + "." + methodName;
        // A tag over 80 characters is cut in its class part. Example: a 70-character class part
        // and a 15-character file part make 85, so the class part is cut to 65 and "..." is added,
        // 83 characters in all.
        return ((classCaller.length() + fileCaller.length()) > MAX_TAG_SIZE ? classCaller.substring(0, MAX_TAG_SIZE - fileCaller.length()) + "..." : classCaller) + fileCaller;
    }

    public static void logVerbose(String msg) {
        if (debugEnabled) {
            msg = msg + "";
            // This one uses a fixed tag rather than buildTag.
            Log.v("TONG_TEST_LOG", msg);
        }
    }

    public void clearBuffer() {
        logBuffer = new StringBuffer();
    }

    public String getLogBuffer() {
        // Outside debug mode the buffer contents are withheld and a fixed marker string is
        // returned.
        if (!debugEnabled) {
            return "IS REAL";
        }

        if (logBuffer != null) {
            return logBuffer.toString();
        } else {
            return "API LOG BUFFER NULL!!!";
        }
    }

    public void appendToBuffer(String str) {
        if (debugEnabled) {
            // Creates the buffer again if needed; clearBuffer swaps in a new buffer rather than
            // emptying it.
            if (logBuffer == null) {
                logBuffer = new StringBuffer();
            }
            logBuffer.append(str);
        }
    }

}
