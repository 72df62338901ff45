/*
 * Loads a URL passed in the launching intent, rewritten by UrlBuilder.buildAppUrl, into a WebView
 * that initWebView configures. Page events go to TongWebViewClient and WebViewChromeClient, and
 * page JavaScript reaches a JsBridge under the name callNativeMethod. The back key walks the
 * WebView history before closing the activity. On pre-Lollipop devices, cookie syncing is started
 * on resume and stopped on pause.
 */
package com.dranonia.tongpro.atv.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.jwt.UrlBuilder;
import com.dranonia.tongpro.platform.web.TongWebViewClient;
import com.dranonia.tongpro.platform.web.WebViewChromeClient;
import com.dranonia.tongpro.util.Logger;
import com.pnikosis.materialishprogress.ProgressWheel;

public class AtvWebViewFullPopup extends AppCompatActivity {

	/**
	 * Handed to TongWebViewClient, so it is looked up in onCreate before initWebView runs.
	 */
	private EditText logEditText = null;
	private WebView  webView     = null;

	// chrome client
	private WebViewChromeClient chromeClient = null;

	// webview  client
	private TongWebViewClient webClient   = null;
	private JsBridge 		  jsBridge    = null;

	private Context getActivityContext() {
		return AtvWebViewFullPopup.this;
	}

	@SuppressLint("NewApi")
	private void initWebView() {
		chromeClient = new WebViewChromeClient(this);
		webClient = new TongWebViewClient(this, webView, logEditText);
		jsBridge = new JsBridge(this, webView);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		WebSettings settings = webView.getSettings();
		settings.setUserAgentString(settings.getUserAgentString() + " AndroidApp");

		settings.setUseWideViewPort(true);
		// Zoom is turned off here but turned back on below for HONEYCOMB and later, with built-in
		// gestures and no on-screen buttons, so the final state depends on the API level.
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true); // 처음에 페이지 줌 조정
		settings.setSaveFormData(false);
		settings.setDomStorageEnabled(true); // DOM 사용
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// Before Lollipop, the CookieSyncManager created here is the instance that onResume and
		// onPause later fetch with getInstance(). From Lollipop on, first- and third-party cookies
		// are accepted for this view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		}
		else{
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptCookie(true);
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			cm.setAcceptThirdPartyCookies(webView, true);
		}
		
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			settings.setTextZoom(100);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			webView.setMotionEventSplittingEnabled(true);
			settings.setAllowFileAccess(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				settings.setAllowFileAccessFromFileURLs(true);
			}
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
		}

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);

		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webClient);

		// Page JavaScript calls JsBridge methods through window.callNativeMethod.
		webView.addJavascriptInterface(jsBridge, "callNativeMethod");
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the page history, and the activity closes only when there is no
		// earlier page.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atv_web_popup);

		logEditText = findViewById(R.id.edtLog);
		webView = findViewById(R.id.webView);
		ProgressWheel pw = findViewById(R.id.homePopupProgress);

		initWebView();

		String initUrl = getIntent().getStringExtra("BUNDLE_KEY_URL");
		Logger.logInfo("initUrl : " + initUrl);

		Context ctx = getActivityContext();

		// The raw extra is passed through UrlBuilder before loading, using the activity as the
		// context.
		initUrl = UrlBuilder.buildAppUrl(ctx, initUrl);

		webView.loadUrl(initUrl);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// On pre-Lollipop devices, pause and resume stop and start cookie syncing, relying on the
		// instance that initWebView created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().stopSync();
		} 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().startSync();
		} 
	}

}
