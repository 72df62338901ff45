/*
 * Shows community posts from the server page by page, with pull-to-refresh, an open-type selector
 * and, depending on the chosen type, either a group and class filter or a student-name search.
 * Every request goes through loadList, which reads the shared cursor last_cmt_communityID and the
 * searchKeyword field; its callback updates totalCount, the cursor and the adapter. Filter
 * changes, swipe refreshes and OK results from launched screens reset the cursor and count to zero
 * and do a replace load, while the EndlessScrollListener does append loads. Group and class
 * choices come from loadGroups, which runs only when the open type with id 1 is picked. onLoadData
 * attaches listeners to the adapter and scroll listener built in onInitListeners, so it relies on
 * that hook having run first.
 */
package com.dranonia.tongpro.atv.community;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.dranonia.tongpro.ItemClickListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.AlrimListAdapter;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.DrawerActivity;
import com.dranonia.tongpro.calendar.TimedItemAnimator;
import com.dranonia.tongpro.util.AlertDialogManager;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.EndlessScrollListener;
import com.dranonia.tongpro.util.JsonUtil;
import com.google.android.material.appbar.AppBarLayout;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvList extends DrawerActivity {

    private String TAG = "AtvList";

    private AppBarLayout mAppBar;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView mRecyclerView;

    /**
     * title and openType are read from the launching intent in shouldLoadData; openType is sent
     * unchanged with every list request, passed to the adapter, and decides which open-type labels
     * are offered.
     */
    private String title;
    private int openType;

    // header layout
    private RelativeLayout openTypeButton;
    private TextView openTypeText;
    private LinearLayout filterLayout;
    private RelativeLayout classFilterButton;
    private RelativeLayout groupFilterButton;
    private TextView classFilterText;
    private TextView groupFilterText;
    private LinearLayout searchLayout;
    private EditText searchEdit;

    // list
    private AlrimListAdapter mListAdapter;
    /**
     * Labels for the open-type dialog; the position picked there is what setOpenType turns into
     * selectedOpenTypeId.
     */
    private ArrayList<String> openTypeNames;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Raw group and class arrays from loadGroups, with the two placeholder groups inserted into
     * topGroups.
     */
    private JSONArray topGroups;
    private JSONArray allClasses;
    private ArrayList<String> groupNames;

    /**
     * groupList and groupNames share indices, as do classList and classNames, so a dialog position
     * selects the same entry in both.
     */
    private JSONArray groupList;
    private JSONArray classList;
    private ArrayList<String> classNames;

    /**
     * A value of -1 (or "-1" for the group, whose id is read as a string) means the filter is off.
     */
    private int selectedOpenTypeId = -1;
    private String selectedGroupId = "-1";
    private int selectedClassId = -1;

    // 상태 변수
    private int totalCount = 0; // 전체 카운터
    /**
     * totalCount is taken from the first row of each response; the cursor is the cmt_communityID
     * of the last row of the latest page, and 0 asks for the first page.
     */
    private int last_cmt_communityID = 0; // 서버에서 리스트를 가져올때 기준값
    private EndlessScrollListener scrollListener;

    /**
     * Sent with every list request, so a search stays in effect for later loads until setOpenType
     * clears it.
     */
    private String searchKeyword = "";

    private RelativeLayout noDataLayout;
    private TextView noDataText;

    // 이미지 로더
    private RequestManager imageLoader;

    /**
     * Records the mode of the latest loadList call so that a retry after an error repeats the same
     * mode.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onInitViews() {
        // The atv_list layout supplies the views that onInitContent looks up.
        addCenterView(R.layout.atv_list);

    }

    @Override
    protected void onLoadData() {


        // Pull-to-refresh is enabled only while the app bar is fully expanded (offset 0), so a
        // downward swipe on a collapsed bar does not start a reload.
        mAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                Logger.logDebug("verticalOffset = "+verticalOffset);
                if (verticalOffset == 0)
                    swipeLayout.setEnabled(true);
                else
                    swipeLayout.setEnabled(false);

            }
        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once because reloadList shows its own progress
                // indicator.
                swipeLayout.setRefreshing(false);
                reloadList();
            }
        });
        // scrollListener is created in onInitListeners; without it, null would be attached and
        // appends would never start.
        mRecyclerView.addOnScrollListener(this.scrollListener);

        // 오픈타입 선택 리스너 설정
        openTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil alert = new AlertUtil();
                alert.setItemListener(new AlertUtil.ItemListener() {
                    @Override
                    public void onItem(DialogInterface dlg, int which, Object val) {
                        // setOpenType resets the group, class and search before the new load, so
                        // no stale filter carries over.
                        AtvList.this.setOpenType(which);
                        openTypeText.setText(openTypeNames.get(which));

                        last_cmt_communityID = 0;
                        totalCount = 0;
                        // Id 1 is the type that shows the group and class filter, so groups are
                        // fetched first and loadGroups does the list load when it finishes; other
                        // types load at once with no group or class filter.
                        if (selectedOpenTypeId == 1) {
                            loadGroups();
                        } else {
                            AtvList.this.loadList(false, true, selectedOpenTypeId, "-1", -1);
                        }
                    }
                });
                alert.showListDialog(getContext2(), "오픈타입", openTypeNames);
            }
        });

        // 그룹 선택 리스너 설정
        groupFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // groupNames stays null until loadGroups has succeeded once.
                if (groupNames == null) {
                    new AlertUtil().showConfirm(AtvList.this.getContext2(), "그룹 정보가 없습니다.");
                    return;
                }
                AlertUtil listAlert = new AlertUtil();
                listAlert.setItemListener(new AlertUtil.ItemListener() {
                    @Override
                    public void onItem(DialogInterface dlg, int which, Object val) {
                        groupFilterText.setText(groupNames.get(which));

                        JSONObject topGroupObject = JsonUtil.getObjectAt(groupList, which);
                        selectedGroupId = JsonUtil.getStringOrDefault(topGroupObject, "topGroupID", "-1");
                        // Only the "전체 그룹" entry has id "-1", so the class filter stays disabled
                        // for it; the "그룹 미지정" entry (id "0") enables it.
                        if (selectedGroupId.equals("-1")) {
                            classFilterButton.setEnabled(false);
                        } else {
                            classFilterButton.setEnabled(true);
                        }

                        // classList is swapped for the picked group's classes; index 0 is the
                        // all-classes placeholder from buildGroupList, so the i == 0 step resets
                        // the class label to it.
                        classList = JsonUtil.getArray(topGroupObject, "classList");

                        classNames = new ArrayList<String>();
                        int cnt = classList.length();
                        for (int i = 0; i < cnt; i++) {
                            JSONObject classObject = JsonUtil.getObjectAt(classList, i);
                            String className = JsonUtil.getString(classObject, "c_className");
                            classNames.add(className);
                            if (i == 0)
                                classFilterText.setText(className);
                        }

                        last_cmt_communityID = 0;
                        selectedClassId = -1; // 그룹이 바뀌면 전체 수강반으로 초기화
                        totalCount = 0;
                        // The group is passed explicitly and the class as -1, matching the fields
                        // just reset.
                        AtvList.this.loadList(false, true, selectedOpenTypeId, selectedGroupId, -1);
                        AlertUtil.showShortToast(AtvList.this.getContext2(), "선택한 그룹 = " + groupNames.get(which));
                    }
                });
                listAlert.showListDialog(getContext2(), "그룹", groupNames);
            }
        });


        // 과정 선택 리스너 설정
        classFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertUtil alert = new AlertUtil();
                alert.setItemListener(new AlertUtil.ItemListener() {

                    @Override
                    public void onItem(DialogInterface dlg, int which, Object val) {
                        AlertUtil.showShortToast(AtvList.this.getContext2(), "선택한 반 = " + classNames.get(which));
                        classFilterText.setText(classNames.get(which));

                        // Picking position 0 yields the placeholder's id -1, meaning all classes
                        // of the selected group.
                        JSONObject classObject = JsonUtil.getObjectAt(classList, which);

                        selectedClassId = JsonUtil.getIntOrDefault(classObject, "c_classID", -1);

                        last_cmt_communityID = 0;
                        totalCount = 0;
                        AtvList.this.loadList(false, true, selectedOpenTypeId, selectedGroupId, selectedClassId);
                    }

                });
                alert.showListDialog(getContext2(), "수강반", classNames);
            }
        });

        // 학생 이름 입력후 엔터 이벤트 처리
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 3 is EditorInfo.IME_ACTION_SEARCH. The keyword stays in effect for later loads
                // until setOpenType clears it with the field.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The current group and class stay applied; only the keyword and cursor
                    // change.
                    searchKeyword = searchEdit.getText().toString();

                    last_cmt_communityID = 0;
                    totalCount = 0;
                    AtvList.this.loadList(false, true, selectedOpenTypeId, selectedGroupId, selectedClassId);
                    return true;
                }
                return false;
            }
        });

        // Row taps open the detail screen; the homework button opens AtvHomeWorkCheck with request
        // code 1005, whose RESULT_OK makes onActivityResult reload the list.
        mListAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position, JSONObject val) {
                if (v.getId() == R.id.row_layout) {
                    AtvList.this.openDetail(openType, val);
                } else if (v.getId() == R.id.btn_hw_check) {
                    Intent i = new Intent();
                    i.setClass(getContext2(), AtvHomeWorkCheck.class);

                    i.putExtra("BUNDLE_KEY_TITLE", "과제 검사");
                    i.putExtra("TARGET_TYPE_ID", JsonUtil.getInt(val, "cmt_targetTypeID"));
                    i.putExtra("COMMUNITY_ID", JsonUtil.getInt(val, "cmt_communityID"));
                    i.putExtra("HW_INFO", JsonUtil.getString(val, "hwInfo"));

                    AtvList.this.startActivityForResult(i, 1005);
                }
            }
        });

    }

    @Override
    protected void onInitContent() {
        // header
        mRecyclerView = findViewById(R.id.recyclerview);
        swipeLayout = findViewById(R.id.swipe_layout);
        mAppBar = findViewById(R.id.app_bar);
        openTypeButton = findViewById(R.id.btn_open_type);
        openTypeText = findViewById(R.id.txt_open_type);
        filterLayout = findViewById(R.id.layout_filter);
        groupFilterButton = findViewById(R.id.btn_filter_group);
        classFilterButton = findViewById(R.id.btn_filter_class);
        groupFilterText = findViewById(R.id.txt_filter_group);
        classFilterText = findViewById(R.id.txt_filter_class);
        searchLayout = findViewById(R.id.layout_search);
        searchEdit = findViewById(R.id.edt_search_student);

        noDataLayout = findViewById(R.id.nodata_layout);
        noDataText = findViewById(R.id.txt_nodata);
    }

    @Override
    protected boolean shouldLoadData() {
        title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
        openType = getIntent().getIntExtra("BUNDLE_KEY_TYPE", -1);
        // openType defaults to -1 when the extra is missing, so the screen loads data only for a
        // positive type.
        return (openType > 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logIntent(data);
        Logger.logErrorDetail(this.TAG, "requestCode : " + requestCode);
        Logger.logErrorDetail(this.TAG, "resultCode : " + resultCode);
        boolean okResult = false;
        // Codes 1005, 1006 and 1008 reload on RESULT_OK; any other code, or a cancelled result,
        // leaves the list as it is.
        switch (requestCode) {
            case 1006:
            case 1005:
                okResult = (resultCode == RESULT_OK);
                break;

            case 1008:
                okResult = (resultCode == RESULT_OK);
                break;
        }

        if (okResult) {
            reloadList();
        }

    }

    /**
     * For each group, collects the classes whose cd_classGroupTypeID string equals its topGroupID,
     * prepends the all-classes entry (id -1) and stores the result as the group's classList.
     * Example: a class with cd_classGroupTypeID "0" lands under "그룹 미지정", while "전체 그룹" ("-1")
     * usually matches nothing and holds only the placeholder. Every class is scanned once per
     * group.
     */
    private JSONArray buildGroupList(JSONArray list, JSONArray classes) {
        JSONArray filterListResult = new JSONArray();
        JSONObject object;
        int cnt = list.length();
        int classesCount = classes.length();
        for (int i = 0; i < cnt; i++) {
            object = JsonUtil.getObjectAt(list, i);
            String topGroupId = JsonUtil.getString(object, "topGroupID");
            JSONArray classArray = new JSONArray();
            for (int j = 0; j < classesCount; j++) {
                JSONObject classObject = JsonUtil.getObjectAt(classes, j);
                String cdClassGroupTypeId = JsonUtil.getString(classObject, "cd_classGroupTypeID");
                if (cdClassGroupTypeId.equals(topGroupId)) {
                    classArray.put(classObject);
                }
            }
            JSONObject allClassObject = new JSONObject();
            JsonUtil.putValue(allClassObject, "c_classID", -1);
            JsonUtil.putValue(allClassObject, "c_className", "전체 수강반");
            JSONArray finalClassList = JsonUtil.insertObject(classArray, allClassObject, 0);

            // The group objects from list are modified in place, so topGroups entries also gain
            // classList.
            JsonUtil.putValue(object, "classList", finalClassList);
            if (finalClassList.length() != 0) {
                filterListResult.put(object);
            }
        }
        return filterListResult;
    }

    /**
     * isAppending adds rows after the current ones, otherwise the adapter contents are replaced;
     * the cursor and keyword come from fields, so callers reset last_cmt_communityID before a
     * replace load.
     */
    private void loadList(boolean isAppending, boolean needShowProgress, int openTypeId, String groupId,
                          int classId) {
        isLoadingMore = isAppending;
        HttpRequestClient request = ApiRequestFactory.getInstance(getContext2())
                .getCommunityList(appNumber, schoolId, openType, openTypeId,
                        groupId, classId, last_cmt_communityID, searchKeyword);

        if (needShowProgress) {
            request.showProgress(getContext2());
        }

        request.enqueue(new ResponseCallback(getContext2(), request) {
            @Override
            protected void onResult(Call apiCall, int resultCode, String message, JSONObject resultObject,
                                     Response response) {

                // A positive resultCode means success; a missing entity array is treated as an
                // empty page.
                if (resultCode > 0) {
                    JSONArray resultList = JsonUtil.getArray(resultObject, "entity");
                    if (resultList == null) {
                        resultList = new JSONArray();
                    }

                    JSONObject model;
                    int cnt = resultList.length();
                    // isShowTab is true only on the first row of each distinct cmt_registDT within
                    // this response, e.g. dates A, A, B give true, false, true. The set is rebuilt
                    // per response, so an appended page starting on the previous page's last date
                    // marks it true again.
                    Set<String> dateCompare = new HashSet<String>();
                    String strRegistDT;
                    for (int i = 0; i < cnt; i++) {

                        model = JsonUtil.getObjectAt(resultList, i);
                        strRegistDT = JsonUtil.getStringOrDefault(model, "cmt_registDT", "");
                        JsonUtil.putValue(model, "isShowTab", Boolean.valueOf(!dateCompare.contains(strRegistDT)));

                        if (!dateCompare.contains(strRegistDT))
                            dateCompare.add(strRegistDT);

                        if ((i == 0)) {
                            totalCount = JsonUtil.getIntOrDefault(model, "totalCount", 0);
                        }
                        // For pagnation
                        if (i + 1 == cnt) {
                            last_cmt_communityID = JsonUtil.getIntOrDefault(model, "cmt_communityID", 0);
                        }
                        // For Append mode
                        if (isAppending) {
                            mListAdapter.addItem(model);
                        }
                    }
                    // For Replace mode
                    if (!isAppending && cnt > 0) {
                        mListAdapter.setItems(resultList);
                    }
                    int visibleTotalCnt = mListAdapter.getItemCount();
                    Logger.logDebug("LIST visibleTotalCnt = " + visibleTotalCnt + " / mListTotalCnt = " + totalCount);

                    if (isAppending) {
                        mListAdapter.notifyItemRangeChanged(visibleTotalCnt - cnt - 1, visibleTotalCnt);
                        // More rows remain, so the end-of-data flag is cleared and the return
                        // skips setting it again. Example: totalCount 45 with pages of 20 clears
                        // it at 20 and 40 and sets it at 45.
                        if (visibleTotalCnt < totalCount) {
                            mListAdapter.setLastDataReached(false);
                            return;
                        }
                    } else {
                        if (cnt > 0) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // A failed result hides the list and shows the no-data view even if rows were
                    // shown before.
                    mRecyclerView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                // Reached on every path except an append that still has rows left.
                mListAdapter.setLastDataReached(true);
            }

            @Override
            protected void onError(Call call, String errorMessage) {
                // Errors whose message contains "Canceled" only mark the end of data and show no
                // dialog.
                mListAdapter.setLastDataReached(true);
                if (!errorMessage.contains("Canceled")) {
                    AlertDialogManager dialogManager = AlertDialogManager.getInstance();
                    dialogManager.setCallback(new AlertUtil.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // 1이면 재시도, -1이면 뒤로 가기
                            switch (which) {
                                case 1:
                                    // The retry uses the current selected filters and
                                    // isLoadingMore rather than the arguments of the failed call.
                                    AtvList.this.loadList(isLoadingMore, true, selectedOpenTypeId, selectedGroupId,
                                            selectedClassId);
                                    break;
                                case -1:
                                    AtvList.this.onBackPressed();
                                    break;
                            }
                        }
                    });
                    dialogManager.showConfirmAlert(AtvList.this.getContext2());
                }
            }
        });
    }

    /**
     * Clears the scroll listener's paging state with the cursor and count, then replaces the list
     * using the current filters; used by swipe refresh and by OK activity results.
     */
    private void reloadList() {
        this.scrollListener.resetState();
        this.last_cmt_communityID = 0;
        totalCount = 0;
        loadList(false, true, selectedOpenTypeId, selectedGroupId, selectedClassId);
    }

    /**
     * Fetches the teacher's groups and classes with a form request; on success it builds the group
     * dialog data and then loads the list unfiltered by group and class.
     */
    private void loadGroups() {
        HttpRequestClient request = ApiRequestFactory.getInstance(getContext2())
                .getTeacherClassList(appNumber, schoolId, userType);

        request.showProgress(getContext2());
        request.enqueueForm(new ResponseCallback(getContext2(), request) {
            @Override
            protected void onResult(Call apiCall, int resultCode, String message, JSONObject resultObject,
                                     Response response) {
                if (resultCode > 0) {
                    JSONArray classGroup = JsonUtil.getArray(resultObject, "entityClassGroup");
                    JSONArray classList = JsonUtil.getArray(resultObject, "entityClass");
                    if (classGroup == null) {
                        classGroup = new JSONArray();
                    }
                    if (classList == null) {
                        classList = new JSONArray();
                    }
                    topGroups = classGroup;
                    allClasses = classList;

                    // Insert 전체
                    JSONObject allGroup = new JSONObject();
                    JsonUtil.putValue(allGroup, "topGroupID", "-1");
                    JsonUtil.putValue(allGroup, "topGroupName", "전체 그룹");
                    topGroups = JsonUtil.insertObject(topGroups, allGroup, 0);

                    // Insert 미지정
                    JSONObject noneGroup = new JSONObject();
                    JsonUtil.putValue(noneGroup, "topGroupID", "0");
                    JsonUtil.putValue(noneGroup, "topGroupName", "그룹 미지정");
                    topGroups = JsonUtil.insertObject(topGroups, noneGroup, 1);

                    // groupNames is filled in groupList's order so dialog positions map back to
                    // groupList.
                    groupList = buildGroupList(topGroups, allClasses);
                    int cnt = groupList.length();
                    groupNames = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        JSONObject object = JsonUtil.getObjectAt(groupList, i);
                        String topGroupName = JsonUtil.getString(object, "topGroupName");
                        groupNames.add(topGroupName);
                    }
                    // When resultCode is not positive, neither the group data nor the list is
                    // reloaded.
                    AtvList.this.loadList(false, true, selectedOpenTypeId, "-1", -1);
                }
            }

            @Override
            protected void onError(Call call, String errorMessage) {
                if (!errorMessage.contains("Canceled")) {
                    AlertDialogManager dialogManager = AlertDialogManager.getInstance();
                    dialogManager.setCallback(new AlertUtil.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // 1이면 재시도, -1이면 뒤로 가기
                            switch (which) {
                                case 1:
                                    // Retry repeats only the group fetch; the list load follows
                                    // from its success.
                                    AtvList.this.loadGroups();
                                    break;
                                case -1:
                                    AtvList.this.onBackPressed();
                                    break;
                            }
                        }
                    });
                    dialogManager.showConfirmAlert(AtvList.this.getContext2());
                }
            }
        });
    }

    private void setOpenType(int typeIdx) {
        // The class filter stays disabled until a group other than "-1" is picked.
        classFilterButton.setEnabled(false);
        groupFilterText.setText("전체 그룹");
        selectedGroupId = "-1";
        classFilterText.setText("전체 수강반");
        selectedClassId = -1;
        // Clears the keyword field and the search text in one step.
        searchEdit.setText(searchKeyword = "");

        // 목록 위치를 오픈타입 ID로 변환 (모든 = -1)
        int type = openType;
        // Types other than 41 list "모든" and "전체" first: positions 0, 1, 2, 3 become ids -1, 0, 1,
        // 2. Type 41 has no "전체" entry: positions 0, 1, 2 become -1, 1, 2.
        if (type != 41) {
            typeIdx--;
        }
        if (type == 41 && typeIdx == 0) {
            typeIdx = -1;
        }
        selectedOpenTypeId = typeIdx;
        Logger.logDebug("mSelectOpenTypeID = " + selectedOpenTypeId);

        // Id 1 shows the group and class filter, id 2 the student search, and ids -1 and 0
        // neither.
        switch (typeIdx) {
            case -1:
            case 0:
                filterLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                break;
            case 1:
                filterLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                break;
            case 2:
                filterLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onInitListeners() {

        // Sets up the header, the open-type labels, the adapter and paging, and starts the first
        // load.
        this.setTitleText(title);
        this.enableBackToHome();

        this.setFloatingButton(R.drawable.s_btn_write, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The write screen is opened for the same board type as the list.
                openWrite(openType);
            }
        });

        // Position 0 is the "모든" entry, giving id -1 and hiding both filter rows.
        setOpenType(0);

        // Both views stay hidden until the first response decides which one to show.
        noDataLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        this.openTypeNames = new ArrayList<String>();
        // Types 1 and 4 offer four labels and type 41 three, matching the position-to-id mapping
        // in setOpenType; any other type leaves the list empty.
        switch (this.openType) {
            case 1:

                openTypeNames.add("모든 " + title);
                openTypeNames.add("전체 " + title);
                openTypeNames.add("수강반별 " + title);
                openTypeNames.add("학생별 " + title);

                openTypeText.setText("모든 " + title);
                noDataText.setText("기간 내 등록된 " + title + "이 없습니다.");
                break;
            case 4:

                openTypeNames.add("모든 " + title);
                openTypeNames.add("전체 " + title);
                openTypeNames.add("수강반별 " + title);
                openTypeNames.add("학생별 " + title);
                openTypeText.setText("모든 " + title);
                noDataText.setText("기간 내 등록된 " + title + "이 없습니다.");
                break;
            case 41:

                openTypeNames.add("모든 " + title);
                openTypeNames.add("수강반별 " + title);
                openTypeNames.add("학생별 " + title);
                openTypeText.setText("모든 " + title);
                noDataText.setText("기간 내 등록된 " + title + "가 없습니다.");
        }

        this.imageLoader = Glide.with(this.getContext2());

        this.mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mListAdapter = new AlrimListAdapter(getContext2(), openType, imageLoader, mRecyclerView);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setItemAnimator(new TimedItemAnimator(this.getContext2()));
        // Appends happen without a progress indicator and only while the adapter holds fewer rows
        // than the last reported totalCount.
        this.scrollListener = new EndlessScrollListener((LinearLayoutManager) this.mLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                int visibleTotalCnt = mListAdapter.getItemCount();
                if (visibleTotalCnt < totalCount) {
                    AtvList.this.loadList(true, false, selectedOpenTypeId, selectedGroupId, selectedClassId);
                }

            }
        };
        swipeLayout.setColorSchemeResources(R.color.colorBaseTheme);

        // The first replace load uses the same no-filter values that setOpenType(0) just stored,
        // with the cursor still at 0.
        this.loadList(false, true, -1, "-1", -1);
    }
}
