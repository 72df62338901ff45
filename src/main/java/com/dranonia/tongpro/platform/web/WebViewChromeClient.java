/*
 * Serves the app's WebView pages that need native UI: JavaScript alert and confirm dialogs, popup
 * windows, console output and file uploads. Alerts and confirms are shown with AlertUtil, and the
 * button flag decides whether the JsResult is confirmed or cancelled. A page's new-window request
 * opens a full-screen Dialog holding a second WebView, and every navigation in it goes through
 * handleExternalUrl to other apps. A file upload first asks for storage and camera permissions,
 * then starts a camera or picker activity with request code 9991. The pending filePathCallback and
 * the camera output URI stay in fields until the activity result is delivered.
 */
package com.dranonia.tongpro.platform.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.dranonia.tongpro.jwt.UrlBuilder;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;

/**
 * WebView용 WebChromeClient.
 */
public class WebViewChromeClient extends WebChromeClient {
    private Context context;
    private Activity activity = null;
    /**
     * The WebView waits for this callback to be answered once per chooser request; while it holds
     * a value, an upload is still pending.
     */
    public ValueCallback<Uri[]> filePathCallback = null;
    /**
     * The first MIME type the page accepts, set by onShowFileChooser and read by launchFileChooser
     * to pick the chooser layout.
     */
    private String acceptType = "*/*";

    /**
     * Static, so every instance shares one camera output URI, and the most recently launched
     * chooser overwrites it.
     */
    private static Uri cameraImageUri;

