/*
 * Shows a month's exam grades in three tabs: by exam date, by class, and by student. The fragment
 * fetches the selected month's exams and groups each of the three returned arrays by date, class
 * or student in groupByKey. buildItems then turns those groups into expandable rows for whichever
 * tab mode names. Tapping a class or student row drills into a date list built by
 * buildFilteredItems and slides it in over the tab; mode then becomes 0, so a further tap opens
 * that exam's detail web page. Choosing a month in the picker activity comes back through
 * onActivityResult and reloads everything, while the search box filters only the class/student
 * adapter.
 */
package com.dranonia.tongpro.activity.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ListLoadListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.ExpandListAdapter2;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.model.ExpandableItem;
import com.dranonia.tongpro.util.AlertAtvCalendar;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.UserPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GradeManageFragment extends Fragment {

    private TextView selectDateButton;
    private Button allTypeButton;
    private Button classTypeButton;
    private Button studentTypeButton;
    private EditText searchEdit;
    private TextView selectTitleView;
    private RelativeLayout contentLayout;
    private RecyclerView dateRecycler;
    /**
     * Shared by the class and student tabs; the date list is drawn over it when drilling in, and
     * it is hidden when that slide ends.
     */
    private RecyclerView otherRecycler;
    private RelativeLayout noDataLayout;
    private TextView noDataText;

    /**
     * Adapter of dateRecycler, replaced whenever the date tab or a drill-down list is built.
     */
    private ExpandListAdapter2 dateAdapter;
    /**
     * Adapter of otherRecycler for whichever of the class or student tab was built last; the
     * search watcher filters only this one and does nothing while it is null.
     */
    private ExpandListAdapter2 otherAdapter;

    /**
     * Current list kind: 0 date list (tab or drill-down), 1 class tab, 2 student tab. Click
     * handling and the rebuild after a month change both branch on it.
     */
    private int mode;

    /**
     * Month shown, in yyyy.MM form; sent with the exam request and extended with .01 in
     * buildFilteredItems to compare against exam months.
     */
    private String selectedDate;

    /**
     * Rows last built for each tab by selectType.
     */
    private List<ExpandableItem> dateItems;
    private List<ExpandableItem> classItems;
    private List<ExpandableItem> studentItems;

    /**
     * Raw arrays from the last successful response, never null once set because missing arrays are
     * replaced by empty ones.
     */
    private JSONArray allExamJson;
    private JSONArray classExamJson;
    private JSONArray studentExamJson;

    /**
     * Output of groupByKey for the date, class and student arrays; null before a response and
     * while a new month is loading, which makes buildItems return no rows.
     */
    private JSONArray allGroups;
    JSONArray classGroups;
    JSONArray studentGroups;



    public GradeManageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frg_grade_manage, container, false);

        // Only view lookups happen here; state and listeners are set in onActivityCreated, after
        // these fields are filled.
        selectDateButton = view.findViewById(R.id.btn_select_dt);
        allTypeButton = view.findViewById(R.id.btn_all_type);
        classTypeButton = view.findViewById(R.id.btn_class_type);
        studentTypeButton = view.findViewById(R.id.btn_student_type);
        searchEdit = view.findViewById(R.id.edt_search_student);
        selectTitleView = view.findViewById(R.id.txt_select_title);
        contentLayout = view.findViewById(R.id.layout_content);
        dateRecycler = view.findViewById(R.id.recyclerview_date_type);
        otherRecycler = view.findViewById(R.id.recyclerview_other_type);
        noDataLayout = view.findViewById(R.id.no_data_view);
        noDataText = view.findViewById(R.id.txt_no_data);







        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // resetViews must run first: it sets selectedDate to the current month, which
        // requestExamData sends, and mode, which the response handler uses to choose the tab to
        // build.
        resetViews();
        bindListeners();
        requestExamData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the screen to its initial state: the current month is shown, the "all" tab is
     * selected, and content stays hidden until that month's data arrives.
     */
    private void resetViews() {
        Context context = getContext();

        contentLayout.setVisibility(View.GONE);
        searchEdit.setVisibility(View.GONE);
        selectTitleView.setVisibility(View.GONE);

        Calendar cal = Calendar.getInstance();
        // Same yyyy.MM pattern as the picker's labels and as buildFilteredItems assumes when it
        // appends .01.
        selectedDate = StringDateUtils.formatCalendar(cal, "yyyy.MM");
        selectDateButton.setText(selectedDate);

        allTypeButton.setSelected(true);
        classTypeButton.setSelected(false);
        studentTypeButton.setSelected(false);

        // 0 matches the all button selected above.
        mode = 0;
    }

    /**
     * Wires the month button to the picker under request code 1000, which onActivityResult
     * handles, the three tab buttons to selectType, and the search box to the class/student
     * adapter.
     */
    private void bindListeners() {
        selectDateButton.setOnClickListener(v -> showMonthPicker(1000, selectedDate));
        allTypeButton.setOnClickListener(v -> selectType(0));
        classTypeButton.setOnClickListener(v -> selectType(1));
        studentTypeButton.setOnClickListener(v -> selectType(2));
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Also fires when selectType clears the text, so it filters the previously built
                // adapter with an empty query before that adapter is replaced.
                if(otherAdapter != null) {
                    // Lower-casing with the default locale; matching itself happens inside the
                    // adapter's filter.
                    String content = searchEdit.getText().toString().toLowerCase(Locale.getDefault());
                    otherAdapter.filter(content);

                    // Zero matches shows the no-data view with a no-results message; otherwise the
                    // tab's usual empty-student message is restored for later empty states.
                    if (otherAdapter.getItemCount() == 0) {
                        contentLayout.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                        noDataText.setText("검색결과가 없습니다.");
                    } else {
                        contentLayout.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                        noDataText.setText("성적이 등록된 학생이\n존재하지 않습니다.");
                    }
                }
            }
        });
    }

    /**
     * Rebuilds and shows the list for tab 0 (dates), 1 (classes) or 2 (students) from the cached
     * groups. Everything tab-specific is hidden and deselected first, so only the chosen tab's
     * views end up visible. Each call creates a new adapter and rebinds its clicks rather than
     * reusing one.
     */
    private void selectType(int selectedType) {
        mode = selectedType;

        dateRecycler.setVisibility(View.GONE);
        otherRecycler.setVisibility(View.GONE);
        searchEdit.setVisibility(View.GONE);
        selectTitleView.setVisibility(View.GONE);

        allTypeButton.setSelected(false);
        classTypeButton.setSelected(false);
        studentTypeButton.setSelected(false);

        // Clearing the query fires the search watcher and drops any filter before the new rows
        // load.
        searchEdit.setText("");
        MiscUtils.hideKeyboardDelayed(searchEdit, getContext());

        switch (selectedType) {
            case 0:
                allTypeButton.setSelected(true);
                // The date tab uses its own recycler; the class and student tabs share
                // otherRecycler and otherAdapter.
                dateRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                dateItems = buildItems(selectedType);
                dateAdapter = new ExpandListAdapter2(getContext(), dateItems);
                dateRecycler.setAdapter(dateAdapter);
                bindAdapterClicks(dateAdapter);
                dateRecycler.setVisibility(View.VISIBLE);

                // The message is set before the empty check so the no-data view, if shown, matches
                // this tab.
                noDataText.setText("성적이 등록된 수강반이\n존재하지 않습니다.");
                // Empty rows return early and leave content hidden; the shared visibility lines at
                // the end are reached only when there are rows.
                if (dateItems.isEmpty()) {
                    contentLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case 1:
                classTypeButton.setSelected(true);
                otherRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                classItems = buildItems(selectedType);
                otherAdapter = new ExpandListAdapter2(getContext(), classItems);
                otherRecycler.setAdapter(otherAdapter);
                bindAdapterClicks(otherAdapter);
                otherRecycler.setVisibility(View.VISIBLE);

                noDataText.setText("성적이 등록된 수강반이\n존재하지 않습니다.");
                if (classItems.isEmpty()) {
                    contentLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case 2:
                // Only the student tab exposes the search box.
                searchEdit.setVisibility(View.VISIBLE);
                studentTypeButton.setSelected(true);
                otherRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                studentItems = buildItems(selectedType);
                otherAdapter = new ExpandListAdapter2(getContext(), studentItems);
                otherRecycler.setAdapter(otherAdapter);
                bindAdapterClicks(otherAdapter);
                otherRecycler.setVisibility(View.VISIBLE);

                noDataText.setText("성적이 등록된 학생이\n존재하지 않습니다.");
                if (studentItems.isEmpty()) {
                    contentLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // Focus goes to the search box only when there are students to filter.
                searchEdit.requestFocus();

                break;
            // Any other value returns with content visibility unchanged.
            default:
                return;
        }

        contentLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }

    /**
     * Handles only request code 1000 from the month picker; other codes, including 1012 from the
     * exam page, are logged and then ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logIntentWithTag(GradeManageFragment.class.getName(), data);
        Activity activity = getActivity();

        // A cancelled picker keeps the current month and data.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch(requestCode) {
            case 1000:
                // The local variable shadows the field; the assignment on the next line is what
                // stores the new month.
                String selectedDate = data.getStringExtra("SELECTED_DATE");
                this.selectedDate = selectedDate;
                selectDateButton.setText(selectedDate);

                // Reloads with the new month; the tab rebuilt is whatever mode holds, which is 0
                // after a drill-down.
                requestExamData();
                break;
        }

    }

    /**
     * Fetches the selected month's exams for the stored user and school, then groups and shows
     * them. u_appNumber and s_schoolID default to -1 when missing from the stored info. Results
     * arrive asynchronously in onResult or onError, which both settle the content and no-data
     * views.
     */
    private void requestExamData() {
        Context context = getContext();
        // The cached groups belong to the month shown; a failed request leaves none.
        allGroups = classGroups = studentGroups = null;
        JSONObject userInfo = UserPreferences.getInstance().getUserInfo(context);
        int u_appNumber = JsonUtil.getIntOrDefault(userInfo, "u_appNumber", -1);

        JSONObject schoolInfo = UserPreferences.getInstance().getSchoolInfo(context);
        int s_schoolID = JsonUtil.getIntOrDefault(schoolInfo, "s_schoolID", -1);

        HttpRequestClient client = ApiRequestFactory.getInstance(context).getClassExamList(u_appNumber, s_schoolID, selectedDate);
        client.showProgress(getActivity());
        client.enqueueForm(new ResponseCallback(context, client) {
            @Override
            protected void onError(retrofit2.Call apiCall, String message) {
                contentLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onResult(retrofit2.Call apiCall, int resultCode, String message, JSONObject object, retrofit2.Response response) {
                // A positive resultCode is treated as success; any other value falls through to
                // the no-data view.
                if (resultCode > 0) {
                    JSONArray allExamJson = JsonUtil.getArray(object, "entityExamAll");
                    JSONArray classExamJson = JsonUtil.getArray(object, "entityExamClass");
                    JSONArray studentExamJson = JsonUtil.getArray(object, "entityExamStudent");

                    // Missing arrays become empty so groupByKey and the length checks below get a
                    // non-null array.
                    if (allExamJson == null) allExamJson = new JSONArray();
                    if (classExamJson == null) classExamJson = new JSONArray();
                    if (studentExamJson == null) studentExamJson = new JSONArray();

                    GradeManageFragment.this.allExamJson = allExamJson;
                    GradeManageFragment.this.classExamJson = classExamJson;
                    GradeManageFragment.this.studentExamJson = studentExamJson;

                    // Each array is grouped by its own key: exam date, class group type, or user
                    // number.
                    GradeManageFragment.this.allGroups = groupByKey(0, GradeManageFragment.this.allExamJson);
                    GradeManageFragment.this.classGroups = groupByKey(1, GradeManageFragment.this.classExamJson);
                    GradeManageFragment.this.studentGroups = groupByKey(2, GradeManageFragment.this.studentExamJson);

                    // Only the all array decides whether anything is shown; when it is empty, the
                    // class and student groups are not shown even if they have entries.
                    if (allExamJson.length() > 0) {
                        contentLayout.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);

                        // Rebuilds the current tab from the new groups.
                        selectType(mode);
                        return;
                    }
                }

                contentLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Groups the items of originArray by one field chosen by type: 0 examDate, 1 classGroupTypeID,
     * otherwise u_userNumber. Each result entry holds groupKey, groupName and a subList of the
     * matching items, in the order each key first appears. For example, items keyed A, B, A yield
     * two entries: A with the first and third items, B with the second. The whole array is scanned
     * once per distinct key.
     */
    private JSONArray groupByKey(int type, JSONArray originArray) {
        // The linked set removes duplicate keys while keeping first-seen order.
        Set<String> groupSet = new LinkedHashSet<>();

        int length = originArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = JsonUtil.getObjectAt(originArray, i);

            String groupKey;
            if (type == 0) { // group by date
                groupKey = JsonUtil.getString(item, "examDate");
            } else if (type == 1) { // group by class
                groupKey = JsonUtil.getString(item, "classGroupTypeID");
            } else { // group by student
                groupKey = JsonUtil.getString(item, "u_userNumber");
            }

            groupSet.add(groupKey);
        }
        Logger.logDebug("groupSet = " + groupSet.toString());

        JSONArray returnArry = new JSONArray();

        Iterator<String> iter = groupSet.iterator();
        for (; iter.hasNext();) {
            JSONObject add_item = new JSONObject();
            JSONArray subList = new JSONArray();
            String key = iter.next();
            JsonUtil.putValue(add_item, "groupKey", key);

            for (int i = 0; i < length; i++) {
                JSONObject item = JsonUtil.getObjectAt(originArray, i);

                String subKey;
                String value;
                // groupName comes from the matching items: the date itself, classGroupTypeName or
                // stName. When several items match, the last one's value is kept.
                if (type == 0) { // group by date
                    subKey = JsonUtil.getString(item, "examDate");
                    value = subKey;
                } else if (type == 1) { // group by class
                    subKey = JsonUtil.getString(item, "classGroupTypeID");
                    value = JsonUtil.getString(item, "classGroupTypeName");
                } else { // group by student
                    subKey = JsonUtil.getString(item, "u_userNumber");
                    value = JsonUtil.getString(item, "stName");
                }

                if (key.equals(subKey)) {
                    JsonUtil.putValue(add_item, "groupName", value);
                    subList.put(item);
                }
            }

            if (StringDateUtils.isEmptyJsonObject(add_item)) continue;
            JsonUtil.putValue(add_item, "subList", subList);
            returnArry.put(add_item);
            Logger.logDebug("returnArry = " + returnArry);
        }
        return returnArry;
    }


    /**
     * Opens the month picker activity with the current month preselected and a list of yyyy.MM
     * labels to choose from; the result returns to onActivityResult under requestCode. The list
     * starts from a calendar moved back seven months and ends at one moved forward five, both then
     * re-set with Calendar.set from the derived year and month strings and day 1.
     */
    private void showMonthPicker(int requestCode, String selectedDate) {
        ArrayList<String> months = new ArrayList<>();

        // Pads months to two digits; Calendar.MONTH is zero-based, so index 2 plus 1 becomes 03.
        DecimalFormat decimalFormat = new DecimalFormat("00");
        Calendar mFromCal = Calendar.getInstance();
        mFromCal.add(Calendar.MONTH, -7);

        String mFromYear = String.valueOf(mFromCal.get(Calendar.YEAR));
        String mFromMonth = String.valueOf(decimalFormat.format(mFromCal.get(Calendar.MONTH) + 1));

        mFromCal.set(Integer.parseInt(mFromYear), Integer.parseInt(mFromMonth), 1);

        Calendar mToCal = Calendar.getInstance();
        mToCal.add(Calendar.MONTH, 5);

        String mToYear = String.valueOf(mToCal.get(Calendar.YEAR));
        String mToMonth = String.valueOf(decimalFormat.format(mToCal.get(Calendar.MONTH) + 1));
        mToCal.set(Integer.parseInt(mToYear), Integer.parseInt(mToMonth), 1);

        // start and end only feed the debug log below.
        String start = mFromYear + mFromMonth + "01";
        String end = mToYear + mToMonth + "01";
        Logger.logDebug("goDateYM_picker 최소 :" + start);
        Logger.logDebug("goDateYM_picker 최대 :" + end);

        String monthLabel;
        // Adds one label per month, stepping the start calendar forward, while compareDates
        // reports 1 or 2 for the end against the current start.
        while (MiscUtils.compareDates(mToCal, mFromCal) == 2 || MiscUtils.compareDates(mToCal, mFromCal) == 1) {
            // Label format matches selectedDate: year, a dot, then the padded month.
            monthLabel = String.valueOf(mFromCal.get(Calendar.YEAR)) + "." + decimalFormat.format(mFromCal.get(Calendar.MONTH) + 1);
            months.add(monthLabel);
            mFromCal.add(Calendar.MONTH, 1);
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), AlertAtvCalendar.class);
        intent.putExtra("BUNDLE_KEY_TITLE", "년월을 선택해 주세요.");
        intent.putExtra("SELECTED_DATE", selectedDate);
        intent.putExtra("DATE_LIST", months);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the adapter rows for a tab from the groups cached by the selected month's request. It
     * returns an empty list while nothing has been loaded, or when the tab has no groups.
     */
    public List<ExpandableItem> buildItems(int type) {
        List<ExpandableItem> items = new ArrayList<>();
        JSONArray groups;

        // Tab 0 reads the date groups, 1 the class groups, and any other value the student groups.
        if (type == 0) {
            groups = allGroups;
        } else if (type == 1) {
            groups = classGroups;
        } else {
            groups = studentGroups;
        }

        if (groups == null) return items;

        int groupLength = groups.length();
        if (groupLength == 0) return items;

        // Student groups become one flat row each (kind 2) named by stName with the user number as
        // id, carrying the whole group so a tap can drill into its subList.
        if (type == 2) { // student type
            for (int i = 0; i < groupLength; i++) {
                JSONObject groupItem = JsonUtil.getObjectAt(groups, i);
                String groupName = JsonUtil.getString(groupItem, "groupName");
                String groupKey = JsonUtil.getString(groupItem, "groupKey");

                items.add(new ExpandableItem(2, groupName, groupKey, groupItem));
            }

            return items;
        }

        // Date and class groups become a header (kind 0) with exam or class rows (kind 1) beneath
        // it.
        for (int i = 0; i < groupLength; i++) {
            JSONObject groupItem = JsonUtil.getObjectAt(groups, i);
            // A missing key falls back to "0", and a missing or empty name falls back to the key.
            String groupKey = JsonUtil.getStringOrDefault(groupItem, "groupKey", "0");
            String groupName = JsonUtil.getStringOrDefault(groupItem, "groupName", "");
            if (StringDateUtils.isEmpty(groupName)) {
                groupName = groupKey;
            }

            JSONArray subList = JsonUtil.getArray(groupItem, "subList");
            int subListLength = subList.length();

            // Only the group at index 0 is laid out open, its children added straight after the
            // header; every later group keeps its children in invisibleChildren on a collapsed
            // header.
            if (i == 0) {
                String id = null, name = null;

                items.add(new ExpandableItem(0, groupName, groupKey));

                for (int j = 0; j < subListLength; j++) {
                    JSONObject item = JsonUtil.getObjectAt(subList, j);
                    // Date groups list exams by examID and examName; class groups list classes by
                    // c_classID and className.
                    if (type == 0) { // all type
                        id = JsonUtil.getString(item, "examID");
                        name = JsonUtil.getString(item, "examName");
                    } else {
                        if (type == 1) { // class type
                            id = JsonUtil.getString(item, "c_classID");
                            name = JsonUtil.getString(item, "className");
                        }
                    }



                    items.add(new ExpandableItem(1, name, id, item));
                }
            } else {
                ExpandableItem parent = new ExpandableItem(0, groupName, groupKey);
                parent.invisibleChildren = new ArrayList<>();

                String id = null, name = null;
                for (int j = 0; j < subListLength; j++) {
                    JSONObject item = JsonUtil.getObjectAt(subList, j);
                    if (type == 0) { // all type
                        id = JsonUtil.getString(item, "examID");
                        name = JsonUtil.getString(item, "examName");
                    } else {
                        if (type == 1) { // class type
                            id = JsonUtil.getString(item, "c_classID");
                            name = JsonUtil.getString(item, "className");
                        }
                    }



                    ExpandableItem child = new ExpandableItem(1, name, id, item);
                    parent.invisibleChildren.add(child);
                }

                items.add(parent);
            }

        }

        return items;
    }

    /**
     * Builds the drill-down date list for a tapped class (type 1) or student (type 2) row. A class
     * is matched by its c_classID against every exam in the date groups. A student's own exams,
     * taken from its group's subList, are regrouped by examDate and matched by u_userNumber.
     * Groups are kept only when they pass the compareDates month check against selectedDate and
     * contain at least one match.
     */
    public List<ExpandableItem> buildFilteredItems(int type, ExpandableItem item) {
        List<ExpandableItem> items = new ArrayList<>();

        // The key defaults to "0" when the tapped row's JSON lacks the field.
        String key = "0";
        JSONArray groups = null;
        if (type == 1) {
            key = JsonUtil.getStringOrDefault(item.getJsonObject(), "c_classID", "0");
            groups = allGroups;
        } else if (type == 2) {
            key = JsonUtil.getStringOrDefault(item.getJsonObject(), "groupKey", "0");
            groups = groupByKey(0, JsonUtil.getArray(item.getJsonObject(), "subList"));
        }

        int groupLength = groups.length();
        for (int i = 0; i < groupLength; i++) {
            JSONObject groupItem = JsonUtil.getObjectAt(groups, i);

            String groupKey = JsonUtil.getStringOrDefault(groupItem, "groupKey", "0");
            String groupName = JsonUtil.getStringOrDefault(groupItem, "groupName", "");
            if (StringDateUtils.isEmpty(groupName)) {
                groupName = groupKey;
            }

            // Both sides are reduced to the first day of their month: selectedDate plus .01, and
            // the first seven characters of the date group key, its yyyy.MM part, plus .01. The
            // key must therefore be at least seven characters long.
            String mToDay = selectedDate + ".01";
            String examDay = groupKey.substring(0, 7) + ".01";

            Calendar mToCal = StringDateUtils.parseCalendar(mToDay, "yyyy.MM.dd");
            Calendar mExamCal = StringDateUtils.parseCalendar(examDay, "yyyy.MM.dd");
            // Only groups for which compareDates returns 1 are added.
            if (MiscUtils.compareDates(mToCal, mExamCal) == 1) {
                JSONArray subList = JsonUtil.getArray(groupItem, "subList");
                int subListLength = subList.length();

                // As in buildItems, the group at index 0 is open with matching rows inline, and
                // later ones are collapsed headers holding their matches in invisibleChildren.
                if (i == 0) {
                    items.add(new ExpandableItem(0, groupName, groupKey));

                    boolean hasData = false;

                    for (int j = 0; j < subListLength; j++) {
                        JSONObject subItem = JsonUtil.getObjectAt(subList, j);

                        // Each row is labelled with examName and identified by c_classID for both
                        // types; only the field compared to key differs.
                        String subItemID = JsonUtil.getString(subItem, "c_classID");
                        String subItemName = JsonUtil.getString(subItem, "examName");

                        String classID = "";
                        if (type == 1) { // class type
                            classID = JsonUtil.getString(subItem, "c_classID");
                        } else if (type == 2) {
                            classID = JsonUtil.getString(subItem, "u_userNumber");
                        }
                        if (classID.equals(key)){
                            items.add(new ExpandableItem(1, subItemName, subItemID, subItem));
                            hasData = true;
                        }
                    }

                    // The header was the first row added, so index 0 removes it when nothing
                    // matched.
                    if (!hasData) items.remove(0);
                } else {
                    ExpandableItem parent = new ExpandableItem(0, groupName, groupKey);
                    parent.invisibleChildren = new ArrayList<>();

                    String id = "";
                    boolean hasData = false;
                    for (int j = 0; j < subListLength; j++) {
                        JSONObject subItem = JsonUtil.getObjectAt(subList, j);

                        String subItemID = JsonUtil.getString(subItem, "c_classID");
                        String subItemName = JsonUtil.getString(subItem, "examName");

                        if (type == 1) { // class type
                            id = JsonUtil.getString(subItem, "c_classID");
                        } else if (type == 2) {
                            id = JsonUtil.getString(subItem, "u_userNumber");
                        }
                        if (id.equals(key)){
                            parent.invisibleChildren.add(new ExpandableItem(1, subItemName, subItemID, subItem));
                            hasData = true;
                        }
                    }

                    // The header is added and then removed again when none of its exams matched.
                    items.add(parent);
                    if (!hasData) items.remove(parent);
                }
            }
        }

        // A lone remaining row is a collapsed header, since an open first group with a match
        // yields at least two rows. Its hidden children are appended and invisibleChildren is
        // cleared so it shows open; for example, one header holding two exams becomes three rows.
        if (items.size() == 1) {
            ExpandableItem onlyParent = items.get(0);
            List<ExpandableItem> invisibleChildren = onlyParent.invisibleChildren;
            if (invisibleChildren != null) {
                for (int i = 0; i < invisibleChildren.size(); i++) {
                    items.add(invisibleChildren.get(i));
                }
                items.get(0).invisibleChildren = null;
            }
        }

        return items;
    }

    /**
     * Routes row taps by mode: on a date list a tap opens the exam's detail page, and on the class
     * or student tab it replaces the date list with that row's filtered dates and slides it in.
     * Each new adapter gets this same listener, so taps inside a drill-down open exam pages.
     */
    private void bindAdapterClicks(ExpandListAdapter2 adapter) {
        adapter.setListener(new ListLoadListener() {

            @Override
            public void onExpandItemOpen(boolean open, int position, ExpandableItem item) {

            }

            @Override
            public void onExpandItemClick(int clickType, int position, ExpandableItem item) {

                // A clickType value of 0 is ignored, so taps that report 0 open nothing.
                if (clickType != 0) {
                    Logger.logDebug("click menu item = " + item.toString());

                    switch (mode) {
                        case 0: // click full list item
                            // The URL is relative and carries the exam id and the writer's user
                            // number from the tapped row's JSON.
                            String examID = JsonUtil.getString(item.getJsonObject(), "examID");
                            String u_userNumber = JsonUtil.getString(item.getJsonObject(), "u_userNumber");
                            String url = String.format("/LiteApp/web/study/exam/examdetailinfo.asp?examID=%s&writeUserNumber=%s", examID, u_userNumber);

                            // The host activity must be a BaseActivity, or this cast throws.
                            BaseActivity activity = (BaseActivity) getActivity();
                            activity.openWebForResult(item.name, url, 1012, false);

                            break;
                        case 1: // click class item
                            searchEdit.setVisibility(View.GONE);
                            selectTitleView.setVisibility(View.VISIBLE);
                            selectTitleView.setText(item.name);

                            // Switching to 0 makes later taps in the drilled-in list open exam
                            // pages, and makes a month change rebuild the date tab.
                            mode = 0;

                            dateRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                            List<ExpandableItem> dateItems = buildFilteredItems(1, item);
                            dateAdapter = new ExpandListAdapter2(getContext(), dateItems);
                            dateRecycler.setAdapter(dateAdapter);
                            bindAdapterClicks(dateAdapter);

                            animateDateList();

                            break;
                        case 2: // click student item
                            // The student tab is the one that can have the keyboard up, so it is
                            // closed before the list changes.
                            MiscUtils.hideKeyboardDelayed(searchEdit, getContext());
                            searchEdit.setVisibility(View.GONE);
                            selectTitleView.setVisibility(View.VISIBLE);
                            selectTitleView.setText(item.name);

                            mode = 0;

                            dateRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                            List<ExpandableItem> studentItems = buildFilteredItems(2, item);
                            dateAdapter = new ExpandListAdapter2(getContext(), studentItems);
                            dateRecycler.setAdapter(dateAdapter);
                            bindAdapterClicks(dateAdapter);

                            animateDateList();

                            break;
                    }
                }
            }

        });
    }

    /**
     * 애니메이션 날짜 추가
     */
    public void animateDateList() {
        // Starts one full view width to the right and slides to its resting place over 200 ms,
        // accelerating.
        TranslateAnimation inAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        inAnimation.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                android.R.anim.accelerate_interpolator));
        inAnimation.setDuration(200);
        inAnimation.setFillEnabled(true);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The date list appears as the slide starts, drawn over the class or student list.
                dateRecycler.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The class/student list is hidden only after the slide ends, so it stays visible
                // beneath during the motion.
                otherRecycler.setVisibility(View.GONE);
            }
        });

        dateRecycler.startAnimation(inAnimation);

    }
}
