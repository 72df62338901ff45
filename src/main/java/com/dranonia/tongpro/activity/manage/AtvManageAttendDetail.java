/*
 * Shows one class's daily attendance on a week-strip calendar and lets the user mark, annotate or
 * reset attendance for selected students. On startup, loadAttendInfo fetches class info and the
 * list of dated records, then chains into loadAttendList, which fills the student list and starts
 * LoadMarkedDatesTask to redraw the calendar dots. Picking a day, the today button or a status
 * button all work from the shared selectedDateText, selectedItems and attendType. Statuses that
 * need a reason open AlertAtvPrompt first; its result comes back through onActivityResult into
 * submitAttendance, which posts the change and reloads the list.
 */
package com.dranonia.tongpro.activity.manage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ItemClickListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.AttendanceAdapter;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.calendar.MarkedDaysDecorator;
import com.dranonia.tongpro.calendar.SelectedDateDecorator;
import com.dranonia.tongpro.util.AlertAtvPrompt;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.view.MyBottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import retrofit2.Call;
import retrofit2.Response;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvManageAttendDetail extends BaseActivity  {

    private CoordinatorLayout coordinatorLayout;
    private MyBottomSheetBehavior<View> bottomSheetBehavior;
    private RelativeLayout bottomSheetButton;
    private LinearLayout currentControlLayout;
    private TextView schoolButton;
    private TextView lateButton;
    private TextView noSchoolButton;
    private TextView goHomeButton;
    private TextView addButton;
    private TextView resetButton;
    private LinearLayout frontControlLayout;
    private TextView noSchoolTodoButton;
    private TextView addTodoButton;
    private TextView resetTodoButton;
    private LinearLayout topHeaderLayout;
    private LinearLayout teacherLayout;
    private TextView teacherNameText;
    private TextView studentCountText;
    private TextView dayWeekText;
    private RelativeLayout moreViewButton;
    private MaterialCalendarView calendarView;

    /**
     * Built with the activity as its context at field initialisation. The same instance is
     * re-added after every removeDecorators call, so the selected-day highlight survives a redraw.
     */
    private final SelectedDateDecorator selectionDecorator = new SelectedDateDecorator(this);

    private TextView yearMonthText;
    private ImageButton prevWeekButton;
    private ImageButton nextWeekButton;
    private Button todayButton;
    private RelativeLayout selectAllButton;

    private RelativeLayout openCloseButton;
    private TextView openCloseText;
    private ImageView openCloseIcon;
    private RecyclerView recyclerView;

    private AttendanceAdapter attendanceAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private LinearLayout noDataView;

    private String year;
    private String month;
    private Date shiftedDate;

    private String className;
    private String classId;

    /**
     * Day under view as "yyyy.MM.dd". Every request, the adapter and the future-day check read
     * this one string, so it has to be updated before any reload.
     */
    private String selectedDateText;
    /**
     * Reason text returned by the prompt activity. It is sent with the next submission and then
     * cleared on both success and error, so a reason is used once.
     */
    private String resultData;

    /**
     * Rows the user has ticked, kept in the order they were ticked. That order becomes the order
     * of ids in the comma lists that submitAttendance builds. Several paths replace it with a new
     * set instead of clearing it.
     */
    private LinkedHashSet<JSONObject> selectedItems;
    /**
     * Days that get a dot on the calendar. It is filled from dateList on a background thread and
     * edited on the UI thread by loadAttendList; nothing here ever empties it.
     */
    private HashSet<CalendarDay> markedDays;

    private StringBuffer teacherDescription;
    private JSONArray classInfoList;
    private JSONArray dateList;
    private JSONArray attendanceList;

    private JSONObject classInfo;

    /**
     * Set from the first attendance row of the loaded day. When true, the selected day also gets a
     * white marker in onPostExecute.
     */
    private boolean isTodayChecked = false;
    /**
     * Code sent to the server as the attendance type: 1, 2 and 3 from the status buttons, 100 for
     * reset, 101 for going home, 102 for an added entry, and -1 when none applies. It also serves
     * as the request code for the reason prompt, so it must not change while the prompt is open.
     */
    private int attendType = -1;
    /**
     * Row count of the last loaded list. Select-all walks this many rows, and item clicks compare
     * the selection size against it.
     */
    private int studentCount = 0;










    // Collects the days that have attendance records and decorates them on the calendar.
    private class LoadMarkedDatesTask extends AsyncTask<Void, Void, HashSet<CalendarDay>> {
        @Override
        protected HashSet<CalendarDay> doInBackground(Void... voids) {
            // Adds one CalendarDay for each filtered date entry into the shared markedDays set.
            // Entries whose "attDate" is not in "yyyy.MM.dd" go through the OrNull parser. Days
            // added earlier are kept, because the set is never cleared here.
            int nCount = dateList.length();
            for(int i = 0; i < nCount; i++){
                JSONObject dateInfo = JsonUtil.getObjectAt(dateList,i);
                markedDays.add(CalendarDay.from(StringDateUtils.parseCalendarOrNull(JsonUtil.getString(dateInfo,"attDate"),"yyyy.MM.dd")));
            }
            return markedDays;
        }

        @Override
        protected void onPostExecute(HashSet<CalendarDay> markedDates) {
            super.onPostExecute(markedDates);

            // The task can finish after the activity has begun closing; the calendar is not
            // touched in that case.
            if(isFinishing()){
                return;
            }

            Date referenceDate = Calendar.getInstance().getTime();

            // The previous marks go first, so a day whose marks were all reset loses its dot.
            calendarView.removeDecorators();
            calendarView.addDecorator(selectionDecorator);
            calendarView.addDecorator(new MarkedDaysDecorator(referenceDate, DeviceUtils.getColorCompat(getActivityContext(),R.color.colorBaseTheme), markedDates));

            // This local shadows the field of the same name, which is why the field is read
            // through the outer-class qualifier.
            CalendarDay selectedDateText = CalendarDay.from(StringDateUtils.parseCalendar(AtvManageAttendDetail.this.selectedDateText, "yyyy.MM.dd"));
            HashSet<CalendarDay> selectedList = new HashSet<>();

            // A white decorator is added over the themed dot for the selected day only when its
            // first row reported attendance info.
            if (isTodayChecked) {
                selectedList.add(selectedDateText);
                calendarView.addDecorator(new MarkedDaysDecorator(referenceDate, DeviceUtils.getColorCompat(getActivityContext(), R.color.white), selectedList));
            }
        }//onPostExecute
    }//loader


    /**
     * Decides which button row to show for the selected day. The parsed day starts at midnight
     * while "today" is the current instant. So today's own date compares as not later and keeps
     * the current controls; tomorrow or later compares as greater and switches to the reduced
     * front controls.
     */
    private void updateControlVisibility() {
        Date today = Calendar.getInstance().getTime();
        Date selectedDate = StringDateUtils.parseDate(selectedDateText, "yyyy.MM.dd");

        if (selectedDate.compareTo(today) > 0) {
            currentControlLayout.setVisibility(View.GONE);
            frontControlLayout.setVisibility(View.VISIBLE);
        } else {
            currentControlLayout.setVisibility(View.VISIBLE);
            frontControlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after a button handler has already set attendType; type here is the button group, not
     * the server code. With no ticked rows it only shows a toast. Otherwise it clears every button
     * highlight before it branches.
     */
    private void applyAttendType(int type, View btnView) {
        if (selectedItems.isEmpty()) {
            AlertUtil.showShortToast(getActivityContext(),"학생을 먼저 선택해 주세요.");
            return;
        }

        schoolButton.setSelected(false);
        lateButton.setSelected(false);
        noSchoolButton.setSelected(false);
        goHomeButton.setSelected(false);
        addButton.setSelected(false);
        resetButton.setSelected(false);

        noSchoolTodoButton.setSelected(false);
        addTodoButton.setSelected(false);
        resetTodoButton.setSelected(false);

        switch (type) {
            // Reset asks for confirmation first. attendType becomes 100 only when the dialog
            // reports position 1, so cancelling leaves it at whatever the button set.
            case 99:
                MiscUtils.hideKeyboardDelayed(btnView, getActivityContext());
                AlertUtil alertUtil = new AlertUtil();
                alertUtil.setClickListener(new AlertUtil.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int postion) {
                        if (postion == 1) {
                            attendType = 100;
                            submitAttendance();
                        }
                    }
                });
                alertUtil.showAlertWithButtons(getActivityContext(), "알림", "선택한 학생의 출결처리를 초기화 합니다.<br>출결 초기화를 진행하시겠습니까?", "확인", "취소");
                break;
            // Arrival and going home are sent at once, without a reason.
            case 1: // 등원
            case 5: // 하원
                MiscUtils.hideKeyboardDelayed(btnView, getActivityContext());
                submitAttendance();
                break;
            // Late, absent and added entries need a reason. The prompt's result arrives in
            // onActivityResult, which then calls submitAttendance.
            case 2: // 지각
            case 3: // 결석
            case 4: // 추가
                openReasonInput("");
                break;
            default:
                break;
        }
    }

    /**
     * Clears ticked rows and the status highlights, and asks the adapter to reset its own
     * selection. The adapter step is skipped while attendanceAdapter is still null, as on the
     * first call from onInitListeners.
     */
    private void resetSelection() {
        selectAllButton.setSelected(false);
        schoolButton.setSelected(false);
        lateButton.setSelected(false);
        noSchoolButton.setSelected(false);
        addButton.setSelected(false);
        goHomeButton.setSelected(false);

        selectedItems = new LinkedHashSet<>();
        if(attendanceAdapter != null){
            attendanceAdapter.reset();
        }
    }

    /**
     * First of two chained requests. It stores class info and the date list for selectedDateText,
     * then calls loadAttendList, so dateList is ready before LoadMarkedDatesTask reads it.
     */
    private void loadAttendInfo() {
        HttpRequestClient request = ApiRequestFactory.getInstance(getActivityContext()).getClassAttSliderDate(appNumber,schoolId,classId,selectedDateText);
        request.showProgress(getActivityContext());
        request.enqueueForm(new ResponseCallback(getActivityContext(),request) {
            @Override
            protected void onError(Call call, String msg) {

            }

            @Override
            protected void onResult(Call call, int resultCount, String resultMessage, JSONObject data, Response response) {
                // A result count above zero is treated as success here. Anything else shows the
                // count with a network-failure message and does not load the list.
                if (resultCount > 0) {
                    classInfoList = JsonUtil.getArray(data, "entityClassInfo");
                    dateList = JsonUtil.getArray(data, "entityAttSliderDate");

                    // Missing arrays are replaced with empty ones, so the loops and
                    // updateTeacherInfo below run on an empty list instead of null.
                    if (classInfoList == null){
                        classInfoList = new JSONArray();
                    }

                    if (dateList == null){
                        dateList = new JSONArray();
                    }

                    // keep only the days that have attendance info
                    JSONArray attendedDates = new JSONArray();
                    // Example: three entries with isAttInfo 1, 0 and 1 leave two in dateList, and
                    // only those two days get a dot.
                    int nCount = dateList.length();

                    for(int i = 0; i < nCount; i++){
                        JSONObject item = JsonUtil.getObjectAt(dateList,i);
                        if(JsonUtil.getInt(item,"isAttInfo") == 1){
                            attendedDates.put(item);
                        }
                    }

                    dateList = attendedDates;
                    loadAttendList();
                } else {
                    AlertUtil.showShortToast(getActivityContext(), resultCount + "\n" + getResources().getString(R.string.network_connect_fail));
                }
            }
        });
    }



    /**
     * The cast needs the bottom_sheet view in the layout to declare MyBottomSheetBehavior; a plain
     * BottomSheetBehavior would throw ClassCastException here. The callback only logs slide
     * offsets and state changes.
     */
    private void setupBottomSheet() {
        View bottomsheet = coordinatorLayout.findViewById(R.id.bottom_sheet);

        bottomSheetBehavior = (MyBottomSheetBehavior<View>) BottomSheetBehavior.from(bottomsheet);
        bottomSheetBehavior.setLocked(true);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                Log.e(getClass().getName(), "slideOffset - " + slideOffset);
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                Log.e(getClass().getName(), "onStateChanged - " + newState);
            }
        });
    }

    /**
     * Loads the students' attendance for selectedDateText. It is called after the info load, after
     * a submission, and whenever the day changes. A request error closes the activity.
     */
    private void loadAttendList() {
        HttpRequestClient request = ApiRequestFactory.getInstance(getActivityContext()).getClassAttendanceList(appNumber,schoolId,classId,selectedDateText);
        request.showProgress(getActivityContext());
        request.enqueueForm(new ResponseCallback(getActivityContext(),request) {
            @Override
            protected void onError(Call call, String msg) {
                finish();
            }

            @Override
            protected void onResult(Call call, int resultCount, String resultMessage, JSONObject data, Response response) {
                if (resultCount > 0) {
                    attendanceList = JsonUtil.getArray(data, "entityAttendanceList");

                    if (attendanceList == null){
                        attendanceList = new JSONArray();
                    }

                    // Teacher info and the student count are refreshed first. Then the old
                    // selection is dropped, because the rows it pointed to are about to be
                    // replaced.
                    updateTeacherInfo();
                    resetSelection();

                    if (attendanceList.length() > 0) {
                        setEmptyState(false);
                        attendanceAdapter.setRows(attendanceList);
                        attendanceAdapter.setDate(selectedDateText);
                        attendanceAdapter.notifyDataSetChanged();

                        JSONObject info = JsonUtil.getObjectAt(attendanceList,0);
                        // Only the first row's isAttInfo (0 when absent) decides whether the
                        // loaded day counts as having attendance.
                        int state = JsonUtil.getIntOrDefault(info,"isAttInfo",0);

                        CalendarDay loadedDay = CalendarDay.from(StringDateUtils.parseCalendar(selectedDateText, "yyyy.MM.dd"));

                        Date today = Calendar.getInstance().getTime();
                        Date loadedDate = loadedDay.getDate();
                        Calendar selectedDate = calendarView.getSelectedDate().getCalendar();
                        Calendar loadedCalendar = loadedDay.getCalendar();

                        int todayVsLoaded = today.compareTo(loadedDate);
                        int selectedVsLoaded = MiscUtils.compareDates(selectedDate,loadedCalendar);

                        // markedDays gains or loses the loaded day according to that state.
                        // isTodayChecked changes only when one of the two date comparisons
                        // matches; otherwise it keeps its earlier value.
                        if(state == 1){
                            if((todayVsLoaded == 0 || selectedVsLoaded == 1)){
                                isTodayChecked = true;
                            }
                            markedDays.add(loadedDay);
                        }else{
                            if((todayVsLoaded == 0 || selectedVsLoaded == 1)) {
                                isTodayChecked = false;
                            }
                            markedDays.remove(loadedDay);
                        }

                        // The task runs on its own single-thread executor and redraws every
                        // decorator from markedDays and dateList.
                        new LoadMarkedDatesTask().executeOnExecutor(Executors.newSingleThreadExecutor());
                    } else {
                        // With no rows the adapter is only refreshed, and the empty view replaces
                        // the list and the select-all button.
                        attendanceAdapter.notifyDataSetChanged();
                        setEmptyState(true);
                    }
                } else {
                    setEmptyState(true);
                }
            }
        });
    }

    /**
     * Must run before any request, because it creates markedDays and sets selectedDateText to
     * today. Selectable days span from 180 days before today to 7 days after it, in a week strip
     * that starts on Monday.
     */
    private void initCalendar() {
        markedDays = new HashSet<>();

        calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
        calendarView.setArrowColor(DeviceUtils.getColorCompat(getActivityContext(), R.color.colorBaseTheme));
        calendarView.setTopbarVisible(false);
        calendarView.setTitleAnimationOrientation(MaterialCalendarView.HORIZONTAL);
        calendarView.setHeaderTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_Header);
        calendarView.setDateTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_Date);
        calendarView.setWeekDayTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_WeekDay);

        Calendar today = Calendar.getInstance();
        calendarView.setSelectedDate(today.getTime());
        calendarView.addDecorators(selectionDecorator);

        Calendar minDaysCal = Calendar.getInstance();
        minDaysCal.add(Calendar.DAY_OF_MONTH, -180);
        String minDays = StringDateUtils.formatCalendar(minDaysCal, "yyyyMMdd");

        Calendar maxDaysCal = Calendar.getInstance();
        maxDaysCal.add(Calendar.DAY_OF_MONTH, 7);
        String maxDays = StringDateUtils.formatCalendar(maxDaysCal, "yyyyMMdd");

        year = String.valueOf(calendarView.getSelectedDate().getYear());
        // The selected day's month is zero-based here, so one is added and the result padded. For
        // example, index 0 becomes "01" in the year.month header.
        month = String.format("%02d", calendarView.getSelectedDate().getMonth() + 1);
        String date = String.format("%02d", calendarView.getSelectedDate().getDay());
        selectedDateText = StringDateUtils.formatCalendar(today, "yyyy.MM.dd");

        yearMonthText.setText(year + "." + month);

        MaterialCalendarView.StateBuilder state = calendarView.state().edit();

        state.setFirstDayOfWeek(Calendar.MONDAY)
                .setMinimumDate(CalendarDay.from(minDaysCal))
                .setMaximumDate(CalendarDay.from(maxDaysCal))
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .commit();
    }

    /**
     * Builds three comma lists (user numbers, class-student ids, attendance ids) from the selected
     * rows, each entry followed by a comma. For example, two rows with user numbers 7 and 9 give
     * "7,9,". A missing field contributes "0".
     */
    private void submitAttendance() {
        Iterator<JSONObject> iter = selectedItems.iterator();

        String stUserNumberList = "";
        String csIDList = "";
        String caIDList = "";

        int selectCnt = selectedItems.size();
        int exceptAttTypeCnt = 0;
        boolean isShowPopup = false;

        while (iter.hasNext()) {
            JSONObject item = iter.next();
            int cdAttendanceTypeID = JsonUtil.getIntOrDefault(item,"cd_attendanceTypeID",0);
            String uUserNumber = JsonUtil.getStringOrDefault(item,"u_userNumber","0");
            String csClassStudentID = JsonUtil.getStringOrDefault(item,"cs_classStudentID","0");
            String caTblID = JsonUtil.getStringOrDefault(item,"ca_tblID","0");

            // Rows whose current type is neither 1 nor 2 are counted. They still stay in the id
            // lists.
            if (cdAttendanceTypeID != 1 && cdAttendanceTypeID != 2) {
                exceptAttTypeCnt++;

                if (isShowPopup == false) {
                    isShowPopup = true;
                }

            }

            stUserNumberList += uUserNumber + ",";
            csIDList += csClassStudentID + ",";
            caIDList += caTblID + ",";

        }

        Logger.logDebug("isShowPopup = " + isShowPopup);
        Logger.logDebug("selectCnt = " + selectCnt);
        Logger.logDebug("exceptAttTypeCnt = " + exceptAttTypeCnt);
        Logger.logDebug("stUserNumberList = " + stUserNumberList);
        Logger.logDebug("csIDList = " + csIDList);
        Logger.logDebug("caIDList = " + caIDList);

        // For going home (101), any such row triggers a notice. The request is skipped only when
        // every selected row is such a row. Example: 3 selected with 1 absent shows the notice and
        // still sends all 3 ids; 2 selected with both absent shows it and sends nothing.
        if (isShowPopup == true && attendType == 101) {
            AlertUtil alertUtil = new AlertUtil();
            alertUtil.showAlert(getActivityContext(),"현재 출결상태가 [등원, 지각]인<br>학생만 하원 처리 됩니다.");

            if (selectCnt == exceptAttTypeCnt) {
                return;
            }
        }


        HttpRequestClient request = ApiRequestFactory.getInstance(getActivityContext()).procStudentAttendance(appNumber,schoolId,classId,selectedDateText,attendType,stUserNumberList,caIDList,csIDList, resultData, schoolFeeType);
        request.showProgressDialog(getActivityContext(),false);
        request.enqueueForm(new ResponseCallback(getActivityContext(),request) {
            @Override
            protected void onError(Call call, String msg) {
                resultData = "";
            }

            @Override
            protected void onResult(Call call, int resultCount, String resultMessage, JSONObject data, Response response) {
                resultData = "";
                if (resultCount > 0) {
                    // On success the list is reloaded, which also clears the selection, and any
                    // server message is shown in a dialog.
                    loadAttendList();

                    if (!StringDateUtils.isEmpty(resultMessage)) {
                        AlertUtil alertUtil = new AlertUtil();
                        alertUtil.showAlert(getActivityContext(), resultMessage);
                    }

                }
            }
        });
    }



    /**
     * The select-all button is hidden together with the list, so it cannot act on an empty list.
     */
    private void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            noDataView.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void toggleBottomSheet() {
        setBottomSheetState(-1);
    }

    // A positive value sets that state; otherwise toggles between expanded and collapsed.
    private void setBottomSheetState(int stateType) {
        if (stateType > 0) {
            bottomSheetBehavior.setState(stateType);
        } else {
            bottomSheetBehavior.setState(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Rebuilds the header from the first class-info row and the current attendanceList, so
     * attendanceList must already be set before this is called.
     */
    private void updateTeacherInfo() {
        teacherDescription = new StringBuffer();
        // If classInfoList is empty or still null, classInfoRow may be null, and the lookups fall to the
        // catch block or the empty-text fallbacks.
        JSONObject classInfoRow = JsonUtil.getObjectAt(classInfoList,0);
        String teacherName = JsonUtil.getString(classInfoRow, "teacherNameList");

        try {
            // Names are comma separated. Example: "A,B,C" shows "A" followed by the 외2명 suffix,
            // and the more-view dialog text lists A in bold, then B and C, with no line break
            // after the last one. With a single name the more button is left as it was.
            String[] rows = teacherName.split(",");
            int nCount = rows.length;
            String description = rows[0];

            if (nCount > 1) {
                moreViewButton.setVisibility(View.VISIBLE);
                description += " 외" + (nCount - 1) + "명";

                for (int i = 0; i < nCount; i++) {
                    String value = rows[i];

                    if (i == 0) {
                        teacherDescription.append("<font color='#252525'><b>대표담임 : " + value + "</b></font><br>");
                    } else if (i == nCount - 1) {
                        teacherDescription.append("<font color='#585858'>담임 : " + value + "</font>");
                    } else {
                        teacherDescription.append("<font color='#585858'>담임 : " + value + "</font><br>");
                    }
                }

            }

            if (StringDateUtils.isEmpty(description)) {
                description = "담임 정보가 없습니다.";
            }

            teacherNameText.setText(description);

        } catch (Exception ex) {
            teacherNameText.setText("담임 정보가 없습니다.");
        }

        String dayNames = JsonUtil.getString(classInfoRow, "dayNameList");

        if (StringDateUtils.isEmpty(dayNames)) {
            dayNames = "요일정보가 없습니다.";
        }

        dayWeekText.setText(dayNames);
        // This count also drives the select-all loop and the full-selection check in item clicks.
        studentCount = attendanceList.length();
        studentCountText.setText(studentCount + "명");
    }

    /**
     * The argument goes into the prompt as its data extra; the title extra is fixed. The current
     * attendType is the request code, so onActivityResult only accepts the answer while attendType
     * still holds that value. A negative attendType, such as -1, makes startActivityForResult
     * return no result.
     */
    private void openReasonInput(String title) {
        Intent intent = new Intent();
        intent.setClass(getActivityContext(), AlertAtvPrompt.class);
        intent.putExtra("BUNDLE_KEY_TITLE", "사유 입력");
        intent.putExtra("BUNDLE_KEY_DATA",title);
        startActivityForResult(intent, attendType);
    }






    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_manage_attend_detail);
    }

    /**
     * Wires every listener. attendanceAdapter must already exist for setListener below; it is
     * created in onInitListeners.
     */
    @Override
    protected void onLoadData() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAttendInfo();
            }
        });

        moreViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil alertUtil = new AlertUtil();
                alertUtil.showOptionDialog(getActivityContext(), className, teacherDescription.toString(), false,false, true);
            }
        });

        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView materialCalendarView, CalendarDay date) {

                // The week's first day is moved forward three days before the header is written.
                // Example: a Monday-first week beginning on the 30th of a 31-day month lands on
                // the 2nd of the next month, so the header shows the next month. The year and
                // month locals shadow the fields, which stay unchanged.
                Calendar cal = date.getCalendar();
                cal.add(Calendar.DAY_OF_MONTH,3);
                shiftedDate = cal.getTime();

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;

                Logger.logDebug("CalendarView date = " + year + "." + month + "." + String.valueOf(date.getDay()));
                yearMonthText.setText(year + "." + String.format("%02d", Integer.valueOf(month)));
            }

        });

        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                Logger.logError("onDateSelected = " + date.toString());

                // The decorator is told the new day before the decorators are invalidated, so the
                // redraw highlights the right cell.
                selectionDecorator.setSelectedDay(date.getDate());
                widget.invalidateDecorators();

                selectedDateText = StringDateUtils.formatCalendar(date.getCalendar(), "yyyy.MM.dd");

                // Choosing a day always falls back to the week strip, so the header's selected
                // flag, which tracks month mode, is cleared with it.
                yearMonthText.setSelected(false);
                MaterialCalendarView.StateBuilder state = calendarView.state().edit();
                state.setCalendarDisplayMode(CalendarMode.WEEKS);
                state.commit();

                // The selection is cleared at once so a status button cannot act on the previous
                // day's rows while the reload is pending. The adapter itself is reset when the
                // reload answers.
                selectedItems = new LinkedHashSet<>();

                updateControlVisibility();
                loadAttendList();
            }
        });

        yearMonthText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean selected = false;

                // The view's selected flag records month mode: selected switches back to weeks,
                // unselected opens the full month.
                if (v.isSelected()) {
                    MaterialCalendarView.StateBuilder state = calendarView.state().edit();
                    state.setCalendarDisplayMode(CalendarMode.WEEKS);
                    state.commit();
                } else {
                    selected = true;

                    MaterialCalendarView.StateBuilder state = calendarView.state().edit();
                    state.setCalendarDisplayMode(CalendarMode.MONTHS);
                    state.commit();
                }

                v.setSelected(selected);
            }
        });

        prevWeekButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendarView.goToPrevious();
            }
        });

        nextWeekButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendarView.goToNext();
            }
        });

        todayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Repeats the day-selection steps for today: select, scroll the strip to it, move
                // the highlight, store the text, pick the controls and reload.
                Calendar today = Calendar.getInstance();
                calendarView.setSelectedDate(today.getTime());
                calendarView.setCurrentDate(CalendarDay.from(today),true);
                selectionDecorator.setSelectedDay(today.getTime());

                calendarView.invalidateDecorators();
                selectedDateText = StringDateUtils.formatCalendar(today, "yyyy.MM.dd");

                updateControlVisibility();
                loadAttendList();
            }
        });

        openCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) teacherLayout.getLayoutParams();
                boolean isFolded = false;

                // The selected flag means folded. Folding hides the top header and widens the
                // teacher block's bottom margin from 6dp to 16dp; unfolding restores both.
                if (v.isSelected()) {
                    params.bottomMargin = MiscUtils.dpToPx(getActivityContext(), 6);
                    teacherLayout.setLayoutParams(params);
                    isFolded = false;

                    v.setSelected(false);
                    openCloseText.setText("접기");
                    topHeaderLayout.setVisibility(View.VISIBLE);
                } else {
                    params.bottomMargin = MiscUtils.dpToPx(getActivityContext(), 16);
                    teacherLayout.setLayoutParams(params);
                    isFolded = true;

                    v.setSelected(isFolded);
                    openCloseText.setText("펼치기");
                    topHeaderLayout.setVisibility(View.GONE);
                }

                openCloseIcon.setSelected(isFolded);
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only while the sheet is at rest, expanded or collapsed, not while it is
                // dragging or settling.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (v.isSelected()) {
                        selectedItems = new LinkedHashSet<>();
                        attendanceAdapter.setSelectAll(false);
                        v.setSelected(false);
                        bottomSheetBehavior.getState();
                    } else {
                        attendanceAdapter.setSelectAll(true);

                        // Adds the first studentCount rows; the set ignores rows that are already
                        // selected.
                        for(int i = 0; i < studentCount; i++){
                            JSONObject item = JsonUtil.getObjectAt(attendanceList,i);
                            selectedItems.add(item);
                        }

                        v.setSelected(true);
                        bottomSheetBehavior.getState();
                    }
                }
            }
        });

        Handler handler = new Handler();

        attendanceAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, JSONObject item) {
                Logger.logDebug("onRecyclerItemClickListener = " + item);

                // The row view's selected flag decides whether the item joins or leaves the
                // selection. Select-all lights up only when the selection size equals
                // studentCount, for example 5 of 5.
                if (view.getId() == R.id.row_layout) {
                    if (view.isSelected()) {
                        selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                    }

                    int selectCnt = selectedItems.size();

                    if (selectCnt == studentCount) {
                        selectAllButton.setSelected(true);
                    } else {
                        selectAllButton.setSelected(false);
                    }

                    if (selectCnt == 1) {
                        JSONObject oldData = new JSONObject();

                        Iterator<JSONObject> iter = selectedItems.iterator();
                        if (iter.hasNext()) {
                            oldData = iter.next();
                            System.out.print(oldData);
                        }

                        int cdAttendanceTypeID = JsonUtil.getIntOrDefault(oldData,"cd_attendanceTypeID",0);
                        int caIsAdd = JsonUtil.getIntOrDefault(oldData,"ca_isAdd",0);
                        int caIsGoHome = JsonUtil.getIntOrDefault(oldData,"ca_isGoHome",0);
                        String attMemo = JsonUtil.getString(oldData,"attMemo");

                    }

                } else if (view.getId() == R.id.ic_memo) {
                    // The memo icon replaces any multi-row selection with just this row, so a
                    // reason submitted from the prompt applies to it alone.
                    selectedItems = new LinkedHashSet<>();
                    attendanceAdapter.setSelectAll(false);

                    int cdAttendanceTypeID = JsonUtil.getInt(item,"cd_attendanceTypeID");
                    int caIsAdd = JsonUtil.getInt(item,"ca_isAdd");

                    // An added entry edits as 102, late or absent keep their own code, and any
                    // other type falls to -1.
                    if (caIsAdd == 1) {
                        attendType = 102;
                    }else if(cdAttendanceTypeID == 2 || cdAttendanceTypeID == 3) {
                        attendType = cdAttendanceTypeID;
                    } else {
                        attendType = -1;
                    }

                    String title = String.valueOf(view.getTag());
                    openReasonInput(title);
                    // The row is added after the prompt is launched; it is still in place when the
                    // prompt's result triggers submitAttendance.
                    selectedItems.add(item);
                }
            }
        });

        // swallow move events so the sheet handle cannot be dragged
        bottomSheetButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                // Non-move events pass through, so taps still reach the click listener below.
                return false;
            }
        });

        bottomSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBottomSheet();
            }
        });

        // Each status button sets the server code first, because submitAttendance and the prompt's
        // request code read attendType.
        schoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendType = 1;
                applyAttendType(1, v);
            }
        });

        lateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendType = 2;
                applyAttendType(2, v);
            }
        });

        noSchoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendType = 3;
                applyAttendType(3, v);
            }
        });

        goHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going home is sent as 101 but handled as group 5, so it submits at once and runs
                // the go-home check in submitAttendance.
                attendType = 101;
                applyAttendType(5, v);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added entries use server code 102 and group 4, which opens the reason prompt.
                attendType = 102;
                applyAttendType(4, v);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAttendType(99, v);
            }
        });

        noSchoolTodoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendType = 3;
                applyAttendType(3, v);
            }
        });

        addTodoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendType = 102;
                applyAttendType(4, v);
            }
        });

        resetTodoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 3 set here is replaced by 100 if the reset dialog is confirmed.
                attendType = 3;
                applyAttendType(99, v);
            }
        });

    }

    @Override
    protected void onInitContent() {
        // Looks up the views in the atv_manage_attend_detail layout, which onInitViews adds.
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        bottomSheetButton = findViewById(R.id.btn_bottom_sheet);

        currentControlLayout = findViewById(R.id.layout_current_contorl);
        schoolButton = findViewById(R.id.btn_school);
        lateButton = findViewById(R.id.btn_late);
        noSchoolButton = findViewById(R.id.btn_noschool);
        goHomeButton = findViewById(R.id.btn_gohome);
        addButton = findViewById(R.id.btn_add);
        resetButton = findViewById(R.id.btn_reset);

        frontControlLayout = findViewById(R.id.layout_front_contorl);
        noSchoolTodoButton = findViewById(R.id.btn_noschool_todo);
        addTodoButton = findViewById(R.id.btn_add_todo);
        resetTodoButton = findViewById(R.id.btn_reset_todo);

        topHeaderLayout = findViewById(R.id.layout_top_header);
        teacherLayout = findViewById(R.id.layout_main_teacher);
        teacherNameText = findViewById(R.id.txt_teacher_name);
        studentCountText = findViewById(R.id.txt_stu_cnt);
        dayWeekText = findViewById(R.id.txt_class_dayweek);
        moreViewButton = findViewById(R.id.btn_more_view);
        calendarView = findViewById(R.id.calendarView);
        yearMonthText = findViewById(R.id.txt_yyyy_mm);
        prevWeekButton = findViewById(R.id.btn_pre_week);
        nextWeekButton = findViewById(R.id.btn_next_week);
        todayButton = findViewById(R.id.btn_today);
        selectAllButton = findViewById(R.id.btn_select_all);
        openCloseButton = findViewById(R.id.btn_open_close);
        openCloseText = findViewById(R.id.txt_open_close);
        openCloseIcon = findViewById(R.id.img_icon_open_close);
        recyclerView = findViewById(R.id.recyclerview);
        noDataView = findViewById(R.id.nodata_view);
    }

    @Override
    protected boolean shouldLoadData() {
        // A missing or unparsable extra becomes an empty object. classId and className are then
        // whatever JsonUtil.getString returns for absent keys.
        String param = getIntent().getStringExtra("BUNDLE_KEY_JSON");
        JSONObject json = JsonUtil.parseObject(param);

        if(json == null){
            json = new JSONObject();
        }
        classInfo = json;

        classId = JsonUtil.getString(classInfo,"c_classID");
        className = JsonUtil.getString(classInfo,"c_className");

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logIntent(data);

        // Both the request code and RESULT_OK must match before the returned reason is stored and
        // sent. A cancelled prompt leaves resultData and the selection as they were.
        if(requestCode == attendType && resultCode == Activity.RESULT_OK){
            resultData = data.getStringExtra("RESULT_DATA");
            submitAttendance();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded sheet and only closes the screen when the sheet is not
        // expanded.
        if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
            setBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitListeners() {
        // Starts with the list areas hidden until the first response decides between rows and the
        // empty view.
        showRefreshButton();
        setupBackButton();
        setTitleText(className);

        moreViewButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.VISIBLE);

        currentControlLayout.setVisibility(View.VISIBLE);
        frontControlLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        teacherNameText.setText("");
        studentCountText.setText("");
        dayWeekText.setText("");

        // Order matters: initCalendar sets selectedDateText and markedDays, and resetSelection
        // creates selectedItems before any handler can read them. The adapter is attached before
        // loadAttendInfo so the chained list response has somewhere to go.
        initCalendar();
        setupBottomSheet();
        resetSelection();

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        attendanceAdapter = new AttendanceAdapter();
        recyclerView.setAdapter(attendanceAdapter);
        loadAttendInfo();

    }
}
