/*
 * Hosts a single WebView page whose URL, title and toolbar flags come from the launching intent,
 * and lets the page's own back history drive the back key. Navigation passes through
 * UrlWebViewClient, which sends tel:, intent:, native: and other non-http schemes away from the
 * WebView and loads http(s) links in place. A native: URL carries a page command that can open a
 * browser, close this screen with a result, or start the photo flow. The photo flow runs
 * showImageMenu, a camera or gallery request, rotateImageIfNeeded, cropImage, saveBitmap and
 * uploadImage. Those steps share imageUri, imageFilePath, imageSavedPath and nextCallJsName across
 * activity results, and the flow ends by calling the page's named JavaScript function.
 * JavascriptBridge, exposed to pages as callNativeMethod, lets scripts change the title, ask for a
 * history clear, or open other browsers.
 */
package com.dranonia.tongpro.atv.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.dranonia.tongpro.ApiResponseListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.api.MultiPartUploader;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;
import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 하나의 탭에서 단순히 url만 호출해서 웹을 보이고, 내부에서 사용자의 활동에 의해서 뒤로가기 시 뒤로가기가 되어야 하는 경우에 해당함.
 * intent로 전달 받은 url을 호출함
 */
public class AtvWebCommonBackbtn extends com.dranonia.tongpro.atv.BaseActivity {

    /**
     * Assigned only in onInitContent; setupWebView and the bridge constructor dereference it, so
     * onInitContent must have run before onInitListeners.
     */
    private WebView webView = null;
    private AtvWebChromeClient chromeClient = null;
    private UrlWebViewClient viewClient = null;
    /**
     * Replaced on every onPageStarted; its cancel listener stops the load and steps back one page.
     */
    private TongProApplication.LoadingDialog loadingDialog = null;

    /**
     * pageName and nextCallJsName are set from a native: URL and kept until the photo flow ends or
     * an unknown command clears them; nextCallJsName names the page function that receives the
     * uploaded file name. url and title are filled from the intent in shouldLoadData.
     */
    private String nextCallJsName = "", url = "", title = "", pageName = "";
    /**
     * Both flags come from intent extras and are applied in onInitListeners.
     */
    private boolean isGoHome = false, isShowRnb = false;
    private JavascriptBridge jsBridge = null;

    /**
     * Value of the exam detail URL's writeUserNumber parameter, compared with userNumber to decide
     * whether the exam menu button is shown.
     */
    private String examWriterNumber = "";
    /**
     * Path of the JPEG written by saveBitmap after cropping; uploadImage uploads only when this is
     * non-empty, and the delete button sets it to empty.
     */
    private String imageSavedPath = "";
    private String tempImageName = "TempImage.jpg";
    /**
     * Public Pictures folder plus TempTong/. The trailing slash matters because saveBitmap and
     * rotateImageIfNeeded append file names to it by plain string concatenation.
     */
    private String tempImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/TempTong/";
    /**
     * Filesystem path of the image being processed. Null tells rotateImageIfNeeded to derive the
     * path from imageUri, which the gallery branch relies on.
     */
    private String imageFilePath;

    /**
     * Current image URI: set by the camera request, replaced by a gallery pick, swapped for the
     * rotated copy when rotation is needed, and finally handed to the crop activity.
     */
    private Uri imageUri = null;
    /**
     * Static, so the flag is shared by every instance of this activity; the bridge sets it and the
     * next onPageFinished consumes it.
     */
    public static boolean clearHistoryPending = false;

