package com.dranonia.tongpro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home, the side menu, my alarms, the platform and the generic web screens, signed in. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private String base;

    @Before
    public void setUp() {
        base = Host.restartServer();
    }

    static Intent screen(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    static void assertScreen(Class<?> cls, Intent intent) {
        assertNotNull("no screen started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** Taps the side-menu row with this text, as rendered by the drawer's own row renderer. */
    static void tapMenu(Activity a, String text) {
        ListView menu = a.findViewById(R.id.listLM);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (Host.texts(row).contains(text)) {
                row.findViewById(R.id.layout_lnb_menu).performClick();
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    static boolean navigate(Activity a, String url) {
        WebView web = Host.webView(a);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static JsBridge bridge(Activity a) {
        return (JsBridge) shadowOf(Host.webView(a)).getJavascriptInterface("callNativeMethod");
    }

    /** A command posted to the server's HTTP API, as another member's device would. */
    static String post(String path, String type, String body) throws Exception {
        return Host.post(ApiConstants.pfAppBaseUrl + path, type, body);
    }

    /** The server's answer to /base/authToken for an access token the app gave a page. */
    static String memberOf(String accessToken) throws Exception {
        return Host.post(ApiConstants.pfAppBaseUrl + "/base/authToken", "application/json", "{}", "accessToken", accessToken);
    }

    @Test
    public void drawerProfileAndGearOpenMyPageAndSettingsWithTheTokensAndLogoutReturnsToSignIn() throws Exception {
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        home.findViewById(R.id.profileWrapLM).performClick();
        Intent myPage = Host.nextStarted(1000);
        assertScreen(AtvWebPlatform.class, myPage);
        Activity info = Host.launch(myPage);
        assertEquals(base + "/set/mypage?osType=A&osVersion=35&appVersion=1.0.0&loginAppTypeID=PRO#info", Host.webUrl(info));
        String token = shadowOf(Host.webView(info)).getLastAdditionalHttpHeaders().get("accessToken");
        assertTrue(memberOf(token), memberOf(token).contains("\"memNum\":\"70001\""));

        home.findViewById(R.id.btn_config).performClick();
        Activity settings = Host.launch(Host.nextStarted(1000));
        assertTrue(Host.webUrl(settings), Host.webUrl(settings).startsWith(base + "/set/mypage?") && Host.webUrl(settings).endsWith("#set"));
        assertEquals(token, shadowOf(Host.webView(settings)).getLastAdditionalHttpHeaders().get("accessToken"));

        // the page's logout: home with INTENT_ACTION_LOGOUT, then the sign-in page without tokens
        bridge(settings).logoutProc();
        Intent toHome = Host.nextStarted(1000);
        assertEquals("INTENT_ACTION_LOGOUT", toHome.getAction());
        Host.launch(toHome);
        Intent signIn = Host.nextStarted(1000);
        assertEquals("INTENT_ACTION_LOGOUT", signIn.getAction());
        Activity page = Host.launch(signIn);
        assertTrue(Host.webUrl(page).startsWith(ApiConstants.signinUrl + "?"));
        assertEquals("", shadowOf(Host.webView(page)).getLastAdditionalHttpHeaders().get("accessToken"));
    }
    /** A teacher's notice to class 21 (박서연's class): the server makes the parent's alarm. */
    static void teacherPostsToClass21() throws Exception {
        post("/api_pro/api.asp", "application/x-www-form-urlencoded", "cmd=ProcCommunity&u_appNumber=1001"
                + "&s_schoolId=101&cd_communityTypeID=4&cmt_targetTypeID=1&c_classIDList=21&cmt_title="
                + java.net.URLEncoder.encode("내일 준비물", "UTF-8"));
    }

    @Test
    public void homeLoadsTheHomePageShowsTheNewAlarmBadgeAndTheBellOpensMyAlarms() throws Exception {
        teacherPostsToClass21();
        Intent intent = Host.signInAs("parent01", "parent1234");
        assertScreen(AtvWebHome.class, intent);
        Activity home = Host.launch(intent);
        assertEquals(base + "/web/home", Host.webUrl(home));
        assertEquals("드라노니아 학원", ((TextView) home.findViewById(R.id.txt_top_title)).getText().toString());
        assertTrue(Host.idleUntil(() -> home.findViewById(R.id.icon_new_alrim).getVisibility() == View.VISIBLE, 3000));
        home.findViewById(R.id.btn_top_right_my_alrim).performClick();
        assertScreen(AtvMyAlrimList.class, Host.nextStarted(1000));
        // one school only: the title is no school chooser
        assertEquals(View.GONE, home.findViewById(R.id.icon_other_school).getVisibility());
    }

    @Test
    public void myAlarmsListsTheServersAlarmsAndATapMarksItReadAndOpensThePost() throws Exception {
        teacherPostsToClass21();
        Host.signInAs("parent01", "parent1234");
        Activity alarms = Host.launch(screen(AtvMyAlrimList.class));
        RecyclerView list = alarms.findViewById(R.id.recyclerview_notiy);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 3000));
        assertEquals("알림장", Host.texts(list.getChildAt(0)).get(0));
        assertEquals("[알림장] 내일 준비물", Host.texts(list.getChildAt(0)).get(1));

        list.getChildAt(0).findViewById(R.id.row_layout).performClick();
        Intent detail = shadowOf(alarms).getNextStartedActivityForResult().intent;
        assertScreen(AtvDetail.class, detail);
        List<String> shown = Host.texts(Host.launch(detail).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("알림장") && shown.contains("내일 준비물"));
        assertTrue(Host.idleUntil(() -> {
            try {
                return post("/alarm/getNewAlarm", "application/json", "{\"memNum\":\"70002\"}").contains("\"nviewCount\":0");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 3000));
        Activity home = Host.launch(screen(AtvWebHome.class));
        assertTrue(Host.idleUntil(() -> home.findViewById(R.id.icon_new_alrim).getVisibility() == View.GONE, 3000));
    }

    @Test
    public void sideMenuShowsTheMemberAndItsRowsOpenTheNativeListsOrTheirWebPage() throws Exception {
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        assertEquals("teacher01", ((TextView) home.findViewById(R.id.txtIdLM)).getText().toString());
        tapMenu(home, "알림장");
        Intent list = Host.nextStarted(1000);
        assertScreen(AtvList.class, list);
        assertEquals(4, list.getIntExtra("BUNDLE_KEY_TYPE", 0));
        tapMenu(home, "과제");
        assertEquals(41, Host.nextStarted(1000).getIntExtra("BUNDLE_KEY_TYPE", 0));
        tapMenu(home, "출결관리");
        Intent web = Host.nextStarted(1000);
        assertScreen(AtvWebCommon.class, web);
        Activity page = Host.launch(web);
        assertEquals(base + "/web/attendance", Host.webUrl(page));
        assertEquals("출결관리", ((TextView) page.findViewById(R.id.txt_top_title)).getText().toString());
    }

    @Test
    public void webPagesLoadTheirUrlAndNativeLinksOpenCloseAndLeaveTheApp() throws Exception {
        Activity home = Host.launch(Host.signInAs("teacher01", "teach1234"));
        Activity page = Host.launch(screen(AtvWebCommon.class).putExtra("BUNDLE_KEY_TITLE", "출결관리")
                .putExtra("BUNDLE_KEY_URL", base + "/web/attendance").putExtra("BUNDLE_KEY_IS_GOHOME", true));
        assertTrue(navigate(page, "native://app?page=goNativeOpenAppBrowser&title=" + java.net.URLEncoder.encode("공지", "UTF-8")
                + "&url=" + java.net.URLEncoder.encode(base + "/web/notice?id=7", "UTF-8")));
        Intent opened = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity notice = Host.launch(opened);
        assertEquals(base + "/web/notice?id=7", Host.webUrl(notice));
        assertEquals("공지", ((TextView) notice.findViewById(R.id.txt_top_title)).getText().toString());
        navigate(notice, "native://app?page=goNativeCloseWeb&nextCallJsName=goWebRefresh");
        assertTrue(notice.isFinishing());
        shadowOf(page).receiveResult(opened, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());
        assertEquals("javascript:goWebRefresh();", Host.webUrl(page));

        navigate(page, "native://app?page=goNativeOpenBrowser&url=" + java.net.URLEncoder.encode("https://example.com/a?b=1", "UTF-8"));
        Intent browser = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://example.com/a?b=1&u_appVersion=")
                && browser.getDataString().endsWith("&u_appNumber=1001&cd_userTypeID=20&s_schoolID=101&cd_prodAppTypeID=PT"));

        // the home page's full-URL page (its URL comes encoded) and the page with a back button (relative URL)
        String full = base + "/web/grade?title=" + java.net.URLEncoder.encode("성적", "UTF-8");
        ((AtvWebHome.NativeBridge) shadowOf(Host.webView(home)).getJavascriptInterface("callNativeMethod"))
                .goNativeOpenAppBrowserFullUrl(java.net.URLEncoder.encode(full, "UTF-8"));
        Intent fullUrl = shadowOf(home).getNextStartedActivityForResult().intent;
        assertScreen(AtvWebFullUrl.class, fullUrl);
        assertEquals(full, Host.webUrl(Host.launch(fullUrl)));
        Activity backBtn = Host.launch(screen(AtvWebCommonBackbtn.class).putExtra("BUNDLE_KEY_URL", "/web/notice"));
        assertEquals(base + "/web/notice", Host.webUrl(backBtn));
    }

    @Test
    public void pagePopupsOpenTheirScreensWithTheUrl() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        Activity myPage = Host.launch(screen(AtvWebPlatform.class).setAction("INTETN_ACTION_MYPAGE"));
        bridge(myPage).goWebViewFullPopup(base + "/web/notice");
        Intent full = Host.nextStarted(1000);
        assertScreen(AtvWebViewFullPopup.class, full);
        assertTrue(Host.webUrl(Host.launch(full)).startsWith(base + "/web/notice"));

        bridge(myPage).goWebViewFullPopup("{\"opURL\":\"" + base + "/web/notice?op=1\",\"qaURL\":\"x\",\"devURL\":\"y\"}", "true");
        Intent dialog = Host.nextStarted(1000);
        assertScreen(AtvWebPopupDialog.class, dialog);
        assertTrue(Host.webUrl(Host.launch(dialog)).startsWith(base + "/web/notice?op=1&"));

        bridge(myPage).showNiceAuthPopup("본인인증", base + "/web/niceauth");
        Intent nice = Host.nextStarted(1000);
        assertScreen(AtvWebViewNiceAuthPopup.class, nice);
        Activity auth = Host.launch(nice);
        assertTrue(Host.webUrl(auth).startsWith(base + "/web/niceauth"));
        assertTrue(Host.texts(auth.getWindow().getDecorView()).contains("본인인증"));
    }

    @Test
    public void dormantReactivationLoadsItsPageWithTheMemberAndBackGoesToLogin() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        String url = base + "/web/member/reactivateUser.asp";
        Activity wake = Host.launch(screen(AtvWebWakeUp.class).putExtra("BUNDLE_KEY_URL", url).putExtra("BUNDLE_KEY_TITLE", "휴면해제"));
        assertEquals(url + "?u_appNumber=1001&cd_userTypeID=20&s_schoolID=101&cd_prodAppTypeID=PT", Host.webUrl(wake));
        assertEquals("휴면해제", ((TextView) wake.findViewById(R.id.txt_top_title)).getText().toString());
        wake.onBackPressed();
        assertScreen(AtvLoginUser.class, Host.nextStarted(1000));
        assertTrue(wake.isFinishing());
    }

    @Test
    public void reAgreeLoadsTheTermsWithTheMemberAndBackIsIgnored() throws Exception {
        Host.signInAs("parent01", "parent1234");
        Activity agree = Host.launch(screen(AtvReAgreeHome.class));
        String url = Host.webUrl(agree);
        assertTrue(url, url.startsWith(base + "/member/agreement_info.html?u_appVersion=")
                && url.endsWith("&u_appNumber=1002&cd_userTypeID=30&s_schoolID=101&cd_prodAppTypeID=PT"));
        agree.onBackPressed();
        assertFalse(agree.isFinishing());
    }
}
