/*
 * Robolectric tests that run the native account screens against the local server, which setUp
 * restarts before each test. They cover ID and password login (the server's refusal, the way to
 * home, and a dormant member's reactivation page), finding an ID and then a temporary password
 * with a code sent to the phone, changing a temporary password under the app's rules, and editing
 * the profile. The helpers click and wait for the app's alert, read its message, confirm it, type
 * into fields, build screen intents, and post raw commands to the server's legacy API as another
 * device would. The login test installs the Play services packages first.
 */
package com.dranonia.tongpro.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.atv.user.AtvChangePWD;
import com.dranonia.tongpro.atv.user.AtvLoginUser;
import com.dranonia.tongpro.atv.user.AtvProfile;
import com.dranonia.tongpro.atv.user.AtvProfileModify;
import com.dranonia.tongpro.atv.web.AtvWebWakeUp;
import com.dranonia.tongpro.config.ApiConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The native account screens: ID/password login, find ID / password, change password, profile. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    @Before
    public void setUp() {
        Host.restartServer();
        // Host.prepareDevice readies the emulated device before any screen starts; no member is
        // signed in here.
        Host.prepareDevice();
    }

    /** The message of the app's alert showing now (fails when none shows). */
    static String alert() {
        // The alert is the dialog showing now, and its message is read from txtAlertContent.
        Dialog d = Host.dialog();
        assertNotNull("no alert", d);
        return ((TextView) d.findViewById(R.id.txtAlertContent)).getText().toString();
    }

    static void confirm() {
        // Taps the alert's OK, then settles briefly so that the dismissal and any follow-up the
        // app starts can run.
        Host.dialog().findViewById(R.id.btnAlertOk).performClick();
        Host.settle(100);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks and waits for the app's alert with the server's (or the rule's) message. */
    static String clickForAlert(Activity a, int id) {
        a.findViewById(id).performClick();
        // The wait also needs the content view, because a dialog without it is not the app's
        // alert; if the wait times out, alert() fails.
        Host.idleUntil(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.txtAlertContent) != null, 5000);
        return alert();
    }

    static Intent screen(Class<?> cls) {
        // Builds an explicit intent to the given screen in the test application.
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /**
     * The host's part: a device with Google Play services (and the Play Store) installed, signed with
     * Google's certificate as the Play services library knows it. AtvLoginUser stops without them.
     */
    static void playServicesInstalled() throws Exception {
        // Reads the first element of the static array zza on zzm; zzf on that element gives the
        // bytes used as both packages' signature.
        Object cert = ((Object[]) field(Class.forName("com.google.android.gms.common.zzm"), "zza"))[0];
        java.lang.reflect.Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        bytes.setAccessible(true);
        // Both the Play services package and the store package are installed.
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            // The highest possible version code, so no minimum version can be higher.
            info.versionCode = Integer.MAX_VALUE;
            info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature((byte[]) bytes.invoke(cert))};
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            // Both packages are marked enabled system apps.
            info.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
            // Registers each package with Robolectric's package manager, so the app can find it on
            // the device.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    static Object field(Class<?> cls, String name) throws Exception {
        // getDeclaredField also finds private fields; get(null) works only because the field is
        // static.
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void idPasswordLoginShowsTheServersRefusalThenOpensHome() throws Exception {
        // Must run before the login screen starts, since it checks for Play services.
        playServicesInstalled();
        Activity login = Host.launch(screen(AtvLoginUser.class));
        type(login, R.id.txt_login_id, "teacher01");
        type(login, R.id.txt_login_pw, "wrong-pw");
        // A wrong password shows the server's own refusal message in the app's alert.
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", clickForAlert(login, R.id.btn_login));
        confirm();
        // After the refusal nothing is started within 200 ms.
        assertNull(Host.nextStarted(200));

        type(login, R.id.txt_login_pw, "teach1234");
        login.findViewById(R.id.btn_login).performClick();
        // Up to 8000 ms, because the login goes through the server before home starts.
        Intent next = Host.nextStarted(8000);
        // On failure, the message includes Host.describe of the login screen.
        assertNotNull("login opened nothing: " + Host.describe(login), next);
        assertEquals(AtvWebHome.class.getName(), next.getComponent().getClassName());
        // The login screen closes itself once home starts.
        assertTrue(login.isFinishing());
        Activity home = Host.launch(next);
        // Home loads the server's home path under pfAppBaseUrl.
        assertEquals(ApiConstants.pfAppBaseUrl + "/web/home", Host.webUrl(home));
        // The school's name shows among home's texts.
        assertTrue(Host.texts(home.getWindow().getDecorView()).contains("드라노니아 학원"));

        // the seed's dormant member: the reactivation page with the member instead of home
        Activity again = Host.launch(screen(AtvLoginUser.class));
        type(again, R.id.txt_login_id, "parent02");
        type(again, R.id.txt_login_pw, "parent5678");
        again.findViewById(R.id.btn_login).performClick();
        // For the dormant member the login starts the reactivation screen instead of home.
        Intent wake = Host.nextStarted(8000);
        assertEquals(AtvWebWakeUp.class.getName(), wake.getComponent().getClassName());
        assertTrue(again.isFinishing());
        // The page gets the member's app number, user type, school id and product app type as
        // query parameters.
        assertEquals(ApiConstants.pfAppBaseUrl + "/web/member/reactivateUser.asp?u_appNumber=1003&cd_userTypeID=30&s_schoolID=101"
                + "&cd_prodAppTypeID=PT", Host.webUrl(Host.launch(wake)));
    }

    static String sendCode(Activity find) {
        // The server's alert for a sent code carries the code itself after the 인증번호 label.
        String msg = clickForAlert(find, R.id.btn_phone_send_sign_num);
        Matcher m = Pattern.compile("인증번호: (\\d+)").matcher(msg);
        // On failure the assertion shows the whole message.
        assertTrue(msg, m.find());
        confirm();
        // The first run of digits after the label is the code.
        return m.group(1);
    }

    @Test
    public void findIdByPhoneCodeShowsTheIdThenThePasswordTabIssuesATemporaryPassword() {
        Activity login = Host.launch(screen(AtvLoginUser.class));
        // The find-ID link starts the find screen for a result; its intent is launched directly.
        login.findViewById(R.id.txt_find_id).performClick();
        Activity find = Host.launch(shadowOf(login).getNextStartedActivityForResult().intent);
        type(find, R.id.edt_user_name, "김하늘");
        type(find, R.id.edt_user_phone, "01099999999");
        // A phone number with no matching member is refused before any code is sent.
        assertEquals("입력하신 정보와 일치하는 회원이 없습니다.", clickForAlert(find, R.id.btn_phone_send_sign_num));
        confirm();
        // The dashed form matches the seeded member's number, so the code is sent.
        type(find, R.id.edt_user_phone, "010-1234-0001");
        String code = sendCode(find);
        // Types a code that cannot be the real one: 000000 if the real code is 999999, and 999999
        // otherwise.
        type(find, R.id.edt_sign_num, code.equals("999999") ? "000000" : "999999");
        assertEquals("인증번호가 올바르지 않습니다.", clickForAlert(find, R.id.btn_find_id_pwd));
        confirm();
        type(find, R.id.edt_sign_num, code);
        // The right code shows the found ID right away, with no alert.
        find.findViewById(R.id.btn_find_id_pwd).performClick();
        // The seeded member joined 400 days before today, shown in the Korean year-month-day form.
        String joined = LocalDate.now().minusDays(400).format(DateTimeFormatter.ofPattern("yyyy년 MM월 dd일"));
        assertEquals("회원님의 아이디는 teacher01 입니다.\n가입일 : " + joined,
                ((TextView) find.findViewById(R.id.txt_find_result)).getText().toString());

        // 비밀번호 찾기 from the result: the same screen in password mode with the found member filled in
        find.findViewById(R.id.btn_find_pwd).performClick();
        Activity pw = Host.launch(Host.nextStarted(1000));
        // The found member's ID is filled in already.
        assertEquals("teacher01", ((TextView) pw.findViewById(R.id.edt_user_id)).getText().toString());
        // sendCode confirms the code's alert, and its code is typed straight into the code field.
        type(pw, R.id.edt_sign_num, sendCode(pw));
        pw.findViewById(R.id.btn_find_id_pwd).performClick();
        // Waits until the result text is set, since it arrives after the server replies.
        Host.idleUntil(() -> ((TextView) pw.findViewById(R.id.txt_find_result)).length() > 0, 5000);
        assertTrue(((TextView) pw.findViewById(R.id.txt_find_result)).getText().toString().startsWith("임시 비밀번호가 휴대폰으로 발송되었습니다."));
        // Host.server().signIn gives null for a refused sign-in, so the temporary password has
        // replaced the old one.
        assertNull("the old password still signs in", Host.server().signIn("teacher01", "teach1234"));
    }

    @Test
    public void changeTemporaryPasswordChecksTheRulesThenOpensLogin() {
        // The screen gets the current temporary password and the member's index 1001 as extras.
        Intent intent = screen(AtvChangePWD.class).putExtra("BUNDLE_KEY_DATA", "teach1234").putExtra("BUNDLE_KEY_INDEX", 1001);
        Activity change = Host.launch(intent);
        type(change, R.id.edt_change_pwd, "abcd12345");
        type(change, R.id.edt_change_pwd_check, "abcd12345");
        // Nine characters of letters and digits but no symbol, so the rule is refused before the
        // server is asked.
        assertTrue(clickForAlert(change, R.id.btn_change_pwd).startsWith("비밀번호는 8~12자리이며 영문/숫자/특수기호를 포함하여야 합니다."));
        confirm();
        type(change, R.id.edt_change_pwd, "abc!12345");
        // The symbol meets the rule, but the check field differs in its last digit.
        type(change, R.id.edt_change_pwd_check, "abc!12346");
        assertEquals("비밀번호가 일치하지 않습니다. 확인해 주세요.", clickForAlert(change, R.id.btn_change_pwd));
        confirm();
        // A wrong current password, with the check field set to match again, so only the temporary
        // password is wrong.
        type(change, R.id.edt_curnt_pwd, "teach12");
        type(change, R.id.edt_change_pwd_check, "abc!12345");
        assertEquals("임시 비밀번호가 일치하지 않습니다.", clickForAlert(change, R.id.btn_change_pwd));
        confirm();
        // No change has reached the server: the new password does not sign in yet.
        assertNull(Host.server().signIn("teacher01", "abc!12345"));

        type(change, R.id.edt_curnt_pwd, "teach1234");
        // With every check met, the server saves the password and the app says so.
        assertEquals("비밀번호가 변경되었습니다.", clickForAlert(change, R.id.btn_change_pwd));
        confirm();
        // Confirming the alert opens the login screen.
        Intent next = Host.nextStarted(1000);
        assertEquals(AtvLoginUser.class.getName(), next.getComponent().getClassName());
        assertNotNull(Host.server().signIn("teacher01", "abc!12345"));
    }

    @Test
    public void profileEditSavesOnTheServerAndTheProfileShowsTheNewData() throws Exception {
        // The profile screens work on the signed-in member, here a seeded parent.
        Host.signInAs("parent01", "parent1234");
        Activity profile = Host.launch(screen(AtvProfile.class).putExtra("BUNDLE_KEY_TITLE", "프로필"));
        assertEquals("박지은", ((TextView) profile.findViewById(R.id.txt_profile_name)).getText().toString());
        assertEquals("parent01", ((TextView) profile.findViewById(R.id.txt_profile_id)).getText().toString());
        // The stored phone number shows as digits only.
        assertEquals("01012340002", ((TextView) profile.findViewById(R.id.txt_profile_phone)).getText().toString());

        // The top-right text button starts the edit screen for a result.
        profile.findViewById(R.id.btn_top_right_txt).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(AtvProfileModify.class.getName(), edit.getComponent().getClassName());
        Activity modify = Host.launch(edit);
        assertEquals("박지은", ((TextView) modify.findViewById(R.id.edt_modify_name)).getText().toString());
        type(modify, R.id.edt_modify_phone, "010-5555-0002");
        type(modify, R.id.edt_modify_email, "jieun@dranonia.example");
        // The same top-right button saves on the edit screen, and the server's message shows in
        // the alert.
        assertEquals("회원정보가 수정되었습니다.", clickForAlert(modify, R.id.btn_top_right_txt));
        confirm();
        // Confirming the alert closes the edit screen.
        assertTrue(modify.isFinishing());
        // Delivers the edit screen's result so that the profile updates its fields.
        shadowOf(profile).receiveResult(edit, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        // The profile shows the phone number as typed, with dashes.
        assertEquals("010-5555-0002", ((TextView) profile.findViewById(R.id.txt_profile_phone)).getText().toString());
        assertEquals("jieun@dranonia.example", ((TextView) profile.findViewById(R.id.txt_profile_email)).getText().toString());
        // Once the profile has taken an edit, it sets RESULT_OK for its own caller.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

        // A fresh login through the API returns the stored member, so the saved values can be
        // checked on the server.
        String user = api("cmd=LoginUser&u_userID=parent01&u_userPWD=parent1234");
        // The server stores the phone number without dashes.
        assertTrue(user, user.contains("\"u_phoneNumber\":\"01055550002\"") && user.contains("\"u_email\":\"jieun@dranonia.example\""));
    }

    /** A legacy command posted to the server's HTTP API, as another device would. */
    static String api(String form) throws Exception {
        // The form body is posted under the API's path on pfAppBaseUrl, form-url-encoded.
        return Host.post(ApiConstants.pfAppBaseUrl + "/api_pro/api.asp", "application/x-www-form-urlencoded", form);
    }
}
