/*
 * Robolectric tests that drive the grade screens against the local server, which setUp restarts,
 * while signed in as the seeded teacher account. They cover the month's exams by date, the class
 * and student drill-down lists, the analysis tab and the chart screen it starts, the chart's
 * highlighted point and per-student line, the exam filter and date-range checks, a month that
 * fails to load, and a comma-decimal locale. The helpers open the grade screen, open the analysis
 * tab's chart screen, force a draw, and find or tap views by their visible text. Expected lists
 * depend on MONTHLY_IN_MONTH, because the seeded monthly exam falls in the current month only on
 * some days.
 */
package com.dranonia.tongpro.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.activity.manage.AtvManageGrade;
import com.dranonia.tongpro.activity.manage.AtvManageGradeDetail;
import com.dranonia.tongpro.activity.manage.GradeAnalyzeFragment;
import com.dranonia.tongpro.model.ExpandableItem;
import com.dranonia.tongpro.util.AlertAtvCalendar;
import com.dranonia.tongpro.util.AlertAtvCommon;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Grades (성적): a month's exams by date, class and student; the analysis tab and its chart screen. */
@RunWith(RobolectricTestRunner.class)
public class ManageGradeTest {

    /**
     * Same yyyy.MM.dd form as the date texts the screen shows, so a date row can be found by exact
     * text; its first eight characters, yyyy.MM., name the month.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
    /** The seed's 월말평가 (12 days ago): in this month's lists only after the 12th; the first date shown opens. */
    private static final String MONTHLY = LocalDate.now().minusDays(12).format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
    /**
     * Compares the year-and-month prefixes. On the 13th, twelve days back is the 1st, so this is
     * true; on the 12th it is the last day of the previous month, so this is false and that exam
     * is not in this month's lists.
     */
    private static final boolean MONTHLY_IN_MONTH = MONTHLY.startsWith(TODAY.substring(0, 8));

    /**
     * Each test gets a fresh seed, so a stopped server or an edited store from an earlier test
     * cannot leak into the next one.
     */
    @Before
    public void setUp() throws Exception {
        Host.restartServer();
        // The grade screens load this account's classes, exams and students, which all the
        // expected lists below are built from.
        Host.signInAs("teacher01", "teach1234");
    }

