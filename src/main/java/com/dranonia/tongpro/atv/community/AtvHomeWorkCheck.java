/*
 * Lets the user view one class's students for a homework item and mark the selected students as
 * finished, not finished, or reset. Setup reads the title, community ID and starting tallies from
 * the launching intent, fetches the class list, loads the first class's students and shows the
 * counts. Row taps and the select-all button keep a set of selected user numbers, and that set
 * decides whether the action bar is visible. Each action button posts the set with a flag, redraws
 * the list from the response, recounts the statuses and returns the new counts as the activity
 * result. The adapter is created in onInitListeners and the views are bound in onInitContent, so
 * both must run before onLoadData attaches listeners.
 */
package com.dranonia.tongpro.atv.community;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ItemClickListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.HwCheckAdapter;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Home HW 상태변경
 */
public class AtvHomeWorkCheck extends BaseActivity {

    private String title;
    /**
     * Tallies of students whose finishYN is "Y", "N", or anything else. They are seeded from the
     * HW_INFO extra, recomputed from each student list, and sent back in the result intent.
     */
    private int finishYCount = 0, finishNCount = 0, finishNonCount = 0;
    private int communityId;

    private String finishFlag = "";
    /**
     * User numbers of checked rows, in insertion order. Because this is a set, select-all
     * re-adding an ID that is already selected leaves a single entry. Clearing the selection
     * replaces it with a new empty set rather than emptying it in place.
     */
    private LinkedHashSet selectedUserIds;
    /**
     * classList holds the raw class entries, whose indexes match classNames and the dialog
     * position. userList holds the current class's students and starts empty, so select-all before
     * any load adds nothing.
     */
    private JSONArray classList, userList = new JSONArray();
    private ArrayList classNames;

    /**
     * The last formatted tally HTML shown in tvCheckHwInfo.
     */
    private String hwInfoText = "";

    private RelativeLayout btnSelectClass, btnSelectAll, layoutControlView, layoutNoData;
    private TextView tvSelectClassName, tvCheckHwInfo, btnHwFinish, btnHwNoFinish, btnHwReset;
    private RecyclerView recyclerView;

    private HwCheckAdapter adapter;


    @Override
    protected void onInitViews() {

        addCenterView(R.layout.atv_homework_check);
    }

