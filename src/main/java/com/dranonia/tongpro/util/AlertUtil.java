/*
 * Builds the app's pop-ups: centered toasts, custom Dialog windows inflated from layouts, and
 * platform AlertDialogs. Each user choice is routed to one of three listener fields set on the
 * same AlertUtil instance. Each show method wires its buttons to dismiss the dialog and then call
 * a listener with a code: 1 for OK or positive, -1 for cancel, close or back, a 1-based button
 * number, a list position, or a text result. The listeners are read when a button is tapped, not
 * when the dialog is shown, so replacing one also changes what already open dialogs report. Two
 * list adapters fill the school list and the plain-text list.
 */
package com.dranonia.tongpro.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranonia.tongpro.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertUtil {
	/**
	 * Shared by every caller; keeping the last toast lets showToast cancel it, so a new message
	 * replaces the previous one instead of queuing behind it.
	 */
	protected static Toast toast = null;
	/**
	 * Set by row clicks in showChangeSchoolDialog and to 0 on entering order mode, so the OK button
	 * reports the row checked last.
	 */
	int selectedPosition = -1;
	/**
	 * Static and overwritten for every button that showButtonDialog adds, so after a call it holds
	 * the number of buttons in the last such dialog, across all instances.
	 */
	public static int buttonIndex = 0;

	/**
	 * Cancels any toast still on screen before making the new one, then centers it with no offset.
	 */
	private static void showToast(Context context, String message, int duration) {
		if (toast != null)
			toast.cancel();

		toast = Toast.makeText(context, message, duration);
		toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showEmptyToast(Context context, String message) {

	}

	/**
	 * The long and short wrappers differ only in the platform duration constant they pass to
	 * showToast.
	 */
	public static void showLongToast(Context context, String message) {
		showToast(context, message, Toast.LENGTH_LONG);
	}

	public static void showShortToast(Context context, String message) {
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	/**
	 * The code's meaning depends on the dialog: 1 or -1 for OK or cancel, a 1-based button number
	 * in showButtonDialog, 1 or 2 for positive or negative in createDialogBuilder, or a list row
	 * in showChangeSchoolDialog.
	 */
	public interface ClickListener {
		void onClick(DialogInterface dialog, int which);
	}

	/**
	 * Receives a row position plus its item, which is a school JSONObject or a String depending on
	 * the dialog.
	 */
	public interface ItemListener {
		void onItem(DialogInterface dialog, int item, Object obj);
	}

	/**
	 * Called only by showLeaveDialog, which passes which 1 and the string true or false.
	 */
	public interface InputListener {
		void onInput(DialogInterface dialog, int which, String item);
	}

	/**
	 * Replaces the container's children with one button per label, separated by thin lines, and
	 * reports the tapped label's 1-based position through clickListener. Example with labels A, B,
	 * C: A gets the top background and a line, B gets the middle background and a line, and C gets
	 * the bottom background with no line; tapping B reports which 2.
	 */
	public void showButtonDialog(Context context, String... buttonText) {
		final Dialog dialog = new Dialog(context, R.style.Theme_TongAlert);
		dialog.setContentView(R.layout.alert_common_v4);
		dialog.setCancelable(true);

		LinearLayout baseAlertOut = dialog.findViewById(R.id.baseAlertOut);
		Button btnCommon = null;

		// Every button is 200 dp wide and 50 dp tall, converted to pixels for the screen density;
		// the 1 dp divider lines match that width.
		int width = MiscUtils.dpToPx(context, 200);
		int height = MiscUtils.dpToPx(context, 50);

		ViewGroup.LayoutParams Param = new ViewGroup.LayoutParams(width, height);

		// 구분선 설정
		int lineWidth = MiscUtils.dpToPx(context, 200);
		int lineHeight = MiscUtils.dpToPx(context, 1);

		ViewGroup.LayoutParams lineParam = new ViewGroup.LayoutParams(lineWidth, lineHeight);

		///////////// 기존 menu 메뉴 제거
		if (baseAlertOut.getChildCount() > 0) {
			baseAlertOut.removeAllViewsInLayout();
		}

		// 넘겨받은 buttonText[] 배열 크기만큼 버튼 설정 //

		int btn_index = 0;
		for (String btnNm : buttonText) {
			btn_index++;
			buttonIndex = btn_index;

			Logger.logDebug("alertCommonV4 메뉴 셋팅 i =" + btn_index + " / btnNm = " + buttonText.length);
			btnCommon = new Button(context);

			btnCommon.setLayoutParams(Param);

			baseAlertOut.addView(btnCommon);

			btnCommon.setText(btnNm);
			btnCommon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			btnCommon.setTextColor(Color.parseColor("#211f20"));

			// The first button is handled before the last-button check, so it never gets the
			// bottom background; a single label ends up with the top background followed by a
			// line.
			if (buttonIndex == 1) {
				// 상단 버튼 배경 설정
				btnCommon.setBackgroundResource(R.drawable.s_btn_alert_top);

				// 구분선 추가
				View view = new View(context);
				view.setLayoutParams(lineParam);
				view.setBackgroundResource(R.color.line_color);
				baseAlertOut.addView(view);

			} else {
				btnCommon.setVisibility(View.VISIBLE);

				if (btn_index == buttonText.length) {
					// 버튼 배경 설정
					btnCommon.setBackgroundResource(R.drawable.s_btn_alert_bottom);

				} else {
					// 버튼 배경 설정
					btnCommon.setBackgroundResource(R.drawable.s_btn_alert_middle);

					// 구분선 추가
					View view = new View(context);
					view.setLayoutParams(lineParam);
					view.setBackgroundResource(R.color.line_color);
					baseAlertOut.addView(view);

				}
			}
			// Stores the 1-based index as a boxed Integer, which the click handler reads back
			// through toString and parseInt.
			btnCommon.setTag(buttonIndex);
			btnCommon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int which = Integer.parseInt(v.getTag().toString());

					dialog.dismiss();

					if (clickListener != null)
						clickListener.onClick(dialog, which);
				}
			});

		}

		// A tap on the backdrop around the buttons closes the dialog without calling
		// clickListener, so the caller gets no code for that dismissal.
		baseAlertOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Asks the user to type a confirmation word. OK reports whether the typed text matched, as the
	 * string true or false, through inputListener with which 1. OK does not dismiss the dialog, so
	 * it stays open after either result and the listener gets the dialog handle. Cancel and
	 * backdrop taps close the dialog with no callback.
	 */
	public void showLeaveDialog(Context context) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.alert_prompt);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout baseAlertOut = dialog.findViewById(R.id.baseAlertOut);
		LinearLayout innerBase = dialog.findViewById(R.id.innerBase);

		TextView txt1 = dialog.findViewById(R.id.txt1);

		final EditText confirmTxt = dialog.findViewById(R.id.confirmTxt);
		Button btnAlertCancel = dialog.findViewById(R.id.btnAlertCancel);
		Button btnAlertOk = dialog.findViewById(R.id.btnAlertOk);

			confirmTxt.setHint("\"탈퇴\"글자를 입력해 주세요.");
			txt1.setText(DeviceUtils.fromHtml( "탈퇴를 다시 한번 생각해보신 후<br>탈퇴를 원하실 경우<br>아래 칸에 <font color='#f05a89'>탈퇴</font>라고 입력해 주세요."));
			btnAlertOk.setText("탈퇴 완료");

		btnAlertOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares the raw field text exactly, with no trimming, so surrounding spaces
				// yield false.
				if ("탈퇴".equals(confirmTxt.getText().toString())) {
					if (inputListener != null)
						inputListener.onInput(dialog, 1, "true");
				} else {
					if (inputListener != null)
						inputListener.onInput(dialog, 1, "false");
				}
			}
		});

		btnAlertCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		baseAlertOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Setting even a null listener marks the inner panel clickable, so taps inside it are
		// consumed and never reach baseAlertOut's dismiss handler.
		innerBase.setOnClickListener(null);
		dialog.show();
	}

	/**
	 * Lists the schools with a check mark and has two modes, toggled by the selected state of
	 * btnAlertTop. In pick mode a row tap closes the dialog and reports the row and its JSONObject
	 * through itemListener. In order mode the title changes and the message and OK/Cancel row
	 * appear; row taps only move the check and selectedPosition, and OK reports that position
	 * through clickListener.
	 */
	public void showChangeSchoolDialog(Context context, final JSONArray schools, final JSONObject currentSchool) {
		final Dialog dialog = new Dialog(context, R.style.Theme_TongAlert);
		dialog.setContentView(R.layout.alert_change_school);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		LinearLayout baseAlertOut = dialog.findViewById(R.id.baseAlertOut);

		final TextView txtAlertTitle = dialog.findViewById(R.id.txtAlertTitle);
		final ImageButton btnAlertTop = dialog.findViewById(R.id.btnAlertTop);

		final TextView txt_check_msg = dialog.findViewById(R.id.txt_check_msg);
		ListView listAlert = dialog.findViewById(R.id.listAlert);

		final LinearLayout btn_alert_layout = dialog.findViewById(R.id.btn_alert_layout);
		Button btnAlertCancel = dialog.findViewById(R.id.btnAlertCancel);
		Button btnAlertOk = dialog.findViewById(R.id.btnAlertOk);

		// Starts in pick mode: the order-mode message and the OK/Cancel row stay hidden until
		// btnAlertTop is selected.
		txt_check_msg.setVisibility(View.GONE);
		btn_alert_layout.setVisibility(View.GONE);

		SchoolAdapter adapter = new SchoolAdapter(context, schools, currentSchool);
		listAlert.setAdapter(adapter);

		AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
				selectedPosition = position;       // 확인을 클릭했을 경우 사용함

				// The top button's selected flag is the mode: unselected means a tap picks a row
				// and closes, selected means a tap only marks the row for OK.
				boolean isTouchable = btnAlertTop.isSelected();

				if (!isTouchable) {
					dialog.dismiss();

					if (itemListener != null)
						itemListener.onItem(dialog, position, JsonUtil.getObjectAt(schools, position));
				}
			}
		};
		listAlert.setOnItemClickListener(itemClick);

		btnAlertTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected()) {
					// Going back to -1 makes getView check the caller's current school again
					// instead of a tapped row; selectedPosition keeps its last value.
					adapter.setSelectedIndex(-1);
					adapter.notifyDataSetChanged();
					v.setSelected(false);
					txtAlertTitle.setText("학원 선택");
					txt_check_msg.setVisibility(View.GONE);
					btn_alert_layout.setVisibility(View.GONE);
				} else {
					// Entering order mode checks row 0, which OK reports unless another row is tapped.
					adapter.setSelectedIndex(0);
					selectedPosition = 0;
					adapter.notifyDataSetChanged();
					v.setSelected(true);
					txtAlertTitle.setText("순서 설정");
					txt_check_msg.setVisibility(View.VISIBLE);
					btn_alert_layout.setVisibility(View.VISIBLE);
				}
			}
		});

		btnAlertOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (clickListener != null)
					clickListener.onClick(dialog, selectedPosition);
			}
		});

		// Cancel closes the dialog without calling any listener.
		btnAlertCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		baseAlertOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Shows each school as its name plus its user type. Whether a row's check icon shows is
	 * decided from selectedIndex, which the dialog sets, and from the current school's id and app
	 * number, which are read once at construction.
	 */
	private class SchoolAdapter extends BaseAdapter {
		private Context context;
		private JSONArray schools;
		private int schoolId = -1;
		private int appNumber = -1;
		private int selectedIndex = -1;

		public SchoolAdapter(Context context, JSONArray schools, JSONObject currentSchool) {
			this.context = context;
			this.schools = schools;

			// When a key is absent, the default -1 is stored, and it then matches any row whose
			// same key is also absent.
			schoolId = JsonUtil.getIntOrDefault(currentSchool, "s_schoolID", -1);
			appNumber = JsonUtil.getIntOrDefault(currentSchool, "u_appNumber", -1);
		}

		public void setSelectedIndex(int selection) {
			this.selectedIndex = selection;
		}

		@Override
		public int getCount() {
			// The row count follows the JSONArray length, and positions map straight to array
			// indexes, which getItemId also returns.
			return schools.length();
		}

		@Override
		public Object getItem(int position) {
			return JsonUtil.getObjectAt(schools, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, so the icon visibility below is set on every
			// call, in both branches, to clear a stale check.
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.row_change_school, parent, false);

			JSONObject school = JsonUtil.getObjectAt(schools, position);

			int schoolId = JsonUtil.getIntOrDefault(school, "s_schoolID", -1);
			int appNumber = JsonUtil.getIntOrDefault(school, "u_appNumber", -1);
			String username = JsonUtil.getStringOrDefault(school, "mus_name", "");
			String userType = JsonUtil.getStringOrDefault(school, "userType", "");
			String schoolName = JsonUtil.getString(school, "s_schoolName");

			LinearLayout row_layout = (LinearLayout) MiscUtils.ViewHolder.findCachedView(convertView, R.id.row_layout);
			TextView txtSchoolName = (TextView) MiscUtils.ViewHolder.findCachedView(convertView, R.id.txtSchoolName);
			// The icon is first shown only where selectedIndex equals the position, and then, only
			// while nothing is tapped (-1), also shown on rows whose s_schoolID and u_appNumber
			// both equal the current school's. Example: with a current school of id 7 and app 2
			// and selectedIndex -1, only the row holding 7 and 2 is checked; after row 3 is
			// tapped, only row 3 is.
			ImageView icon = (ImageView) MiscUtils.ViewHolder.findCachedView(convertView, R.id.iconListCheck);

			// 새로 설정된 순서대로 체크
			if (selectedIndex == position)
				icon.setVisibility(View.VISIBLE);
			else
				icon.setVisibility(View.GONE);

			// 초기 로딩시 선택된 지점 체크
			if (selectedIndex == -1 && this.schoolId == schoolId && this.appNumber == appNumber)
				icon.setVisibility(View.VISIBLE);

			// A missing userType defaults to empty, which leaves empty parentheses after the name.
			txtSchoolName.setText(schoolName + "(" + userType + ")");
			return convertView;
		}
	}

	/**
	 * Passes null for both button labels, which hides Cancel and leaves OK with the text the
	 * layout gives it.
	 */
	public void showAlert(Context context, String msg) {
		showBasicDialog(context, "알림", msg, null, null, true);
	}

	public void showAlertWithButtons(Context context, String title, String message, String postive, String negative) {
		showBasicDialog(context, title, message, postive, negative, true);
	}

	/**
	 * Fills the titled alert layout, using placeholder text when the title or message is empty,
	 * and renders both through DeviceUtils.fromHtml, so markup in them is interpreted. OK reports
	 * 1, and Cancel and the X button report -1. A backdrop tap closes the dialog only when
	 * isCancelable is true, and it reports nothing.
	 */
	public void showBasicDialog(Context context, String title, String msg, String positiveButton, String negativeButton, boolean isCancelable) {
		final Dialog dialog = new Dialog(context, R.style.Theme_TongAlert);
		dialog.setContentView(R.layout.alert_basic);
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(isCancelable);

		LinearLayout baseAlertOut = dialog.findViewById(R.id.baseAlertOut);
		final TextView txtTitle = dialog.findViewById(R.id.txtAlertTitle);
		final TextView txtMsgContent = dialog.findViewById(R.id.txtAlertContent);
		final EditText edtContent = dialog.findViewById(R.id.edtAlertContent);
		ImageButton btnAlertClose = dialog.findViewById(R.id.btnAlertX);
		final Button btnAlertCancel = dialog.findViewById(R.id.btnAlertCancel);
		final Button btnAlertOk = dialog.findViewById(R.id.btnAlertOk);

		txtMsgContent.setVisibility(View.VISIBLE);
		edtContent.setVisibility(View.GONE);

		if (StringDateUtils.isEmpty(title))
			title = "알림";

		if (StringDateUtils.isEmpty(msg))
			msg = "Alert Message null";

		// An empty positive label keeps the text the layout defines.
		if (!StringDateUtils.isEmpty(positiveButton))
			btnAlertOk.setText(positiveButton);

		// Without a negative label the Cancel button is removed from the layout, leaving OK alone.
		if (StringDateUtils.isEmpty(negativeButton))
			btnAlertCancel.setVisibility(View.GONE);
		else
			btnAlertCancel.setText(negativeButton);

		txtTitle.setText(DeviceUtils.fromHtml(title));
		txtMsgContent.setText(DeviceUtils.fromHtml(msg));

		btnAlertOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (clickListener != null)
					clickListener.onClick(dialog, 1);
			}
		});

		btnAlertCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				if (clickListener != null)
					clickListener.onClick(dialog, -1);
			}
		});

		// The X button closes the dialog and reports -1 even when isCancelable is false, so it
		// remains a way out of a non-cancelable dialog.
		btnAlertClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (clickListener != null)
					clickListener.onClick(dialog, -1);
			}
		});

		baseAlertOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCancelable) {
					dialog.dismiss();

				}
			}
		});

		dialog.show();
	}

	public void showCancelableAlert(Context context, String msg, boolean isCancelable) {
		showBasicDialog(context, "알림", msg, null, null, isCancelable);
	}

	public void showConfirm(Context context, String msg) {
		showBasicNoTitleDialog(context, msg, "확인", null, true);
	}

	//////// Title 이 없는 confirm Dialog ///////////
	public void showBasicNoTitleDialog(Context context, String msg, String positiveButton, String negativeButton, boolean isCancelable) {
		// Untitled form of showBasicDialog: OK falls back to the confirm label and reports 1, and
		// Cancel reports -1. It also reports -1 when the dialog is cancelled by back or an outside
		// touch. A tap on baseAlertOut calls dismiss, which does not fire the cancel listener, so
		// that path reports nothing.
		final Dialog dialog = new Dialog(context, R.style.Theme_TongAlert);
		dialog.setContentView(R.layout.alert_basic_no_title);
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(isCancelable);

		LinearLayout baseAlertOut = dialog.findViewById(R.id.baseAlertOut);
		final TextView txtMsgContent = dialog.findViewById(R.id.txtAlertContent);
		final Button btnAlertCancel = dialog.findViewById(R.id.btnAlertCancel);
		final Button btnAlertOk = dialog.findViewById(R.id.btnAlertOk);

		txtMsgContent.setVisibility(View.VISIBLE);

		if (StringDateUtils.isEmpty(msg))
			msg = "Alert Message null";

		if (StringDateUtils.isEmpty(positiveButton))
			positiveButton = "확인";

		btnAlertOk.setText(positiveButton);

		if (StringDateUtils.isEmpty(negativeButton))
			btnAlertCancel.setVisibility(View.GONE);
		else
			btnAlertCancel.setText(negativeButton);

		txtMsgContent.setText(DeviceUtils.fromHtml(msg));

		btnAlertOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (clickListener != null)
					clickListener.onClick(dialog, 1);
			}
		});

		btnAlertCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (clickListener != null)
					clickListener.onClick(dialog, -1);
			}
		});

		// The button handlers call dismiss, which does not trigger this cancel listener, so a
		// button tap reports its own code once instead of also reporting -1.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (isCancelable) {
					if (clickListener != null)
						clickListener.onClick(dialog, -1);
				}
			}
		});

		baseAlertOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCancelable)
					dialog.dismiss();
			}
		});

		dialog.show();
	}

	///////// Confirm Dialog //////////////
	public void showConfirmDialog(Context context, String msg, boolean isCancelable) {
		showBasicNoTitleDialog(context, msg, "확인", null, isCancelable);
	}

	//////////////////Option Dialog//////////////////////////
	public void showOptionDialog(Context context, String title, String msg, boolean showOk, boolean showCancel, boolean isCancelable) {
		// Uses the same layout and callbacks as showBasicDialog, but the buttons keep their layout
		// labels and are shown or hidden by the two flags. With both flags false, only the X
		// button and, if cancelable, the backdrop can close the dialog.
		final Dialog dialog = new Dialog(context, R.style.Theme_TongAlert);
		dialog.setContentView(R.layout.alert_basic);
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(isCancelable);

		LinearLayout baseAlertOut = dialog.findViewById(R.id.baseAlertOut);
		final TextView txtTitle = dialog.findViewById(R.id.txtAlertTitle);
		final TextView txtMsgContent = dialog.findViewById(R.id.txtAlertContent);
		final EditText edtContent = dialog.findViewById(R.id.edtAlertContent);
		ImageButton btnAlertClose = dialog.findViewById(R.id.btnAlertX);
		final Button btnAlertCancel = dialog.findViewById(R.id.btnAlertCancel);
		final Button btnAlertOk = dialog.findViewById(R.id.btnAlertOk);

		txtMsgContent.setVisibility(View.VISIBLE);
		edtContent.setVisibility(View.GONE);

		if (StringDateUtils.isEmpty(title))
			title = "알림";

		if (StringDateUtils.isEmpty(msg))
			msg = "Alert Message null";

		if (showOk == false)
			btnAlertOk.setVisibility(View.GONE);

		if (showCancel == false)
			btnAlertCancel.setVisibility(View.GONE);

		txtTitle.setText(DeviceUtils.fromHtml(title));
		txtMsgContent.setText(DeviceUtils.fromHtml(msg));

		btnAlertOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (clickListener != null)
					clickListener.onClick(dialog, 1);
			}
		});

		btnAlertCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				if (clickListener != null)
					clickListener.onClick(dialog, -1);
			}
		});

		btnAlertClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (clickListener != null)
					clickListener.onClick(dialog, -1);
			}
		});

		baseAlertOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCancelable) {
					dialog.dismiss();

				}
			}
		});

		dialog.show();
	}

	//////////////////////// 리스트 출력형 Dialog //////////////////////
	public void showListDialog(final Context context, String title, final ArrayList<String> items) {
		// Always selectable: a row tap closes the dialog and reports the position and its string.
		showSelectableListDialog(context, title, items, true);
	}

	/**
	 * Shows the items under a title. When isSelectable is false the ListView is disabled, so rows
	 * take no taps and itemListener is never called from the list. The X button and the backdrop
	 * close the dialog without any callback.
	 */
	public void showSelectableListDialog(Context context, String title, final ArrayList<String> items, boolean isSelectable) {
		final Dialog dialog = new Dialog(context, R.style.Theme_TongAlert);
		dialog.setContentView(R.layout.alert_list);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		final AlertListAdapter adapter = new AlertListAdapter(context, items);

		LinearLayout baseAlertOut = dialog.findViewById(R.id.baseAlertOut);
		TextView txtAlertTitle = dialog.findViewById(R.id.txtAlertTitle);
		ImageButton btnAlertClose = dialog.findViewById(R.id.btnAlertX);
		ListView listAlert = dialog.findViewById(R.id.alertListView);

		listAlert.setAdapter(adapter);

		if (isSelectable) {
			listAlert.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();

					if (itemListener != null)
						itemListener.onItem(dialog, position, items.get(position));
				}
			});
		} else {
			listAlert.setEnabled(false);
		}

		if (StringDateUtils.isEmpty(title))
			txtAlertTitle.setText("알림");
		else
			txtAlertTitle.setText(title);

		btnAlertClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});


		baseAlertOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Inflates one text row per string. getView reads labels from the same list object that was
	 * handed to the superclass, so both see the same entries.
	 */
	private class AlertListAdapter extends ArrayAdapter<String> {
		private Context context;
		private int position = -1;
		private ArrayList<String> items;

		public AlertListAdapter(Context context, List<String> values) {
			super(context, 0, values);

			this.context = context;
			this.items = (ArrayList<String>) values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.row_alert_list_item, parent, false);

			String label = items.get(position);

			TextView textView = convertView.findViewById(R.id.text_view);
			textView.setText(label);



			return convertView;
		}
	}

	/**
	 * Instance fields, so each AlertUtil holds one listener of each kind, shared by every dialog
	 * it shows; while a listener is null, its buttons only close the dialog.
	 */
	protected ClickListener clickListener = null;
	protected ItemListener itemListener = null;
	protected InputListener inputListener = null;

	public void setClickListener(ClickListener listener) {
		this.clickListener = listener;
	}

	public void setItemListener(ItemListener listener) {
		this.itemListener = listener;
	}

	public void setInputListener(InputListener listener) {
		this.inputListener = listener;
	}

	/**
	 * Platform AlertDialog forms with no title and a single confirm button; only the cancelable
	 * flag or the labels differ between them.
	 */
	public AlertDialog.Builder createConfirmBuilder(Context context, String message) {
		return createDialogBuilder(context, null, message, true, "확인");
	}

	public AlertDialog.Builder createCancelableBuilder(Context context, String message, boolean isCancelaable) {
		return createDialogBuilder(context, null, message, isCancelaable, "확인");
	}

	/**
	 * Two labels give positive and negative buttons; with three or more, only the first is used,
	 * as a positive button.
	 */
	public AlertDialog.Builder createButtonsBuilder(Context context, String message, boolean isCancelaable, String... buttonText) {
		return createDialogBuilder(context, null, message, isCancelaable, buttonText);
	}

	/**
	 * Builds, shows and restyles a platform AlertDialog, using the Material light alert theme on
	 * Lollipop and later and the Holo light theme before that. Positive reports 1, negative
	 * reports 2, and a cancel by back or an outside touch reports -1 through clickListener. The
	 * dialog is already on screen when this returns; the returned builder keeps the same settings,
	 * so calling show() on it opens a second dialog.
	 */
	public AlertDialog.Builder createDialogBuilder(Context context, String title, String message,
												   boolean isCancelable, String... buttonText) {

		AlertDialog.Builder builder = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

		builder.setCancelable(isCancelable);
		// Every wrapper passes a null title, which leaves the dialog without a title bar.
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (clickListener != null)
					clickListener.onClick(dialog, -1);
			}
		});

		if (buttonText != null) {
			if (buttonText.length == 2) {
				builder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (clickListener != null)
							clickListener.onClick(dialog, 1);
					}
				});
				builder.setNegativeButton(buttonText[1], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (clickListener != null)
							clickListener.onClick(dialog, 2);
					}
				});
			} else {
				builder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (clickListener != null)
							clickListener.onClick(dialog, 1);
					}
				});
			}
		}

		// Text sizes are changed after show() because the message and button views exist only once
		// the dialog is created; the message becomes 18 dp and the buttons 16 dp.
		final AlertDialog dialog = builder.show();
		TextView message_view = dialog.findViewById(android.R.id.message);
		Button btnPositive = dialog.findViewById(android.R.id.button1);
		Button btnNegative = dialog.findViewById(android.R.id.button2);
		message_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		return builder;
	}
}
