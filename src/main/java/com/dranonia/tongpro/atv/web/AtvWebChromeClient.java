/*
 * Replaces the WebView's built-in JavaScript alert and confirm boxes with dialogs from AlertUtil,
 * shown on the owning Activity, and reports the user's choice back to the waiting page through
 * JsResult. Each callback logs the URL and message, builds a new AlertUtil, and maps click index 1
 * to confirm and any other index to cancel.
 */
package com.dranonia.tongpro.atv.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;

public class AtvWebChromeClient extends WebChromeClient {

    private Activity activity = null;

    public AtvWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    private Context getContext() {
        return activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Logger.logError("onJsAlert : url : " + url);
        Logger.logError("onJsAlert : message : " + message);

        if (message.equals("삭제 되었습니다.")) {
        }
        // A new AlertUtil per alert, so each dialog carries its own listener and its own JsResult.
        AlertUtil alertUtil = new AlertUtil();
        alertUtil.showConfirmDialog(getContext(), message, false);
        alertUtil.setClickListener(new AlertUtil.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 1 confirms and every other index cancels, so once a click arrives the
                // script always gets an answer.
                if (which == 1) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        // Returning true tells WebView the alert is handled here, so the page stays blocked until
        // confirm() or cancel() is called on result.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Logger.logError("onJsConfirm : url : " + url);
        Logger.logError("onJsConfirm : message : " + message);
        AlertUtil alertUtil = new AlertUtil();
        alertUtil.showBasicNoTitleDialog(getContext(), message, "확인", "취소", true);
        alertUtil.setClickListener(new AlertUtil.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

}
