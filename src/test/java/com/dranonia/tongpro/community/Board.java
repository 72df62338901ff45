package com.dranonia.tongpro.community;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.atv.community.AtvList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** What the board tests share: the list as the drawer opens it, taps on texts and dialogs, the server read back. */
final class Board {

    private Board() {
    }

    /** The board list as BaseActivity.openListActivity starts it. */
    static Intent listIntent(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtvList.class);
        // The same flags the drawer uses, so the list starts the way the app starts it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Type 4 gets the notice title and 1 the album title; any other type, such as homework's
        // 41, gets 과제.
        intent.putExtra("BUNDLE_KEY_TITLE", type == 4 ? "알림장" : type == 1 ? "앨범" : "과제");
        intent.putExtra("BUNDLE_KEY_TYPE", type);
        return intent;
    }

    /** Runs the looper until the app's request is answered: no loading dialog showing. */
    static void idle() {
        Host.settle(200);
        // Settling first lets the request begin and its loading dialog appear; waiting before that
        // would end at once with nothing answered.
        Host.idleUntil(() -> !(Host.dialog() instanceof TongProApplication.LoadingDialog), 8000);
        // A last short settle lets the answered data reach the views.
        Host.settle(100);
    }

    static String texts(Activity a) {
        // Joined with " | " so a failed assertion prints the whole screen.
        return String.join(" | ", Host.texts(a.getWindow().getDecorView()));
    }

    static String dialogTexts() {
        Dialog d = Host.dialog();
        // An empty string when no dialog shows, so callers can use contains without a null check.
        return d == null ? "" : String.join(" | ", Host.texts(d.getWindow().getDecorView()));
    }

    /** The visible TextView (or Button) whose text starts with the given text. */
    static TextView view(View root, String text) {
        for (View v : Host.visibleViews(root)) {
            // Matches by prefix, so the first visible match wins; null when none matches, and tap
            // then fails its assertion.
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
                return (TextView) v;
            }
        }
        return null;
    }

    /** Taps the visible text, or its nearest clickable parent. */
    static void tap(View root, String text) {
        View v = view(root, text);
        assertNotNull("no '" + text + "' on screen", v);
        // Climbs to the nearest clickable ancestor; at the top, where the parent is no View, the
        // last View is clicked anyway.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Picks a row of the app's list dialog (AlertUtil.showListDialog). */
    static void pick(int position) {
        Dialog d = Host.dialog();
        assertNotNull("no list dialog", d);
        ListView list = d.findViewById(R.id.alertListView);
        // No row view is passed; the id is the position.
        list.performItemClick(null, position, position);
        idle();
    }

    /** Presses the positive button of the app's alert (AlertUtil dialogs). */
    static void ok() {
        Dialog d = Host.dialog();
        assertNotNull("no alert", d);
        d.findViewById(R.id.btnAlertOk).performClick();
        idle();
    }

    /** The screen an activity started for a result, launched; the request code is checked. */
    static <T extends Activity> T open(Activity from, Class<T> cls, int requestCode) {
        // Takes the start off the queue, so a second open for the same start finds nothing.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", next);
        org.junit.Assert.assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        org.junit.Assert.assertEquals(requestCode, next.requestCode);
        return Host.launch(next.intent);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static Intent giveBack(Activity child, Activity parent) {
        Intent data = shadowOf(child).getResultIntent();
        // A copy of the child's own intent stands for the request, so the parent matches it to the
        // request code it started with.
        shadowOf(parent).receiveResult(new Intent(child.getIntent()), shadowOf(child).getResultCode(), data);
        idle();
        return data;
    }

    /** A board command posted to the server as the app posts it, as the given member (1001 teacher, 1002 parent). */
    static JSONObject api(int appNumber, String cmd, Object... params) throws Exception {
        // Params are name/value pairs: names go as they are, values URL-encoded as UTF-8. An odd
        // count throws on the last name.
        StringBuilder body = new StringBuilder("cmd=" + cmd + "&u_appNumber=" + appNumber + "&s_schoolId=101");
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
        }
        return new JSONObject(Host.post(Host.server().baseUrl() + "/api_pro/api.asp", "application/x-www-form-urlencoded", body.toString()));
    }

    /** HTTP status of a GET on the file host; -1 when it can't be reached. */
    static int fetch(String path) {
        try {
            // Only the status is read; any IOException, even after connecting, gives -1.
            return ((HttpURLConnection) new URL(Host.server().baseUrl() + path).openConnection()).getResponseCode();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
