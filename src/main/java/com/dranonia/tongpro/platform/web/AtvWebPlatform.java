/*
 * Hosts the app's main web screen: a WebView that loads server pages with login tokens sent as
 * request headers and exposes a JavaScript bridge. onInitListeners reads the login state and
 * tokens from UserPreferences into fields, configures the WebView, and then routes the launching
 * intent's action to a page. onNewIntent sends later intents through the same routing.
 * onInitContent must find the WebView before onInitListeners runs, because configuration and every
 * page load use it. onActivityResult takes file-chooser and other screen results, and on the
 * sign-in page a double Back press is needed to exit.
 */
package com.dranonia.tongpro.platform.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.atv.web.JsBridge;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.jwt.UrlBuilder;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.UserPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AtvWebPlatform extends BaseActivity {

    private EditText addressBar = null;
    private WebView webView = null;
    private WebViewChromeClient webChromeClient = null;
    private TongWebViewClient webViewClient = null;
    private JsBridge jsInterface = null;
    /**
     * isLoggedIn and hasAccess are read once in onInitListeners; hasAccess comes from the
     * auto-login setting, and both must be true for routing to open home.
     */
    private boolean isLoggedIn = false;
    private boolean hasAccess = false;
    /**
     * Access and refresh tokens captured at startup; every page load in this activity sends them
     * as headers.
     */
    private Map<String, String> authParams;
    private boolean backPressedOnce = false;
    private Toast exitToast = null;
    private Handler handler = new Handler();

    /**
     * Clears the first back press 2000 ms after it is posted, so the second press must come within
     * that window to exit.
     */
    private Runnable exitResetTask = new Runnable() {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    };

    @SuppressLint("NewApi")
    private void configureWebView() {
        webChromeClient = new WebViewChromeClient(AtvWebPlatform.this);
        webViewClient = new TongWebViewClient(AtvWebPlatform.this, webView, addressBar);
        jsInterface = new JsBridge(AtvWebPlatform.this, webView);

        // Uses a hardware layer from KitKat onward and software rendering below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // webview setting
        WebSettings settings = webView.getSettings();
        // Appends " AndroidApp" to the default user agent, so every request from this WebView
        // carries that marker.
        String userAgent = settings.getUserAgentString() + " AndroidApp";
        settings.setUserAgentString(userAgent);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            // Single-column layout is applied only up to Android O; render priority and smooth
            // transition are set only below JELLY_BEAN_MR2.
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                settings.setEnableSmoothTransition(true);
            }
        }

        settings.setUseWideViewPort(true);
        // These zoom settings are overridden further down: on Honeycomb and later, pinch zoom ends
        // up enabled with the on-screen controls hidden.
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);

        // Before Lollipop, cookies go through CookieSyncManager, which onPause and onResume stop
        // and start. From Lollipop on, cookies including third-party ones are accepted, and HTTP
        // content is blocked on HTTPS pages.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(AtvWebPlatform.this);
        } else {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            settings.setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            webView.setMotionEventSplittingEnabled(true);
            settings.setAllowFileAccess(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowFileAccessFromFileURLs(true);
            }
        }

        // 화면 zoom 가능
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        // Pages reach JsBridge through the global JavaScript object "callNativeMethod".
        webView.addJavascriptInterface(jsInterface, "callNativeMethod");
    }

    /**
     * Action strings are compared exactly, including the "INTETN_" spellings, so senders must use
     * the same text; a null or unknown action takes the final branch. Each branch either loads a
     * page with authParams as headers, opens home, or hands off to AtvWebHome.
     */
    private void handleIntentAction(String action) {
        if ("INTETN_ACTION_LOGIN".equals(action)) {
            String url = ApiConstants.signinUrl;
            webView.loadUrl(UrlBuilder.buildAppUrl(getActivity(), url), authParams);
        }
        else if ("INTENT_ACTION_LOGOUT".equals(action)) {
            String url = ApiConstants.signinUrl;
            webView.loadUrl(UrlBuilder.buildAppUrl(getActivity(), url), authParams);
        }
        else if ("INTETN_ACTION_MAIN".equals(action) || "android.intent.action.MAIN".equals(action)) {
            // Only a user who is logged in with auto-login goes home; otherwise session data is
            // removed before the sign-in page loads.
            if (isLoggedIn && hasAccess) {
                openHome(true);
            } else {
                TongProApplication.removeSessionData(getActivity());
                String url = ApiConstants.signinUrl;
                webView.loadUrl(UrlBuilder.buildAppUrl(getActivity(), url), authParams);
            }
        }
        else if ("ACTION_NOTIFY".equals(action)) {
            if (isLoggedIn && hasAccess) {
                // Reuses the received intent so its extras reach AtvWebHome; CLEAR_TOP with
                // SINGLE_TOP delivers it to an existing home instance instead of stacking a new
                // one, and then this screen closes.
                Intent loginIntent = getIntent();
                loginIntent.setClass(getActivity(), AtvWebHome.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(loginIntent);
                finish();
            } else {
                TongProApplication.removeSessionData(getActivity());
                String url = ApiConstants.signinUrl;
                webView.loadUrl(UrlBuilder.buildAppUrl(getActivity(), url), authParams);
            }
        }
        else if ("INTETN_ACTION_MYPAGE".equals(action)) {
            String url = ApiConstants.mypageInfoUrl;
            webView.loadUrl(UrlBuilder.buildAppUrl(getActivity(), url), authParams);
        } else if ("INTENT_ACTION_SETTING".equals(action)) {
            String url = ApiConstants.mypageSetUrl;
            webView.loadUrl(UrlBuilder.buildAppUrl(getActivity(), url), authParams);
        }
        else {
            // Null and unrecognised actions are treated like MAIN.
            if (isLoggedIn && hasAccess) {
                openHome(true);
            } else {
                TongProApplication.removeSessionData(getActivity());
                String url = ApiConstants.signinUrl;
                webView.loadUrl(UrlBuilder.buildAppUrl(getActivity(), url), authParams);
            }
        }

    }

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_partform_web);
        Logger.logLongDebug("AtvPlatformWeb", "setView(1)");
    }

    @Override
    protected void onLoadData() {
        Logger.logLongDebug("AtvPlatformWeb", "configureListener(4)");
    }

    @Override
    protected void onInitContent() {
        webView = findViewById(R.id.homeWebView);
        Logger.logLongDebug("AtvPlatformWeb", "findView(2)");
    }

    // - Start of Events
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("requestCode : " + requestCode);
        Logger.logDebug("resultCode : " + resultCode);
        // 9991 carries the file chooser result and 9993 just reloads the current page; other codes
        // are ignored.
        switch (requestCode) {
            // file chooser result
            case 9991: {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (resultCode == RESULT_OK) {
                        try {
                            // Returns early when the page has no pending chooser to answer.
                            if (webChromeClient.filePathCallback == null) return;

                            if (data == null) {
                                data = new Intent();
                            }

                            // When the picker returns no URI, the result is taken to be the camera
                            // photo whose URI the chrome client holds.
                            if (data.getData() == null) {
                                data.setData(webChromeClient.getCameraImageUri());
                            }

                            // Delivers the parsed URIs and clears the callback, so the page's next
                            // chooser starts fresh.
                            webChromeClient.filePathCallback.onReceiveValue(
                                    WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                            webChromeClient.filePathCallback = null;
                            return;
                        } catch (Exception e) {
                        }
                    }

                    // Cancelled results, and any exception thrown above, end here and hand the
                    // pending callback to clearFilePathCallback.
                    webChromeClient.clearFilePathCallback();
                }

            }
            break;

            case 9993:
                webView.reload();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        String currentUrl = webView.getUrl();

        Logger.logDebug("onBackPressed > currentUrl : " + currentUrl);
        Logger.logDebug("onBackPressed > LOGIN_URL : " + ApiConstants.signinUrl);
        // 첫 페이지 이면서
        if (currentUrl != null && currentUrl.startsWith(ApiConstants.signinUrl)) {

            if (!backPressedOnce) {

                backPressedOnce = true;

                // Removing the task before posting it keeps only one reset timer pending.
                handler.removeCallbacks(exitResetTask);
                handler.postDelayed(exitResetTask, 2000);

                // The toast is created once and reused on later presses.
                if (exitToast == null)
                    exitToast = Toast.makeText(
                            AtvWebPlatform.this, getString(R.string.txt_guide_app_finish), Toast.LENGTH_SHORT
                    );

                exitToast.show();
            } else {
                if (exitToast != null) {
                    exitToast.cancel();
                }

                handler.removeCallbacks(exitResetTask);
                backPressedOnce = false;
                finish();

            }

        } else if (webView != null && webView.canGoBack()) {
            // 첫 페이지가 아니고 이전 히스토로 있다면
            webView.goBack();
        } else {
            // 앱 종료
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Re-runs the startup routing for an intent delivered to this running instance; authParams
        // still hold the tokens read at startup.
        if (intent != null) {
            Logger.logIntent(intent);
            handleIntentAction(intent.getAction());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookie syncing pauses in the background only on pre-Lollipop devices, matching the
        // CookieSyncManager created in configureWebView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logLongDebug("AtvPlatformWeb", "onResume(5, onNewIntent > onResume)");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }

    }

    // - Start of Init Views
    @Override
    protected void onInitListeners() {

        topBar.setVisibility(View.GONE);

        // These reads must come before configureWebView and routing, which use these fields and
        // authParams.
        isLoggedIn = UserPreferences.getInstance().isLogin(getActivity());
        hasAccess = UserPreferences.getInstance().isAutoLogin(getActivity());

        // token setting
        JSONObject tokenInfo = UserPreferences.getInstance().getLoginTokenInfo(getActivity());
        // Missing tokens become empty strings, so both headers are always sent.
        String accessToken = JsonUtil.getStringOrDefault(tokenInfo, "accessToken", "");
        String refreshToken = JsonUtil.getStringOrDefault(tokenInfo, "refreshToken", "");

        authParams = new HashMap<>();
        authParams.put("accessToken", accessToken);
        authParams.put("refreshToken", refreshToken);

        configureWebView();

        // When there is no launch intent, the sign-in page loads directly.
        if (getIntent() != null) {
            Logger.logIntent(getIntent());
            handleIntentAction(getIntent().getAction());
        } else {
            String url = ApiConstants.signinUrl;
            webView.loadUrl(UrlBuilder.buildAppUrl(getActivity(), url), authParams);
        }
    }
}
