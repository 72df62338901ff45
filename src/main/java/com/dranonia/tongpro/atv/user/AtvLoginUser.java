/*
 * Login screen that sends the typed ID and password to the server and, on success, runs three
 * requests in a row. The login step stores user, school and push settings in UserPreferences,
 * loadMenuList stores the home entry and menu permissions, and loadUserLog chooses between the
 * home screen and the wake-up web screen for a dormant account. Each step starts the next from its
 * success callback and reads the appNumber and schoolId fields the step before it set. The view
 * fields are assigned in onInitContent and must be set before onLoadData attaches the click
 * listeners.
 */
package com.dranonia.tongpro.atv.user;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.atv.web.AtvWebWakeUp;
import com.dranonia.tongpro.fcm.FingerPushHelper;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User 로그인 액티비티
 */
public class AtvLoginUser extends BaseActivity {
    private EditText		idInput;
    private EditText		pwInput;
    private Button			loginButton;            // 로그인 버튼

    private TextView 		findIdText;             // 아이디 찾기
    private TextView		findPwdText;            // 비밀번호 찾기
    private Button			guestButton;            // 게스트 로그인 버튼

    /**
     * True between a first back press and either a second press or the reset task firing 2000 ms
     * later.
     */
    private boolean exitPending = false;
    /**
     * Created on the first back press and then reused, so later presses show the same toast and
     * the exit path can cancel it.
     */
    private Toast exitToast = null;

