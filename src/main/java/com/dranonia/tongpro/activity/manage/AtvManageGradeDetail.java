/*
 * Shows score-analysis detail for one student or one class: it fetches the exams in a date range,
 * plots each exam's average score as a line chart, and lists per-student scores for the chosen
 * exam in a bottom sheet. The launch type from the intent decides the path: type 1 builds the view
 * straight from the first response, and type 2 makes a second per-class request before
 * populateClassDetail groups the score rows. The chart x index is shared state that keeps the
 * chart, the exam filter and the info texts in step; selectedIndex carries it between the chart,
 * the picker results and the student point. Tapping a student header plots that student's
 * percentage as a second, one-point data set on the chart. Dates live both in the two text views
 * and in the startDate and endDate fields, and the fields are what the requests send.
 */
package com.dranonia.tongpro.activity.manage;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.ListLoadListener;
import com.dranonia.tongpro.adapter.GroupRowAdapter;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.model.ExpandableItem;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.HeightAnimator;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.view.MyBottomSheetBehavior;
import com.dranonia.tongpro.view.MyMarkerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.format.DateFormatTitleFormatter;

import retrofit2.Call;
import retrofit2.Response;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both chart listener interfaces so that setupChart can register this activity. Only
 * value selection does any work here.
 */
public class AtvManageGradeDetail extends BaseActivity implements OnChartGestureListener, OnChartValueSelectedListener {

    // 매니저 현황판 성적분석 디테일화면 ( 수강생별, 반별 공용 )

private int dateType = 0;
/**
 * 0 -> 잘못된 타입체크용
 * 1 -> 수강생 성적 분석 디테일화면용
 * 2 -> 반 성적 분석 디테일화면용
 */
private int launchType = 0;
/**
 * Parcelable read from "BUNDLE_KEY_MODEL". Its name becomes the sub-title, and its strJsonObj
 * supplies the class id and group key for the first request.
 */
private ExpandableItem modelItem;

/**
 * Parsed form of modelItem.strJsonObj. The two ids below are read from it, falling back to "0"
 * when a key is absent.
 */
private JSONObject selectedJson;
private String selectedClassId = "0";
private String selectedGroupKey = "0";

/**
 * Request range as "yyyy.MM.dd" strings. "0" marks an unset bound, and the search button refuses
 * to query while either one still holds it.
 */
private String startDate = "0";
private String endDate = "0";
/**
 * Snapshot of the start-date text, taken on each calendar pick and compared against the picked end
 * date.
 */
private String startDateValue;
/**
 * Snapshot of the end-date text. When the end button opens the calendar and the text is still the
 * "종료날짜" placeholder, today's date is used instead.
 */
private String endDateText;
/**
 * Set when the start button opens the calendar while a real start date is shown.
 */
private boolean hasStartDate;
/**
 * True once the end button has opened the calendar with a start date present. While it is true, a
 * newly picked start date is checked against the shown end date.
 */
private boolean isStartDateSet = false;

/**
 * Raw arrays from the responses. examList and classList come only from loadExamData; the three
 * score arrays are replaced by whichever request runs last.
 */
private JSONArray examList;
private JSONArray classList;
private JSONArray totalScoreList;
private JSONArray studentScoreList;
private JSONArray subjectScoreList;

/**
 * One map per class, in classList order, each holding "c_classID" and "classObj". indexOfClass
 * searches this list by id.
 */
private List<LinkedHashMap<String, JSONObject>> classGroupList;

/**
 *  성적분석 시험 별 리스트
 */
private JSONArray examGroupList;
/**
 * Maps examID to that exam's student rows, each row carrying its subject "detailList".
 * loadStudentRows looks rows up by the exam id taken from the filter.
 */
private LinkedHashMap<String, JSONArray> detailGroupMap;



/**
 * Picker sources, each entry carrying ITEM_NAME and ITEM_ID. classItemList is filled only for
 * launch type 2. The position of an entry in examItemList is also used as the chart x index.
 */
private JSONArray classItemList;
private JSONArray examItemList;

/**
 * Average-score points whose x value is the exam index 0..n-1, rebuilt by updateChart.
 */
private ArrayList<Entry> chartEntries;
private LineChart scoreChart;
/**
 * Chart data set 0, the exam averages. It is reused by later updateChart calls while the chart
 * still has data.
 */
private LineDataSet scoreDataSet;
/**
 * One-point data set for the selected student. addSelectedPoint adds it to the chart's data as a
 * second set and removes it again before each replacement.
 */
private LineDataSet selectedDataSet;
/**
 * Data object shared by the chart, the average set and the student point. updateChart replaces it
 * only when the chart has no data.
 */
private LineData lineData;

private TextView titleView;
private TextView startDateText;
private TextView endDateTextView;
private TextView filterText1;
private TextView filterText2;
private TextView testDateText;
private TextView testPeopleText;
/**
 * Besides its text, the tag of this view holds the raw average string; addSelectedPoint parses
 * that tag to colour the student point.
 */
private TextView testAvgText;
private TextView helpMsgView;

/**
 * The selected state of the two date buttons decides whether toggleDateSelection opens or closes
 * the calendar.
 */
private RelativeLayout startDateButton;
private RelativeLayout endDateButton;
private RelativeLayout filterButton1;
private RelativeLayout filterButton2;
private RelativeLayout bottomSheetButton;

private Button          searchButton;
private LinearLayout    calendarWrap;
private MaterialCalendarView calendarView;
private LinearLayout    filterLayout;
private LinearLayout    descriptLayout;
private CoordinatorLayout   coordinatorLayout;
/**
 * Bottom sheet that holds the student list. It is locked in setupBottomSheet, and its state is
 * changed only through toggleBottomSheet.
 */
private MyBottomSheetBehavior<View> bottomSheetBehavior;
private RecyclerView        recyclerView;
private GroupRowAdapter gradeAdapter;
private RecyclerView.LayoutManager layoutManager;
private List<ExpandableItem> rowItems;

/**
 * Exam index currently shown, used for chart highlights and as the x value of the student point.
 * It is reset to 0 when a new class is picked.
 */
private int selectedIndex = 0;


/**
 * Entry x values are exam indexes, so selecting a point refreshes the exam info, moves the exam
 * filter to the same index and reloads the student rows for that exam.
 */
@Override
public void onValueSelected(Entry entry, Highlight highlight) {

    Log.i("onValueSelected", entry.toString());
    Log.i("onValueSelected LOWHIGH", "low: " + scoreChart.getLowestVisibleX() + ", high: " + scoreChart.getHighestVisibleX());
    Log.i("onValueSelected MIN MAX", "xmin: " + scoreChart.getXChartMin() + ", xmax: " + scoreChart.getXChartMax() + ", ymin: " + scoreChart.getYChartMin() + ", ymax: " + scoreChart.getYChartMax());

    // updateChart builds x values from integer loop indexes, so this cast loses nothing.
    selectedIndex = (int)entry.getX();
    showExamInfo(selectedIndex);

    // Returns the examID at the same index in examItemList, which is what detailGroupMap is keyed
    // by.
    String selectExamId = selectExam( selectedIndex );
    loadStudentRows(selectExamId);

    // loadStudentRows leaves the current adapter in place when the exam has no rows, so this
    // refresh then redraws the previous exam's list.
    gradeAdapter.notifyDataSetChanged();
    recyclerView.scrollToPosition(0);
}

@Override
public void onNothingSelected() {
    Log.i("onNothingSelected", "onNothingSelected");
}

/**
 * Gesture callbacks required by OnChartGestureListener; none of them acts.
 */
@Override
public void onChartLongPressed(MotionEvent me) {

}

@Override
public void onChartDoubleTapped(MotionEvent me) {

}

@Override
public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

}

