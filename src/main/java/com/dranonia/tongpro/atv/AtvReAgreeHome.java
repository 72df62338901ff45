/*
 * Shows a terms re-agreement web page inside a WebView and only lets the user leave by closing the
 * activity. onCreate reads the stored user and school info, builds the page URL with query
 * arguments, configures the WebView through initWebView and then loads it. A nested WebViewClient
 * shows and hides the progress wheel, keeps same-host http links inside the WebView and hands
 * other links to an external ACTION_VIEW intent. A failed main-frame load blanks the view and
 * shows a dialog whose button finishes the activity.
 */
package com.dranonia.tongpro.atv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.atv.web.AtvWebChromeClient;
import com.dranonia.tongpro.atv.web.JsBridge;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.pnikosis.materialishprogress.ProgressWheel;

import android.annotation.TargetApi;

import org.json.JSONObject;

public class AtvReAgreeHome extends Activity {
    /**
     * Returns the activity itself, so the nested client and its anonymous listeners can reach a
     * Context without writing AtvReAgreeHome.this.
     */
    private Context getActivityContext() {
        return this;
    }

    private WebView webView;
    private ProgressWheel progressWheel;
    private AtvWebChromeClient chromeClient = null;
    private ReAgreeWebViewClient webViewClient = null;
    private JsBridge jsBridge = null;

    private JSONObject appInfo;

    /**
     * This must run after webView has been found in onCreate, because it dereferences it directly.
     * The clients and the bridge are created here and attached at the end.
     */
    private void initWebView() {
        chromeClient = new AtvWebChromeClient(AtvReAgreeHome.this);
        webViewClient = new ReAgreeWebViewClient();
        jsBridge = new JsBridge(AtvReAgreeHome.this, webView);
        webView.setLongClickable(false);
        webView.clearCache(true);
        WebSettings webSetting = webView.getSettings();
        // Appends a marker to the default user agent, so the loaded page can tell from the request
        // that it runs inside this app.
        webSetting.setUserAgentString(webSetting.getUserAgentString() + " AndroidApp");
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSaveFormData(false);

        int sdkVersion = Build.VERSION.SDK_INT;

        // A fixed text zoom of 100 keeps the system font scale from resizing the page text.
        if (sdkVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSetting.setTextZoom(100);
        }

        // On API 11 and up, this overrides the zoom values set above: pinch zoom is turned back on
        // and the on-screen zoom buttons are hidden. Because later setter calls win, the order
        // matters.
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            applyExtraWebSettings();
            webSetting.setSupportZoom(true);
            webSetting.setBuiltInZoomControls(true);
            webSetting.setDisplayZoomControls(false);
        }

        // With this mode, an https page never loads http subresources.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        // Page JavaScript reaches the bridge's annotated methods through the global name
        // callNativeMethod.
        webView.addJavascriptInterface(jsBridge, "callNativeMethod");
    }

    /**
     * Called only from inside the HONEYCOMB guard. The file-URL flag is additionally gated on
     * JELLY_BEAN, the level where that setter was added.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applyExtraWebSettings() {
        WebSettings webSettings = webView.getSettings();

        webView.setMotionEventSplittingEnabled(true);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
    }

    /**
     * Shares webView and progressWheel with the activity, so it may only receive callbacks after
     * onCreate has assigned them.
     */
    private class ReAgreeWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            UserInfoReporter.getInstance().log("onPageStarted URL : " + url);
            progressWheel.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressWheel.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Failures of images, scripts and other subresources are ignored. Only a failed
            // top-level page triggers the blank-and-dialog path.
            if (!req.isForMainFrame()) return;
            webView.clearCache(true);
            webView.loadUrl("about:blank();");
            AlertUtil alert = new AlertUtil();
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AtvReAgreeHome.this.finish();
                }
            });
            alert.showConfirmDialog(getActivityContext(), "다시 시도해 주세요.", false);
        }

        /**
         * On platforms older than M, this overload receives the errors. It mirrors the main-frame
         * handling above, minus the frame check.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.clearCache(true);
            webView.loadUrl("about:blank();");
            AlertUtil alert = new AlertUtil();
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AtvReAgreeHome.this.finish();
                }
            });
            alert.showConfirmDialog(getActivityContext(), "다시 시도해 주세요.", false);
        }


        /**
         * Both overloads funnel into handleUrl, so link handling is the same on every API level.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Always returns true, so the WebView never navigates on its own. Same-host http(s) links
         * are reloaded explicitly, a native: link is consumed with no action, and everything else
         * goes to ACTION_VIEW. For example, a link on another host, or a mailto: link, opens an
         * outside app. If no app can take it, the exception is caught and only printed.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String passedUrl = uri.toString();
            if (passedUrl.startsWith("native:")) {
                // native: 스킴은 여기서 처리하지 않음
            } else if (passedUrl.startsWith("http") && isAppPage(uri)) {
                webView.loadUrl(passedUrl);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(passedUrl)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        // 약관 페이지와 같은 호스트의 링크만 웹뷰에서 열고, 그 밖의 사이트는 외부 브라우저로
        private boolean isAppPage(Uri uri) {
            // The comparison ignores case. If the base URL has no host, or the link has none, the
            // result is false and the link goes external.
            String host = Uri.parse(ApiConstants.pfAppBaseUrl).getHost();
            return host != null && host.equalsIgnoreCase(uri.getHost());
        }
    }
     /**
      * Left empty, so the back key neither walks the WebView history nor closes the activity.
      */
     @Override
    public void onBackPressed() {
    }
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.atv_re_agree_home);

         webView = findViewById(R.id.re_agree_webView);
         progressWheel = findViewById(R.id.re_agree_pgb);

         appInfo = UserPreferences.getInstance().getUserInfo(getApplicationContext());
         JSONObject schoolInfo = UserPreferences.getInstance().getSchoolInfo(getActivityContext());
         // A missing key falls back to -1, which is sent as the string "-1" in the query.
         int u_appNumber = JsonUtil.getIntOrDefault(appInfo, "u_appNumber", -1);
         int cd_userTypeID = JsonUtil.getIntOrDefault(schoolInfo, "cd_userTypeID", -1);
         int s_schoolID = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);
         // For example, a version code of 42 with number 7, type 3 and school 100 gives
         // "u_appVersion=42&u_appNumber=7&cd_userTypeID=3&s_schoolID=100&cd_prodAppTypeID=PT".
         String args = String.format("u_appVersion=%s&u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s", MiscUtils.getVersionCode(getActivityContext()), String.valueOf(u_appNumber), String.valueOf(cd_userTypeID), String.valueOf(s_schoolID), "PT");
         String url = ApiConstants.pfAppBaseUrl + "/member/agreement_info.html" + "?" + args;
         // The clients and the bridge must be attached before the first loadUrl, or the first page
         // would load without the progress handling or callNativeMethod.
         initWebView();
         webView.loadUrl(url);
     }
 }
