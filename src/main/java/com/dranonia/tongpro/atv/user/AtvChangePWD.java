/*
 * Lets a user replace a password passed in through the launching Intent with a new one.
 * shouldLoadData reads that password and a user index from the Intent, the onInit hooks bind and
 * set up the fields, and onLoadData wires the button. A click runs validateInputs, which stops at
 * the first failing check with an alert that refocuses the offending field, and only then does
 * requestPasswordChange send the new value to the server. Back needs two presses within two
 * seconds to close the screen.
 */
package com.dranonia.tongpro.atv.user;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.StringDateUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AtvChangePWD extends BaseActivity {

    private EditText currentPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;

    private Button changePwdButton;

    private String currentPassword;
    /**
     * User index sent with the update request; it is 0 when the Intent has no BUNDLE_KEY_INDEX
     * extra.
     */
    private int itemIndex;

    /**
     * True for two seconds after a first back press; resetBackPressedFlag clears it when that time
     * runs out.
     */
    private boolean backPressedOnce = false;
    private Toast exitToast = null;
    private Handler handler = new Handler();
    private Runnable resetBackPressedFlag = new Runnable() {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    };

    @Override
    protected void onInitViews() { addCenterView(R.layout.atv_change_pwd); }

    @Override
    public void onBackPressed() {
        // A second press inside the window hides the hint toast, drops the pending reset so it
        // cannot fire after finish, and closes the screen.
        if (backPressedOnce) {
            if (exitToast != null) {
                exitToast.cancel();
            }
            handler.removeCallbacks(resetBackPressedFlag);
            backPressedOnce = false;
            finish();
        } else {
            backPressedOnce = true;
            // Removing the old callback before posting keeps a single reset pending, so the
            // two-second window always counts from the latest press.
            handler.removeCallbacks(resetBackPressedFlag);
            handler.postDelayed(resetBackPressedFlag, 2000);
            // The toast is created once and reused, so cancel on the second press targets the
            // toast that is showing.
            if (exitToast == null) {
                exitToast = Toast.makeText(this, getString(R.string.txt_guide_app_finish), Toast.LENGTH_SHORT);
            }
            exitToast.show();
        }
    }
    @Override
    protected void onInitContent() {
        currentPwdInput = findViewById(R.id.edt_curnt_pwd);
        newPwdInput = findViewById(R.id.edt_change_pwd);
        confirmPwdInput = findViewById(R.id.edt_change_pwd_check);
        changePwdButton = findViewById(R.id.btn_change_pwd);
    }

    @Override
    protected void onInitListeners() {
        setTitleText("비밀번호 변경");
        // The left title button is hidden, so the title bar gives no other way back.
        leftButton.setVisibility(View.GONE);
        // Long press is turned off on both new-password fields, so a long press cannot open the
        // text selection menu on them.
        newPwdInput.setLongClickable(false);
        confirmPwdInput.setLongClickable(false);
        // Pre-fills the current password, which shows a value only if shouldLoadData has already
        // stored it.
        currentPwdInput.setText(currentPassword);
    }

    @Override
    protected void onLoadData() {
        changePwdButton.setOnClickListener(view -> {
            // 유저가 입력한 현재 비밀번호와 정보를 확인
            if (!validateInputs()) {
                return;
            }
            // 서버에 요청 보냄
            requestPasswordChange();
        });
        // setFilters replaces the whole filter array of each field with the one built by
        // createSpaceFilters.
        newPwdInput.setFilters(StringDateUtils.createSpaceFilters(getContext()));
        confirmPwdInput.setFilters(StringDateUtils.createSpaceFilters(getContext()));
    }
    @Override
    protected boolean shouldLoadData() {
        // A missing extra leaves currentPassword null; the check in validateInputs then always
        // fails, because equals(null) is false.
        currentPassword = getIntent().getStringExtra("BUNDLE_KEY_DATA");
        itemIndex = getIntent().getIntExtra("BUNDLE_KEY_INDEX", 0);
        return true;
    }

    private void requestPasswordChange() {
        String confirmPassword = confirmPwdInput.getText().toString();
        // Sends the confirm text, which validateInputs has already required to equal the new
        // password, with the field type "PW".
        HttpRequestClient request = ApiRequestFactory.getInstance(getContext()).updateUserInfo(itemIndex, confirmPassword, "PW");
        request.showProgress(getContext());
        request.enqueueForm(new ResponseCallback(getContext(), request) {
            @Override
            protected void onResult(Call call, int resultCode, String resultStr, JSONObject result, Response response) {
                // On a positive result code, the server message is shown and confirming it calls
                // openLogin(true); other codes do nothing in this override.
                if(resultCode > 0)
                {
                    AlertUtil alert = new AlertUtil();
                    alert.setClickListener(new AlertUtil.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            openLogin(true);
                        }
                    });
                    alert.showConfirm(AtvChangePWD.this.getContext(), resultStr);
                }
            }

            @Override
            protected void onError(Call request, String errorMsg) {

            }
        });
    }

    /**
     * Checks run in this order: current password matches, new password present and valid, confirm
     * present and valid, then new equals confirm; the first failure returns false.
     */
    private boolean validateInputs(){

        String currentPassword = currentPwdInput.getText().toString();
        String newPassword = newPwdInput.getText().toString();
        String confirmPasswordText =confirmPwdInput.getText().toString();
        AlertUtil alert = new AlertUtil();

        // The local currentPassword shadows the field, so this compares what was typed against the
        // value from the Intent.
        if (!currentPassword.equals(this.currentPassword) ) {
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int index) {
                    currentPwdInput.requestFocus();
                }
            });
            alert.showConfirm(getContext(),"임시 비밀번호가 일치하지 않습니다.");
            return false;
        }

        if (StringDateUtils.isEmpty(newPassword)) {
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int index) {
                    newPwdInput.requestFocus();
                }
            });
            alert.showConfirm(getContext(),"변경 할 비밀번호를 입력해 주세요.");
            return false;
        }
        if (!isValidPassword(newPassword)) {
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int index) {
                    newPwdInput.requestFocus();
                }
            });
            alert.showConfirm(getContext(),"비밀번호는 8~12자리이며 영문/숫자/특수기호를 포함하여야 합니다.<br>특수기호는 ! @  # $ % ^ * ? _ ~ 만 사용 가능합니다.");
            return false;
        }

        if (StringDateUtils.isEmpty(confirmPasswordText)) {
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int index) {
                    confirmPwdInput.requestFocus();
                }
            });
            alert.showConfirm(getContext(),"비밀번호 확인을 입력해 주세요.");
            return false;
        }

        if (!isValidPassword(confirmPasswordText)) {
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int index) {
                    confirmPwdInput.requestFocus();
                }
            });
            alert.showConfirm(getContext(),"비밀번호는 8~12자리이며 영문/숫자/특수기호를 포함하여야 합니다.<br>특수기호는 ! @  # $ % ^ * ? _ ~ 만 사용 가능합니다.");
            return false;
        }

        if (!newPassword.equals(confirmPasswordText)) {
            alert.setClickListener(new AlertUtil.ClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int index) {
                    confirmPwdInput.requestFocus();
                }
            });
            alert.showConfirm(getContext(),"비밀번호가 일치하지 않습니다.\n확인해 주세요.");
            return false;
        }
        return true;
    }

    public boolean isValidPassword(String password) {
        // Requires at least one letter, one of ! @ # $ % ^ * ? _ ~, and one digit, with 8 to 12
        // characters in total. For example, "abc12345!" (9 characters) matches, "abcd1234" fails
        // for lack of a symbol, and "a1!" fails on length.
        String regex = "^(?=.*[a-zA-Z])(?=.*[!@#$%^*?_~])(?=.*[0-9]).{8,12}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(password);
        // matches() tests the whole string, so the anchors and the length bound apply to the full
        // input.
        return matcher.matches();
    }
}
