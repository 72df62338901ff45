package com.dranonia.tongpro.atv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.atv.community.AtvDetail;
import com.dranonia.tongpro.atv.community.AtvList;
import com.dranonia.tongpro.atv.community.AtvSelectClassUser;
import com.dranonia.tongpro.atv.community.AtvWrite;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.atv.user.AtvLoginUser;
import com.dranonia.tongpro.atv.web.AtvWebCommon;
import com.dranonia.tongpro.platform.web.AtvWebPlatform;
import com.dranonia.tongpro.util.AlertAtvCommon;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.ViewInflater;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.UserPreferences;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 액티비티를 상속받아 기본적인 틀을 가진 액티비티을 제공한다.
 */
public abstract class BaseActivity extends AppCompatActivity {

    // 모든 컨텐츠가 들어갈 컨테이너
    protected FrameLayout contentContainer;
    // 좌측버튼과 타이틀이 있는 상단 바
    protected View topBar;
    protected TextView titleText;
    protected ImageButton leftButton;
    // 우측에 들어가는 버튼들
    // 알람 메시지용 버튼
    protected RelativeLayout alarmButton;
    protected ImageView newAlarmIcon;
    protected ImageButton rightButton;
    protected TextView topRightText;
    // 다른 학교 정보에 대한 아이콘
    protected ImageView otherSchoolIcon;
    // 하단 floating 메뉴 관련 뷰
    private View floatingDimView;
    protected ImageButton customFloatingButton;
    // floatingMenuWrap의 펼치기 버튼
    protected net.i2p.android.ext.floatingactionbutton.AddFloatingActionButton expandMenuButton;


    // 응용프로그램 클래스
    protected TongProApplication app;
    // 화면의 픽셀 크기 저장
    protected int[] screenSize;
    // 유저 정보와 학교 정보 저장
    protected JSONObject userInfo;
    protected JSONObject schoolInfo;
    // 학교 리스트 저장
    protected JSONArray schoolList;

    private boolean backToHome = false;

    // 앱번호 & 유저번호 저장
    protected int appNumber = -1;
    protected String userNumber = "-1";
    // 유저권한 저장 (기본값 20)
    protected int userType = 20;
    // 학교 정보 저장
    protected String schoolName = "error";
    protected int schoolId = -1;
    protected String schoolCode = "";
    protected int schoolFeeType = 0;

    // 현재 회원이 GuestUser인지 여부
    protected boolean isGuest = false;

    /**
     * 최상위 액티비티의 클래스명을 조회한다
     */
    private String getTopActivityName() {
    	ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	// getRunningTasks(1) asks for at most one entry, the front task, and get(0) assumes the
    	// list is not empty.
    	List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
    	ActivityManager.RunningTaskInfo toptaskinfo = task.get(0);
    	String topActivity = toptaskinfo.topActivity.getClassName().toString();
    	Logger.logDebug("topAtv: 최상위 Class = "+ topActivity);
        return topActivity;
    }

	/**
	 * 커스텀 Floating Menu를 초기화한다
	 */
	private void initFloatingMenu() {
		floatingDimView = findViewById(R.id.floating_dim_view);
		customFloatingButton = findViewById(R.id.btn_custom_floating);
		FloatingActionsMenu floatingMenuWrap = findViewById(R.id.floatingMenuWrap);
		expandMenuButton = floatingMenuWrap.findViewById(R.id.fab_expand_menu_button);

		expandMenuButton.setVisibility(View.GONE);
		customFloatingButton.setVisibility(View.GONE);
	}

	/**
	 * 사용자 정보와 학교 정보를 불러온다
	 */
	protected void loadUserData() {
		// GuestUser 여부 Flag 초기화
		this.isGuest = false;
		// 유저정보
		userInfo = UserPreferences.getInstance().getUserInfo(getContext2());
		appNumber = JsonUtil.getIntOrDefault(userInfo, "u_appNumber", -1);

		// 학교 정보
        schoolInfo = UserPreferences.getInstance().getSchoolInfo(getContext2());
        // The user number is read from the school info, not from userInfo, so it follows the
        // school currently selected.
        userNumber = JsonUtil.getStringOrDefault(schoolInfo, "u_userNumber", "-1");
        schoolName = JsonUtil.getStringOrDefault(schoolInfo, "s_schoolName", "통통통");
        schoolId = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);
        schoolCode = JsonUtil.getStringOrDefault(schoolInfo, "s_schoolCode", "");
        // Defaults to -1 when the key is absent, although the field's own initial value is 20;
        // after loading, a missing type therefore reads -1, not 20.
        userType = JsonUtil.getIntOrDefault(schoolInfo, "cd_userTypeID", -1);
        schoolFeeType = JsonUtil.getIntOrDefault(schoolInfo, "schoolFeeType", 0);