@Override
public void onChartSingleTapped(MotionEvent me) {

}

@Override
public void onChartTranslate(MotionEvent me, float dX, float dY) {

}

@Override
public void onChartScale(MotionEvent me, float velocityX, float velocityY) {

}

@Override
public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

}

@Override
public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
}

/**
 * Replaces the single student point with a new one-point data set at the given exam index. Its
 * colour depends on the exam average: low colour when the score is below it, high colour when
 * above, and the average colour when equal. For example, an average tag of "72.5" and a score of
 * 80 selects graph_high_point.
 */
private void addSelectedPoint( float scorePercent, int position ) {

    // Removing the old set first keeps at most one student point on the chart.
    if (selectedDataSet != null) {
        lineData.removeDataSet(selectedDataSet);
    }

    ArrayList<Entry> selectedChartEntries = new ArrayList<>();
    selectedChartEntries.add(new Entry(position, scorePercent));

    selectedDataSet = new LineDataSet(selectedChartEntries, "선택학생");
    selectedDataSet.setColor(DeviceUtils.getColorCompat(getContext2(), R.color.colorBaseTheme));

    int pointColor = DeviceUtils.getColorCompat(getContext2(), R.color.graph_avg_point);

    // The tag is written by showExamInfo, so that method has to have run for the current data
    // before a student is tapped.
    float averageScore = Float.parseFloat( (String) testAvgText.getTag() );//평균값
    if (averageScore > scorePercent) {//낮음
        pointColor = DeviceUtils.getColorCompat(getContext2(), R.color.graph_low_point);
    } else if (averageScore < scorePercent) {
        pointColor = DeviceUtils.getColorCompat(getContext2(), R.color.graph_high_point);
    }

    selectedDataSet.setCircleColor(pointColor);
    selectedDataSet.setCircleHoleRadius(0f);
    selectedDataSet.setCircleRadius(5);
    selectedDataSet.setDrawValues(false);
    selectedDataSet.setDrawCircleHole(false);
    selectedDataSet.setHighlightEnabled(false);
    selectedDataSet.setValueTextSize(5);
    selectedDataSet.setDrawFilled(true);
    // A zero line width on a one-entry set leaves only the circle visible.
    selectedDataSet.setLineWidth(0f);

    lineData.addDataSet(selectedDataSet);
    // Data-set index 1 is the student set added just above, because the averages are always set 0.
    scoreChart.highlightValue(position, 1);
    scoreChart.notifyDataSetChanged();
    scoreChart.invalidate();

}


/**
 * Toggles the calendar panel: a selected button is deselected and the panel animates from 360 to
 * 0, otherwise it is selected and animates from 0 to 360. It then records in dateType whether the
 * start (0) or the end (1) date is being edited, which the date listener reads.
 */
private void toggleDateSelection( View view ) {

    if (view.isSelected()) {

        view.setSelected(false);

        new HeightAnimator().animateHeight(getContext2(), calendarWrap, 360, 0);

    } else {

        view.setSelected(true);

        new HeightAnimator().animateHeight(getContext2(), calendarWrap, 0, 360);

    }

    if (view == startDateButton) {
        dateType = 0;
    } else {
        dateType = 1;
    }

    Logger.logDebug("mStartOrEndDtType = " + dateType);

}

/**
 * Requests the exams in the current range for the selected class id and group key. When the result
 * is positive and has at least one exam, it indexes the classes and continues with the first
 * class. Type 1 uses the score arrays of this same response; every other type asks loadClassData
 * for that class. Otherwise the chart is cleared and shows the no-data message. onError does
 * nothing.
 */
private void loadExamData() {

    HttpRequestClient request = ApiRequestFactory.getInstance( getContext2() ).getExamAnalysisList(
            appNumber,
            schoolId,
            selectedClassId,
            selectedGroupKey,
            startDate,
            endDate
    );
    request.showProgress( getContext2() );
    request.enqueueForm(new ResponseCallback( getContext2(), request ) {

        @Override
        protected void onResult(Call call, int resultCode, String message, JSONObject data, Response response)
        {
            // Stays 0 on a failed result, so that path also falls through to the chart clearing
            // below.
            int listSize = 0;

            if ( resultCode > 0 )
            {
                examList = JsonUtil.getArray(data, "entityExamList");//시험보기 리스트
                classList = JsonUtil.getArray(data, "entityExamClassList");//해당반 리스트

                // A missing key gives null; empty arrays keep the length calls below from failing.
                if ( examList == null ) {
                    examList = new JSONArray();
                }

                if ( classList == null ) {
                    classList = new JSONArray();
                }

                listSize = examList.length();

                if ( listSize > 0 ) {

                    classGroupList = new ArrayList<LinkedHashMap<String, JSONObject>>();

                    for ( int i = 0; i < classList.length(); i++ ) {

                        JSONObject classData = JsonUtil.getObjectAt( classList, i );
                        String classId = JsonUtil.getString( classData, "c_classID" );

                        // The raw map stores the id String under "c_classID" even though the list
                        // declares JSONObject values. indexOfClass still matches because equals
                        // takes an Object.
                        LinkedHashMap classMap = new LinkedHashMap();
                        classMap.put("c_classID", classId );
                        classMap.put("classObj", classData );

                        classGroupList.add( classMap );
                    }

                    // The first class in the response decides the initial view for both launch
                    // types.
                    JSONObject classData = JsonUtil.getObjectAt( classList, 0 );
                    String c_classID = JsonUtil.getString( classData, "c_classID" );

                    //0은 잘못된타입 1은 모든시험 2는 싱글
                    if ( launchType == 1 )
                    {
                        totalScoreList = JsonUtil.getArray(data, "entityExamTotalScoreList");
                        studentScoreList = JsonUtil.getArray(data, "entityExamStScoreList");
                        subjectScoreList = JsonUtil.getArray(data, "entityExamStScoreListSubject");

                        populateClassDetail( launchType, c_classID );

                    } else
                    {
                        // Type 2 needs a class id to ask for per-class scores. Without one, only a
                        // toast is shown and the previous view stays.
                        if ( !StringDateUtils.isEmpty( c_classID ) ) {

                            loadClassData( c_classID );

                        } else {

                            AlertUtil.showLongToast( getContext2(), "반 정보가 없습니다.");
                        }
                    }

                    // Returning here skips the no-data handling below. That handling runs only for
                    // an empty exam list or a failed result.
                    return;
                }

            } else {

                AlertUtil.showLongToast( getContext2(), AtvManageGradeDetail.this.getString( R.string.network_connect_fail ));
            }

            // clear() drops the chart data, so the next updateChart builds fresh data sets instead
            // of reusing the old ones.
            scoreChart.clear();
            scoreChart.setNoDataText( "기간 내 등록된 성적이 없습니다." ); // Empty data text
            scoreChart.setNoDataTextColor(Color.parseColor("#565656"));//Empty data text color
            scoreChart.invalidate();

        }

        @Override
        protected void onError( Call call, String message ) { }
    });


}

