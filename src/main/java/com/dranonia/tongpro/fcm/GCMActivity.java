/*
 * Shows a pop-up for an incoming push intent, turning the screen on when it is off, and on OK
 * opens a screen chosen by cd_communityTypeID. onCreate binds the views and wakes the screen. It
 * then handles the launching intent through onNewIntent before attaching listeners. A later intent
 * replaces pendingIntent and the shown text, and OK routes whichever intent came last. The static
 * startApp picks AtvIntro when isRunning is true, and otherwise a community detail or the alarm
 * list. Those two targets open only when the push's school id equals the saved school id.
 */
package com.dranonia.tongpro.fcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.AtvIntro;
import com.dranonia.tongpro.atv.AtvMyAlrimList;
import com.dranonia.tongpro.atv.community.AtvDetail;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;

public class GCMActivity extends Activity {
	/**
	 * Class Logging Tag
	 */
	private static final String TAG = "GCMActivity";
	private TextView alertTitleView;
	private TextView alertContentView;
	private Button cancelButton;
	private Button okButton;

	/**
	 * Not reset per intent: if parsing in onNewIntent throws, the previous intent's value
	 * (initially false) still decides OK visibility.
	 */
	private Boolean showOkButton = false;

	private PowerManager powerManager = null;
	private boolean screenOn = false;

	/**
	 * Last intent given to onNewIntent; the OK button routes this one.
	 */
	private Intent pendingIntent = null;

	/**
	 * Cleared on OK; Cancel leaves it unchanged.
	 */
	public static boolean alertShowing;

	private void bindViews() {
		LinearLayout baseAlertOut = findViewById(R.id.baseAlertOut);
		alertTitleView = findViewById(R.id.txtAlertTitle);
		alertContentView = findViewById(R.id.txtAlertContent);

		cancelButton = this.findViewById(R.id.btnAlertCancel);
		okButton = this.findViewById(R.id.btnAlertOk);
	}


