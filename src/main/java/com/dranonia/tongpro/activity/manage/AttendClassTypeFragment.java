/*
 * Shows a list of class groups, passed in as JSON, as expandable rows, or a no-data layout when
 * there is nothing to show. onCreate parses the array from the "BUNDLE_KEY_JSON" argument, and
 * onCreateView finds the two views. onActivityCreated then runs after both: it flattens the groups
 * into adapter rows and attaches the click listener. The first group starts expanded with its
 * classes inline, and later groups start collapsed. Tapping a class row opens
 * AtvManageAttendDetail with that class's JSON.
 */
package com.dranonia.tongpro.activity.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ListLoadListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.ExpandListAdapter2;
import com.dranonia.tongpro.model.ExpandableItem;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendClassTypeFragment extends Fragment {

    /**
     * Flat row list handed to the adapter: type 0 rows are group headers and type 1 rows are
     * classes.
     */
    private List<ExpandableItem> items;
    private ExpandListAdapter2 adapter;
    private RecyclerView recyclerView;
    private RelativeLayout noDataLayout;
    /**
     * Each element carries "topGroupName", "topGroupID" and a "classList" array of class objects.
     */
    private JSONArray classTypeArray;

    /**
     * Must run after the adapter is created in onActivityCreated. Only clicks on class rows (type
     * other than 0) open the detail screen; group clicks and expand events are only logged.
     */
    private void setExpandItemListener() {
        adapter.setListener(new ListLoadListener() {
            @Override
            public void onExpandItemOpen(boolean isExpanded, int position, ExpandableItem item) {
                Logger.logDebug("onExpandItemOpenListener = " + isExpanded + " / position = " + position);
                Logger.logDebug("onExpandItemOpenListener mItems = " + item.invisibleChildren);
            }

            @Override
            public void onExpandItemClick(int type, int position, ExpandableItem item) {
                // 클릭한 타입이 0이면 그룹, 그 외에는 하위 항목
                if (type == 0) {
                    Logger.logDebug("onExpandItemClickListener(그룹 클릭) = " + position);
                    Logger.logDebug("onExpandItemClickListener(그룹 클릭) = " + item.invisibleChildren);
                } else {
                    Logger.logDebug("onExpandItemClickListener(하위메뉴 클릭) = " + position);
                    Logger.logDebug("onExpandItemClickListener(하위메뉴 클릭) = " + item.getJsonObject());

                    openClassAttend(item);
                }
            }
        });
    }

    /**
     * Example: groups A with classes a1, a2 and B with b1, b2, b3 give four rows: A, a1, a2, and B
     * holding its three classes in invisibleChildren.
     */
    private List<ExpandableItem> buildClassTypeItems() {
        List<ExpandableItem> items = new ArrayList<>();
        JSONObject jsonObject;
        int size = classTypeArray.length();
        for (int i = 0; i < size; i++) {
            jsonObject = JsonUtil.getObjectAt(classTypeArray, i);

            String topGroupName = JsonUtil.getString(jsonObject, "topGroupName");
            String topGroupId = JsonUtil.getString(jsonObject, "topGroupID");
            JSONArray classListArray = JsonUtil.getArray(jsonObject, "classList");

            // A group without a classList adds no row. If that group is at index 0, no group
            // starts expanded, because the check below tests the array index, not how many groups
            // were added.
            if (classListArray == null) {
                continue;
            }

            int arraySize = classListArray.length();
            JSONObject childJson;

            // The first group is laid out open: each class row follows its header directly in
            // items.
            if (i == 0) {
                items.add(new ExpandableItem(0, topGroupName, topGroupId));

                for (int j = 0; j < arraySize; j++) {
                    childJson = JsonUtil.getObjectAt(classListArray, j);

                    String classId = JsonUtil.getString(childJson, "c_classID");
                    String name = JsonUtil.getString(childJson, "c_className");

                    ExpandableItem child = new ExpandableItem(1, name, classId, childJson);
                    items.add(child);
                }
            } else {
                ExpandableItem collapsedGroup =
                        new ExpandableItem(0, topGroupName, topGroupId);
                // Later groups hold their classes in invisibleChildren rather than in items, so
                // those classes are not rows until the group is opened.
                collapsedGroup.invisibleChildren = new ArrayList<>();
                for (int j = 0; j < arraySize; j++) {
                    childJson = JsonUtil.getObjectAt(classListArray, j);

                    String classId = JsonUtil.getString(childJson, "c_classID");
                    String name = JsonUtil.getString(childJson, "c_className");

                    ExpandableItem child = new ExpandableItem(1, name, classId, childJson);
                    collapsedGroup.invisibleChildren.add(child);
                }

                items.add(collapsedGroup);
            }
        }

        return items;
    }

    /**
     * Reached only for class rows, which were built with their class JSON; that JSON goes to the
     * detail screen as a string under "BUNDLE_KEY_JSON".
     */
    private void openClassAttend(ExpandableItem item) {
        AlertUtil.showEmptyToast(getContext(), item.name + "\n" + item.getJsonObject());
        Intent it = new Intent();
        it.setClass(getContext(), AtvManageAttendDetail.class);
        it.putExtra("BUNDLE_KEY_JSON", item.getJsonObject().toString());
        startActivity(it);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout manager is set before building, so the RecyclerView has one on every path
        // below.
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);

        try {
            items = buildClassTypeItems();
            // On an empty list no adapter is created, so setExpandItemListener is never called.
            if (items == null || items.isEmpty()) {
                MiscUtils.swapVisibility(noDataLayout, recyclerView); //데이터 없음 화면을 표시함

                return;
            }

            MiscUtils.swapVisibility(recyclerView, noDataLayout); //RecyclerView 를 화면에 표시함
            adapter = new ExpandListAdapter2(getContext(), items);
            recyclerView.setAdapter(adapter);
            setExpandItemListener();
        } catch (Exception e) {
            e.printStackTrace();
            MiscUtils.swapVisibility(noDataLayout, recyclerView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, classTypeArray is never assigned here.
        if (getArguments() != null) {
            classTypeArray = JsonUtil.parseArray(getArguments().getString("BUNDLE_KEY_JSON"));
            // An unparsable string becomes an empty array, which builds no rows and so shows the
            // no-data layout.
            if (classTypeArray == null) {
                classTypeArray = new JSONArray();
            }

            Logger.logDebug("FrgAttendClassType jsonArray = " + classTypeArray);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are kept in fields because onActivityCreated, which runs after this, fills
        // them.
        View view = inflater.inflate(R.layout.frg_attend_class_type, container, false);

        noDataLayout = view.findViewById(R.id.nodata_layout);
        recyclerView = view.findViewById(R.id.recyclerview_attend_class);
        return view;
    }
}
