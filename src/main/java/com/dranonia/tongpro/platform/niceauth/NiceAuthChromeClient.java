package com.dranonia.tongpro.platform.niceauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;

import java.net.URISyntaxException;

public class NiceAuthChromeClient extends WebChromeClient {

    /**
     * Used as the Context for new views and dialogs, and to start outside activities.
     */
    private Activity activity = null;

    public NiceAuthChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        // Adds the source and line number to the console text.
        String msg = consoleMessage.message() + "<br> source : " + consoleMessage.sourceId() + "<br> line : " + consoleMessage.lineNumber();
        Logger.logDebug(msg);

        String logMsg = "<font color=\'#f37800\'>CONSOLOE LOG</font> :<br>log : " + msg;
        Logger.logDebug(logMsg);

        // Returning true marks the message as handled, so WebView does not log it by itself.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        super.onPermissionRequest(request);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // The child view gets JavaScript and the mixed-content rule, but none of the parent's
        // other settings.
        WebView newWebView = new WebView(activity);

        WebSettings webSettings = newWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(newWebView);

        // The window is read after setContentView and stretched to match its parent in both
        // directions.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.show();

        newWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // A page call to window.close dismisses the dialog that holds the child view.
                dialog.dismiss();
            }
        });

        // Both overloads are provided. WebView calls the request form on API 24 and later, and the
        // String form on older versions.
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri uri = request.getUrl();
                return handleUrlOverride(view, uri);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlOverride(view, Uri.parse(url));
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    private boolean handleUrlOverride(WebView view, Uri uri) {
        String urlString = uri.toString();

        // market:// or intent:// 스키마일때 플레이스토어로 이동하도록
        if (urlString.startsWith("intent://")) { // 딥링크 처리를 해준다.
            Intent intent = null;
            try {
                intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                // An unparsable intent URI returns false, which leaves the load to the WebView.
                return false;
            }

            final PackageManager packageManager = activity.getPackageManager();
            // When no installed app resolves the intent but it names a package, the store page for
            // that package opens instead. Without a package, the code falls through to the
            // ACTION_VIEW attempt below.
            if (packageManager.resolveActivity(intent, 0) == null) {
                final String packageName = intent.getPackage();
                if (packageName != null) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    activity.startActivity(marketIntent);
                    return true;
                }
            }

            // Opens only the intent's data URI with ACTION_VIEW, so the parsed intent's component,
            // package and extras are not used.
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
            try {
                activity.startActivity(urlIntent);
            } catch (ActivityNotFoundException e) {
                Logger.logDebug("[PayDemoActivity] ActivityNotFoundException=[" + e.getMessage() + "]");
                // With no app able to view the URI, returning false leaves the load to the
                // WebView.
                return false;
            }
        } else if (urlString.startsWith("https://play.google.com/store/apps/details?id=")
                || urlString.startsWith("market://details?id=")) { // 마켓 스키마는 직접 처리한다.
            String packageName = uri.getQueryParameter("id");
            if (packageName != null && !packageName.equals("")) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                // If no app handles market: URIs, startActivity throws ActivityNotFoundException
                // here, and the exception is not caught.
                activity.startActivity(marketIntent);
            }

        } else if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
            // Loads the link in the same child view; returning true stops WebView from also
            // handling it.
            view.loadUrl(urlString);
            return true;
        } else {
            // Other schemes return false, so the WebView tries to load them itself.
            return false;
        }

        return true;
    }



    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Logger.logError("onJsAlert : url : " + url);
        Logger.logError("onJsAlert : message : " + message);
        AlertUtil alertUtil = new AlertUtil();
        // Shows the message in a confirm dialog; the false argument is passed to AlertUtil as
        // given.
        alertUtil.showConfirmDialog(this.activity, message, false);
        alertUtil.setClickListener(new AlertUtil.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                // Index 1 confirms, and every other index cancels. The page's alert call stays
                // blocked until one of the two runs.
                if (index == 1) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        // Returning true replaces the WebView's own dialog with the one shown above.
        return true;

    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Logger.logError("onJsConfirm : url : " + url);
        Logger.logError("onJsConfirm : message : " + message);

        AlertUtil alertUtil = new AlertUtil();
        // Shows the message with the OK and cancel labels given in the call.
        alertUtil.showBasicNoTitleDialog(this.activity, message, "확인", "취소", true);
        alertUtil.setClickListener((dialog, index) -> {

            // Index 1 makes the page's confirm call return true, and any other index makes it
            // return false.
            if (index == 1) {
                result.confirm();
            } else {
                result.cancel();
            }
        });

        return true;
    }
}
