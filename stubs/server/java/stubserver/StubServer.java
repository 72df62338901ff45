/*
 * Stand-in replacement for the app's backend servers, for running and testing the app here.
 * StubServer: one HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 that answers for all of the
 * app's hosts (pfAppBaseUrl, fileUrl, fileServerUrl, loginApiUrl, eidUrl): the legacy command API,
 * the platform JSON API, the file host, the sign-in stand-in and tiny placeholder web pages.
 * State lives in memory (Store), seeded from stubs/server/seed.json.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final Map<String, String> PAGE_TITLES = Map.of(
            "/set/mypage", "내 정보", "/web/home", "홈", "/web/attendance", "출결관리", "/web/grade", "성적관리",
            "/web/notice", "공지사항", "/member/agreement_info.html", "이용약관 동의",
            "/web/member/reactivateUser.asp", "휴면 해제");

    private final Store store;
    private final Tokens tokens = new Tokens();
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final LegacyApi legacy;
    private final PlatformApi platform;

    private StubServer(Store store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        legacy = new LegacyApi(store, tokens, baseUrl);
        platform = new PlatformApi(store, tokens);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with state seeded from seedFile. */
    public static StubServer start(int port, Path seedFile) {
        System.setProperty("java.awt.headless", "true");
        try {
            return new StubServer(Store.load(seedFile), port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start: " + e.getMessage(), e);
        }
    }

    /** For example "http://127.0.0.1:8089" (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The sign-in stand-in for a start/test harness: {accessToken, refreshToken}, or null for a wrong id or password. */
    public String[] signIn(String id, String pw) {
        synchronized (store) {
            Store.Member m = store.authenticate(id, pw);
            return m == null ? null : tokens.issue(store, m);
        }
    }

    /** Changes the version /base/appVersion announces (e.g. "1.0.1") and whether the update is required. */
    public void setAppVersion(String version, boolean mustUpdate) {
        synchronized (store) {
            store.appVersion = version;
            store.mustUpdate = mustUpdate;
        }
    }

    /** The last /base/appMemLog body a member's device sent (JSON text), or null if none came. */
    public String deviceLog(String memNum) {
        synchronized (store) {
            JsonObject log = store.deviceLog.get(memNum);
            return log == null ? null : log.toString();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StubServer s = start(port, seed);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- routing ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            Request req = new Request(ex);
            synchronized (store) {
                route(ex, req);
            }
        } catch (RuntimeException e) {
            // HTTP 200 even here: the app's platform callers read the body without checking the status.
            send(ex, 200, "application/json; charset=UTF-8",
                    Reply.obj("returnCode", -99, "returnMessage", "서버 오류: " + e, "success", false).toString());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Request req) throws IOException {
        String path = req.path;
        boolean post = req.method.equals("POST");
        JsonObject reply = null;
        if (post && path.equalsIgnoreCase("/api_pro/api.asp")) {
            reply = legacy.handle(req);
        } else if (post && (path.startsWith("/base/") || path.startsWith("/alarm/"))) {
            reply = platform.handle(path, req);
            if (reply == null) reply = Reply.failure("PATH", "E404", "지원하지 않는 요청입니다: " + path);
        } else if (post && path.equals("/signin/proc")) {
            String[] pair = signIn(req.str("id"), req.params.getOrDefault("pw", ""));
            reply = pair == null ? Reply.obj("success", false, "message", "아이디 또는 비밀번호가 일치하지 않습니다.")
                    : Reply.obj("success", true, "accessToken", pair[0], "refreshToken", pair[1]);
        } else if (post && path.equalsIgnoreCase("/proc/t3file_upload.asp")) {
            reply = FileStore.upload(store, req);
        } else if (path.equalsIgnoreCase("/proc/t3file_batch_delete.asp")) {
            reply = FileStore.batchDelete(store, req);
        }
        if (reply != null) {
            send(ex, 200, "application/json; charset=UTF-8", reply.toString());
            return;
        }
        Store.StoredFile file = store.files.get(path);
        if (file != null && (req.method.equals("GET") || req.method.equals("HEAD"))) {
            send(ex, 200, file.contentType, file.data);
        } else if (req.method.equals("GET") && !path.startsWith("/upload/")) {
            send(ex, 200, "text/html; charset=UTF-8", path.equals("/signin") ? signInPage() : page(path));
        } else {
            send(ex, 404, "text/plain; charset=UTF-8", "not found: " + path);
        }
    }

    /** The web sign-in page: posts to /signin/proc and hands the tokens to the app's JS bridge loginProc. */
    private static String signInPage() {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>로그인</title>"
                + "<meta name='viewport' content='width=device-width'></head><body><h1>로그인</h1>"
                + "<form id='f'><input id='id' name='id' placeholder='아이디'><input id='pw' name='pw' type='password' "
                + "placeholder='비밀번호'><button type='submit'>로그인</button></form><p id='msg'></p><script>"
                + "document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "var b='id='+encodeURIComponent(id.value)+'&pw='+encodeURIComponent(pw.value);"
                + "fetch('/signin/proc',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},body:b})"
                + ".then(function(r){return r.json();}).then(function(j){if(!j.success){msg.textContent=j.message;return;}"
                + "if(window.callNativeMethod){window.callNativeMethod.loginProc(j.accessToken,j.refreshToken,'');}"
                + "else{msg.textContent='signed in';}});};</script></body></html>";
    }

    /** A placeholder page naming the page asked for (the web pages themselves are not rebuilt). */
    private static String page(String path) {
        String title = PAGE_TITLES.getOrDefault(path, path);
        String safe = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + safe + "</title></head><body><h1>" + safe
                + "</h1><p>stand-in page</p><script>function goWebRefresh(){location.reload();}</script></body></html>";
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : data.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