// 헤더 클릭 시 선택 학생의 점수를 차트에 표시
private void setAdapterListeners(GroupRowAdapter groupRowAdapter) {

    groupRowAdapter.setListener( new ListLoadListener() {

        @Override
        public void onExpandItemOpen(boolean isAdd, int position, ExpandableItem item) {

            Logger.logDebug("onExpandItemOpenListener = " + isAdd + " / position = " + position );
            Logger.logDebug("onExpandItemOpenListener mItems = " + item.invisibleChildren );
        }

        @Override
        public void onExpandItemClick(int actionType, int position, ExpandableItem item) {

            // Action type 0 is the header row, that is one student. Any other type comes from a
            // child row and is only logged.
            if ( actionType == 0 ) {

                Logger.logDebug("onExpandItemClickListener(그룹 클릭) = " + position );
                Logger.logDebug("onExpandItemClickListener(그룹 클릭) = " + item.getJsonObject() );

                JSONArray detailList = JsonUtil.getArray( item.getJsonObject(), "detailList" );

                if ( detailList == null ) {

                    detailList = new JSONArray();
                }

                // The student's total is expressed as a percentage of 100 points per subject row.
                // For example, 3 rows and stScore 210 give 210 / 300 * 100 = 70. With no rows the
                // divisor is 0, and the float division yields Infinity or NaN instead of throwing.
                int detailCount = detailList.length();
                int totalScore = detailCount * 100;

                double stScoreDec = JsonUtil.getDouble( item.getJsonObject(), "stScore" );
                float stScorePercent = (float) stScoreDec / totalScore * 100;

                // The point goes on the exam currently shown, so it lines up with that exam's
                // average.
                addSelectedPoint( stScorePercent, selectedIndex );

                // The bottom sheet collapses if it is expanded and expands otherwise.
                toggleBottomSheet();

            } else {

                Logger.logDebug("onExpandItemClickListener(하위메뉴 클릭) = " + position );
                Logger.logDebug("onExpandItemClickListener(하위메뉴 클릭) = " + item.getJsonObject() );
            }
        }
    });
}

/**
 * Fetches score data for one class over the current range and group key, then rebuilds the whole
 * detail view for that class. examList and classList are left as loaded by loadExamData. A failed
 * result shows only a short toast, and onError does nothing.
 */
private void loadClassData( String classId ) {

    HttpRequestClient request = ApiRequestFactory.getInstance( getContext2() ).getExamAnalysisListClass(
            appNumber,
            schoolId,
            classId,
            selectedGroupKey,
            startDate,
            endDate
    );
    request.showProgress( getContext2() );
    request.enqueueForm(new ResponseCallback( getContext2(), request ) {

        @Override
        protected void onResult(Call call, int resultCode, String message, JSONObject data, Response response) {

            if ( resultCode > 0 ) {

                totalScoreList = JsonUtil.getArray(data, "entityExamTotalScoreList");
                studentScoreList = JsonUtil.getArray(data, "entityExamStScoreList");
                subjectScoreList = JsonUtil.getArray(data, "entityExamStScoreListSubject");

                populateClassDetail( launchType, classId );

            } else {

                AlertUtil.showShortToast( getContext2(), AtvManageGradeDetail.this.getString(R.string.network_connect_fail));
            }
        }
        @Override
        protected void onError( Call call, String message ) { }
    });
}

/**
 * Groups rows by key in first-seen order. A first pass collects distinct keys in a LinkedHashSet,
 * and a second pass gathers every matching row for each key. Type 2 groups by examID and names
 * each group by that id; type 1 groups by classGroupTypeID and names it by classGroupTypeName. The
 * result is a list of {groupKey, groupName, subList}. For example, rows with exams A, B, A give
 * group A with two rows, then group B with one.
 */
private JSONArray groupByExam(int type, JSONArray originArray) {

    // groupKey : 시험 고유 ID

    LinkedHashSet<String> groupKeySet = new LinkedHashSet<>();

    String groupName = "";
    String groupKeyValue = "";
    int length = originArray.length();
    for (int i = 0; i < length; i++) {

        JSONObject itemObj = JsonUtil.getObjectAt( originArray, i );

        if ( type == 2 ) {

            groupKeyValue = JsonUtil.getString( itemObj, "examID" );

        } else if ( type == 1 ) {

            groupKeyValue = JsonUtil.getString( itemObj, "classGroupTypeID" );
        }

        groupKeySet.add(groupKeyValue);
    }

    Logger.logDebug("groupKeySet = " + groupKeySet.toString() );

    JSONArray groupArray = new JSONArray();

    for (Iterator iterator = groupKeySet.iterator(); iterator.hasNext(); ) {

        JSONObject groupObj = new JSONObject();
        JSONArray childArray = new JSONArray();

        String groupKey = ((String) iterator.next());
        JsonUtil.putValue(groupObj, "groupKey", groupKey );

        // Rows are scanned once per key, so the cost grows with keys times rows.
        for (int i = 0; i < length; i++) {

            JSONObject itemObj = JsonUtil.getObjectAt(originArray, i);
            String itemKey;

            if (type == 2) {

                itemKey = JsonUtil.getString( itemObj, "examID" );
                groupName = itemKey;

            } else if (type == 1) {

                itemKey = JsonUtil.getString( itemObj, "classGroupTypeID" );
                groupName = JsonUtil.getString( itemObj, "classGroupTypeName" );

            } else {

                itemKey = "-1";
            }

            if ( groupKey.equals( itemKey ) )
            {
                JsonUtil.putValue(groupObj, "groupName", groupName );

                childArray.put(itemObj);
            }
        }

        if ( !StringDateUtils.isEmptyJsonObject( groupObj ) ) {

            JsonUtil.putValue( groupObj, "subList", childArray );
            groupArray.put( groupObj );
        }
    }

    return groupArray;
}

/**
 * Builds one group for every pair of distinct ce_examID and distinct stUserNumber, a cross
 * product. Each group holds the matching rows as detailList. Pairs with no rows still produce a
 * group with an empty detailList: for exams A, B and students 1, 2 with rows only for A1 and B2,
 * four groups come back, and A2 and B1 are empty.
 */
