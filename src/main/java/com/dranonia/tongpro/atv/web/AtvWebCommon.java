/*
 * Hosts a WebView that loads the page named in the launching intent's extras and links that page
 * to native code in two ways: the JavaScript interface registered as "callNativeMethod", and URLs
 * that WebViewHandler intercepts, including "native:" commands that handleNativeCall dispatches.
 * Downloads the page starts go to DownloadManager, and a receiver registered only between onResume
 * and onPause shows a toast when any download completes. The image flow runs across several
 * activity results: camera (2111) or gallery (2112), then fixImageRotation and cropImage, then the
 * crop result (2113) is saved to a temp file and sent by uploadImage. The uploaded file name goes
 * back to the page through the JS function named in nextCallJsName. That flow relies on the fields
 * imageUri, imageFilePath, uploadedImagePath, pageName and nextCallJsName, which stay set between
 * those separate callbacks.
 */
package com.dranonia.tongpro.atv.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dranonia.tongpro.ApiResponseListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.api.MultiPartUploader;
import com.dranonia.tongpro.atv.DrawerActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.FileOpener;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AtvWebCommon extends DrawerActivity {

	/**
	 * Null until onInitContent finds it; initWebView, the back handler and every later load use
	 * it, so onInitContent must run before them.
	 */
	private WebView 				webView 				= null;
	private AtvWebChromeClient		webChromeClient			= null;
	private WebViewHandler			webViewClient			= null;
	private WebAppInterface			jsInterface				= null;
	private TongProApplication.LoadingDialog		loadingDialog			= null;
	private CookieManager			cookieManager;

	/**
	 * Read from the intent extras in shouldLoadData; a null title is replaced with "" there.
	 */
	private String					initialUrl				= "";
	private String					initialTitle			= "";
	/**
	 * Both are set from the query of a "native:" URL in handleNativeCall and reset to "" once the
	 * image flow finishes or when the command is not recognised.
	 */
	private String					pageName				= "";
	private String					nextCallJsName			= "";
	
	/**
	 * Static, so the flag is shared by every instance of this activity; the page sets it through
	 * clearHistory and onPageFinished clears it.
	 */
	public static boolean			clearHistoryPending 	= false;

	private boolean					goHome					= false;
	private boolean					showRnB					= false;

	/**
	 * Taken from the writeUserNumber query parameter of an exam detail URL and compared with
	 * userNumber to decide whether the more button is shown.
	 */
	private String 					examWriterNumber 			= "";

	/**
	 * 첨부파일 다운로드 
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // The receiver is registered only while the activity is resumed, so completions that
	        // arrive while it is paused show no toast.
	        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

	        	Toast.makeText(context, "다운로드 완료", Toast.LENGTH_SHORT).show();
	        }
	    }
	};

	
	@Override
	protected void onInitViews() {
		addCenterView(R.layout.atv_web);
	}

	@Override
	protected boolean shouldLoadData() {
		Logger.logIntentWithTag("AtvWebCommon", getIntent());
		// A missing URL extra leaves initialUrl null; StringDateUtils.isEmpty then returns true,
		// so shouldLoadData reports that there is nothing to load.
		initialUrl = getIntent().getStringExtra("BUNDLE_KEY_URL");
		initialTitle = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
		
		if(initialTitle == null){
			initialTitle = "";
		}
		
		// Both flags default to false when the extra is absent. onInitListeners reads them to set
		// the home behaviour and the right button.
		goHome = getIntent().getBooleanExtra("BUNDLE_KEY_IS_GOHOME", false);
		showRnB = getIntent().getBooleanExtra("BUNDLE_KEY_IS_SHOW_RNB", false);

		if (StringDateUtils.isEmpty(initialUrl)) {
			// URL이 없으면 로드하지 않음
			return false;
		}
		
		return true;
	}

	@Override
	protected void onInitContent() {
		
		final EditText edt = findViewById(R.id.edtLog);
		
		// The web view must be found here, because initWebView and WebAppInterface both take this
		// reference.
		webView = findViewById(R.id.webView);
	}

	@Override
	protected void onLoadData() {

		/** 롱터치 사용안하도록 수정 **/
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView shows no selection or
				// context menu.
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logIntent(data);
		// Request codes used here: 2111 is camera capture, 2112 is gallery pick, 2113 is crop and
		// 1012 is the result of a child web screen.
		switch (requestCode) {
			case 2112:

				if (resultCode == Activity.RESULT_OK) {
					Logger.logIntent(data);
					// Clearing the path makes fixImageRotation derive it from the picked Uri
					// instead of reusing a path left by an earlier camera capture.
					imageFilePath = null;

					if (data != null) {

						imageUri = data.getData();
						// A Uri that is empty or comes from that photo provider authority is
						// resolved again through ImageUtils. When data is null, imageUri keeps
						// whatever value it had before.
						if (StringDateUtils.isEmpty(imageUri + "") || imageUri.toString().contains("com.google.android.apps.photos.contentprovider")) {
							imageUri = ImageUtils.resolveImageUri(this, data.getData());
						}
					}
					// 선택한 이미지도 회전 보정 후 자르기
					fixImageRotation();
					cropImage(imageUri);
				}
				break;
			case 2111:

				// openCamera already set imageFilePath and imageUri to the capture target, so
				// fixImageRotation reads that file directly.
				if (resultCode == Activity.RESULT_OK) {
					// Image captured and saved to fileUri specified in the Intent
					fixImageRotation();

					// imageUri 전에 fixImageRotation 함수를 거치는 이유는 회전 처리를 할 imageFilePath를 결정하기 위해서
					cropImage(imageUri);

				}
				break;
			case 2113:

				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = data.getExtras();
					Logger.logIntent(data);

					// With return-data set, the crop app returns the bitmap in the "data" extra.
					// It is written to tempImageDir + tempImageName, and that path is what
					// uploadImage sends.
					if (extras != null) {
						try {
							//Cropping한 이미지 경로
							uploadedImagePath = saveBitmapToDir((Bitmap)extras.get("data"), tempImageDir);

							uploadImage();

						} catch (Exception e) {
							AlertUtil.showLongToast(this, "이미지를 가져오는데 실패하였습니다.");
							e.printStackTrace();
						}
					} else {

						// Without extras the crop result arrives as a Uri. A file scheme gives its
						// path directly; any other scheme is resolved to a file path through
						// ImageUtils before decoding.
						try {
							Uri imageUri = data.getData();


							String imagePath = "";
							if (imageUri.getScheme().equals("file")) {
								imagePath = imageUri.getPath();

							} else {
								imageUri = Uri.parse(imageUri.toString());
								imagePath = ImageUtils.getFilePathFromUri(this, imageUri);
							}

							Bitmap selectedImage = ImageUtils.decodeBackgroundBitmap(this, imagePath);

							//Cropping한 이미지 경로
							uploadedImagePath = saveBitmapToDir(selectedImage, tempImageDir);
							uploadImage();

						} catch (FileNotFoundException e) {
							AlertUtil.showLongToast(this, "이미지를 가져오는데 실패하였습니다.");
							e.printStackTrace();
						}
					}
				}
				break;
			case 1012:
				// Only the name "goWebRefresh" is acted on. For example, a child that finished
				// with nextCallJsName "goWebRefresh" makes this page run
				// javascript:goWebRefresh(); any other name is ignored.
				if (resultCode == RESULT_OK && data != null) {
					String refreshMethod = data.getStringExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME");

					if (!StringDateUtils.isEmpty(refreshMethod) && refreshMethod.equals("goWebRefresh")) {
						webView.loadUrl("javascript:" + refreshMethod + "();");

						// 다른 웹페이지로 이동했다가 다시 되돌아왔을 경우 결과가 저장될 수 있게끔 resultCode 설정
						setResult(Activity.RESULT_OK, data);
					}
				}

				break;
			
				
		}
	}

	@Override
	public void onBackPressed() {

		// Back steps through the web history first; the activity only closes when the WebView has
		// no earlier page.
		if (webView != null && webView.canGoBack()) {

			String webUrl = webView.getUrl();

			webView.goBack();

		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {

		if (webView != null) {

			// Loading is stopped and history cleared before the base class tears down. Temp image
			// cleanup runs before super.onDestroy.
			webView.stopLoading();
			webView.clearHistory();
		}

		deleteTempImage();
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume; each pause removes the receiver added by the
		// matching resume.
		unregisterReceiver(downloadReceiver);
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	    registerReceiver(downloadReceiver, intentFilter);
	    
	}

	@Override
	protected void onInitListeners() {

		// Title, home behaviour and right-button mode all come from the extras read in
		// shouldLoadData.
		setTitleText(initialTitle);
		setBackToHome(goHome);

		// initWebView must run before the first loadUrl so the clients, settings and JS interface
		// apply to the first page. clearCache(true) also drops disk-cached files, so the first
		// page is fetched fresh.
		initWebView();
		webView.clearCache(true);

		// When the right button is hidden here, updateMoreButton can still show it later on exam
		// detail pages.
		if (showRnB) {

			showMenuButton();
		} else {
			hideRightButton();
		}

		// A path such as "/LiteApp/x.asp" is prefixed with pfAppBaseUrl; a full URL is loaded
		// unchanged.
		Logger.logInfo("initUrl : " + initialUrl);

		// the grade screens pass pages of the app server by path, as AtvWebCommonBackbtn takes them
		webView.loadUrl(initialUrl.startsWith("/") ? com.dranonia.tongpro.config.ApiConstants.pfAppBaseUrl + initialUrl : initialUrl);
	}

	/**
	 * 웹에 대한 설정값과 모드 설정.
	 */
	@SuppressLint("NewApi")
	private void initWebView() {
		// WebAppInterface reads user and school info once in its constructor, so later preference
		// changes are not seen by its calls.
		webChromeClient = new AtvWebChromeClient(this);
		webViewClient = new WebViewHandler();
		jsInterface = new WebAppInterface(AtvWebCommon.this, webView);

		webView.setLongClickable(false);

		WebSettings settings = webView.getSettings();

		settings.setUserAgentString(settings.getUserAgentString() + " AndroidApp");

		// Zoom is turned off here, but on HONEYCOMB and later it is turned back on below with the
		// on-screen controls hidden. On those versions pinch zoom works.
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);

		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false);
		settings.setDomStorageEnabled(true);

		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportMultipleWindows(true);

		// Below Lollipop cookieManager stays null, and the download listener then sends an empty
		// Cookie header.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		// A fixed 100% text zoom keeps the system font-size setting from scaling page text.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			settings.setTextZoom(100);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			initFileAccess();
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
		}
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		// Pages reach the interface as window.callNativeMethod. On API 17 and later only its
		// @JavascriptInterface methods are callable from script.
		webView.addJavascriptInterface(jsInterface, "callNativeMethod");
		
		
		// WebView 첨부파일 다운로드 관련 설정 시작 
		webView.setDownloadListener(new DownloadListener() {
			@Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

		    	Uri uri = Uri.parse(url);
		        // URLUtil.guessFileName builds a name from the Content-Disposition header, the URL
		        // and the MIME type.
		        final String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
		 
		        // When the guessed name ends in "bin", the pfilename query parameter replaces it
		        // if present. For example, a URL ending in "down.asp?pfilename=report.pdf" that
		        // was guessed as "down.bin" is saved as "report.pdf".
		        String ext = FileOpener.getFileExtension(fileName);
		 
		        String filename = fileName;
		        // 파일 확장자가 bin 일 경우 pfileName 으로 대체하도록 
		        if (ext.equals("bin")) {
		 
		            String pfileName = uri.getQueryParameter("pfilename");
		            if (!StringDateUtils.isEmpty(pfileName)) {
		                filename = pfileName;
		            }
		        }
				
		        DownloadManager.Request request = new DownloadManager.Request(uri);
		        request.setMimeType(mimeType);
		        // The WebView's cookies for the URL are copied onto the request so the download
		        // carries the same session as the page.
		        String cookies = cookieManager != null ? cookieManager.getCookie(url +";") : "";

		        request.addRequestHeader("Cookie", cookies);
		        request.addRequestHeader("User-Agent", userAgent);
		        request.allowScanningByMediaScanner();
		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		        // The file is saved under the public Downloads folder with the name chosen above.
		        // The notification stays visible after completion.
		        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
				
		        // On Marshmallow and later, storage permissions are requested and the request is
		        // enqueued only if they are granted; a denial shows a toast. Older versions
		        // enqueue right away.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android 6.0 이상
					String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
					DeviceUtils.requestPermissions(AtvWebCommon.this, "파일을 다운로드 하기 위해서 권한 설정이 필요합니다.", permissions, new PermissionListener() {

						@Override
						public void onPermissionGranted() {
							DownloadManager dm = (DownloadManager) getContext2().getSystemService(DOWNLOAD_SERVICE);
							dm.enqueue(request);
						}

						@Override
						public void onPermissionDenied(List<String> deniedPermissions) {
							AlertUtil.showShortToast(getContext2(), "파일을 다운로드 할 수 없습니다.");
						}
					}); // TedPermission
				}
		        else{ //android 6.0 미만 (마쉬멜로우 전)
		        	DownloadManager dm = (DownloadManager) getContext2().getSystemService(DOWNLOAD_SERVICE);
		        	dm.enqueue(request);
			    }
		        
			}
		});
	}

	/**
	 * 파일 접근 관련 설정.
	 */
	@SuppressLint("NewApi")
	private void initFileAccess() {
		WebSettings settings = webView.getSettings();
		webView.setMotionEventSplittingEnabled(true);
		settings.setEnableSmoothTransition(true);
		settings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(true);
		}
	}

	/**
	 * 자바스크립트 함수를 내부로 연결하기 위함.
	 */
	public class WebAppInterface {

		/**
		 * context is used to start activities; handler posts work to the thread that created the
		 * interface.
		 */
		Context context;
		Handler handler;

		JSONObject	appInfo			= null;
		JSONObject	schoolInfo		= null;

		/**
		 * The initial values are overwritten in the constructor, where any missing key gives -1
		 * (userTypeId's 20 included).
		 */
		int			appNumber		= -1;
		int			userTypeId		= 20;
		int			schoolId		= -1;
		/** Instantiate the interface and set the context */
		@SuppressLint("JavascriptInterface")
		public WebAppInterface(Context c, View view) {

			this.context = c;
			// The Handler binds to the constructing thread, which is the UI thread via
			// initWebView. JavascriptInterface methods run on a WebView background thread, so UI
			// work is posted through it.
			this.handler = new Handler();

			WebView webView = (WebView)view;
			appInfo			= UserPreferences.getInstance().getUserInfo(c);
			schoolInfo 		= UserPreferences.getInstance().getSchoolInfo(c);

			appNumber		= JsonUtil.getIntOrDefault(appInfo, "u_appNumber", -1);
			userTypeId		= JsonUtil.getIntOrDefault(appInfo, "cd_userTypeID", -1);
			schoolId		= JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);

		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void clearHistory(final String isClearHistory) {

			// Posting keeps the write to clearHistoryPending on the same thread as its read in
			// onPageFinished. Any string other than "true" leaves the flag unchanged.
			handler.post(new Runnable() {

				@Override
				public void run() {

					Logger.logError("CLEAR_HISTORY = " + isClearHistory);

					if (isClearHistory.equals("true")) {
						
						// 다음 페이지 로드 완료 시 히스토리 삭제
						clearHistoryPending = true;
					}
				}
			});
		}

		@JavascriptInterface
		public void changeNativeTitle(final String title) {

			// The title change is posted because views may only be touched on the UI thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					Logger.logError("changeNativeTitle = " + title);
					AtvWebCommon.this.setTitleText(title);
				}
			});
		}

		@JavascriptInterface
		public void goNativeOpenAppBrowserFullUrl(final String url) {
			// The URL is decoded only to read its "title" query parameter; the intent carries the
			// URL exactly as received. This method starts the activity directly, without posting
			// to the handler.
			Logger.logError("goNativeOpenAppBrowserFullUrl : " + decodeUrl(url));

			String decodeUrl = decodeUrl(url);
			Uri goUri = Uri.parse(decodeUrl);
			String openTitle = goUri.getQueryParameter("title");

			Intent openWebIntent = new Intent();
			openWebIntent.setClass(context, AtvWebFullUrl.class);
			openWebIntent.putExtra("BUNDLE_KEY_TITLE", openTitle);
			openWebIntent.putExtra("BUNDLE_KEY_URL", url);
			openWebIntent.putExtra("BUNDLE_KEY_IS_GOHOME", false);
			openWebIntent.putExtra("BUNDLE_KEY_IS_SHOW_RNB", false);

			startActivityForResult(openWebIntent, 1013);
		}

		@JavascriptInterface
		public void goNativeOpenBrowser(final String url) {

			handler.post(new Runnable() {

				@Override
				public void run() {
					String openUrl = url;
					
					// The user's app number, user type and school ID are appended with & or ?,
					// depending on whether the decoded URL already has a query. For example,
					// "page.asp?b=1" becomes
					// "page.asp?b=1&u_appNumber=5&cd_userTypeID=20&s_schoolID=7&cd_prodAppTypeID=PT".
					String params = String.format("u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s", appNumber, userTypeId, schoolId, "PT");
					
							openUrl = decodeUrl(url);
							if (openUrl.contains("?")) {
								
								openUrl = openUrl + "&" + params;
							} else {
								
								openUrl = openUrl + "?"  + params;
							}
					
					Logger.logError("goNativeOpenBrowser : " + openUrl);
					
					Intent openExInternetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
					WebAppInterface.this.context.startActivity(openExInternetIntent);
					
				}
			});
		}
	}

	
	/** UTF-8 URL 디코딩. **/
	public static String decodeUrl(String unicodeString) {
		// Returns null if the charset is unsupported. Otherwise '+' becomes a space and %XX
		// escapes are read as UTF-8, so "a%20b+c" becomes "a b c".
		String returnValue = null;
		
		try {
			returnValue = java.net.URLDecoder.decode(unicodeString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	/**
	 * WebViewClient 재정의.
	 */
	private class WebViewHandler extends WebViewClient {

		/**
		 * Returning true tells the WebView not to load the URL itself; http(s) links are loaded
		 * explicitly through the activity's webView. Only malformed intent: links return false,
		 * leaving them to the WebView.
		 */
		private boolean handleUrl(WebView view, Uri redirectUri) {
			String redirectUrl = redirectUri.toString();
			
			if (redirectUrl.startsWith("tel:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
					startActivity(intent);
				} catch (Exception e) {
					AlertUtil.showLongToast(getContext2(), "테블릿에서는 통화를 할 수 없습니다.");
				}
			} else if (redirectUrl.startsWith("intent:")) {
				// An intent: link needs the "#Intent;" marker. The component and selector are
				// cleared and BROWSABLE is added, so only activities that accept browsable intents
				// can receive it.
				int startIndex = redirectUrl.indexOf("#Intent;");

				if (startIndex >= 0) {

					Intent buildIntent = null;

					try {
						
						buildIntent = Intent.parseUri(redirectUrl, Intent.URI_INTENT_SCHEME);
						buildIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						buildIntent.setComponent(null);
						buildIntent.setSelector(null);
						startActivity(buildIntent);
					} catch (URISyntaxException e) {

						// 비정상적인 intent 링크
						return false;
					} catch (ActivityNotFoundException e) {

						// When no activity matches, the store details page for the intent's
						// package is opened; if no store app exists either, only a stack trace is
						// printed.
						String packageName = buildIntent.getPackage();
						Logger.logError("packageName : " + packageName);
						
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException storeNotFound) {
							storeNotFound.printStackTrace();
						}
					}
				} else {

					// 비정상적인 intent 링크
					return false;
				}
			} else if (redirectUrl.startsWith("native:")) {

				// goNative 형식(native:OO)인 태그 처리
				handleNativeCall(redirectUrl);
			} else {
				// The "http" prefix also covers https. Other schemes, such as mailto:, are handed
				// to the system, and failures are only printed.
				if (!redirectUrl.startsWith("http")) {

					try {

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// http 만 처리
					webView.loadUrl(redirectUrl);
				}
			}

			return true;
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Older devices call this string overload and N and later call the request overload;
			// both route through handleUrl, so the handling is the same.
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			return handleUrl(webView, request.getUrl());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			UserInfoReporter.getInstance().log("onPageStarted URL : " + url);

			// A cancelable loading dialog appears at every page start; cancelling stops the load
			// and returns to the previous page. onPageFinished dismisses it.
			loadingDialog = app.showCommonDialog(AtvWebCommon.this, true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					webView.stopLoading();
					webView.goBack();
				}
			});

			// Every started URL is checked, so the exam menu button is set up whenever an exam
			// detail page starts loading.
			updateMoreButton(url);

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			try {

				app.dismissDialog();

				// The flag is consumed on the first page finish after the page sets it. Everything
				// before that page is dropped from history, and back then closes the activity.
				if (clearHistoryPending) {

					webView.clearHistory();
					clearHistoryPending = false;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// The page is replaced and a confirm dialog is shown whose button closes the activity;
			// the M overload below does the same.
			webView.clearCache(true);
			webView.loadUrl("about:blank();");

			AlertUtil buttonDialog = new AlertUtil();
			buttonDialog.setClickListener(new AlertUtil.ClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					AtvWebCommon.this.finish();
				}
			});
			buttonDialog.showConfirmDialog(getContext2(), "다시 시도해 주세요.", false);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

			// 이미지 등 하위 리소스의 오류는 무시하고 메인 페이지 오류만 처리
			if (!request.isForMainFrame()) {
				return;
			}

			webView.clearCache(true);
			webView.loadUrl("about:blank();");

			AlertUtil buttonDialog = new AlertUtil();
			buttonDialog.setClickListener(new AlertUtil.ClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					AtvWebCommon.this.finish();
				}
			});
			buttonDialog.showConfirmDialog(getContext2(), "다시 시도해 주세요.", false);
		}

		
	}

	private void updateMoreButton(String newUrl) {
		
		// This method only shows the button and sets its listener. On other URLs it leaves the
		// button's visibility and listener as they were.
		if (newUrl.contains("/LiteApp/web/study/exam/examdetailinfo.asp")) {

			rightButton.setImageResource(R.drawable.s_topbtn_more);

			examWriterNumber = Uri.parse(newUrl).getQueryParameter("writeUserNumber"); // 시험을 등록한 사용자
			// The button is shown to users whose type is not 20, and to type-20 users only when
			// they wrote the exam.
			if (userType != 20 || userNumber.equals(examWriterNumber)) {

				rightButton.setVisibility(View.VISIBLE);
			}

			rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showExamMenu();
				}
			});
		}
	}

	public void showExamMenu() {

		// The exam ID comes from the URL currently shown. Choice 1 opens the edit form, for
		// example ".../exam_writeform_step1.asp?examID=42". Choice 2 calls
		// deleteExamData(schoolId, 42) unquoted, so the ID is passed as a script literal.
		Uri uri = Uri.parse(webView.getUrl());
		final String examId = uri.getQueryParameter("examID");

		AlertUtil buttonDialog = new AlertUtil();
		buttonDialog.setClickListener(new AlertUtil.ClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case 2:
						String deleteUrl = "javascript:deleteExamData(" + schoolId + "," + examId + ");";
						webView.loadUrl(deleteUrl);
						break;
					case 1:
						String url = String.format("/LiteApp/web/study/exam/exam_writeform_step1.asp?examID=%s", examId);
						openWeb("성적 수정", url);
						break;
				}
			}
		});
		buttonDialog.showButtonDialog(getContext2(), "수정", "삭제");
	}

	private void handleNativeCall(String url) {
		
		Logger.logError("nativeWeb:" + url);

		// The command name, callback name, title and URL are read from query parameters; title and
		// url fall back to "" when absent.
		Uri uri = Uri.parse(url);

		pageName		= uri.getQueryParameter("page");
		nextCallJsName	= uri.getQueryParameter("nextCallJsName");
		String title			= uri.getQueryParameter("title");
		String webUrl			= uri.getQueryParameter("url");

		if (title == null) {

			title = "";
		}
		if (webUrl == null) {

			webUrl = "";
		}

		Logger.logError("nativePage:" + pageName);

		if ("goNativeOpenAppBrowser".equals(pageName)) {

			// 앱 내 웹 화면 열기
			openWeb(title, webUrl);
		} else if ("goNativeOpenBrowser".equals(pageName) || "openWebOutApp".equals(pageName)) {

			try {

				// The url parameter is read again here without the "" fallback. If it is missing,
				// openInBrowser throws, and the catch below only prints the trace.
				String openUrl	= uri.getQueryParameter("url");

				openInBrowser(openUrl);
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else if ("goNativeCloseWeb".equals(pageName)) {

			// The callback name is returned to the caller. A parent that gets it under request
			// 1012 runs it only if it is "goWebRefresh".
			Intent intent = new Intent();
			intent.putExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME", nextCallJsName);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if ("goNativeImageUpload".equals(pageName) || "goNativeImageUploadDelete".equals(pageName)) {

			// Both image commands show the menu with the delete choice. nextCallJsName stays set
			// so the upload or delete result can be passed to that JS function.
			showImageMenu(true);
		} else {

			// 유효한 호출 명령어가 아닐 경우 저장된 값 날림.
			pageName = "";
			nextCallJsName = "";
		}
	}

	public void openInBrowser(String url) {

		// Besides the version code, it sends userType and the outer appNumber and schoolId, not
		// the fields WebAppInterface read.
		String userInfoParam = String.format("u_appVersion=%s&u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s"
				, MiscUtils.getVersionCode(getContext2())
				, String.valueOf(appNumber)
				, String.valueOf(userType)
				, String.valueOf(schoolId)
				, "PT");

        String openUrl;
        if (url.contains("?")) {
            openUrl = url + "&" + userInfoParam;
        } else {

            openUrl = url + "?" + userInfoParam;
        }

		Logger.logError("goWebOut url : " + openUrl);

		Intent openExInternetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
		startActivity(openExInternetIntent);
	}

	private Uri							imageUri			= null;								// 이미지 파일 Uri

	private String						imageFilePath		= null;
	private	String						tempImageName				= "TempImage.jpg";
	/**
	 * The directory string ends with "/", so names are appended directly: tempImageDir + "Rotate"
	 * + tempImageName gives ".../TempTong/RotateTempImage.jpg".
	 */
	private String tempImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/TempTong/";

	public void fixImageRotation() {

		try {

			if (imageFilePath == null) {

				imageFilePath = imageUri.getPath();

				if (imageUri.toString().startsWith("content://media")) {

					imageFilePath = ImageUtils.getFilePath(getContext2(), imageUri);
				}
			}

			ExifInterface ei = new ExifInterface(imageFilePath);
			int imageOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Only a nonzero angle triggers decoding, rotating and saving. An upright image keeps
			// its original Uri for cropping.
			int degree = exifToDegrees(imageOrientation);
			if (degree != 0) {

				Bitmap decodeImageFile	= decodeImageFile();
				Bitmap rotateBitmap		= rotateBitmap(decodeImageFile, degree);
				// 선택한 원본 사진을 덮어쓰지 않도록 회전한 이미지는 임시 폴더에 저장해서 자르기
				imageFilePath = tempImageDir + "Rotate" + tempImageName;
				saveBitmapToFile(rotateBitmap);
				imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(imageFilePath)) : Uri.fromFile(new File(imageFilePath));
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 이미지 회전 정도
	 * @param orientation EXIF 방향 값
	 * @return 회전 각도
	 */
	public int exifToDegrees(int orientation) {

		// Only the three pure rotations map to angles; normal, flipped, transposed and unknown
		// orientations all give 0.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

			return 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {

			return 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {

			return 270;
		}

		return 0;
	}

	/**
	 * 이미지 회전
	 * @param source 원본 이미지
	 * @param angle 회전 각도
	 * @return 회전된 이미지
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle) {

		// An angle of 0 or a null source returns the source unchanged. When a new bitmap is made,
		// the source is recycled, so callers must not reuse it. On OutOfMemoryError the unrotated
		// source is returned.
		if (angle != 0 && source != null) {

			Matrix matrix = new Matrix();
			matrix.setRotate(angle, source.getWidth(), source.getHeight());

			try {

				Bitmap newBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
				if (source != newBitmap) {

					source.recycle();
				}
				return newBitmap;
			} catch (OutOfMemoryError outOfMemoryError) {

				outOfMemoryError.printStackTrace();
			}
		}
		
		return source;
	}

	public Bitmap decodeImageFile() {

		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inPurgeable and inInputShareable are ignored from Lollipop on. The 32 KB inTempStorage
		// buffer is reused during decoding.
		options.inInputShareable	= true;
		options.inDither			= false;
		options.inTempStorage		= new byte[32 * 1024];
		options.inPurgeable			= true;

		options.inJustDecodeBounds = false;

		File imagePath = new File(imageFilePath);

		FileInputStream fileStream = null;

		try {

			fileStream = new FileInputStream(imagePath);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		try {

			// A missing file leaves the stream null and the method returns null. The stream is
			// closed in finally whether or not decoding succeeds.
			if (fileStream != null) {

				bitmap = BitmapFactory.decodeFileDescriptor(fileStream.getFD(), null, options);
			}
		} catch (IOException e) {

			e.printStackTrace();
		} finally {

			if (fileStream != null) {

				try {

					fileStream.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	public void saveBitmapToFile(Bitmap bitmap) {

		// Overwrites the file at imageFilePath as a quality-100 JPEG; if the file cannot be
		// opened, it returns without writing.
		File imagePath = new File(imageFilePath);

		FileOutputStream fileOutPutStream	= null;
		try {

			fileOutPutStream = new FileOutputStream(imagePath);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return;
		}

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutPutStream);

		try {

			fileOutPutStream.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	
	
	/**
	 * Set by case 2113 from saveBitmapToDir; uploadImage sends nothing while it is empty.
	 */
	private	String						uploadedImagePath	= "";								// 업로드할 이미지 경로
	
	public void showImageMenu(boolean isImageDeleteVisible) {

		
		AlertUtil buttonDialog = new AlertUtil();
		buttonDialog.setClickListener(new AlertUtil.ClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Choice 1 opens the camera and 2 the gallery. Choice 3 sends an empty name to the
				// page, for example javascript:setPhoto(''); and then clears the pending command.
				switch (which) {
					case 3:
						uploadedImagePath = "";
						String deleteUrl = "javascript:" + nextCallJsName + "('"+uploadedImagePath+"');";
						webView.loadUrl(deleteUrl);

						pageName	= "";
						nextCallJsName	= "";

						break;
					case 2:
						openGallery();
						break;
					case 1:
						openCamera();
						break;
				}
			}
		});
		if (isImageDeleteVisible) {

			buttonDialog.showButtonDialog(getContext2(), "촬영하기", "사진선택", "사진삭제");
		} else {

			buttonDialog.showButtonDialog(getContext2(), "촬영하기", "사진선택");
		}

		// The temp directory is created here so the camera output and the rotated or cropped files
		// have a folder; the mkdirs result is not checked.
		File file = new File(tempImageDir);
		if(!file.exists()){
			file.mkdirs();
		}
	}



	public void openCamera() {

		String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

		DeviceUtils.requestPermissions(this, "사진을 촬영/첨부하기 위해서 권한 설정이 필요합니다.", permissions, new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The millisecond timestamp gives each capture its own file name inside the temp
				// directory.
				String TempImageName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(tempImageDir, TempImageName));
				} else {
					imageUri = Uri.fromFile(new File(tempImageDir, TempImageName));
				}
				// Setting the path here lets fixImageRotation read the captured file without
				// resolving the Uri.
				imageFilePath = new File(tempImageDir, TempImageName).getPath();
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

				startActivityForResult(takePictureIntent, 2111);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {

				AlertUtil.showShortToast(getContext2(), "해당 기능을 실행할 수 없습니다.");
			}
		});
	}

	private void openGallery() {
		// The picked image comes back under request 2112 and goes through the same rotation and
		// crop steps as a camera capture.
		String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

		DeviceUtils.requestPermissions(this, "프로필 이미지 수정을 위해서 권한 설정이 필요합니다.", permissions, new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Intent photoPickerIntent = new Intent();
				photoPickerIntent.setAction(Intent.ACTION_PICK);
				photoPickerIntent.setType("vnd.android.cursor.dir/image");
				photoPickerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(photoPickerIntent, 2112);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				AlertUtil.showShortToast(getContext2(), "해당 기능을 실행할 수 없습니다.");
			}
		});
	}

	private void cropImage(Uri uri) {
		// Asks for a 250x250 output with a 10:9 aspect ratio. return-data puts the bitmap in the
		// "data" extra read by case 2113; the URI flags let the crop app read and write the
		// source.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");

		// indicate image type and Uri
		cropIntent.setDataAndType(uri, "image/*");

		// set crop properties
		cropIntent.putExtra("crop", "true");

		// indicate output X and Y
		cropIntent.putExtra("outputX", 250);
		cropIntent.putExtra("outputY", 250);

		cropIntent.putExtra("aspectX", 10);
		cropIntent.putExtra("aspectY", 9);

		// retrieve data on return
		cropIntent.putExtra("return-data", true);
		cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// start the activity - we handle returning in onActivityResult
		startActivityForResult(cropIntent, 2113);
	}

	/**
	 * 임시파일 삭제
	 */
	public void deleteTempImage() {

		try {
			// Returns at once for an empty path. It deletes only when the path string contains
			// tempImageName and that file exists, and any exception is only printed.
			if (StringDateUtils.isEmpty(tempImageDir)) {
				return;
			}

			if (tempImageDir.contains(tempImageName)) {

				File file = new File(tempImageDir);
				if (!file.exists()) {
					return;
				}

				file.delete();
				Logger.logInfo("delete bitmap path : " + tempImageDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 디렉터리와 그 안의 파일 모두 삭제
	 * @param path 삭제할 디렉터리 경로
	 */
	public void deleteAllFiles(String path) {

		// A path that is not a directory is ignored. Each child file is deleted, subdirectories
		// are emptied recursively, then the directory itself; the final check also removes a
		// directory that was already empty.
		File file = new File(path);
		if (!file.isDirectory()) {
			return;
		}

		File[] files = file.listFiles();
		if (files.length > 0) {
			Logger.logError("deleteAllFiles -> " + path);

			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					files[i].delete();
				} else {
					deleteAllFiles(files[i].getPath());
				}
				files[i].delete();
			}
			file.delete();
		}

		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 임시파일 저장
	 * @param bitmap 저장할 이미지
	 * @param fileDir 저장할 디렉터리
	 * @return 저장된 파일 경로, 실패 시 빈 문자열
	 */
	public String saveBitmapToDir(Bitmap bitmap, String fileDir) {

		String path = "";
		File file = new File(fileDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		FileOutputStream out	= null;
		boolean exists = false;

		try {

			// fileDir must end with a separator, because the name is appended directly. The
			// FileOutputStream constructor creates the file, so exists is checked after opening;
			// the empty return path applies only if the file is gone by then.
			path = fileDir+tempImageName;
			out = new FileOutputStream(path);
			exists = new File(path).exists();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return "";
		}

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

		try {

			out.close();
		} catch (IOException e) {

			e.printStackTrace();
		}

		if (!exists) {

			path = "";
		}
		Logger.logInfo("save bitmap path : " + path);
		return path;
	}


	private void uploadImage() {

		// The file type depends on initialUrl: "staff_view" or "staff_reg" give "staff",
		// "student_view" or "student_reg" give "student", and any other page sets no type.
		app.showCommonDialog(this, true);

		if (!StringDateUtils.isEmpty(uploadedImagePath)) {

			MultiPartUploader uploader = new MultiPartUploader(this);

			if (initialUrl.contains("staff_view") || initialUrl.contains("staff_reg")) {
				uploader.setFileType("staff");
			} else if (initialUrl.contains("student_view") || initialUrl.contains("student_reg")) {
				uploader.setFileType("student");
			}

			uploader.addParameter("s_schoolCode", schoolCode);

			File imageFile = ImageUtils.toFile(uploadedImagePath);
			// The image part is added only when the saved file exists; schoolCode is always sent.
			if (imageFile.exists()) {
				uploader.addParameter("st_mus_imgUrl", imageFile);
			}

			uploader.setCallback(new ApiResponseListener() {
				@Override
				public void onError(int code, String message, JSONObject result) {

					app.dismissDialog();
					deleteAllFiles(tempImageDir);

					Logger.logDebug("resultSuccess = " + result);

					String resultMessage = JsonUtil.getStringOrDefault(result, "message", "");

					if (!StringDateUtils.isEmptyJsonObject(result)) {

						if (!resultMessage.contains("error")) {

							String uploadedFileName = JsonUtil.getString(JsonUtil.getObject(result, "st_mus_imgUrl"), "filename");

							if (!StringDateUtils.isEmpty(uploadedFileName)) {
								// 업로드된 파일명을 웹으로 전달
								webView.loadUrl("javascript:" + nextCallJsName + "('" + uploadedFileName + "');");
							} else {
								new AlertUtil().showConfirm(AtvWebCommon.this, getResources().getString(R.string.network_connect_fail));
							}
						} else {
							new AlertUtil().showConfirm(AtvWebCommon.this, getResources().getString(R.string.network_connect_fail));
						}
					} else {
						new AlertUtil().showConfirm(AtvWebCommon.this, getResources().getString(R.string.network_connect_fail));
					}

					// After any reply the pending command is cleared, so a later upload needs a
					// new native: call to set the callback name.
					pageName	= "";
					nextCallJsName	= "";
					deleteTempImage();
				}

				@Override
				public void onSuccess(JSONObject result, String message) {

					// This callback only closes the dialog and empties the temp directory; it
					// calls no JS function.
					Logger.logDebug("resultFailure = " + result);
					app.dismissDialog();
					deleteAllFiles(tempImageDir);
				}
			});

			uploader.execute(new String[0]);
		}
	}
	
}
