/*
 * Tests how the app behaves on the network, under Robolectric against a local test server that is
 * restarted before each test. The start-up test removes the active network and checks what the
 * launcher start does in two cases: the server answers, or the base URL points where nothing
 * answers. The callback test sends three requests through ResponseCallback and checks what the
 * caller gets back. Reply records what onResult or onError delivered, and the test polls it with
 * await. The token test sends the same platform request with and without stored tokens and
 * collects each body through Keep. These tests overwrite static URLs in ApiConstants, so tearDown
 * calls Host.pointAtServer after each test.
 */
package com.dranonia.tongpro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.http.PlatformHttpClient;
import com.dranonia.tongpro.platform.web.AtvWebPlatform;
import com.dranonia.tongpro.util.UserPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The network under the jobs: the start without a network, and how replies and failures reach the caller. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * A loopback address on port 1, used as a base URL where no server is expected to listen, so
     * requests fail when they try to connect.
     */
    private static final String DEAD = "http://127.0.0.1:1";
    private Application app;

    @Before
    public void setUp() {
        // The server is restarted before the device is prepared, so each test starts from a fresh
        // server.
        Host.restartServer();
        app = Host.prepareDevice();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so a base URL overwritten with DEAD does
        // not carry into the next test.
        Host.pointAtServer();
    }

    /**
     * Returns an empty list when no dialog is showing, so callers can poll and build assertion
     * messages without checking for null.
     */
    private static List<String> dialogTexts() {
        Dialog d = Host.dialog();
        return d == null ? List.of() : Host.texts(d.getWindow().getDecorView());
    }

    private static boolean dialogSays(String text) {
        // Joins the dialog texts with spaces and polls for up to 6000 ms. It returns false on
        // timeout, so the caller's assertTrue fails instead of waiting forever.
        return Host.idleUntil(() -> String.join(" ", dialogTexts()).contains(text), 6000);
    }

    @Test
    public void withoutANetworkTheStartChecksTheServerFirst() {
        // With no active network info, the ConnectivityManager reports the device as offline,
        // which is the case this start path checks.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // the server answers: a warning, then the start goes on to the sign-in page
        Activity intro = Host.launch(Host.launcherIntent());
        // Passing the current dialog texts as the assertion message shows what the dialog did say
        // if the expected warning never appears.
        assertTrue(dialogTexts().toString(), dialogSays("절전모드 상태인 경우"));
        Host.dialog().findViewById(R.id.btnAlertOk).performClick();
        // The screen that Host.follow reaches from the next started intent, with the limits 3 and
        // 2000, must be the web sign-in platform.
        Activity last = Host.follow(Host.nextStarted(3000), 3, 2000, null);
        assertTrue(last instanceof AtvWebPlatform);
        // the server does not answer either: the start stops with the message
        ApiConstants.pfAppBaseUrl = DEAD;
        intro = Host.launch(Host.launcherIntent());
        assertTrue(dialogSays("네트워크에 연결되어 있지 않습니다."));
        Host.dialog().findViewById(R.id.btnAlertOk).performClick();
        // After OK, the intro screen is finishing: the start ended there.
        assertTrue(intro.isFinishing());
    }

    /** What ResponseCallback hands on: [returnCode, message, path asked] or [null, error]. */
    private static final class Reply extends ResponseCallback {
        /**
         * Stays null until either callback fires. For onResult it holds the code, message and
         * path; for onError it holds null and the message.
         */
        Object[] got;

        Reply(Activity screen) {
            super(screen, null);
        }

        @Override
        protected void onError(Call call, String errorMessage) {
            got = new Object[] {null, errorMessage};
        }

        @Override
        protected void onResult(Call call, int returnCode, String returnMessage, JSONObject json, Response response) {
            // Records the encoded path of the URL that actually went out, so the test can check
            // which endpoint answered.
            got = new Object[] {returnCode, returnMessage, call.request().url().encodedPath()};
        }

        /**
         * Polls for up to 8000 ms and returns null if neither callback ran. Indexing that result
         * then ends the test with an exception.
         */
        Object[] await() {
            Host.idleUntil(() -> got != null, 8000);
            return got;
        }
    }

    @Test
    public void refusalsHttpErrorsAndFailuresReachTheCaller() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        // a legacy refusal: onResult with the server's code and message
        Reply refused = new Reply(screen);
        // A wrong password is refused by the legacy API. onResult receives code 0 and the server's
        // message, not onError.
        ApiRequestFactory.getInstance(screen).loginUser("teacher01", "wrong").enqueue(refused);
        assertEquals(0, refused.await()[0]);
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", refused.got[1]);
        assertEquals("/api_pro/api.asp", refused.got[2]);
        // an HTTP error (the API is not where the app looks): the network toast and -99
        HttpRequestClient client = new HttpRequestClient(screen);
        // The API path is moved to one the server does not serve, which produces an HTTP error
        // instead of a refusal.
        client.setApiPath("/moved/api_pro/api.asp");
        client.setCommand("LoginUser");
        Reply error = new Reply(screen);
        client.enqueueForm(error);
        // For the HTTP error, the callback still goes through onResult, with code -99, and the
        // network toast is shown.
        assertEquals(-99, error.await()[0]);
        assertEquals(app.getString(R.string.network_error_msg2), ShadowToast.getTextOfLatestToast());
        // no server at all: the network error dialog and onError
        ApiConstants.pfAppBaseUrl = DEAD;
        client = new HttpRequestClient(screen);
        client.setCommand("LoginUser");
        Reply failed = new Reply(screen);
        client.enqueue(failed);
        assertEquals(null, failed.await()[0]);
        // The dialog holds exactly two texts: the network message and the confirm button label.
        assertEquals(List.of(app.getString(R.string.network_error_msg2), "확인"), dialogTexts());
    }

    @Test
    public void platformCallsCarryTheStoredTokens() throws Exception {
        // Host.tokens returns the access token at index 0 and the refresh token at index 1. They
        // are stored under the same keys the app reads after sign-in.
        String[] tokens = Host.tokens("teacher01", "teach1234");
        UserPreferences.getInstance().setLoginTokenInfo(app,
                new JSONObject().put("accessToken", tokens[0]).put("refreshToken", tokens[1]));
        // Slot 0 receives the reply to the call with tokens and slot 1 the reply without them.
        // Each Keep writes only its own slot.
        JSONObject[] replies = new JSONObject[2];
        PlatformHttpClient client = new PlatformHttpClient(app);
        client.setApiPath(ApiConstants.alarmListPath);
        client.sendWithAccessToken(new Keep(replies, 0));
        client.setApiPath(ApiConstants.alarmListPath);
        client.sendBody(new Keep(replies, 1)); // the same call without the token headers
        // Both calls run at once, and the test waits for both slots. A null slot after 8000 ms
        // makes the next line fail.
        Host.idleUntil(() -> replies[0] != null && replies[1] != null, 8000);
        assertTrue(replies[0].toString(), replies[0].optBoolean("success"));
        // Without the token headers, the platform API answers with errorType TOKEN instead of
        // success.
        assertEquals("TOKEN", replies[1].optString("errorType"));
    }

    /**
     * Parses each response body into its own slot of a shared array, so two concurrent calls can
     * be told apart.
     */
    private static final class Keep implements Callback {
        private final JSONObject[] into;
        private final int at;

        Keep(JSONObject[] into, int at) {
            this.into = into;
            this.at = at;
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                // The body is turned into a string before parsing. A null body becomes "null",
                // which JSONObject rejects, and the result is an IllegalStateException.
                into[at] = new JSONObject(String.valueOf(response.body()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            // A transport failure is rethrown instead of filling the slot. The slot stays null and
            // the waiting test then fails.
            throw new IllegalStateException(t);
        }
    }
}
