/*
 * Shows a web page in a WebView, taking its URL, title and flags from the launch intent, and lets
 * the page drive native actions. onInitListeners depends on the url and title that shouldLoadData
 * has already read; it then configures the WebView and loads the URL-decoded address.
 * TongWebViewClient routes each navigation by its scheme: tel, intent, native (passed to
 * handleNativeUrl), other non-http schemes (passed to outside apps), and http, which loads in
 * place. NativeJsBridge is exposed to page script as callNativeMethod. A photo upload runs through
 * the photo dialog, then the camera (request 2111) or gallery (2112), then an EXIF orientation
 * fix, a crop (2113), a save to the temp directory and a multipart upload; the page function named
 * by nextCallJsName then receives the server file name. The image fields, the
 * pageName/nextCallJsName pair and the static clearHistoryPending flag carry state between these
 * callbacks.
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
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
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

public class AtvWebFullUrl extends BaseActivity {
	private WebView webView = null;
	private AtvWebChromeClient chromeHandler = null;
	private TongWebViewClient pageClient = null;
	private NativeJsBridge jsBridge = null;

	private TongProApplication.LoadingDialog loadingDialog = null;

	private String url = "";
	private String title = "";

	/**
	 * Both values come from the query of the most recent native: link; nextCallJsName names the
	 * page function that receives the uploaded file name, or it is returned to the caller when the
	 * page closes; both are reset to empty for unknown pages and after an upload reply.
	 */
	private String pageName = "";
	private String nextCallJsName = "";

	private boolean isGoHome = false;
	private boolean isShowRnb = false;

	/**
	 * The writeUserNumber query value of the exam detail page; it is compared with userNumber to
	 * decide whether the edit button shows.
	 */
	private String examWriterNumber = "";

	/**
	 * Path of the cropped JPEG that will be uploaded; the delete option in the photo dialog clears
	 * it, and uploadProfileImage skips the upload when it is empty.
	 */
	private String uploadImagePath = "";
	private String tempImageName = "TempImage.jpg";
	/**
	 * Camera captures, rotated copies and crop results are all written under this folder in the
	 * public Pictures directory; deleteDirectory empties it after an upload reply.
	 */
	private String tempDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/TempTong/";
	private Uri imageUri = null;
	/**
	 * A null imagePath tells fixImageOrientation to derive the path again from imageUri;
	 * onActivityResult sets it to null before each new photo.
	 */
	private String imagePath;

	@Override
	protected void onInitViews() {
		addCenterView(R.layout.atv_web);
	}

	@SuppressLint("WrongViewCast")
	@Override
	protected void onInitContent() {
		EditText logText = findViewById(R.id.edtLog);
		webView = findViewById(R.id.webView);
	}

	@SuppressLint("WrongViewCast")
	@Override
	protected boolean shouldLoadData() {
		Logger.logIntentWithTag("AtvWebCommon", getIntent());
		url = getIntent().getStringExtra("BUNDLE_KEY_URL");
		title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");

		if (title == null) {
			title = "통통통";
		}

		isGoHome = getIntent().getBooleanExtra("BUNDLE_KEY_IS_GOHOME", false);
		isShowRnb = getIntent().getBooleanExtra("BUNDLE_KEY_IS_SHOW_RNB", false);

		// Returning false when no URL was passed means there is nothing to load; the title already
		// falls back to a fixed default above.
		if (StringDateUtils.isEmpty(url)) {
			return false;
		}

		return true;
	}

	@SuppressLint("NewApi")
	private void setupWebView() {
		chromeHandler = new AtvWebChromeClient(this);
		pageClient = new TongWebViewClient();
		jsBridge = new NativeJsBridge(this, webView);

		webView.setLongClickable(false);

		final WebSettings ws = webView.getSettings();

		String currentUserAgent = ws.getUserAgentString();
		String bridgeUserAgent = "AndroidApp";
		// The result is the WebView's default agent string, then one space, then AndroidApp, so
		// the server can see requests from this screen.
		ws.setUserAgentString(currentUserAgent + " " + bridgeUserAgent);
		ws.setSupportZoom(false);
		ws.setBuiltInZoomControls(false);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setJavaScriptEnabled(true);
		ws.setSaveFormData(false);
		ws.setDomStorageEnabled(true);
		ws.setSupportMultipleWindows(true);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// A fixed text zoom of 100 percent keeps the system font scale from enlarging page
			// text.
			ws.setTextZoom(100);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			configureAdvancedSettings();

			// Zoom is turned off above and then turned back on here for Honeycomb and later, with
			// the on-screen controls hidden, so only pinch zoom is available.
			ws.setSupportZoom(true);
			ws.setBuiltInZoomControls(true);
			ws.setDisplayZoomControls(false);
		}

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);

		webView.setWebChromeClient(chromeHandler);
		webView.setWebViewClient(pageClient);
		// Page script reaches the bridge as window.callNativeMethod; on API 17 and later only
		// methods marked @JavascriptInterface are visible to it.
		webView.addJavascriptInterface(jsBridge, "callNativeMethod");

	}

	@SuppressLint("NewApi")
	private void configureAdvancedSettings() {
		final WebSettings ws = webView.getSettings();
		webView.setMotionEventSplittingEnabled(true);
		ws.setEnableSmoothTransition(true);
		ws.setAllowFileAccess(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// File access stays on for the WebView, but scripts on file URLs cannot read other
			// files or other origins.
			ws.setAllowFileAccessFromFileURLs(false);
			ws.setAllowUniversalAccessFromFileURLs(false);
		}
	}

	private class TongWebViewClient extends WebViewClient {

		/**
		 * Returning true tells the WebView not to load the URL itself. Even the http case returns
		 * true, because it reloads through loadUrl, which still fires onPageStarted and
		 * onPageFinished.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String urlString = uri.toString();

			boolean overriden = true;
			if (urlString.startsWith("tel:")) { //Tel Link날 경우
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
					startActivity(intent);
				} catch (Exception e) {
					AlertUtil.showLongToast(AtvWebFullUrl.this, "태블릿에서는 통화를 할 수 없습니다.");
				}
			} else if (urlString.startsWith("intent:")) {    //앱으로 연결하는 링크인 경우, 실행할 수 없으면 안드로이드 플레이 스토어로 이동하게 한다.
				int i = urlString.indexOf("#Intent;");
				// A link with no #Intent; marker cannot be parsed as an intent URI, so the WebView
				// is left to handle it.
				if (i < 0) {
					overriden = false; // 원래 웹뷰가 처리하게
				} else {
					Intent intent = null;

					try {
						intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
						// Adding BROWSABLE and clearing the component and selector limits the
						// launch to activities that accept browsable intents, rather than a
						// component named inside the link.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);

						startActivity(intent);
					} catch (URISyntaxException e) {
						overriden = false; // 원래 웹뷰가 처리하게
					} catch (ActivityNotFoundException e) {
						// When no app handles the intent, the store details page is opened for the
						// package named in the link.
						String packageName = intent.getPackage();

						Logger.logError("packageName : " + packageName);

						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException e2) {
							e2.printStackTrace();
						}
					}
				}
			} else if (urlString.startsWith("native:")) { // Native Url Bridge
				handleNativeUrl(urlString);
			} else if (!urlString.startsWith("http")) { // http 가 아닌 URL은 외부 앱으로 실행할 수 있도록...
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				webView.loadUrl(urlString);
			}
			return overriden;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This overload runs on Android N and later and the String overload on older versions;
			// both hand the URL to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUrl(view, Uri.parse(url));
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// The failed page is replaced with a blank page, and the only button on the dialog
			// closes this screen.
			webView.clearCache(true);
			webView.loadUrl("about:blank();");

			AlertUtil alertUtil = new AlertUtil();
			alertUtil.setClickListener(new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finish();
				}
			});
			alertUtil.showConfirmDialog(AtvWebFullUrl.this, "다시 시도해 주세요.", false);
		}

		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			if (!request.isForMainFrame()) {
				// Errors from images and other sub-resources are ignored; only a failure of the
				// main document blanks the page and shows the dialog.
				return; // 이미지 등 하위 리소스 오류는 무시
			}
			webView.clearCache(true);
			webView.loadUrl("about:blank();");
			AlertUtil alertUtil = new AlertUtil();
			alertUtil.setClickListener(new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finish();
				}
			});
			alertUtil.showConfirmDialog(AtvWebFullUrl.this, "다시 시도해 주세요.", false);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			UserInfoReporter.getInstance().log("onPageStarted URL : " + url);
			// A loading dialog opens on every page start; cancelling it stops the load and goes
			// back one page, and onPageFinished dismisses it.
			loadingDialog = app.showCommonDialog(AtvWebFullUrl.this, true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					webView.stopLoading();
					webView.goBack();
				}
			});
			updateExamMenu(url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				app.dismissDialog();

				// The history clear requested through the bridge is applied after the next page
				// finishes, so that page becomes the first entry and back cannot return past it;
				// the flag resets so it runs once.
				if (clearHistoryPending) {
					webView.clearHistory();
					clearHistoryPending = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * This only acts on the exam detail page. For user type 20 the button shows when
	 * writeUserNumber equals userNumber, and for other types it always shows; this method never
	 * hides it.
	 */
	private void updateExamMenu(String url) {
		if (url.contains("/LiteApp/web/study/exam/examdetailinfo.asp")) {
			rightButton.setImageResource(R.drawable.s_topbtn_more);
			if (userType == 20) { // 유저 타입이 20이면 자신의 ID 와 예약 아이디가 같아야 버튼이 보인다.
				examWriterNumber = Uri.parse(url).getQueryParameter("writeUserNumber");
				if (userNumber.equals(examWriterNumber)) {
					rightButton.setVisibility(View.VISIBLE);
				}
			} else {
				rightButton.setVisibility(View.VISIBLE);
			}

			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showExamEditDialog();
				}
			});
		}
	}

	/**
	 * Reads examID from the current page URL. Button 1 opens the edit form by its relative path,
	 * so examID=57 gives exam_writeform_step1.asp?examID=57; button 2 calls the page function
	 * deleteExamData with schoolId and examId as unquoted arguments.
	 */
	public void showExamEditDialog() {
		Uri uriUrl = Uri.parse(webView.getUrl());
		final String examId = uriUrl.getQueryParameter("examID");

		AlertUtil alertUtil = new AlertUtil();
		alertUtil.setClickListener(new AlertUtil.ClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				if (id == 1) {
					String examWriteUrl = String.format("/LiteApp/web/study/exam/exam_writeform_step1.asp?examID=%s", examId);
					openWeb("성적 수정", examWriteUrl);
				} else if (id == 2) {
					webView.loadUrl("javascript:deleteExamData(" + schoolId + "," + examId + ");");
				}
			}
		});

		alertUtil.showButtonDialog(AtvWebFullUrl.this, "수정", "삭제");
	}

	public class NativeJsBridge {

		Context context;
		Handler handler;
		JSONObject userInfo;
		JSONObject schoolInfo;
		int appNumber = -1;
		int userTypeId = 20;
		int schoolId = -1;

		public NativeJsBridge(Context context, View view) {
			this.context = context;
			WebView bridgeView = (WebView) view;
			// The Handler binds to the Looper of the thread that builds the bridge; setupWebView
			// builds it from an activity callback on the main thread, so posted runnables can
			// update views.
			this.handler = new Handler();

			userInfo = UserPreferences.getInstance().getUserInfo(context);
			schoolInfo = UserPreferences.getInstance().getSchoolInfo(context);

			// Each value is -1 when its key is missing from the stored user or school JSON; the
			// initial 20 is always replaced here.
			appNumber = JsonUtil.getIntOrDefault(userInfo, "u_appNumber", -1);
			userTypeId = JsonUtil.getIntOrDefault(userInfo, "cd_userTypeID", -1);
			schoolId = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);
		}

		@JavascriptInterface
		public void changeNativeTitle(final String title) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.logError("changeNativeTitle = " + title);

					setTitleText(title);
				}
			});
		}

		@JavascriptInterface
		public void clearHistory(final String isClear) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.logError("CLEAR_HISTORY = " + isClear);
					// Only the exact string "true" sets the flag; onPageFinished applies it after
					// the next page load.
					if (isClear.equals("true")) {
						clearHistoryPending = true;
					}

				}
			});
		}

		/**
		 * Opens another instance of this screen for the given URL with the current title, and with
		 * no home or menu buttons; the result returns under request 1012, where a goWebRefresh
		 * reply reloads this page.
		 */
		@JavascriptInterface
		public void goNativeOpenAppBrowserFullUrl(final String goNativeOpenAppUrl) { // Native Call 시 Full URL로 처리
			Intent intent = new Intent();
			intent.setClass(AtvWebFullUrl.this, AtvWebFullUrl.class);
			intent.putExtra("BUNDLE_KEY_TITLE", titleText.getText().toString());

			intent.putExtra("BUNDLE_KEY_URL", goNativeOpenAppUrl);
			intent.putExtra("BUNDLE_KEY_IS_GOHOME", false);
			intent.putExtra("BUNDLE_KEY_IS_SHOW_RNB", false);
			startActivityForResult(intent, 1012);
		}

		@JavascriptInterface
		public void goNativeOpenBrowser(final String url) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// With appNumber 5, type 20 and school 3, the query is
					// u_appNumber=5&cd_userTypeID=20&s_schoolID=3&cd_prodAppTypeID=PT.
					final String parameter = String.format("u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s", String.valueOf(appNumber), String.valueOf(userTypeId), String.valueOf(schoolId), "PT");

					String decodeUrl = decodeUrl(url);
					String goBrowserUrl = "";
					if (decodeUrl.contains("?")) {
						goBrowserUrl = decodeUrl + "&" + parameter;
					} else {
						goBrowserUrl = decodeUrl + "?" + parameter;
					}

					Logger.logError("goWebOut decodeURL : " + goBrowserUrl);

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(goBrowserUrl));
					context.startActivity(intent);
				}
			});

		}

	}

	/**
	 * Works like the bridge's goNativeOpenBrowser, but does not decode the URL, puts the app
	 * version code first, and takes appNumber, userType and schoolId from the activity rather than
	 * from the bridge.
	 */
	public void openExternalUrl(String url) {
		final String parameter = String.format("u_appVersion=%s&u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s", MiscUtils.getVersionCode(this), String.valueOf(appNumber), String.valueOf(userType),
				String.valueOf(schoolId), "PT");

		String goBrowserUrl = "";
		if (url.contains("?")) {
			goBrowserUrl = url + "&" + parameter;
		} else {
			goBrowserUrl = url + "?" + parameter;
		}

		Logger.logError("goWebOut url : " + goBrowserUrl);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(goBrowserUrl));
		startActivity(intent);
	}

	/**
	 * 이미지의 방향을 EXIF 값에 맞게 강제로 돌려준다.
	 */
	public void fixImageOrientation() {
		// The path comes from the URI, or from ImageUtils for media store content URIs. If an
		// IOException is thrown, imageUri and the picked file are left as they were.
		try {
			if (imagePath == null) {
				imagePath = imageUri.getPath();
				if (imageUri.toString().startsWith("content://media")) {
					imagePath = ImageUtils.getFilePath(AtvWebFullUrl.this, imageUri);
				}
			}

			ExifInterface ei = new ExifInterface(imagePath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			int angle = exifOrientationToDegrees(orientation);
			if (angle != 0) {
				Bitmap rotatedBitmap = rotateBitmap(loadBitmapFromImagePath(), angle);
				// 선택한 원본 사진을 덮어쓰지 않도록 회전한 이미지는 임시 폴더에 저장해서 자르기
				imagePath = tempDirPath + "Rotate" + tempImageName;
				saveBitmapToImagePath(rotatedBitmap);
				imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(imagePath)) : Uri.fromFile(new File(imagePath));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * EXIF 방향 값을 회전 각도로 바꾼다.
	 */
	public int exifOrientationToDegrees(int orientation) {
		// Only the three pure rotation values map to an angle; normal, undefined and mirrored
		// orientations give 0, so those images are not rotated.
		int degrees = 0;

		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degrees = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degrees = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degrees = 270;
		}

		return degrees;
	}

	/**
	 * createBitmap sizes the result to the rotated bounds, so turning a 4000x3000 image 90 degrees
	 * gives 3000x4000. The source is recycled only when a new bitmap was made. On OutOfMemoryError
	 * the unrotated source is returned.
	 */
	public static Bitmap rotateBitmap(Bitmap sourceBitmap, int angle) {
		if (angle != 0 && sourceBitmap != null) {
			Matrix mat = new Matrix();
			mat.setRotate(angle, sourceBitmap.getWidth(), sourceBitmap.getHeight());

			Bitmap newBitmap = null;

			try {
				newBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), mat, true);
				if (sourceBitmap != newBitmap) {
					sourceBitmap.recycle();
				}
				sourceBitmap = newBitmap;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		return sourceBitmap;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to imagePath, replacing any file there; if the file
	 * cannot be opened it returns without writing.
	 */
	public void saveBitmapToImagePath(Bitmap bitmap) {
		FileOutputStream fileOutputstream = null;

		File imageFilePath = new File(imagePath);

		try {
			fileOutputstream = new FileOutputStream(imageFilePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputstream);

		try {
			fileOutputstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The path is joined to the file name as it is, so it must end with a separator: .../TempTong/
	 * gives .../TempTong/TempImage.jpg. The result is the saved path, or "" when the file could
	 * not be opened.
	 */
	public String saveBitmapToDir(Bitmap bitmap, String path) {
		boolean isSuccess = false;
		FileOutputStream fileOutputstream = null;
		String savePath = "";

		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		try {
			savePath = path + tempImageName;
			fileOutputstream = new FileOutputStream(savePath);

			File checkImagePath = new File(savePath);
			// Opening the stream creates the file, so this existence check shows whether creation
			// worked before any bytes are written.
			if (checkImagePath.exists()) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();

			savePath = "";
			isSuccess = false;
			return savePath;
		}

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputstream);

		try {
			fileOutputstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		savePath = isSuccess ? savePath : "";

		Logger.logInfo("save bitmap path : " + savePath);

		return savePath;
	}

	/**
	 * Decodes the file at imagePath at full size and returns null if the file is missing or cannot
	 * be decoded; newer Android releases ignore the purgeable and shareable options.
	 */
	public Bitmap loadBitmapFromImagePath() {
		FileInputStream fileInputStream = null;
		Bitmap loadBmp = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inInputShareable = true;
		options.inDither = false;
		options.inTempStorage = new byte[32 * 1024];
		options.inPurgeable = true;
		options.inJustDecodeBounds = false;

		File bitmapFile = new File(imagePath);
		try {
			fileInputStream = new FileInputStream(bitmapFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			if (fileInputStream != null) {
				loadBmp = BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, options);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return loadBmp;
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView history and leaves the screen only when there is no earlier
		// page.
		if (webView != null && webView.canGoBack()) {
			String beforeUrl = webView.getUrl();
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			webView.clearHistory();
		}
		deleteTempImage();
		super.onDestroy();
	}

	public void deleteTempImage() {
		try {
			if (StringDateUtils.isEmpty(tempDirPath)) {
				return;
			}

			if (tempDirPath.contains(tempImageName)) {
				File dirFile = new File(tempDirPath);

				if (!dirFile.exists()) {
					return;
				}

				dirFile.delete();
				Logger.logInfo("delete bitmap path : " + tempDirPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//NativeBridge를 통해 들어온 URL을 디코딩하는 용도
	public static String decodeUrl(String encodeedURL) {
		// Decodes percent escapes and plus signs as UTF-8, so a%20b+c becomes "a b c"; null is
		// returned only if the charset is rejected.
		try {
			return URLDecoder.decode(encodeedURL, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Being static, the flag is shared by every instance of this screen; the bridge sets it and
	 * the next onPageFinished of any instance clears it.
	 */
	public static boolean clearHistoryPending = false;

	private void handleNativeUrl(String urlString) {
		Logger.logError("nativeWeb:" + urlString);

		String targetUrl = "";
		String title = "";

		Uri uri = Uri.parse(urlString);
		pageName = uri.getQueryParameter("page");
		nextCallJsName = uri.getQueryParameter("nextCallJsName");

		title = uri.getQueryParameter("title");
		targetUrl = uri.getQueryParameter("url");

		if (title == null) {
			title = "";
		}

		if (targetUrl == null) {
			targetUrl = "";
		}

		Logger.logError("nativePage:" + pageName);

		if ("goNativeOpenAppBrowser".equals(pageName)) {
			openWeb(title, targetUrl);
		} else if ("goNativeOpenBrowser".equals(pageName) || "openWebOutApp".equals(pageName)) {
			try {
				// Any exception from building or launching the outside link is caught, so a bad
				// link does not end the activity.
				openExternalUrl(uri.getQueryParameter("url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("goNativeCloseWeb".equals(pageName)) {
			// The parent screen reads this extra in its 1012 result case; only goWebRefresh makes
			// it run a page function there.
			Intent intentResult = new Intent();
			intentResult.putExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME", nextCallJsName);
			setResult(RESULT_OK, intentResult);
			finish();
		} else if ("goNativeImageUpload".equals(pageName) || "goNativeImageUploadDelete".equals(pageName)) {
			boolean showDelete = false;
			if ("goNativeImageUploadDelete".equals(pageName)) {
				showDelete = true;
			}
			showPhotoDialog(showDelete);
		} else {
			// For an unknown page value, the stored callback state is cleared so a later upload
			// does not call a stale function.
			pageName = "";
			nextCallJsName = "";
		}
	}

	public void showPhotoDialog(boolean isDeleteDialog) {
		AlertUtil alertUtil = new AlertUtil();
		alertUtil.setClickListener(new AlertUtil.ClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				// Ids follow the order of the buttons shown: 1 is the camera, 2 the gallery, and
				// 3, shown only for the delete variant, clears the pending upload path.
				switch (id) {
					case 1:
						openCameraWithPermission();
						break;
					case 2:
						openGalleryWithPermission();
						break;
					case 3:
						uploadImagePath = "";
						break;
				}
			}
		});
		if (isDeleteDialog) {
			alertUtil.showButtonDialog(AtvWebFullUrl.this, "촬영하기", "사진선택", "사진삭제");
		} else {
			alertUtil.showButtonDialog(AtvWebFullUrl.this, "촬영하기", "사진선택");
		}

		// The temp folder is created here, before a camera result or crop output needs to be
		// written into it.
		File tempImageFile = new File(tempDirPath);
		if (!tempImageFile.exists()) {
			tempImageFile.mkdirs();
		}
	}

	public void openCameraWithPermission() {
		String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		DeviceUtils.requestPermissions(this, "사진을 촬영/첨부하기 위해서 권한 설정이 필요합니다.", permissions, new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// Each capture gets a new tmp_<millis>.jpg name in the temp folder, so earlier
				// captures are not overwritten.
				String temp_file_name = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

				// Android N and later get a FileProvider content URI, and older versions a plain
				// file URI; onActivityResult case 2111 reads the photo back through imageUri.
				String compareStr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "image" : "none";
				if ("none".equalsIgnoreCase(compareStr)) {
					imageUri = Uri.fromFile(new File(tempDirPath, temp_file_name));
				} else {
					imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(tempDirPath, temp_file_name));
				}

				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, 2111);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				AlertUtil.showShortToast(AtvWebFullUrl.this, "해당 기능을 실행할 수 없습니다.");
			}
		});
	}

	private void openGalleryWithPermission() {
		String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		DeviceUtils.requestPermissions(this, "프로필 이미지 수정을 위해서 권한 설정이 필요합니다.", permissions, new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_PICK);
				i.setType(MediaStore.Images.Media.CONTENT_TYPE);
				i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The chosen image returns as the result data URI under request 2112.
				startActivityForResult(i, 2112);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				AlertUtil.showShortToast(AtvWebFullUrl.this, "해당 기능을 실행할 수 없습니다.");
			}
		});
	}

	/**
	 * Uses the platform crop action and asks for a 250x250 result at a 10:9 aspect. With
	 * return-data set, the cropped bitmap comes back in the extras under data, which case 2113
	 * reads first.
	 */
	private void cropImage(Uri uri) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("outputX", 250);
		cropIntent.putExtra("outputY", 250);
		cropIntent.putExtra("aspectX", 10);
		cropIntent.putExtra("aspectY", 9);
		cropIntent.putExtra("return-data", true);

		cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// Read and write permission on the URI is granted both on the intent and directly, so the
		// crop activity can open FileProvider URIs.
		grantUriPermission(this.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		startActivityForResult(cropIntent, 2113);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onLoadData() {
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Consuming every long press stops the WebView's text selection and context menu.
				return true;
			}
		});
	}

	@Override
	protected void onInitListeners() {

		setupBackButton();
		setTitleText(title);
		setBackToHome(isGoHome);
		loadUserData();

		setupWebView();
		// The cache is cleared before the first load, so the page is fetched fresh each time the
		// screen opens.
		webView.clearCache(true);

		if (isShowRnb) {
			showMenuButton();
		} else {
			hideRightButton();
		}

		Logger.logInfo("initUrl : " + url);

		try {
			// The URL from the intent is decoded once more before loading; if decoding fails, a
			// toast is shown but the raw URL is still loaded.
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			AlertUtil.showLongToast(AtvWebFullUrl.this, "페이지를 찾을 수 없습니다.");
		}
		webView.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logIntent(data);

		switch (requestCode) {
			case 2111:
				if (resultCode == RESULT_OK) {
					// The camera wrote to imageUri, which was chosen before launch, so the path is
					// derived again from that URI and the image is rotated before cropping.
					imagePath = null; // 새 사진의 경로를 다시 구한다
					fixImageOrientation();
					cropImage(imageUri);
				}
				return;

			case 2112:
				if (resultCode == RESULT_OK) {
					Logger.logIntent(data);

					if (data != null) {
						imageUri = data.getData();
						// 비어 있거나 구글 포토 Uri 인 경우 다시 변환한다.
						if (StringDateUtils.isEmpty(imageUri + "") || imageUri.toString().contains("com.google.android.apps.photos.contentprovider")) {
							imageUri = ImageUtils.resolveImageUri(AtvWebFullUrl.this, data.getData());
						}
					}
					imagePath = null; // 새 사진의 경로를 다시 구한다
					fixImageOrientation();
					cropImage(imageUri);
				}
				return;

			case 2113:
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					Bitmap selectedImage = null;

					Logger.logIntent(data);

					// The crop can return either a bitmap in the extras or a URI; both branches
					// save a JPEG to the temp folder and start the upload.
					if (extras != null) {
						try {
							selectedImage = (Bitmap) extras.get("data");
							uploadImagePath = saveBitmapToDir(selectedImage, tempDirPath);
							uploadProfileImage();
						} catch (Exception e) {
							AlertUtil.showLongToast(this, "이미지를 가져오는데 실패하였습니다.");
							e.printStackTrace();
							return;
						}
					} else {
						try {
							Uri selectedUri = data.getData();

							String imagePath;
							// 경로를 받은 파일 Uri 를 String 으로 형변환.
							if (selectedUri.getScheme().equals("file")) {
								imagePath = selectedUri.getPath();
							} else {
								Uri selectedImageUri = Uri.parse(selectedUri.toString());
								imagePath = ImageUtils.getFilePathFromUri(AtvWebFullUrl.this, selectedImageUri);
							}

							selectedImage = ImageUtils.decodeBackgroundBitmap(AtvWebFullUrl.this, imagePath);
							uploadImagePath = saveBitmapToDir(selectedImage, tempDirPath);
							uploadProfileImage();

						} catch (FileNotFoundException e) {
							AlertUtil.showLongToast(this, "이미지를 가져오는데 실패하였습니다.");
							e.printStackTrace();
							return;
						}
					}
				}
				return;
			case 1012:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						String nativeCallJsName = data.getStringExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME");
						if (!StringDateUtils.isEmpty(nativeCallJsName)) {
							// Only goWebRefresh runs here, and the same result is also passed to
							// this screen's own caller, so a refresh reaches each nested web
							// screen in the chain.
							if (nativeCallJsName.equals("goWebRefresh")) {
								webView.loadUrl("javascript:" + nativeCallJsName + "();");
								setResult(RESULT_OK, data);
							}
						}
					}
				}
				break;

			default:
				break;

		}

	}

	/**
	 * The upload starts only when a saved path exists; the file is attached only if it is still on
	 * disk.
	 */
	private void uploadProfileImage() {
		app.showCommonDialog(AtvWebFullUrl.this, true);

		if (!StringDateUtils.isEmpty(uploadImagePath)) {
			MultiPartUploader multiPartUploader = new MultiPartUploader(this);
			multiPartUploader.setFileType("student");
			multiPartUploader.addParameter("s_schoolCode", schoolCode);

			File checkImagePath = ImageUtils.toFile(uploadImagePath);
			if (checkImagePath.exists()) {
				multiPartUploader.addParameter("st_mus_imgUrl", checkImagePath);

			}
			multiPartUploader.setCallback(new ApiResponseListener() {
				@Override
				public void onSuccess(JSONObject responseJson, String failReason) {
					Logger.logDebug("resultFailure = " + responseJson);
					app.dismissDialog();

					// The success callback only closes the dialog and empties the temp folder; it
					// does not call the page.
					deleteDirectory(tempDirPath);
				}

				@Override
				public void onError(int code, String message, JSONObject responseJson) {
					app.dismissDialog();
					deleteDirectory(tempDirPath);

					Logger.logDebug("resultSuccess = " + responseJson);
					String resultMsg = JsonUtil.getStringOrDefault(responseJson, "message", "");

					// The page is called only when the reply is non-empty, its message has no
					// "error", and st_mus_imgUrl.filename is set: filename abc.jpg with
					// nextCallJsName setPhoto runs javascript:setPhoto('abc.jpg');. Every other
					// case shows the network failure message.
					if (!StringDateUtils.isEmptyJsonObject(responseJson)) {
						if (!resultMsg.contains("error")) {
							JSONObject resultRegistObj = JsonUtil.getObject(responseJson, "st_mus_imgUrl");
							String fileName = JsonUtil.getString(resultRegistObj, "filename");

							if (!StringDateUtils.isEmpty(fileName)) {
								webView.loadUrl("javascript:" + nextCallJsName + "('" + fileName + "');");
							} else {
								AlertUtil alertUtil = new AlertUtil();
								alertUtil.showConfirm(AtvWebFullUrl.this, getResources().getString(R.string.network_connect_fail));
							}
						} else {
							AlertUtil alertUtil = new AlertUtil();
							alertUtil.showConfirm(AtvWebFullUrl.this, getResources().getString(R.string.network_connect_fail));
						}
					} else {
						AlertUtil alertUtil = new AlertUtil();
						alertUtil.showConfirm(AtvWebFullUrl.this, getResources().getString(R.string.network_connect_fail));
					}

					pageName = "";
					nextCallJsName = "";
					deleteTempImage();
				}
			});
			multiPartUploader.execute();
		}
	}

	/**
	 * Deletes recursively: files are removed, subfolders are emptied by the recursive call and
	 * then removed, and finally the folder itself; a path that is not a directory is left alone.
	 */
	public void deleteDirectory(String path) {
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
					deleteDirectory(files[i].getPath());
				}

				files[i].delete();
			}
			file.delete();
		}

		if (file.exists()) {
			file.delete();
		}
	}
}
