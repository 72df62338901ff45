/*
 * Composes a push notification for the community and recipients named in the launching intent,
 * keeping the text within 80 bytes as counted in EUC-KR. shouldLoadData reads the extras,
 * onInitContent binds the views, onInitListeners fills the labels and the starting byte count, and
 * onLoadData attaches the input, focus and send listeners. A text watcher recounts bytes on every
 * edit and trims small overflows. The send button checks recipients, text and length again before
 * sendPush posts the message, and a result shows an alert whose button closes the screen.
 */
package com.dranonia.tongpro.atv.community;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.view.EditTextForKeyEvent;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AtvSendMessage extends BaseActivity {
	// ===========================================================
	// Fields
	// ===========================================================
	private String title = "";
	private ScrollView scrollView = null;
	private TextView receiverListText = null;
	private TextView guideText = null;
	private EditTextForKeyEvent messageInput = null;
	private TextView messageLengthText = null;
	private Button sendButton = null;
	/**
	 * EUC-KR encoding of the current input, refreshed by onInitListeners and on every text change;
	 * its length drives the byte label and the limit.
	 */
	private byte[] messageBytes;
	
	/**
	 * Number of trims since the last limit notice was dismissed. showPushNotice opens a dialog
	 * only when it is exactly 1, so repeated trims do not stack dialogs, and the dialog button
	 * sets it back to 0.
	 */
	private int pushNoticeCount = 0;
	private String pushName = "";
	private int communityId = 0;

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	protected void onInitViews() {

		addCenterView(R.layout.atv_send_message);
	}

	@Override
	protected void onLoadData() {
		
		// Needs messageInput and messageLengthText already bound by onInitContent, since both are
		// used directly here and inside the watcher.
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					messageBytes = messageInput.getText().toString().getBytes("EUC-KR"); 

					// Counted in bytes, not characters: EUC-KR stores each Hangul syllable in two
					// bytes and ASCII in one, so 40 syllables give 80 and fit, while a 41st gives
					// 82, lands in the trimming branch and is removed again.
					int length = messageBytes.length;
					messageLengthText.setText("내용 직접 입력 (" + length + "/80 byte)");
					
					// Only an overflow of up to two bytes is trimmed
					if (length > 82) {

					} else if ( length <= 80) {

					} else {
						try {
							// Removes the last two characters (not bytes) of the text just entered,
							// wherever it went, or the one character typed. Because this edits the
							// text, onTextChanged runs again with the new length.
							messageInput.getEditableText().replace(Math.max(start, start+count-2), start+count, "");
							// showPushNotice reads this counter, so it must be raised before the
							// call for the first trim to show the notice.
							pushNoticeCount ++;
							showPushNotice(messageInput, "푸시알림은 80byte까지만 입력 가능합니다.");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (UnsupportedEncodingException encodingError) {
					encodingError.printStackTrace();
				}
				
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Logger.logError("focused : " + hasFocus);
				// Removing any pending scroll first keeps at most one queued; gaining focus
				// scrolls the page down by 180 dp after 200 ms, and losing focus cancels it.
				handler.removeCallbacks(scrollRunnable);
				if (hasFocus) {
					handler.postDelayed(scrollRunnable, 200);
				}
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in order: guest access, recipient label, non-empty text, then byte
				// length; the first failure shows its alert and returns without sending.
				if(isGuestBlocked(true)) {
					return;
				}
				String recipientString = receiverListText.getText().toString();
				if(StringDateUtils.isEmpty(recipientString)) {
					AlertUtil alertUtil = new AlertUtil();
					alertUtil.showConfirm(getContext2(), "수신자를 선택해 주세요.");
					return;
				}
				
				String message = messageInput.getText().toString();
				if(StringDateUtils.isEmpty(message)) {
					AlertUtil alertUtil = new AlertUtil();
					alertUtil.showConfirm(getContext2(), "내용을 입력해 주세요.");
					return;
				}
				
				try {
					byte[] contentBytes = message.getBytes("EUC-KR");
					int contentLength = contentBytes.length;
					
					// Checked again here because the watcher trims only overflows of one or two
					// bytes, so longer input such as a paste can still exceed 80.
					if(contentLength > 80 ){
						AlertUtil alertUtil = new AlertUtil();
						alertUtil.showConfirm(getContext2(), "푸시알림은 80byte까지\n작성할 수 있습니다.");
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				sendPush();
			}
		});
	}
	
	
	
	private Handler handler = new Handler();
	private Runnable scrollRunnable = new Runnable() {

		@Override
		public void run() {
			// Guards a run before onInitContent has bound the scroll view.
			if (scrollView != null) {
				Logger.logError("스크롤하기");
				scrollView.smoothScrollBy(0, (int) ImageUtils.dpToPx(getContext2(), 180));
			}
		}
	};
	
	
	
	@Override
	protected void onInitContent() {
		scrollView = findViewById(R.id.scroll);
		receiverListText = findViewById(R.id.txt_receiver_list);
		messageInput = findViewById(R.id.edtMessage);
		messageLengthText = findViewById(R.id.txtMessageLength);
		guideText = findViewById(R.id.txt_sms_guid_1);
		sendButton = findViewById(R.id.btn_send_push);
	}

	@Override
	protected boolean shouldLoadData() {
		Logger.logIntent(getIntent());
		// Missing extras leave title and pushName null and communityId 0; the method returns true
		// in every case.
		title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
		pushName = getIntent().getStringExtra("pushName");
		communityId = getIntent().getIntExtra("cmt_communityID", 0);
		
		return true;
	}
	
	@Override
	protected void onInitListeners() {
		titleText.setText(title);
		// Resets the notice counter and shows 0 of 80 first; the count is replaced only if the
		// input already holds text.
		pushNoticeCount = 0;
		guideText.setText(R.string.txt_push_guid_1);
		messageInput.setHint("푸시 알림보내기는 80byte 까지 입력\n가능합니다.");
		messageLengthText.setText("내용 직접 입력 (0/80 byte)");
		receiverListText.setText(pushName);
		
		try {
			messageBytes = messageInput.getText().toString().getBytes("EUC-KR");
			int length = messageBytes.length;
			if ( length > 0 ) {
				messageLengthText.setText("내용 직접 입력 (" + length + "/80 byte)");
			}
		} catch (UnsupportedEncodingException encodingError) {
			encodingError.printStackTrace();
		}
	}

	private void sendPush() {
		final String pushMessage = messageInput.getText().toString();

		// appNumber and schoolId are not declared here and come from the parent activity; the
		// progress indicator is shown before the request is queued.
		HttpRequestClient client = ApiRequestFactory.getInstance(getContext2()).reSendCommunityPush(appNumber, schoolId, communityId, 0, pushMessage );
		client.showProgress(getContext2());
		client.enqueue(new ResponseCallback(getContext2(), client) {

			@Override
			protected void onError(Call call, String message) {

			}

			@Override
			protected void onResult(Call call, int code, String message, JSONObject response,
									Response data) {
				// The alert's button finishes the activity, so the user sees the confirmation
				// before the screen closes.
				AlertUtil alertUtil = new AlertUtil();
				alertUtil.setClickListener(new AlertUtil.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertUtil.showAlert(getContext2(), "알림이 전달되었습니다.");
			}
		});

	}

	protected void showPushNotice(final EditTextForKeyEvent editText, String str) {
		if (pushNoticeCount == 1) {
			// The input stops taking focus while the dialog is up; the dialog button resets the
			// counter, hides the keyboard and makes the field focusable again.
			editText.setFocusable(false);

			AlertUtil alertUtil = new AlertUtil();
			alertUtil.setClickListener(new AlertUtil.ClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					pushNoticeCount = 0;
					MiscUtils.hideKeyboardDelayed(messageInput, getContext2());
					editText.setFocusableInTouchMode(true);
					editText.setFocusable(true);
				}
			});
			alertUtil.showConfirmDialog(getContext2(), str, false);
		}
	}


	@Override
	public void onBackPressed() {

		// Only text in the input triggers the confirmation; the activity finishes when the dialog
		// reports button index 1, and any other choice keeps the screen open.
		if (messageInput.getText().toString().length() > 0) {
			AlertUtil alertUtil = new AlertUtil();
			AlertUtil.ClickListener clickListener = new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(1 == which) {
						finish();
					}
				}
			};
			alertUtil.setClickListener(clickListener);
			alertUtil.showBasicDialog(getContext2(),
					"알림",
					"입력 중인 메시지가 있습니다.<br>메시지 입력을 종료 하시겠습니까?",
					"확인",
					"취소",
					true);
		}else {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {

		// Drops a pending scroll so it cannot run against a destroyed activity, and hides the
		// keyboard before teardown.
		if (handler != null)
			handler.removeCallbacks(scrollRunnable);
		
		MiscUtils.hideKeyboardDelayed(messageInput, getContext2());
		super.onDestroy();
	}
}
