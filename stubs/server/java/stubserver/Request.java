/*
 * Stand-in replacement for the app's backend servers, for running and testing the app here.
 * Request: one parsed HTTP request. Form fields, query fields and JSON body fields all land in
 * one parameter map whose keys are case-insensitive (the app sends s_schoolId, s_schoolid and
 * s_schoolID for the same value).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Request {

    final String method;
    final String path;
    final String contentType;
    final byte[] body;
    final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, List<String>> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final HttpExchange exchange;

    Request(HttpExchange ex) throws IOException {
        exchange = ex;
        method = ex.getRequestMethod().toUpperCase();
        path = normalizePath(ex.getRequestURI().getRawPath());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        contentType = ct == null ? "" : ct;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            parseForm(rawQuery, query);
        }
        for (Map.Entry<String, List<String>> e : query.entrySet()) params.put(e.getKey(), e.getValue().get(0));
        String lower = contentType.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            Map<String, List<String>> form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            parseForm(new String(body, StandardCharsets.UTF_8), form);
            for (Map.Entry<String, List<String>> e : form.entrySet()) params.put(e.getKey(), e.getValue().get(0));
        } else if (lower.startsWith("application/json") && body.length > 0) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        }
    }

    /** Decodes the raw path (percent-encoded characters) and folds repeated slashes. */
    static String normalizePath(String raw) {
        String p = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        p = p.replaceAll("/{2,}", "/");
        return p.isEmpty() ? "/" : p;
    }

    private static void parseForm(String text, Map<String, List<String>> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    String header(String name) {
        String v = exchange.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** A parameter as text; "" when absent. */
    String str(String key) {
        String v = params.get(key);
        return v == null ? "" : v.trim();
    }

    /** A parameter as a whole number, or def when absent or not a number. */
    int num(String key, int def) {
        try {
            return Integer.parseInt(str(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A comma list of numbers such as "12,34," (empty items and zeros are skipped). */
    List<Integer> ids(String key) {
        List<Integer> out = new ArrayList<>();
        for (String part : str(key).split(",")) {
            try {
                int v = Integer.parseInt(part.trim());
                if (v > 0 && !out.contains(v)) out.add(v);
            } catch (NumberFormatException e) {
                // skip empty or odd items
            }
        }
        return out;
    }

    List<String> all(String key) {
        List<String> v = query.get(key);
        return v == null ? new ArrayList<>() : v;
    }
}
