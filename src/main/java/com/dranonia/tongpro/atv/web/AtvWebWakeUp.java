/*
 * Shows a web page in a WebView: the target URL and title come from the launching Intent, and the
 * app number, user type, school ID and product type are appended as query parameters before
 * loading. The WebView is wired to AtvWebChromeClient for JS dialogs, to a JsBridge that pages
 * reach as callNativeMethod, and to an inner client that routes links by scheme. onInitListeners
 * relies on onInitContent having found the WebView and on shouldLoadData having set url. Back
 * presses never just close the screen.
 */
package com.dranonia.tongpro.atv.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.StringDateUtils;

import java.net.URISyntaxException;

public class AtvWebWakeUp extends BaseActivity {

    private WebView webView = null;
    private AtvWebChromeClient chromeClient = null;
    private WakeUpWebViewClient webViewClient = null;
    private JsBridge jsBridge = null;
    /**
     * Set from the Intent in shouldLoadData; onInitListeners appends to it, so it must be non-null
     * by then.
     */
    private String url = "";
    private String title = "";

    @SuppressLint("NewApi")
    private void initWebView() {
        chromeClient = new AtvWebChromeClient(this);
        webViewClient = new WakeUpWebViewClient();
        // The bridge keeps the current webView reference, so webView must already be assigned
        // here.
        jsBridge = new JsBridge(this, webView);
        webView.setLongClickable(false);

        WebSettings set = webView.getSettings();
        String userAgent = set.getUserAgentString();
        set.setUserAgentString(userAgent + " AndroidApp");
        set.setUseWideViewPort(true);
        set.setSupportZoom(false);
        set.setBuiltInZoomControls(false);
        set.setJavaScriptEnabled(true);
        set.setLoadWithOverviewMode(true);

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixes text scale at 100 percent so the system font size does not resize page text.
            set.setTextZoom(100);
        }
        // On API 11 and later zoom is switched back on with pinch only, since the on-screen
        // buttons are hidden; the earlier false values hold only below API 11.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            applyAdvancedSettings();
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        // Pages call the bridge as window.callNativeMethod; on API 17 and later only its
        // @JavascriptInterface methods are reachable from script.
        webView.addJavascriptInterface(jsBridge, "callNativeMethod");
    }

    @SuppressLint("NewApi")
    private void applyAdvancedSettings() {
        WebSettings settings = webView.getSettings();
        webView.setMotionEventSplittingEnabled(true);
        settings.setEnableSmoothTransition(true);

        settings.setAllowFileAccess(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
    }

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_web);
    }

    @Override
    protected void onLoadData() {

    }

    @Override
    protected void onInitContent() {
        EditText edtLog = findViewById(R.id.edtLog);
        webView = findViewById(R.id.webView);
    }

    @Override
    protected boolean shouldLoadData() {
        Logger.logIntentWithTag("AtvWebCommonSingle", getIntent());
        // Either extra may be absent: a missing title falls back to a fixed default, while a
        // missing URL makes this return false.
        url = getIntent().getStringExtra("BUNDLE_KEY_URL");
        title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
        if (title == null) {
            title = "휴면해제";
        }

        // Only a non-empty URL that StringDateUtils accepts as HTTP yields true.
        if (StringDateUtils.isEmpty(url) || !StringDateUtils.isHttpUrl(url)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logError("requestCode : " + requestCode);
        Logger.logError("RESULT_OK : " + Activity.RESULT_OK);
        Logger.logError("resultCode : " + resultCode);
        Logger.logIntent(data);
    }

    @Override
    public void onBackPressed() {
        // Does not call super: on the reactivation page it calls clearSessionAndLogin, and on any
        // other page it restarts from the intro screen through the bridge.
        String currentUrl = webView.getUrl();
        if (currentUrl.contains("/web/member/reactivateUser.asp")) {
            clearSessionAndLogin();
        } else {
            jsBridge.wakeUpRestart();   // WakeUp 전체 프로세스 Restart
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (webView != null) {
            // Runs the page's own goWebRefresh function whenever the activity returns from being
            // stopped.
            webView.loadUrl("javascript:goWebRefresh();");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onInitListeners() {
        setTitleText(title);
        setBackToHome(false);

        initWebView();
        webView.clearCache(true);

        // Fills the appNumber, userType and schoolId fields used in the query string below.
        loadUserData();

        String param = String.format("u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s", String.valueOf(appNumber), String.valueOf(userType), String.valueOf(schoolId));
        String initUrl;
        String delimiter = "?";
        if (url.contains("?")) {
            delimiter = "&";
            initUrl = url + delimiter + param;
        } else {
            initUrl = url + delimiter + param;
        }
        // A query string always exists by now, so the product type is joined with & and the
        // example ends in &cd_prodAppTypeID=PT.
        delimiter = "&";
        initUrl = initUrl + delimiter + "cd_prodAppTypeID=PT";

        Logger.logInfo("initUrl : " + initUrl);

        webView.loadUrl(initUrl);
    }

    /**
     * Routes navigations by scheme; handleUrl returns true when it has dealt with the URL itself
     * and false to let WebView load it.
     */
    private class WakeUpWebViewClient extends WebViewClient {

        private boolean handleUrl(WebView view, Uri uri) {
            String mUrl = uri.toString();
            boolean res = true;

            if (mUrl.startsWith("tel:")) {  // TEL 전화연결
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                    startActivity(i);
                } catch (Exception e) {
                    // Starting the call intent throws on devices with no app to take it; the user
                    // gets a toast instead.
                    AlertUtil.showLongToast(getContext(), "테블릿에서는 통화를 할 수 없습니다.");
                }
            } else if (mUrl.startsWith("intent:")) {                   // if schemeIsIntent
                int index = mUrl.indexOf("#Intent;");
                // Without an #Intent; section the URL is handed back to WebView by returning
                // false.
                if (index < 0) {
                    res = false;
                } else {
                    Intent i = null;

                    try {
                        i = Intent.parseUri(mUrl, Intent.URI_INTENT_SCHEME);
                        // Adds BROWSABLE and clears component and selector, so the page cannot
                        // name an explicit target and only activities accepting browsable intents
                        // receive it.
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setComponent(null);
                        i.setSelector(null);
                        startActivity(i);
                    } catch (final URISyntaxException syntaxException) {
                        res = false;
                    } catch (final ActivityNotFoundException notFoundException) {
                        // When no installed app handles the intent, the store page for its package
                        // is opened; if that also fails, nothing happens.
                        String packageName = i.getPackage();
                        Logger.logError("packageName : " + packageName);
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }
            } else if (mUrl.startsWith("native:")) {
                // Nothing to do
            } else {
                // Other non-HTTP schemes go to whatever app handles them, with failures ignored;
                // HTTP and HTTPS are loaded explicitly into this activity's WebView and still
                // reported as handled.
                if (!mUrl.startsWith("http")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
                    } catch (Exception e) {
                    }
                } else {
                    webView.loadUrl(mUrl);
                }
            }
            return res;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // API 24 and later call this overload and older versions call the String one below;
            // both end in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            UserInfoReporter.getInstance().log("onPageStarted URL : " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the cache is cleared and the failed page replaced, then a dialog is
            // built whose click on any button finishes the activity.
            webView.clearCache(true);
            webView.loadUrl("about:blank();");

            AlertUtil alertUtil = new AlertUtil();
            alertUtil.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertUtil.createCancelableBuilder(getContext(), "다시 시도해 주세요.", false);
        }
    }
}
