/*
 * Asks for a reason in one text field, prefilled from BUNDLE_KEY_DATA and titled from
 * BUNDLE_KEY_TITLE or a default. OK returns the text as RESULT_DATA, but only when it is not
 * empty. Cancel returns RESULT_OK with an empty RESULT_DATA, while the close button returns
 * RESULT_CANCELED with no data. Callers tell these cases apart by result code and text.
 */
package com.dranonia.tongpro.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranonia.tongpro.R;

public class AlertAtvPrompt extends Activity {
	private LinearLayout baseLayout;
	private TextView titleText;
	private EditText inputEdit;
	private ImageButton closeButton;
	private Button cancelButton;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.atv_alert_prompt);

		baseLayout = findViewById(R.id.baseAlertOut);
		titleText = findViewById(R.id.txtAlertTitle);
		inputEdit = findViewById(R.id.edtAlertContent);
		closeButton = findViewById(R.id.btnAlertX);
		cancelButton = findViewById(R.id.btnAlertCancel);
		okButton = findViewById(R.id.btnAlertOk);

		Logger.logIntent(getIntent());

		String title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
		String data = getIntent().getStringExtra("BUNDLE_KEY_DATA");

		inputEdit.setVisibility(View.VISIBLE);
		if (StringDateUtils.isEmpty(title)) {
			title = "사유 입력";
		}
		if (!StringDateUtils.isEmpty(data)) {
			inputEdit.setText(data);
		}
		// The title is passed through DeviceUtils.fromHtml before display, so it is treated as
		// HTML text.
		titleText.setText(DeviceUtils.fromHtml(title));

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String txt = inputEdit.getText().toString();

				// An empty reason keeps the dialog open; whether whitespace-only text counts as
				// empty depends on StringDateUtils.isEmpty.
				if (StringDateUtils.isEmpty(txt)) {
					AlertUtil.showShortToast(getApplicationContext(), "사유를 작성해 주세요.");
					return;
				}

				Intent intent = new Intent();
				intent.putExtra("RESULT_DATA", txt);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A cancel still reports RESULT_OK, so callers see an empty reason rather than a
				// cancelled dialog.
				String txt = "";

				Intent intent = new Intent();
				intent.putExtra("RESULT_DATA", txt);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Tapping the base layout around the field hides the keyboard through
		// MiscUtils.hideKeyboardDelayed.
		View.OnClickListener hideScreenListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MiscUtils.hideKeyboardDelayed(view, getApplicationContext());
			}
		};

		baseLayout.setOnClickListener(hideScreenListener);
	}
}
