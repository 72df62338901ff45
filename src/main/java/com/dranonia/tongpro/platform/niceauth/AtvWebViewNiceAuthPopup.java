/*
 * Shows a page in a WebView under a title bar. The URL and title come from the intent extras
 * BUNDLE_KEY_URL and BUNDLE_KEY_TITLE, and the URL passes through UrlBuilder.buildAppUrl before it
 * loads. setupWebView attaches the chrome client, a URL-loading client and a JsBridge, which page
 * JavaScript reaches under the name callNativeMethod. The hardware back key steps back through
 * WebView history first, while both on-screen buttons close the activity. Before Lollipop, cookie
 * syncing starts and stops with resume and pause.
 */
package com.dranonia.tongpro.platform.niceauth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.web.JsBridge;
import com.dranonia.tongpro.jwt.UrlBuilder;
import com.dranonia.tongpro.util.Logger;

/**
 * 팝업 커스텀
 */
public class AtvWebViewNiceAuthPopup extends AppCompatActivity {

  //===================================== UI 레이아웃 관련 ===================================================================
  private Context context;
  /**
   * Stays null until onCreate finds the view, so setupWebView must run after that lookup.
   */
  private WebView webView = null;
  private ImageButton backButton;
  private ImageButton closeButton = null;
  private TextView titleView = null;

  //===================================== WEB 관련 ===================================================================
  private NiceAuthChromeClient chromeClient = null;
  private UrlLoadingWebViewClient webViewClient = null;
  private JsBridge jsBridge = null;

  /**
   * WebView Setting
   */
  @SuppressLint("NewApi")
  private void setupWebView() {

    //==================== set custom property ======================================
    chromeClient = new NiceAuthChromeClient(this);
    // Both the client and the bridge receive webView, so the view must already be bound here.
    webViewClient = new UrlLoadingWebViewClient(this, webView);
    jsBridge = new JsBridge(this, webView);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Hardware layer from KitKat on and software layer before it. The comparison is inclusive,
      // so KitKat itself gets hardware.
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // 하드웨어 렌더링
    } else {
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 가속 끄기
    }
    WebSettings webViewSetting = webView.getSettings();

    //===================================== set setUserAgentString ===================================================================
    String userAgent = webViewSetting.getUserAgentString();
    // Pages receive the stock User-Agent string followed by " AndroidApp".
    userAgent = userAgent + " AndroidApp";
    webViewSetting.setUserAgentString(userAgent);

    //===================================== set property ===================================================================
    webViewSetting.setUseWideViewPort(true); // viewport를 사용 옵션(true시 웹페이지 안에 viewport 설정 필요함)
    // Zoom is switched off here, but the Honeycomb-and-later branch below turns it back on. That
    // branch covers every device passing its check, so on those devices zoom ends up enabled with
    // its controls hidden.
    webViewSetting.setSupportZoom(false); // 화면 줌 사용 여부 설정
    webViewSetting.setBuiltInZoomControls(false); // 화면 줌 사용 중 표시 여부
    webViewSetting.setJavaScriptEnabled(true); // 자바스크립트 사용 여부 설정
    webViewSetting.setLoadWithOverviewMode(true); // true시 viewport를 화면에 꽉차게 로드
    webViewSetting.setSaveFormData(false); // 폼 데이터 저장 여부 설정
    webViewSetting.setDomStorageEnabled(true);
    webViewSetting.setJavaScriptCanOpenWindowsAutomatically(true); // window.open(), 이 호출된 새로운 창이 열리는 것을 허용

    webViewSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

    //===================================== cookieManager setting ===================================================================
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.createInstance(this);
    } else {
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      // Blocks any page loaded over HTTPS from loading HTTP subresources.
      webViewSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      // Third-party cookies are allowed only for this WebView, which cross-site pages inside the
      // flow may need.
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    //===================================== set text zoom ===================================================================
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // Fixes the text zoom at 100 percent.
      webViewSetting.setTextZoom(100);
    }

    //===================================== set property ===================================================================
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

      webView.setMotionEventSplittingEnabled(true);
      webViewSetting.setAllowFileAccess(true); // 파일 엑세스 사용 여부 설정 (스마트폰의 파일 접근)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Stops file: pages from reading other file URLs through JavaScript.
        webViewSetting.setAllowFileAccessFromFileURLs(false);
      }
      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDisplayZoomControls(false);
    }

    //스크롤바 설정
    webView.setScrollBarStyle (WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(true);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(true);


    webView.setWebChromeClient(chromeClient);
    webView.setWebViewClient(webViewClient);
    // Exposes the bridge as window.callNativeMethod to pages loaded in this view.
    webView.addJavascriptInterface(jsBridge, "callNativeMethod");
  }

  /**
   * 재정의 된 취소 메소드
   * 기존 메소드를 오버라이드 하여 WebView 의 뒤로가기와 생명주기를 맞춤
   */
  @Override
  public void onBackPressed() {
    // The null check covers a back press that arrives before onCreate has bound the view.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.atv_web_nice_auth_popup);
    context = this;

    LottieAnimationView loadingProgressBar = findViewById(R.id.loading_progressbar_popup);
    backButton = findViewById(R.id.nice_auth_back_btn);
    closeButton = findViewById(R.id.nice_auth_close_btn);
    titleView = findViewById(R.id.nice_auth_title);
    webView = findViewById(R.id.niece_auth_webView);

    // Must run before loadUrl so the clients and the bridge are in place for the first page.
    setupWebView();

    String url = getIntent().getStringExtra("BUNDLE_KEY_URL");
    String title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");

    // A missing URL extra makes buildAppUrl throw a NullPointerException, because it calls
    // contains on the URL.
    url = UrlBuilder.buildAppUrl(context, url);
    Logger.logInfo("initUrl : " + url);

    titleView.setText(title);

    webView.loadUrl(url);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    // Unlike the hardware back key, this button closes the activity instead of going back in web
    // history.
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // CookieSyncManager.getInstance needs the createInstance call made in setupWebView. onCreate
    // always runs before onPause and onResume, so the instance already exists here.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().stopSync();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().startSync();
    }
  }
}