    /**
     * Handles navigation inside popup windows. Nothing is loaded in the popup itself; each
     * recognised URL is sent to another app, and anything else returns false to the WebView.
     */
    private boolean handleExternalUrl(WebView webView, Uri uri) {
        String url = uri.toString();

        if (url.startsWith("intent://")) {

            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                String pkgName = intent.getPackage();
                if (pkgName != null) {
                    Uri marketUri = Uri.parse("market://details?id=" + pkgName);
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    activity.startActivity(storeIntent);
                    return true;
                }
            }

            // The intent is rebuilt as a plain ACTION_VIEW on its data URI alone.
            uri = Uri.parse(intent.getDataString());
            intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                activity.startActivity(intent);
                return true;

            } catch (ActivityNotFoundException e) {
                String errorMsg = e.getMessage();
                Logger.logDebug("[PayDemoActivity] ActivityNotFoundException=[" + errorMsg + "]");
                return false;
            }

        } else if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id=")) {

            Uri urlCall = Uri.parse(url);

            String strAppPackage = urlCall.getQueryParameter("id");
            if (strAppPackage != null && !strAppPackage.equals("")) {
                Uri marketUri = Uri.parse("market://details?id=" + strAppPackage);
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                activity.startActivity(intent);
            }
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {

            // Ordinary web links from a popup are mapped by UrlBuilder and opened in an external
            // viewer, not in the popup.
            String mappedUrl = UrlBuilder.buildAppUrl(context, url);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse(mappedUrl);
            intent.setData(data);
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * The activity both starts the chooser for a result and hosts the dialogs, so it must stay
     * alive while a request is pending.
     */
    public WebViewChromeClient(Activity activity) {
        this.activity = activity;
        this.context = activity;

        this.filePathCallback = null;
    }

    /**
     * 갤러리/카메라 실행하기
     */
    private void launchFileChooser(boolean isCaptureEnabled) {

        // The camera intent is always built, because it is either launched directly or offered as
        // an extra option in the chooser.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        //저장경로 생성
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/통통통/");
        storageDir.mkdirs();

        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The timestamp pattern yyyyMMdd_HHmmss gives one file name per second, e.g. "TONG_" +
        // stamp + ".png", inside a DCIM subfolder.
        String fileName = "TONG_" + formatter.format(new Date(System.currentTimeMillis())) + ".png";

        File storePath 	= new File( storageDir, fileName );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
            cameraImageUri	= FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", storePath);
        else {
            cameraImageUri  = Uri.fromFile(storePath);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        // If the page requested capture, the camera opens directly; otherwise a chooser is shown.
        if (!isCaptureEnabled) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = null;

            if (acceptType.equals("image/*")) {
                chooserIntent = Intent.createChooser(galleryIntent, "이미지첨부 방법을 선택하세요.");

                Intent document = new Intent(Intent.ACTION_CHOOSER);
                document.addCategory(Intent.CATEGORY_OPENABLE);
                document.setType(acceptType);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{document, cameraIntent});
            } else {
                chooserIntent = Intent.createChooser(galleryIntent, "파일첨부 방법을 선택하세요.");

                Intent document = new Intent(Intent.ACTION_GET_CONTENT);
                document.addCategory(Intent.CATEGORY_OPENABLE);
                document.setType("application/*");
                Intent documentChooser = new Intent(Intent.ACTION_CHOOSER);
                documentChooser.putExtra(Intent.EXTRA_INTENT, document);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{documentChooser, document});
            }
            // The result comes back to the activity's onActivityResult under request code 9991.
            activity.startActivityForResult(chooserIntent, 9991);
        } else {
            activity.startActivityForResult(cameraIntent, 9991);
        }

    }

    /**
     * The activity reads this after a camera capture, since the camera writes to the URI instead
     * of returning the image.
     */
    public Uri getCameraImageUri() {
        Logger.logError("getCameraImageUri : " + cameraImageUri);
        return this.cameraImageUri;
    }

    /**
     * Answers a pending upload with null, which tells the WebView it was cancelled and lets the
     * page open a chooser again.
     */
    public void clearFilePathCallback() {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
    }

    /**
     * Joins message, source and line with "<br>" into one debug log entry; returning true marks
     * the message as handled.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String consoleLog = consoleMessage.message();
        consoleLog += "<br> source : " + consoleMessage.sourceId();
        consoleLog += "<br> line : " + consoleMessage.lineNumber();
        Logger.logDebug("CONSOLOE LOG : " + consoleLog);

        return true;
    }

    /**
     * Returning true tells the WebView a window was created; the new view is handed back through
     * the WebViewTransport in resultMsg.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final WebView newWebView = new WebView(this.activity);
        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the popup refuses http resources inside https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        final Dialog dialog = new Dialog(this.activity);
        dialog.setContentView(newWebView);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.show();


        // A window.close() from the popup's page dismisses the dialog that holds it.
        newWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                dialog.dismiss();
            }
        });
        newWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleExternalUrl(view, uri);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleExternalUrl(view, uri);
            }

        });

        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
        // Without sending the message, the opener page would not get its new window.
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Returning true means the app owns the dialog, so the JsResult must be confirmed or
     * cancelled, or the page's script stays blocked; flag 1 confirms.
     */
    @Override
    public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
        Logger.logError("onJsAlert : url : " + url);
        Logger.logError("onJsAlert : message : " + message);

        final AlertUtil alertUtil = new AlertUtil();
        alertUtil.showConfirmDialog(this.activity, message, false);
        alertUtil.setClickListener(new AlertUtil.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int flag) {
                if (flag == 1) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        return true;
    }

    /**
     * Same flow as onJsAlert, but with OK and Cancel buttons; flag 1 makes the page's confirm()
     * return true.
     */
    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result) {
        Logger.logError("onJsConfirm : url : " + url);
        Logger.logError("onJsConfirm : message : " + message);
        final AlertUtil alertUtil = new AlertUtil();
        alertUtil.showBasicNoTitleDialog(this.activity, message, "확인", "취소", true);
        alertUtil.setClickListener((DialogInterface dialog, int flag) -> {
            if (flag == 1) {
                result.confirm();
            } else {
                result.cancel();
            }
        });

        return true;
    }

    /**
     * Defers to the default handling, which denies web permission requests such as camera access
     * from the page.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        super.onPermissionRequest(request);
    }

    @Override
    public void onProgressChanged(WebView webView, int i) {

        super.onProgressChanged(webView, i);
    }

    /**
     * Any earlier pending callback is answered with null before the new one is stored. Returning
     * true promises the WebView that this callback will be answered.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        String acceptTypes[] = fileChooserParams.getAcceptTypes();
        if (acceptTypes == null || acceptTypes.length <= 0) {
            acceptType = "*/*";
        } else {
            acceptType = acceptTypes[0];
        }
        clearFilePathCallback();
        String[] requiredPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        DeviceUtils.requestPermissions(this.activity, "사진을 촬영/첨부하기 위해서 권한 설정이 필요합니다.", requiredPermissions, new PermissionListener() {

            // The callback is stored only so clearFilePathCallback can answer it with null,
            // letting the page retry later.
            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // HANDLE REJECEIVE
                WebViewChromeClient.this.filePathCallback = filePathCallback;
                clearFilePathCallback();
            }

            // The callback is stored before the chooser starts, so a result that arrives quickly
            // can still find it.
            @Override
            public void onPermissionGranted() {
                WebViewChromeClient.this.filePathCallback = filePathCallback;
                boolean isCaptureEnabled = fileChooserParams.isCaptureEnabled();

                launchFileChooser(isCaptureEnabled);
            }
        });

        return true;
    }
}