        // 학교 리스트 정보
        schoolList = UserPreferences.getInstance().getSchoolList(getContext2());

        // Dumps the full user, school and school list JSON to the debug log on every load.
        Logger.logDebug("\n로그인 유저 정보 =>\n"+userInfo+"\n로그인 학원 정보 =>\n" + schoolInfo + "\n로그인 학원리스트 정보 =>\n" + schoolList + "\n");
	}
    /**
     * View 초기화
     */
    protected abstract void onInitViews();
    
    /**
     * 컨텐츠 뷰를 추가함
     * 
     * @param resourceId 뷰의 레이아웃 리소스 ID
     */
    protected void addCenterView(int resourceId) {
    	// Ids of zero or below add nothing, and a failed inflate is skipped; the container is left
    	// unchanged in both cases.
    	if (resourceId > 0) {
	        View childView = ViewInflater.inflateView(this, resourceId, null);
	        if (childView != null) {
	        	FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams(
	            		FrameLayout.LayoutParams.MATCH_PARENT,
	            		FrameLayout.LayoutParams.MATCH_PARENT);
	            contentContainer.addView(childView, prms);
	        }
    	}
    }

    /**
	 * back 버튼 출력
	 */
    protected void setupBackButton() {
        leftButton.setImageResource(R.drawable.s_topbtn_back);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the soft keyboard first so it does not stay on screen over the previous
                // activity.
                MiscUtils.toggleKeyboard(getCurrentFocus(), true);
                onBackPressed();
            }
        });
        leftButton.setVisibility(View.VISIBLE);
    }

	/**
	 *  메뉴 버튼 출력
	 */
	protected void showMenuButton() {
		// 리스너는 여기서 설정하지 않음
        rightButton.setImageResource(R.drawable.s_topbtn_menu);
        rightButton.setVisibility(View.VISIBLE);
	}

	protected void showRefreshButton() {
        rightButton.setImageResource(R.drawable.s_topbtn_refeesh);
        rightButton.setVisibility(View.VISIBLE);
	}

    /**
     * 알림 창 출력
     * @param pTitle 타이틀
     * @param pJson 표시할 항목
     * @param pIdx 선택된 인덱스
     * @param pCode 요청 코드
     */
    protected void showAlertDialog(String pTitle, JSONArray pJson, int pIdx, int pCode){
        Intent intent	= new Intent();
        intent.setClass(this, AlertAtvCommon.class);
        intent.putExtra("BUNDLE_KEY_TITLE", pTitle);
        intent.putExtra("BUNDLE_KEY_INDEX", pIdx);
        // String.valueOf turns a null array into the text "null" rather than failing, so the
        // receiving screen must accept that.
        intent.putExtra("BUNDLE_KEY_JSON", String.valueOf(pJson));
        startActivityForResult(intent, pCode);
    }

    /**
     * 게스트 계정이 접속한경우 막기 위함
     * 
     * @param showMsg 메시지 출력 여부
     * @return isGuest Guest 계정인지 여부
     */
    protected boolean isGuestBlocked(boolean showMsg) {
    	if (isGuest && showMsg) {
			AlertUtil util = new AlertUtil();
			util.showConfirm(getContext2(), "게스트 계정은 사용할 수 없는 기능입니다.");
    	}
    	return isGuest;
    }
    
    /**
     * 서버에서 데이터 가져옴
     */
    protected abstract void onLoadData();

    /**
     * 컨텐츠 구성
     */
    protected abstract void onInitContent();
    /**
     * 리스너 설정
     */
    protected abstract void onInitListeners();

    /**
     * true면 저장된 로그인 정보를 불러와 화면을 구성하고,
     * false면 메시지를 출력한 후 종료한다.
     */
    protected boolean shouldLoadData() {
    	return true;
    }

    /**
     * 세션 정보를 먼저 삭제한 후 로그인 화면으로 이동
     */
    protected void clearSessionAndLogin(){
        TongProApplication.removeSessionData(getContext2());
        startActivity(new Intent(getContext2(), AtvLoginUser.class));
        finish();
    }

    /**
     * 에러 메시지 보여주고 종료
     */
    protected void showRetryAndExit() {
		AlertUtil.showShortToast(this, "다시 시도해 주세요.");
		finish();
    }
    
    /**
     * 1. View 생성
     * 2. 유저 정보 초기화
     * 3. 컨텐츠 구성 및 리스너 설정
     * 4. 서버로부터 데이터 가져옴
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that override setContentView receive this call and can swap in their own base
        // layout; the same view ids must exist in it.
        setContentView(R.layout.atv_base);
    	
        app = (TongProApplication) getApplication();
        
        topBar = findViewById(R.id.baseTop);

        titleText = findViewById(R.id.txt_top_title);
        leftButton = findViewById(R.id.btn_top_left);
        alarmButton = findViewById(R.id.btn_top_right_my_alrim);
        newAlarmIcon = findViewById(R.id.icon_new_alrim);
        rightButton = findViewById(R.id.btn_top_right_img);
        topRightText = findViewById(R.id.btn_top_right_txt);
        otherSchoolIcon = findViewById(R.id.icon_other_school);

        contentContainer = findViewById(R.id.base_content_view);
        // Called for its debug log only.
        getTopActivityName();

        //사용안할 floating 버튼 초기화
		initFloatingMenu();

        initTopSettings();

        // 유저 정보 동기화
        UserInfoReporter.getInstance().syncUserInfo(BaseActivity.this);

        // back 버튼
        setupBackButton();
        // View 초기화
        onInitViews();

        // 구성을 위한 정보 가져옴 (로그인 정보 등)
        if (shouldLoadData()) {
            loadUserData();
            // 컨텐츠 구성
            onInitContent();
            // 클릭 시 이벤트 등 리스너 설정
            onInitListeners();
            // 서버로부터 데이터 가져옴
            onLoadData();
        }else{
            showRetryAndExit();
        }
    }

    /**
     * 타이틀 텍스트 초기화 및 버튼 숨김
     */
    private void initTopSettings() {
        titleText.setText("");
        alarmButton.setVisibility(View.GONE);
        newAlarmIcon.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        topRightText.setVisibility(View.GONE);
        otherSchoolIcon.setVisibility(View.GONE);
        // floatingDimView must already be set by initFloatingMenu, which onCreate calls first.
        floatingDimView.setVisibility(View.GONE);
    }

    protected Context getContext2() {
    	return this;
    }

    protected Context getContext() { return this; }

    protected Context getActivityContext() { return this; }

    protected Activity getActivity() { return this; }

    /**
     * 현재 화면(Activity)의 크기를 저장한다.
     */
    protected void saveScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)(this.getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(dm);
        screenSize = new int[2];
        screenSize[0] = dm.widthPixels;
        screenSize[1] = dm.heightPixels;
    }

    /**
     * Title String 값만 꺼내오기 위함
     */
    protected String readTitle(){
        return titleText.getText().toString();
    }

	/**
	 * Type 4 is titled "알림장" and type 1 "앨범"; any other value, such as 41 from the drawer, is
	 * titled "과제". Every branch opens AtvList, and the type is passed on unchanged.
	 */
	protected void openListActivity(int noticeType, boolean shouldFinish) {
		Intent intent = new Intent();

		/* list화면 오픈
		 * 1 : 앨범
		 * 4 : 알림장
		 * 그 외 : 과제
		 */
		String title = "";
		// NEW_TASK with CLEAR_TOP means an AtvList already in the stack is brought forward and the
		// activities above it are removed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (noticeType == 4) {
			intent.setClass(getContext2(), AtvList.class);
			title = "알림장";
		} else if (noticeType == 1){
			intent.setClass(this, AtvList.class);
			title = "앨범";
		}else{
			intent.setClass(this, AtvList.class);
			title = "과제";
		}

		intent.putExtra("BUNDLE_KEY_TITLE", title);
		intent.putExtra("BUNDLE_KEY_TYPE", noticeType);

		startActivity(intent);
		if (shouldFinish) {
			finish();
		}
	}

	protected void openSettings() {
		Intent intent = new Intent();
        intent.setAction("INTENT_ACTION_SETTING");
		intent.setClass(getContext2(), AtvWebPlatform.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Same as openDetailForResult with shouldFinish false; the result still arrives under request
	 * code 1008.
	 */
	protected void openDetail(int contentType, JSONObject contentInfo) {
		openDetailForResult(contentType, contentInfo, false);
	}

	protected void openDetailForResult(int contentType, JSONObject contentInfo, boolean shouldFinish) {
        String title = "";
        Intent intent = new Intent();
        intent.setClass(getContext2(), AtvDetail.class);

		switch (contentType) {
			case 1:
				title = "앨범";
				break;
			case 4:
				title = "알림장";
				break;
			default:
				title = "과제";
				break;
		}

		intent.putExtra("BUNDLE_KEY_TITLE", title);
		intent.putExtra("BUNDLE_KEY_USER_TYPE", userType);
		intent.putExtra("BUNDLE_KEY_SCHOOL_ID", schoolId);
		// contentInfo must not be null, because toString is called on it here.
		intent.putExtra("BUNDLE_KEY_JSON", contentInfo.toString());
		intent.putExtra("BUNDLE_KEY_TYPE", contentType);

		// The caller receives this result in onActivityResult as request code 1008. Finishing
		// right afterwards drops that result.
		startActivityForResult(intent, 1008);

		if (shouldFinish) {
			finish();
		}

	}

	 protected void openHome(boolean shouldFinish) {
        Intent intent = new Intent();
        intent.setClass(getContext2(), AtvWebHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        if (shouldFinish) {
        	finish();
        }
	}

	protected void openLogin(boolean shouldFinish) {
		Intent intent = new Intent();
		intent.setClass(getContext2(), AtvLoginUser.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		if(shouldFinish){
			finish();
		}
	}

    /**
     * 일반적인 외부 링크 호출
     *
     * @param title 타이틀
     * @param url 호출 할 url
     */
	public void openWeb(String title, String url) {
		openWebWithHomeOption(title, url, false);
	}

    /**
     * 일반적인 외부 링크 호출 (홈 이동 옵션 추가됨)
     *
     * @param title 타이틀
     * @param url 호출 할 url
     */
    public void openWebWithHomeOption(String title, String url, boolean shouldBackToHome) {
        // Results come back under the fixed request code 1012, and the side-panel flag is always
        // false here.
        Intent intent = new Intent();
        intent.setClass(getContext2(), AtvWebCommon.class);
        intent.putExtra("BUNDLE_KEY_TITLE", title);
        intent.putExtra("BUNDLE_KEY_URL", url);
        intent.putExtra("BUNDLE_KEY_IS_GOHOME", shouldBackToHome);
        intent.putExtra("BUNDLE_KEY_IS_SHOW_RNB", false);
        startActivityForResult(intent, 1012);
    }

	protected void openMyPage() {
		Intent intent = new Intent();
        // This action string differs from the one the settings and logout screens use;
        // AtvWebPlatform branches on the exact text.
        intent.setAction("INTETN_ACTION_MYPAGE");
		intent.setClass(getContext2(), AtvWebPlatform.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	 protected void openClassSelect(int userTypeCode) {
		// User type code 1 gets request code 1001; every other code gets 1002.
		int requestCode = 1002;

		if (userTypeCode == 1) {
			requestCode = 1001;
		}

		Intent intent = new Intent();
		intent.setClass(getContext2(), AtvSelectClassUser.class);
		intent.putExtra("BUNDLE_KEY_TYPE", userTypeCode);
		startActivityForResult(intent, requestCode);
	}

    /**
     * 새 태스크로 웹 화면을 연다.
     */
    public void openWebCommon(String title, String url, boolean isShowBack, boolean shouldOpenWebInFrame) {
        Intent intent = new Intent();
        intent.setClass(getContext2(), AtvWebCommon.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("BUNDLE_KEY_TITLE", title);
        intent.putExtra("BUNDLE_KEY_URL", url);
        intent.putExtra("BUNDLE_KEY_IS_GOHOME", isShowBack);
        intent.putExtra("BUNDLE_KEY_IS_SHOW_RNB", shouldOpenWebInFrame);
        startActivity(intent);
    }

    /**
     * 결과를 받기 위해 웹 화면을 연다.
     * @param title 타이틀
     * @param url 호출 할 url
     * @param requestCode 요청 코드
     * @param isShowBack 홈 이동 여부
     */
    public void openWebForResult(String title, String url, int requestCode, boolean isShowBack) {
        openWebWithFlags(title, url, requestCode, isShowBack, false);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs the returned intent on every result, whatever the request code.
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logIntent(data);
	}
	
    @Override
	public void onBackPressed() {
		// When the back-to-home flag is set, back opens the home screen and finishes this one
		// instead of returning to the previous screen.
		if (backToHome) {
			openHome(true);
		}else{
			finish();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The result of this check is discarded; it has no effect.
		StringDateUtils.isEmpty(getIntent().getAction());
	}

    /**
     * SINGLE_TOP 플래그로 웹 화면을 열고 결과를 받는다.
     */
	public void openWebWithFlags(String title, String url, int requestCode, boolean isShowBack, boolean shouldOpenWebInFrame) {
        Intent intent = new Intent();
        intent.setClass(getContext2(), AtvWebCommon.class);
        // With SINGLE_TOP only, an AtvWebCommon already on top receives the intent instead of a
        // new copy starting.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("BUNDLE_KEY_TITLE", title);
        intent.putExtra("BUNDLE_KEY_URL", url);
        intent.putExtra("BUNDLE_KEY_IS_GOHOME", isShowBack);
        intent.putExtra("BUNDLE_KEY_IS_SHOW_RNB", shouldOpenWebInFrame);
        startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 홈 이동 옵션을 켠 웹 페이지 호출
	 *
	 * @param title 타이틀
	 * @param url 호출 할 url
	 */
	public void openWebInFrame(String title, String url) {
		// Passes true as isShowBack, which fills BUNDLE_KEY_IS_GOHOME.
		openWebCommon(title, url, true, false);
	}

	 protected void openWrite(int noticeType) {
		Intent intent = new Intent();
		// 글 작성하기, 작성화면으로 이동
		intent.setClass(getContext2(), AtvWrite.class);
		intent.putExtra("BUNDLE_KEY_TYPE", noticeType);
		startActivityForResult(intent, 1006);
	}

	protected void logoutSession() {
		// 접속해 있는 세션 삭제 후 로그아웃 화면으로 이동
		TongProApplication.removeSessionData(getContext2());

		Intent intent = new Intent();
		intent.setClass(getContext2(), AtvWebPlatform.class);
		intent.setAction("INTENT_ACTION_LOGOUT");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

    /**
     * back버튼을 눌렀을때 홈화면으로 나가도록 한다.
     */
    protected void enableBackToHome() {
        setBackToHome(true);
    }

    protected void setBackToHome(boolean shouldBackToHome) {
    	this.backToHome = shouldBackToHome;
    }

	/**
	 * 커스텀 Floating 버튼 설정
	 *
	 * @param imgId 버튼 이미지 리소스 ID
	 * @param listener 클릭 리스너
	 */
	protected void setFloatingButton(int imgId, View.OnClickListener listener) {
		customFloatingButton.setImageResource(imgId);
		customFloatingButton.setOnClickListener(listener);
		customFloatingButton.setVisibility(View.VISIBLE);
		// The library's expand button stays hidden so that only the custom button shows.
		expandMenuButton.setVisibility(View.GONE);
	}
	
	protected void hideRightButton() {
		rightButton.setVisibility(View.GONE);
	}

	protected void setTitleText(String text){
		// An empty title is replaced with the fallback "통통통", the same fallback used for the
		// school name.
		String titletxt = StringDateUtils.isEmpty(text) ? "통통통" : text;
		titleText.setText(titletxt);
		titleText.setVisibility(View.VISIBLE);
	}
}
