/*
 * Activity that shows the Logger's text buffer, with buttons to clear it or close the screen. The
 * title comes from the BUNDLE_KEY_TITLE intent extra. Before the log is shown, a marker line with
 * the title is added to it, and every "cmd" and "&" is styled through HTML. It then scrolls to the
 * end so the newest lines are in view.
 */
package com.dranonia.tongpro.debug;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;

public class AtvDebugView extends BaseActivity {
    private String title = "로그뷰어";
    private ScrollView scrollView;
    private TextView logView;
    private Button clearButton, closeButton;

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_debug_view);
    }

    @Override
    protected void onLoadData() {
        // Uses the buttons found in onInitContent, so that method must run first.
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After clearing, the view is refilled as plain text, so the HTML styling from
                // onInitListeners is gone.
                Logger.getInstance().clearBuffer();
                logView.setText(Logger.getInstance().getLogBuffer());
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onInitContent() {
        scrollView = findViewById(R.id.debugScrollView);
        logView = findViewById(R.id.txtDebugLog);
        clearButton = findViewById(R.id.btnDebugClear);
        closeButton = findViewById(R.id.btnDebugClose);
    }

    @Override
    protected boolean shouldLoadData() {
        // Replaces the default title with the intent extra each time data loading is checked.
        title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
        return true;
    }

    @Override
    protected void onInitListeners() {
        setTitleText("로그뷰(" + title + ")");
        // The marker holds the title bar text, so it shows which screen opened the viewer.
        Logger.getInstance().appendToBuffer(
                "\n▲▲▲(확인지점)" + titleText.getText().toString() + "▲▲▲\n");
        String tmp = Logger.getInstance().getLogBuffer();
        String cmd = "cmd";
        String andSign = "&";
        // Every "cmd" is shown red and bold. Before each "&" a line break is added and the "&" is
        // shown blue, so the parts of a query string sit on separate lines.
        tmp = tmp.replace(cmd, "<font color = \"red\"><strong>" + cmd + "</strong></font>");
        tmp = tmp.replaceAll(andSign, "<font color = \"blue\"><br>" + andSign + "</font>");
        logView.setText(DeviceUtils.fromHtml(tmp));

        // Posted so the scroll runs after the new text is laid out; scrolling right away could
        // stop short of the last line.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

}
