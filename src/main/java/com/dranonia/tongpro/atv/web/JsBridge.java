/*
 * Native methods a page can call from JavaScript; AtvWebWakeUp registers an instance under the
 * name callNativeMethod. Script calls arrive on a WebView background thread, so each method only
 * posts a Runnable to the Handler built in the constructor, and the real work runs later on that
 * Handler's thread. The constructor copies the app number, user type and school ID from
 * UserPreferences once, so later changes to stored data are not seen. Several methods cast the
 * Context to Activity to finish it or its task, so the bridge must be built with an Activity.
 */
package com.dranonia.tongpro.atv.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.dranonia.tongpro.EventCallback;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.atv.AtvIntro;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.manager.LoginManager;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;

import org.json.JSONObject;

public class JsBridge {

    Context context = null;
    int appNumber = -1;
    /**
     * The initial 20 is always overwritten in the constructor, where a missing key yields -1.
     */
    int userTypeId = 20;
    int schoolId = -1;

    TongProApplication app = null;
    WebView webView = null;
    Handler handler = null;
    JSONObject appInfo = null;
    JSONObject schoolInfo = null;

    LoginManager loginManager = null;

    public JsBridge(Context context, View webView) {
        this.context = context;
        this.app = (TongProApplication) context.getApplicationContext();
        this.webView = (WebView) webView;
        // Bound to the Looper of the thread that creates the bridge; all posted work runs there.
        this.handler = new Handler();

        appInfo = UserPreferences.getInstance().getUserInfo(context);
        schoolInfo = UserPreferences.getInstance().getSchoolInfo(context);

        // Missing keys give -1 through getIntOrDefault.
        appNumber = JsonUtil.getIntOrDefault(appInfo, "u_appNumber", -1);
        userTypeId = JsonUtil.getIntOrDefault(appInfo, "cd_userTypeID", -1);
        schoolId = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);

