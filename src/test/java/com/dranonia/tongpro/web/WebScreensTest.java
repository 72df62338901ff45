/*
 * Robolectric tests that drive the app's WebView screens against the local server restarted in
 * setUp: home and its side menu, the new-alarm badge, the paged list of my alarms, switching
 * school, the generic and full-URL web screens, popups, the file chooser and photo forms, dormant
 * reactivation and re-agreement. WebViews load nothing here, so most tests call the view's client
 * hooks (shouldOverrideUrlLoading, onReceivedError, onPageStarted, onPageFinished,
 * onShowFileChooser) or the JS interface registered as callNativeMethod. They then check which
 * intents were started and which URL the screen last loaded. Photo tests write JPEGs with an EXIF
 * orientation to external storage and follow the pick, crop and upload results by hand. The
 * helpers post to the server's HTTP API as another member's device, install apps with VIEW
 * filters, and tap rows or dialog buttons by their text.
 */
package com.dranonia.tongpro.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.AtvMyAlrimList;
import com.dranonia.tongpro.atv.AtvReAgreeHome;
import com.dranonia.tongpro.atv.community.AtvDetail;
import com.dranonia.tongpro.atv.community.AtvList;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.atv.user.AtvLoginUser;
import com.dranonia.tongpro.atv.web.AtvWebCommon;
import com.dranonia.tongpro.atv.web.AtvWebCommonBackbtn;
import com.dranonia.tongpro.atv.web.AtvWebFullUrl;
import com.dranonia.tongpro.atv.web.AtvWebPopupDialog;
import com.dranonia.tongpro.atv.web.AtvWebViewFullPopup;
import com.dranonia.tongpro.atv.web.AtvWebWakeUp;
import com.dranonia.tongpro.atv.web.JsBridge;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.platform.niceauth.AtvWebViewNiceAuthPopup;
import com.dranonia.tongpro.platform.web.AtvWebPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Home, the side menu, my alarms, the platform and the generic web screens, signed in. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * The server's base address from restartServer, which every expected URL is built on; setUp
     * sets it again before each test.
     */
    private String base;

    @Before
    public void setUp() {
        // A fresh seed for each test, so posts, stops and reorders do not carry over.
        base = Host.restartServer();
    }

    static Intent screen(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    static void assertScreen(Class<?> cls, Intent intent) {
        // Checked for null first, so a missing start fails with the expected screen's name rather
        // than a NullPointerException.
        assertNotNull("no screen started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** Taps the side-menu row with this text, as rendered by the drawer's own row renderer. */
    static void tapMenu(Activity a, String text) {
        // Each row is built through the adapter, not taken from the list's children, so rows off
        // the screen can still be found.
        ListView menu = a.findViewById(R.id.listLM);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (Host.texts(row).contains(text)) {
                // The tap goes to the row's layout_lnb_menu, which holds the row's click handling.
                row.findViewById(R.id.layout_lnb_menu).performClick();
                return;
            }
        }
        // No row contains the text.
        throw new AssertionError("no menu row " + text);
    }

    /**
     * All texts of every menu row, in order, built through the adapter like tapMenu.
     */
    static List<String> menuTexts(Activity a) {
        ListView menu = a.findViewById(R.id.listLM);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            out.addAll(Host.texts(menu.getAdapter().getView(i, null, menu)));
        }
        return out;
    }

    static boolean navigate(Activity a, String url) {
        WebView web = Host.webView(a);
        // The WebView client's answer: true when the app handles the URL itself rather than
        // loading it in the view.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static JsBridge bridge(Activity a) {
        // The page's bridge object, as registered under callNativeMethod and cast to JsBridge.
        return (JsBridge) shadowOf(Host.webView(a)).getJavascriptInterface("callNativeMethod");
    }

    /** The page's own request for one of its images or scripts fails (not the page itself). */
    static void subresourceFails(Activity a, String url) {
        WebView web = Host.webView(a);
        // The request is not for the main frame, and no error object is passed, so only the
        // client's handling of a subresource failure is exercised.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(url, false), null);
    }

    /** What a page's <input type=file accept=image/*> asks the file chooser for. */
    static WebChromeClient.FileChooserParams images() {
        // Open mode for one file, images only, no capture; createIntent returns null, so the
        // screen must build its own chooser.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** A command posted to the server's HTTP API, as another member's device would. */
    static String post(String path, String type, String body) throws Exception {
        // The path is put after pfAppBaseUrl, the server's address the app uses.
        return Host.post(ApiConstants.pfAppBaseUrl + path, type, body);
    }

    /** The server's answer to /base/authToken for an access token the app gave a page. */
    static String memberOf(String accessToken) throws Exception {
        // The token goes in an accessToken header with an empty JSON body, and the reply describes
        // the token's member.
        return Host.post(ApiConstants.pfAppBaseUrl + "/base/authToken", "application/json", "{}", "accessToken", accessToken);
    }

    @Test
    public void drawerProfileAndGearOpenMyPageAndSettingsWithTheTokensAndLogoutReturnsToSignIn() throws Exception {
        // Host.signInAs signs in and returns the intent for home, which is launched at once.
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        // The drawer's profile area opens my page on the platform web screen.
        home.findViewById(R.id.profileWrapLM).performClick();
        Intent myPage = Host.nextStarted(1000);
        assertScreen(AtvWebPlatform.class, myPage);
        Activity info = Host.launch(myPage);
        // The page URL carries the OS type, versions and app type as parameters, with #info
        // choosing the section.
        assertEquals(base + "/set/mypage?osType=A&osVersion=35&appVersion=1.0.0&loginAppTypeID=PRO#info", Host.webUrl(info));
        // The token sent as a header with the page load.
        String token = shadowOf(Host.webView(info)).getLastAdditionalHttpHeaders().get("accessToken");
        // The server resolves the token to the signed-in teacher's member number.
        assertTrue(memberOf(token), memberOf(token).contains("\"memNum\":\"70001\""));
        // the page's <input type=file>: the chooser opens, offering the camera with its output on the app's FileProvider
        shadowOf(Host.webView(info)).getWebChromeClient().onShowFileChooser(Host.webView(info), uris -> { }, images());
        // The screen first asks for the camera permission; launching the prompt's intent grants
        // it.
        Host.launch(Host.nextStarted(1000)); // the permission prompt, granted
        ShadowActivity.IntentForResult chooser = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's initial intents offer other sources besides the gallery; index 1 is the
        // camera intent.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        assertEquals("no new task: the camera's result comes back", 0, camera.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The photo goes to a TONG_ file in dcim_tong, served through the app's FileProvider.
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://com.dranonia.tongpro.fileprovider/dcim_tong/TONG_"));
        // Host.takePhoto plays the camera's part: it writes the bitmap to that output.
        Host.takePhoto(info, camera, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));

        // The gear button opens the same my page screen at its settings section.
        home.findViewById(R.id.btn_config).performClick();
        Activity settings = Host.launch(Host.nextStarted(1000));
        // Only the start and the #set end are checked, so the version parameters between them may
        // change.
        assertTrue(Host.webUrl(settings), Host.webUrl(settings).startsWith(base + "/set/mypage?") && Host.webUrl(settings).endsWith("#set"));
        // Both pages get the same token, so the signed-in session is shared.
        assertEquals(token, shadowOf(Host.webView(settings)).getLastAdditionalHttpHeaders().get("accessToken"));

        // the page's logout: home with INTENT_ACTION_LOGOUT, then the sign-in page without tokens
        bridge(settings).logoutProc();
        Intent toHome = Host.nextStarted(1000);
        // The logout goes through home first, with INTENT_ACTION_LOGOUT as the intent's action.
        assertEquals("INTENT_ACTION_LOGOUT", toHome.getAction());
        Host.launch(toHome);
        // Home, started with that action, passes it on to the sign-in page.
        Intent signIn = Host.nextStarted(1000);
        assertEquals("INTENT_ACTION_LOGOUT", signIn.getAction());
        Activity page = Host.launch(signIn);
        assertTrue(Host.webUrl(page).startsWith(ApiConstants.signinUrl + "?"));
        // After logout the sign-in page is loaded with an empty token header.
        assertEquals("", shadowOf(Host.webView(page)).getLastAdditionalHttpHeaders().get("accessToken"));
    }

    @Test
    public void myPagesFileChooserAnswersThePageWhenThePermissionIsDenied() throws Exception {
        Host.prepareDevice();
        // Started with the action string as it stands, which opens my page.
        Activity info = Host.launch(screen(AtvWebPlatform.class).setAction("INTETN_ACTION_MYPAGE"));
        // The camera permission is denied before the chooser asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        // Starts with a non-null answer, so a null after the prompt proves that the callback was
        // called with null.
        Uri[][] answer = {{Uri.EMPTY}};
        shadowOf(Host.webView(info)).getWebChromeClient().onShowFileChooser(Host.webView(info), uris -> answer[0] = uris, images());
        Activity prompt = Host.launch(Host.nextStarted(1000)); // the permission prompt, denied
        // The prompt reports request code 10 as denied, as the system would after a refusal.
        prompt.onRequestPermissionsResult(10, new String[] {android.Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull("the page's chooser is answered, so it can open again", answer[0]);
    }

    /** A teacher's notice to class 21 (박서연's class): the server makes the parent's alarm. Returns the post's id. */
    static int teacherPostsToClass21() throws Exception {
        // Posts as app number 1001 in school 101, with community type 4 and the class id list 21,
        // and a URL-encoded title; the reply is JSON holding the new post's cmt_communityID.
        return new org.json.JSONObject(post("/api_pro/api.asp", "application/x-www-form-urlencoded", "cmd=ProcCommunity&u_appNumber=1001"
                + "&s_schoolId=101&cd_communityTypeID=4&cmt_targetTypeID=1&c_classIDList=21&cmt_title="
                + java.net.URLEncoder.encode("내일 준비물", "UTF-8"))).getInt("cmt_communityID");
    }

    @Test
    public void homeLoadsTheHomePageShowsTheNewAlarmBadgeAndTheBellOpensMyAlarms() throws Exception {
        // Posted before the parent signs in, so the alarm already waits on the server when home
        // loads.
        teacherPostsToClass21();
        // The seeded parent's sign-in leads to home.
        Intent intent = Host.signInAs("parent01", "parent1234");
        assertScreen(AtvWebHome.class, intent);
        Activity home = Host.launch(intent);
        assertEquals(base + "/web/home", Host.webUrl(home));
        assertEquals("드라노니아 학원", ((TextView) home.findViewById(R.id.txt_top_title)).getText().toString());
        // The badge shows once home has asked the server for new alarms, within 3000 ms.
        assertTrue(Host.idleUntil(() -> home.findViewById(R.id.icon_new_alrim).getVisibility() == View.VISIBLE, 3000));
        // The bell button starts the alarm list.
        home.findViewById(R.id.btn_top_right_my_alrim).performClick();
        assertScreen(AtvMyAlrimList.class, Host.nextStarted(1000));
        // one school only: the title is no school chooser
        assertEquals(View.GONE, home.findViewById(R.id.icon_other_school).getVisibility());
    }

    @Test
    public void homeLinksToItsServerLoadInPlaceOtherSitesGoToTheBrowserAndAFailedImageKeepsThePage() throws Exception {
        // Each link is handed to the WebView client directly, because the view loads nothing by
        // itself.
        Activity home = Host.launch(Host.signInAs("parent01", "parent1234"));
        // A link on the app's own server is loaded in place, and the client reports it as handled.
        assertTrue(navigate(home, base + "/web/notice"));
        assertEquals(base + "/web/notice", Host.webUrl(home));
        // another site: the browser, not this WebView with the app's bridge
        navigate(home, "https://example.com/news");
        // The other site goes to a VIEW intent, and the WebView keeps its page.
        assertEquals("https://example.com/news", Host.nextStarted(1000).getDataString());
        assertEquals(base + "/web/notice", Host.webUrl(home));
        // A failed favicon is a subresource failure, so the page is not replaced.
        subresourceFails(home, base + "/favicon.ico");
        assertEquals(base + "/web/notice", Host.webUrl(home));
    }

    @Test
    public void homeIntentLinksOpenTheirAppOrTheStorePageOfTheirPackage() throws Exception {
        // The intent-link checks are shared with the full-URL, popup and reactivation screens.
        intentLinkOpensTheStoreThenTheApp(Host.launch(Host.signInAs("parent01", "parent1234")));
    }

    /** School switch from the teacher's title, then the default-school order mode. */
    static Dialog schoolChooser(Activity home) {
        // A tap on the title opens the school chooser as the app's dialog.
        home.findViewById(R.id.txt_top_title).performClick();
        return Host.dialog();
    }

    static void tapSchool(Dialog chooser, int row) {
        ListView schools = chooser.findViewById(R.id.listAlert);
        // Taps the chooser's row at this position, the position also serving as the item id.
        schools.performItemClick(schools.getAdapter().getView(row, null, schools), row, row);
    }

    static String title(Activity a) {
        // The top bar's title, which shows the current school's name.
        return ((TextView) a.findViewById(R.id.txt_top_title)).getText().toString();
    }

    static boolean serverListsFirst(int schoolId) throws Exception {
        // The teacher's login reply lists the schools in the order the server keeps.
        String user = post("/api_pro/api.asp", "application/x-www-form-urlencoded", "cmd=LoginUser&u_userID=teacher01&u_userPWD=teach1234");
        // The school is first when its key is the first s_schoolID key in the reply: with 102
        // listed before 101, the index for 101 is larger and the result is false.
        return user.indexOf("\"s_schoolID\":" + schoolId) == user.indexOf("\"s_schoolID\":");
    }

    @Test
    public void theTeachersTitleSwitchesSchoolAndOrderModeSavesTheSchoolOnTop() throws Exception {
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        // The teacher belongs to two schools, so the title shows the switch icon.
        assertEquals(View.VISIBLE, home.findViewById(R.id.icon_other_school).getVisibility());
        // Row 1 is the second school; choosing it restarts home for that school.
        tapSchool(schoolChooser(home), 1);
        Activity other = Host.launch(Host.nextStarted(3000));
        // The menu changes with the school: the second school has an album row but no attendance
        // row.
        assertEquals("드라노니아 영어학원", title(other));
        assertTrue(menuTexts(other).toString(), menuTexts(other).contains("앨범") && !menuTexts(other).contains("출결관리"));
        // A plain switch does not change the order kept on the server.
        assertTrue(serverListsFirst(101));
        // order mode, OK without a tap: the row shown checked (the first) stays on top, and home is that school's
        Dialog order = schoolChooser(other);
        // btnAlertTop puts the chooser in order mode.
        order.findViewById(R.id.btnAlertTop).performClick();
        // OK with no row tapped keeps the checked first row, so the first school stays on top and
        // home opens for it.
        order.findViewById(R.id.btnAlertOk).performClick();
        Activity first = Host.launch(Host.nextStarted(3000));
        assertEquals("드라노니아 학원", title(first));
        assertTrue(menuTexts(first).contains("출결관리"));
        assertTrue(serverListsFirst(101));
        // order mode with the second row tapped: it goes on top, here and on the server
        order = schoolChooser(first);
        order.findViewById(R.id.btnAlertTop).performClick();
        // In order mode a tap marks the second row, which OK then moves to the top.
        tapSchool(order, 1);
        order.findViewById(R.id.btnAlertOk).performClick();
        Activity moved = Host.launch(Host.nextStarted(3000));
        assertEquals("드라노니아 영어학원", title(moved));
        // The new order is saved on the server as well.
        assertTrue(serverListsFirst(102));
    }

    @Test
    public void myAlarmsListsTheServersAlarmsAndATapMarksItReadAndOpensThePost() throws Exception {
        // The post's id is kept, so the same post can be deleted later.
        int id = teacherPostsToClass21();
        Host.signInAs("parent01", "parent1234");
        Activity alarms = Host.launch(screen(AtvMyAlrimList.class));
        RecyclerView list = alarms.findViewById(R.id.recyclerview_notiy);
        // Two rows: the alarm for the new post, and the seeded operator notice.
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 2, 3000));
        // The first row's texts are the alarm's type, then the post title with the type in
        // brackets.
        assertEquals("알림장", Host.texts(list.getChildAt(0)).get(0));
        assertEquals("[알림장] 내일 준비물", Host.texts(list.getChildAt(0)).get(1));
        // the seed's operator notice (read): its title, and a tap opens it in the full-screen web popup
        assertEquals(List.of("운영자 공지", "서비스 점검 안내: 일요일 02:00~04:00"), Host.texts(list.getChildAt(1)).subList(0, 2));
        // The tap goes to the row's row_layout, which starts the next screen for a result.
        list.getChildAt(1).findViewById(R.id.row_layout).performClick();
        Intent notice = shadowOf(alarms).getNextStartedActivityForResult().intent;
        assertScreen(AtvWebViewFullPopup.class, notice);
        // The popup loads the notice page with the notice's id.
        assertTrue(Host.webUrl(Host.launch(notice)).startsWith("https://service.example/customer/notice?noticeId=31&noticeMFlag=true"));

        // The post's alarm opens the post's own detail screen.
        list.getChildAt(0).findViewById(R.id.row_layout).performClick();
        Intent detail = shadowOf(alarms).getNextStartedActivityForResult().intent;
        assertScreen(AtvDetail.class, detail);
        List<String> shown = Host.texts(Host.launch(detail).getWindow().getDecorView());
        // The detail shows the post's type and title.
        assertTrue(shown.toString(), shown.contains("알림장") && shown.contains("내일 준비물"));
        // Polls the server's new-alarm count for the parent's member number until it is 0, so the
        // tap has marked the alarm read.
        assertTrue(Host.idleUntil(() -> {
            try {
                return post("/alarm/getNewAlarm", "application/json", "{\"memNum\":\"70002\"}").contains("\"nviewCount\":0");
            } catch (Exception e) {
                // The lambda cannot throw the checked exception from post, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }, 3000));
        Activity home = Host.launch(screen(AtvWebHome.class));
        // A home started now finds no unread alarm and hides the badge.
        assertTrue(Host.idleUntil(() -> home.findViewById(R.id.icon_new_alrim).getVisibility() == View.GONE, 3000));

        // the teacher deletes the post: its alarm now says so and opens nothing
        post("/api_pro/api.asp", "application/x-www-form-urlencoded", "cmd=DeleteCommunity&u_appNumber=1001&s_schoolId=101&cmt_communityID=" + id);
        Activity again = Host.launch(screen(AtvMyAlrimList.class));
        RecyclerView rows = again.findViewById(R.id.recyclerview_notiy);
        // The deleted post's alarm is still listed; only opening it changes.
        assertTrue(Host.idleUntil(() -> rows.getChildCount() == 2, 3000));
        // Drains the started intents queued by the steps above, so the assertNull below sees only
        // this tap's.
        while (shadowOf(again).getNextStartedActivityForResult() != null) {
            // what the steps above started
        }
        rows.getChildAt(0).findViewById(R.id.row_layout).performClick();
        // The deleted post is reported in the app's alert.
        assertEquals("삭제된 글 입니다.", ((TextView) Host.dialog().findViewById(R.id.txtAlertContent)).getText().toString());
        // Nothing is started for a deleted post.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void myAlarmsComeByPagesOfTwentyReloadOnASwipeAndAFailedPageKeepsThoseShown() throws Exception {
        for (int i = 0; i < 20; i++) {
            // With the seeded notice this makes 21 alarms, one more than a page of 20.
            teacherPostsToClass21(); // with the seed's notice, 21 alarms: two pages
        }
        Host.signInAs("parent01", "parent1234");
        Activity alarms = Host.launch(screen(AtvMyAlrimList.class));
        RecyclerView list = alarms.findViewById(R.id.recyclerview_notiy);
        assertTrue(Host.idleUntil(() -> list.getChildCount() > 0, 3000));
        // Position 19 is the last row of the first page; scrolling to it makes the list ask for
        // the next page.
        list.scrollToPosition(19); // the second page comes
        // At least 21 items once the second page has arrived.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() >= 21, 3000));
        list.scrollToPosition(20);
        // The oldest alarm, the seeded notice, is the one on the second page.
        assertTrue(Host.idleUntil(() -> Host.texts(list).contains("운영자 공지"), 3000));
        // back at the top, a swipe reloads the first page
        list.scrollToPosition(0);
        // Lets the scroll settle before the refresh, so the reload starts from the top.
        Host.settle(200);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) Host.field(alarms.findViewById(R.id.swipe_layout), "mListener")).onRefresh();
        // The refresh listener was read by reflection from the SwipeRefreshLayout and called
        // directly, which is what a swipe does.
        Host.settle(500);
        // the network is gone when the second page is asked for again: the first page stays, its 20th drawn as an alarm
        Host.server().stop();
        list.scrollToPosition(19);
        // The failure is reported with a toast.
        assertTrue(Host.idleUntil(() -> "알림 목록 조회 실패".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000));
        // The list stays visible, and the rows already loaded are kept.
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 19 is still drawn as the last post's alarm, not as a load or error row.
        assertEquals("[알림장] 내일 준비물", Host.texts(list.findViewHolderForAdapterPosition(19).itemView).get(1));
        // Restarted so that the server runs again for later tests.
        Host.restartServer();
    }

    @Test
    public void myAlarmsShowANoonAlarmInTheAfternoon() throws Exception {
        teacherPostsToClass21();
        // the server made the alarm at 12:30 (its store's record, as a clock at noon would have set it)
        java.time.LocalDateTime noon = java.time.LocalDateTime.of(2026, 3, 5, 12, 30);
        Object store = Host.field(Host.server(), "store");
        // The newest alarm is the last one in the store's list, so it is the one the post above
        // made.
        List<?> made = (List<?>) Host.field(store, "alarms");
        java.lang.reflect.Field at = made.get(made.size() - 1).getClass().getDeclaredField("at");
        at.setAccessible(true);
        // Its at field is set by reflection to the noon time.
        at.set(made.get(made.size() - 1), noon);
        Host.signInAs("parent01", "parent1234");
        Activity alarms = Host.launch(screen(AtvMyAlrimList.class));
        RecyclerView list = alarms.findViewById(R.id.recyclerview_notiy);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 2, 3000));
        // Built with the same pattern and default locale: h gives 12 at 12:30, not 0, a gives the
        // afternoon marker, and m gives 30.
        String afternoon = new java.text.SimpleDateFormat("M월 d일 a h:m").format(java.sql.Timestamp.valueOf(noon));
        // The newest alarm is row 0, and its date field must read as afternoon.
        assertEquals(afternoon, ((TextView) list.getChildAt(0).findViewById(R.id.txt_notiy_date)).getText().toString());
    }

    @Test
    public void sideMenuShowsTheMemberAndItsRowsOpenTheNativeListsOrTheirWebPage() throws Exception {
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        // The drawer shows the signed-in member's ID.
        assertEquals("teacher01", ((TextView) home.findViewById(R.id.txtIdLM)).getText().toString());
        tapMenu(home, "알림장");
        Intent list = Host.nextStarted(1000);
        assertScreen(AtvList.class, list);
        // The notice menu row opens the native community list with type 4.
        assertEquals(4, list.getIntExtra("BUNDLE_KEY_TYPE", 0));
        tapMenu(home, "과제");
        // The homework row opens the same list with type 41.
        assertEquals(41, Host.nextStarted(1000).getIntExtra("BUNDLE_KEY_TYPE", 0));
        tapMenu(home, "출결관리");
        Intent web = Host.nextStarted(1000);
        // The attendance row is a web page, opened on the common web screen.
        assertScreen(AtvWebCommon.class, web);
        Activity page = Host.launch(web);
        assertEquals(base + "/web/attendance", Host.webUrl(page));
        // The menu row's text becomes the page's title.
        assertEquals("출결관리", ((TextView) page.findViewById(R.id.txt_top_title)).getText().toString());
    }

    /** The device gets an app whose activity opens VIEW links of this scheme. */
    static void install(String pkg, String scheme) throws Exception {
        // The fake app's activity is its package name plus .Main, added only if the package
        // manager lacks it.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        // A VIEW filter with DEFAULT and BROWSABLE, as links from a browser need, for the given
        // scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** A page's intent link: nothing without the app and a store, then the store's page of the app, then the app. */
    static void intentLinkOpensTheStoreThenTheApp(Activity page) throws Exception {
        // An intent: link that names a scheme and a package, as pages use to open an app.
        String link = "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end";
        // With checkActivities on, Robolectric fails a start that no activity can handle, so only
        // resolvable intents get through.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Handled, but neither the app nor a store is installed, so nothing is started.
        assertTrue(navigate(page, link));
        assertNull(Host.nextStarted(200));
        // With a store app for market links, the link falls back to the store's page for the
        // package.
        install("com.android.vending", "market");
        navigate(page, link);
        assertEquals("market://details?id=com.google.zxing.client.android", Host.nextStarted(1000).getDataString());
        // Once the app itself handles the scheme, the link opens it with the data rebuilt from the
        // scheme.
        install("com.google.zxing.client.android", "zxing");
        navigate(page, link);
        assertEquals("zxing://scan/", Host.nextStarted(1000).getDataString());
    }

    @Test
    public void fullUrlPageStaysWhenAnImageFailsAndOpensIntentLinks() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        // The full-URL screen gets its page under BUNDLE_KEY_URL.
        Activity page = Host.launch(screen(AtvWebFullUrl.class).putExtra("BUNDLE_KEY_URL", base + "/web/grade"));
        WebView web = Host.webView(page);
        // Only a subresource fails, so the page's URL stays.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(base + "/favicon.ico", false), null);
        assertEquals(base + "/web/grade", Host.webUrl(page));
        // The screen does not close on that failure.
        assertFalse(page.isFinishing());
        intentLinkOpensTheStoreThenTheApp(page);
    }

    @Test
    public void fullUrlExamMenuShowsForItsWriterAndDeletesTheExamShown() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        Activity page = Host.launch(screen(AtvWebFullUrl.class).putExtra("BUNDLE_KEY_URL", base + "/web/grade"));
        WebView web = Host.webView(page);
        // An exam detail page, with the exam id and the writer's number in its query.
        String exam = base + "/LiteApp/web/study/exam/examdetailinfo.asp?examID=5&writeUserNumber=301";
        navigate(page, exam);
        // The page's start and finish are driven by hand, since nothing loads.
        shadowOf(web).getWebViewClient().onPageStarted(web, exam, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, exam);
        // The top-right menu button shows on this exam page.
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_top_right_img).getVisibility());
        page.findViewById(R.id.btn_top_right_img).performClick();
        // The menu's delete choice is tapped by its text.
        tap(Host.dialog(), "삭제");
        // Delete runs the page's script with school 101 and exam 5, taken from the page shown.
        assertEquals("javascript:deleteExamData(101,5);", Host.webUrl(page));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photos are decoded and turned as on a device
    public void fullUrlPhotoFormTurnsEachPickedPhotoUprightAndSurvivesAnUnwritableCopy() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        Activity page = Host.launch(screen(AtvWebFullUrl.class).putExtra("BUNDLE_KEY_URL", base + "/web/grade"));
        // An upright photo first; its crop is not followed.
        pickPhoto(page, photo("a.jpg", ExifInterface.ORIENTATION_NORMAL));
        File turned = photo("b.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        // A photo turned 90 degrees; the returned intent is the crop the screen starts.
        Intent crop = pickPhoto(page, turned);
        try (InputStream in = page.getContentResolver().openInputStream(crop.getData())) {
            // The crop gets an upright copy: 40x30 turned becomes 30 wide.
            assertEquals(30, BitmapFactory.decodeStream(in).getWidth());
        }
        // The gallery file keeps its 40-pixel width.
        assertEquals(40, BitmapFactory.decodeFile(turned.getPath()).getWidth());
        // the copy for the upload can't be written (its name is taken by a folder): no upload, no crash
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TempTong/TempImage.jpg").mkdirs();
        // The crop result comes back on the same intent, with the turned file as its data.
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(turned)));
        // No javascript callback is loaded, so the page got no upload name.
        assertFalse(Host.webUrl(page).startsWith("javascript:"));
    }

    @Test
    public void webPagesLoadTheirUrlAndNativeLinksOpenCloseAndLeaveTheApp() throws Exception {
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        // The common web screen with a title, a URL and the go-home flag.
        Activity page = Host.launch(screen(AtvWebCommon.class).putExtra("BUNDLE_KEY_TITLE", "출결관리")
                .putExtra("BUNDLE_KEY_URL", base + "/web/attendance").putExtra("BUNDLE_KEY_IS_GOHOME", true));
        // The title and the URL are URL-encoded, as in a page's link.
        assertTrue(navigate(page, "native://app?page=goNativeOpenAppBrowser&title=" + java.net.URLEncoder.encode("공지", "UTF-8")
                + "&url=" + java.net.URLEncoder.encode(base + "/web/notice?id=7", "UTF-8")));
        // The new page is started for a result, so its close comes back to this screen.
        Intent opened = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity notice = Host.launch(opened);
        assertEquals(base + "/web/notice?id=7", Host.webUrl(notice));
        assertEquals("공지", ((TextView) notice.findViewById(R.id.txt_top_title)).getText().toString());
        // The page asks to close and have its opener call goWebRefresh.
        navigate(notice, "native://app?page=goNativeCloseWeb&nextCallJsName=goWebRefresh");
        assertTrue(notice.isFinishing());
        shadowOf(page).receiveResult(opened, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());
        // The opener runs the named function once the closed page's result arrives.
        assertEquals("javascript:goWebRefresh();", Host.webUrl(page));

        // a form's photo (촬영하기): the host's camera writes the picture, its crop gives it back, the upload's name goes to the page
        navigate(page, "native://app?page=goNativeImageUpload&nextCallJsName=setPhoto");
        // Clicks every visible text matching the camera choice; the loop does not stop at the
        // first.
        for (View v : Host.visibleViews(Host.dialog().getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("촬영하기")) {
                v.performClick();
            }
        }
        // The camera permission prompt, granted by launching it.
        Host.launch(Host.nextStarted(1000)); // the permission prompt, granted
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera writes the photo to the output named in its intent, so the result below
        // carries no data.
        Host.takePhoto(page, camera.intent, photo);
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // After the camera, the screen starts a crop of the taken picture.
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop returns its bitmap in the data extra.
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The upload finishes by calling the page's setPhoto with the file's path on the server.
        assertTrue(Host.idleUntil(() -> Host.webUrl(page).startsWith("javascript:setPhoto('/"), 8000));
        // Keeps what lies between the quotes: a call setPhoto('/p') yields /p, which is put after
        // base.
        String uploaded = base + Host.webUrl(page).replaceAll(".*'(.*)'.*", "$1");
        // The server serves the uploaded file, with status 200.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(uploaded).openConnection()).getResponseCode());

        // The native link opens an outside browser with a URL-encoded address.
        navigate(page, "native://app?page=goNativeOpenBrowser&url=" + java.net.URLEncoder.encode("https://example.com/a?b=1", "UTF-8"));
        Intent browser = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser's URL keeps its own query and has the app version and member parameters
        // added to it.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://example.com/a?b=1&u_appVersion=")
                && browser.getDataString().endsWith("&u_appNumber=1001&cd_userTypeID=20&s_schoolID=101&cd_prodAppTypeID=PT"));

        // the home page's full-URL page (its URL comes encoded) and the page with a back button (relative URL)
        String full = base + "/web/grade?title=" + java.net.URLEncoder.encode("성적", "UTF-8");
        ((AtvWebHome.NativeBridge) shadowOf(Host.webView(home)).getJavascriptInterface("callNativeMethod"))
                .goNativeOpenAppBrowserFullUrl(java.net.URLEncoder.encode(full, "UTF-8"));
        // Home's bridge decodes the URL and starts the full-URL screen for a result.
        Intent fullUrl = shadowOf(home).getNextStartedActivityForResult().intent;
        assertScreen(AtvWebFullUrl.class, fullUrl);
        // The page loads the decoded URL, its own encoded title parameter unchanged.
        assertEquals(full, Host.webUrl(Host.launch(fullUrl)));
        Activity backBtn = Host.launch(screen(AtvWebCommonBackbtn.class).putExtra("BUNDLE_KEY_URL", "/web/notice"));
        // A relative path given to the back-button screen is put after the server's base.
        assertEquals(base + "/web/notice", Host.webUrl(backBtn));
    }

    /** The common web screen and the one with a back button (the host gives it a path), on the same page. */
    Activity[] bothWebScreens(String path) {
        // The common screen takes a full URL, while the back-button screen takes the path alone.
        return new Activity[] {Host.launch(screen(AtvWebCommon.class).putExtra("BUNDLE_KEY_URL", base + path)),
                Host.launch(screen(AtvWebCommonBackbtn.class).putExtra("BUNDLE_KEY_URL", path))};
    }

    /** A request of a page: for the page itself (main frame) or for one of its images or scripts. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request, enough for the clients' error handling: the URL, whether it is the
        // main frame, GET, no redirect or gesture, and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void aFailedImageKeepsThePageAndOnlyAFailedPageBlanksIt() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        for (Activity page : bothWebScreens("/web/notice")) {
            WebView web = Host.webView(page);
            // A subresource failure keeps the page on both screens.
            shadowOf(web).getWebViewClient().onReceivedError(web, request(base + "/favicon.ico", false), null);
            assertEquals(base + "/web/notice", Host.webUrl(page));
            // A main-frame failure of the page itself replaces it.
            shadowOf(web).getWebViewClient().onReceivedError(web, request(base + "/web/notice", true), null);
            // The failed page is replaced by the blank address in exactly this form.
            assertEquals("about:blank();", Host.webUrl(page));
        }
    }

    @Test
    public void intentLinksOpenTheirAppOrElseItsStorePage() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        String link = "intent://open/page?id=1#Intent;scheme=readerapp;package=com.example.reader;end";
        // The store's page for the package, which the link falls back to.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.reader"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "com.android.vending.Store";
        // The store intent resolves to a store activity, so the fallback can start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, storeApp);
        for (Activity page : bothWebScreens("/web/notice")) {
            // With checks off, any intent starts, so the reader app counts as installed.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            assertTrue(navigate(page, link));
            Intent app = Host.nextStarted(1000);
            // The app gets the link's path with the scheme put back and the package set.
            assertEquals("readerapp://open/page?id=1", app.getDataString());
            assertEquals("com.example.reader", app.getPackage());
            // the app isn't installed: its store page
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(navigate(page, link));
            assertEquals(store.getData(), Host.nextStarted(1000).getData());
        }
    }

    /** Taps the dialog's button with this text. */
    static void tap(Dialog dialog, String text) {
        // Only visible views of the dialog are searched, and the first exact text match is
        // clicked.
        for (View v : Host.visibleViews(dialog.getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        }
        // No visible text in the dialog matches.
        throw new AssertionError("no button " + text);
    }

    @Test
    public void theExamMenuEditsTheExamOfThePageShown() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        // The detail page of exam 5; the list page is where both screens start.
        String detail = base + "/LiteApp/web/study/exam/examdetailinfo.asp?examID=5&writeUserNumber=301";
        for (Activity page : bothWebScreens("/LiteApp/web/study/exam/examlist.asp")) {
            WebView web = Host.webView(page);
            navigate(page, detail);
            // On these screens the page's start alone brings up the exam menu.
            shadowOf(web).getWebViewClient().onPageStarted(web, detail, null);
            assertEquals(View.VISIBLE, page.findViewById(R.id.btn_top_right_img).getVisibility());
            page.findViewById(R.id.btn_top_right_img).performClick();
            // The edit choice starts the write form for a result.
            tap(Host.dialog(), "수정");
            Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
            // The form's relative URL names the exam from the page shown.
            assertEquals("/LiteApp/web/study/exam/exam_writeform_step1.asp?examID=5", edit.getStringExtra("BUNDLE_KEY_URL"));
        }
    }

    /** A photo in the device's gallery, 40x30, with this EXIF orientation. */
    static File photo(String name, int orientation) throws Exception {
        // Written into DCIM's Camera folder on external storage, which the folders are made for
        // first.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x30 bitmap saved as a JPEG at quality 90.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation is set after the JPEG is written, so the pixels stay 40 wide while the
        // tag says how to turn them.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The page's photo (사진선택) picked from the gallery; returns the crop the screen then starts. */
    static Intent pickPhoto(Activity page, File photo) {
        // The page's photo request, answered by the gallery choice of the dialog.
        navigate(page, "native://app?page=goNativeImageUpload&nextCallJsName=setPhoto");
        tap(Host.dialog(), "사진선택");
        Host.launch(Host.nextStarted(1000)); // the permission prompt, granted
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        // The gallery choice starts a pick for a result.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked file comes back as a file Uri.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The screen starts a crop next, and its intent is returned.
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    @Test
    public void eachPickedPhotoIsTurnedUprightInACopyAndTheGalleryFileIsKept() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        File upright = photo("a.jpg", ExifInterface.ORIENTATION_NORMAL);
        File turned = photo("b.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        // The turned file's bytes before any pick.
        byte[] taken = Files.readAllBytes(turned.toPath());
        for (Activity page : bothWebScreens("/web/notice")) {
            // An upright photo is cropped straight from the gallery file.
            assertEquals(Uri.fromFile(upright), pickPhoto(page, upright).getData());
            Bitmap cropped;
            // A turned photo is cropped from a copy, read through the content resolver.
            try (InputStream in = page.getContentResolver().openInputStream(pickPhoto(page, turned).getData())) {
                cropped = BitmapFactory.decodeStream(in);
            }
            // Turned upright, the 40x30 photo becomes 30 wide and 40 high.
            assertEquals(30, cropped.getWidth());
            assertEquals(40, cropped.getHeight());
            // The gallery file is left byte for byte as it was.
            assertArrayEquals(taken, Files.readAllBytes(turned.toPath()));
        }
    }

    @Test
    public void aPhotoTheStorageWillNotTakeFailsWithoutACrash() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        File turned = photo("b.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        // the files the screens write the turned copy and the cropped picture to cannot be opened
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TempTong");
        // Folders at both file paths, so neither file can be opened for writing.
        new File(temp, "RotateTempImage.jpg").mkdirs();
        new File(temp, "TempImage.jpg").mkdirs();
        for (Activity page : bothWebScreens("/web/notice")) {
            Intent crop = pickPhoto(page, turned);
            // The crop result arrives on the same intent, with the turned file as its data.
            shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(turned)));
            // Time for any file work the result sets off.
            Host.settle(500);
            // The page keeps its URL: no upload callback and no failure page.
            assertEquals(base + "/web/notice", Host.webUrl(page));
        }
    }

    @Test
    public void pagePopupsOpenTheirScreensWithTheUrl() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        // My page, opened by its action, gives the bridge that the popups are called through.
        Activity myPage = Host.launch(screen(AtvWebPlatform.class).setAction("INTETN_ACTION_MYPAGE"));
        // With one argument, the URL opens the full-screen popup.
        bridge(myPage).goWebViewFullPopup(base + "/web/notice");
        Intent full = Host.nextStarted(1000);
        assertScreen(AtvWebViewFullPopup.class, full);
        Activity popup = Host.launch(full);
        assertTrue(Host.webUrl(popup).startsWith(base + "/web/notice"));
        // The popup's progress bar is hidden.
        assertEquals(View.GONE, popup.findViewById(R.id.homePopupProgress).getVisibility());
        // The popup's WebView never allows mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, Host.webView(popup).getSettings().getMixedContentMode());

        // A JSON of URLs plus true opens the small popup dialog on the opURL.
        bridge(myPage).goWebViewFullPopup("{\"opURL\":\"" + base + "/web/notice?op=1\",\"qaURL\":\"x\",\"devURL\":\"y\"}", "true");
        Intent dialog = Host.nextStarted(1000);
        assertScreen(AtvWebPopupDialog.class, dialog);
        Activity small = Host.launch(dialog);
        // The opURL's query is kept, and further parameters follow it.
        assertTrue(Host.webUrl(small).startsWith(base + "/web/notice?op=1&"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, Host.webView(small).getSettings().getMixedContentMode());
        // A subresource failure in the small popup shows no alert.
        shadowOf(Host.webView(small)).getWebViewClient().onReceivedError(Host.webView(small), request(base + "/favicon.ico", false), null);
        assertNull(Host.dialog());

        // The bridge's identity-check popup, opened with a title and a URL.
        bridge(myPage).showNiceAuthPopup("본인인증", base + "/web/niceauth");
        Intent nice = Host.nextStarted(1000);
        assertScreen(AtvWebViewNiceAuthPopup.class, nice);
        Activity auth = Host.launch(nice);
        assertTrue(Host.webUrl(auth).startsWith(base + "/web/niceauth"));
        // The given title shows on the popup.
        assertTrue(Host.texts(auth.getWindow().getDecorView()).contains("본인인증"));
        // The popup's loading progress bar is hidden.
        assertEquals(View.GONE, auth.findViewById(R.id.loading_progressbar_popup).getVisibility());
        // The small popup handles intent links like the other screens.
        intentLinkOpensTheStoreThenTheApp(small);
    }

    @Test
    public void niceAuthDocumentLinkWithNoViewerKeepsThePopup() throws Exception {
        Host.prepareDevice();
        Activity auth = Host.launch(screen(AtvWebViewNiceAuthPopup.class).putExtra("BUNDLE_KEY_URL", base + "/web/niceauth"));
        // With checks on and no viewer for PDF files, opening the document cannot start anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app views PDF files
        // The link is still reported as handled by the popup.
        assertTrue(navigate(auth, base + "/files/guide.pdf"));
        // The popup stays open instead of closing on the failed start.
        assertFalse(auth.isFinishing());
    }

    @Test
    public void dormantReactivationLoadsItsPageWithTheMemberAndBackGoesToLogin() throws Exception {
        // the seed's dormant member: the web sign-in opens the reactivation page instead of home
        Intent intent = Host.signInAs("parent02", "parent5678");
        // The dormant member's web sign-in leads to the reactivation screen.
        assertScreen(AtvWebWakeUp.class, intent);
        String url = base + "/web/member/reactivateUser.asp";
        // The intent carries the page URL without parameters.
        assertEquals(url, intent.getStringExtra("BUNDLE_KEY_URL"));
        Activity wake = Host.launch(intent);
        // The screen adds the member's app number, user type, school id and product app type to
        // the URL.
        assertEquals(url + "?u_appNumber=1003&cd_userTypeID=30&s_schoolID=101&cd_prodAppTypeID=PT", Host.webUrl(wake));
        // The top bar's title reads as the reactivation screen's.
        assertEquals("휴면해제", ((TextView) wake.findViewById(R.id.txt_top_title)).getText().toString());
        intentLinkOpensTheStoreThenTheApp(wake);
        // Back leaves reactivation for the login screen and closes this screen.
        wake.onBackPressed();
        assertScreen(AtvLoginUser.class, Host.nextStarted(1000));
        assertTrue(wake.isFinishing());
    }

    @Test
    public void reAgreeLoadsTheTermsWithTheMemberAndBackIsIgnored() throws Exception {
        Host.signInAs("parent01", "parent1234");
        Activity agree = Host.launch(screen(AtvReAgreeHome.class));
        // The terms page's URL with the member's parameters.
        String url = Host.webUrl(agree);
        // The app version in the middle is not pinned; the member parameters close the URL.
        assertTrue(url, url.startsWith(base + "/member/agreement_info.html?u_appVersion=")
                && url.endsWith("&u_appNumber=1002&cd_userTypeID=30&s_schoolID=101&cd_prodAppTypeID=PT"));
        // Back is ignored, so the member cannot leave the terms screen with it.
        agree.onBackPressed();
        assertFalse(agree.isFinishing());
    }

    @Test
    public void reAgreeOpensOtherSitesInTheBrowserAndKeepsItsPageWhenAnImageFails() throws Exception {
        Host.signInAs("parent01", "parent1234");
        Activity agree = Host.launch(screen(AtvReAgreeHome.class));
        String terms = Host.webUrl(agree);
        // Another site goes to a VIEW intent, and the terms page stays.
        navigate(agree, "https://example.com/privacy");
        assertEquals("https://example.com/privacy", Host.nextStarted(1000).getDataString());
        assertEquals(terms, Host.webUrl(agree));
        // A failed subresource keeps the terms page.
        subresourceFails(agree, base + "/favicon.ico");
        assertEquals(terms, Host.webUrl(agree));
        // A page on the app's own server loads in place.
        navigate(agree, base + "/member/agreement_detail.html");
        assertEquals(base + "/member/agreement_detail.html", Host.webUrl(agree));
    }
}