    private Handler exitHandler = new Handler();
    /**
     * Posted with a 2000 ms delay; once it runs, the next back press counts as a first press
     * again.
     */
    private Runnable exitResetTask = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    private TongProApplication tongProApp;

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_login_user);
    }

    @Override
    protected void onLoadData() {
        // 로그인 버튼 클릭
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are sent as typed, including empty strings; nothing is checked here
                // before the request.
                String userID = idInput.getText().toString();
                String userPW = pwInput.getText().toString();
                login(userID, userPW);
            }
        });

        // id - 아이디 찾기
        findIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title also picks the mode: openFindAccount compares it to choose type 0 or
                // 1, so this string must match the one there.
                openFindAccount("아이디 찾기");
            }
        });
        // pwd - 비밀번호 찾기
        findPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFindAccount("비밀번호 찾기");
            }
        });

        // 게스트 로그인
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onInitContent() {
        idInput = findViewById(R.id.txt_login_id);
        pwInput = findViewById(R.id.txt_login_pw);
        loginButton = findViewById(R.id.btn_login);
        findIdText = findViewById(R.id.txt_find_id);
        findPwdText =  findViewById(R.id.txt_find_pwd);
        guestButton =  findViewById(R.id.btn_guest_login);
    }

    @Override
    protected void onInitListeners() {
        setTitleText("로그인");
        leftButton.setVisibility(View.GONE);
        tongProApp = new TongProApplication( );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results from the find ID/password screen (request code 1011) are only logged; nothing on
        // this screen changes.
        Logger.logIntent(intent);
        Logger.logDebug("requestCode = " + requestCode);
        Logger.logDebug("resultCode = " + resultCode);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=0 sets exitPending and schedules the reset for t=2000 ms; a press
        // at t=1500 takes this branch and finishes, while a press at t=2500 finds the flag cleared
        // and starts over.
        if (exitPending) {
            if (exitToast != null) {
                exitToast.cancel();
            }
            // The pending reset is removed so no callback stays queued on the handler after
            // finish.
            exitHandler.removeCallbacks(exitResetTask);
            exitPending = false;

            finish();
        } else {
            exitPending = true;
            // Any earlier reset is removed first, so the 2000 ms window always counts from this
            // press.
            exitHandler.removeCallbacks(exitResetTask);
            exitHandler.postDelayed(exitResetTask, 2000);

            if(exitToast == null) {
                exitToast = Toast.makeText(this, getString(R.string.txt_guide_app_finish), Toast.LENGTH_SHORT);
            }
            exitToast.show();
        }
    }

    // [CASE 1] 사용자 로그인
    private void login(String userID, String userPW) {
        // 로그인 버튼 클릭 시 로딩창 띄우기
        tongProApp.showCommonDialog(AtvLoginUser.this, true);

        // This is the first step of a chain: login, then loadMenuList, then loadUserLog.
        // The loading dialog stays open across the whole chain. It closes at the last step or on
        // any branch that stops early.
        HttpRequestClient client = ApiRequestFactory.getInstance(this).loginUser(userID, userPW);
        client.enqueueForm(new ResponseCallback(this, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                // A positive code means the server accepted the login; zero or negative shows the
                // server message and ends the chain with the dialog closed.
                if (code > 0) {

                    // Read from the top-level response, not from the user object; it is -1 when
                    // missing, so a missing or non-positive number is handled like a failed login.
                    final int appNumber = JsonUtil.getIntOrDefault(json, "u_appNumber", -1);
                    if ( appNumber > 0 ) {
                            JSONArray userArray = JsonUtil.getArray(json, "entityUser"); 	// entity 객체 정보를 JSONObject > JSONArray 로 변환
                            JSONObject userObject = JsonUtil.getObjectAt(userArray, 0); 		// 사용자 기본 정보

                            // Without Google Play services the chain stops here with only the
                            // dialog closed: no push registration, no preferences written and no
                            // message shown.
                            if (!DeviceUtils.checkPlayServices(AtvLoginUser.this)) {
                                tongProApp.dismissDialog();
                                return;
                            }

                            FingerPushHelper fingerHelper = new FingerPushHelper( );
                            // Push registration uses the top-level appNumber and runs before the
                            // user object is checked, and auto-login is switched on right after.
                            // Both have therefore already happened even when the empty-user branch
                            // below stops the chain.
                            fingerHelper.registerDevice( AtvLoginUser.this, String.valueOf( appNumber )  );

                            Logger.logDebug("AtvUserLogin(FINGER_GCM) -> setDevice("  + String.valueOf( appNumber )+ ")");

                            UserPreferences userPreferences = UserPreferences.getInstance();
                            userPreferences.setAutoLogin(AtvLoginUser.this, true);
                            if (StringDateUtils.isEmptyJsonObject(userObject)) {
                                tongProApp.dismissDialog();
                                new AlertUtil().showConfirm(AtvLoginUser.this, message);
                                return;
                            }

                            userPreferences.setUserInfo(AtvLoginUser.this, userObject);
                            // This field is what loadMenuList and loadUserLog send to the server. It
                            // is -1 if the user object has no u_appNumber.
                            AtvLoginUser.this.appNumber = JsonUtil.getIntOrDefault(userObject, "u_appNumber", -1);

                            JSONArray schoolArray = JsonUtil.getArray(json, "entitySchool"); 			// 사용자 학교 정보

                            // At least one school is needed to go on. The first entry becomes the
                            // current school, and the whole array is kept as the list.
                            if (schoolArray != null && schoolArray.length() > 0) {
                                JSONObject schoolInfo = JsonUtil.getObjectAt(schoolArray, 0); 		// 처음 학교정보 등록
                                // A missing cd_notiTypeID defaults to 1, so push stays on unless
                                // the value is present and not 1; for example, 2 turns it off.
                                boolean pushState = (JsonUtil.getIntOrDefault(schoolInfo, "cd_notiTypeID", 1) == 1);
                                if (pushState) {
                                    userPreferences.setPushState(AtvLoginUser.this, true);
                                } else {
                                    userPreferences.setPushState(AtvLoginUser.this, false);
                                }
                                userPreferences.setSchoolList(AtvLoginUser.this, schoolArray); 		// 학교 정보 목록
                                userPreferences.setSchoolInfo(AtvLoginUser.this, schoolInfo); 		// 학교 기본 정보 (목록의 첫 항목)
                                // schoolId must be set before loadMenuList runs, because loadMenuList
                                // sends it with the menu request.
                                schoolId = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1); // 학교에 등록이 안 되어 있을 경우: -1
                                loadMenuList();
                                return;
                            } else {
                                // An empty or missing school array ends the chain with a fixed
                                // message instead of the server's.
                                tongProApp.dismissDialog();
                                new AlertUtil().showConfirm(AtvLoginUser.this, "학원 정보가 없습니다.");
                                return;
                            }
                    }else{
                            tongProApp.dismissDialog();
                            new AlertUtil().showConfirm(AtvLoginUser.this, message);
                            return;
                        }

                } else {
                    tongProApp.dismissDialog();
                    new AlertUtil().showConfirm(AtvLoginUser.this, message);
                    return;
                }
            }

            // error 시, 로딩창 닫기
            @Override
            protected void onError(Call call, String message) {
                // On error only the dialog is closed here; the message is not shown, unlike the
                // error path of loadUserLog.
                tongProApp.dismissDialog();
            }

        });
    }
    // [CASE 2] 사용자 로그인 시, 메뉴 리스트 가져오기
    private void loadMenuList() {

        // Uses the appNumber and schoolId fields set during login; schoolId is -1 when the first
        // school has no s_schoolID.
        HttpRequestClient client = ApiRequestFactory.getInstance(this).getTongMenuList(appNumber, schoolId);
        client.enqueueForm(new ResponseCallback(this, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                if (code > 0) {
                    JSONArray userArray = JsonUtil.getArray(json, "entity"); 		// entity 객체 정보를 JSONObject > JSONArray 로 변환
                    // The first entry of the menu response is taken as the home entry, not as a
                    // menu item.
                    JSONObject moveUrlObject = JsonUtil.getObjectAt(userArray, 0);

                    UserPreferences userPreferences = UserPreferences.getInstance();
                    userPreferences.setLnbHomeInfo(AtvLoginUser.this, moveUrlObject);
                    // The moveUrl value of the first entry is what gets stored as the home URL.
                    TongProApplication.homeUrl = JsonUtil.getString(moveUrlObject, "moveUrl");

                    // The remaining entries, without the home entry, are stored as the member's
                    // menu permissions.
                    JSONArray menuArray = JsonUtil.removeAt(userArray, 0);          // 첫 번째 항목 제외
                    userPreferences.setTotalMenuList(AtvLoginUser.this, menuArray); // 회원별 메뉴 권한 정보

                    // The loading dialog stays open here; loadUserLog closes it.
                    loadUserLog(appNumber);
                } else {
                    tongProApp.dismissDialog();
                    new AlertUtil().showConfirm(AtvLoginUser.this, message);
                }
            }

            // error 시, 로딩창 닫기
            @Override
            protected void onError(Call call, String message) {
                tongProApp.dismissDialog();
            }

        });

    }
    // [CASE 3] 사용자 이용하고 있는 페이지 가져오기
    private void loadUserLog(int u_appNumber) {
        HttpRequestClient client = ApiRequestFactory.getInstance(this).sendLoginLog(u_appNumber);
        client.enqueueForm(new ResponseCallback(this, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                // 로그인 처리 데이터 보여주기 끝남
                tongProApp.dismissDialog();

                // The dialog was already closed above for every result. When the code is not
                // positive nothing else happens, and the user stays on the login screen with no
                // message.
                if(code > 0) {

                    UserPreferences userPreferences = UserPreferences.getInstance();

                    // The stored user ID is the key of a per-user boolean preference that records
                    // whether the dormant-account warning applies; it is an empty string when the
                    // stored user info has no u_userID.
                    String u_userID = JsonUtil.getStringOrDefault(userPreferences.getUserInfo(AtvLoginUser.this), "u_userID", "");

                    JSONArray arrayUserLog = JsonUtil.getArray(json, "entityUserLog");
                    JSONObject jUserLog = JsonUtil.getObjectAt(arrayUserLog, 0);
                    // Read before the emptiness check below; its value only matters when the log
                    // object is not empty.
                    int u_isSleep = JsonUtil.getInt(jUserLog, "u_isSleep"); 	// 수면상태 여부 0: 수면상태 아님, 1: 수면상태
                    String mReactivateUserURL = JsonUtil.getString(jUserLog, "reactivateUserURL"); // 휴면해제 URL

                    // USER LOG 정보가 없는 경우, 휴면해제화면을 보여주지 않는다.
                    if (StringDateUtils.isEmptyJsonObject(jUserLog)) {
                        userPreferences.setBooleanPref(AtvLoginUser.this, u_userID, false); // 아이디별 휴면 해제 경고창 처리
                        openHome(true);
                    } else {
                        // Only the value 1 leads to the wake-up screen; any other value goes to
                        // the home screen.
                        if (u_isSleep == 1) {
                            // 1. 수면계정인 경우
                            userPreferences.setBooleanPref(AtvLoginUser.this, u_userID, true); // 아이디별 휴면 해제 경고창 처리
                            Intent intent = new Intent(AtvLoginUser.this, AtvWebWakeUp.class);
                            intent.putExtra("BUNDLE_KEY_URL", mReactivateUserURL);
                            intent.putExtra("BUNDLE_KEY_TITLE", "휴면해제");
                            startActivity(intent);
                            // The login screen is finished, so going back from the wake-up screen
                            // does not return here.
                            finish();
                        } else {
                            // 2. 수면계정이 아닌경우
                            userPreferences.setBooleanPref(AtvLoginUser.this, u_userID, false); // 아이디별 휴면 해제 경고창 처리
                            openHome(true);
                        }
                    }

                }
            }

            // error 시, 메시지 보여주기
            @Override
            protected void onError(Call call, String message) {
                // Unlike the earlier steps, an error here shows the message as a short toast
                // before closing the dialog.
                AlertUtil.showShortToast(AtvLoginUser.this, message);
                tongProApp.dismissDialog();
            }
        });

    }

    /**
     * 사용자 계정찾기 화면으로 이동
     * @param title - 아이디 찾기 / 비밀번호 찾기
     */
    private void openFindAccount(String title) {
        Intent intent = new Intent();
        intent.setClass(this, AtvFindIdPwd.class);
        intent.putExtra("BUNDLE_KEY_TITLE", title);

        // Exact match on the title: "아이디 찾기" gives type 0, and any other title, including "비밀번호
        // 찾기", gives type 1.
        int type = (title.equals("아이디 찾기")) ? 0 : 1;
        intent.putExtra("BUNDLE_KEY_TYPE", type);
        // Request code 1011; onActivityResult above only logs the result.
        startActivityForResult(intent, 1011);
    }
}
