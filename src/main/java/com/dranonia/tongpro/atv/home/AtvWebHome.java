/*
 * Hosts the app's home web page in a WebView inside the drawer screen, lets the user switch
 * schools from the title, and connects page JavaScript, links and downloads to native actions.
 * onInitContent must find the WebView before onInitListeners, because configureWebView and the
 * first loadUrl use it. A title tap opens a school picker. A choice either sets the server default
 * school or loads another account's data, and both paths end in reloadWithSchool. reloadWithSchool
 * saves the menu list and a new TongProApplication.homeUrl, then relaunches this activity so the
 * new home page loads. TongProApplication.homeUrl, TongProApplication.subDomain and
 * clearHistoryFlag are static state shared with other code.
 */
package com.dranonia.tongpro.atv.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.analytics.UserInfoReporter;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.http.PlatformHttpClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.AtvMyAlrimList;
import com.dranonia.tongpro.atv.DrawerActivity;
import com.dranonia.tongpro.atv.web.AtvWebChromeClient;
import com.dranonia.tongpro.atv.web.AtvWebFullUrl;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.fcm.GCMActivity;
import com.dranonia.tongpro.userinfo.UserInfoVo;
import com.dranonia.tongpro.util.AlertDialogManager;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.FileOpener;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.gun0912.tedpermission.PermissionListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvWebHome extends DrawerActivity {
	
	/**
	 * Used only by the request and result logging in onActivityResult.
	 */
	private String TAG = AtvWebHome.class.getSimpleName();
	
	/**
	 * Assigned from schoolList.length() in onInitListeners, and stays 0 if that throws; the title
	 * tap opens the picker only when this is above 1.
	 */
	private int schoolCount				= 0;
	
	private WebView webView;
	
	private AtvWebChromeClient chromeClient;
	private AppWebViewClient webViewClient;
	private NativeBridge jsBridge;

	/**
	 * Static, so it is shared by every instance. The page sets it through the bridge's
	 * clearHistory, and the next onPageFinished clears the back stack once and resets it.
	 */
	public static boolean clearHistoryFlag = false;
	
	/**
	 * Replaced on every page start; cancelling it stops loading and steps back in history.
	 */
	private TongProApplication.LoadingDialog loadingDialog = null;

	/**
	 * Registered in onResume and unregistered in onPause, so the completion toast appears only
	 * while this screen is in the foreground.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				Toast.makeText(context, "다운로드 완료", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onInitViews() {
		// The inflated layout must hold the R.id.webView used by onInitContent.
		addCenterView(R.layout.atv_web_home);
	}

	@Override
	protected void onLoadData() {

		alarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getContext(), AtvMyAlrimList.class);
				startActivity(intent);
			}
		});
		
		// Only accounts with two or more schools get the picker. Its click listener moves the
		// tapped school to the top of the list, and its item listener switches to the chosen
		// school.
		titleText.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unused")
			@Override
			public void onClick(View v) {
				if (schoolCount > 1) {
					AlertUtil alertUtil = new AlertUtil();
					// position indexes schoolList. The server is asked to make that school the
					// default, and only on success (code > 0) is it adopted and moved to the front
					// by reloadWithSchool(position).
					alertUtil.setClickListener(new AlertUtil.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int position) {
							final JSONObject selected = JsonUtil.getObjectAt(schoolList, position);
							// If the entry has no s_schoolID, the current schoolId is sent, so the
							// default stays unchanged.
							int schoolId = JsonUtil.getIntOrDefault(selected, "s_schoolID", AtvWebHome.this.schoolId);

							Logger.logDebug("순서 변경(1순위) = " + selected);

							HttpRequestClient httpRequestClient = ApiRequestFactory.getInstance(getContext()).updateUserDefaultSchool(AtvWebHome.this.appNumber, schoolId);
							httpRequestClient.showProgress(AtvWebHome.this);
							httpRequestClient.enqueueForm(new ResponseCallback(AtvWebHome.this, httpRequestClient) {
								@Override
								protected void onResult(Call call, int code, String msg, JSONObject result, Response apiResponse) {
									if (code > 0) {
										AtvWebHome.this.schoolInfo = selected;
										reloadWithSchool(position);
									}
								}
								@Override
								protected void onError(Call call, String reason) {
								}
							});
						}
					});
					
					alertUtil.setItemListener(new AlertUtil.ItemListener() {
						@Override
						public void onItem(DialogInterface dialog, int position, Object item) {
							JSONObject school = (JSONObject) item;
							String userId = JsonUtil.getStringOrDefault(school, "u_userID", "");
							int appNum = JsonUtil.getIntOrDefault(school, "u_appNumber", -1);
							
							Logger.logJson("학원 선택 ", school);
							
							// Saved before either branch because requestUserDataForSchool reads
							// this entry back from preferences to find the matching school.
							UserPreferences.getInstance().setSchoolInfo(getContext(), school);
							
							// The same app number means the same account, so local data is
							// reloaded and the menu is fetched without reordering (-1). Any other
							// number belongs to another account, whose data must be fetched by key
							// first.
							if (AtvWebHome.this.appNumber == appNum) {
								loadUserData();
								reloadWithSchool(-1);
							} else {
								UserInfoVo userInfo = new UserInfoVo();
								UserInfoVo.UserInfoItem userItem = new UserInfoVo.UserInfoItem();
								userItem.userKey = appNum;
								userItem.userId = userId;
								userInfo.userInfoList.add(userItem);
								requestUserDataForSchool(userInfo);
							}
						}
					});

					alertUtil.showChangeSchoolDialog(getContext(), schoolList, AtvWebHome.this.schoolInfo);
				}
			}
		});
	}
	
	/**
	 * Fetches the menu for appNumber and the current school. The first entity entry is the home
	 * entry whose moveUrl becomes the global home URL, and the rest is stored as the menu list. A
	 * position other than -1 also moves that school to the front. Failure shows a network error
	 * whose button closes the screen.
	 */
	private void reloadWithSchool(final int position) {
		// -1 is sent when schoolInfo has no s_schoolID.
		int id = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);
		HttpRequestClient http = ApiRequestFactory.getInstance(getContext()).getTongMenuList(appNumber, id);
		http.showProgress(getContext());
		http.enqueueForm(new ResponseCallback(AtvWebHome.this, http) {
			@Override
			protected void onResult(Call call, int code, String msg, JSONObject json, Response apiResponse) {
				if (code > 0) {
					JSONArray entity = JsonUtil.getArray(json, "entity");
					JSONObject info = JsonUtil.getObjectAt(entity, 0);

					UserPreferences.getInstance().setLnbHomeInfo(getContext(), info);

					TongProApplication.homeUrl = JsonUtil.getString(info, "moveUrl");

					Logger.logDebug("변경된 HOME URL = " + TongProApplication.homeUrl);

					// Removing index 0 keeps the home entry out of the stored menu list.
					entity = JsonUtil.removeAt(entity, 0);

					UserPreferences.getInstance().setTotalMenuList(AtvWebHome.this, entity);

					Logger.logDebug("totalMenuList = " + entity);

					// Example: list [A, B, C] with position 2 becomes [A, B] after the removal,
					// then [C, A, B] once schoolInfo is inserted at 0.
					if (position != -1) {
						Logger.logDebug("학원 순서 변경 = " + String.valueOf(AtvWebHome.this.schoolInfo));

						schoolList = JsonUtil.removeAt(schoolList, position);
						schoolList = JsonUtil.insertObject(schoolList, schoolInfo, 0);

						// 변경된 학원정보를 설정
						UserPreferences.getInstance().setSchoolList(AtvWebHome.this, schoolList);
						UserPreferences.getInstance().setSchoolInfo(AtvWebHome.this, schoolInfo);

						Logger.logDebug("변경된 학원 정보 : " + String.valueOf(schoolList));
					}

					// Relaunching is what applies the new home URL and title, since both are read
					// during initialisation. CLEAR_TOP removes any activities stacked above this
					// one in the task.
					Intent intent = new Intent();
					intent.setClass(getContext(), AtvWebHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			}

			@Override
			protected void onError(Call call, String reason) {
				AlertDialogManager mgr = AlertDialogManager.getInstance();
				mgr.setCallback(new AlertUtil.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				mgr.showNetworkError(AtvWebHome.this);
			}
		});
	}

	/**
	 * Loads another account's data by its app number and user ID. It then finds the entry in
	 * entitySchool whose s_schoolID equals the school just saved to preferences. That entry is
	 * stamped with userID and u_appNumber, adopted, and followed by reloadWithSchool(-1).
	 */
	private void requestUserDataForSchool(final UserInfoVo userInfo) {
		Logger.logDebug("callApi_GetUserDataByKey_changeSchool");

		HttpRequestClient http = ApiRequestFactory.getInstance(getContext()).getUserData(userInfo.toJson());
		http.showProgressDialog(getContext(), true);
		http.enqueueForm(new ResponseCallback(AtvWebHome.this, http) {
			@Override
			protected void onResult(Call call, int code, String msg, JSONObject json, Response apiResponse) {
				if (code > 0) {
					JSONArray userDatas = JsonUtil.getArray(json, "userData");
					
					// An empty userData array means the server found no account; its message is
					// shown as is.
					if (userDatas == null || userDatas.length() == 0) {
						AlertUtil alertUtils = new AlertUtil();
						alertUtils.showConfirm(getContext(), msg);
						return;
					}
					
					JSONObject userData = JsonUtil.getObjectAt(userDatas, 0);
					String userID = JsonUtil.getStringOrDefault(userData, "userID", "");
					// This local shadows the activity field, which is updated only once a matching
					// school is found.
					int appNumber = JsonUtil.getIntOrDefault(userData, "u_appNumber", -1);
					// A non-positive app number or an empty user object falls through to the
					// server message at the end.
					if (appNumber > 0) {
						JSONArray entity = JsonUtil.getArray(userData, "entityUser");
						JSONObject userInfo = JsonUtil.getObjectAt(entity, 0);
						
						if (StringDateUtils.isEmptyJsonObject(userInfo) == false) {
							// User info is stored before the school search, so it is kept even if
							// no school matches.
							UserPreferences.getInstance().setUserInfo(getContext(), userInfo);
							JSONArray entitySchool = JsonUtil.getArray(userData, "entitySchool");
							
							if (entitySchool != null && entitySchool.length() > 0) {
								JSONObject schoolInfo = UserPreferences.getInstance().getSchoolInfo(getContext());
								
								// 현재 선택 된 학원정보 재조회
								String currentSchoolId = JsonUtil.getString(schoolInfo, "s_schoolID");
								for (int index = 0; index < entitySchool.length(); index++) {
									JSONObject item = JsonUtil.getObjectAt(entitySchool, index);
									String schoolId = JsonUtil.getString(item, "s_schoolID");
									if (schoolId.equals(currentSchoolId)) {
										JsonUtil.putValue(item, "u_userID", userID);
										JsonUtil.putValue(item, "u_appNumber", appNumber);

										// 학원 정보 재설정
										UserPreferences.getInstance().setSchoolInfo(getContext(), item);
										
										// 학원정보 갱신 후 재 조회
										AtvWebHome.this.schoolInfo = item;
										AtvWebHome.this.appNumber = appNumber;
										
										reloadWithSchool(-1);
										break;
									}
								}
								// Returns after the loop whether or not a school matched; with no
								// match nothing further is shown or reloaded.
								return;
							} else {
								AlertUtil alertUtils = new AlertUtil();
								alertUtils.showConfirm(getContext(), "학원 정보가 없습니다.");
								return;
							}
						}
					}
				}
				AlertUtil alertUtils = new AlertUtil();
				alertUtils.showConfirm(getContext(), msg);
			}

			@Override
			protected void onError(Call call, String reason) {
				AlertUtil alertUtils = new AlertUtil();
				alertUtils.showConfirm(getContext(), getString(R.string.network_error_msg2));
			}
		});
	}

	@Override
	protected void onInitContent() {
		EditText edtLog = findViewById(R.id.edtLog);
		
		// Must be set before onInitListeners runs, because configureWebView dereferences it.
		webView = findViewById(R.id.webView);
	}

	@Override
	protected void onInitListeners() {
		alarmButton.setVisibility(View.VISIBLE);
		configureWebView();

		try {
			titleText.setText(schoolName);
			// Assigns the count inside the test. Example: 3 schools show the other-school icon, 1
			// hides it, and 0 hides it and shows a confirm dialog whose button logs out.
			if ((schoolCount = schoolList.length()) > 1) {
				otherSchoolIcon.setVisibility(View.VISIBLE);
			} else {
				otherSchoolIcon.setVisibility(View.GONE);
				if (schoolCount == 0) {
					AlertUtil alertUtils = new AlertUtil();
					alertUtils.setClickListener(new AlertUtil.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logoutSession();
						}
					});
					alertUtils.showConfirm(getContext(), "학원 정보가 없습니다.");
				}
			}
		} catch (Exception e) {
			titleText.setText("학원정보 없음");
			e.printStackTrace();
		}

		// "mprot" is used when the school entry has no subdomain. It is stored globally before the
		// first page load.
		TongProApplication.subDomain = JsonUtil.getStringOrDefault(schoolInfo, "subdomain", "mprot");
		Logger.logInfo("SUB_DOMAIN = " + TongProApplication.subDomain + ", HOME_URL(INIT) : " + TongProApplication.homeUrl);
		// Loads the home URL, which reloadWithSchool may have just replaced before relaunching.
		webView.loadUrl(TongProApplication.homeUrl);

		UserInfoReporter.getInstance().syncUserInfo(getContext());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logIntent(data);
		Logger.logErrorDetail(TAG, "requestCode : " + requestCode);
		Logger.logErrorDetail(TAG, "resultCode : " + resultCode);
		
		// Only request code 1009 rebinds the profile. Other results, including 1013 from the
		// full-URL browser, are only logged.
		if (requestCode == 1009) {
			bindProfile();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		} else {
			if (webView != null && webView.canGoBack()) {
				String url = webView.getUrl();
				webView.goBack();
			} else {
				// A second press within the 2000 ms window finishes the screen. Example: presses
				// at 0 s and 1.5 s exit, while a press at 2.5 s starts a new window because the
				// reset has already run.
				if (exitPending) {
					if (exitToast != null) {
						exitToast.cancel();
					}
					
					// The pending reset is removed so it cannot run after finish.
					handler.removeCallbacks(resetExitPending);
					
					exitPending = false;
					finish();
				} else {
					exitPending = true;
					// Cancelling any earlier reset first makes the 2000 ms count from this press.
					handler.removeCallbacks(resetExitPending);
					handler.postDelayed(resetExitPending, 2000);
					if (exitToast == null) {
						exitToast = Toast.makeText(this, getString(R.string.txt_guide_app_finish), Toast.LENGTH_SHORT);
					}
					exitToast.show();
				}
			}
		}
	}
	
	private boolean exitPending		= false;
	private Toast exitToast			= null;
	/**
	 * Created while the activity is constructed on the main thread, so the posted reset runs
	 * there.
	 */
	private Handler handler 		= new Handler();
	private Runnable resetExitPending = new Runnable() {
		public void run() {
			exitPending = false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logIntent(getIntent());

		// A logout action ends the session at once. ACTION_NOTIFY hands the intent to GCMActivity
		// only when no notification alert is already showing; an empty action does nothing.
		if (getIntent() != null) {
			String action = getIntent().getAction();
			if (!StringDateUtils.isEmpty(action)) {
				if ("INTENT_ACTION_LOGOUT".equals(action)) {
					logoutSession();
				} else {
					if (GCMActivity.alertShowing == false && action.equals("ACTION_NOTIFY")) {
						GCMActivity.startApp(getContext(), getIntent(), false);
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Exposed to page script as callNativeMethod by configureWebView. User and school values are
	 * read from preferences once in the constructor, so later preference changes reach it only
	 * after the screen reinitialises.
	 */
	public class NativeBridge {
		Handler handler;
		JSONObject userInfo;
		JSONObject schoolInfo;

		int appNumber = -1;
		/**
		 * The 20 is always overwritten by the constructor, which falls back to -1.
		 */
		int userTypeId = 20;
		int schoolId = -1;

		public NativeBridge(Context context, View view) {
			WebView webView = (WebView) view;
			// Created on the main thread during configureWebView. JavaScript interface calls
			// arrive on another thread, so methods post UI work through this handler.
			handler = new Handler();
			userInfo = UserPreferences.getInstance().getUserInfo(context);
			schoolInfo = UserPreferences.getInstance().getSchoolInfo(context);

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
					AtvWebHome.this.setTitleText(title);
				}
			});
		}

		@JavascriptInterface
		public void clearHistory(final String isClear) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.logError("CLEAR_HISTORY = " + isClear);

					if (isClear.equals("true")) {
						clearHistoryFlag = true;
					}
				}
			});
		}

		@JavascriptInterface
		public void goNativeOpenAppBrowserFullUrl(String url) {
			Logger.logError("goNativeOpenAppBrowserFullUrl : " + AtvWebFullUrl.decodeUrl(url));

			Uri uri = Uri.parse(AtvWebFullUrl.decodeUrl(url));
			String title = uri.getQueryParameter("title");

			Intent intent = new Intent();
			intent.setClass(getContext(), AtvWebFullUrl.class);
			intent.putExtra("BUNDLE_KEY_TITLE", title);
			intent.putExtra("BUNDLE_KEY_URL", url);
			intent.putExtra("BUNDLE_KEY_IS_GOHOME", false);
			intent.putExtra("BUNDLE_KEY_IS_SHOW_RNB", false);
			startActivityForResult(intent, 1013);
		}

		@JavascriptInterface
		public void goNativeOpenBrowser(final String url) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Example: a decoded "/page?q=1" becomes
					// "/page?q=1&u_appNumber=5&cd_userTypeID=20&s_schoolID=7&cd_prodAppTypeID=PT".
					// A URL without "?" gets the parameters after a "?" instead.
					String strParams = "u_appNumber=" + appNumber + "&cd_userTypeID=" + userTypeId + "&s_schoolID=" + schoolId + "&cd_prodAppTypeID=PT";
					String decodeUrl = AtvWebFullUrl.decodeUrl(url);
					if (decodeUrl.contains("?")) {
						decodeUrl = decodeUrl + "&" + strParams;
					} else {
						decodeUrl = decodeUrl + "?" + strParams;
					}
					Logger.logError("goNativeOpenBrowser : " + decodeUrl);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(decodeUrl)));
				}
			});
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Logger.logIntent(intent);
		
		String action = intent.getAction();
		// Logout ends the session. A refresh request reloads whatever the global home URL
		// currently holds; other actions are ignored.
		if ("INTENT_ACTION_LOGOUT".equals(action)) {
			logoutSession();
		} else if ("INTENT_ACTION_REFRESH_HOME".equals(action)) {
			Logger.logInfo("HOME_URL(ACTION_REFRESH_H OME) : " + TongProApplication.homeUrl);
			webView.loadUrl(TongProApplication.homeUrl);
			return;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Cookie syncing runs only before Lollipop, and
		// only between resume and pause.
		unregisterReceiver(downloadReceiver);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().stopSync();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

		registerReceiver(downloadReceiver, filter);
		// CookieSyncManager.getInstance needs a prior createInstance call, which configureWebView
		// makes on these versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().startSync();
		}
		
		// 새 알림 정보 조회
		updateNoticeVisibility();
	}
	
	/**
	 * With no member number the new-alarm icon is hidden and no request is sent. Otherwise the
	 * platform API is asked for the unread count for the current schoolId.
	 */
	private void updateNoticeVisibility() {
		String memNum = UserPreferences.getInstance().getMemNum(getContext());
		if (StringDateUtils.isEmpty(memNum)) {
			newAlarmIcon.setVisibility(View.GONE);
			return;
		}
		
		PlatformHttpClient httpRequestClient = ApiRequestFactory.getInstance(getContext()).getNewAlarm(memNum, String.valueOf(schoolId));
		httpRequestClient.sendWithAccessToken(new Callback() {
			@Override
			public void onFailure(Call call, Throwable t) {
				AlertUtil.showShortToast(getContext(), "플랫폼 알림목록조회 실패");
			}

			@Override
			public void onResponse(Call call, Response response) {
				JSONObject object = JsonUtil.parseObject(response.body().toString());
				
				boolean success = JsonUtil.getBooleanOrDefault(object, "success", false);
				String errorType = JsonUtil.getString(object, "errorType");
				String messageCd = JsonUtil.getString(object, "messageCd");
				String message = JsonUtil.getStringOrDefault(object, "message", getString(R.string.network_error_msg2));
				
				int nviewCount = JsonUtil.getIntOrDefault(object, "nviewCount", 0);

				// A missing nviewCount counts as 0, so the icon shows for any nonzero count and
				// hides otherwise.
				if (nviewCount == 0) {
					newAlarmIcon.setVisibility(View.GONE);
				} else {
					newAlarmIcon.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void configureWebView() {
		chromeClient = new AtvWebChromeClient(this);
		webViewClient = new AppWebViewClient();
		jsBridge = new NativeBridge(this, webView);

		WebSettings settings = webView.getSettings();
		String userAgent = settings.getUserAgentString();
			
		// Every request from this WebView carries " AndroidApp" after the default user agent.
		settings.setUserAgentString(userAgent + " AndroidApp");
		
		// Single-column layout applies only up to Android O, and the render-priority settings only
		// below Jelly Bean MR2.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				/* Rendering 설정 부분 */
				settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				settings.setEnableSmoothTransition(true);
			}
		}
		
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);

		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setSupportMultipleWindows(true);
		settings.setAppCacheEnabled(true);

		// Pins text zoom at 100 percent on versions that support setTextZoom.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
			settings.setTextZoom(100);

		// Older versions use CookieSyncManager. Newer ones enable cookies, including third-party
		// cookies for this WebView, and block mixed content.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(AtvWebHome.this);
		} else {
			CookieManager cookieManager = CookieManager.getInstance();
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			cookieManager.setAcceptCookie(true);
			cookieManager.acceptCookie();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);

		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webViewClient);

		// Page script calls the bridge methods through this name.
		webView.addJavascriptInterface(jsBridge, "callNativeMethod");
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Uri source = Uri.parse(url);

				// Example: when the guessed name ends in ".bin" and the URL carries
				// pfilename=docs/report.pdf, only "report.pdf" is kept. An empty name, "." or ".."
				// keeps the guessed name.
				String mFilename = URLUtil.guessFileName(url, contentDisposition, mimeType);

				// 확장자가 bin 이면 pfilename 파라미터의 파일명을 사용
				if (FileOpener.getFileExtension(mFilename).equals("bin")) {
					String filename = source.getQueryParameter("pfilename");
					if (!StringDateUtils.isEmpty(filename)) {
						String name = new File(filename).getName();
						if (!StringDateUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)) {
							mFilename = name;
						}
					}
				}

				DownloadManager.Request request = new DownloadManager.Request(source);

				request.setMimeType(mimeType);
				// Passes the WebView's cookies for the URL so the download request carries the
				// same session as the page.
				request.addRequestHeader("Cookie", CookieManager.getInstance() != null ? CookieManager.getInstance().getCookie(url + ";") : "");
				request.addRequestHeader("User-Agent", userAgent);

				request.allowScanningByMediaScanner();

				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mFilename);

				// On Marshmallow and later the request is queued only after storage permission is
				// granted; denial shows a toast and nothing downloads.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] permissions = new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE};

					DeviceUtils.requestPermissions(getContext(), "파일을 다운로드 하기 위해서 권한 설정이 필요합니다.", permissions, new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
							dm.enqueue(request);
						}

						@Override
						public void onPermissionDenied(List<String> deniedPermissions) {
							AlertUtil.showShortToast(getContext(), "파일을 다운로드 할 수 없습니다.");
						}
					});
				} else {
					DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);
				}
			}
		});
	}

	/**
	 * Shows a loading dialog for each page, turns load failures into a retry dialog that closes
	 * the screen, and routes every navigation through handleUrl.
	 */
	private class AppWebViewClient extends WebViewClient {
		private void cancelAndGoBack(DialogInterface dialogInterface) {
			AtvWebHome.this.webView.stopLoading();
			AtvWebHome.this.webView.goBack();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			UserInfoReporter.getInstance().log("onPageStarted URL : " + url);
			
			// Cancelling the dialog stops the load and returns to the previous page.
			loadingDialog = app.showCommonDialog(AtvWebHome.this, true);
			if(loadingDialog != null) {
				loadingDialog.setOnCancelListener(
					(DialogInterface dialogInterface) ->
						cancelAndGoBack(dialogInterface)
				);
			}

			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				app.dismissDialog();

				// Clearing after the page finishes leaves the page that just loaded as the only
				// history entry.
				if(clearHistoryFlag) {
					AtvWebHome.this.webView.clearHistory();
					clearHistoryFlag = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			AtvWebHome.this.webView.clearCache(true);
			AtvWebHome.this.webView.loadUrl("about:blank();");
			
			AlertUtil alertUtils = new AlertUtil();
			alertUtils.setClickListener(new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertUtils.showConfirmDialog(getContext(), "다시 시도해 주세요.", false);
		}
		
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Subresource failures are ignored; only main-frame errors blank the page and show the
			// dialog.
			if (!request.isForMainFrame()) return;
			AtvWebHome.this.webView.clearCache(true);
			AtvWebHome.this.webView.loadUrl("about:blank();");
			AlertUtil alertUtils = new AlertUtil();
			alertUtils.setClickListener(new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertUtils.showConfirmDialog(getContext(), "다시 시도해 주세요.", false);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			return handleUrl(view, Uri.parse(url));
		}
		
		/**
		 * Returns true for most URLs, meaning the app handles them itself. An intent: URL without
		 * "#Intent;" or one that fails to parse returns false, so the WebView loads it. App-host
		 * http links are loaded here explicitly, and other links go to an external app.
		 */
		private boolean handleUrl(WebView webView, Uri url) {
			String strUrl = url.toString();
			boolean handled = true;
			
			if(strUrl.startsWith("tel:")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
				} catch (Exception e) {
					AlertUtil.showLongToast(getContext(), "태블릿에서는 통화를 할 수 없습니다.");
				}
			} else if(strUrl.startsWith("intent:")) {
				int idx = strUrl.indexOf("#Intent;");
				if (idx < 0) {
					return false;
				}

				Intent intent;
				try {
					intent = Intent.parseUri(strUrl, Intent.URI_INTENT_SCHEME);
				} catch(URISyntaxException e) {
					return false;
				}
				// Adding BROWSABLE and clearing component and selector limits the intent to
				// activities that accept browsable links.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					// 앱이 없으면 마켓의 패키지 페이지로 이동
					String packageName = intent.getPackage();
					Logger.logError("packageName : " + packageName);
					
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					} catch(ActivityNotFoundException e2) {
						// 마켓도 없으면 아무것도 하지 않음
					}
				}
			} else if(strUrl.startsWith("native:")) {
				// native: 스킴은 처리만 하고 무시
			} else if(strUrl.startsWith("http") && isAppPage(url)) {
				AtvWebHome.this.webView.loadUrl(strUrl);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return handled;
		}

		// 홈 URL 또는 앱 서버와 같은 호스트의 링크만 웹뷰에서 열고, 그 밖의 사이트는 외부 브라우저로
		private boolean isAppPage(Uri url) {
			String host = url.getHost();
			return host != null && (host.equalsIgnoreCase(Uri.parse(TongProApplication.homeUrl).getHost())
					|| host.equalsIgnoreCase(Uri.parse(ApiConstants.pfAppBaseUrl).getHost()));
		}
	}
}
