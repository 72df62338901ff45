/*
 * Tests the signed-in session as seen from home. setUp signs in, builds AtvWebHome through an
 * ActivityController, marks it as the top task and lets it settle. The controller is kept so that
 * a later intent can be delivered to the running home. openSettings reaches the settings web
 * screen through the drawer button. The tests drive the settings page's JavaScript bridge to log
 * out, replay page starts to check how token cookies and stored tokens are kept in step, and read
 * logged crash-report keys.
 */
package com.dranonia.tongpro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.platform.web.AtvWebPlatform;
import com.dranonia.tongpro.util.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The signed-in session: logout from the settings page, and the token cookies the web screens get. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Application app;
    /**
     * Holds the controller, not just the activity, so logoutFromTheSettingsPageEndsOnTheSignInPage
     * can call newIntent on the same running home.
     */
    private ActivityController<AtvWebHome> home;

    @Before
    public void setUp() throws Exception {
        Host.restartServer();
        app = RuntimeEnvironment.getApplication();
        Intent homeIntent = Host.signInAs("teacher01", "teach1234");
        home = Robolectric.buildActivity(AtvWebHome.class, homeIntent);
        Host.setTopTask(homeIntent.getComponent());
        home.setup();
        Host.settle(500);
    }

    /** The drawer's settings button: the settings web page over home. */
    private Activity openSettings() {
        // Drains earlier starts, so the intent after the click is the one the settings button
        // started.
        while (Host.nextStarted(0) != null) {
            // earlier starts
        }
        home.get().findViewById(R.id.btn_config).performClick();
        return Host.launch(Host.nextStarted(2000));
    }

    private static String accessToken(Application app) throws Exception {
        // Only valid while signed in. After logout getLoginTokenInfo returns null, as the logout
        // test asserts.
        return UserPreferences.getInstance().getLoginTokenInfo(app).getString("accessToken");
    }

    @Test
    public void logoutFromTheSettingsPageEndsOnTheSignInPage() throws Exception {
        Activity settings = openSettings();
        // getJavascriptInterface returns a plain Object, so logoutProc is looked up and invoked by
        // reflection, as the page's script would call it.
        Object bridge = shadowOf(Host.webView(settings)).getJavascriptInterface("callNativeMethod");
        bridge.getClass().getMethod("logoutProc").invoke(bridge);
        Intent back = Host.nextStarted(2000);
        // Logging out finishes the settings screen and sends an intent back to home.
        assertTrue(settings.isFinishing());
        assertEquals(AtvWebHome.class.getName(), back.getComponent().getClassName());
        home.newIntent(back); // CLEAR_TOP|SINGLE_TOP: the running home gets it
        // Home receives the intent, finishes, and starts the sign-in page with the logout action.
        Activity signIn = Host.launch(Host.nextStarted(2000));
        assertTrue(home.get().isFinishing());
        assertTrue(signIn instanceof AtvWebPlatform);
        assertEquals("INTENT_ACTION_LOGOUT", signIn.getIntent().getAction());
        // The sign-in URL carries query parameters after the base signinUrl.
        assertTrue(Host.webUrl(signIn).startsWith(ApiConstants.signinUrl + "?"));
        assertFalse(UserPreferences.getInstance().isLogin(app));
        // Logout clears both the login flag and the stored tokens.
        assertNull(UserPreferences.getInstance().getLoginTokenInfo(app));
    }

    @Test
    public void webScreensGetTheTokenCookiesAndALaterCookieTokenIsKept() throws Exception {
        Activity settings = openSettings();
        WebView web = Host.webView(settings);
        String stored = accessToken(app);
        // Robolectric's WebView loads no pages, so the client's onPageStarted is called by hand.
        // That is where the app writes the token cookies.
        shadowOf(web).getWebViewClient().onPageStarted(web, Host.webUrl(settings), null);
        // The token cookies are set on the ".service.example" domain.
        String cookie = CookieManager.getInstance().getCookie(".service.example");
        assertTrue(cookie, cookie.contains("ACCESS_TOKEN=" + stored));
        assertTrue(cookie, cookie.contains("REFRESH_TOKEN="));
        // the web pages renewed the token: the cookie's one expires later, so the app keeps it
        String later = part("{\"alg\":\"HS256\"}") + "." + part("{\"sub\":\"70001\",\"exp\":"
                + (System.currentTimeMillis() / 1000 + 7200) + "}") + "." + part("sig");
        CookieManager.getInstance().setCookie(".service.example", "ACCESS_TOKEN=" + later);
        shadowOf(web).getWebViewClient().onPageStarted(web, Host.webUrl(settings), null);
        assertEquals(later, accessToken(app));
        assertTrue(CookieManager.getInstance().getCookie(".service.example").contains("ACCESS_TOKEN=" + later));
        // an earlier cookie token does not replace it
        CookieManager.getInstance().setCookie(".service.example", "ACCESS_TOKEN=" + stored);
        shadowOf(web).getWebViewClient().onPageStarted(web, Host.webUrl(settings), null);
        assertEquals(later, accessToken(app));
        // an emptied cookie token: the stored one is set again
        CookieManager.getInstance().setCookie(".service.example", "ACCESS_TOKEN=");
        shadowOf(web).getWebViewClient().onPageStarted(web, Host.webUrl(settings), null);
        assertTrue(CookieManager.getInstance().getCookie(".service.example").contains("ACCESS_TOKEN=" + later));
    }

    @Test
    public void crashReportsCarryNoTokens() throws Exception {
        String stored = accessToken(app);
        // Crash-report keys are written to the log under this tag. One must be the tokenInfo key,
        // and no logged line may contain the stored access token.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CrashlyticsStandIn");
        assertTrue(logs.stream().anyMatch(l -> l.msg.startsWith("key tokenInfo = ")));
        assertFalse(logs.stream().anyMatch(l -> l.msg.contains(stored)));
    }

    private static String part(String json) {
        // Encodes one JWT segment as URL-safe Base64 without line breaks or "=" padding. "sig" is
        // 3 bytes and becomes 4 characters.
        return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
