/*
 * Lets the user pick either whole classes or the students of one class, and returns the picks as a
 * JSON text result. The mode comes from the launching intent. Class groups and classes are fetched
 * from the server, classes are nested under their group, and the result is flattened into header
 * and child rows for an expandable list. In class mode, tapping a class toggles it in the shared
 * selectedItems set; in any other mode it opens that class's student list, which is fetched
 * separately. The adapters are created in onInitListeners, so that method has to run before
 * onLoadData attaches their listeners.
 */
package com.dranonia.tongpro.atv.community;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ItemClickListener;
import com.dranonia.tongpro.ListLoadListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.ExpandListAdapter;
import com.dranonia.tongpro.adapter.UserSelectAdapter;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.model.ExpandableItem;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvSelectClassUser extends BaseActivity {
    private ExpandListAdapter classAdapter;
    private RecyclerView classRecyclerView;
    private LinearLayout selectUserWrap, userTopWrap;
    private TextView selectClassNameText;
    private RelativeLayout noDataLayout, selectAllButton;
    private TextView noDataText;
    private Button selectButton;

    private UserSelectAdapter userAdapter;
    private RecyclerView userRecyclerView;

    private JSONArray groupJsonArray;
    private List<ExpandableItem> classTreeItems;
    /**
     * Holds the class whose students are shown; it is set when a class row is tapped in student
     * mode and sent as the query key by loadClassUsers.
     */
    private String classId = "-1";
    private String className = "";
    /**
     * The rows picked so far, in the order they were picked; the raw set is printed as is into the
     * result, so elements must be JSONObjects.
     */
    private LinkedHashSet selectedItems;
    private JSONArray userArray;
    // 1: classes are selected, 2: students of one class are selected
    private int type = -1;


    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_select_class);
    }

    @Override
    protected void onLoadData() {

        // Child rows are built with type 1 and group headers with type 0 (see buildListItems), so
        // only taps on a class row act here.
        classAdapter.setListener(new ListLoadListener() {
            @Override
            public void onExpandItemClick(int type, int position, ExpandableItem parentRow) {
                JSONObject classRow = parentRow.getJsonObject();

                if (type != 0) {
                    // In class mode the row's own selected flag decides the set: a selected row is
                    // added and an unselected one removed, so the set follows whatever the adapter
                    // shows.
                    if (AtvSelectClassUser.this.type == 1) {
                        if (parentRow.isSelected()) {
                            selectedItems.add(classRow);
                        } else {
                            selectedItems.remove(classRow);
                        }
                    } else {
                        // Any mode other than 1, including -1 when the extra is missing, opens the
                        // student view; the old students are cleared and the top bar hidden until
                        // the new list arrives.
                        classId = JsonUtil.getString(classRow, "c_classID");
                        className = JsonUtil.getString(classRow, "c_className");
                        classRecyclerView.setVisibility(View.GONE);
                        selectUserWrap.setVisibility(View.VISIBLE);
                        userTopWrap.setVisibility(View.GONE);
                        userAdapter.clear();
                        setTitleText("학생 선택");
                        selectClassNameText.setText(className);
                        loadClassUsers();
                    }
                }
            }

            @Override
            public void onExpandItemOpen(boolean open, int position, ExpandableItem parentRow) {

            }
        });


        // Each tap flips the student in or out of the set, then the select-all button is lit only
        // when the set size equals the adapter's row count, e.g. 3 of 3 picked lights it and 2 of
        // 3 does not.
        userAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, JSONObject item) {
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item);

                } else {
                    selectedItems.add(item);
                }

                if (selectedItems.size() == userAdapter.getItemCount()) {
                    selectAllButton.setSelected(true);
                } else {
                    selectAllButton.setSelected(false);
                }
            }
        });

        // Clearing replaces the set with a new one; selecting adds every row of userArray, and
        // because it is a set, students already picked are not added twice.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    userAdapter.setAllSelected(false);
                    selectedItems = new LinkedHashSet();
                } else {
                    v.setSelected(true);
                    userAdapter.setAllSelected(true);
                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject userRow = JsonUtil.getObjectAt(userArray, i);
                        selectedItems.add(userRow);
                    }
                }
            }
        });

        // The set's text form is the result, e.g. two picks give "[{...}, {...}]". An empty set
        // keeps the screen open and shows a toast worded for the current mode.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("선택 결과  = " + String.valueOf(selectedItems));
                if (selectedItems.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("BUNDLE_KEY_JSON", String.valueOf(selectedItems));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    if (AtvSelectClassUser.this.type == 1) {
                        AlertUtil.showLongToast(getContext(), "선택한 반 정보가 없습니다.");
                    } else {
                        AlertUtil.showLongToast(getContext(), "선택한 학생 정보가 없습니다.");
                    }
                }
            }
        });

    }

    @Override
    protected void onInitContent() {
        // Binds every view the other setup steps use, so it has to run before onInitListeners
        // touches them.
        noDataLayout = findViewById(R.id.nodata_layout);
        noDataText = findViewById(R.id.txt_nodata);
        selectButton = findViewById(R.id.btn_select_class_user);
        classRecyclerView = findViewById(R.id.recyclerview_select_class);
        selectUserWrap = findViewById(R.id.layout_select_user_wrap);
        userTopWrap = findViewById(R.id.layout_user_top_wrap);
        selectClassNameText = findViewById(R.id.txt_select_class_name);
        selectAllButton = findViewById(R.id.btn_select_all);
        userRecyclerView = findViewById(R.id.recyclerview_select_user);
    }

    @Override
    protected boolean shouldLoadData() {
        Logger.logIntent(getIntent());
        // Reads the mode before data loading starts; a missing extra leaves -1, which the click
        // handler treats like student mode.
        type = getIntent().getIntExtra("BUNDLE_KEY_TYPE", -1);
        return super.shouldLoadData();
    }

    @Override
    public void onBackPressed() {
        // Back from the student list in mode 2 returns to the class list instead of closing, and
        // drops the picks so students of the old class do not carry into the next one. The select
        // button is hidden again because in mode 2 it only shows once students have loaded.
        if (readTitle().equals("학생 선택") && this.type == 2) {
            ((RelativeLayout) selectButton.getParent()).setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            selectUserWrap.setVisibility(View.GONE);
            classRecyclerView.setVisibility(View.VISIBLE);
            setTitleText("반 선택");
            selectedItems = new LinkedHashSet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onInitListeners() {
        // Starts on the class list alone; the select button stays hidden until a load shows it for
        // the matching mode.
        setTitleText("반 선택");
        setupBackButton();
        selectUserWrap.setVisibility(View.GONE);
        userTopWrap.setVisibility(View.GONE);
        selectedItems = new LinkedHashSet();
        ((RelativeLayout) selectButton.getParent()).setVisibility(View.GONE);

        classRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the mode so it can tell class selection from opening a class.
        classAdapter = new ExpandListAdapter(getContext(), type);
        classRecyclerView.setAdapter(classAdapter);
        // A zero change duration turns off the change animation, so a toggled row redraws at once
        // instead of fading.
        classRecyclerView.getItemAnimator().setChangeDuration(0L);

        userRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        userAdapter = new UserSelectAdapter(getContext());
        userRecyclerView.setAdapter(userAdapter);
        userRecyclerView.getItemAnimator().setChangeDuration(0L);

        selectClassNameText.setText("");

        // Fetches the groups and classes that fill the first screen.
        loadGroupUsers();
    }

    /**
     * Fetches the students of classId. A code of zero or less, an empty list or a network error
     * all show the no-data view with the student message set below.
     */
    private void loadClassUsers() {
        noDataText.setText("학생 정보가 없습니다.");

        HttpRequestClient client = ApiRequestFactory.getInstance(getContext())
                .getClassStudentList(appNumber, schoolId, classId);
        client.showProgress(getContext());
        client.enqueueForm(new ResponseCallback(getContext(), client) {
            @Override
            protected void onResult(Call apiCall, int code, String responseBody, JSONObject json, Response resHeader) {

                // A missing "entity" array is treated as empty, so it falls into the no-data
                // branch rather than failing.
                if (code > 0) {
                    userArray = JsonUtil.getArray(json, "entity");
                    if (userArray == null) {
                        userArray = new JSONArray();
                    }
                    int count = userArray.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            JSONObject item = JsonUtil.getObjectAt(userArray, i);
                            // Each student is tagged with the class it was picked from, so the
                            // result still says which class every student came from.
                            JsonUtil.putValue(item, "c_className", className);
                            JsonUtil.putValue(item, "c_classID", classId);
                        }
                        selectUserWrap.setVisibility(View.VISIBLE);
                        userTopWrap.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                        userAdapter.setRows(userArray);
                        // Only mode 2 reaches this list with a select button; the button is
                        // revealed once there are rows to pick.
                        if (AtvSelectClassUser.this.type == 2) {
                            ((RelativeLayout) selectButton.getParent()).setVisibility(View.VISIBLE);
                        }
                    } else {
                        selectUserWrap.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    selectUserWrap.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onError(Call apiCall, String responseBody) {
                selectUserWrap.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Fetches the teacher's class groups and classes; a code above zero counts as success, and
     * missing arrays are treated as empty.
     */
    private void loadGroupUsers() {
        noDataText.setText("반 정보가 없습니다.");

        HttpRequestClient client = ApiRequestFactory.getInstance(getContext()).getTeacherClassList(appNumber, schoolId, userType);
        client.showProgress(getContext());
        client.enqueueForm(new ResponseCallback(getContext(), client) {
            @Override
            protected void onResult(Call apiCall, int code, String responseBody, JSONObject json, Response resHeader) {
                if (code > 0) {

                    JSONArray groupArray = JsonUtil.getArray(json, "entityClassGroup");
                    JSONArray classArray = JsonUtil.getArray(json, "entityClass");
                    if (groupArray == null) {
                        groupArray = new JSONArray();
                    }
                    if (classArray == null) {
                        classArray = new JSONArray();
                    }
                    // A group with ID "0" is put first, so classes whose group type ID is "0"
                    // appear at the top under the no-group heading.
                    JSONObject noGroup = new JSONObject();
                    JsonUtil.putValue(noGroup, "topGroupID", "0");
                    JsonUtil.putValue(noGroup, "topGroupName", "그룹 미지정");
                    groupArray = JsonUtil.insertObject(groupArray, noGroup, 0);

                    // The tree is built first because buildListItems reads groupJsonArray; if no
                    // group ends up with a class, the no-data view is shown.
                    groupJsonArray = buildGroupTree(groupArray, classArray);
                    classTreeItems = buildListItems();

                    if (classTreeItems.size() > 0) {
                        classRecyclerView.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                        classAdapter.setItems(classTreeItems);
                        // In class mode the select button is shown once the list has rows; in
                        // student mode it waits for a class's students.
                        if (AtvSelectClassUser.this.type == 1) {
                            ((RelativeLayout) selectButton.getParent()).setVisibility(View.VISIBLE);
                        }
                    } else {
                        classRecyclerView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    classRecyclerView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onError(Call apiCall, String responseBody) {
                classRecyclerView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // Puts each group's classes into its "classList"; groups without classes are left out
    private JSONArray buildGroupTree(JSONArray groupArray, JSONArray classArray) {
        // Checks every class against every group, so the work grows with groups times classes. The
        // group objects get their "classList" in place.
        JSONArray list = new JSONArray();
        int groupCount = groupArray.length();
        int classCount = classArray.length();
        for (int i = 0; i < groupCount; i++) {
            JSONObject group = JsonUtil.getObjectAt(groupArray, i);
            String groupId = JsonUtil.getString(group, "topGroupID");

            JSONArray groupClasses = new JSONArray();
            for (int j = 0; j < classCount; j++) {
                JSONObject sub = JsonUtil.getObjectAt(classArray, j);
                String classTypeId = JsonUtil.getString(sub, "cd_classGroupTypeID");
                // A class joins the group whose ID equals its group type ID. Example: groups "0"
                // and "5", classes typed "5" and "7" give one group "5" with one class; class "7"
                // and group "0" are left out.
                if (classTypeId.equals(groupId)) {
                    groupClasses.put(sub);
                }
            }

            JsonUtil.putValue(group, "classList", groupClasses);

            if (groupClasses.length() != 0) {
                list.put(group);
            }
        }
        return list;
    }

    /**
     * Turns each group into a type 0 header whose type 1 class rows start in invisibleChildren,
     * ready for the adapter to expand.
     */
    private List<ExpandableItem> buildListItems() {
        List<ExpandableItem> items = new ArrayList();
        int groupCount = groupJsonArray.length();
        for (int i = 0; i < groupCount; i++) {
            JSONObject group = JsonUtil.getObjectAt(groupJsonArray, i);
            String topGroupName = JsonUtil.getString(group, "topGroupName");
            String topGroupID = JsonUtil.getString(group, "topGroupID");

            JSONArray classArray = JsonUtil.getArray(group, "classList");
            if (classArray == null) continue;

            int classCount = classArray.length();
            ExpandableItem header = new ExpandableItem(0, topGroupName, topGroupID);
            header.invisibleChildren = new ArrayList<>();
            for (int j = 0; j < classCount; j++) {
                JSONObject classData = JsonUtil.getObjectAt(classArray, j);
                String classId = JsonUtil.getString(classData, "c_classID");
                String className = JsonUtil.getString(classData, "c_className");
                // Each child keeps its full class JSON, which the click handler reads back through
                // getJsonObject to get the class ID and name.
                header.invisibleChildren.add(new ExpandableItem(1, className, classId, classData));
            }
            items.add(header);
        }
        return items;
    }


}
