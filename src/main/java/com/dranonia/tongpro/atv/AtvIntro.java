/*
 * Runs the app's launch screen, which checks the network, asks for storage permissions, checks the
 * app version with the server, and then hands off either to an automatic re-login or to the login
 * screen. onCreate starts the chain through start() and checkPermissionsAndStart(). From there
 * checkAppVersion() runs, either directly or after NetworkCheckTask confirms the API host answers
 * with HTTP 200. A passed or skipped version check leads to routeNextScreen(), which either calls
 * requestTokenRefresh() or goToLogin(true). The Activity, its progressBar and the session data
 * cleared through TongProApplication are shared by these callbacks, and the callbacks end the flow
 * by calling finish() or starting another screen.
 */
package com.dranonia.tongpro.atv;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.airbnb.lottie.LottieAnimationView;
import com.dranonia.tongpro.EventCallback;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.manager.LoginManager;
import com.dranonia.tongpro.http.PlatformHttpClient;
import com.dranonia.tongpro.platform.web.AtvWebPlatform;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;
import com.gun0912.tedpermission.PermissionListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Intro 클래스<br>
 * 1. 시작페이지
 * 2. 시스템 진입
 */
public class AtvIntro extends Activity {

    /**
     * Holds this activity once onCreate has passed the brought-to-front check. The HTTP clients,
     * dialogs and preference lookups below read it, so none of them may run before that
     * assignment.
     */
    private Context context;

    // 인트로 => 로그인에서사용 전체 프로그레스
    private LottieAnimationView progressBar;

