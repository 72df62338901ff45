/*
 * Routes every navigation in the app's main WebView and keeps the login session attached to it.
 * Both shouldOverrideUrlLoading overloads funnel into handleUrlLoading, which refreshes the login
 * cookie and then sorts the URL by scheme. Phone, app-link and store URLs are sent to other apps,
 * document links open in an external viewer, and remaining http(s) pages are reloaded in the same
 * WebView. Pages on the sign-in host also get the stored access and refresh tokens as request
 * headers. Page callbacks flush cookies when a load finishes, and clear back history once the
 * sign-in page is reached.
 */
package com.dranonia.tongpro.platform.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.jwt.UrlBuilder;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * WebView용 WebViewClient.
 */
public class TongWebViewClient extends WebViewClient {

    private Context context;
    private WebView webView;

    /**
     * Returns true when the URL has been handled here, so the WebView must not load it, and false
     * to let the WebView carry on with its default handling.
     */
    private boolean handleUrlLoading(WebView webView, Uri uri) {

        String url = uri.toString();

        // Runs before any branch, so the login cookie is in place even for URLs that are handed
        // back to the WebView.
        TongProApplication.setLoginCookie(this.context);

        if (url.startsWith("native:")) {
            return false;
        } else if (url.startsWith("tel:")) {
            // A device with no dialer throws on startActivity, so the toast stands in for the call
            // and the URL is consumed either way.
            try {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.context.startActivity(i);
            } catch (Exception e) {
                AlertUtil.showLongToast(this.context, "태블릿에서는 통화를 할 수 없습니다.");
            }
            return true;
        } else if (url.startsWith("intent:kakaolink:")) {
            int startIndex = url.indexOf("#Intent;");

            if (startIndex < 0) {
                return false;
            }

            int scheme_start_index = 7;
            String schemeStr = url.substring(scheme_start_index, startIndex);

            try {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeStr));
                this.context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                String packageName = "";
                // Adding 8 skips "#Intent;", and the text up to ";end;" (or the end of the URL) is
                // "package=p.q", which becomes "p.q" for the store fallback.
                int package_start_index = startIndex + 8;
                int package_end_index = url.indexOf(";end;");
                if (package_end_index < 0) {
                    package_end_index = url.length();
                }

                packageName = url.substring(package_start_index, package_end_index);
                Logger.logError("packageName 1 : " + packageName);
                if (!StringDateUtils.isEmpty(packageName)) {
                    packageName = packageName.replace("package=", "");
                }
                Logger.logError("packageName 2 : " + packageName);
                Uri marketUri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                this.context.startActivity(intent);
            }
            return true;


        } else if (url.startsWith("intent://")) {

            // An unparsable intent URI is returned to the WebView; when nothing can handle it and
            // it names a package, that package's store page opens instead.
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
            if (this.context.getPackageManager().resolveActivity(intent, 0) == null) {
                String pkgName = intent.getPackage();
                if (pkgName != null) {
                    Uri marketUri = Uri.parse("market://details?id=" + pkgName);
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    this.context.startActivity(storeIntent);
                    return true;
                }
            }

            // The intent is rebuilt as a plain ACTION_VIEW on its data string, so only the data
            // URI from the original intent is kept.
            uri = Uri.parse(intent.getDataString());
            intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                this.context.startActivity(intent);
                return true;

            } catch (ActivityNotFoundException e) {
                String errorMsg = e.getMessage();
                Logger.logDebug("[PayDemoActivity] ActivityNotFoundException=[" + errorMsg + "]");
                return false;
            }

        } else if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id=")) {

            // The id parameter is re-wrapped as a market: URI. With an empty or absent id nothing
            // is launched, but the URL is still consumed.
            Uri urlCall = Uri.parse(url);

            String strAppPackage = urlCall.getQueryParameter("id");
            if (strAppPackage != null && !strAppPackage.equals("")) {
                Uri marketUri = Uri.parse("market://details?id=" + strAppPackage);
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                this.context.startActivity(intent);
            }
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            String urlMain = url;
            boolean isFile = false;

            if (url.contains("?")) {
                urlMain = url.toLowerCase().split("[?]")[0];
            }

            if (urlMain.endsWith(".pdf") || urlMain.endsWith(".hwp") || urlMain.endsWith(".txt") || urlMain.endsWith(".pptx") || urlMain.endsWith(".ppt")
                    || urlMain.endsWith(".xlsx") || urlMain.endsWith(".xls") || urlMain.endsWith(".docx") || urlMain.endsWith(".doc"))

                isFile = true;

            // Document links are handed to an external viewer instead of loading in the WebView.
            if (isFile) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setData(data);
                this.context.startActivity(intent);

            } else {

                // 파일 아닐때
                String appUrl = UrlBuilder.buildAppUrl(this.context, url);

                // Token headers go only to pages on the sign-in host; other hosts load without
                // them.
                if (isAppHost(appUrl)) {
                    JSONObject jsonObject = UserPreferences.getInstance().getLoginTokenInfo(this.context);
                    // Missing tokens default to "", so the headers are still sent, just empty.
                    String accessToken = JsonUtil.getStringOrDefault(jsonObject, "accessToken", "");
                    String refreshToken = JsonUtil.getStringOrDefault(jsonObject, "refreshToken", "");

                    HashMap<String, String> headerMap = new HashMap<>();
                    headerMap.put("accessToken", accessToken);
                    headerMap.put("refreshToken", refreshToken);


                    this.webView.loadUrl(appUrl, headerMap);
                } else {
                    this.webView.loadUrl(appUrl);
                }
            }

            return true;
        }

        // Any other scheme falls through to the WebView's own loading.
        return false;
    }

    /**
     * Compares only hosts, case-insensitively, against the sign-in URL's host; an unparsable or
     * hostless URL on either side gives false.
     */
    private boolean isAppHost(String url) {
        String appHost = Uri.parse(ApiConstants.signinUrl).getHost();
        String host = Uri.parse(url).getHost();
        return appHost != null && host != null && appHost.equalsIgnoreCase(host);
    }

    /**
     * The WebView kept here is the one that later receives loadUrl and clearHistory, regardless of
     * which view a callback passes in.
     */
    public TongWebViewClient(Context context, final WebView webView, final EditText errorText) {
        this.webView = webView;
        this.context = context;

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Persists session cookies once each page finishes: the sync manager before Lollipop,
        // CookieManager.flush from then on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }

        // On reaching the sign-in page, history is cleared so the back button cannot return to
        // pages from the previous session.
        if(url.startsWith(ApiConstants.signinUrl)){
            Logger.logDebug("로그인 페이지 진입으로 웹 히스토리 삭제");
            webView.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        UserInfoReporter.getInstance().log("onPageStarted URL : " + url);
        // Sets the login cookie again at the start of every page load, including loads that never
        // pass through handleUrlLoading.
        TongProApplication.setLoginCookie(this.context);
        super.onPageStarted(view, url, favicon);


    }

    /**
     * Older-API error callback: logs the failure and shows a cancelable "please try again" dialog
     * whose button does nothing beyond closing it.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        Logger.logError("onReceivedError errorCode : " + errorCode);
        Logger.logError("onReceivedError description : " + description);
        Logger.logError("onReceivedError failingUrl : " + failingUrl);

        AlertUtil alertUtil = new AlertUtil();
        alertUtil.setClickListener(new AlertUtil.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int flag) {
            }
        });

        alertUtil.createCancelableBuilder(this.context, "다시 시도해 주세요.", false);
    }

    /**
     * The request-based error callback only logs; unlike the older callback, it shows the user no
     * dialog.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        Logger.logError("onReceivedError errorCode : " + request.getMethod());
        Logger.logError("onReceivedError errorCode : " + error.getErrorCode());
        Logger.logError("onReceivedError description : " + error.getDescription());
        Logger.logError("onReceivedError failingUrl : " + error.toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String header = request.getRequestHeaders().toString();
        // Every request goes to the default handling, so nothing is intercepted.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * From API 24 the WebView calls this request-based overload, and older versions call the
     * string overload below; both reach the same handler.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return this.handleUrlLoading(webView, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        return this.handleUrlLoading(webView, uri);
    }
}