private JSONArray groupByExamAndStudent(JSONArray originArray) {

    LinkedHashSet<String> examIdSet = new LinkedHashSet<>();
    LinkedHashSet<String> student_usernumberSet = new LinkedHashSet<>();

    String examID = "";
    int length = originArray.length();

    for (int i = 0; i < length; i++) {

        JSONObject itemObj = JsonUtil.getObjectAt( originArray, i );

        examID = JsonUtil.getString( itemObj, "ce_examID" );
        String student_usernumber = JsonUtil.getString( itemObj, "stUserNumber" );

        examIdSet.add(examID);
        student_usernumberSet.add(student_usernumber);
    }

    Logger.logDebug("groupKeySet = " + examIdSet.toString() );
    Logger.logDebug("subGroupSet = " + student_usernumberSet.toString() );

    JSONArray groupArray = new JSONArray();

    for (Iterator iterator = examIdSet.iterator(); iterator.hasNext(); ) {//primary key

        String groupKey = ((String) iterator.next());

        for (Iterator iterator2 = student_usernumberSet.iterator(); iterator2.hasNext(); ) {//secondary key

            JSONObject groupObj = new JSONObject();
            JSONArray childArray = new JSONArray();

            String subGroupKey = ((String) iterator2.next());

            JsonUtil.putValue(groupObj, "ce_examID", groupKey );
            JsonUtil.putValue(groupObj, "stUserNumber", subGroupKey );

            for (int i = 0; i < length; i++) {

                JSONObject itemObj = JsonUtil.getObjectAt(originArray, i);

                String itemExamId = JsonUtil.getString( itemObj, "ce_examID" );
                String itemUserNumber = JsonUtil.getString( itemObj, "stUserNumber" );

                if ( groupKey.equals( itemExamId ) && subGroupKey.equals( itemUserNumber ) )
                {
                    childArray.put(itemObj);
                }
            }

            if ( !StringDateUtils.isEmptyJsonObject( groupObj ) ) {

                JsonUtil.putValue( groupObj, "detailList", childArray );
                groupArray.put( groupObj );
            }
        }
    }

    return groupArray;
}

/**
 * Copies each student's subject rows into that student's row inside every exam group. The match
 * uses examID on the student row against ce_examID on the pair group, plus the same stUserNumber.
 * The objects in groupArray are changed in place, and the same array is returned. Every group
 * needs a subList, which groupByExam always adds.
 */
private JSONArray attachDetailLists( JSONArray groupArray, JSONArray childList )
{
    int groupSize = groupArray.length();
    for (int i = 0; i < groupSize; i++) {

        JSONObject mainObj = JsonUtil.getObjectAt( groupArray, i );
        JSONArray mainArray = JsonUtil.getArray( mainObj, "subList" );

        int mainSize = mainArray.length();
        for (int j = 0; j < mainSize; j++) {

            JSONObject jsonObject = JsonUtil.getObjectAt( mainArray, j );

            String examIdStr = JsonUtil.getString( jsonObject, "examID" );
            String primaryKey = JsonUtil.getString( jsonObject, "stUserNumber" );

            int size = childList.length();
            for (int k = 0; k < size; k++) {

                JSONObject itemObj = JsonUtil.getObjectAt( childList, k );

                String childExamId = JsonUtil.getString( itemObj, "ce_examID" );
                String childStUserNumber = JsonUtil.getString(itemObj, "stUserNumber");

                // Pair groups are unique per exam and student, so at most one of them matches each
                // student row.
                if ( examIdStr.equals( childExamId ) && primaryKey.equals( childStUserNumber ) ) {

                    JSONArray detailArray = JsonUtil.getArray( itemObj, "detailList" );

                    JsonUtil.putValue( jsonObject, "detailList", detailArray );
                }
            }
        }
    }

    JSONArray convertFinal = groupArray;

    if ( convertFinal == null ) {
        convertFinal = new JSONArray();
    }

    Logger.logDebug("convertFinal(BottomSheet) = " + convertFinal );

    return convertFinal;
}

/**
 * Turns the exam groups into a map from groupKey (or "-1" when absent) to its student rows.
 * Insertion order follows the exam order, and groupByExam never produces duplicate keys, so
 * nothing is overwritten.
 */
private LinkedHashMap<String, JSONArray> buildGroupMap( JSONArray groupArray )
{
    LinkedHashMap<String, JSONArray> resultMap = new LinkedHashMap<String, JSONArray>();

    int groupSize = groupArray.length();
    for (int i = 0; i < groupSize; i++) {

        JSONObject mainObj = JsonUtil.getObjectAt( groupArray, i );
        JSONArray mainArray = JsonUtil.getArray( mainObj, "subList" );

        resultMap.put(
                JsonUtil.getStringOrDefault( mainObj, "groupKey", "-1" ),
                mainArray
        );
    }

    return resultMap;
}

private void setupBottomSheet() {

    // The behaviour attached to the bottom_sheet view is cast to the app's own subclass so it can
    // be locked. The callback below only logs.
    MyBottomSheetBehavior behavior = (MyBottomSheetBehavior) BottomSheetBehavior.from( coordinatorLayout.findViewById(R.id.bottom_sheet) );
    behavior.setLocked( true );
    bottomSheetBehavior = behavior;

    bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            Log.e(getClass().getName(), "onStateChanged - " + newState);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            Log.e(getClass().getName(), "slideOffset - " + slideOffset);
        }
    });

}

/**
 * Configures single-date picking in a window from six months before today to six months after. The
 * local startDate and endDate hold the maximum and the minimum respectively and shadow the fields
 * of the same names. The week starts on Monday, and the title uses the "yyyy년 M월" pattern.
 */
private void setupCalendar() {

    calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);//보여질 다른 달 날짜들 설정
    calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);//하나의 날짜만 선택
    calendarView.setArrowColor( DeviceUtils.getColorCompat( getContext2(), R.color.colorBaseTheme ) ); //어로우 색상변경
    calendarView.setTopbarVisible( true );//달력 위 타이틀과 어로우 뷰 보이게 설정

    calendarView.setTitleAnimationOrientation( MaterialCalendarView.HORIZONTAL );//타이틀 애니메이션 오리엔테이션
    calendarView.setHeaderTextAppearance( R.style.TextAppearance_MaterialCalendarWidget_Header );//해더 텍스트 스타일 지정
    calendarView.setDateTextAppearance( R.style.TextAppearance_MaterialCalendarWidget_Date );//날짜 텍스텍 스타일 지정
    calendarView.setWeekDayTextAppearance( R.style.TextAppearance_MaterialCalendarWidget_WeekDay );//주 요일 텍스트 스타일 지정

    Calendar startDate = Calendar.getInstance();
    startDate.add(Calendar.MONTH, 6);
    // Initially selects the upper end of the window, six months ahead of today.
    calendarView.setSelectedDate( startDate.getTime() );

    Calendar endDate = Calendar.getInstance();
    endDate.add(Calendar.MONTH, -6);

    calendarView.setDynamicHeightEnabled(true);//캘린더를 볼 때 항상 주 6주 아닌 선택된달 날짜개수만큼만 보이게 설정

    SimpleDateFormat titleFormat = new SimpleDateFormat ( "yyyy년 M월" );
    calendarView.setTitleFormatter(
            new DateFormatTitleFormatter( titleFormat ));

    MaterialCalendarView.StateBuilder calendarState= calendarView.state().edit();
    calendarState.setFirstDayOfWeek( Calendar.MONDAY );
    calendarState.setMinimumDate(CalendarDay.from( endDate ));
    calendarState.setMaximumDate(CalendarDay.from( startDate ));
    calendarState.setCalendarDisplayMode(CalendarMode.MONTHS);
    calendarState.commit();
}

/**
 * Sets up the chart once: this activity receives gestures and point selection, only the left axis
 * is shown and starts at 0, and the legend and description are off. The axis maximum and the data
 * are set later by updateChart, and the marker layout view_my_marker shows values on highlight.
 */