        loginManager = new LoginManager(context);
    }

    /* 인트로 화면부터 다시 시작 */
    @JavascriptInterface
    public void callRestart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logError("JavascriptInterface : callRestart");
                Intent restartIntent = new Intent();
                restartIntent.setClass(context, AtvIntro.class);
                // CLEAR_TOP with SINGLE_TOP reuses an intro activity already in the task instead
                // of stacking a new one, and finishAffinity then closes this activity and those
                // below it with the same affinity.
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(restartIntent);
                ActivityCompat.finishAffinity((Activity) context);
            }
        });
    }

    /* 웹뷰 히스토리 초기화 플래그 설정 */
    @JavascriptInterface
    public void clearHistory(final String isClear) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logError("CLEAR_HISTORY = " + isClear);
                // Only the exact string true sets the static flag in AtvWebCommon; nothing here
                // resets it, and other values leave it unchanged.
                if (isClear.equals("true")) {
                    AtvWebCommon.clearHistoryPending = true;
                }
            }
        });
    }

    /* 웹 팝업 창 닫기 1단계이전 */
    @JavascriptInterface
    public void closeWebView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Finishes only the hosting activity, unlike the restart methods.
                Logger.logDebug("window.callNativeMethod.closeWebView() 호출");
                ((Activity) context).finish();
            }
        });
    }

    /* 브라우져 사용요청시 파라메터 주입 */
    @JavascriptInterface
    public void goNativeOpenBrowser(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String decodedUrl = AtvWebCommon.decodeUrl(url);
                if (StringDateUtils.isHttpUrl(decodedUrl)) {
                    String param = String.format("u_appNumber=%s&cd_userTypeID=%s&s_schoolID=%s&cd_prodAppTypeID=%s", String.valueOf(appNumber), String.valueOf(userTypeId), String.valueOf(schoolId), "PT");
                    String delimiter = "?";
                    if (decodedUrl.contains("?")) {
                        delimiter = "&";
                        decodedUrl = decodedUrl + delimiter + param;
                    } else {
                        decodedUrl = decodedUrl + delimiter + param;
                    }

                    try {
                        // Opens the external browser; a malformed URL, or no app to handle it,
                        // ends in a toast rather than an exception.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl)));
                    } catch (Exception ex) {
                        AlertUtil.showLongToast(context, "URL이 올바르지 않거나 브라우저앱이 없습니다.");
                    }
                } else {
                    AlertUtil.showShortToast(context, "URL이 올바르지 않습니다.");
                }
            }
        });
    }

    /* 전체페이지 팝업 URL 오픈 (전체폭) */
    @JavascriptInterface
    public void goWebViewFullPopup(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The argument is either a plain URL or a JSON object with one URL per server; the
                // stored connect index picks the key (0 opURL, 1 qaURL, 2 devURL), and any other
                // index would throw.
                String[] urlGroup = {"opURL", "qaURL", "devURL"};
                String mUrl = url;
                JSONObject obj = JsonUtil.parseObject(mUrl);
                // instanceof is false only for null, so when parseObject yields null the string is
                // used unchanged.
                if (obj instanceof JSONObject) {
                    int index = UserPreferences.getInstance().getConnectUrlIndex(context);
                    mUrl = JsonUtil.getString(obj, urlGroup[index]);
                }
                AlertUtil.showEmptyToast(context, mUrl);
                // This overload goes through the LoginManager singleton, while the two-argument
                // one uses the bridge's own instance.
                LoginManager.getInstance(context).openPopup(mUrl);
            }
        });
    }

    /* 전체페이지 팝업 URL 오픈 (팝업) */
    @JavascriptInterface
    public void goWebViewFullPopup(final String url, final String isPopup) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String[] urlGroup = {"opURL", "qaURL", "devURL"};
                String mUrl = url;
                JSONObject obj = JsonUtil.parseObject(mUrl);
                if (obj instanceof JSONObject) {
                    int index = UserPreferences.getInstance().getConnectUrlIndex(context);
                    mUrl = JsonUtil.getString(obj, urlGroup[index]);
                }
                AlertUtil.showEmptyToast(context, mUrl);
                // Boolean.parseBoolean gives true only for true in any letter case; null or any
                // other text means false.
                loginManager.openFullPopup(mUrl, Boolean.parseBoolean(isPopup));
            }
        });
    }

    /* 로그인 처리 기능 */
    @JavascriptInterface
    public void loginProc(final String accessToken, final String refreshToken, final String key) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                app.showCommonDialog(context, true);
                // The common dialog shown above stays up until the callback reports that it may be
                // dismissed.
                LoginManager.getInstance(context).verifyToken(accessToken, refreshToken, new EventCallback() {
                    @Override
                    public void onEvent(Object... args) {
                        // The callback must pass at least two arguments, the second a Boolean, or
                        // this throws.
                        String message = String.valueOf(args[0]);
                        boolean isDismiss = (Boolean) args[1];
                        Logger.logDebug("commonCallback message : " + message);
                        if (isDismiss) {
                            app.dismissDialog();
                        }
                    }
                });
            }
        });
    }

    /* 로그아웃 처리 (메인화면) */
    @JavascriptInterface
    public void logoutProc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug("window.callNativeMethod.logoutProc()");
                // Logs out through the application first, then returns to AtvWebHome with the
                // logout action; CLEAR_TOP with SINGLE_TOP lets an existing home activity receive
                // it through onNewIntent.
                TongProApplication.logout(context);

                Intent restartIntent = new Intent();
                restartIntent.setClass(context, AtvWebHome.class);
                restartIntent.setAction("INTENT_ACTION_LOGOUT");
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(restartIntent);
                ((Activity) context).finish();
            }
        });
    }

    /* 로그아웃 처리 - 앱 전체 다시 실행 */
    @JavascriptInterface
    public void logoutRestart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("JavascriptInterface : logoutRestart()");
                // Differs from callRestart only in wiping stored user data before the restart.
                UserPreferences.getInstance().clearUserData(context);
                Intent restartIntent = new Intent();
                restartIntent.setClass(context, AtvIntro.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(restartIntent);
                ActivityCompat.finishAffinity((Activity) context);
            }
        });
    }

    /* 부모 페이지 갱신 요청 (현재 URL 로그) */
    @JavascriptInterface
    public void parentPageRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String url = webView.getUrl();
                if (url.contains("?")) {
                    url = webView.getUrl().split("\\?")[0];
                }
                Logger.logDebug("onResum parentRefresh url = " + url);
            }
        });
    }

    /* 전달받은 URL 로드 */
    @JavascriptInterface
    public void setPopup(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Loads whatever string the page passed into the bridge's WebView.
                webView.loadUrl(url);
                if (url.contains("true")) {

                }
            }
        });
    }

    /* NiceAuth 본인인증창 오픈 */
    @JavascriptInterface
    public void showNiceAuthPopup(final String title, final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug("window.callNativeMethod.showNiceAuthPopup(" + title + "," + url + ")");
                String mTitle = title;
                // An empty title falls back to a fixed default; the URL may be plain or per-server
                // JSON, resolved as in goWebViewFullPopup.
                if (StringDateUtils.isEmpty(title)) {
                    mTitle = "본인인증";
                }
                String mUrl = url;
                String[] urlGroup = {"opURL", "qaURL", "devURL"};
                JSONObject obj = JsonUtil.parseObject(mUrl);
                if (obj instanceof JSONObject) {
                    int index = UserPreferences.getInstance().getConnectUrlIndex(context);
                    mUrl = JsonUtil.getString(obj, urlGroup[index]);
                }
                loginManager.openNiceAuthPopup(mUrl, mTitle);
            }
        });
    }

    /* WakeUp 기능전용 다시 시작 메소드 */
    @JavascriptInterface
    public void wakeUpRestart() {
        // AtvWebWakeUp.onBackPressed calls this directly; even then the work is posted and runs
        // after the current event finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("JavascriptInterface : wakeUpRestart()");
                Intent restartIntent = new Intent();
                restartIntent.setClass(context, AtvIntro.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(restartIntent);
                ActivityCompat.finishAffinity((Activity) context);
            }
        });
    }
}