    @Test
    public void aMonthsExamsThenTheClassAnalysisChartAPointAndAStudent() throws Exception {
        // Opened without the month picker: the screen loads the current month on its own.
        Activity grades = openGrades(false);
        View opened = grades.findViewById(R.id.layout_content);
        // Host.texts lists texts in view order: the opened first date, its exam rows, then the
        // collapsed dates after it.
        assertEquals(MONTHLY_IN_MONTH ? List.of(MONTHLY, "월말평가", "월말평가", TODAY) : List.of(TODAY, "쪽지시험", "쪽지시험"), Host.texts(opened));
        // the grade-writing page (성적작성) closes with goWebRefresh: the tabs are made anew and load the month again
        grades.findViewById(R.id.btn_custom_floating).performClick();
        // The floating button starts the writing page for a result, so its close has to be handed
        // back by hand below.
        ShadowActivity.IntentForResult write = shadowOf(grades).getNextStartedActivityForResult();
        Activity page = Host.launch(write.intent);
        android.webkit.WebView web = Host.webView(page);
        // Simulates the page's own native link: close this page and have the opener call
        // goWebRefresh.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://app?page=goNativeCloseWeb&nextCallJsName=goWebRefresh");
        // Delivers the page's result code and intent to the grade screen as the system would,
        // which triggers the rebuild.
        shadowOf(grades).receiveResult(write.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // A content view that is a new instance, and that shows today's date again, proves the
        // tabs were rebuilt and the month reloaded; the 5000 is the wait limit in milliseconds.
        assertTrue(Host.idleUntil(() -> grades.findViewById(R.id.layout_content) != opened
                && byText(grades.findViewById(R.id.layout_content), TODAY) != null, 5000));
        // Read again after the rebuild, because the view held in opened belongs to the old tab.
        View tab = grades.findViewById(R.id.layout_content);
        grades.findViewById(R.id.btn_class_type).performClick();
        Host.settle(300);
        // The class type shows the group heading followed by its two classes.
        assertEquals(List.of("초등부", "초등 4학년 A반", "초등 4학년 B반"), Host.texts(tab));
        tapRow(tab, "초등 4학년 A반");
        // Without this draw the drill-down list never becomes visible, so its texts would not be
        // collected.
        frame(grades);
        assertEquals("초등 4학년 A반", text(grades, R.id.txt_select_title));
        // One exam per date for a single class, so each date has one exam row, not two.
        assertEquals(MONTHLY_IN_MONTH ? List.of(MONTHLY, "월말평가", TODAY) : List.of(TODAY, "쪽지시험"), Host.texts(grades.findViewById(R.id.recyclerview_date_type)));

        // Picks the class on the analysis tab and waits until the chart screen has loaded its
        // sheet.
        Activity chartScreen = openAnalysis(grades, R.id.btn_class_type, "초등 4학년 A반");
        // Type 1 marks a class opened from the analysis tab; the student case passes 2.
        assertEquals(1, chartScreen.getIntent().getIntExtra("BUNDLE_KEY_TYPE", 0));
        ExpandableItem item = chartScreen.getIntent().getParcelableExtra("BUNDLE_KEY_MODEL");
        // The parcelled model carries the class as a JSON string, and its c_classID is the class
        // id the server uses.
        assertEquals(21, new JSONObject(item.strJsonObj).getInt("c_classID"));
        LineChart chart = chartScreen.findViewById(R.id.analyze_chart);
        // Data set 0 is the class average per exam, x being the exam's index in date order: 86.6
        // for the earlier exam, then 86.7.
        assertEquals("[Entry, x: 0.0 y: 86.6, Entry, x: 1.0 y: 86.7]", chart.getData().getDataSetByIndex(0).getValues().toString());
        View sheet = chartScreen.findViewById(R.id.recycler_view);
        // Before any point is chosen, each row is name, rank out of three students, and a total
        // against 300.
        assertEquals(List.of("박서연", "1/3", "266/300", "이도윤", "2/3", "261/300", "김민준", "3/3", "252/300"), Host.texts(sheet));

        // Selects x index 1, which is today's exam, in data set 0, as a tap on that point would.
        chart.highlightValue(1, 0);
        Host.settle(300);
        // The marker shows the highlighted point's y value.
        assertEquals(List.of("86.7"), Host.texts(chart.getMarker()));
        assertEquals("응시 일자 " + TODAY, text(chartScreen, R.id.txt_test_date));
        assertEquals("수강반 평균 86.7/100점", text(chartScreen, R.id.txt_test_avg));
        // With a point chosen, the sheet shows that exam's scores out of 100 instead of the
        // totals.
        assertEquals(List.of("박서연", "1/3", "95/100", "이도윤", "2/3", "85/100", "김민준", "3/3", "80/100"), Host.texts(sheet));

        // A tap on a student row adds that student's line to the chart as a second data set.
        tapRow(sheet, "김민준");
        Host.settle(300);
        // Data set 1 is the tapped student's line; here it holds a single entry, at the selected
        // exam's x of 1.
        LineDataSet student = chart.getData().getDataSetByIndex(1);
        assertEquals("[Entry, x: 1.0 y: 80.0]", student.getValues().toString());
        // The student's point takes the graph_low_point colour.
        assertEquals(chartScreen.getColor(R.color.graph_low_point), student.getCircleColor(0));
    }

    @Test
    public void studentSearchAndDrillDownStudentAnalysisExamFilterAndDateRange() throws Exception {
        // This time the current month is picked again through the month picker, which reloads
        // under a dialog.
        Activity grades = openGrades(true);
        View tab = grades.findViewById(R.id.layout_content);
        // The student type shows a search field whose query filters the student list.
        grades.findViewById(R.id.btn_student_type).performClick();
        ((TextView) grades.findViewById(R.id.edt_search_student)).setText("ㅎㅅ");
        Host.settle(300);
        // The two-consonant query narrows the list to one seeded student.
        assertEquals(List.of("한수아"), Host.texts(grades.findViewById(R.id.recyclerview_other_type)));
        tapRow(tab, "한수아");
        // The drawn frame starts the drill-down slide-in, so the student's dates become visible.
        frame(grades);
        assertEquals("한수아", text(grades, R.id.txt_select_title));
        // The student sees the same exams as the class, one per date.
        assertEquals(MONTHLY_IN_MONTH ? List.of(MONTHLY, "월말평가", TODAY) : List.of(TODAY, "쪽지시험"), Host.texts(grades.findViewById(R.id.recyclerview_date_type)));

        // On the analysis tab's student list the tapped row is a student, so the chart screen
        // opens in student mode.
        Activity chartScreen = openAnalysis(grades, R.id.btn_student_type, "김민준");
        // Type 2 marks a student opened from the analysis tab.
        assertEquals(2, chartScreen.getIntent().getIntExtra("BUNDLE_KEY_TYPE", 0));
        // The filters start on the student's class and on the first exam type.
        assertEquals("초등 4학년 A반", text(chartScreen, R.id.txt_filter_1));
        assertEquals("월말평가", text(chartScreen, R.id.txt_filter_2));
        // a student's row opened: the subjects, two to a row
        View sheet = chartScreen.findViewById(R.id.recycler_view);
        ((View) byText(sheet, "김민준").getParent()).findViewById(R.id.btn_arrow_toggle).performClick();
        // The subject pairs are appended after the rows in view order, which is why they close the
        // list.
        Host.settle(300);
        assertEquals(List.of("박서연", "1/3", "266/300", "이도윤", "2/3", "261/300", "김민준", "3/3", "252/300", "국어", "84", "수학", "90", "영어", "78"),
                Host.texts(sheet));
        chartScreen.findViewById(R.id.btn_filter_2).performClick();
        // The exam-type filter starts the list alert for a result, so the choice has to be
        // delivered back by hand.
        ShadowActivity.IntentForResult started = shadowOf(chartScreen).getNextStartedActivityForResult();
        Activity exams = Host.launch(started.intent);
        assertEquals(AlertAtvCommon.class, exams.getClass());
        assertEquals(List.of("월말평가", "쪽지시험"), Host.texts(exams.findViewById(R.id.alert_list)));
        // Position 1 is the second exam type in the list asserted above.
        pick(exams, 1);
        shadowOf(chartScreen).receiveResult(started.intent, shadowOf(exams).getResultCode(), shadowOf(exams).getResultIntent());
        Host.settle(300);
        // The filter label, the exam date and the sheet all follow the picked exam.
        assertEquals("쪽지시험", text(chartScreen, R.id.txt_filter_2));
        assertEquals("응시 일자 " + TODAY, text(chartScreen, R.id.txt_test_date));
        assertEquals(List.of("박서연", "1/3", "95/100", "이도윤", "2/3", "85/100", "김민준", "3/3", "80/100"), Host.texts(sheet));

        // the date range: the end may not come before the start, nor the start after the end
        Calendar today = Calendar.getInstance();
        // Yesterday and tomorrow are taken from the device clock, and each must be a visible day
        // in the open calendar or clickDay throws.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        chartScreen.findViewById(R.id.btn_start_dt).performClick();
        // Picking today as the start is accepted and shown in the start field.
        clickDay(chartScreen, today);
        assertEquals(TODAY, text(chartScreen, R.id.txt_start_dt));
        chartScreen.findViewById(R.id.btn_end_dt).performClick();
        // An end before the start is refused with a toast, and the end field is left unset.
        clickDay(chartScreen, yesterday);
        assertEquals("종료 날짜는 시작날짜보다 같거나 이후날짜이어야함", ShadowToast.getTextOfLatestToast());
        // The same calendar is still open after the refusal, so a second day can be picked in it.
        clickDay(chartScreen, today);
        assertEquals(TODAY, text(chartScreen, R.id.txt_end_dt));
        chartScreen.findViewById(R.id.btn_start_dt).performClick();
        // A start after the end is refused, and the start field keeps today.
        clickDay(chartScreen, tomorrow);
        assertEquals("시작 날짜는 종료날짜보다 같거나 이전날짜이어야함", ShadowToast.getTextOfLatestToast());
        assertEquals(TODAY, text(chartScreen, R.id.txt_start_dt));
        // The search reloads the chart for the chosen range.
        chartScreen.findViewById(R.id.btn_search).performClick();
        LineChart chart = chartScreen.findViewById(R.id.analyze_chart);
        // With only today in range, the average line shrinks to one point, which is why the wait
        // watches the entry count.
        assertTrue(Host.idleUntil(() -> chart.getData().getDataSetByIndex(0).getEntryCount() == 1, 5000));
        assertEquals("[Entry, x: 0.0 y: 86.7]", chart.getData().getDataSetByIndex(0).getValues().toString());
        // a range with no exams (tomorrow): the chart drops the last range's line and says so
        chartScreen.findViewById(R.id.btn_end_dt).performClick();
        // The end date goes first: moving the start to tomorrow while the end is still today would
        // be refused.
        clickDay(chartScreen, tomorrow);
        chartScreen.findViewById(R.id.btn_start_dt).performClick();
        clickDay(chartScreen, tomorrow);
        chartScreen.findViewById(R.id.btn_search).performClick();
        // A range without exams leaves the chart with no data at all, not an empty data set.
        assertTrue(Host.idleUntil(() -> chart.getData() == null, 5000));
        assertEquals("기간 내 등록된 성적이 없습니다.", chart.getNoDataText());
    }

    @Test
    public void aMonthThatFailsToLoadShowsNoneOfTheLastMonthsGroups() {
        // The month is loaded first, so there are groups on the screen that a failed load could
        // leave behind.
        Activity grades = openGrades(false);
        grades.findViewById(R.id.btn_select_dt).performClick();
        ShadowActivity.IntentForResult started = shadowOf(grades).getNextStartedActivityForResult();
        Activity picker = Host.launch(started.intent);
        // Picks the DATE_LIST entry one position before the month the button shows.
        pick(picker, started.intent.getStringArrayListExtra("DATE_LIST").indexOf(text(grades, R.id.btn_select_dt)) - 1);
        // Stopping the server before the result is delivered makes the reload request fail.
        Host.server().stop(); // the last month's request fails
        shadowOf(grades).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The wait's own result is not checked here; the visibility is asserted after the server
        // is back.
        Host.idleUntil(() -> grades.findViewById(R.id.no_data_view).getVisibility() == View.VISIBLE, 5000);
        // Restarting the server does not reload the screen by itself, so the assertions still see
        // the failed state.
        Host.restartServer();
        assertEquals(View.VISIBLE, grades.findViewById(R.id.no_data_view).getVisibility());
        grades.findViewById(R.id.btn_class_type).performClick();
        Host.settle(300);
        // After the failed load the class tab has no content to show, so nothing from the earlier
        // month appears.
        assertEquals(View.GONE, grades.findViewById(R.id.layout_content).getVisibility());
    }

    @Test
    public void aCommaDecimalLocaleAndAnExamWithoutSubjectScores() throws Exception {
        // the seed's 쪽지시험 of 초등 4학년 A반 (today) keeps its students' score rows but has no subject scores yet
        Object store = Host.field(Host.server(), "store");
        for (Object exam : (List<?>) Host.field(store, "exams")) {
            // Exam 5 loses its subject list, and every student's score array becomes empty, while
            // the students' rows remain.
            if ((int) Host.field(exam, "id") == 5) {
                ((List<?>) Host.field(exam, "subjects")).clear();
                ((java.util.Map<Integer, int[]>) Host.field(exam, "scores")).replaceAll((student, scores) -> new int[0]);
            }
        }
        // The previous default is kept so that the finally block can restore it for later tests.
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so any number the app formats and then
        // parses back is tested under it.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity chartScreen = openAnalysis(openGrades(false), R.id.btn_class_type, "초등 4학년 A반");
            LineChart chart = chartScreen.findViewById(R.id.analyze_chart);
            // The exam without subject scores plots at 0.0; Entry's text comes from Java float
            // formatting, so it uses dots whatever the locale.
            assertEquals("[Entry, x: 0.0 y: 86.6, Entry, x: 1.0 y: 0.0]", chart.getData().getDataSetByIndex(0).getValues().toString());
            chart.highlightValue(1, 0);
            Host.settle(300);
            // Every student scores 0 on that exam, so all three share rank 1 and the rows come in
            // another order than before.
            assertEquals(List.of("김민준", "1/3", "0/100", "박서연", "1/3", "0/100", "이도윤", "1/3", "0/100"),
                    Host.texts(chartScreen.findViewById(R.id.recycler_view)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The grade screen as the host starts it, loading this month by itself or with this month picked in the month picker. */
    private static Activity openGrades(boolean pickThisMonth) {
        // A plain intent with no extras, as the host starts the screen.
        Activity grades = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AtvManageGrade.class));
        // Today's date appearing in the list means the current month has loaded; the wait fails
        // after 5000 ms.
        assertTrue(Host.idleUntil(() -> byText(grades.findViewById(R.id.layout_content), TODAY) != null, 5000));
        if (!pickThisMonth) {
            return grades;
        }
        // The button's text is the label of the month now shown, which is also how the picker's
        // DATE_LIST names it.
        String month = text(grades, R.id.btn_select_dt);
        grades.findViewById(R.id.btn_select_dt).performClick();
        ShadowActivity.IntentForResult started = shadowOf(grades).getNextStartedActivityForResult();
        Activity picker = Host.launch(started.intent);
        // The month picker is the calendar alert, and the grade screen starts it for a result.
        assertEquals(AlertAtvCalendar.class, picker.getClass());
        List<String> months = started.intent.getStringArrayListExtra("DATE_LIST");
        // Picks the same month as the one shown, so the reload must end on the same list.
        pick(picker, months.indexOf(month));
        // The picker returns the picked label under SELECTED_DATE.
        assertEquals(month, shadowOf(picker).getResultIntent().getStringExtra("SELECTED_DATE"));
        shadowOf(grades).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A dialog shows as soon as the result arrives, while the month reloads.
        assertTrue(Host.dialog() != null);
        // Done once the dialog is gone and today's date is listed again.
        assertTrue(Host.idleUntil(() -> Host.dialog() == null && byText(grades.findViewById(R.id.layout_content), TODAY) != null, 5000));
        return grades;
    }

    /** The analysis tab (성적분석): its class or student list, a tap on a row, the chart screen it starts. */
    private static Activity openAnalysis(Activity grades, int typeButton, String row) {
        ((TabLayout) grades.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Lets the tab switch and the fragment create its view before the view is searched for.
        Host.settle(300);
        View analysis = null;
        // The analysis tab's view is found by fragment type, since the fragment manager may hold
        // other fragments too.
        for (Fragment f : ((FragmentActivity) grades).getSupportFragmentManager().getFragments()) {
            if (f instanceof GradeAnalyzeFragment) {
                analysis = f.getView();
            }
        }
        // The type button chooses between the class list and the student list on the analysis tab.
        analysis.findViewById(typeButton).performClick();
        Host.settle(300);
        tapRow(analysis, row);
        // The row tap starts the chart screen; Host.nextStarted waits up to 2000 ms for that
        // intent.
        Intent next = Host.nextStarted(2000);
        assertEquals(AtvManageGradeDetail.class.getName(), next.getComponent().getClassName());
        Activity chartScreen = Host.launch(next);
        // A seeded student's name in the sheet means the chart screen's data has arrived.
        assertTrue(Host.idleUntil(() -> byText(chartScreen.findViewById(R.id.recycler_view), "김민준") != null, 5000));
        // The chart screen's title echoes the tapped row.
        assertEquals(row, text(chartScreen, R.id.txt_select_title));
        return chartScreen;
    }

    /** A drawn frame of the screen: the drill-down list's slide-in starts (and shows the list) when drawn. */
    private static void frame(Activity screen) {
        // The pixels are never read; the bitmap only gives the draw a canvas the size of a phone
        // screen.
        screen.getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        // Lets the slide-in that the draw started run far enough for the list to show.
        Host.settle(100);
    }

    /** A tap on a list row: on the row's text or on the part of the row that takes the tap. */
    private static void tapRow(View root, String text) {
        View v = byText(root, text);
        // Rows often listen for taps on a container rather than on the text view, so the walk
        // climbs parents until it reaches a listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Taps an alert list row at this position, as a user tap would.
     */
    private static void pick(Activity list, int position) {
        ListView view = list.findViewById(R.id.alert_list);
        // The row view comes from the adapter, and the position also serves as the item id passed
        // to the click.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /** A tap on the day in the open date calendar. */
    private static void clickDay(Activity screen, Calendar date) throws Exception {
        // CalendarDay.from takes the year, month and day from the Calendar, so the time of day
        // plays no part in the match.
        CalendarDay wanted = CalendarDay.from(date);
        // Only the days visible in the calendar are searched, so a day outside the page shown
        // cannot be tapped.
        for (View v : Host.visibleViews(screen.findViewById(R.id.calendarView))) {
            // Day cells are matched by their class's simple name, and their date is read through
            // the public getDate by reflection.
            if (v.getClass().getSimpleName().equals("DayView")) {
                java.lang.reflect.Method getDate = v.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                if (wanted.equals(getDate.invoke(v))) {
                    v.performClick();
                    // Lets the pick close the calendar and update the date field before the caller
                    // asserts.
                    Host.settle(200);
                    return;
                }
            }
        }
        // The day was not on the open calendar page.
        throw new AssertionError("no day " + wanted);
    }

    private static String text(Activity screen, int id) {
        // Reads the current text of a TextView by id, as a plain string.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View byText(View root, String text) {
        // Returns the first visible TextView whose whole text matches, or null; callers wait on
        // null as not shown yet.
        for (View v : Host.visibleViews(root)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                return v;
            }
        }
        return null;
    }
}