private void setupChart() {

    scoreChart.setOnChartGestureListener( this );//롱터치&터치, 더블터치 등 제스처 감지
    scoreChart.setOnChartValueSelectedListener( this );//라인그래프 점 선택 이벤트

    scoreChart.setDrawGridBackground(false);//그리드 배경 색 설정
    scoreChart.getDescription().setEnabled(false);//그래프 설명 삭제
    scoreChart.setNoDataText( "성적 정보를 로딩중 입니다..." ); // Empty data text
    scoreChart.setNoDataTextColor(Color.parseColor("#565656"));//Empty data text color
    scoreChart.setTouchEnabled(true);//터치 활성화
    scoreChart.setDragEnabled(true);//드레그 활성화
    scoreChart.setScaleEnabled(true);//확대 활성화
    scoreChart.setDoubleTapToZoomEnabled(false);
    scoreChart.setHighlightPerDragEnabled(false);//하일라이트 드레그 비활성화 onValueSleect함수가 드레그에서 호출될때 비활성화
    scoreChart.setPinchZoom(false);//x,y축 각각 확대 비활성화

    scoreChart.animateX( 1000 );

    XAxis xAxis = scoreChart.getXAxis();
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//X측 위치 설정
    xAxis.setDrawAxisLine(true);//축입력 값 좌표선 사용 설정
    xAxis.setEnabled(true);//x축 값 사용 설정
    xAxis.setDrawAxisLine(true);//x축 줄 나타내기
    xAxis.setGranularity(0f);//최소 축 간격 간격이 셀 수 없는 숫자 일 때 사용
    xAxis.setLabelCount( 0 );//강제 표시할 레이블 개수 설정

    YAxis rightAxis = scoreChart.getAxisRight();
    rightAxis.setEnabled(false);//오른쪽 축 전용 사용 설정

    YAxis leftAxis = scoreChart.getAxis( YAxis.AxisDependency.LEFT );
    leftAxis.setAxisMinimum(0f);//y축 최소 설정, 이 값은 데이터에 관계없이 모든 A 축에 대해 최소값을 설정
    leftAxis.setEnabled(true);//y축 사용 설정
    leftAxis.setGranularityEnabled(true);//math.max로 최대 레이블 수 초과 여부 확인 안하는 함수
    leftAxis.setDrawGridLines(true);//그리기 선들 보이게 설정

    Legend l = scoreChart.getLegend();
    l.setForm(Legend.LegendForm.LINE);
    l.setEnabled(false);

    MarkerView mv = new MyMarkerView(this, R.layout.view_my_marker);
    mv.setChartView( scoreChart );
    scoreChart.setMarker( mv );

    scoreChart.invalidate();
}

/**
 * Returns the position of the first class map whose "c_classID" equals the key. When nothing
 * matches, the loop runs to the end and the list size comes back; for example, three classes and
 * no match return 3.
 */
private int indexOfClass( String objectKey, List<LinkedHashMap<String, JSONObject>> mapList  ) {

    int resultIndex = 0;
    int count = resultIndex;

    for ( LinkedHashMap<String, JSONObject> mItem : mapList ) {

        if ( objectKey.equals( mItem.get("c_classID") ) ) {

            resultIndex = count;
            Logger.logDebug("mapIndexOf = " + resultIndex );
            return resultIndex;
        }

        count += 1;
    }

    return count;
}

/**
 * Expands the sheet from any state other than expanded, and collapses it when it is expanded. It
 * returns the state read back right after the change.
 */
private int toggleBottomSheet() {

    int state = bottomSheetBehavior.getState();

    if ( state == BottomSheetBehavior.STATE_EXPANDED ) {

        bottomSheetBehavior.setState( BottomSheetBehavior.STATE_COLLAPSED );

    } else {

        bottomSheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );
    }

    return bottomSheetBehavior.getState();
}

@Override
protected void onInitViews() {
    // Adds the graph layout into the base activity's centre area; the views bound in onInitContent
    // come from it.
    setupBackButton();

    addCenterView( R.layout.atv_manage_graph_view );
}

@Override
protected void onInitContent() {

    coordinatorLayout = findViewById(R.id.coordinator_layout);
    titleView = findViewById(R.id.txt_select_title);
    startDateButton = findViewById(R.id.btn_start_dt);
    startDateText = findViewById(R.id.txt_start_dt);
    endDateButton = findViewById(R.id.btn_end_dt);
    endDateTextView = findViewById(R.id.txt_end_dt);

    searchButton = findViewById(R.id.btn_search);
    calendarWrap = findViewById(R.id.calendar_wrap);
    calendarView = findViewById(R.id.calendarView);

    filterLayout = findViewById(R.id.layout_filter);
    filterButton1 = findViewById(R.id.btn_filter_1);
    filterText1 = findViewById(R.id.txt_filter_1);
    filterButton2 = findViewById(R.id.btn_filter_2);
    filterText2 = findViewById(R.id.txt_filter_2);
    descriptLayout = findViewById(R.id.layout_descript);
    testDateText = findViewById(R.id.txt_test_date);
    testPeopleText = findViewById(R.id.txt_test_people_cnt);
    testAvgText = findViewById(R.id.txt_test_avg);

    scoreChart = findViewById(R.id.analyze_chart);
    helpMsgView = findViewById(R.id.txt_help_msg);
    bottomSheetButton = findViewById(R.id.btn_bottom_sheet);

    recyclerView = findViewById(R.id.recycler_view);
}

/**
 * Reads the model and launch type from the intent and returns false unless the type is positive
 * and a model exists. A model with an empty JSON string still passes, leaving both ids at "0".
 */
@Override
protected boolean shouldLoadData() {

    modelItem = getIntent().getParcelableExtra("BUNDLE_KEY_MODEL");
    launchType = getIntent().getIntExtra("BUNDLE_KEY_TYPE", 0);

    if ( modelItem != null && !StringDateUtils.isEmpty( modelItem.strJsonObj ) ) {

        selectedJson = JsonUtil.parseObject( modelItem.strJsonObj );
        selectedClassId = JsonUtil.getStringOrDefault( selectedJson, "c_classID", "0" );
        selectedGroupKey = JsonUtil.getStringOrDefault( selectedJson, "groupKey", "0" );

        Logger.logDebug("mSelect_jsonnObject = " + selectedJson );
    }

    //0은 잘못된타입 1은 모든시험 2는 싱글
    if ( launchType <= 0 || modelItem == null ) {

        return false;
    }

    return true;
}


