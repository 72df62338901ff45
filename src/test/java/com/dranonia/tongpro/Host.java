package com.dranonia.tongpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranonia.tongpro.config.ApiConstants;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Plays the host's part for the app under Robolectric, and no more: Android's process and activity
 * manager (launching the activities the app starts, the running task list), the user's taps on
 * permission prompts, and the replacement server on a loopback port that the app's base URLs point at.
 */
public final class Host {

    /** The running replacement server, started once per JVM unless -Dtong.server=URL names one. */
    private static StubServer server;

    private Host() {
    }

    /** Points ApiConstants' base URLs at the replacement server (the setting: -Dtong.server=URL, else one started here). */
    public static String pointAtServer() {
        // a device's VM: Retrofit then delivers its callbacks on the main thread, as on Android
        System.setProperty("java.vm.name", "Dalvik");
        String base = System.getProperty("tong.server");
        if (base == null || base.isEmpty()) {
            if (server == null) {
                // Port 0 takes any free port; the server then lives for the rest of the JVM.
                server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
            }
            base = server.baseUrl();
        }
        // Must run before the app builds its HTTP clients or URLs from these fields; signinUrl and
        // the my-page URLs are rebuilt from their paths.
        ApiConstants.pfAppBaseUrl = base;
        ApiConstants.fileUrl = base;
        ApiConstants.fileServerUrl = base;
        ApiConstants.loginApiUrl = base;
        ApiConstants.eidUrl = base;
        ApiConstants.signinUrl = base + ApiConstants.signinPath;
        ApiConstants.mypageInfoUrl = base + ApiConstants.mypageInfoPath;
        ApiConstants.mypageSetUrl = base + ApiConstants.mypageSetPath;
        return base;
    }

    public static StubServer server() {
        return server;
    }

