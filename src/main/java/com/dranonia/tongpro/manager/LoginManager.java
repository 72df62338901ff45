package com.dranonia.tongpro.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dranonia.tongpro.EventCallback;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.atv.web.AtvWebPopupDialog;
import com.dranonia.tongpro.atv.web.AtvWebViewFullPopup;
import com.dranonia.tongpro.atv.web.AtvWebWakeUp;
import com.dranonia.tongpro.fcm.FingerPushHelper;
import com.dranonia.tongpro.jwt.JwtUtil;
import com.dranonia.tongpro.platform.niceauth.AtvWebViewNiceAuthPopup;
import com.dranonia.tongpro.platform.web.AtvWebPlatform;
import com.dranonia.tongpro.userinfo.UserInfoVo;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 로그인 처리 매니저<br>
 * 1. 로그인 서버에서 받은 토큰으로 회원정보, 학원정보, 메뉴를 불러와 저장한 후 홈으로 이동
 * 2. 로그인 페이지, 웹 팝업 화면 호출
 */
public class LoginManager {

    private static final String TAG = "LoginManager";

    // 웹 팝업이 닫히면 호출한 웹 화면을 새로고침 하는 요청코드 (AtvWebPlatform)
    private static final int REQUEST_WEB_POPUP = 9993;

    private static LoginManager instance;

    private Context context;

    // 홈 화면으로 넘겨줄 실행 Intent (푸시 ACTION_NOTIFY 등)
    private Intent launchIntent;

    private int appNumber = -1;
    private int schoolId = -1;

    public LoginManager(Context context) {
        this.context = context;
    }