@Override
protected void onLoadData() {

    // Opening the start picker clears the end button's selected flag first. When a real date is
    // shown instead of the "시작날짜" placeholder, the calendar jumps to that date without animation.
    startDateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            endDateButton.setSelected(false);
            toggleDateSelection( view );

            String shownStartDate = startDateText.getText().toString();
            if ( !shownStartDate.equals( "시작날짜" ) ) {
                Calendar calendar = StringDateUtils.parseCalendar( shownStartDate, "yyyy.MM.dd" );
                calendarView.setSelectedDate( calendar );

                calendarView.setCurrentDate(CalendarDay.from(calendar), false);

                hasStartDate = true;

            }else{
                hasStartDate = false;
            }
        }
    });

    // The end picker opens only after a start date is shown. It starts on the shown end date, or
    // on today while the placeholder is still showing.
    endDateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            String shownStartDate = startDateText.getText().toString();

            if ( shownStartDate.equals( "시작날짜" ) ) {

                AlertUtil.showShortToast( getContext2(), "시작날짜를 먼저 선택해 주세요.");

                isStartDateSet = false;

            } else {

                isStartDateSet = true;

                startDateButton.setSelected(false);
                toggleDateSelection( view );

                endDateText = endDateTextView.getText().toString();

                if ( endDateText.equals( "종료날짜" ) ) {
                    endDateText = StringDateUtils.formatCalendar( Calendar.getInstance(), "yyyy.MM.dd" );
                }

                // Despite its name, this local holds the end date parsed from the text.
                Calendar startDate = StringDateUtils.parseCalendar( endDateText, "yyyy.MM.dd" );
                calendarView.setSelectedDate( startDate );

                calendarView.setCurrentDate(CalendarDay.from(startDate), false);
            }
        }
    });

    //날짜 선택 시
    calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
        @Override
        public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

            Logger.logError("onDateSelected = " + date.toString() );

            /**
             * 날짜가 선택 될 때마다 리스너가 할일
             */

            Calendar pickedDate = date.getCalendar();

            String selectDateStr = StringDateUtils.formatCalendar( pickedDate, "yyyy.MM.dd" );
            startDateValue = startDateText.getText().toString();
            endDateText = endDateTextView.getText().toString();

            if ( dateType == 0 ) {

                // The end date is checked only once the end picker has been opened. Before that,
                // any start date is accepted.
                if ( isStartDateSet ) {

                    Calendar endDate = StringDateUtils.parseCalendar( endDateText, "yyyy.MM.dd" );

                    int result = MiscUtils.compareDates( endDate, pickedDate );

                    // compareDates results 0 and 3 reject the new start date against the shown end
                    // date.
                    if ( result != 0 && result != 3  ) {

                        startDateText.setText( selectDateStr );
                        startDate = selectDateStr;
                    } else {

                        AlertUtil.showLongToast( getContext2(), "시작 날짜는 종료날짜보다 같거나 이전날짜이어야함" );
                        return;
                    }

                } else {

                    startDateText.setText( selectDateStr );
                    startDate = selectDateStr;
                }

            } else {

                // A local that shadows the field, parsed from the start text snapshot taken above.
                Calendar startDate = StringDateUtils.parseCalendar( startDateValue, "yyyy.MM.dd" );
                int result = MiscUtils.compareDates( startDate, pickedDate );

                // compareDates results 0 and 2 reject the new end date against the shown start
                // date.
                if ( result != 0 && result != 2 )  {

                    endDateTextView.setText( selectDateStr );
                    endDate = selectDateStr;
                } else {

                    AlertUtil.showLongToast( getContext2(), "종료 날짜는 시작날짜보다 같거나 이후날짜이어야함" );
                    return;
                }
            }

            widget.invalidateDecorators();

            new HeightAnimator().animateHeight(getContext2(), calendarWrap, 360, 0);
        }
    });

    // Re-runs the full exam query with the current field values, after both bounds have left their
    // "0" value.
    searchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if ( startDate.equals( "0" ) || endDate.equals( "0" ) ) {
                AlertUtil.showLongToast( getContext2(), "조회 날짜를 선택해 주세요." );
                return;
            }

            loadExamData();
        }
    });

    // The class picker uses classItemList, which is filled only for launch type 2; the button is
    // hidden for type 1. The trailing 1 and 2 in these two calls match the request codes handled
    // in onActivityResult.
    filterButton1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            showAlertDialog( "반 선택",  classItemList, -1, 1 );
        }
    });

    filterButton2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            showAlertDialog( "반 선택",  examItemList, -1, 2 );
        }
    });

    bottomSheetButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            toggleBottomSheet();
        }
    });

}


/**
 * Puts the screen in its pre-data state: the filter, description and help views stay hidden until
 * populateClassDetail shows the first two. It also configures the chart, calendar, bottom sheet
 * and an adapter with no rows. It then sets the default range and starts the first query.
 */
@Override
protected void onInitListeners() {

    titleText.setText("성적분석");
    titleView.setText( modelItem.name );

    filterLayout.setVisibility( View.GONE );

    descriptLayout.setVisibility( View.GONE );

    helpMsgView.setVisibility( View.GONE );

    // Type 1 shows no class filter, which matches loadExamData skipping the per-class request for
    // that type.
    if ( launchType == 1 ) {
        filterButton1.setVisibility( View.GONE );//반정보 안보여줌
    }

    setupChart();
    setupCalendar();
    setupBottomSheet();

    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );

    rowItems = new ArrayList<ExpandableItem>();
    // Placeholder adapter with no rows; loadStudentRows swaps in a new adapter when data arrive.
    gradeAdapter = new GroupRowAdapter(
            getContext2(),
            R.layout.row_grade_btmshet_header,
            R.layout.row_grade_btmshet_child
    );

    recyclerView.setAdapter( gradeAdapter );

    Calendar startCal = Calendar.getInstance();

    this.endDate = StringDateUtils.formatCalendar( startCal, "yyyy.MM.dd" );

    // One calendar month back. Calendar clamps the day, so a 31st becomes the last day of a
    // shorter previous month.
    startCal.add(Calendar.MONTH, -1);

    String oneMonthBeforeDate = StringDateUtils.formatCalendar( startCal, "yyyy.MM.dd" );
    this.startDate = oneMonthBeforeDate;

    startDateText.setText( oneMonthBeforeDate );
    endDateTextView.setText( this.endDate );

    loadExamData();
}

/**
 * Reads the exam at the given index of examItemList, shows its name on the exam filter, stores its
 * id in the button tag and returns the id. The index is used as-is, so the order of examItemList
 * has to match the chart's x order.
 */
private String selectExam( int position ) {

    JSONObject jsonObject = JsonUtil.getObjectAt( examItemList, position );

    String itemName = JsonUtil.getString( jsonObject, "examName" );
    String itemId = JsonUtil.getString( jsonObject, "examID" );

    filterText2.setText( itemName );
    filterButton2.setTag( itemId );

    return itemId;
}

/**
 * Rebuilds the student list for one exam id: one header item per student, with child items that
 * pair the subject rows two per line. When the map has no such key or the list is empty, rowItems
 * and the adapter are left untouched.
 */
