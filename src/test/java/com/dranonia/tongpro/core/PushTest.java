/*
 * Tests push handling end to end: device registration at sign-in, FingerIntentService turning a
 * received push into a notification, the GCMActivity popup that the notification opens, and the
 * screen that the popup's OK button starts. receive builds a Bundle shaped like a delivered push
 * through push and hands it to a newly set-up service. tapNotification waits for a notification
 * and launches its saved tap intent. appTask fakes the running task list, which the tests show
 * decides where OK goes: the post itself when home is running, AtvIntro when the list is empty.
 * pressOk clears earlier starts, then clicks OK. Each test restarts the server first.
 */
package com.dranonia.tongpro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.AtvIntro;
import com.dranonia.tongpro.atv.AtvMyAlrimList;
import com.dranonia.tongpro.atv.community.AtvDetail;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.fcm.FingerIntentService;
import com.dranonia.tongpro.fcm.GCMActivity;
import com.dranonia.tongpro.util.UserPreferences;
import com.fingerpush.android.FingerPushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Push: device registration at sign-in, a push received, its notification, the popup and where OK leads. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Host.restartServer();
        app = RuntimeEnvironment.getApplication();
        // Counts and contents of posted notifications are read through this manager's Robolectric
        // shadow.
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** A push as the push service hands it to the app: URL-encoded message and extra2 "k":"v" pairs. */
    private void receive(String type, String school, String post, String message) throws Exception {
        // An empty image string sends the push without a picture.
        receive(type, school, post, message, "");
    }

    private void receive(String type, String school, String post, String message, String image) throws Exception {
        // Each call sets up a new service instance. twoPicturePushesInARowGetANotificationEach
        // keeps one instance instead.
        Robolectric.setupService(FingerIntentService.class).onMessage(app, push(type, school, post, message, image));
    }

    private static Bundle push(String type, String school, String post, String message, String image) throws Exception {
        Bundle push = new Bundle();
        push.putString("data.title", "통통통");
        // The message is URL-encoded as UTF-8, as the push service delivers it, so the app must
        // decode it before showing it.
        push.putString("data.message", URLEncoder.encode(message, "UTF-8"));
        push.putString("data.badge", "1");
        push.putString("data.imgUrl", image);
        push.putString("data.extra1", "corp01:5001");
        // extra2 holds quoted "key":"value" pairs, each ending with a comma, so more pairs can be
        // appended. For type 4, school 101 and post 1 it reads
        // "cd_communityTypeID":"4","s_schoolID":"101","cmt_communityID":"1", before URL encoding.
        push.putString("data.extra2", URLEncoder.encode("\"cd_communityTypeID\":\"" + type + "\",\"s_schoolID\":\"" + school
                + "\",\"cmt_communityID\":\"" + post + "\",", "UTF-8"));
        return push;
    }

    /** Taps the notification posted last: the popup it opens. */
    private Activity tapNotification() {
        // Waits up to 5000 ms for any notification. The message "no notification" names a timeout.
        assertTrue("no notification", Host.idleUntil(() -> shadowOf(notifications).size() > 0, 5000));
        // Index 0 is the newest push only because the tests cancel all notifications before
        // sending the next one.
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent must start GCMActivity, the popup, and not a content screen.
        assertEquals(GCMActivity.class.getName(), tap.getComponent().getClassName());
        return Host.launch(tap);
    }

    /** The task list with the app's home at its base and the popup on top (null: the app is not running). */
    private void appTask(ComponentName base, ComponentName top) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.baseActivity = base;
        info.topActivity = top;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(
                base == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(info)));
    }

    private Intent pressOk(Activity popup) {
        // nextStarted(0) returns at once and gives null when nothing is queued. Draining the queue
        // makes the intent returned after the click the one that OK started.
        while (Host.nextStarted(0) != null) {
            // earlier starts are not the popup's
        }
        popup.findViewById(R.id.btnAlertOk).performClick();
        return Host.nextStarted(2000);
    }

    @Test
    public void signInRegistersTheDeviceAndSendsItsPushKey() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        // The device is registered with the server after sign-in, which may happen later than
        // sign-in itself, so the test polls for the member's device log.
        assertTrue(Host.idleUntil(() -> Host.server().deviceLog("70001") != null, 5000));
        String token = FingerPushManager.getToken(app);
        assertNotNull(token);
        // The push token is also stored locally as the regist key.
        assertEquals(token, UserPreferences.getInstance().getRegistKey(app));
        JSONObject log = new JSONObject(Host.server().deviceLog("70001"));
        assertEquals(token, log.getString("pushToken"));
        assertEquals("AND", log.getString("deviceType"));
    }

    @Test
    public void aBoardPushIsNotifiedAndItsPopupOpensThePost() throws Exception {
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        receive("4", "101", "1", "새 알림장: 이번 주 수업 안내");
        Activity popup = tapNotification();
        // The notification is still posted after the tap. It is removed only when OK is pressed,
        // as the later size check shows.
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("통통통", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 알림장: 이번 주 수업 안내", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The popup's texts in order: the board's title, the message, then the close and view
        // buttons.
        assertEquals(Arrays.asList("알림장", "새 알림장: 이번 주 수업 안내", "닫기", "보기"), Host.texts(popup.getWindow().getDecorView()));
        // Home at the base of the task means the app is running, so OK should open the post
        // directly.
        appTask(home.getComponentName(), popup.getComponentName());
        Intent next = pressOk(popup);
        assertEquals(AtvDetail.class.getName(), next.getComponent().getClassName());
        // Pressing OK also removes the notification.
        assertEquals(0, shadowOf(notifications).size());
        Activity detail = Host.launch(next);
        assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("이번 주 금요일은 보강 수업이 있습니다."));
    }

    @Test
    public void otherPushesGoToTheAlarmListOrStartTheApp() throws Exception {
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        // a notice of the current school: OK opens the alarm list of that school
        receive("70", "101", "", "공지사항이 등록되었습니다.");
        Activity popup = tapNotification();
        assertEquals("공지사항", ((android.widget.TextView) popup.findViewById(R.id.txtAlertTitle)).getText().toString());
        appTask(home.getComponentName(), popup.getComponentName());
        Intent next = pressOk(popup);
        assertEquals(AtvMyAlrimList.class.getName(), next.getComponent().getClassName());
        // The school id in the started intent comes from the push's s_schoolID, 101 here, and
        // defaults to -1 if the extra is missing.
        assertEquals(101, next.getIntExtra("BUNDLE_KEY_SCHOOL_ID", -1));
        // a push of another school: no OK button
        notifications.cancelAll();
        // School 999 is not the signed-in teacher's school 101, so the popup hides its OK button.
        receive("4", "999", "1", "다른 학원 알림장");
        popup = tapNotification();
        assertEquals(View.GONE, popup.findViewById(R.id.btnAlertOk).getVisibility());
        // an album push with a picture while the app is not running: OK starts the app, which opens the post
        notifications.cancelAll();
        receive("1", "101", "2", "새 앨범", Host.server().baseUrl() + "/upload/DRN101/app/seed_picnic1.png");
        popup = tapNotification();
        // The picture at the image URL ends up in the notification as EXTRA_PICTURE.
        assertNotNull(shadowOf(notifications).getAllNotifications().get(0).extras.get(Notification.EXTRA_PICTURE));
        // An empty task list: the app is not running, so OK goes through the start screen.
        appTask(null, null);
        next = pressOk(popup);
        assertEquals(AtvIntro.class.getName(), next.getComponent().getClassName());
        // From AtvIntro, following at most 5 starts with 2500 ms each must reach the album post.
        Activity last = Host.follow(next, 5, 2500, null);
        assertTrue(last instanceof AtvDetail);
        assertTrue(Host.texts(last.getWindow().getDecorView()).contains("봄 소풍 사진"));
    }

    @Test
    public void aPushIsNotifiedWithAWordForTypeOrWithoutTheUnreadCount() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        // The type is a word instead of a numeric code, and a notification is still posted.
        receive("notice", "101", "", "새 알림");
        assertTrue("no notification", Host.idleUntil(() -> shadowOf(notifications).size() > 0, 5000));
        // the unread-count request fails: the push is notified all the same
        notifications.cancelAll();
        // The unread-count request goes to an address where nothing listens, so it fails. The push
        // must be notified anyway.
        ApiConstants.loginApiUrl = "http://127.0.0.1:1";
        receive("4", "101", "1", "새 알림장");
        assertTrue("no notification", Host.idleUntil(() -> shadowOf(notifications).size() > 0, 5000));
    }

    @Test
    public void twoPicturePushesInARowGetANotificationEach() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        // One service instance receives both pushes.
        FingerIntentService service = Robolectric.setupService(FingerIntentService.class);
        String image = Host.server().baseUrl() + "/upload/DRN101/app/seed_picnic1.png";
        for (String message : new String[] {"첫 앨범", "둘째 앨범"}) {
            Bundle push = push("1", "101", "2", message, image);
            // the push asks for its own notification instead of replacing the last one
            push.putString("data.extra2", push.getString("data.extra2") + URLEncoder.encode("\"isNotOverNotify\":\"1\",", "UTF-8"));
            service.onMessage(app, push);
        }
        // With isNotOverNotify set, the second push adds a notification instead of replacing the
        // first, so exactly two remain.
        assertTrue(Host.idleUntil(() -> shadowOf(notifications).size() == 2, 8000));
        ArrayList<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // The order of posted notifications is not relied on. Sorting by String order puts "둘째 앨범"
        // before "첫 앨범".
        Collections.sort(texts);
        assertEquals(Arrays.asList("둘째 앨범", "첫 앨범"), texts);
    }

    @Test
    public void withoutSignInAPushPostsNothingAndClearsTheSession() throws Exception {
        // The device is prepared but nobody signs in.
        Host.prepareDevice();
        // Plants a key so that clearing it is observable.
        UserPreferences.getInstance().setRegistKey(app, "old-key");
        receive("4", "101", "1", "새 알림장");
        // Absence cannot be polled for, so the test waits a fixed 1000 ms before checking that
        // nothing was posted.
        Host.settle(1000);
        assertEquals(0, shadowOf(notifications).size());
        // An unsigned push clears the stored regist key to an empty string.
        assertEquals("", UserPreferences.getInstance().getRegistKey(app));
    }

}