	/**
	 * 커뮤니티 상세로 이동
	 * @param context
	 * @param intent
	 * @param noticeTypeID
	 */
	private static void goCommunityDetail(Context context, Intent intent, int noticeTypeID) {
		Logger.logErrorDetail(TAG, "goCommunityDetail");

		int curSchoolID = JsonUtil.getIntOrDefault(UserPreferences.getInstance().getSchoolInfo(context), "s_schoolID", -2);
		int communityId = -1;
		int s_schoolID = -1;
		try {
			s_schoolID = Integer.parseInt(intent.getStringExtra("s_schoolID"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		//로그인 학교 아이디와 같은 학교에서 내려온 경우 에만 이동함
		if (s_schoolID == curSchoolID) {
			Logger.logErrorDetail(TAG, "goCommunityDetail : 스쿨아이디 동일");
			try {
				communityId = Integer.parseInt(intent.getStringExtra("cmt_communityID"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			intent.setClass(context, AtvDetail.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Type 4 gives "알림장" and 1 gives "앨범"; any other type, e.g. 41, keeps this default.
			String title = "과제";
			if (noticeTypeID == 4) {
				title = "알림장";
			}
			else if (noticeTypeID == 1) {
				title = "앨범";
			}

			intent.putExtra("BUNDLE_KEY_TITLE", title);
			intent.putExtra("BUNDLE_KEY_SCHOOL_ID", s_schoolID);
			intent.putExtra("BUNDLE_KEY_TYPE", noticeTypeID);
			intent.putExtra("cmt_communityID", communityId);
			context.startActivity(intent);
		}
		else {
			Logger.logErrorDetail(TAG, "goCommunityDetail : 스쿨아이디 다름");
		}
	}

	/**
	 * 커뮤니티 댓글쪽으로 이동
	 * @param context
	 * @param intent
	 * @param noticeTypeID
	 */
	private static void goCommunityReply(Context context, Intent intent, int noticeTypeID) {
		Logger.logErrorDetail(TAG, "goCommunityReply");

		try {
			String replysnsID = intent.getStringExtra("cd_communityTypeID");
			int replysnsIdx = Integer.parseInt(replysnsID);

			goCommunityDetail(context, intent, Integer.parseInt(intent.getStringExtra("cd_communityTypeID_origin")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 메인 페이지로 이동
	 * @param context
	 * @param intent
	 */
	private static void goIntro(Context context, Intent intent) {
		Logger.logErrorDetail(TAG, "goIntro");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, AtvIntro.class);
		context.startActivity(intent);
	}

	/**
	 * 알림창 리스트로 이동
	 * @param context
	 * @param intent
	 * @param noticeTypeID
	 */
	private static void goMyAlarim(Context context, Intent intent, int noticeTypeID) {
		Logger.logErrorDetail(TAG, "goMyAlarim");

		int curSchoolID = JsonUtil.getIntOrDefault(UserPreferences.getInstance().getSchoolInfo(context), "s_schoolID", -2);
		int s_schoolID = -1;
		try {
			s_schoolID = Integer.parseInt(intent.getStringExtra("s_schoolID"));
		} catch (Exception e) {
		}

		//로그인 학교 아이디와 같은 학교에서 내려온 경우 에만 이동함
		if (s_schoolID == curSchoolID) {
			Logger.logErrorDetail(TAG, "goMyAlarim : 스쿨아이디 동일");
			intent.putExtra("BUNDLE_KEY_TYPE", noticeTypeID);
			intent.putExtra("BUNDLE_KEY_SCHOOL_ID", s_schoolID);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//알림창은 무조건 내려온 학교의 알림창으로 이동
			intent.setClass(context, AtvMyAlrimList.class);
			context.startActivity(intent);
		}
		else {
			Logger.logErrorDetail(TAG, "goCommunityDetail : 스쿨아이디 다름");
		}
	}

	/**
	 * Android 4.4 and earlier only offer isScreenOn; later versions use isInteractive. The
	 * keyguard and wake flags are added only when the screen is off, so an already-on screen keeps
	 * its normal window behaviour.
	 */
	private void wakeScreen(){
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean result;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            result= powerManager.isScreenOn();
        } else {
            result= powerManager.isInteractive();
        }
        screenOn = result;
        
		if (!screenOn)
		{
			// turn on screen
        	int flags =  LayoutParams.FLAG_DISMISS_KEYGUARD |
        	             LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        	             LayoutParams.FLAG_TURN_SCREEN_ON;
            
			getWindow().addFlags(flags);
            Logger.logErrorDetail(TAG, "화면 켜짐");
		}else{
			Logger.logErrorDetail(TAG, "이미 화면 켜져있음");			
		}
	}

	/**
	 * 버튼 클릭 리스너들 바인딩
	 */
	private void setClickListeners() {
		// getIntent() still returns the launching intent because onNewIntent never calls
		// setIntent. So the cancelled notification id comes from the first intent, or 0 if the
		// extra is absent.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertShowing = false;
				Logger.logIntent(pendingIntent);
				NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNM.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
				routeNotification(pendingIntent);
				finish();
			}
		});

		// Closes without cancelling the notification or routing.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/*
	 * 실행 중인 태스크를 확인한 뒤 startApp 으로 넘긴다
	 */
	private void routeNotification(Intent intent) {
		intent.setAction("ACTION_NOTIFY");

		boolean isRunning = false;
		ComponentName cn = new ComponentName(GCMActivity.this, GCMActivity.class);
		ActivityManager.RunningTaskInfo info = MiscUtils.findRunningTask(this, cn);
		
		if(null != info) {
			if(cn.equals(info.baseActivity)) {
				isRunning = true;
			}
		} else {
			isRunning = true;
		}
		
		Logger.logErrorDetail(TAG, "TongProApplication currentAtv = "+(info != null ? info.baseActivity : null));
		Logger.logErrorDetail(TAG, "TongProApplication isRunning = "+isRunning);
		startApp(this, intent, isRunning);
	}

	/**
	 * Intent 처리
	 * @param intent
	 */
	public static boolean startApp(Context context, Intent intent, boolean isRunning) {
		Logger.logErrorDetail(TAG, "startApp");

		int cd_communityTypeID = 0;
		try {
			cd_communityTypeID = Integer.parseInt(intent.getStringExtra("cd_communityTypeID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(isRunning) {
			goIntro(context, intent);
		} else {
			Logger.logErrorDetail(TAG, "startApp = " + cd_communityTypeID);
			
			switch (cd_communityTypeID) {
			case 1:
			case 4:// 커뮤니티 상세진입
				goCommunityDetail(context, intent, cd_communityTypeID);
				break;
			case 44:
				Logger.logDebug("사용하지 않음");
				break;
			case 11:
				goCommunityReply(context, intent, cd_communityTypeID);
				return true;
			case 41: //과제
				goCommunityDetail(context, intent, cd_communityTypeID);
				break;
			default:
				goMyAlarim(context, intent, cd_communityTypeID);
				return true;
			}
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logErrorDetail(TAG, "AtvC2DM onCreate");

		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alert_gcm);
		bindViews();
		wakeScreen();
		// Runs after bindViews because it writes into the bound views, and before
		// setClickListeners so pendingIntent is set before OK can be pressed.
		onNewIntent(getIntent());
		setClickListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logErrorDetail(TAG, "onNewIntent");

		Logger.logIntent(intent);
		pendingIntent = intent;

		//로그인 상태 아닌경우 없이 끔
		if (!UserPreferences.getInstance().isLogin(this)) {
			finish();
			return ;
		}


		int cd_communityTypeID = 0;
		try {
			cd_communityTypeID = Integer.parseInt(intent.getStringExtra("cd_communityTypeID"));

			int s_schoolID = -1;
			int currentSchoolID = -2;

			// Only a non-empty school extra triggers the comparison; otherwise -1 never equals -2.
			// In that case OK is shown only for types 200, 201 and 100. E.g. type 100 with no
			// school id shows OK; type 4 with no school id hides it.
			if (intent.getStringExtra("s_schoolID") != null && !"".equals(intent.getStringExtra("s_schoolID"))) {
				s_schoolID = Integer.parseInt(intent.getStringExtra("s_schoolID"));
				currentSchoolID = JsonUtil.getIntOrDefault(UserPreferences.getInstance().getSchoolInfo(getApplicationContext()), "s_schoolID", -2);
			}

			//푸시롤링이나 운영자 공지같은 경우는 아이디 없음
			showOkButton = s_schoolID == currentSchoolID
					|| cd_communityTypeID == 200 //푸시롤링
					|| cd_communityTypeID == 201
					|| cd_communityTypeID == 100;//운영자 공지
		} catch (Exception e) {
			// A failure here leaves cd_communityTypeID at 0 if the first parse threw, and leaves
			// showOkButton as it was.
			e.printStackTrace();
			System.out.println("JSON 데이터 오류");
		}

		String message = intent.getStringExtra("msg");
		if (StringDateUtils.isEmpty(message)) {
			message = "";
		}

		// An empty message leaves the content view's previous text in place instead of clearing
		// it.
		if (!StringDateUtils.isEmpty(message)) {
			alertContentView.setText(message);
		}
		
		if(showOkButton) {
			okButton.setVisibility(Button.VISIBLE);
		} else {
			okButton.setVisibility(Button.GONE);
		}
		
		// The title comes from the parsed type, so 0 is used when parsing failed.
		String title = MiscUtils.getNoticeTypeName(cd_communityTypeID);
		alertTitleView.setText(title);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