    /**
     * Percent-decodes with UTF-8, so a%20b+c becomes a b c. It returns null only if the charset
     * lookup throws, and Java requires every runtime to support UTF-8.
     */
    public static String decodeUrl(String url) {
        String str = null;
        try {
            str = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Creates the chrome client, the view client and the bridge, then applies the settings; the
     * bridge constructor receives webView, so webView must already have been found.
     */
    @SuppressLint("NewApi")
    private void setupWebView() {

        chromeClient = new AtvWebChromeClient(this);
        viewClient = new UrlWebViewClient();
        jsBridge = new JavascriptBridge(this, webView);


        webView.setLongClickable(false);
        WebSettings webSet = webView.getSettings();
        // Appends a marker to the default user agent so the served pages can tell they are running
        // inside the app.
        webSet.setUserAgentString(webSet.getUserAgentString() + " AndroidApp");
        // Zoom is turned off here and turned back on below for Honeycomb and later, so on those
        // versions the later calls win.
        webSet.setSupportZoom(false);
        webSet.setBuiltInZoomControls(false);
        webSet.setJavaScriptCanOpenWindowsAutomatically(true); // javascript가 window.open()을 사용할 수 있도록 설정
        webSet.setJavaScriptEnabled(true); // javascript 사용 여부 설정, 기본적으로 javascript는 disable
        webSet.setSaveFormData(false); // 입력폼 데이터를 저장할지 유무
        webSet.setDomStorageEnabled(true); //Web storage(local storage) 사용
        webSet.setSupportMultipleWindows(true); // 멀티윈도우 허용 여부 설정
        webSet.setLoadWithOverviewMode(true);
        webSet.setUseWideViewPort(true);

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Pins text scaling at 100 percent so the system font size setting does not resize
            // page text.
            webSet.setTextZoom(100);
        }
        if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            // configureZoom turns on split touch events, smooth transitions and file access; the
            // zoom flags are set right after it.
            configureZoom();
            webSet.setSupportZoom(true); // 화면 줌을 사용할 것인지 여부를 설정
            webSet.setBuiltInZoomControls(true); // 화면 확대 축소 사용할 것인지 설정, setSupportZoom(true) 인 경우에만 사용이 가능함
            webSet.setDisplayZoomControls(false); // 화면 줌 컨트롤러 보여줄 것인지 여부를 설정
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);    //스크롤바 설정
        webView.setScrollbarFadingEnabled(true); //스크롤바 보였다가 없어지게 설정한다.
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(viewClient);
        // Pages reach the bridge as window.callNativeMethod; from Jelly Bean MR1 on, only its
        // @JavascriptInterface methods are callable from script.
        webView.addJavascriptInterface(jsBridge, "callNativeMethod");
    }