    /**
     * 화면(Context) 에 묶인 공용 인스턴스를 반환한다.
     */
    public static LoginManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new LoginManager(context);
        }
        return instance;
    }

    /**
     * 실행 Intent 를 가지고 홈 화면으로 넘겨주는 인스턴스를 반환한다.
     */
    public static LoginManager withIntent(Context context, Intent intent) {
        LoginManager manager = new LoginManager(context);
        manager.launchIntent = intent;
        return manager;
    }

    /**
     * 로그인 페이지로 이동한다.
     *
     * @param finishCurrent 현재 화면 종료여부
     */
    public void goLogin(boolean finishCurrent) {
        Intent intent = new Intent();
        intent.setClass(context, AtvWebPlatform.class);
        intent.setAction("INTETN_ACTION_LOGIN");
        startScreen(intent);

        if (finishCurrent && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * 전체화면 웹 팝업을 연다.
     */
    public void openPopup(String url) {
        openFullPopup(url, false);
    }

    /**
     * 웹 팝업을 연다.
     *
     * @param isPopup true 이면 팝업 다이얼로그, false 이면 전체화면
     */
    public void openFullPopup(String url, boolean isPopup) {
        Intent intent = new Intent();
        intent.setClass(context, isPopup ? AtvWebPopupDialog.class : AtvWebViewFullPopup.class);
        intent.putExtra("BUNDLE_KEY_URL", url);
        startForResult(intent);
    }

    /**
     * 본인인증 (NiceAuth) 팝업을 연다.
     */
    public void openNiceAuthPopup(String url, String title) {
        Intent intent = new Intent();
        intent.setClass(context, AtvWebViewNiceAuthPopup.class);
        intent.putExtra("BUNDLE_KEY_URL", url);
        intent.putExtra("BUNDLE_KEY_TITLE", title);
        startForResult(intent);
    }

    /**
     * 토큰으로 로그인한다.
     * 토큰 저장 -> 회원정보(getUserDataByKey) -> 메뉴(GetTongMenuList) -> 로그인 이력(LoginLog) -> 홈 이동
     *
     * @param accessToken  access token
     * @param refreshToken refresh token
     * @param callback     onEvent(String 메시지, Boolean 종료여부)
     */
    public void verifyToken(String accessToken, String refreshToken, final EventCallback callback) {
        // 토큰은 header.payload.signature 형식
        if (StringDateUtils.isEmpty(accessToken) || accessToken.split("\\.").length < 3) {
            fail(callback, "로그인 정보가 올바르지 않습니다.");
            return;
        }

        // 1. 토큰 저장
        JSONObject tokenInfo = new JSONObject();
        JsonUtil.putValue(tokenInfo, "accessToken", accessToken);
        JsonUtil.putValue(tokenInfo, "refreshToken", refreshToken);
        UserPreferences.getInstance().setLoginTokenInfo(context, tokenInfo);

        // 2. 토큰의 회원정보 (기본 로그인 정보) 저장
        JwtUtil.getInstance().saveJwtUserInfo(context, accessToken, refreshToken);

        JSONObject loginInfo = UserPreferences.getInstance().getDefaultLoginInfo(context);
        String userId = JsonUtil.getStringOrDefault(loginInfo, "userId", "");
        int userKey = JsonUtil.getIntOrDefault(loginInfo, "appKey", -1);
        if (StringDateUtils.isEmpty(userId) || userKey <= 0) {
            fail(callback, "통통통 회원 정보가 없습니다.");
            return;
        }

        UserInfoVo userInfoVo = new UserInfoVo();
        UserInfoVo.UserInfoItem item = new UserInfoVo.UserInfoItem();
        item.userId = userId;
        item.userKey = userKey;
        userInfoVo.userInfoList.add(item);
        UserPreferences.getInstance().setInternalUserInfoVo(context, userInfoVo.toJson());

        // 3. 회원정보, 학원정보 조회
        HttpRequestClient client = ApiRequestFactory.getInstance(context).getUserData(userInfoVo.toJson());
        client.enqueueForm(new ResponseCallback(context, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                JSONObject userData = JsonUtil.getObjectAt(JsonUtil.getArray(json, "userData"), 0);
                if (code <= 0 || userData == null) {
                    fail(callback, message);
                    return;
                }

                String userID = JsonUtil.getStringOrDefault(userData, "userID", "");
                appNumber = JsonUtil.getIntOrDefault(userData, "u_appNumber", -1);
                JSONObject userObject = JsonUtil.getObjectAt(JsonUtil.getArray(userData, "entityUser"), 0);
                if (appNumber <= 0 || StringDateUtils.isEmptyJsonObject(userObject)) {
                    fail(callback, message);
                    return;
                }

                JSONArray schoolArray = JsonUtil.getArray(userData, "entitySchool");
                JSONObject schoolObject = JsonUtil.getObjectAt(schoolArray, 0);
                if (schoolObject == null) {
                    fail(callback, "학원 정보가 없습니다.");
                    return;
                }
                JsonUtil.putValue(schoolObject, "u_userID", userID);
                JsonUtil.putValue(schoolObject, "u_appNumber", appNumber);

                UserPreferences userPreferences = UserPreferences.getInstance();
                userPreferences.setUserInfo(context, userObject);
                // cd_notiTypeID 가 없거나 1 이면 푸시 수신
                userPreferences.setPushState(context, JsonUtil.getIntOrDefault(schoolObject, "cd_notiTypeID", 1) == 1);
                userPreferences.setSchoolList(context, schoolArray);
                userPreferences.setSchoolInfo(context, schoolObject);
                schoolId = JsonUtil.getIntOrDefault(schoolObject, "s_schoolID", -1);

                loadMenu(callback);
            }

            @Override
            protected void onError(Call call, String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * 4. 회원별 메뉴 조회 (첫 항목은 홈 정보)
     */
    private void loadMenu(final EventCallback callback) {
        HttpRequestClient client = ApiRequestFactory.getInstance(context).getTongMenuList(appNumber, schoolId);
        client.enqueueForm(new ResponseCallback(context, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                if (code <= 0) {
                    fail(callback, message);
                    return;
                }

                JSONArray menuArray = JsonUtil.getArray(json, "entity");
                JSONObject homeInfo = JsonUtil.getObjectAt(menuArray, 0);

                UserPreferences userPreferences = UserPreferences.getInstance();
                userPreferences.setLnbHomeInfo(context, homeInfo);
                // 홈 URL
                TongProApplication.homeUrl = JsonUtil.getStringOrDefault(homeInfo, "moveUrl", "");

                menuArray = JsonUtil.removeAt(menuArray, 0);
                userPreferences.setTotalMenuList(context, menuArray);

                sendLoginLog(callback);
            }

            @Override
            protected void onError(Call call, String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * 5. 로그인 이력 저장 후 휴면 계정이면 휴면해제, 아니면 홈으로 이동
     */
    private void sendLoginLog(final EventCallback callback) {
        HttpRequestClient client = ApiRequestFactory.getInstance(context).sendLoginLog(appNumber);
        client.enqueueForm(new ResponseCallback(context, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                if (code <= 0) {
                    fail(callback, message);
                    return;
                }

                UserPreferences userPreferences = UserPreferences.getInstance();
                userPreferences.setLogin(context, true);
                userPreferences.setAutoLogin(context, true);

                // 푸시 기기 등록
                new FingerPushHelper().registerDevice(context, String.valueOf(appNumber));

                String u_userID = JsonUtil.getStringOrDefault(userPreferences.getUserInfo(context), "u_userID", "");
                JSONObject userLog = JsonUtil.getObjectAt(JsonUtil.getArray(json, "entityUserLog"), 0);
                int u_isSleep = JsonUtil.getInt(userLog, "u_isSleep"); // 1: 휴면계정

                Intent intent = new Intent();
                if (u_isSleep == 1) {
                    userPreferences.setBooleanPref(context, u_userID, true); // 아이디별 휴면 해제 경고창 처리
                    intent.setClass(context, AtvWebWakeUp.class);
                    intent.putExtra("BUNDLE_KEY_URL", JsonUtil.getString(userLog, "reactivateUserURL"));
                    intent.putExtra("BUNDLE_KEY_TITLE", "휴면해제");
                } else {
                    userPreferences.setBooleanPref(context, u_userID, false);
                    intent.setClass(context, AtvWebHome.class);
                    // 푸시 등으로 실행된 경우 action 과 extra 를 홈으로 넘긴다
                    if (launchIntent != null) {
                        intent.setAction(launchIntent.getAction());
                        if (launchIntent.getExtras() != null) {
                            intent.putExtras(launchIntent.getExtras());
                        }
                    }
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);

                Logger.logErrorDetail(TAG, "login complete : " + intent.getComponent());
                callback.onEvent(message, true);

                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }

            @Override
            protected void onError(Call call, String message) {
                fail(callback, message);
            }
        });
    }

    /**
     * 실패 메시지를 보여주고 콜백에 전달한다.
     */
    private void fail(EventCallback callback, String message) {
        Logger.logErrorDetail(TAG, "login fail : " + message);
        if (StringDateUtils.isEmpty(message)) {
            message = "로그인에 실패하였습니다.\n다시 시도해 주세요.";
        }
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            AlertUtil alertUtil = new AlertUtil();
            // 로그인 페이지가 아닌 곳(인트로 등)에서 실패하면 확인 후 로그인 페이지로 이동
            if (!(context instanceof AtvWebPlatform)) {
                alertUtil.setClickListener(new AlertUtil.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TongProApplication.removeSessionData(context);
                        goLogin(true);
                    }
                });
            }
            alertUtil.showConfirm(context, message);
        }
        callback.onEvent(message, true);
    }

    private void startScreen(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void startForResult(Intent intent) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_WEB_POPUP);
        } else {
            startScreen(intent);
        }
    }
}
