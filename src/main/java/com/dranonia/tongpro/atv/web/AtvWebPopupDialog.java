/*
 * Shows a web page inside a popup activity and lets the page end it. onCreate reads a base URL
 * from the launching intent, appends query parameters built from stored user and school info and
 * the app version, and loads the result into a WebView that initWebView configures, with a spinner
 * shown until the page finishes. Page JavaScript can close the activity through the bridge
 * registered as "callNativeMethod", returning RESULT_CANCELED or RESULT_OK to the caller. Links
 * are routed by scheme: tel and intent links go to other apps, other non-http links go to the
 * system, and http(s) links load in place. Downloads are queued with DownloadManager, after a
 * storage permission prompt on Android M and later.
 */
package com.dranonia.tongpro.atv.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.FileOpener;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;
import com.gun0912.tedpermission.PermissionListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AtvWebPopupDialog extends Activity {
	/**
	 * Base URL from the intent extra "BUNDLE_KEY_URL"; onCreate calls contains on it, so the
	 * activity expects the extra to be present.
	 */
	private String url = "";

	/**
	 * Same object as this, set at the start of onCreate; dialogs, toasts, permission requests and
	 * the download service all use it, so it must be set before any of them run.
	 */
	private Context activity;
	private WebView 				webView;
	private AtvWebChromeClient		chromeClient;
	private PopupWebViewClient 		webClient;
	private NativeCallBridge	jsBridge;
	private ProgressWheel loadingProgress;
	JSONObject appInfo;
	JSONObject schoolInfo;
	/**
	 * These start with placeholder values and are reassigned in onCreate from stored preferences
	 * with -1 as the fallback, so the initial 20 for userTypeId is overwritten before the URL is
	 * built.
	 */
	int appNumber = -1;
	int userTypeId = 20;
	int schoolId = -1;

	/**
	 * Methods exposed to page JavaScript. WebView calls them off the UI thread, so each one posts
	 * its work to the handler instead of touching the activity directly.
	 */
	public class NativeCallBridge {
		/**
		 * Created while initWebView runs on the main thread, so posted runnables run on the UI
		 * thread, where finishing the activity is allowed.
		 */
		Handler handler = new Handler();

		public NativeCallBridge(Context context, final View layout) {
		}

		@JavascriptInterface
		public void closeWebview() {
			handler.post(new Runnable() {
				@Override
				public void run() {				
					AtvWebPopupDialog.this.setResult(Activity.RESULT_CANCELED);
					AtvWebPopupDialog.this.overridePendingTransition(0, 0);
					AtvWebPopupDialog.this.finish();
				}
			});
		}

		@JavascriptInterface
		public void sendJoinSMS() {
			handler.post(new Runnable() {
				@Override
				public void run() {				
					AtvWebPopupDialog.this.setResult(Activity.RESULT_OK);
					AtvWebPopupDialog.this.overridePendingTransition(0, 0);
					AtvWebPopupDialog.this.finish();
				}
			});
		}
	}

	/**
	 * Hides the spinner when a load completes, logs each page start, turns main-frame load errors
	 * into a dialog that closes the activity, and sends every navigation through handleUrl.
	 */
	private class PopupWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			loadingProgress.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			UserInfoReporter.getInstance().log("onPageStarted URL : " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			AlertUtil alertUtil = new AlertUtil();
			alertUtil.setClickListener(new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertUtil.showConfirmDialog(activity, "\ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.", false);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

			if (!request.isForMainFrame()) {
				return; // 이미지 등 하위 리소스 오류는 무시
			}
			AlertUtil alertUtil = new AlertUtil();
			alertUtil.setClickListener(new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertUtil.showConfirmDialog(activity, "\ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.", false);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer callback; both overloads go through handleUrl, so the routing rules live in
			// one place.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(
				WebView view, String url) {
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returning true tells WebView not to load the URL itself. http(s) links are reloaded with
		 * webView.loadUrl, so they still open in this view. The result becomes false only for an
		 * intent: URL that lacks "#Intent;" or fails to parse, which leaves the load to WebView.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean result = true;

			String url = uri.toString();

			if (url.startsWith("tel:")) {
				// 전화 앱 호출.
				try {
					// ACTION_VIEW with a tel: URI opens the dialer. Devices without a dialer
					// throw, and that is answered with a toast.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					AlertUtil.showLongToast(activity, "\ud0dc\ube14\ub9bf\uc5d0\uc11c\ub294 \ud1b5\ud654\ub97c \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
				}
			}
			// intent일 경우
			else if (url.startsWith("intent:")) {
				String packageName;

				int start = url.indexOf("#Intent;");
				if (start < 0) {
					result = false;
				} else {
					Intent intent = null;

					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						// Adding CATEGORY_BROWSABLE and clearing the component and selector means
						// only activities that accept browsable links can receive the intent, not
						// a component named in the URI.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent);
					} catch (URISyntaxException e) {
						result = false;
					} catch (ActivityNotFoundException e) {
						// When no app handles the intent, the store listing for the package named
						// in the URI is opened. If that also fails, the error is only printed.
						packageName = intent.getPackage();
						Logger.logError("packageName : " + packageName);
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException e2) {
							e2.printStackTrace();
						}
					}
				}
			}
			else if(url.startsWith("native:")){
				// native: URLs are consumed without further handling
			}
			// 나머지는 Webview에서 처리하도록 함.
			else {
				// Non-http schemes such as mailto: go to whatever app handles them, and failures
				// are swallowed. Anything starting with "http", https included, loads in this
				// WebView.
				if (!url.startsWith("http")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					webView.loadUrl(url);
				}
			}

			return result;
		}
	}

	/**
	 * Must run after webView is found in onCreate, because it configures that instance. It builds
	 * the clients and the bridge, applies the settings and installs the download listener.
	 */
	@SuppressLint({"NewApi", "JavascriptInterface"})
	private void initWebView() {
		chromeClient = new AtvWebChromeClient(this);
		webClient = new PopupWebViewClient();
		jsBridge = new NativeCallBridge(this, webView);

		WebSettings settings = webView.getSettings();
		settings.setUserAgentString(settings.getUserAgentString() + " AndroidApp");

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				settings.setEnableSmoothTransition(true);
			}
		}

		settings.setUseWideViewPort(true); // wide viewport(큰화면) 지원 Yes
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true); // 처음에 페이지 줌 조정
		settings.setDomStorageEnabled(true); // DOM 사용
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		settings.setDefaultTextEncodingName("UTF-8");

		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		settings.setSupportMultipleWindows(true);

		settings.setAppCacheEnabled(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			settings.setTextZoom(100);
		}

		// Before Lollipop, CookieSyncManager must be created before the cookie store is used. From
		// Lollipop on, the CookieManager singleton accepts first- and third-party cookies for this
		// view, and http subresources on https pages are blocked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		} else {
			CookieManager cookieManager = CookieManager.getInstance();

			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			cookieManager.setAcceptCookie(true);
			cookieManager.acceptCookie();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);

		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webClient);

		// Page JavaScript reaches NativeCallBridge as window.callNativeMethod, for example
		// callNativeMethod.sendJoinSMS().
		webView.addJavascriptInterface(jsBridge, "callNativeMethod");
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri source = Uri.parse(url);

				// guessFileName falls back to a .bin extension when the URL and headers give no
				// usable type. In that case the name is taken from the pfilename query parameter
				// instead.
				String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

				String fileExt = FileOpener.getFileExtension(fileName);

				if(fileExt.equals("bin")){
					String rfileName = source.getQueryParameter("pfilename");
					if(!StringDateUtils.isEmpty(rfileName)) {
						// Only the last path segment is kept, and "." or ".." are rejected:
						// pfilename=a/b/report.pdf yields report.pdf, while pfilename=.. keeps the
						// guessed name.
						String baseName = new File(rfileName).getName();
						if (!StringDateUtils.isEmpty(baseName) && !baseName.equals(".") && !baseName.equals("..")) {
							fileName = baseName;
						}
					}
				}

				// Make new request
				final DownloadManager.Request request = new DownloadManager.Request(source);
				request.setMimeType(mimetype);

				String cookies = "";
				if (CookieManager.getInstance() != null) {
					// The WebView's cookies are forwarded because DownloadManager fetches the file
					// on its own and does not share the WebView session.
					cookies = CookieManager.getInstance().getCookie(url + ";");
				}

				request.addRequestHeader("Cookie", cookies);
				request.addRequestHeader("User-Agent", userAgent);
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// Saves the file into the public Downloads directory under the chosen name.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

				// From M on, the request is enqueued only once both storage permissions are
				// granted, and a denial shows a toast and drops the download. Earlier versions
				// enqueue it at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

					DeviceUtils.requestPermissions(activity, "\ud30c\uc77c\uc744 \ub2e4\uc6b4\ub85c\ub4dc \ud558\uae30 \uc704\ud574\uc11c \uad8c\ud55c \uc124\uc815\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.", permissions,

							new PermissionListener() {
								@Override
								public void onPermissionGranted() {
									DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
									dm.enqueue(request);
								}

								@Override
								public void onPermissionDenied(List<String> deniedPermissions) {
									AlertUtil.showShortToast(activity, "\ud30c\uc77c\uc744 \ub2e4\uc6b4\ub85c\ub4dc \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
								}
							});
				}
				else{
					DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atv_web_popup_dialog);

		Logger.logIntentWithTag("AtvWebPopupDialog", getIntent());

		activity = this;

		url = getIntent().getStringExtra("BUNDLE_KEY_URL");

		loadingProgress = findViewById(R.id.loadingProgress);

		EditText logEditText = findViewById(R.id.edtLog);
		webView = findViewById(R.id.popup_webview);

		// The stored user and school JSON supply the identifiers sent as query parameters.
		appInfo = UserPreferences.getInstance().getUserInfo(activity);
		schoolInfo = UserPreferences.getInstance().getSchoolInfo(activity);
		appNumber = JsonUtil.getIntOrDefault(appInfo, "u_appNumber", -1);
		userTypeId = JsonUtil.getIntOrDefault(appInfo, "cd_userTypeID", -1);

		schoolId = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);

		initWebView();

		int versionCode = MiscUtils.getVersionCode(activity);
		// With versionCode 57, appNumber 3, userTypeId -1 and schoolId 12, this yields
		// u_appVersion=57&u_appNumber=3&cd_userTypeID=-1&s_schoolID=12&cd_prodAppTypeID=PT&deviceOS=ANDROID.
		String initUrl = String.format(
				"u_appVersion=%s&u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s&deviceOS=ANDROID",
				versionCode,
				String.valueOf(appNumber),
				String.valueOf(userTypeId),
				String.valueOf(schoolId),
				"PT");

		// Uses & when the base already has a query: a base of page?x=1 gets "&", and a base of
		// page gets "?".
		String delim = "?";
		if(url.contains("?")){
			delim = "&";
		}

		initUrl = url + delim + initUrl;

		Logger.logDebug("initUrl : " + initUrl);
		webView.loadUrl(initUrl);

		// Shown after the load is issued; onPageFinished in PopupWebViewClient hides it again.
		loadingProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_OUTSIDE:{
				return false;
			}
		}

		return true;
	}
}
