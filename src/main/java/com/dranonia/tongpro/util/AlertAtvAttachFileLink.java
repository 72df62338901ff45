/*
 * Shows a two-slot dialog that lets the user either pick up to two files or type up to two URLs,
 * depending on the UI_TYPE extra, and returns the slots to the caller. onCreate wires the views
 * first, then sets up the slots for the mode, then loads any earlier values from the intent. In
 * file mode each slot's attach button launches AtvDocList. The chosen file comes back through
 * onActivityResult into parallel name, path and size lists, all indexed by slot. Save packs those
 * lists and the record of removals into the result intent.
 */
package com.dranonia.tongpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.AtvDocList;
import com.dranonia.tongpro.atv.community.AtvWrite;
import com.dranonia.tongpro.view.EditTextForKeyEvent;

import java.util.ArrayList;

public class AlertAtvAttachFileLink extends Activity {
	/**
	 * Set once in onCreate after prefilled text is loaded. When true, save goes ahead even after
	 * both boxes are cleared, and returns the emptied lists instead of the empty-input alert.
	 */
	private boolean hasInitialText = false;

	/**
	 * Parallel lists indexed by slot 0 and 1. When the caller sends none, loadIntentData fills
	 * each with two empty strings, so later set(index, ...) calls have a position to replace.
	 */
	private ArrayList<String> fileNames = null;
	private ArrayList<String> filePaths = null;
	private ArrayList<String> fileSizes = null;
	private ArrayList<String> urlLinks = null;
	private ArrayList<String> attachIds = null;

	/**
	 * "FILE" selects file mode and any other value selects URL mode. onCreate overwrites this
	 * default with the UI_TYPE extra.
	 */
	private String uiType = "FILE";
	private String callerName = "";

	/**
	 * Created only when ATTACH_ID_LIST arrives. Position i holds the saved attach ID to delete
	 * once slot i is cleared or replaced, and an empty string otherwise.
	 */
	private ArrayList<String> attachDelIds = null;
	private View alertContainer = null;
	private ImageButton closeButton = null;
	private TextView titleView = null;
	private Button saveButton = null;

	/**
	 * One entry per slot. findViews fills them from the section_1 and section_2 layouts.
	 */
	private LinearLayout[] sectionLayouts = new LinearLayout[2];

	private EditTextForKeyEvent[] inputBoxes = new EditTextForKeyEvent[2];
	private ImageView[] clearButtons = new ImageView[2];
	private Button[] attachButtons = new Button[2];

	/**
	 * Paths of cleared files, in click order. Clearing an empty slot appends an empty string.
	 */
	private ArrayList<String> deletedFilePaths = null;

