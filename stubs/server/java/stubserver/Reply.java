/*
 * Stand-in replacement for the app's backend servers, for running and testing the app here.
 * Reply: small builders for the JSON replies (legacy {returnCode, returnMessage, ...} and
 * platform {success, errorType, messageCd, message, ...}).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Reply {

    private Reply() {
    }

    /** A JSON object from key, value pairs; values may be String, Number, Boolean, JsonElement or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        if (v == null) {
            o.addProperty(key, "");
        } else if (v instanceof JsonElement) {
            o.add(key, (JsonElement) v);
        } else if (v instanceof Number) {
            o.addProperty(key, (Number) v);
        } else if (v instanceof Boolean) {
            o.addProperty(key, (Boolean) v);
        } else {
            o.addProperty(key, v.toString());
        }
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** Legacy success: returnCode 1. */
    static JsonObject ok(Object... kv) {
        JsonObject o = obj("returnCode", 1, "returnMessage", "");
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** Legacy failure: returnCode <= 0 with a message for the user. */
    static JsonObject fail(int code, String message) {
        return obj("returnCode", code, "returnMessage", message);
    }

    /** Platform success. */
    static JsonObject success(Object... kv) {
        JsonObject o = obj("success", true, "errorType", "", "messageCd", "", "message", "");
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** Platform failure (always sent with HTTP 200). */
    static JsonObject failure(String errorType, String messageCd, String message) {
        return obj("success", false, "errorType", errorType, "messageCd", messageCd, "message", message);
    }
}