private void loadStudentRows(String groupKey) {

    if ( !detailGroupMap.isEmpty() ) {
        if( detailGroupMap.containsKey( groupKey ))         {
            JSONArray detailArray = detailGroupMap.get( groupKey );
            int detailArrSize = detailArray.length();
            if ( detailArrSize > 0 ) {
                rowItems = new ArrayList<ExpandableItem>();
                for (int i = 0; i < detailArrSize; i++) {

                    JSONObject subKeyObj = JsonUtil.getObjectAt( detailArray, i );

                    String stName = JsonUtil.getString( subKeyObj, "stName" );
                    String stUserNumber = JsonUtil.getString( subKeyObj, "stUserNumber" );
                    String stMemo = JsonUtil.getString( subKeyObj, "stMemo" );

                    JSONArray subjectDetails = JsonUtil.getArray( subKeyObj, "detailList" );
                    // A student with no subject score rows has no detailList.
                    if ( subjectDetails == null ) {
                        subjectDetails = new JSONArray();
                    }
                    JSONObject modelObj = new JSONObject();
                    JSONArray convertArray = new JSONArray();

                    int subjectDetailCount = subjectDetails.length();
                    ExpandableItem headerModel = new ExpandableItem(
                            0,//해더 아이템인지 그 아래 서브아이템인지
                            stName,//해당 row의 시작 텍스트
                            stUserNumber,//필요에따라 쓰는 identifier
                            subKeyObj//필요에따라 쓰는
                    );
                    headerModel.invisibleChildren = new ArrayList<>();

                    for (int j = 0; j < subjectDetailCount; j++) {

                        JSONObject detailObj = JsonUtil.getObjectAt( subjectDetails, j );

                        // The memo is written onto the child row being built on every step, so
                        // each row object, including a fresh one, carries it before it is stored.
                        JsonUtil.putValue( modelObj, "stMemo", stMemo );

                        // Odd positions go to "grid1" and even ones to "grid2", and a row is
                        // closed after grid2 or at the last subject. For 3 subjects this gives
                        // {grid1, grid2} and then {grid1}, two child rows in all.
                        int divisor = ( (j + 1) % 2 );//2개씩 묶기위해
                        String gridKey = "grid" + ( divisor == 0 ? 2 : 1 );

                        if ( divisor != 0 && j + 1 != subjectDetailCount ) {//2의 배수가 아닐때 + 마지막일때 아닐때(마지막일때는 무조건 +1)

                            JsonUtil.putValue( modelObj, gridKey, detailObj );

                        } else {

                            JsonUtil.putValue( modelObj, gridKey, detailObj );
                            convertArray.put( modelObj );

                            modelObj = new JSONObject();
                        }
                    }

                    // The paired rows are stored back on the student object inside detailGroupMap,
                    // so a repeat call for the same exam overwrites them.
                    JsonUtil.putValue( subKeyObj, "convertArray", convertArray );

                    int childListSize = convertArray.length();
                    for (int k = 0; k < childListSize; k++) {

                        ExpandableItem subModel = new ExpandableItem(
                                1,//해더 아이템인지 그 아래 서브아이템인지
                                String.valueOf( k ),//해당 row의 시작 텍스트
                                String.valueOf( k ),//필요에따라 쓰는 identifier
                                JsonUtil.getObjectAt( convertArray, k )//필요에따라 쓰는
                        );

                        headerModel.invisibleChildren.add( subModel );
                    }

                    Logger.logDebug("rowDatarowData = " + subKeyObj );

                    rowItems.add( headerModel );

                }

                // A new adapter is built on each rebuild, so header-tap handling has to be
                // attached again right after.
                gradeAdapter = new GroupRowAdapter(
                        this,
                        rowItems,
                        R.layout.row_grade_btmshet_header,
                        R.layout.row_grade_btmshet_child
                );

                recyclerView.setAdapter( gradeAdapter );
                setAdapterListeners( gradeAdapter );
            }
        }
    }
}

/**
 * Plots each exam's average at x = its index, with the y axis top set to the highest maxScore plus
 * 10; scores of 80 and 95 give 105. When the chart already has data, set 0 only gets new values,
 * and any student set stays. Otherwise a styled set and a new LineData are built. The selected
 * exam is then highlighted on set 0.
 */
private void updateChart( JSONArray labelData ) {//labelData > totalScoreList

    int length = labelData.length();

    int axisMaximum = 0;
    for (int i = 0; i < length; i++) {

        JSONObject itemObj = JsonUtil.getObjectAt( labelData, i );

        int examMaxScore = JsonUtil.getInt( itemObj, "maxScore" );

        if ( examMaxScore > axisMaximum ) {
            axisMaximum = examMaxScore;
        }
    }

    chartEntries = new ArrayList<>();
    for (int j = 0; j < length; j++)
    {

        JSONObject itemObj = JsonUtil.getObjectAt( labelData, j );

        double scoreDouble = JsonUtil.getDouble( itemObj, "totalAvgScore" );
        float scoreFloat = (float) scoreDouble;
        // The value is rounded through a formatted string. It is formatted in Locale.ROOT so the
        // decimal separator is always '.', which parseFloat needs; "72,5" would throw.
        float score = Float.parseFloat( String.format(Locale.ROOT, "%.1f", scoreFloat ) );

        chartEntries.add(new Entry(j, score));
    }

    //그래프 y값 설정
    YAxis leftAxis = scoreChart.getAxis( YAxis.AxisDependency.LEFT  );
    //리미트 라인 사용 및 값 설정
    axisMaximum = axisMaximum + 10;
    leftAxis.setAxisMaximum( axisMaximum );
    leftAxis.setDrawLimitLinesBehindData( true );

    // The grey limit line is fixed at 110 on the left axis, whatever the scores are.
    LimitLine limitLine = new LimitLine( 110f );

    limitLine.setLineColor(Color.parseColor("#c5c5c5"));

    leftAxis.addLimitLine(limitLine);

    // 그래프에 줄 값이 존재하면
    if (scoreChart.getData() != null &&
            scoreChart.getData().getDataSetCount() > 0) {
        scoreDataSet = (LineDataSet) scoreChart.getData().getDataSetByIndex(0);
        scoreDataSet.setValues(chartEntries);
        //현재의 lineData값을 변경해서 데이터 업데이트 후
        scoreChart.getData().notifyDataChanged();
        //그래프 변화가 있었다는 것을 알려주어 갱신해줌
        scoreChart.notifyDataSetChanged();
    } else { //값이 없으면

        //lineDataSet은 각 그래프의 값에 대한 구성요소를 설정
        scoreDataSet = new LineDataSet(chartEntries, "");
        scoreDataSet.enableDashedLine(10f, 5f, 0f);
        scoreDataSet.setColor(DeviceUtils.getColorCompat(getContext2(), R.color.colorBaseTheme));//선 색상 설정
        scoreDataSet.setCircleColor( DeviceUtils.getColorCompat(getContext2(), R.color.graph_default_point) );//원 색상 설정
        scoreDataSet.setCircleHoleRadius(1f);//원 안채우기, 구멍크기 조절
        scoreDataSet.setCircleRadius(3f);//원 크기
        scoreDataSet.setDrawCircleHole( false );
        scoreDataSet.setValueFormatter(new IValueFormatter() {

            DecimalFormat decimalFormat = new DecimalFormat("###.#");

            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return decimalFormat.format(value);
            }
        });

        scoreDataSet.setValueTextSize(9f);//원 값 텍스트 크기
        scoreDataSet.setDrawFilled(false);//원 채우기 설정
        scoreDataSet.setDrawValues(false);//원 텍스트 값 달기
        scoreDataSet.setFormLineWidth(1f);//글씨 크기
        scoreDataSet.setFormSize(15f);//선 두께 설정

        scoreDataSet.setMode( LineDataSet.Mode.LINEAR );
        scoreDataSet.setLineWidth(1f);//채우기 투명도 설정
        scoreDataSet.disableDashedLine();// 주석하면 채우기 없앰

        scoreDataSet.setFillColor( DeviceUtils.getColorCompat(getContext2(), R.color.colorBaseTheme) );

        // The previous data object is emptied before it is replaced, which also drops a student
        // point that was attached to it.
        if (lineData != null) {
            lineData.clearValues();
        }
        lineData = new LineData(scoreDataSet);

        scoreChart.setData(lineData);// 그래프에 값들을 취합한걸 추가
    }

    scoreChart.highlightValue(selectedIndex, 0);
    scoreChart.invalidate();//innerNeedsFetch를 다시 체크하고 차트를 리프레싱한다.
}

