/*
 * Shows one modal alert at a time from a shared singleton and reports the user's choice through
 * one callback set beforehand. showAlert closes any alert still on screen, builds the new one from
 * a fixed layout with one or two buttons, and wires both buttons and the cancel path to the
 * callback. The two public shortcuts only fix its flags.
 */
package com.dranonia.tongpro.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranonia.tongpro.R;

public class AlertDialogManager {
	/**
	 * volatile lets the double-checked lock in getInstance hand a fully built instance to other
	 * threads.
	 */
	private static volatile AlertDialogManager INSTANCE = null;

	public static AlertDialogManager getInstance() {
		if(INSTANCE == null)
		{
			synchronized (AlertDialogManager.class) 
			{
				if(INSTANCE == null)
					INSTANCE = new AlertDialogManager();
			}
		}
		return INSTANCE;
	}
	
	/**
	 * Every alert this manager shows shares this callback, so set it before showAlert. It gets 1
	 * for the OK button, and -1 for the other button or a cancel.
	 */
	protected AlertUtil.ClickListener callback = null;
	public void setCallback(AlertUtil.ClickListener callback) {this.callback = callback;}
	private Dialog dialog;
    public void showAlert(final Context context, final boolean touchCancelable, boolean hasCancel) {
    	
        // The field keeps only the latest dialog, so an alert still showing is closed before it is
        // replaced.
        if(dialog != null && dialog.isShowing()){
        	dialog.dismiss();
        }
         
		dialog = new Dialog(context, R.style.Theme_TongAlert);
		dialog.setContentView(R.layout.alert_network_error);
		dialog.setCancelable(touchCancelable);
		dialog.setCanceledOnTouchOutside(touchCancelable);
		
		LinearLayout baseAlertOut = dialog.findViewById(R.id.baseAlertOut);
		TextView txtAlertContent = dialog.findViewById(R.id.txtAlertContent);
		Button btnAlertCancel = dialog.findViewById(R.id.btnAlertCancel);
		Button btnAlertOk = dialog.findViewById(R.id.btnAlertOk);

		btnAlertOk.setVisibility(View.GONE);
		if (hasCancel) {
			btnAlertOk.setVisibility(View.VISIBLE);
			btnAlertCancel.setText("취소");
		} else {
			btnAlertOk.setVisibility(View.GONE);
			btnAlertCancel.setText("확인");
		}

		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
		
		btnAlertOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(callback != null){
					callback.onClick(dialog, 1);
				}
			}
		});
		
		btnAlertCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(callback != null){
					callback.onClick(dialog, -1);
				}
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (touchCancelable) {
					if (callback != null) {
						// The parameter shadows the field, hence the qualified reference. The
						// buttons call dismiss, not cancel, so this runs only on back press or
						// outside touch, and the callback is never called twice for one choice.
						callback.onClick(AlertDialogManager.this.dialog, -1);
					}
				}
			}
		});
	}
    
	public void showNetworkError(final Context context){
		showAlert(context, false, false);
	}

	public void showConfirmAlert(final Context context){
		showAlert(context, false, true);
	}
}
