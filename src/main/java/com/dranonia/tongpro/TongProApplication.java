package com.dranonia.tongpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.bumptech.glide.request.target.Target;

import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.fcm.FingerIntentService;
import com.dranonia.tongpro.fcm.FingerPushHelper;
import com.dranonia.tongpro.http.PlatformHttpClient;
import com.dranonia.tongpro.jwt.JwtUtil;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * Application class
 *
 */
public class TongProApplication extends androidx.multidex.MultiDexApplication {

    /**
     * Held in memory for the whole process; starts empty until a login fills it.
     */
    public static String homeUrl = "";
    public static String refreshToken = "";
    public static String subDomain;

    // 네트워크 다이얼로그 상태 (1 일 때만 표시)
    public static int networkDialogStatus;
    // 네트워크 다이얼로그 카운트 (dismiss 시 초기화)
    public static int networkCallCount;

    /**
     * One field serves both the common and the network loading dialog, so showing either replaces
     * the other.
     */
    private LoadingDialog dialog = null; //네트워크 통신 다이얼로그

    /**
     * 로그인 이력 생성
     */
    public static void sendDeviceInfo(Context context) {

        // 로그인 하지 않으면 로그인 이력 생성안됨
        if (!UserPreferences.getInstance().isLogin(context)) {
            // Without a login there is no member number to attach, so no login record is sent.
            return;
        }

        JSONObject phoneJson = DeviceUtils.getPhoneInfo(context);
        String nationDeviceName = JsonUtil.getStringOrDefault(phoneJson, "modelName", "unknown");
        String nationOsVersion = JsonUtil.getStringOrDefault(phoneJson, "osVersion", "unknown");
        String registKey = UserPreferences.getInstance().getRegistKey(context);
        String mbrId = UserPreferences.getInstance().getMemNum(context);

        PlatformHttpClient httpClient = new PlatformHttpClient(context);
        httpClient.setApiPath(ApiConstants.appMemLogPath);
        httpClient.addParam("appType", "TONG_PRO");
        httpClient.addParam("appVersion", MiscUtils.getVersionName(context));
        httpClient.addParam("deviceName", nationDeviceName);
        httpClient.addParam("deviceType", "AND");
        httpClient.addParam("osVersion", nationOsVersion);
        httpClient.addParam("memNum", mbrId);
        httpClient.addParam("pushToken", registKey);
        // The server reply is not read, so a failed send goes unnoticed here.
        httpClient.sendBodyIgnoringResult();
    }

    /**
     * 알림을 모두 취소하고 뱃지를 초기화한다.
     *
     * @param context context
     */
    public static void clearNotifications(Context context) {
        NotificationManager notifManager = (NotificationManager)context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Badge is reset after cancelling so the launcher count matches the now empty tray.
        notifManager.cancelAll();
        FingerIntentService.updateBadge(context, 0);
    }

    /**
     * 로그아웃
     *
     * @param context
     */
    public static void logout(Context context) {

        // 회원의 푸시를 받지 않도록 설정한다.
        FingerPushHelper pushHelper = new FingerPushHelper();
        // Push is turned off before the session is wiped, while the member data is still stored.
        pushHelper.enablePush(context, false);

        // 세션 정보를 지운다.
        removeSessionData(context);
    }

