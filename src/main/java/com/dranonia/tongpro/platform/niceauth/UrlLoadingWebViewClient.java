/*
 * Decides, for each navigation in a WebView, whether the app handles the URL itself or lets the
 * WebView load it, and logs page and error events. Both shouldOverrideUrlLoading overloads pass
 * the URL to handleUrl, which matches on the URL prefix. Phone, KakaoLink, intent: and store links
 * are sent to other apps through the context, and document links open in an external viewer.
 * http(s) URLs on the sign-in server's host are reloaded in the stored WebView with token headers.
 * A true result tells the WebView the URL was handled; false lets it load the URL itself.
 */
package com.dranonia.tongpro.platform.niceauth;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.jwt.UrlBuilder;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UrlLoadingWebViewClient extends WebViewClient {

    /**
     * context is used to start activities, read preferences and show toasts and dialogs; webView
     * is the view that app-server URLs are reloaded into, which need not be the view passed to the
     * callbacks.
     */
    private Context context;
    private WebView webView;

    public UrlLoadingWebViewClient(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Returns true when the URL was handled here, either started in another app or reloaded with
     * headers, and false to let the WebView load it. Branch order matters: the store-link prefixes
     * are checked before the general http(s) branch, so an https Play Store link goes to the
     * market app instead of being loaded.
     */
    private boolean handleUrl(WebView view, Uri uri) {
        String url = uri.toString();
        Logger.logDebug("<font color='#3bd580'>WEBVIEW HANDLING URL</font> :<br>" + url);
        if (url.startsWith("native:")) {
        } else if (url.startsWith("tel:")) {
            // 전화 걸기
            try {
                Intent phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Any failure to start the activity, such as a device with no dialer, is caught
                // and reported with a toast; the URL is consumed either way.
                context.startActivity(phoneIntent);
            } catch (Exception e) {
                AlertUtil.showLongToast(context, "\ud14c\ube14\ub9bf\uc5d0\uc11c\ub294 \ud1b5\ud654\ub97c \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
            }

            return true;

        } else if (url.startsWith("intent:kakaolink:")) { // 카카오 스토리 링크

            // "#Intent;" marks where the link ends and the intent extras begin; without it the URL
            // is left to the WebView.
            int endPoint = url.indexOf("#Intent;");
            if (endPoint < 0) return false;

            String storyLink = url.substring(7, endPoint);

            Intent storyIntent;
            try {
                storyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storyLink));
                context.startActivity(storyIntent);
            } catch (ActivityNotFoundException e) {
                // Reads the text between "#Intent;" (8 characters) and ";end;", here
                // "package=p.q", and then strips "package=" to get "p.q" for the store lookup;
                // with no ";end;" it reads to the end of the URL.
                int startPos = endPoint + 8;
                int endPos = url.indexOf(";end;");
                if (endPos < 0) endPos = url.length();

                String packageName = url.substring(startPos, endPos);
                Logger.logError("packageName 1 : " + packageName);
                if(!StringDateUtils.isEmpty(packageName)) packageName = packageName.replace("package=", "");
                Logger.logError("packageName 2 : " + packageName);
                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                context.startActivity(gotoMarket);
            }

            return true;

        } else if (url.startsWith("intent://")) {

            Intent intent = null;
            try {
                // Parses the full intent URI, including its action, data, package and extras; a
                // malformed one is left to the WebView.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            // When no installed activity resolves the intent and the intent names a package, the
            // store page for that package opens instead.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                String packagename = intent.getPackage();
                if (packagename != null) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
                    context.startActivity(marketIntent);
                    return true;
                }
            }

            // Otherwise the intent's data URI is opened with a plain VIEW intent; if nothing
            // handles it, false hands the URL back to the WebView.
            Intent exceptionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
            try {
                context.startActivity(exceptionIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                Logger.logDebug("[PayDemoActivity] ActivityNotFoundException=[" + e.getMessage() + "]");
                return false;
            }

        } else if (url.startsWith("https://play.google.com/store/apps/details?id=")
                || url.startsWith("market://details?id=")) {

            Uri marketUri = Uri.parse(url);
            String appPackageName = marketUri.getQueryParameter("id");

            if (appPackageName == null || appPackageName.equals("")) {
                return true;
            }

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            String checkUrl = null;

            if(url.contains("?")) {
                checkUrl =url.toLowerCase().split("[?]")[0];
            } else {
                checkUrl = url;
            }

            if (checkUrl.endsWith(".pdf") ||
                    checkUrl.endsWith(".hwp") ||
                    checkUrl.endsWith(".txt") ||
                    checkUrl.endsWith(".pptx") ||
                    checkUrl.endsWith(".ppt") ||
                    checkUrl.endsWith(".xlsx") ||
                    checkUrl.endsWith(".xls") ||
                    checkUrl.endsWith(".docx") ||
                    checkUrl.endsWith(".doc")) {
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setData(Uri.parse(url));
                    // Document links are always consumed; if no app can open them, nothing
                    // happens.
                    try {
                        context.startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        // 문서를 열 앱이 없으면 아무것도 하지 않음
                    }
                return true;
            }

            // Links to any other host load normally in the WebView, without token headers.
            if (!isAppServerUrl(Uri.parse(url))) {
                return false;
            }

            // Reads the saved login tokens on every navigation, so tokens saved after this client
            // was created are still sent; missing keys become empty strings.
            JSONObject tokenInfo = UserPreferences.getInstance().getLoginTokenInfo(context);
            String accessToken = JsonUtil.getStringOrDefault(tokenInfo, "accessToken", "");
            String refreshToken = JsonUtil.getStringOrDefault(tokenInfo, "refreshToken", "");

            Map<String, String> headers = new HashMap<>();
            headers.put("accessToken", accessToken);
            headers.put("refreshToken", refreshToken);

            // Reloads the URL through UrlBuilder into the stored webView with the tokens as
            // request headers, and returns true so the WebView drops its own load.
            webView.loadUrl(UrlBuilder.buildAppUrl(context, url), headers);

            return true;

        } else {
            return false;
        }

        return false;
    }

    /**
     * True only when target has the same host and scheme as the sign-in URL, compared
     * case-insensitively. Port and path are ignored, and a base URL without a host or scheme never
     * matches.
     */
    private boolean isAppServerUrl(Uri target) {
        Uri base = Uri.parse(ApiConstants.signinUrl);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.logDebug("<font color='#3bd580'>LOAD FINISH URL</font> :<br>" + url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.logDebug("<font color='#3bd580'>LOAD START URL</font> :<br>" + url);
        super.onPageStarted(view, url, favicon);
    }

    /**
     * API 24+ callback; the String overload below serves older versions, and both return the same
     * decision from handleUrl.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, Uri.parse(url));
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.logError("onReceivedError errorCode : " + errorCode);
        Logger.logError("onReceivedError description : " + description);
        Logger.logError("onReceivedError failingUrl : " + failingUrl);

        AlertUtil alertUtil = new AlertUtil();
        alertUtil.setClickListener(new AlertUtil.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertUtil.createCancelableBuilder(context, "\ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.", false);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Logger.logError("onReceivedError errorCode : " + request.getMethod());
        Logger.logError("onReceivedError errorCode : " + error.getErrorCode());
        Logger.logError("onReceivedError description : " + error.getDescription());
        Logger.logError("onReceivedError failingUrl : " + view.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }
}