    /** What a device has before the app runs: providers created, the permissions the user grants. */
    public static Application prepareDevice() {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TedPermissionProvider.class, app.getPackageName() + ".tedpermissionprovider");
        // one storage root holding the public directories, as a phone has (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.READ_MEDIA_IMAGES);
        return app;
    }

    /**
     * A new process for the app, as Android gives each test run: Robolectric keeps the app's static
     * singletons between tests, and those that hold the previous Application are dropped.
     */
    private static void newProcess() {
        // Each class named here must keep a static field named "instance"; a missing class or
        // field stops the run with IllegalStateException.
        for (String name : new String[] {"com.dranonia.tongpro.api.request.HttpRequestClient",
                "com.dranonia.tongpro.api.ApiRequestFactory", "com.dranonia.tongpro.manager.LoginManager",
                "com.dranonia.tongpro.analytics.UserInfoReporter"}) {
            try {
                java.lang.reflect.Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        try { // FileProvider's roots, which it reads once a process from that run's storage
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        }
        return intent;
    }

    /** Launches the activity an intent names, as the activity manager would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                // With no component, the package manager picks the activity, and the intent is
                // given that component as a launched intent has.
                cn = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName();
                intent.setComponent(cn);
            }
            Class<T> cls = (Class<T>) Class.forName(cn.getClassName());
            // Set before the activity is built, so its start-up already sees itself on top of the
            // task.
            setTopTask(cn);
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            // setup runs create through resume and makes it visible; the 500 ms then lets its
            // first requests come back.
            T activity = controller.setup().get();
            settle(500);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running task list that the activity manager reports: the app's task with this activity on top. */
    public static void setTopTask(ComponentName top) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = top;
        info.baseActivity = top;
        info.numActivities = 1;
        // The list holds only this one task; earlier screens are not kept.
        shadowOf(am).setTasks(new ArrayList<>(Collections.singletonList(info)));
    }

    /** Runs the main looper while the app's background work (HTTP, threads) goes on, for up to ms. */
    public static void settle(long ms) {
        // The condition never holds, so this always takes the full ms.
        idleUntil(() -> false, ms);
    }

    /** Runs the main looper until the condition holds or ms have passed; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // 20 ms of looper time, then 20 ms of real sleep so background threads can post; the
            // condition is checked before the deadline, so it is tried at least once even with ms
            // 0.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Set inside the lambda, which cannot assign a local; cleared each time it is handed out.
     */
    private static Intent pending;

    /** Waits for the next activity the app starts; null if none within ms. */
    public static Intent nextStarted(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        idleUntil(() -> {
            if (pending == null) {
                pending = shadowOf(app).getNextStartedActivity();
            }
            return pending != null;
        }, ms);
        Intent intent = pending;
        pending = null;
        return intent;
    }

    /** Called for each screen that follow() reaches. */
    public interface ScreenListener {
        void onScreen(Activity activity, Intent next);
    }

    /**
     * Launches an intent, then each activity the app starts in turn, as the activity manager would;
     * returns the last screen (the one that started nothing more within waitMs).
     */
    public static Activity follow(Intent first, int maxScreens, long waitMs, ScreenListener listener) {
        Intent next = first;
        Activity last = null;
        for (int i = 0; next != null && i < maxScreens; i++) {
            last = launch(next);
            // The listener gets each screen with its following intent already known; the loop ends
            // at maxScreens or when none comes within waitMs.
            next = nextStarted(waitMs);
            if (listener != null) {
                listener.onScreen(last, next);
            }
        }
        return last;
    }

    /**
     * The sign-in page's part: posts the ID and password to the server's sign-in, then hands the two
     * tokens to the page's bridge method loginProc on the screen's WebView, as the page does.
     */
    public static void signIn(Activity screen, String id, String pw) throws Exception {
        String[] tokens = tokens(id, pw);
        Object bridge = shadowOf(webView(screen)).getJavascriptInterface("callNativeMethod");
        // The bridge method must keep this name and three String parameters; the third is passed
        // empty.
        bridge.getClass().getMethod("loginProc", String.class, String.class, String.class)
                .invoke(bridge, tokens[0], tokens[1], "");
    }

    /** A new replacement server with the seed data only (for tests that must not see others' writes). */
    public static String restartServer() {
        if (server != null) {
            // the same port: the app's HTTP clients keep the base URL they were built with
            int port = java.net.URI.create(server.baseUrl()).getPort();
            server.stop();
            server = StubServer.start(port, Paths.get("stubs/server/seed.json"));
        }
        return pointAtServer();
    }

    /**
     * A signed-in member, as after the sign-in page: the server's tokens go through the app's own
     * LoginManager.verifyToken; returns the intent of the screen it opens (home), not yet launched.
     */
    public static Intent signInAs(String id, String pw) throws Exception {
        pointAtServer();
        Application app = prepareDevice();
        String[] tokens = tokens(id, pw);
        // The callback's result is ignored; success shows only as the started home screen, and
        // none within 10 s throws with the latest toast.
        com.dranonia.tongpro.manager.LoginManager.getInstance(app).verifyToken(tokens[0], tokens[1], (Object... params) -> { });
        Intent home = nextStarted(10000);
        if (home == null) {
            throw new IllegalStateException("sign-in opened no screen: " + ShadowToast.getTextOfLatestToast());
        }
        return home;
    }

    /** The sign-in server's two tokens for an ID and password. */
    public static String[] tokens(String id, String pw) throws Exception {
        // Form-encoded id and pw; the reply must be JSON with success true and both token fields,
        // or this throws.
        String reply = post(ApiConstants.eidUrl + "/signin/proc", "application/x-www-form-urlencoded",
                "id=" + java.net.URLEncoder.encode(id, "UTF-8") + "&pw=" + java.net.URLEncoder.encode(pw, "UTF-8"));
        org.json.JSONObject json = new org.json.JSONObject(reply);
        if (!json.optBoolean("success")) {
            throw new IllegalStateException("sign-in refused: " + reply);
        }
        return new String[] {json.getString("accessToken"), json.getString("refreshToken")};
    }

    /** A POST to the server, as another device or a web page sends it (headers as name, value pairs); the reply's text. */
    public static String post(String url, String contentType, String body, String... headers) throws Exception {
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", contentType);
        // Headers come as name, value pairs, so their count must be even.
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        con.getOutputStream().write(body.getBytes("UTF-8"));
        // A reply status of 400 or above makes getInputStream throw an IOException instead of
        // returning the text.
        return new String(con.getInputStream().readAllBytes(), "UTF-8");
    }

    /** The host's camera app: writes the photo as a JPEG where the capture intent's output points. */
    public static void takePhoto(Context context, Intent capture, Bitmap photo) throws Exception {
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // JPEG quality 90 of 100.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The views of a tree that are visible, in order. */
    public static List<View> visibleViews(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        // An invisible or gone view hides its whole subtree; order is depth first, parent before
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The visible texts of a view tree. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : visibleViews(root)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                // Newlines become spaces so each text prints on one line.
                out.add(((TextView) v).getText().toString().replace('\n', ' '));
            }
        }
        return out;
    }

    /** The URL last given to the first visible WebView of the screen, or null. */
    public static String webUrl(Activity activity) {
        for (View v : visibleViews(activity.getWindow().getDecorView())) {
            if (v instanceof WebView) {
                // What was last passed to loadUrl, as Robolectric's shadow records it.
                return shadowOf((WebView) v).getLastLoadedUrl();
            }
        }
        return null;
    }

    public static WebView webView(Activity activity) {
        for (View v : visibleViews(activity.getWindow().getDecorView())) {
            if (v instanceof WebView) {
                return (WebView) v;
            }
        }
        return null;
    }

    /** The dialog showing now, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog already dismissed counts as none.
        return d != null && d.isShowing() ? d : null;
    }

    /** A printable account of a screen: its activity, texts, web URL, dialog and toast. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("screen ").append(activity.getClass().getSimpleName());
        if (activity.getIntent().getAction() != null) {
            sb.append(" (").append(activity.getIntent().getAction()).append(')');
        }
        sb.append("\n  texts: ").append(texts(activity.getWindow().getDecorView()));
        String url = webUrl(activity);
        if (url != null) {
            sb.append("\n  web: ").append(url);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("\n  dialog: ").append(texts(d.getWindow().getDecorView()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return sb.toString();
    }

    /** Draws the screen (and a dialog over it) into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) {
        try {
            View root = activity.getWindow().getDecorView();
            // At least 1×1, since a bitmap cannot have a zero side; a root not yet laid out gives
            // a blank 1×1 image.
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            Dialog d = dialog();
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                // Dims the screen (alpha 96 of 255) and centres the dialog over it, pinned to the
                // top-left when it is larger.
                canvas.drawARGB(96, 0, 0, 0);
                canvas.save();
                canvas.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
                dv.draw(canvas);
                canvas.restore();
            }
            // tong.build.dir, else "target".
            File dir = new File(System.getProperty("tong.build.dir", "target"), "screens");
            dir.mkdirs();
            File file = new File(dir, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A private field of an object, read as the tests' reflection needs it. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Only fields declared by the object's own class; an inherited field throws
        // NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
