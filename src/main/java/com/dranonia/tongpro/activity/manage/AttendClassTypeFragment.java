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
import com.dranonia.tongpro.util.AppLog;
import com.dranonia.tongpro.util.JsonHelper;
import com.dranonia.tongpro.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendClassTypeFragment extends Fragment {

    private List<ExpandableItem> items;
    private ExpandListAdapter2 adapter;
    private RecyclerView recyclerView;
    private RelativeLayout noDataLayout;
    private JSONArray classTypeArray;

    private void setExpandItemListener() {
        adapter.setListener(new ListLoadListener() {
            @Override
            public void onListLoaded(boolean isExpanded, int position, ExpandableItem item) {
                AppLog.logDebug("onExpandItemOpenListener = " + isExpanded + " / position = " + position);
                AppLog.logDebug("onExpandItemOpenListener mItems = " + item.invisibleChildren);
            }

            @Override
            public void onListUpdated(int type, int position, ExpandableItem item) {
                // 클릭한 타입이 0이면 그룹, 그 외에는 하위 항목
                if (type == 0) {
                    AppLog.logDebug("onExpandItemClickListener(그룹 클릭) = " + position);
                    AppLog.logDebug("onExpandItemClickListener(그룹 클릭) = " + item.invisibleChildren);
                } else {
                    AppLog.logDebug("onExpandItemClickListener(하위메뉴 클릭) = " + position);
                    AppLog.logDebug("onExpandItemClickListener(하위메뉴 클릭) = " + item.getJsonObject());

                    openClassAttend(item);
                }
            }
        });
    }

    /**
     * Turns the group list into flat adapter rows: the first group is added expanded, with its
     * classes as visible rows after it, while every other group holds its classes in
     * invisibleChildren and starts collapsed.
     */
    private List<ExpandableItem> buildClassTypeItems() {
        List<ExpandableItem> items = new ArrayList<>();
        JSONObject jsonObject;
        int size = classTypeArray.length();
        for (int i = 0; i < size; i++) {
            jsonObject = JsonHelper.getObjectAt(classTypeArray, i);

            String topGroupName = JsonHelper.getString(jsonObject, "topGroupName");
            String topGroupId = JsonHelper.getString(jsonObject, "topGroupID");
            JSONArray classListArray = JsonHelper.getArray(jsonObject, "classList");

            // A group with no classList is skipped, but it still consumes index 0 if it is first,
            // leaving every remaining group collapsed.
            if (classListArray == null) {
                continue;
            }

            int arraySize = classListArray.length();
            JSONObject childJson;

            if (i == 0) {
                items.add(new ExpandableItem(0, topGroupName, topGroupId));

                for (int j = 0; j < arraySize; j++) {
                    childJson = JsonHelper.getObjectAt(classListArray, j);

                    // The class ID is passed as the item's second text and the class JSON is kept
                    // so a click can open the detail screen with it.
                    String title = JsonHelper.getString(childJson, "c_classID");
                    String name = JsonHelper.getString(childJson, "c_className");

                    ExpandableItem child = new ExpandableItem(1, name, title, childJson);
                    items.add(child);
                }
            } else {
                ExpandableItem expandablePlusBtnItem =
                        new ExpandableItem(0, topGroupName, topGroupId);
                expandablePlusBtnItem.invisibleChildren = new ArrayList<>();
                for (int j = 0; j < arraySize; j++) {
                    childJson = JsonHelper.getObjectAt(classListArray, j);

                    String title = JsonHelper.getString(childJson, "c_classID");
                    String name = JsonHelper.getString(childJson, "c_className");

                    ExpandableItem child = new ExpandableItem(1, name, title, childJson);
                    expandablePlusBtnItem.invisibleChildren.add(child);
                }

                items.add(expandablePlusBtnItem);
            }
        }

        return items;
    }

    private void openClassAttend(ExpandableItem item) {
        // Shows the class name and raw JSON as a toast before opening the attendance detail for
        // that class.
        AlertUtil.showEmptyToast(p(), item.name + "\n" + item.getJsonObject());
        Intent it = new Intent();
        it.setClass(p(), AtvManageAttendDetail.class);
        it.putExtra("BUNDLE_KEY_JSON", item.getJsonObject().toString());
        q1(it);
    }

    /**
     * Views and arguments are already in place here, so the list is built once from
     * classTypeArray; later data changes only arrive by the fragment being recreated.
     */
    @Override
    public void V(Bundle savedInstanceState) {
        super.V(savedInstanceState);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(p());
        recyclerView.setLayoutManager(manager);

        try {
            items = buildClassTypeItems();
            if (items == null || items.isEmpty()) {
                MiscUtils.swapVisibility(noDataLayout, recyclerView); //데이터 없음 화면을 표시함

                return;
            }

            MiscUtils.swapVisibility(recyclerView, noDataLayout); //RecyclerView 를 화면에 표시함
            adapter = new ExpandListAdapter2(p(), items);
            recyclerView.setAdapter(adapter);
            setExpandItemListener();
        } catch (Exception e) {
            e.printStackTrace();
            MiscUtils.swapVisibility(noDataLayout, recyclerView);
        }
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);

        if (n() != null) {
            // Reads the JSON the pager adapter serialised; unparsable or missing data becomes an
            // empty array, which later shows the no-data screen.
            classTypeArray = JsonHelper.parseArray(n().getString("BUNDLE_KEY_JSON"));
            if (classTypeArray == null) {
                classTypeArray = new JSONArray();
            }

            AppLog.logDebug("FrgAttendClassType jsonArray = " + classTypeArray);
        }
    }

    @Override
    public View f0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frg_attend_class_type, container, false);

        noDataLayout = (RelativeLayout) view.findViewById(R.id.nodata_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_attend_class);
        return view;
    }
}
