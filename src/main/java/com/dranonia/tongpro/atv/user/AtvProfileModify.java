package com.dranonia.tongpro.atv.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * User 회원정보 수정화면
 * @desc  AtvProfile 이 넘겨준 회원정보(이름, 전화번호, 이메일)를 수정하여 저장한다.
 *        저장되면 환경설정의 userInfo 를 갱신하고 RESULT_OK 로 돌아간다.
 */
public class AtvProfileModify extends BaseActivity {

	private TextView		idText;
	private EditText		nameInput;
	private EditText		phoneInput;
	private EditText		emailInput;
	private String 			title = "회원정보 수정";
	private JSONObject		modifyInfo;		// 수정할 회원정보 (AtvProfile 의 userInfo)


	/**
	 * 회원정보로 입력화면 구성하기
	 */
	private void loadModifyInfo() {
		idText.setText(JsonUtil.getStringOrDefault(modifyInfo, "u_userID", ""));
		nameInput.setText(JsonUtil.getStringOrDefault(modifyInfo, "u_userName", ""));
		phoneInput.setText(JsonUtil.getStringOrDefault(modifyInfo, "u_phoneNumber", ""));
		emailInput.setText(JsonUtil.getStringOrDefault(modifyInfo, "u_email", ""));
	}

	/**
	 * 입력값 확인: 이름과 전화번호는 필수, 이메일은 입력한 경우에만 형식을 확인한다.
	 */
	private boolean validateInputs(String name, String phone, String email) {
		AlertUtil alert = new AlertUtil();

		if (StringDateUtils.isEmpty(name)) {
			alert.showConfirm(getContext(), "이름을 입력해 주세요.");
			nameInput.requestFocus();
			return false;
		}
		if (StringDateUtils.isEmpty(phone)) {
			alert.showConfirm(getContext(), "휴대폰 번호를 입력해 주세요.");
			phoneInput.requestFocus();
			return false;
		}
		if (!phone.matches("[0-9-]+")) {
			alert.showConfirm(getContext(), "휴대폰 번호를 확인해 주세요.");
			phoneInput.requestFocus();
			return false;
		}
		if (!StringDateUtils.isEmpty(email) && !StringDateUtils.isValidEmail(email)) {
			alert.showConfirm(getContext(), "이메일 형식을 확인해 주세요.");
			emailInput.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * UpdateUserInfo 로 회원정보(updateItem "INFO")를 저장한다. 바뀐 값들은 userInfo 와 같은 이름으로
	 * 함께 보낸다.
	 */
	private void requestModify(final String name, final String phone, final String email) {
		HttpRequestClient request = ApiRequestFactory.getInstance(getContext()).updateUserInfo(appNumber, "", "INFO");
		request.addParameter("u_userName", name);
		request.addParameter("u_phoneNumber", phone);
		request.addParameter("u_email", email);
		request.showProgress(getContext());
		request.enqueueForm(new ResponseCallback(getContext(), request) {
			@Override
			protected void onResult(Call call, int resultCode, String resultMsg, JSONObject resultJson, Response response) {
				AlertUtil alert = new AlertUtil();
				if (resultCode > 0) {
					// 저장된 회원정보 갱신: AtvProfile 은 돌아온 뒤 환경설정에서 다시 읽는다.
					JsonUtil.putValue(modifyInfo, "u_userName", name);
					JsonUtil.putValue(modifyInfo, "u_phoneNumber", phone);
					JsonUtil.putValue(modifyInfo, "u_email", email);
					UserPreferences.getInstance().setUserInfo(getContext(), modifyInfo);
					Logger.logDebug("회원정보 수정 후 userInfo : " + modifyInfo);

					setResult(Activity.RESULT_OK);
					alert.setClickListener(new AlertUtil.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alert.showConfirmDialog(getContext(),
							StringDateUtils.isEmpty(resultMsg) ? "회원정보가 수정되었습니다." : resultMsg, false);
				} else if (!StringDateUtils.isEmpty(resultMsg)) {
					// An HTTP error (-99) has no message; ResponseCallback already showed a toast.
					alert.showConfirm(getContext(), resultMsg);
				}
			}

			@Override
			protected void onError(Call call, String errorMessage) {
				// ResponseCallback has already shown the network error.
			}
		});
	}

	@Override
	protected void onInitViews() {
		addCenterView(R.layout.atv_profile_modify);
	}

	@Override
	protected void onLoadData() {

		// 저장
		topRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameInput.getText().toString().trim();
				String phone = phoneInput.getText().toString().trim();
				String email = emailInput.getText().toString().trim();
				if (validateInputs(name, phone, email)) {
					requestModify(name, phone, email);
				}
			}
		});
	}

	@Override
	protected void onInitContent() {
		idText = findViewById(R.id.txt_modify_id);
		nameInput = findViewById(R.id.edt_modify_name);
		phoneInput = findViewById(R.id.edt_modify_phone);
		emailInput = findViewById(R.id.edt_modify_email);
	}

	@Override
	protected boolean shouldLoadData() {
		// Without the member's data there is nothing to edit: BaseActivity then shows a retry
		// message and finishes.
		modifyInfo = JsonUtil.parseObject(getIntent().getStringExtra("BUNDLE_KEY_JSON"));
		return (modifyInfo != null);
	}

	@Override
	protected void onInitListeners() {
		setTitleText(title);
		setupBackButton();

		topRightText.setVisibility(View.VISIBLE);
		topRightText.setText("저장");

		loadModifyInfo();
	}
}