/**
 * Fills the date, head count and class average for the exam at the given index. The average is
 * formatted with "###.#", so 72.46 shows as 72.5 and 80.0 as 80. The head count is the number of
 * student rows in examGroupList at the same index, so both lists are read with one index.
 */
private void showExamInfo( int selectPosition ) {

    JSONObject jsonObject = JsonUtil.getObjectAt( totalScoreList, selectPosition );

    String examDT = JsonUtil.getString( jsonObject, "examDT" );

    String totalAvgScore = JsonUtil.getString( jsonObject, "totalAvgScore" );

    DecimalFormat format = new DecimalFormat("###.#");

    String calcAvgPercent = format.format (Double.parseDouble( totalAvgScore ));

    JSONObject gradeObject = JsonUtil.getObjectAt( examGroupList, selectPosition );
    JSONArray detailJsonArray = JsonUtil.getArray( gradeObject, "subList" );

    int testPeopleCount = 0;

    if ( detailJsonArray != null ) {
        testPeopleCount = detailJsonArray.length();
    }

    String mSelectCount = testPeopleCount + "명";

    testDateText.setText( DeviceUtils.fromHtml( "응시 일자 <font color='#f05a89'>" + examDT + "</font>" ) );
    testPeopleText.setText( DeviceUtils.fromHtml( "응시 인원 <font color='#f05a89'>" + mSelectCount + "</font>" ) );
    testAvgText.setText( DeviceUtils.fromHtml( "수강반 평균 <font color='#f05a89'>" + calcAvgPercent + "/100점</font>" ) );
    // The unformatted average is kept as the tag, since addSelectedPoint compares a student's
    // percentage against it.
    testAvgText.setTag( totalAvgScore );
}

/**
 * Rebuilds everything for one class from the current score arrays. It groups the rows by exam and
 * student, labels the class filter, builds the exam picker list (all exams for type 1, only this
 * class's exams otherwise) and selects exam 0. It builds the class picker for type 2, then fills
 * the info, chart and student list and shows the filter and description areas. The exam info and
 * rows always start at index 0, while the chart highlights selectedIndex, which a class pick
 * resets to 0 beforehand.
 */
private void populateClassDetail( int launchTypeCustom, String c_classID ) {

    /*
    0은 잘못된타입
    1은 모든시험
    2는 싱글
    */

    int indexOfId = indexOfClass( c_classID, classGroupList );

    /***********************성적분석 시험 별 리스트********************************/
    examGroupList = groupByExam( 2, studentScoreList );

    // Groups the subject rows per exam and student so that attachDetailLists can hang them under
    // each student row.
    JSONArray childList = groupByExamAndStudent( subjectScoreList );

    JSONArray convertGroup = attachDetailLists( examGroupList, childList );
    detailGroupMap = buildGroupMap( convertGroup );

    Logger.logDebug( "convertMap = " + detailGroupMap );

    /*****************************************************************************/

    JSONObject classObj = JsonUtil.getObjectAt( classList, indexOfId );

    String classNameText = JsonUtil.getString( classObj, "className" );
    String c_classIDText = JsonUtil.getString( classObj, "c_classID" );

    filterText1.setText( classNameText );
    filterButton1.setTag( c_classIDText );

    /*******************examList > examItemList********************************/

    examItemList = new JSONArray();

    int listSize = examList.length();
    for ( int i = 0; i < listSize; i++ ) {

        JSONObject examObj = JsonUtil.getObjectAt( examList, i );
        String classID = JsonUtil.getString( examObj, "c_classID" );

        if ( launchTypeCustom != 1 ) {

            if ( !classID.equals( c_classID ) ) {
                continue;
            }
        }

        // The keys are added to the examList objects themselves, so those shared objects gain
        // ITEM_NAME and ITEM_ID.
        JsonUtil.putValue( examObj, "ITEM_NAME", JsonUtil.getString( examObj, "examName" ) );
        JsonUtil.putValue( examObj, "ITEM_ID", JsonUtil.getString( examObj, "examID" ) );

        examItemList.put( examObj );
    }

    String selectExamId = selectExam( 0 );

    /*******************classList > classItemList********************************/

    if ( launchTypeCustom == 2 ) {

        classItemList = new JSONArray();

        listSize = classList.length();
        for ( int i = 0; i < listSize; i++ ) {

            JSONObject itemObj = JsonUtil.getObjectAt( classList, i );

            JsonUtil.putValue( itemObj, "ITEM_NAME", JsonUtil.getString( itemObj, "className" ) );
            JsonUtil.putValue( itemObj, "ITEM_ID", JsonUtil.getString( itemObj, "c_classID" ) );

            classItemList.put( itemObj );
        }

    }

    showExamInfo( 0 );

    updateChart( totalScoreList );

    loadStudentRows( selectExamId );

    filterLayout.setVisibility( View.VISIBLE );

    descriptLayout.setVisibility( View.VISIBLE );


}

/**
 * 반 또는 시험 선택시 결과 처리
 */

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logIntentWithTag( getLocalClassName(), data );
    Logger.logLongDebug( getLocalClassName(), "requestCode = " + requestCode );

    if ( resultCode == RESULT_OK ) {

        String itemName = data.getStringExtra("ITEM_NAME");
        String itemId = data.getStringExtra("ITEM_ID");

        int itemIndex = data.getIntExtra( "ITEM_POSITION", 0 );

        selectedIndex = itemIndex;

        switch (requestCode) {

            case 1: { //반 선택시

                filterText1.setText( itemName );
                filterButton1.setTag( itemId );

                selectedIndex = 0;

                loadClassData( itemId );

                break;
            }

            case 2: { //시험 선택시

                clearSelectedPoint();

                filterText2.setText( itemName );
                filterButton2.setTag( itemId );

                // Set 0 is the averages; the student point was removed just above.
                scoreChart.highlightValue( selectedIndex, 0 );

                loadStudentRows( itemId );

                break;


            }
        }
    }
}

/**
 * Detaches the student point from the chart data and redraws. Any exception is printed and
 * ignored, and the field keeps its reference to the removed set.
 */
private void clearSelectedPoint() {

    try {

        if (selectedDataSet != null) {

            lineData.removeDataSet(selectedDataSet);
            scoreChart.notifyDataSetChanged();
            scoreChart.invalidate();

            invalidateOptionsMenu();

        }

    } catch (Exception e) {
        e.printStackTrace();
    }
}

}
