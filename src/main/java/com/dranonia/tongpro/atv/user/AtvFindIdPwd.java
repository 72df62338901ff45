/*
 * Runs a two-step account recovery screen for either finding a user ID or issuing a temporary
 * password, with the mode taken from intent extras in shouldLoadData. loadFindForm builds a fresh
 * form into the container, and its send button calls a lookup API whose first result entity
 * supplies a verification code plus the account's ID, app number and join date. The find button
 * checks the form, requires that a code was sent, and compares the typed code with the stored one.
 * In ID mode it then shows the found ID and join date locally; in password mode it calls an update
 * API with the stored app number. From the ID result, the password button relaunches this activity
 * in password mode with the found data and forwards its result.
 */
package com.dranonia.tongpro.atv.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.ViewInflater;
import com.google.android.material.tabs.TabLayout;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvFindIdPwd extends BaseActivity {

	/**
	 * Options for the domain picker; index 0 is the manual-entry label, so choosing it clears the
	 * domain field instead of filling it.
	 */
	private ArrayList emailDomains;
	private TabLayout tabLayout;
	private RelativeLayout containerLayout;

	private String screenTitle;
	/**
	 * TYPE_PHONE and TYPE_EMAIL are tab positions passed to loadFindForm, while TYPE_ID is
	 * compared against findType; any findType other than 0 (the password button sends 1) selects
	 * password mode.
	 */
	private int TYPE_PHONE = 0;
	private int TYPE_EMAIL = 1;
	private int TYPE_ID = 0;
	private int findType = TYPE_ID;
	/**
	 * Filled from the lookup response; the app number later identifies the account for the
	 * temporary-password update.
	 */
	private int foundAppNumber = 0;
	private String savedUserId = "";
	private String joinDate = "";
	/**
	 * Holds the code returned by the lookup, compared as a plain string against the typed code.
	 */
	private String authCode = "-1";
	/**
	 * Sent as the lookup's target argument; loadFindForm sets it to "ID" or "PW" from findType.
	 */
	private String findTarget = "ID";
	
	private String inputUserId;
	private String inputUserName;
	private String inputUserPhone;
	
	/**
	 * Becomes true only after a successful lookup; the find button refuses to continue while it is
	 * false.
	 */
	private boolean authCodeSent = false;
	
	private LinearLayout findLayout;
	private LinearLayout resultLayout;
	private TextView resultText;
	private Button goLoginButton;
	private Button findPwdButton;

	@Override
	protected void onInitViews() {
		addCenterView(R.layout.atv_find_id_pwd);
	}

	@Override
	protected void onInitContent() {
		findLayout   = findViewById(R.id.layout_find_wrap);
		resultLayout = findViewById(R.id.layout_result_wrap);
		tabLayout = findViewById(R.id.tab_layout);
		containerLayout = findViewById(R.id.container_find_idpwd);
		resultText 		= findViewById(R.id.txt_find_result);
		goLoginButton 	= findViewById(R.id.btn_go_login);
		findPwdButton 	= findViewById(R.id.btn_find_pwd);
	}

	@Override
	protected boolean shouldLoadData() {
		Logger.logIntent(getIntent());
		
		screenTitle = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
		// A missing type extra falls back to ID mode.
		findType = getIntent().getIntExtra("BUNDLE_KEY_TYPE", TYPE_ID);
		
		// Name and phone are read only when a user ID came in, which is the relaunch from
		// findPwdButton, so the password form opens prefilled.
		savedUserId = getIntent().getStringExtra("BUNDLE_USER_ID");
		if (!StringDateUtils.isEmpty(savedUserId)){
			inputUserName = getIntent().getStringExtra("BUNDLE_USER_NAME");
			inputUserPhone= getIntent().getStringExtra("BUNDLE_USER_PHONE");
		}
		
		return true;
	}

	@Override
	protected void onLoadData() {
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				updateTabColor(tab, false);
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				View tabView = tab.getCustomView();
				// Hides the keyboard using the tab view's window token; skipped when the tab has
				// no custom view.
				if (tabView != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tabView.getWindowToken(), 0);
				}
				updateTabColor(tab, true);
				// Rebuilds the form for the new tab, which discards typed input and any code
				// already sent.
				loadFindForm(tab.getPosition());
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		goLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// RESULT_OK lets the caller take the user back to login.
				setResult(RESULT_OK);
				finish();
			}
		});

		// Opens this screen again in password mode with the found user data
		findPwdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// FORWARD_RESULT passes the new instance's result to this screen's caller;
				// finishing right after starting it removes this screen from the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				intent.setClass(getContext(), AtvFindIdPwd.class);
				intent.putExtra("BUNDLE_KEY_TITLE", "비밀번호 찾기");
				intent.putExtra("BUNDLE_KEY_TYPE", 1);
				intent.putExtra("BUNDLE_USER_ID", savedUserId);
				intent.putExtra("BUNDLE_USER_NAME", inputUserName);
				intent.putExtra("BUNDLE_USER_PHONE", inputUserPhone);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onInitListeners() {
		// screenTitle is also used as the find-button label in loadFindForm, so it must already
		// have been read from the intent.
		setTitleText(screenTitle);
		setupBackButton();
		
		setupTabs();

		resultText.setText("");
		
		emailDomains = new ArrayList();
		emailDomains.add("직접입력");
		emailDomains.add("naver.com");
		emailDomains.add("nate.com");
		emailDomains.add("hanmail.net");
		emailDomains.add("daum.net");
		emailDomains.add("gmail.com");
		emailDomains.add("chol.com");
		emailDomains.add("dreamwiz.com");
		emailDomains.add("empal.com");

		// Builds the phone form, then hides the tab bar, so the email form is reachable only if
		// the tabs are shown again.
		loadFindForm(TYPE_PHONE);
		
		tabLayout.setVisibility(View.GONE);
	}
	
	private void setupTabs(){
		View tab1 = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
		TextView tabText = tab1.findViewById(R.id.txt_tab_title);
		tabText.setText("휴대폰 번호로 찾기");
		// The first tab starts in the theme color because TabLayout selects the first added tab by
		// default; the second keeps the layout's default color.
		tabText.setTextColor(DeviceUtils.getColorCompat(getContext(), R.color.colorBaseTheme));
		
		View tab2 = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
		tabText = tab2.findViewById(R.id.txt_tab_title);
		tabText.setText("E-mail 주소로 찾기");

		tabLayout.addTab(tabLayout.newTab().setCustomView(tab1));
		tabLayout.addTab(tabLayout.newTab().setCustomView(tab2));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
	}
	
	private void updateTabColor(TabLayout.Tab tab, boolean isSelected) {
		// Relies on every tab having a custom view with a title text, which setupTabs provides for
		// both tabs.
		TextView tabText = tab.getCustomView().findViewById(R.id.txt_tab_title);
		int colorId = (isSelected) ? R.color.colorBaseTheme : R.color.non_active_color;
		tabText.setTextColor(DeviceUtils.getColorCompat(getContext(), colorId));
	}
	
	/**
	 * Returns true for any field that is not visible, so hidden inputs such as the ID field in ID
	 * mode always pass; a visible field that is empty after trimming shows a dialog whose button
	 * moves focus back to that field.
	 */
	private boolean validateField(final EditText input, String message){
		if (input.getVisibility() == View.VISIBLE){
			AlertUtil.ClickListener clickListener = new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					input.requestFocus();
				}
			};
    		if (StringDateUtils.isEmpty(input.getText().toString().trim())){
				AlertUtil alert = new AlertUtil();
				alert.setClickListener(clickListener);
				alert.showConfirm(getContext(), message);
    			return false;
    		}
    	} 
		return true;
	}
	
	private void loadFindForm(final int type){

		// Each call inflates a new form, so the listeners below capture this form's fields and
		// this call's type value.
		containerLayout.removeAllViews();
		
		View itemView = ViewInflater.inflateView(getContext(), R.layout.item_find_id_pwd, null);
		containerLayout.addView(itemView);

		final TextView guideMsg = itemView.findViewById(R.id.txt_find_guid_msg);

		final EditText userIdInput = itemView.findViewById(R.id.edt_user_id);
		final EditText userNameInput = itemView.findViewById(R.id.edt_user_name);
		final EditText userPhoneInput = itemView.findViewById(R.id.edt_user_phone);
		final EditText emailIdInput = itemView.findViewById(R.id.edt_user_email_id);
		final EditText emailDomainInput = itemView.findViewById(R.id.edt_user_email_domain);
		final EditText signNumInput = itemView.findViewById(R.id.edt_sign_num);

		final LinearLayout phoneWrap = itemView.findViewById(R.id.layout_phone_wrap);
		final LinearLayout emailWrap = itemView.findViewById(R.id.layout_email_wrap);
		
		final Button selectEmailButton = itemView.findViewById(R.id.btn_select_email);
		final Button phoneSendButton = itemView.findViewById(R.id.btn_phone_send_sign_num);
		final Button emailSendButton = itemView.findViewById(R.id.btn_email_send_sign_num);
		final Button findButton = itemView.findViewById(R.id.btn_find_id_pwd);
		
		// Clears every field first, then refills ID, name and phone from the values saved by an
		// earlier lookup or from the relaunch extras.
		userIdInput.setText("");
		userNameInput.setText("");
		userPhoneInput.setText("");
		emailIdInput.setText("");
		emailDomainInput.setText("");
		signNumInput.setText("");
		
		selectEmailButton.setText("직접입력");
		
		phoneWrap.setVisibility(View.GONE);
		emailWrap.setVisibility(View.GONE);
		userIdInput.setVisibility(View.GONE);
		
		findButton.setText(screenTitle);
		
		// Re-enables the identity fields because a successful lookup disables them.
		userIdInput.setEnabled(true);
		userNameInput.setEnabled(true);
		userPhoneInput.setEnabled(true);

		if (!StringDateUtils.isEmpty(savedUserId)){
			userIdInput.setText(savedUserId);
		}
		if (!StringDateUtils.isEmpty(inputUserName)){
			userNameInput.setText(inputUserName);
		}
		if (!StringDateUtils.isEmpty(inputUserPhone)){
			userPhoneInput.setText(inputUserPhone);
		}

		// Resetting here means a code from an earlier form cannot be checked against this one
		// until a new lookup succeeds.
		authCodeSent = false;
		authCode = "";

		// The mode picks the guide text and which of the phone or email blocks is shown; password
		// mode also shows the ID field.
		if (findType == TYPE_ID){
			findTarget = "ID";
			if (type != TYPE_PHONE){
				guideMsg.setText(getString(R.string.txt_find_id_from_email));
				emailWrap.setVisibility(View.VISIBLE);
			}else{
				guideMsg.setText(getString(R.string.txt_find_id_from_phone));
				phoneWrap.setVisibility(View.VISIBLE);
			}
		}

		else {
			findTarget = "PW";
			userIdInput.setVisibility(View.VISIBLE);
			guideMsg.setText(getString(R.string.txt_find_pwd));
			
			if (type != TYPE_PHONE){
				emailWrap.setVisibility(View.VISIBLE);
			}else{
				phoneWrap.setVisibility(View.VISIBLE);
			}
		}
		
		selectEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertUtil alert = new AlertUtil();
				alert.setItemListener(new AlertUtil.ItemListener() {
					@Override
					public void onItem(DialogInterface dialog, int which, Object obj) {
						// which is the tapped position in emailDomains, the same list the dialog
						// displays.
						String domain = (String)emailDomains.get(which);
						if (which == 0){
							emailDomainInput.setText("");
						}else {
							emailDomainInput.setText(domain);
						}
					}
				});
				alert.showListDialog(getContext(), "선택해 주세요", emailDomains);
			}
		});

		phoneSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In ID mode the ID field is hidden, so this check passes; the name is always
				// required, and the phone only on the phone form.
				if (findType == TYPE_ID && !validateField(userIdInput, "아이디를 입력해 주세요.")) return;

				if (!validateField(userNameInput, "이름을 입력해 주세요.")) return;
					
				if (type == TYPE_PHONE && !validateField(userPhoneInput, "휴대폰번호를 입력해 주세요.")) return;

				inputUserId = userIdInput.getText().toString();
				inputUserName = userNameInput.getText().toString();
				inputUserPhone = userPhoneInput.getText().toString();
				
				// Looks up the account by name, phone and ID; on success the response carries the
				// code and the account data.
				HttpRequestClient requestClient = ApiRequestFactory.getInstance(getContext()).getUserJoinInfo(findTarget, inputUserName, inputUserPhone, inputUserId);
				requestClient.showProgress(getContext());
				requestClient.enqueueForm(new ResponseCallback(getContext(), requestClient) {

					@Override
					protected void onError(Call apiCall, String error) {
					}

					@Override
					protected void onResult(Call apiCall, int resultCode, String resultText, JSONObject json, Response response) {
						// A positive resultCode means success; the server's resultText is shown in
						// both branches.
						if (resultCode > 0) {
							authCodeSent = true;
							
							// Only the first element of the entity array is read.
							JSONArray entityList = JsonUtil.getArray(json, "entity");
							JSONObject entity = JsonUtil.getObjectAt(entityList, 0);
							authCode = JsonUtil.getString(entity, "authCode");
							foundAppNumber = JsonUtil.getIntOrDefault(entity, "u_appNumber", 0);
							savedUserId = JsonUtil.getString(entity, "u_userID");
							joinDate = JsonUtil.getString(entity, "u_joinDT");
							// Locks the identity fields so they stay matched to the lookup that
							// produced the code; reloading the form unlocks them.
							userIdInput.setEnabled(false);
							userNameInput.setEnabled(false);
							userPhoneInput.setEnabled(false);

							AlertUtil.ClickListener clickListener = new AlertUtil.ClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									signNumInput.requestFocus();
								}
							};
							AlertUtil alert = new AlertUtil();
							alert.setClickListener(clickListener);
							alert.showConfirm(getContext(), resultText);
						}else {
							new AlertUtil().showConfirm(getContext(), resultText);
						}
					}
				});
			}
		});

		findButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MiscUtils.hideKeyboardDelayed(userIdInput, getContext());

				// Hidden in ID mode, so this passes there; password mode requires the ID.
				if (!validateField(userIdInput, "아이디를 입력해 주세요.")) return;

				if (!validateField(userNameInput, "이름을 입력해 주세요.")) return;

				// Phone and email checks depend on which form is shown: type 0 checks the phone
				// field, type 1 checks both email parts.
				if (type == TYPE_PHONE && !validateField(userPhoneInput, "휴대폰번호를 입력해 주세요.")) return;

				if (type == TYPE_EMAIL){
					if (!validateField(emailIdInput, "E-mail 주소를 입력해 주세요.")) return;
					if (!validateField(emailDomainInput, "E-mail 주소를 입력해 주세요.")) return;
				}

				if (!authCodeSent){
					new AlertUtil().showConfirm(getContext(), "인증번호를 발송해 주세요.");
					return;
				}

				if (!validateField(signNumInput, "인증번호를 입력해 주세요.")) return;

				// Exact string comparison with no trimming; authCode stays "" until a lookup
				// succeeds, and the non-empty check above already rules out an empty input.
				if (!authCode.equals(signNumInput.getText().toString())){
					AlertUtil.ClickListener clickListener = new AlertUtil.ClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							signNumInput.requestFocus();
						}
					};
					AlertUtil alert = new AlertUtil();
					alert.setClickListener(clickListener);
					alert.showConfirm(getContext(), "인증번호가 올바르지 않습니다.");
					return;
				}

				if (findType == TYPE_ID){	// ID 찾기
					findLayout.setVisibility(View.GONE);
					resultLayout.setVisibility(View.VISIBLE);
					
					String userId = savedUserId;
					// Converts the join date from yyyy-MM-dd into a year-month-day form, then
					// fills the result template with the ID and that date.
					String joinDateText = StringDateUtils.convertDateFormat(joinDate, "yyyy-MM-dd", "yyyy년 MM월 dd일");
					String resultMsg = String.format(getString(R.string.txt_find_id_result), userId, joinDateText);
					resultText.setText(DeviceUtils.fromHtml(resultMsg));

				}else{	// PW 찾기
					
					// Requests a temporary password for the account identified by the app number
					// from the lookup, passing an empty second argument.
					HttpRequestClient requestClient = ApiRequestFactory.getInstance(getContext()).updateUserInfo(foundAppNumber, "", "PWTEMP");
					requestClient.showProgress(getContext());
					requestClient.enqueueForm(new ResponseCallback(getContext(), requestClient) {

						@Override
						protected void onError(Call apiCall, String error) {

						}

						@Override
						protected void onResult(Call apiCall, int resultCode, String resultText, JSONObject json, Response response) {
							if (resultCode > 0) {
								findLayout.setVisibility(View.GONE);
								resultLayout.setVisibility(View.VISIBLE);

								// Qualified with the activity because the callback's resultText
								// parameter shadows the field.
								AtvFindIdPwd.this.resultText.setText(getString(R.string.txt_find_pwd_result));
								// Hides the password button because this screen is already in
								// password mode.
								findPwdButton.setVisibility(View.GONE);
							}else{
								new AlertUtil().showConfirm(getContext(), resultText);
							}
						}
					});
				}

			}
		});
	}

}
