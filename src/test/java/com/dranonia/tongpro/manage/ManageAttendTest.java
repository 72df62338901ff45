/*
 * Tests the attendance screens as the signed-in teacher works them, against the test server.
 * overview launches AtvManageAttend and waits for the class list. openClass clicks a class, checks
 * that AtvManageAttendDetail was started, launches it and waits for the student rows. row finds a
 * student's row by the name text, tap toggles its selection, and giveReason fills in the reason
 * prompt and hands its result back to the day screen. dayView and hasDot find a calendar day by
 * reflection and look for the attendance dot. Saved marks are checked by relaunching the day's
 * intent, so they are read back from the server.
 */
package com.dranonia.tongpro.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.activity.manage.AtvManageAttend;
import com.dranonia.tongpro.activity.manage.AtvManageAttendDetail;
import com.dranonia.tongpro.calendar.CalendarDotSpan;
import com.dranonia.tongpro.util.AlertAtvPrompt;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Attendance (출결관리) as the teacher works it: class list, a class's day, marks; read back from the server. */
@RunWith(RobolectricTestRunner.class)
public class ManageAttendTest {

    @Before
    public void setUp() throws Exception {
        Host.restartServer();
        Host.signInAs("teacher01", "teach1234");
    }

    @Test
    public void presentAndLateWithReasonAreShownAndKeptByTheServer() {
        Activity overview = overview();
        // The list starts with the group header, followed by its classes.
        assertEquals(List.of("초등부", "초등 4학년 A반", "초등 4학년 B반"), Host.texts(overview.findViewById(R.id.recyclerview_attend_class)));
        // 오늘 수업: only the classes held on today's weekday (A반 월,수,금; B반 화,목)
        String weekday = String.valueOf("일월화수목금토".charAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
        List<String> todays = new java.util.ArrayList<>(List.of("초등부"));
        if ("월수금".contains(weekday)) todays.add("초등 4학년 A반");
        if ("화목".contains(weekday)) todays.add("초등 4학년 B반");
        overview.findViewById(R.id.btn_today_class).performClick();
        Host.settle(300);
        // When only the header would remain, on a day with neither class, the list is empty and
        // the no-data layout shows instead.
        assertEquals(todays.size() == 1 ? List.of() : todays, Host.texts(overview.findViewById(R.id.recyclerview_attend_class)));
        assertEquals(todays.size() == 1, overview.findViewById(R.id.nodata_layout).getVisibility() == View.VISIBLE);
        // The filter is clicked off again before a class is opened, since a day without A반 would
        // leave that class out of the list.
        overview.findViewById(R.id.btn_today_class).performClick();
        Host.settle(300);

        Activity day = openClass(overview, "초등 4학년 A반");
        // An unmarked row shows only the name and the number.
        assertEquals(List.of("김민준", "01"), Host.texts(row(day, "김민준")));

        day.findViewById(R.id.btn_school).performClick();
        // With no student selected, the attend button only shows a toast.
        assertEquals("학생을 먼저 선택해 주세요.", ShadowToast.getTextOfLatestToast());

        tap(day, "김민준");
        tap(day, "박서연");
        // One click marks both selected students, and the test waits for the second one's row to
        // update.
        day.findViewById(R.id.btn_school).performClick();
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "박서연")).contains("등원"), 5000));
        tap(day, "이도윤");
        day.findViewById(R.id.btn_late).performClick();
        // Late needs a reason: the button opens the prompt, and the mark appears only after the
        // prompt's result comes back.
        giveReason(day, "버스 지연");
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "이도윤")).contains("지각"), 5000));

        // Relaunching the same intent builds a new screen, so these rows come from the server and
        // not from the first screen's state.
        Activity again = Host.launch(day.getIntent());
        assertTrue(Host.idleUntil(() -> row(again, "김민준") != null, 5000));
        assertEquals(List.of("김민준", "01", "등원"), Host.texts(row(again, "김민준")));
        assertEquals(List.of("박서연", "02", "등원"), Host.texts(row(again, "박서연")));
        assertEquals(List.of("이도윤", "03", "지각"), Host.texts(row(again, "이도윤")));
        // The memo icon carries the reason as its view tag.
        assertEquals("버스 지연", row(again, "이도윤").findViewById(R.id.ic_memo).getTag());
    }

    @Test
    public void goHomeOnlyForPresentOrLateAbsenceWithReasonResetAndTheDayDot() {
        Activity day = openClass("초등 4학년 A반");
        Calendar today = Calendar.getInstance();
        assertFalse(hasDot(day, today));

        // 하원 for a student with no mark: the notice, and nothing sent (the server would answer with its own message)
        tap(day, "이도윤");
        day.findViewById(R.id.btn_gohome).performClick();
        Host.settle(500);
        // Going home for a student with no mark shows a notice, and the row stays unchanged.
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).toString().contains("학생만 하원 처리 됩니다."));
        Host.dialog().findViewById(R.id.btnAlertOk).performClick();
        assertEquals(List.of("이도윤", "03"), Host.texts(row(day, "이도윤")));

        // A second tap on the same row removes the selection.
        tap(day, "이도윤"); // unselect
        tap(day, "김민준");
        day.findViewById(R.id.btn_school).performClick();
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "김민준")).contains("등원"), 5000));
        // The calendar's dot for today appears once the day has a mark.
        assertTrue(Host.idleUntil(() -> hasDot(day, today), 3000));
        tap(day, "김민준");
        tap(day, "이도윤");
        // Both students are selected, but only the one who arrived is marked as gone home.
        day.findViewById(R.id.btn_gohome).performClick();
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "김민준")).contains("하원"), 5000));
        assertEquals(List.of("이도윤", "03"), Host.texts(row(day, "이도윤")));

        tap(day, "이도윤");
        day.findViewById(R.id.btn_noschool).performClick();
        giveReason(day, "감기");
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "이도윤")).contains("결석"), 5000));
        assertEquals("감기", row(day, "이도윤").findViewById(R.id.ic_memo).getTag());

        // 초기화 of every mark of the day, after the confirmation
        day.findViewById(R.id.btn_select_all).performClick();
        day.findViewById(R.id.btn_reset).performClick();
        Host.dialog().findViewById(R.id.btnAlertOk).performClick();
        // Two texts, name and number, mean the mark is gone.
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "김민준")).size() == 2, 5000));
        Activity again = Host.launch(day.getIntent());
        assertTrue(Host.idleUntil(() -> row(again, "김민준") != null, 5000));
        for (String name : Arrays.asList("김민준", "박서연", "이도윤")) {
            assertEquals(2, Host.texts(row(again, name)).size());
        }
        // With every mark reset, today's dot disappears.
        assertTrue(Host.idleUntil(() -> !hasDot(day, today), 3000));
    }

    @Test
    public void aMemoIsEditedFromItsIconAndAComingDayTakesPlannedAbsenceAndExtraLesson() {
        Activity day = openClass("초등 4학년 A반");
        tap(day, "박서연");
        day.findViewById(R.id.btn_late).performClick();
        giveReason(day, "버스 지연");
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "박서연")).contains("지각"), 5000));
        row(day, "박서연").findViewById(R.id.ic_memo).performClick();
        // peek leaves the started prompt in the queue, so giveReason below can take it and answer
        // with the new reason.
        assertEquals("버스 지연", shadowOf(day).peekNextStartedActivityForResult().intent.getStringExtra("BUNDLE_KEY_DATA"));
        giveReason(day, "버스 고장");
        assertTrue(Host.idleUntil(() -> "버스 고장".equals(row(day, "박서연").findViewById(R.id.ic_memo).getTag()), 5000));
        assertEquals(List.of("박서연", "02", "지각"), Host.texts(row(day, "박서연")));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        clickDay(day, tomorrow);
        // Tomorrow has no marks, so each row shows only its two texts.
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "박서연")).size() == 2, 5000));
        // For a coming day, the current-day controls are hidden and the planned-absence and
        // extra-lesson controls are shown.
        assertEquals(View.GONE, day.findViewById(R.id.layout_current_contorl).getVisibility());
        assertEquals(View.VISIBLE, day.findViewById(R.id.layout_front_contorl).getVisibility());
        tap(day, "이도윤");
        day.findViewById(R.id.btn_noschool_todo).performClick();
        giveReason(day, "가족 여행");
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "이도윤")).contains("결석예정"), 5000));
        tap(day, "김민준");
        day.findViewById(R.id.btn_add_todo).performClick();
        giveReason(day, "보충");
        assertTrue(Host.idleUntil(() -> Host.texts(row(day, "김민준")).contains("보강예정"), 5000));
        assertEquals("보충", row(day, "김민준").findViewById(R.id.ic_memo).getTag());
    }

    /** The overview as the teacher opens it, then a tap on the class: the class's day screen. */
    private static Activity openClass(String className) {
        return openClass(overview(), className);
    }

    private static Activity overview() {
        Activity overview = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AtvManageAttend.class));
        // Waits up to 5000 ms for the header text, which shows that the class list has loaded.
        assertTrue(Host.idleUntil(() -> byText(overview.findViewById(R.id.recyclerview_attend_class), "초등부") != null, 5000));
        return overview;
    }

    private static Activity openClass(Activity overview, String className) {
        View list = overview.findViewById(R.id.recyclerview_attend_class);
        byText(list, className).performClick();
        // Clicking a class must start AtvManageAttendDetail within 2000 ms.
        Intent next = Host.nextStarted(2000);
        assertEquals(AtvManageAttendDetail.class.getName(), next.getComponent().getClassName());
        Activity day = Host.launch(next);
        // The day screen is ready once 김민준's row is visible.
        assertTrue(Host.idleUntil(() -> row(day, "김민준") != null, 5000));
        assertEquals(className, ((TextView) day.findViewById(R.id.txt_top_title)).getText().toString());
        return day;
    }

    private static View byText(View root, String text) {
        // Returns the first visible TextView whose whole text equals the given text, or null if
        // there is none.
        for (View v : Host.visibleViews(root)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                return v;
            }
        }
        return null;
    }

    /** The student's row of the day's list. */
    private static View row(Activity day, String name) {
        View nameView = byText(day.findViewById(R.id.recyclerview), name);
        // The row is taken as the name view's grandparent, so this depends on the name sitting two
        // levels below the row in the item layout.
        return nameView == null ? null : (View) nameView.getParent().getParent();
    }

    private static void tap(Activity day, String name) {
        // A short settle after the click lets the selection change before the next action.
        row(day, name).findViewById(R.id.row_layout).performClick();
        Host.settle(100);
    }

    /** The reason prompt the screen opened: the text typed and 확인, its result handed back. */
    private static void giveReason(Activity day, String reason) {
        // Takes and removes the started-for-result entry, so each reason prompt is answered once.
        ShadowActivity.IntentForResult started = shadowOf(day).getNextStartedActivityForResult();
        assertEquals(AlertAtvPrompt.class.getName(), started.intent.getComponent().getClassName());
        Activity prompt = Host.launch(started.intent);
        assertEquals("사유 입력", ((TextView) prompt.findViewById(R.id.txtAlertTitle)).getText().toString());
        ((TextView) prompt.findViewById(R.id.edtAlertContent)).setText(reason);
        prompt.findViewById(R.id.btnAlertOk).performClick();
        // Hands the prompt's result code and intent back to the day screen, as if the prompt had
        // returned.
        shadowOf(day).receiveResult(started.intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
    }

    private static void clickDay(Activity day, Calendar date) {
        dayView(day, date).performClick();
    }

    /** Whether the calendar draws the attendance dot under the day. */
    private static boolean hasDot(Activity day, Calendar date) {
        CharSequence text = ((TextView) dayView(day, date)).getText();
        // The dot is a CalendarDotSpan in the day view's text. Plain, unspanned text means no dot.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), CalendarDotSpan.class).length > 0;
    }

    /** The calendar's view of the day. */
    private static View dayView(Activity day, Calendar date) {
        CalendarDay wanted = CalendarDay.from(date);
        for (View v : Host.visibleViews(day.findViewById(R.id.calendarView))) {
            // Day views are matched by their simple class name, and their date is read through a
            // reflected getDate call.
            if (v.getClass().getSimpleName().equals("DayView")) {
                try {
                    java.lang.reflect.Method getDate = v.getClass().getMethod("getDate");
                    getDate.setAccessible(true);
                    if (wanted.equals(getDate.invoke(v))) {
                        return v;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Thrown when no visible day view has the wanted date.
        throw new AssertionError("no day " + wanted);
    }
}