    @Override
    protected void onLoadData() {

        // The class picker opens only when there are at least two classes, which matches the
        // enabled state set in loadClasses.
        btnSelectClass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (classNames.size() > 1) {

                    AlertUtil alert = new AlertUtil();
                    alert.setItemListener(new AlertUtil.ItemListener() {

                        @Override
                        public void onItem(DialogInterface dialog, int position, Object item) {

                            // Switching class drops every selection, so the IDs sent with the new
                            // class ID come only from rows picked after the switch.
                            adapter.setAllSelected(false);
                            btnSelectAll.setSelected(false);

                            selectedUserIds = new LinkedHashSet();
                            JSONObject itemObject = JsonUtil.getObjectAt(classList, position);
                            String className = JsonUtil.getString(itemObject, "c_className");
                            String classID = JsonUtil.getString(itemObject, "c_classID");

                            tvSelectClassName.setText(className);
                            // The tag carries the current class ID, and submitCheckStatus reads it
                            // back.
                            btnSelectClass.setTag(classID);
                            loadStudents(classID);
                        }
                    });

                    alert.showListDialog(getContext(), "반 정보", classNames);
                }
            }
        });

        btnSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The button's own selected state decides between clearing the selection and
                // selecting every row in userList.
                if (view.isSelected()) {

                    adapter.setAllSelected(false);
                    view.setSelected(false);
                    selectedUserIds = new LinkedHashSet();
                }
                else {

                    adapter.setAllSelected(true);
                    view.setSelected(true);
                    for (int i=0; i<userList.length(); i++) {

                        JSONObject itemObject = JsonUtil.getObjectAt(userList, i);
                        // A missing u_userNumber falls back to "0" here, whereas row taps fall
                        // back to "".
                        String userID = JsonUtil.getStringOrDefault(itemObject, "u_userNumber", "0");
                        selectedUserIds.add(userID);
                    }
                }

                updateControlVisibility();
            }
        });

        btnHwFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Logger.logDebug("완료 - " + selectedUserIds);
                finishFlag = "Y";
                submitCheckStatus();
            }
        });

        btnHwNoFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Logger.logDebug("미완료 - " + selectedUserIds);
                finishFlag = "N";
                submitCheckStatus();
            }
        });

        btnHwReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // An empty flag is sent as the reset action.
                finishFlag = "";
                submitCheckStatus();
            }
        });

        adapter.setListener(new ItemClickListener() {

            @Override
            public void onItemClick(View view, int position, JSONObject itemObject) {

                // The isRowSelected value on the item object passed in decides whether this row's
                // ID is added to or removed from the set.
                boolean isSelected = JsonUtil.getBooleanOrDefault(itemObject, "isRowSelected", false);
                String userID = JsonUtil.getStringOrDefault(itemObject, "u_userNumber", "");
                if (isSelected) {

                    selectedUserIds.add(userID);
                }
                else {

                    selectedUserIds.remove(userID);
                }

                updateControlVisibility();
            }
        });
    }

    @Override
    protected void onInitContent() {

        btnSelectClass = findViewById(R.id.btn_select_class);
        tvSelectClassName = findViewById(R.id.txt_select_class_name);
        tvCheckHwInfo = findViewById(R.id.txt_check_hw_info);

        btnSelectAll = findViewById(R.id.btn_select_all);
        layoutControlView = findViewById(R.id.layout_control_view);
        btnHwFinish = findViewById(R.id.btn_hw_finish);
        btnHwNoFinish = findViewById(R.id.btn_hw_nofinish);
        btnHwReset = findViewById(R.id.btn_hw_reset);

        recyclerView = findViewById(R.id.recyclerview);
        layoutNoData = findViewById(R.id.nodata_layout);
    }

    @Override
    protected boolean shouldLoadData() {

        Logger.logIntent(getIntent());

        title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
        int targetTypeID = getIntent().getIntExtra("TARGET_TYPE_ID", -1);
        communityId = getIntent().getIntExtra("COMMUNITY_ID", -1);
        String hwInfo = getIntent().getStringExtra("HW_INFO");

        // HW_INFO holds three counts separated by "/" or ",". For example, "3/2/1" becomes
        // "3,2,1", giving finished 3, not finished 2 and unsubmitted 1.
        if (!StringDateUtils.isEmpty(hwInfo)) {

            if (hwInfo.contains("/")) hwInfo = hwInfo.replaceAll("/", ",");

            String[] list = hwInfo.split(",");
            finishYCount = Integer.parseInt(list[0]);
            finishNCount = Integer.parseInt(list[1]);
            finishNonCount = Integer.parseInt(list[2]);
        }

        return super.shouldLoadData();
    }

    @Override
    protected void onInitListeners() {

        setTitleText(title);
        setupBackButton();

        // The action bar stays hidden until a row is selected. Tag "0" is the class ID that stays
        // in place if no class gets loaded.
        layoutControlView.setVisibility(View.GONE);
        btnSelectClass.setTag("0");
        selectedUserIds = new LinkedHashSet();

        adapter = new HwCheckAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        loadClasses();

        // Shows the counts from the intent until the first student list replaces them.
        hwInfoText = String.format(getString(R.string.txt_hw_check_info), finishYCount, finishNCount, finishNonCount);
        tvCheckHwInfo.setText(DeviceUtils.fromHtml(hwInfoText));
    }

    private void loadClasses() {

        // Class "0" with "1" as the last argument fetches the class list; loadStudents calls the
        // same endpoint with a real class ID and "2".
        final HttpRequestClient request = ApiRequestFactory.getInstance(getContext()).getClassStudentListHw(this.appNumber, this.schoolId, this.communityId, "0", "1");
        request.showProgress(getContext());
        request.enqueueForm(new ResponseCallback(getContext(), request) {

            @Override
            protected void onError(Call call, String msg) {
                // On failure the class name is cleared and the picker disabled.
                tvSelectClassName.setText("");
                btnSelectClass.setEnabled(false);
            }

            @Override
            protected void onResult(Call call, int code, String status, JSONObject response, Response res) {

                classList = JsonUtil.getArray(response, "entity");
                if (classList == null) classList = new JSONArray();

                // Two or more classes enable the picker; zero or one leaves it disabled.
                int count = classList.length();
                /* 반이 둘 이상일 때만 반 선택 가능 */
                if (count != 1 && count != 0) {
                    btnSelectClass.setEnabled(true);
                }
                else {
                    btnSelectClass.setEnabled(false);
                }

                classNames = new ArrayList();

                if (count > 0) {

                    // The first class becomes the default: its name is shown, its ID is stored in
                    // the tag and its students are loaded. For example, classes [A, B] show A,
                    // fetch A's students and enable the picker.
                    String classID = "";
                    for (int i=0; i<count; i++) {

                        JSONObject itemObject = JsonUtil.getObjectAt(classList, i);
                        String className = JsonUtil.getString(itemObject, "c_className");
                        classNames.add(className);

                        if (i == 0) {

                            classID = JsonUtil.getString(itemObject, "c_classID");

                            tvSelectClassName.setText(className);
                            btnSelectClass.setTag(classID);
                        }
                    }

                    loadStudents(classID);
                }
                else {

                    tvSelectClassName.setText("반정보가 없습니다.");
                }
            }
        });
    }

    /**
     * Fetches one class's students, shows the list and recounts finish statuses. It does not clear
     * the selection set; the class-dialog handler does that before calling.
     */
    private void loadStudents(String classID) {

        final HttpRequestClient request = ApiRequestFactory.getInstance(getContext()).getClassStudentListHw(this.appNumber, this.schoolId, this.communityId, classID, "2");
        request.showProgress(getContext());
        request.enqueueForm(new ResponseCallback(getContext(), request) {

            @Override
            protected void onError(Call call, String msg) {

                recyclerView.setVisibility(View.GONE);
                layoutNoData.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onResult(Call call, int code, String status, JSONObject response, Response res) {

                recyclerView.setVisibility(View.VISIBLE);
                layoutNoData.setVisibility(View.GONE);

                // The tally is zeroed first, so a response with code of 0 or less shows 0/0/0
                // instead of the previous class's numbers.
                hwInfoText = String.format(getString(R.string.txt_hw_check_info), 0, 0, 0);
                tvCheckHwInfo.setText(DeviceUtils.fromHtml(hwInfoText));

                if (code > 0) {

                    userList = JsonUtil.getArray(response, "entity");
                    if (userList == null) userList = new JSONArray();

                    int count = userList.length();
                    // With no students the adapter is not updated here, and the list is hidden
                    // behind the no-data layout.
                    if (count > 0) {

                        adapter.setItems(userList);
                        finishYCount = 0;
                        finishNCount = 0;
                        finishNonCount = 0;
                        for (int i=0; i<count; i++) {

                            JSONObject itemObject = JsonUtil.getObjectAt(userList, i);
                            String finishYN = JsonUtil.getString(itemObject, "finishYN");
                            // Any finishYN other than "Y" or "N" counts as unsubmitted. For
                            // example, values Y, N and "" tally 1/1/1.
                            if (finishYN.equals("Y")) {
                                finishYCount += 1;
                            }
                            else if (finishYN.equals("N")) {
                                finishNCount += 1;
                            }
                            else {
                                finishNonCount += 1;
                            }
                        }

                        hwInfoText = String.format(getString(R.string.txt_hw_check_info), finishYCount, finishNCount, finishNonCount);
                        tvCheckHwInfo.setText(DeviceUtils.fromHtml(hwInfoText));
                    }
                    else {

                        recyclerView.setVisibility(View.GONE);
                        layoutNoData.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void submitCheckStatus() {

        // Builds a comma list with a trailing comma. For example, selection {"12","34"} sends
        // "12,34,", and an empty selection sends "".
        String classID = (String) btnSelectClass.getTag();
        StringBuffer sb = new StringBuffer();
        for (Iterator iterator = selectedUserIds.iterator(); iterator.hasNext(); ) {

            sb.append((String) iterator.next() + ",");
        }

        // The response carries the refreshed student list for the same class, which is handled
        // like loadStudents' result.
        final HttpRequestClient request = ApiRequestFactory.getInstance(getContext()).procHomeworkCheck(this.appNumber, this.schoolId, this.communityId, classID, finishFlag, sb.toString());
        request.showProgress(getContext());
        request.enqueueForm(new ResponseCallback(getContext(), request) {

            @Override
            protected void onError(Call call, String msg) {

                // On failure the selection and action bar are cleared, and the list is hidden with
                // zero counts.
                selectedUserIds = new LinkedHashSet();
                layoutControlView.setVisibility(View.GONE);

                recyclerView.setVisibility(View.GONE);
                layoutNoData.setVisibility(View.VISIBLE);

                hwInfoText = String.format(getString(R.string.txt_hw_check_info), 0, 0, 0);
                tvCheckHwInfo.setText(DeviceUtils.fromHtml(hwInfoText));
            }

            @Override
            protected void onResult(Call call, int code, String status, JSONObject response, Response res) {

                // The selection is cleared before the redraw because the rows are rebuilt from the
                // response.
                selectedUserIds = new LinkedHashSet();
                btnSelectAll.setSelected(false);
                layoutControlView.setVisibility(View.GONE);

                hwInfoText = String.format(getString(R.string.txt_hw_check_info), 0, 0, 0);
                tvCheckHwInfo.setText(DeviceUtils.fromHtml(hwInfoText));

                if (code > 0) {

                    userList = JsonUtil.getArray(response, "entity");
                    if (userList == null) userList = new JSONArray();

                    int count = userList.length();
                    if (count > 0) {

                        adapter.setItems(userList);
                        finishYCount = 0;
                        finishNCount = 0;
                        finishNonCount = 0;
                        for (int i=0; i<count; i++) {

                            JSONObject itemObject = JsonUtil.getObjectAt(userList, i);
                            String finishYN = JsonUtil.getString(itemObject, "finishYN");
                            if (finishYN.equals("Y")) {
                                finishYCount += 1;
                            }
                            else if (finishYN.equals("N")) {
                                finishNCount += 1;
                            }
                            else {
                                finishNonCount += 1;
                            }
                        }

                        recyclerView.setVisibility(View.VISIBLE);
                        layoutNoData.setVisibility(View.GONE);

                        hwInfoText = String.format(getString(R.string.txt_hw_check_info), finishYCount, finishNCount, finishNonCount);
                        tvCheckHwInfo.setText(DeviceUtils.fromHtml(hwInfoText));

                        // The caller receives the new tallies only when the response lists at
                        // least one student; otherwise no result is set here.
                        Intent intent = new Intent();
                        intent.putExtra("FINISH_Y", finishYCount);
                        intent.putExtra("FINISH_N", finishNCount);
                        intent.putExtra("FINISH_NON", finishNonCount);

                        setResult(Activity.RESULT_OK, intent);
                    }
                    else {

                        recyclerView.setVisibility(View.GONE);
                        layoutNoData.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Shows the action bar while any ID is selected and hides it when the set is empty. The
     * visibility checks only avoid setting the same state twice.
     */
    private void updateControlVisibility() {

        if (selectedUserIds.size() > 0) {

            if (layoutControlView.getVisibility() == View.GONE) {
                layoutControlView.setVisibility(View.VISIBLE);
            }
        }
        else {

            if (layoutControlView.getVisibility() == View.VISIBLE) {
                layoutControlView.setVisibility(View.GONE);
            }
        }
    }

}