    /**
     * Sets up the window, creates the notification channel and starts the launch sequence, unless
     * the task was only brought back to the front.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content view is set, so this and the
        // fullscreen flag come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // 기존 타스크가 앞으로 불려온 경우 인트로를 실행 하지 않고 종료 한다.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // 타스크 종료
            finish();
            // Returns before setContentView, so context and progressBar stay unset on this path
            // and nothing else in the class may run.
            return;
        }

        setContentView(R.layout.atv_intro);
        context = this;

        // The same view is shown and hidden by the version check, the token refresh, the network
        // check and goToLogin.
        progressBar = findViewById(R.id.intro_progressbar);

        try {

            // Updates the security provider through Google Play services. Both checked failures
            // are only printed, so startup continues even without an updated provider.
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());

        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        //사용자 정보 동기화.
        UserInfoReporter.getInstance().syncUserInfo(getSelf());

        //시작 시퀀스
        start();

        // Notification channels exist only from API 26 (Android O), so older devices skip this
        // block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(ApiConstants.pushKey, ApiConstants.alarmChannelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            // In a vibration pattern, values alternate between wait and vibrate times in
            // milliseconds, starting with a wait: 100 off, 500 on, 200 off, 800 on, 100 off.
            mChannel.setVibrationPattern(new long[]{
                    100, 500, 200, 800, 100});
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The channel is created only when no channel with this id exists yet, so the settings
            // above apply only on the first launch that reaches this line.
            if (mNM.getNotificationChannel(ApiConstants.pushKey) == null) {
                mNM.createNotificationChannel(mChannel);
            }

        }

    }


    /**
     * Asks for a 32-bit RGBA window surface once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }


    /**
     * @discription 인트로 화면 앱 버전 체크
     */
    private void checkAppVersion() {
        // The progress bar stays visible until one of the two callbacks below hides it.
        progressBar.setVisibility(View.VISIBLE);    // 프로그레스바 표시
        PlatformHttpClient client = new PlatformHttpClient(context);
        client.setApiPath(ApiConstants.appVersionPath);

        // Both callbacks run after the request completes. Every outcome either ends the activity,
        // waits on a dialog, or continues to routeNextScreen().
        client.sendBody(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                progressBar.setVisibility(View.GONE);

                Logger.logError("callApi_CheckAppVersion onFailure  = " + t.toString());
                t.printStackTrace();

                // 팝업을 보여주고 확인을 누르면
                AlertUtil alertUtil = new AlertUtil();
                alertUtil.setClickListener(new AlertUtil.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();   // 앱 종료
                    }
                });
                // Transport failure: the only way forward is the confirm button, which closes the
                // intro, so the user must relaunch to retry.
                alertUtil.showConfirmDialog(getSelf(), "버전 체크에 실패하였습니다.\n다시 시도해 주세요.", false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                progressBar.setVisibility(View.GONE);

                // Assumes a non-null body whose string form is JSON. errorType, messageCd and
                // messageStr are read here, but only resultFlag drives the branches below.
                final JSONObject mJResponse = JsonUtil.parseObject(response.body().toString());

                boolean resultFlag = JsonUtil.getBooleanOrDefault(mJResponse, "success", false);                // 성공여부

                String errorType = JsonUtil.getString(mJResponse, "errorType");                        // 에러가 검출되었을경우 타입

                String messageCd = JsonUtil.getString(mJResponse, "messageCd");                        // 에러 코드
                String messageStr = JsonUtil.getStringOrDefault(mJResponse, "message", getString(R.string.network_error_msg2)); //에러 메세지

                // 버전체크 성공
                if (resultFlag) {
                    // Only the first element of appInfo is read. mustUpdateFlag defaults to false
                    // and appUrl falls back to the store link below.
                    JSONArray mJArray = JsonUtil.getArray(mJResponse, "appInfo");
                    JSONObject mJObject = JsonUtil.getObjectAt(mJArray, 0);

                    String versionAppStr = JsonUtil.getString(mJObject, "appVersion");    // 앱버전
                    boolean mustUpdateFlag = JsonUtil.getBooleanOrDefault(mJObject, "mustUpdateFlag", false);    // 필수업데이트 가능여부
                    String updateUrl = JsonUtil.getStringOrDefault(mJObject, "appUrl", "market://details?id=com.dranonia.tongpro");    // 마켓 URL
                    /**
                     * 서버에서 내려주는 앱 버전은 '.' (닷)이 포함되어 있어
                     * 버전체크를 위해 닷(.)을 제거한 후 버전체크를 진행한다.
                     **/

                    int sITongVersion = Integer.parseInt(versionAppStr.replace(".", ""));

                    // 신버전이 나온경우
                    if (MiscUtils.getVersionCode(context) < sITongVersion) {
                        // One AlertUtil is configured here, and the branch that follows decides
                        // between a forced-update dialog and an optional-update dialog.
                        AlertUtil alertUtil = new AlertUtil();

                        // 필수업데이트가 true 인경우, 강제로 업데이트를 진행시킨다.
                        if (mustUpdateFlag) {
                            // 클릭리스너등록
                            alertUtil.setClickListener((dialog, which) -> {
                                // 확인 누른경우 앱 마켓으로 연결한다.
                                if (1 == which) {
                                    // The store opens and the intro finishes only when the
                                    // listener receives which == 1. Any other value leaves this
                                    // forced-update path without routing anywhere.
                                    MiscUtils.openUrl(getSelf(), updateUrl);
                                    // 앱 종료
                                    finish();
                                }

                            });

                            // 팝업 보여주기
                            alertUtil.showConfirmDialog(context, "새로운 업데이트 버전이 있습니다.\n지금 앱스토어로 이동합니다.", false);
                        }
                        // 업데이트 가능 경우 - 업데이트 할수도 있고 지나갈수도 있다.
                        else {
                            // 클릭리스너 등록
                            alertUtil.setClickListener(new AlertUtil.ClickListener() {
                                // Optional update: which == 1 opens the store and closes the
                                // intro, and any other value continues into routeNextScreen() as
                                // if the version check had passed.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 확인 누른경우
                                    if (1 == which) {
                                        // 앱 마켓으로 연결한다.
                                        MiscUtils.openUrl(getSelf(), updateUrl);

                                        // 앱 종료
                                        finish();
                                    }
                                    // 취소 누른경우
                                    else {
                                        // 로그인 여부 체크해서 경로 나누기
                                        routeNextScreen();
                                    }
                                }
                            });

                            // 팝업 보여주기
                            alertUtil.showBasicNoTitleDialog(getSelf(), "새로운 업데이트 버전이 있습니다. 보다 나은 서비스이용을 위해 업데이트 후 이용해주시기 바랍니다.", "확인", "취소", false);
                        }
                    }
                    // 버전체크를 통과한 경우 로그인 여부 체크해서 경로 나누기.
                    else {
                        // The version code of this install is not lower than the server's number,
                        // so the normal route continues.
                        routeNextScreen();
                    }
                }
                // 버전체크 실패
                else {
                    // 오류메시지 뛰우기
                    AlertUtil alertUtil = new AlertUtil();
                    /** Intro 에서 버전체크 관련해서는 수신한 메세지를 사용하지 않고 처리한다. **/
                    alertUtil.setClickListener(new AlertUtil.ClickListener() {
                        // A response with success false (or missing) ends here. The server message
                        // is not shown, and the session is cleared before finishing.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressBar.setVisibility(View.GONE);

                            TongProApplication.removeSessionData(context);
                            finish();   // 앱 종료
                        }
                    });
                    alertUtil.showConfirmDialog(getSelf(), "버전 체크에 실패하였습니다.\n다시 시도해 주세요.", false);
                }
            }
        });
    }

    /* #################################################################################################
     * 토큰재발급 요청 하기 .
     ################################################################################################## */
    private void requestTokenRefresh(final JSONObject mJsonTokenInfo) {
        // mJsonTokenInfo is passed in by routeNextScreen. The request itself goes through
        // sendWithAccessToken, so whatever token PlatformHttpClient attaches is what the server
        // sees.
        PlatformHttpClient client = new PlatformHttpClient(context);
        client.setApiPath(ApiConstants.newTokenIssuePath);

        client.sendWithAccessToken(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {

                // The alert is only built when the activity is still alive, but session removal
                // and the move to login happen in either case.
                if (!((Activity) context).isFinishing()) {
                    // 오류메시지 뛰우기
                    AlertUtil alertUtil = new AlertUtil();
                    alertUtil.createConfirmBuilder(context, "토큰재발급 실패");
                }

                TongProApplication.removeSessionData(context);

                // goLogin(false) is given false here, unlike goToLogin(true), and the intro itself
                // is not finished on this path.
                progressBar.setVisibility(View.GONE);
                //로그인 화면으로 이동
                LoginManager.getInstance(context).goLogin(false);

            }

            @Override
            public void onResponse(Call call, Response response) {

                // A null response takes the same path as onFailure: alert if possible, clear the
                // session, go to login.
                if (response == null) {

                    if (!((Activity) context).isFinishing()) {
                        // 오류메시지 뛰우기
                        AlertUtil alertUtil = new AlertUtil();
                        alertUtil.createConfirmBuilder(context, "토큰재발급 실패");
                    }

                    TongProApplication.removeSessionData(context);

                    progressBar.setVisibility(View.GONE);
                    //로그인 화면으로 이동
                    LoginManager.getInstance(context).goLogin(false);

                } else {
                    // Only success, accessToken and refreshToken drive the flow. messageStr is
                    // shown only in the failure dialog below.
                    final JSONObject mJResponse = JsonUtil.parseObject(response.body().toString());

                    boolean resultFlag = JsonUtil.getBooleanOrDefault(mJResponse, "success", false);                // 성공여부
                    String errorType = JsonUtil.getString(mJResponse, "errorType");                        // 에러가 검출되었을경우 타입
                    String messageCd = JsonUtil.getString(mJResponse, "messageCd");                        // 에러 코드
                    String messageStr = JsonUtil.getString(mJResponse, "message");                            // 에러 메세지

                    // 토근재발급 성공
                    if (resultFlag) {
                        String accessTokenStr = JsonUtil.getString(mJResponse, "accessToken");
                        String refreshTokenStr = JsonUtil.getString(mJResponse, "refreshToken");

                        // Token정보 가지고 재로그인 신청.
                        LoginManager.withIntent(context, getIntent()).verifyToken(accessTokenStr, refreshTokenStr, new EventCallback() {
                            // LoginManager continues the login with the new token pair. The
                            // callback expects params[0] as a message and params[1] as a Boolean;
                            // a true value means the flow is done and the progress bar can go.
                            @Override
                            public void onEvent(Object... params) {
                                // 메시지
                                String message = String.valueOf(params[0]);

                                // 종료여부
                                boolean finishFlag = (boolean) params[1];
                                Logger.logDebug("commonCallback message : " + message);

                                // bool 을 통해 프로그레스 숨기기
                                if (finishFlag) {
                                    // With a false finishFlag the progress bar stays visible, and
                                    // LoginManager is left to report again.
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                    // 토근재발급 실패
                    else {
                        // Server refused the refresh: the progress bar is hidden right away, but
                        // clearing the session and moving to login both wait for the dialog's
                        // click.
                        progressBar.setVisibility(View.GONE);

                        AlertUtil alertUtil = new AlertUtil();
                        alertUtil.setClickListener(new AlertUtil.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TongProApplication.removeSessionData(context);

                                //로그인 화면으로 이동
                                LoginManager.getInstance(context).goLogin(false);
                            }
                        });
                        // Unlike onFailure, this uses the server-supplied message, which may be
                        // null if the key is missing.
                        alertUtil.createConfirmBuilder(context, messageStr);


                    }
                }

            }
        });
    }


    /**
     * 저장 권한을 요청한 후 버전체크를 진행한다.
     * 네트워크가 연결되지 않은 경우 네트워크 체크를 먼저 진행한다.
     */
    private void checkPermissionsAndStart() {
        // Any exception thrown in this method is only printed, which leaves the screen on the
        // intro with no further step.
        try {
            // KITKAT 이하에서는 API서버 주소를 http 로 Swap 작업
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                ApiConstants.pfAppBaseUrl = ApiConstants.pfAppBaseUrl.replace("https", "http");
                ApiConstants.fileUrl = ApiConstants.fileUrl.replace("https", "http");
                ApiConstants.fileServerUrl = ApiConstants.fileServerUrl.replace("https", "http");
                ApiConstants.eidUrl = ApiConstants.eidUrl.replace("https", "http");
                ApiConstants.loginApiUrl = ApiConstants.loginApiUrl.replace("https", "http");
                ApiConstants.signinUrl = ApiConstants.signinUrl.replace("https", "http");
            }

            // 네트워크 유무 검증하고 사용자 메시지!
            if (DeviceUtils.isNetworkConnected(getSelf())) {

                // 권한 검증 후 로직 구동..
                String msg;
                // Both storage permissions are asked for together through DeviceUtils.
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                };

                // The message is shown to explain the request. The permission result does not gate
                // startup, since both listener methods below call checkAppVersion().
                msg = "통통통의 푸시서비스의 정확한 수신을 위해 저장 권한을 요구합니다.\n허용 하지 않을 경우 푸시 메시지의 수신이 불안정 할 수 있습니다.";
                DeviceUtils.requestPermissions(getSelf(),
                        msg,
                        permissions,
                        new PermissionListener() {
                            // Granted and denied both continue the same way, so a refusal only
                            // changes which permissions the app has.
                            @Override
                            public void onPermissionGranted() {
                                checkAppVersion();
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {
                                checkAppVersion();
                            }
                        });

            } else {
                // 네트워크 체크
                new Handler().postDelayed(new Runnable() {
                    // Runs one second after the check fails, on the thread that created the
                    // Handler (the main thread in onCreate). The task then probes pfAppBaseUrl
                    // directly.
                    public void run() {
                        new NetworkCheckTask(ApiConstants.pfAppBaseUrl).execute();
                    }
                }, 1000);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Inside anonymous classes `this` is the inner object, so callbacks use this helper to pass
     * the activity as a Context.
     */
    private Context getSelf() {
        return this;
    }

    /**
     * The only entry into the launch sequence, called once from onCreate.
     */
    private void start() {
        checkPermissionsAndStart();
    }

    /**
     * @title 서비스 경로 처리
     */
    private void routeNextScreen() {
        // 사용자 정보 불러와서 자동로그인여부 추출 한다.
        boolean isAutoLogin = UserPreferences.getInstance().isAutoLogin(context);
        // 로그인 상태인지 확인
        boolean isLogin = UserPreferences.getInstance().isLogin(context);
        // 사용자 정보 확인
        JSONObject mJUserInfo = UserPreferences.getInstance().getUserInfo(context);

        // 로그인 모드와, 자동로그인 모드인 경우 토큰재발급 요청한다.
        if (isAutoLogin && isLogin && !StringDateUtils.isEmptyJsonObject(mJUserInfo)) {
            // 토큰정보를 담은 JSONOBJECT
            JSONObject mJResultTokenInfo = UserPreferences.getInstance().getLoginTokenInfo(context);
            // Auto-login is on, the user is logged in and the stored user info is non-empty, so
            // the stored token info is handed to the refresh request.
            requestTokenRefresh(mJResultTokenInfo);
        } else {
            // 그외 상황 로그인 페이지로 이동
            goToLogin(true);
        }
    }

    /**
     * 로그인 페이지로 이동한다.
     *
     * @param doFinishFlag 현재페이지 종료여부
     */
    protected void goToLogin(boolean doFinishFlag) {
        // Called with true from routeNextScreen, so the intro is removed from the back stack once
        // the login screen starts.
        progressBar.setVisibility(View.GONE);

        // 세션데이터 리셋한다.
        TongProApplication.removeSessionData(context);

        // AtvWebPlatform is launched with the action "INTETN_ACTION_LOGIN". That exact string is
        // what the target screen receives, so it must match whatever that screen checks.
        Intent activityIntent = new Intent();
        activityIntent.setClass(this, AtvWebPlatform.class);
        activityIntent.setAction("INTETN_ACTION_LOGIN");

        startActivity(activityIntent);

        if (doFinishFlag) {
            finish();
        }
    }

    /**
     * Used only when the device reports no connection. It shows a loading dialog, requests
     * targetUrl off the main thread with a 2-second connect timeout, and turns the result into
     * either the normal permission and version path or an exit dialog.
     */
    private class NetworkCheckTask extends AsyncTask<Integer, Integer, Boolean> {


        /**
         * At most one LoadingDialog per task instance, replaced by showDialog and cleared by
         * dismissDialog.
         */
        private LoadingDialog dialog = null;
        private String targetUrl = null;

        public NetworkCheckTask(String url) {
            targetUrl = url;
        }

        /**
         * @discription 로딩 다이얼로그 숨기기
         **/
        public void dismissDialog() {
            // Null-safe and idempotent, so it can be called both before showing and after the
            // request.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                Logger.logDebug("TongProApplication => dismissNetworkDialog 호출 카운트 초기화");
            }

        }

        /**
         * A dialog that was just constructed is not showing yet, so the setup below runs and the
         * new dialog is returned.
         */
        public LoadingDialog showDialog(Context ctx, boolean cancelFlag) {
            // 기존 다이얼로그 제거
            dismissDialog();

            dialog = new LoadingDialog(ctx);
            if (!dialog.isShowing()) {
                Logger.logDebug("TongProApplication => showCommonDialog 호출");

                // 뒤에 투명하게
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // 바깥영역 터치기능 삭제
                dialog.setCanceledOnTouchOutside(false);
                // 취소 가능여부 설정
                dialog.setCancelable(cancelFlag);
                // 다이얼로그 보여주기
                dialog.show();
                return dialog;
            } else {
                return null;
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the non-cancelable dialog is up for
         * the whole probe.
         */
        @Override
        protected void onPreExecute() { // 네트워크 체크전에 로딩 다이얼로그 호출
            showDialog(getSelf(), false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Stays false for any exception, such as a malformed URL, a timeout or no route.
            boolean resFlag = false;

            HttpURLConnection conn = null;

            try {
                URL url = new URL(targetUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Android");
                // Only the connect timeout is set. Reading the response code uses the connection's
                // default read timeout.
                conn.setConnectTimeout(2000);   // 2초
                conn.connect();

                int responseCode = conn.getResponseCode();

                Logger.logDebug("isNetworkON(responseCode) : " + responseCode);

                // Only status 200 counts as connected. A redirect such as 301, or a 404 or 500, is
                // treated the same as no network.
                resFlag = (responseCode == HttpURLConnection.HTTP_OK) ? true : false; // 응답코드 200 이용한다.
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs on both success and failure, because the try block does not return early.
            if (conn != null) {
                conn.disconnect();
            }

            return resFlag; // 응답결과 (true / false) 반환한다.

        }

        /**
         * Runs on the main thread with the value from doInBackground, which is always non-null
         * because it is boxed from a primitive.
         */
        protected void onPostExecute(Boolean result) {

            try {
                // 로딩 다이얼로그 제거
                dismissDialog();

                // 결과에 따라 메세지 다르게 보여주기
                AlertUtil alertUtil = new AlertUtil();

                // 정상연결
                if (result) {
                    // 클릭리스너 등록
                    alertUtil.setClickListener(new AlertUtil.ClickListener() {
                        // On success, a notice dialog is shown first. Its click then runs the same
                        // permission request as checkPermissionsAndStart, and both results lead to
                        // checkAppVersion().
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                            DeviceUtils.requestPermissions(getSelf(),
                                    "통통통의 푸시서비스의 정확한 수신을 위해 저장 권한을 요구합니다.\n허용 하지 않을 경우 푸시 메시지의 수신이 불안정 할 수 있습니다.",
                                    permissions,
                                    new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted() {
                                            checkAppVersion();
                                        }

                                        @Override
                                        public void onPermissionDenied(List<String> deniedPermissions) {
                                            checkAppVersion();
                                        }
                                    });
                        }
                    });

                    alertUtil.showConfirmDialog(getSelf(), "절전모드 상태인 경우 앱 진입시\n네트워크 상태가 불안정 할 수 있습니다.", false);
                }
                // 연결실패
                else {
                    // Failure: the progress bar is hidden and the confirm button closes the intro
                    // without retrying.
                    progressBar.setVisibility(View.GONE);

                    alertUtil.setClickListener(new AlertUtil.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();   // 앱 종료
                        }
                    });
                    alertUtil.showConfirmDialog(getSelf(), getString(R.string.txt_network_disable), false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Title-less dialog with the loading layout. The feature request must come before
         * setContentView, as in onCreate.
         */
        public class LoadingDialog extends Dialog {

            public LoadingDialog(Context context) {
                super(context);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.alert_loading_progress);
            }

        }

    }


}