	/**
	 * Gate for save. It checks raw length, so a box holding only spaces counts as input here.
	 */
	private boolean hasAnyInput() {
		if (hasInitialText)
			return true;
		for (int index = 0; index < 2; index++) {
			if (inputBoxes[index].getText().toString().length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Unlike hasAnyInput this trims, so whitespace-only prefills do not count. onCreate calls it
	 * once to set hasInitialText.
	 */
	private boolean hasNonBlankText() {
		boolean result = false;
		for (int index = 0; index < 2; index++) {
			if (inputBoxes[index].getText().toString().trim().length() > 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Must run after findViews because it writes into the input boxes. A FILE_NAME_LIST is read at
	 * slots 0 and 1 directly, so it must hold at least two entries.
	 */
	private void loadIntentData() {
		Logger.logIntent(getIntent());
		fileNames = getIntent().getStringArrayListExtra("FILE_NAME_LIST");

		if (fileNames == null) {
			fileNames = new ArrayList<String>();
			for (int i = 0; i < 2; i++) {
				fileNames.add(i, "");
			}
		} else {
			for (int i = 0; i < 2; i++) {
				inputBoxes[i].setText(fileNames.get(i));
				inputBoxes[i].setMaxLines(1);
			}
		}

		filePaths = getIntent().getStringArrayListExtra("FILE_PATH_LIST");
		if (filePaths == null) {
			filePaths = new ArrayList<String>();
			for (int i = 0; i < 2; i++)
				filePaths.add(i, "");
		}

		fileSizes = getIntent().getStringArrayListExtra("FILE_SIZE_LIST");
		if (fileSizes == null) {
			fileSizes = new ArrayList<String>();
			for (int i = 0; i < 2; i++)
				fileSizes.add(i, "");
		}

		urlLinks = getIntent().getStringArrayListExtra("URL_LINK_LIST");
		if (urlLinks == null) {
			urlLinks = new ArrayList<String>();
			for (int i = 0; i < 2; i++) {
				urlLinks.add(i, "");
			}
		} else {
			// Writes one box per URL entry. If both FILE_NAME_LIST and URL_LINK_LIST are sent, the
			// URLs replace the file names shown in the boxes.
			for (int i = 0; i < urlLinks.size(); i++) {
				inputBoxes[i].setText(urlLinks.get(i));
			}
		}

		attachIds = getIntent().getStringArrayListExtra("ATTACH_ID_LIST");
		// Without attach IDs, attachDelIds stays null, the clear and pick handlers leave it alone,
		// and it is returned as null.
		if (attachIds != null) {
			attachDelIds = new ArrayList<String>();
			for (int idx = 0; idx < 2; idx++) {
				attachDelIds.add("");
			}
			Logger.logDebug("mAttachIDList = " + attachIds);
		}

		Logger.logDebug("mFileNameList = " + fileNames);
		Logger.logDebug("mFilePathList = " + filePaths);
		Logger.logDebug("mUrlLinkList = " + urlLinks);
	}

	/**
	 * Blank or whitespace-only text counts as valid, so one slot may stay empty. Otherwise the
	 * untrimmed text is matched against Patterns.WEB_URL.
	 */
	private boolean isValidUrl(String urlString) {
		boolean result = true;
		String url = urlString.trim();
		if (url.length() > 0) {
			boolean isMatch = Patterns.WEB_URL.matcher(urlString).matches();
			if (isMatch) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	private void initDefaults() {

	}

	private void setClickListeners() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In file mode the three file lists go back as the slots hold them. URL mode first
				// validates both boxes and copies them into urlLinks.
				if (hasAnyInput()) {
					Intent intent = new Intent();

					ArrayList<String> targetList = null;
					String targetKey = "";
					if (uiType.equals("FILE")) {
						intent.putStringArrayListExtra("FILE_PATH_LIST", filePaths);
						intent.putStringArrayListExtra("FILE_NAME_LIST", fileNames);
						intent.putStringArrayListExtra("FILE_SIZE_LIST", fileSizes);

						// File mode returns attachDelIds twice, under FILE_DEL_ID_LIST and under
						// ATTACH_DEL_LIST.
						targetList = attachDelIds;
						targetKey = "FILE_DEL_ID_LIST";
					} else {
						// Slot 0 is checked before slot 1. On the first invalid URL a toast is
						// shown and the dialog stays open, though slot 0 may already have been
						// copied into urlLinks.
						for (int index = 0; index < 2; index++) {
							String inputUrl = inputBoxes[index].getText().toString();
							if (!isValidUrl(inputUrl)) {
								AlertUtil.showShortToast(getContext(), "URL 형식이 올바르지 않습니다.");
								return;
							}
							urlLinks.set(index, inputUrl);
						}

						targetList = urlLinks;
						targetKey = "URL_LINK_LIST";
					}

					intent.putStringArrayListExtra(targetKey, targetList);
					intent.putExtra("ATTACH_DEL_LIST", attachDelIds);
					intent.putExtra("DELETE_FILE_LIST", deletedFilePaths);

					setResult(RESULT_OK, intent);
					finish();
				} else {
					String errmsg = "";

					// The alert text depends on the mode: a file prompt or a link prompt.
					if (uiType.equals("FILE")) {
						errmsg = "파일을 선택해 주세요.";
					} else {
						errmsg = "링크(url)을 입력해 주세요.";
					}

					new AlertUtil().showConfirm(getContext(), errmsg);
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Section layouts are found by the built names section_1 and section_2. Each child view gets
	 * its slot index as a tag, so the shared listeners in setupForType can tell which slot was
	 * tapped.
	 */
	private void findViews() {
		alertContainer = findViewById(R.id.baseAlertOut);
		closeButton = findViewById(R.id.btnAlertClose);
		titleView = findViewById(R.id.alertTitle);
		saveButton = findViewById(R.id.btnAlertSave);

		for (int i = 0; i < 2; i++) {
			int layoutID = getResources().getIdentifier("section_" + (i + 1), "id", getPackageName());
			sectionLayouts[i] = findViewById(layoutID);
			inputBoxes[i] = sectionLayouts[i].findViewById(R.id.inputBox);
			clearButtons[i] = sectionLayouts[i].findViewById(R.id.btnInputX);
			attachButtons[i] = sectionLayouts[i].findViewById(R.id.btnAttachFile);

			inputBoxes[i].setTag(i);
			clearButtons[i].setTag(i);
			attachButtons[i].setTag(i);
		}
	}

	/**
	 * Must run after findViews. In file mode the boxes are display-only and only the clear and
	 * attach buttons change them. In URL mode the attach buttons are hidden and the boxes become
	 * editable URL fields.
	 */
	private void setupForType(String uiTypeParam) {
		if (uiTypeParam.equals("FILE")) {
			titleView.setText("파일 첨부하기");
			for (int i = 0; i < 2; i++) {
				inputBoxes[i].setClickable(false);
				inputBoxes[i].setFocusable(false);
				inputBoxes[i].setLongClickable(false);
				inputBoxes[i].clearFocus();

				clearButtons[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						Logger.logError("kwm_remove name = " + fileNames.get(index));
						Logger.logError("kwm_remove path  = " + filePaths.get(index));
						// Records the path before blanking the slot. The slot's size entry is left
						// as it was.
						deletedFilePaths.add(filePaths.get(index));
						inputBoxes[index].setText("");
						fileNames.set(index, "");
						filePaths.set(index, "");

						// If the slot held a saved attachment, its ID is copied into attachDelIds
						// at the same index.
						if (attachIds != null && !StringDateUtils.isEmpty(attachIds.get(index))) {
							attachDelIds.set(index, attachIds.get(index));
							Logger.logError("kwm_mAttachDelList = " + attachDelIds);
						}
					}
				});

				attachButtons[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						Intent intent = new Intent(AlertAtvAttachFileLink.this, AtvDocList.class);
						intent.putExtra("INDEX", index);
						// onActivityResult checks for request code 1. INDEX makes the round trip,
						// so the picked file lands in the slot that launched the picker.
						startActivityForResult(intent, 1);
					}
				});
			}
		} else {
			titleView.setText("링크(URL) 추가하기");

			alertContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MiscUtils.hideKeyboardDelayed(v, getContext());

					// When opened from AtvWrite, that screen's keyboard is also hidden.
					if (callerName.equals("AtvWrite")) {
						AtvWrite.hideKeyboard(getContext(), true);
					}
				}
			});

			for (int i = 0; i < 2; i++) {

				attachButtons[i].setVisibility(View.GONE);

				inputBoxes[i].setPrivateImeOptions("defaultInputmode=english;");
				inputBoxes[i].setInputType(InputType.TYPE_TEXT_VARIATION_URI);

				inputBoxes[i].setOnKeyPreImeListener(new EditTextForKeyEvent.OnKeyPreImeListener() {
					@Override
					public boolean handleKeyPreIme(int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (callerName.equals("AtvWrite")) {
									AtvWrite.hideKeyboard(getContext(), true);
								}
							}
						}
						// Returning false lets the back key go on to its normal handling after the
						// AtvWrite keyboard is hidden.
						return false;
					}
				});

				inputBoxes[i].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (callerName.equals("AtvWrite")) {
								AtvWrite.hideKeyboard(getContext(), false);
							}
							v.requestFocus();
							MiscUtils.toggleKeyboard(v, false);
						}
						return false;
					}
				});

				clearButtons[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						inputBoxes[index].setText("");
					}
				});
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Zero animation resources close the dialog without a transition.
		this.overridePendingTransition(0, 0);
	}

	protected Context getContext() {
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logError("requestCode : " + requestCode);
		Logger.logError("resultCode : " + resultCode);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// A result with no INDEX falls back to slot 0.
			int index = data.getIntExtra("INDEX", 0);
			String fileName = data.getExtras().getString("FILE_NAME");
			String filePath = data.getExtras().getString("FILE_PATH");
			String fileSize = data.getExtras().getString("FILE_SIZE");

			inputBoxes[index].setText(fileName);

			// These checks only skip the write when a list is empty. The two-entry lists built in
			// loadIntentData always pass.
			if (fileNames.size() > 0) {
				fileNames.set(index, fileName);
			}

			if (filePaths.size() > 0) {
				filePaths.set(index, filePath);
			}

			if (fileSizes.size() > 0) {
				fileSizes.set(index, fileSize);
			}

			// Picking a new file over a saved attachment marks the old attach ID for deletion,
			// just as clearing it does.
			if (attachIds != null && !StringDateUtils.isEmpty(attachIds.get(index))) {
				attachDelIds.set(index, attachIds.get(index));
				Logger.logError("kwm_mAttachDelList = " + attachDelIds);
			}

			Logger.logError("kwm_fileName = " + fileNames);
			Logger.logError("kwm_filePath = " + filePaths);
			Logger.logError("kwm_fileSize = " + fileSizes);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede setContentView, because Android requires window features to be requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alert_attach_file);

		uiType = getIntent().getStringExtra("UI_TYPE");
		callerName = getIntent().getStringExtra("CALL_ATV_NM");

		// Created before any clear button can be pressed, since those listeners append to it.
		deletedFilePaths = new ArrayList<String>();

		findViews();
		setupForType(uiType);
		setClickListeners();
		initDefaults();
		loadIntentData();

		// Computed after loadIntentData, so the prefilled text decides whether an empty save is
		// allowed.
		hasInitialText = hasNonBlankText();
	}

	@Override
	protected void onPause() {
		// Leaving this screen also hides the keyboard of an AtvWrite caller.
		if (callerName.equals("AtvWrite")) {
			AtvWrite.hideKeyboard(getContext(), true);
		}
		super.onPause();
	}
}