    @SuppressLint("NewApi")
    private void configureZoom() {
        WebSettings webSet = webView.getSettings();
        webView.setMotionEventSplittingEnabled(true);
        webSet.setEnableSmoothTransition(true);
        webSet.setAllowFileAccess(true);

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            webSet.setAllowFileAccessFromFileURLs(true);
        }
    }

    private void handleNativeUrl(String url) {
        Logger.logError("nativeWeb:" + url);
        Uri uri = Uri.parse(url);
        pageName = uri.getQueryParameter("page");
        nextCallJsName = uri.getQueryParameter("nextCallJsName");
        String title = uri.getQueryParameter("title");
        String webUrl = uri.getQueryParameter("url");

        // Only the in-app browser branch uses these defaults; the external-browser branch rereads
        // url from the query without them.
        if (title == null) title = "";
        if (webUrl == null) webUrl = "";

        Logger.logError("nativePage:" + pageName);

        if ("goNativeOpenAppBrowser".equals(pageName)) {
            openWeb(title, webUrl);
        } else if ("goNativeOpenBrowser".equals(pageName) || "openWebOutApp".equals(pageName)) {
            try {
                // Every failure here is swallowed, including a missing url parameter or no app
                // able to open the URL.
                openExternalUrl(uri.getQueryParameter("url"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("goNativeCloseWeb".equals(pageName)) {
            Intent intent = new Intent();
            intent.putExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME", nextCallJsName);
            setResult(RESULT_OK, intent);
            finish();
        } else if ("goNativeImageUpload".equals(pageName) || "goNativeImageUploadDelete".equals(pageName)) {
            // Both upload commands show the three-button menu, so the delete button is offered
            // either way. nextCallJsName stays set for the upload callback.
            showImageMenu(true);
        } else {
            // An unknown command clears the saved state. An empty nextCallJsName fails the name
            // check in callJsFunction, so a later photo result calls nothing.
            pageName = "";
            nextCallJsName = "";
        }
    }

    public void openExternalUrl(String url) {
        String queryParam = String.format("u_appVersion=%s&u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s",
                MiscUtils.getVersionCode(getContext()),
                String.valueOf(appNumber),
                String.valueOf(userType),
                String.valueOf(schoolId),
                "PT");
        String fullUrl;
        if (url.contains("?")) {
            fullUrl = url + "&" + queryParam;
        } else {
            fullUrl = url + "?" + queryParam;
        }
        Logger.logError("goWebOut url : " + fullUrl);
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(fullUrl)));
    }

    private class UrlWebViewClient extends WebViewClient {

        /**
         * The WebResourceRequest overload is used from Nougat on and the String overload before
         * that; both funnel into shouldHandleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldHandleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldHandleUrl(view, Uri.parse(url));
        }

        /**
         * Returning true tells WebView that this client took the navigation, and false lets
         * WebView load the URL itself. Only an intent: URL without #Intent;, or one that fails to
         * parse, returns false. Plain http and https links return true after being loaded by hand
         * through webView.loadUrl.
         */
        private boolean shouldHandleUrl(WebView view, Uri uri) {
            String url = uri.toString();
            boolean isHandled = true;
            if (url.startsWith("tel:")) {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception e) {
                    // A failure to launch a dialer is reported to the user as a tablet that cannot
                    // place calls.
                    AlertUtil.showLongToast(getContext(), "테블릿에서는 통화를 할 수 없습니다.");
                }
            } else if (url.startsWith("intent:")) {
                int index = url.indexOf("#Intent;");
                if (index < 0) isHandled = false;
                else {

                    Intent intentToExecute = null;
                    try {
                        intentToExecute = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Adding CATEGORY_BROWSABLE and clearing the component and selector makes
                        // the intent resolve only to activities that accept browsable links, not
                        // to a component named in the URL.
                        intentToExecute.addCategory(Intent.CATEGORY_BROWSABLE);
                        intentToExecute.setComponent(null);
                        intentToExecute.setSelector(null);
                        getContext().startActivity(intentToExecute);
                    } catch (URISyntaxException e) {
                        isHandled = false;
                    } catch (ActivityNotFoundException e) {
                        // When no app matches, the store details page for the intent's package is
                        // opened instead; if no store app exists either, the error is only logged.
                        String packageNameId = intentToExecute.getPackage();
                        Logger.logError("packageName : " + packageNameId);
                        try {
                            getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageNameId)));
                        } catch (ActivityNotFoundException storeNotFound) {
                            storeNotFound.printStackTrace();
                        }
                    }
                }
            } else if (url.startsWith("native:")) {
                handleNativeUrl(url);
            } else if (!url.startsWith("http")) {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                webView.loadUrl(url);
            }
            return isHandled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                app.dismissDialog();
                // A clear requested by the page waits until the next page finishes, so the back
                // list then starts at that page. Resetting the flag limits each request to one
                // clear.
                if (clearHistoryPending) {
                    webView.clearHistory();
                    clearHistoryPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            UserInfoReporter.getInstance().log("onPageStarted URL : " + url);

            // A new cancellable loading dialog is shown for every page start and dismissed through
            // app.dismissDialog in onPageFinished; cancelling it stops the load and goes back one
            // entry.
            loadingDialog = app.showCommonDialog(AtvWebCommonBackbtn.this, true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    webView.stopLoading();
                    webView.goBack();
                }
            });
            // Runs for every page start, so the exam menu button is set up whenever the exam
            // detail page begins loading.
            setupExamMenu(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.clearCache(true);
            webView.loadUrl("about:blank();");    //webview blank처리

            AlertUtil alert = new AlertUtil();
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    finish();
                }
            });
            alert.showConfirmDialog(getContext(), "다시 시도해 주세요.", false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // This newer callback also fires for images, scripts and other subresources, so only
            // main-frame failures tear down the page.
            if (!req.isForMainFrame()) return;    // 이미지 등 하위 리소스 오류는 무시
            webView.clearCache(true);
            webView.loadUrl("about:blank();");    //webview blank처리

            AlertUtil alert = new AlertUtil();
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    finish();
                }
            });
            alert.showConfirmDialog(getContext(), "다시 시도해 주세요.", false);
        }
    }

    /**
     * WebView calls these methods on a background thread rather than the UI thread. The methods
     * that change the title, the history flag or the launched browser post their work to the
     * Handler, which is bound to the looper of the thread that built the bridge.
     */
    public class JavascriptBridge {
        Context context;
        Handler handler;
        JSONObject appInfo = null;
        JSONObject schoolInfo = null;

        /**
         * Inside the bridge these fields shadow the activity's appNumber and schoolId, so
         * goNativeOpenBrowser uses the values read here rather than the activity's.
         */
        int appNumber = -1;
        /**
         * The constructor always overwrites the 20, falling back to -1 when cd_userTypeID is
         * missing.
         */
        int userTypeId = 20;
        int schoolId = -1;

        public JavascriptBridge(Context c, View v) {
            context = c;
            WebView view = (WebView) v;
            handler = new Handler();

            // The user and school info are read once into ints, so later changes to those
            // preferences do not reach an existing bridge.
            appInfo = UserPreferences.getInstance().getUserInfo(context);
            schoolInfo = UserPreferences.getInstance().getSchoolInfo(context);

            appNumber = JsonUtil.getIntOrDefault(appInfo, "u_appNumber", -1);
            userTypeId = JsonUtil.getIntOrDefault(appInfo, "cd_userTypeID", -1);
            schoolId = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);

        }


        @JavascriptInterface
        public void changeNativeTitle(String title) {
            // A final copy is needed by the anonymous Runnable, which applies the title on the
            // handler's thread.
            final String _title = title;
            handler.post(new Runnable() {
                public void run() {
                    Logger.logError("changeNativeTitle = " + _title);
                    setTitleText(_title);
                }
            });
        }

        @JavascriptInterface
        public void clearHistory(String value) {
            final String _value = value;
            handler.post(new Runnable() {
                public void run() {
                    Logger.logError("CLEAR_HISTORY = " + _value);
                    // Only the exact string true sets the flag; the clear itself waits for
                    // onPageFinished.
                    if (_value.equals("true")) {
                        clearHistoryPending = true;
                    }
                }
            });
        }

        @JavascriptInterface
        public void goNativeOpenAppBrowserFullUrl(String url) {
            // Reads the title from the decoded URL but passes the URL as received to
            // AtvWebFullUrl. That screen is started with request code 1013, which onActivityResult
            // has no branch for.
            Logger.logError("goNativeOpenAppBrowserFullUrl : " + decodeUrl(url));
            String title = Uri.parse(decodeUrl(url)).getQueryParameter("title");

            Intent intent = new Intent();
            intent.setClass(getContext(), AtvWebFullUrl.class);
            intent.putExtra("BUNDLE_KEY_TITLE", title);
            intent.putExtra("BUNDLE_KEY_URL", url);
            intent.putExtra("BUNDLE_KEY_IS_GOHOME", false);
            intent.putExtra("BUNDLE_KEY_IS_SHOW_RNB", false);

            startActivityForResult(intent, 1013);
        }

        @JavascriptInterface
        public void goNativeOpenBrowser(String url) {
            final String _url = url;
            handler.post(new Runnable() {
                public void run() {
                    String queryParam = String.format("u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s",
                            String.valueOf(appNumber),
                            String.valueOf(userTypeId),
                            String.valueOf(schoolId),
                            "PT");

                    String decodeUrl = decodeUrl(_url);

                    if (decodeUrl.contains("?")) {
                        decodeUrl = decodeUrl + "&" + queryParam;
                    } else {
                        decodeUrl = decodeUrl + "?" + queryParam;
                    }
                    Logger.logError("goNativeOpenBrowser : " + decodeUrl);
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(decodeUrl)));
                }
            });
        }
    }

    private void requestGalleryPermission() {
        // The gallery picker asks for camera and storage permissions alike; only after all are
        // granted does the picker open, and its result arrives as request code 2112.
        String[] arrPermission = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        PermissionListener listener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2112);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                AlertUtil.showShortToast(getContext(), "해당 기능을 실행할 수 없습니다.");
            }
        };

        DeviceUtils.requestPermissions(getContext(), "프로필 이미지 수정을 위해서 권한 설정이 필요합니다.", arrPermission, listener);
    }

    /**
     * Buttons 1 and 2 start the camera and gallery flows. Button 3, shown only when isImgDelete is
     * true, passes an empty string to the page callback and resets the command state.
     */
    public void showImageMenu(boolean isImgDelete) {
        AlertUtil.ClickListener listener = new AlertUtil.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case 1:
                        requestCameraPermission();
                        break;
                    case 2:
                        requestGalleryPermission();
                        break;
                    case 3:
                        imageSavedPath = "";
                        callJsFunction(nextCallJsName, imageSavedPath);
                        pageName = "";
                        nextCallJsName = "";
                        break;
                }
            }
        };

        AlertUtil alert = new AlertUtil();
        alert.setClickListener(listener);

        if (isImgDelete) {
            alert.showButtonDialog(getContext(), "촬영하기", "사진선택", "사진삭제");
        } else {
            alert.showButtonDialog(getContext(), "촬영하기", "사진선택");
        }

        // The temp folder is created here so the camera's output file and later saveBitmap calls
        // have a folder to write into.
        File dir = new File(tempImageDir);
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * Shows the loading dialog and, when imageSavedPath is set, posts it as the multipart field
     * st_mus_imgUrl along with s_schoolCode. The file type comes from the page URL: one containing
     * student_reg gets student, one containing staff_view gets staff, and any other URL sends no
     * type.
     */
    private void uploadImage() {
        app.showCommonDialog(this, true);
        if (!StringDateUtils.isEmpty(imageSavedPath)) {
            MultiPartUploader uploader = new MultiPartUploader(getContext());

            String fileType = "";
            if (url.contains("staff_view") || url.contains("staff_reg")) {
                fileType = "staff";
                uploader.setFileType(fileType);
            } else if (url.contains("student_view") || url.contains("student_reg")) {
                fileType = "student";
                uploader.setFileType(fileType);
            }

            uploader.addParameter("s_schoolCode", schoolCode);
            File imgFile = ImageUtils.toFile(imageSavedPath);

            // A missing file leaves the upload without the image field.
            if (imgFile.exists()) {
                uploader.addParameter("st_mus_imgUrl", imgFile);
            }

            // Both callbacks dismiss the dialog and delete tempImageDir with its contents; only
            // onError reads the returned filename and calls the page back.
            uploader.setCallback(new ApiResponseListener() {
                @Override
                public void onSuccess(JSONObject resultSuccess, String responseUrl) {
                    Logger.logDebug("resultFailure = " + resultSuccess);
                    app.dismissDialog();
                    deleteDirectory(tempImageDir);
                }

                @Override
                public void onError(int errorCode, String responseUrl, JSONObject resultSuccess) {
                    app.dismissDialog();
                    deleteDirectory(tempImageDir);
                    Logger.logDebug("resultSuccess = " + resultSuccess);
                    String msg = JsonUtil.getStringOrDefault(resultSuccess, "message", "");
                    String filename = "";
                    // The page callback fires only when the response is non-empty, its message
                    // lacks the word error, and st_mus_imgUrl.filename is non-empty; each other
                    // case shows the network failure message.
                    if (!StringDateUtils.isEmptyJsonObject(resultSuccess)) {
                        if (!msg.contains("error")) {
                            JSONObject jsonObject = JsonUtil.getObject(resultSuccess, "st_mus_imgUrl");
                            filename = JsonUtil.getString(jsonObject, "filename");
                            if (!StringDateUtils.isEmpty(filename)) {
                                callJsFunction(nextCallJsName, filename);
                            } else {
                                AlertUtil alert = new AlertUtil();
                                alert.showConfirm(getContext(), getResources().getString(R.string.network_connect_fail));
                            }
                        } else {
                            AlertUtil alert = new AlertUtil();
                            alert.showConfirm(getContext(), getResources().getString(R.string.network_connect_fail));
                        }
                    } else {
                        AlertUtil alert = new AlertUtil();
                        alert.showConfirm(getContext(), getResources().getString(R.string.network_connect_fail));
                    }
                    // The command state is cleared whatever the outcome, so each photo flow needs
                    // a fresh native: command.
                    pageName = "";
                    nextCallJsName = "";
                    deleteTempImage();
                }

            });
            uploader.execute();
        }
    }

    /**
     * Runs functionName(argument) in the page only when the name is a dotted JavaScript identifier
     * path such as app.setImage. A name like alert(1), or an empty or null one, is dropped. The
     * argument is JSON-quoted with escapes, so a"b is passed as the literal "a\"b", and null
     * becomes "".
     */
    private void callJsFunction(String functionName, String argument) {
        if (functionName == null || !functionName.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            return;
        }
        String script = functionName + "(" + JSONObject.quote(argument == null ? "" : argument) + ");";
        // evaluateJavascript exists from KitKat on; older versions fall back to a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Reads the EXIF orientation of imageFilePath. When it maps to 90, 180 or 270 degrees, an
     * upright copy is written to tempImageDir as RotateTempImage.jpg and imageUri is pointed at
     * it; an image needing no rotation is left alone. IO errors are logged and leave imageUri
     * unchanged.
     */
    private void rotateImageIfNeeded() {
        try {
            if (imageFilePath == null) {
                imageFilePath = imageUri.getPath();

                // For MediaStore content URIs, getPath does not give a file on disk, so
                // ImageUtils.getFilePath is asked for the path instead.
                if (imageUri.toString().startsWith("content://media")) {
                    imageFilePath = ImageUtils.getFilePath(getContext(), imageUri);
                }
            }

            ExifInterface exif = new ExifInterface(imageFilePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = exifToDegrees(orientation);
            if (degrees != 0) {
                Bitmap src = decodeImageFile();
                Bitmap dest = rotateBitmap(src, degrees);
                // 선택한 원본 사진을 덮어쓰지 않도록 회전한 이미지는 임시 폴더에 저장해서 자르기
                imageFilePath = tempImageDir + "Rotate" + tempImageName;
                saveBitmapToFile(dest);
                imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(imageFilePath)) : Uri.fromFile(new File(imageFilePath));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes imageFilePath at full size through its file descriptor, using a 32 KB scratch
     * buffer. It returns null when the file cannot be opened or decoded, and it closes the stream
     * whenever it was opened.
     */
    public Bitmap decodeImageFile() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inInputShareable = true;
        options.inDither = false;
        options.inTempStorage = new byte[32 * 1024];
        options.inPurgeable = true;
        options.inJustDecodeBounds = false;
        File file = new File(imageFilePath);
        FileInputStream fs = null;
        Bitmap bmp = null;
        try {
            fs = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            if (fs != null) {
                bmp = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * Only the three pure rotation tags map to degrees. Normal, flipped and transposed
     * orientations give 0, so no rotation is applied for them.
     */
    public int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Rotates image for a specified degree
     */
    public static Bitmap rotateBitmap(Bitmap source, int degree) {
        // Returns the source unchanged when degree is 0, the source is null, or memory runs out.
        // When a new bitmap is returned, the source has been recycled and the caller must not use
        // it again.
        Bitmap bt = source;

        if (degree != 0 && bt != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, bt.getWidth(), bt.getHeight());
            try {
                Bitmap b2 = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(), m, true);
                // createBitmap can hand back the same object, and that one must not be recycled.
                if (source != b2) {
                    source.recycle();
                    bt = b2;
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }

        return bt;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to imageFilePath, overwriting any file there, so the
     * caller sets imageFilePath first. A path that cannot be opened is logged and nothing is
     * written.
     */
    public void saveBitmapToFile(Bitmap bitmap) {
        File f = new File(imageFilePath);
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to path plus TempImage.jpg, creating path first.
     * path needs a trailing separator, so /x/TempTong/ gives /x/TempTong/TempImage.jpg. Returns
     * that file name, or an empty string when the file cannot be opened; each call overwrites the
     * previous image.
     */
    public String saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream fos = null;
        String fileName = "";
        boolean success = false;

        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        try {
            fileName = path + tempImageName;
            fos = new FileOutputStream(fileName);
            File fileCacheItem = new File(fileName);
            // Opening the FileOutputStream creates the file, so this check succeeds whenever the
            // open did.
            if (fileCacheItem.exists()) {
                success = true;
            }
        } catch (FileNotFoundException e) {
            success = false;
            e.printStackTrace();
            return "";
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String saveFilePath = "";
        if (success) {
            saveFilePath = fileName;
        }
        Logger.logInfo("save bitmap path : " + saveFilePath);
        return saveFilePath;

    }

    private void cropImage(Uri picUri) {
        // Asks a crop activity for a 250 by 250 result with a 10:9 aspect. return-data asks for
        // the bitmap in the result extras, which the 2113 branch reads before falling back to the
        // result URI. The read and write grants let the cropper open FileProvider URIs.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(picUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("outputX", 250);
        cropIntent.putExtra("outputY", 250);
        cropIntent.putExtra("aspectX", 10);
        cropIntent.putExtra("aspectY", 9);
        cropIntent.putExtra("return-data", true);
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        grantUriPermission(getPackageName(), picUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cropIntent, 2113);
    }

    private void setupExamMenu(String url) {
        // Only the exam detail page gets the more icon and click listener. The button is made
        // visible when the user type is not 20 or the user wrote the exam: type 20 with
        // writeUserNumber equal to userNumber shows it, while type 20 with another writer leaves
        // its visibility unchanged.
        if (url.contains("/LiteApp/web/study/exam/examdetailinfo.asp")) {
            rightButton.setImageResource(R.drawable.s_topbtn_more);
            examWriterNumber = Uri.parse(url).getQueryParameter("writeUserNumber"); // 시험을 등록한 사용자
            if (userType != 20 || userNumber.equals(examWriterNumber)) {
                rightButton.setVisibility(View.VISIBLE);
            }
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showExamMenu();
                }
            });
        }
    }

    public void showExamMenu() {
        // Reads examID from the page now shown. Edit opens the write form for that exam in the
        // in-app browser; delete calls the page's deleteExamData with schoolId and the exam ID.
        Uri uri = Uri.parse(webView.getUrl());
        final String examId = uri.getQueryParameter("examID");

        AlertUtil alert = new AlertUtil();
        alert.setClickListener(new AlertUtil.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case 1:
                        String replacedUrl = String.format("/LiteApp/web/study/exam/exam_writeform_step1.asp?examID=%s", examId);
                        openWeb("성적 수정", replacedUrl);
                        break;
                    case 2:
                        webView.loadUrl("javascript:deleteExamData(" + schoolId + "," + examId + ");");
                        break;
                }
            }
        });
        alert.showButtonDialog(getContext(), "수정", "삭제");
    }

    @Override
    protected void onInitContent() {
        EditText edtLog = findViewById(R.id.edtLog);
        // This is the only place webView is assigned.
        webView = findViewById(R.id.webView);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logIntent(data);

        // Request code 1012 carries a script name back, 2111 comes from the camera, 2112 from the
        // gallery and 2113 from the crop activity; each branch acts only on RESULT_OK.
        switch (requestCode) {
            case 1012:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String nextCallJsName = data.getStringExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME");
                        // Only goWebRefresh is honoured: the page's goWebRefresh() runs, and the
                        // same result is passed on to this activity's own caller.
                        if (!StringDateUtils.isEmpty(nextCallJsName) && nextCallJsName.equals("goWebRefresh")) {
                            webView.loadUrl("javascript:" + nextCallJsName + "();");
                            setResult(RESULT_OK, data);
                        }
                    }
                }
                break;
            case 2111:
                if (resultCode == RESULT_OK) {
                    // The camera wrote to the file chosen in requestCameraPermission, and
                    // imageFilePath already points at that file, so rotation reads it directly.
                    rotateImageIfNeeded();
                    cropImage(imageUri);
                }
                break;
            case 2112:
                if (resultCode == RESULT_OK) {
                    Logger.logIntent(data);
                    // Clearing the camera path makes rotateImageIfNeeded derive the path from the
                    // picked URI.
                    imageFilePath = null;
                    if (data != null) {
                        imageUri = data.getData();

                        // Empty URIs and Google Photos provider URIs are passed through
                        // ImageUtils.resolveImageUri before use.
                        if (StringDateUtils.isEmpty(imageUri + "") || imageUri.toString().contains("com.google.android.apps.photos.contentprovider")) {
                            imageUri = ImageUtils.resolveImageUri(getContext(), data.getData());
                        }
                    }
                    // A picked image is rotated and cropped the same way as a captured one
                    rotateImageIfNeeded();
                    cropImage(imageUri);
                }
                break;
            case 2113:
                if (resultCode == RESULT_OK) {
                    // With return-data the cropped bitmap arrives in the data extra; otherwise the
                    // cropped image is read back from the result URI.
                    Bundle extras = data.getExtras();
                    Logger.logIntent(data);
                    if (extras != null) {
                        try {
                            Bitmap photo = (Bitmap) extras.get("data");
                            imageSavedPath = saveBitmap(photo, tempImageDir);
                            uploadImage();
                        } catch (Exception e) {
                            AlertUtil.showLongToast(getContext(), "이미지를 가져오는데 실패하였습니다.");
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            String filePath = "";
                            Uri photoUri = data.getData();
                            // A file URI already holds a path; other schemes are resolved through
                            // ImageUtils.
                            if (photoUri.getScheme().equals("file")) {
                                filePath = photoUri.getPath();
                            } else {
                                Uri imageUri = Uri.parse(photoUri.toString());
                                filePath = ImageUtils.getFilePathFromUri(this, imageUri);
                            }

                            Bitmap bitmap = ImageUtils.decodeBackgroundBitmap(this, filePath);
                            imageSavedPath = saveBitmap(bitmap, tempImageDir);
                            uploadImage();
                        } catch (FileNotFoundException e) {
                            AlertUtil.showLongToast(getContext(), "이미지를 가져오는데 실패하였습니다.");
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    public void requestCameraPermission() {
        String[] arrPermission = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The capture file is named tmp_ plus the current milliseconds. The camera writes
                // the photo there through EXTRA_OUTPUT and replies with code 2111. The local
                // tempImageName shadows the field, so TempImage.jpg is not used for captures.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String tempImageName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(getApplicationContext(),
                            getPackageName() + ".fileprovider",
                            new File(tempImageDir, tempImageName));
                } else {
                    imageUri = Uri.fromFile(new File(tempImageDir, tempImageName));
                }
                // The plain path is kept so rotateImageIfNeeded can read EXIF without resolving
                // the URI.
                imageFilePath = new File(tempImageDir, tempImageName).getPath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, 2111);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                AlertUtil.showShortToast(getContext(), "해당 기능을 실행할 수 없습니다.");
            }
        };

        DeviceUtils.requestPermissions(getContext(), "사진을 촬영/첨부하기 위해서 권한 설정이 필요합니다.", arrPermission, listener);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history while it has earlier entries; only at the first
        // entry does the back key leave the activity.
        if (webView != null && webView.canGoBack()) {
            String url = webView.getUrl();
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onInitListeners() {
        setupBackButton();
        setTitleText(title);
        setBackToHome(isGoHome);
        setupWebView();
        // The cache is cleared before the first load so each launch fetches pages fresh.
        webView.clearCache(true);

        if (isShowRnb) {
            showMenuButton();
        } else {
            hideRightButton();
        }

        // A relative URL is made absolute, so /LiteApp/a.asp becomes pfAppBaseUrl followed by
        // /LiteApp/a.asp. A URL that already contains the base or starts with http is used as is.
        if (!url.contains(ApiConstants.pfAppBaseUrl) && !url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https")) {
            url = ApiConstants.pfAppBaseUrl + url;

        }
        Logger.logInfo("initUrl : " + url);
        webView.loadUrl(url);
    }

    @Override
    protected void onLoadData() {
        // Consuming every long press suppresses WebView's text selection and context menu,
        // alongside setLongClickable(false) in setupWebView.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    @Override
    protected boolean shouldLoadData() {

        Logger.logIntentWithTag("AtvWebCommon", getIntent());

        // Reads the launch extras. A missing title becomes empty, and the method returns false
        // when no URL was passed.
        url = getIntent().getStringExtra("BUNDLE_KEY_URL");
        title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
        if (title == null) title = "";
        isGoHome = getIntent().getBooleanExtra("BUNDLE_KEY_IS_GOHOME", false);
        isShowRnb = getIntent().getBooleanExtra("BUNDLE_KEY_IS_SHOW_RNB", false);

        return !(StringDateUtils.isEmpty(url));
    }

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_web);
    }

    @Override
    protected void onDestroy() {
        // Stops any load in progress and drops the history before the temp image is removed.
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
        }

        deleteTempImage();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Deletes path recursively, children before the directory itself; a path that is not a
     * directory is ignored. An empty directory skips the loop and is removed by the final exists
     * check.
     */
    public void deleteDirectory(String path) {
        File directory = new File(path);
        if (!directory.isDirectory()) return;

        File[] files = directory.listFiles();

        if (files.length > 0) {
            Logger.logError("deleteAllFiles -> " + path);
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) files[i].delete();    // 파일이면 바로 삭제
                else deleteDirectory(files[i].getPath());    // 폴더면 재귀호출
                // For a file this second delete just returns false; for a subdirectory it removes
                // the folder once its contents are gone.
                files[i].delete(); // 재귀호출한 파일의 폴더를 삭제
            }
            directory.delete(); // 루트 디렉토리(path에서 넘겨 받은 디렉토리) 삭제
        }
        if (directory.exists()) directory.delete();

    }

    /**
     * Acts only when the tempImageDir string itself contains tempImageName, and then deletes that
     * path if it exists. Exceptions are logged.
     */
    public void deleteTempImage() {
        try {
            if (StringDateUtils.isEmpty(tempImageDir)) return;
            if (!tempImageDir.contains(tempImageName)) return;

            File imageFile = new File(tempImageDir);
            if (!imageFile.exists()) return;
            imageFile.delete();

            Logger.logInfo("delete bitmap path : " + tempImageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