    public static void removeSessionData(Context context) {

        // Logged at error level so the call shows up in release logs.
        Logger.logError("call logoutRemoveSessionData()");

        // 회원 정보를 삭제한다.
        UserPreferences.getInstance().clearUserData(context);
        UserPreferences.getInstance().setLogin(context, false);
        UserPreferences.getInstance().setAutoLogin(context, false);

        // 알림을 모두 취소한다.
        clearNotifications(context);

        CookieManager cookieManager = CookieManager.getInstance();

        // Before API 21 cookie changes only persist through CookieSyncManager, so the edits sit
        // between startSync and sync.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            cookieManager.removeSessionCookie();
            // An empty value with max-age=0 makes the cookie expire at once instead of holding an
            // empty token.
            cookieManager.setCookie(".service.example", "ACCESS_TOKEN=; max-age=0");
            cookieManager.setCookie(".service.example", "REFRESH_TOKEN=; max-age=0");
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        } else {
            cookieManager.setCookie(".service.example", "ACCESS_TOKEN=; max-age=0");
            cookieManager.setCookie(".service.example", "REFRESH_TOKEN=; max-age=0");
            // Runs asynchronously; the callback only logs whether any session cookie was removed.
            cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean e) {
                    Logger.logDebug("쿠키초기화(removeSessionCookies) ? " + e);
                }
            });
        }
    }

    /**
     * 웹뷰 쿠기 set 메소드
     *
     * @param context context
     */
    public static void setLoginCookie(Context context) {

        // Read before anything is written so the web view's tokens can be compared with the stored
        // ones.
        String currentCookie = CookieManager.getInstance().getCookie(".service.example");
        Logger.logDebug("setLoginCookie >> BEFORE COOKIE");

        JSONObject tokenInfo = UserPreferences.getInstance().getLoginTokenInfo(context);
        String token = JsonUtil.getString(tokenInfo, "accessToken");
        String refreshToken = JsonUtil.getString(tokenInfo, "refreshToken");
        boolean isAutoLogin = UserPreferences.getInstance().isAutoLogin(context);

        // 토큰 정보가 없거나 자동로그인이 아니면 쿠키의 로그인 토큰을 삭제
        if (!StringDateUtils.isEmptyJsonObject(tokenInfo) && isAutoLogin) {

            // 쿠키에 셋팅된 accessToken과 메모리에 저장된 accessToken의 만료일시를 비교하여 만료일시가 늦은 값으로 처리한다
            if (!StringDateUtils.isEmpty(currentCookie) && currentCookie.contains(";")) {
                String cookieAccessToken = "";
                String cookieRefreshToken = "";
                String[] arrCookie = currentCookie.split(";");
                // Pairs are matched by substring and the value is the text after '=', e.g. "
                // ACCESS_TOKEN=abc" gives "abc". A missing pair or an empty value leaves an empty
                // string.
                for (String str : arrCookie) {
                    if (str.contains("ACCESS_TOKEN")) {
                        cookieAccessToken = str.split("=", 2)[1];
                    }
                    if (str.contains("REFRESH_TOKEN")) {
                        cookieRefreshToken = str.split("=", 2)[1];
                    }
                }

                String cookieAccessTokenExpiry = JwtUtil.getInstance().getExpiryFromToken(cookieAccessToken);
                String memoryAccessTokenExpiry = JwtUtil.getInstance().getAccessTokenExpiry(context);

                // 쿠키의 로그인 만료일시 획득한 경우에만 시간 비교처리
                if (!StringDateUtils.isEmpty(cookieAccessTokenExpiry) && !StringDateUtils.isEmpty(memoryAccessTokenExpiry)) {

                    StringBuilder builder = new StringBuilder("\n");
                    builder.append("setLoginCookie()").append("\n");
                    builder.append("쿠키에 셋팅된 accessToken 토큰 만료일 : ").append(cookieAccessTokenExpiry).append("\n");
                    builder.append("메모리에 저장된 accessToken 토큰 만료일 : ").append(memoryAccessTokenExpiry).append("\n");
                    builder.append("메모리에 저장된 accessToken 토큰 만료일 : ").append(memoryAccessTokenExpiry);

                    // Both times are parsed at minute precision, so tokens expiring in the same
                    // minute count as equal.
                    Calendar cookieAccessTokenExpiryCal = StringDateUtils.parseCalendar(cookieAccessTokenExpiry, "yyyy.MM.dd HH:mm");
                    Calendar memoryAccessTokenExpiryCal = StringDateUtils.parseCalendar(memoryAccessTokenExpiry, "yyyy.MM.dd HH:mm");
                    // Only a strictly later cookie expiry wins. Then the cookie pair also replaces
                    // the stored token info, so preferences and cookie stay in step. On a tie the
                    // stored tokens are kept.
                    if (cookieAccessTokenExpiryCal.after(memoryAccessTokenExpiryCal)) {
                        JSONObject tokenInfoTemp = new JSONObject();

                        JsonUtil.putValue(tokenInfoTemp, "accessToken", cookieAccessToken);
                        JsonUtil.putValue(tokenInfoTemp, "refreshToken", cookieRefreshToken);
                        UserPreferences.getInstance().setLoginTokenInfo(context, tokenInfoTemp);

                        builder.append("\n").append("쿠키 토큰의 만료일이 미래입니다. ");
                        token = cookieAccessToken;
                        refreshToken = cookieRefreshToken;
                    } else {
                        builder.append("\n").append("쿠키 토큰의 만료일이 과거입니다. ");
                    }
                    Logger.logError(builder.toString());
                }
            }

            Logger.logDebug("setLoginCookie >> SET COOKIE LOGIN TOKEN");

            // Written with no max-age, so these are session cookies.
            CookieManager.getInstance().setCookie(".service.example", "ACCESS_TOKEN=" + token);
            CookieManager.getInstance().setCookie(".service.example", "REFRESH_TOKEN=" + refreshToken);
        } else {
            Logger.logDebug("setLoginCookie >> REMOVE COOKIE LOGIN TOKEN ");
            CookieManager.getInstance().setCookie(".service.example", "ACCESS_TOKEN=; max-age=0");
            CookieManager.getInstance().setCookie(".service.example", "REFRESH_TOKEN=; max-age=0");
        }
        Logger.logDebug("setLoginCookie >> AFTER COOKIE");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        androidx.multidex.MultiDex.install(this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

    }

    //LOAD LISTENER
    public com.bumptech.glide.request.RequestListener createLoadListener(final View view) {
        // The view, such as a progress indicator, is hidden both when loading succeeds and when it
        // fails.
        return new com.bumptech.glide.request.RequestListener() {
            @Override
            public boolean onResourceReady(Object o, Object o2, Target t, boolean b, boolean b2) {
                view.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onException(Exception e, Object o, Target target, boolean b) {
                view.setVisibility(View.GONE);
                return false;
            }
        };
    }

    public void dismissDialog() {

        // The reference is cleared only when the dialog was showing; a hidden dialog stays
        // referenced until it is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void dismissNetworkDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                // Counters reset only when a dialog exists, so a dismiss with no dialog leaves the
                // status unchanged.
                networkDialogStatus = 0;
                networkCallCount = 0;
                Logger.logDebug("TongLite => dismissNetworkDialog 호출 카운트 초기화" );
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    // 서버통신을 한 횟수(COUNT)보다 콜백 응답 받은 횟수(RESPONSE_COUNT)가 같거나 많을 경우에만 dismiss 시킨다.
    public void dismissIfAllResponded(int CALL_API_DIALOG_CNT, int CALL_BACK_RESPONSE_CNT) {

        Logger.logDebug("TongLite => CALL_API_DIALOG_CNT : " + CALL_API_DIALOG_CNT);
        Logger.logDebug("TongLite => CALL_BACK_RESPONSE_CNT : " + CALL_BACK_RESPONSE_CNT);

        // Example: 3 calls and 3 responses dismisses; 3 calls and 2 responses keeps the dialog up.
        if (CALL_API_DIALOG_CNT <= CALL_BACK_RESPONSE_CNT) {
            dismissNetworkDialog();
        }
    }

    public LoadingDialog showCommonDialog(Context context, boolean cancelable) {
        // Any earlier showing dialog is closed first so two loading dialogs never stack.
        dismissDialog();

        dialog = new LoadingDialog(context);

        // The context must be an Activity or the cast fails. A finishing activity gets no dialog
        // and the caller receives null.
        if (!dialog.isShowing() && !((Activity)context).isFinishing()) {
            Logger.logDebug("TongProApplication => showCommonDialog 호출");

            // Transparent window background so only the progress layout is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(cancelable);
            dialog.show();
            return dialog;

        }
        return null;
    }

    public LoadingDialog showNetworkDialog(Context context, boolean cancelable) {

        Logger.logDebug("TongLite => showNetworkDialog : " + networkDialogStatus);
        try {
            // Shown only while the status is 1. The dismiss inside resets the status to 0, so the
            // caller must set it again before the next show.
            if (networkDialogStatus == 1) {
                dismissNetworkDialog();
                dialog = new LoadingDialog(context);

                if (!dialog.isShowing()) {
                    Logger.logDebug("TongLite => showNetworkDialog 호출");
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(cancelable);
                    dialog.show();
                    return dialog;
                }
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class LoadingDialog extends Dialog {

        public LoadingDialog(Context context) {
            super(context);
            // Must be requested before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.alert_loading_progress);
        }
    }
}
