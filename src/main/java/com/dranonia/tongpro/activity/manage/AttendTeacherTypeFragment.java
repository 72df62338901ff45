/*
 * Shows each teacher with their classes as an expandable list, built from a JSON array passed in
 * the fragment arguments, and opens an attendance detail screen when a class row is tapped.
 * onCreate parses the argument string into teacherJson, onCreateView finds the views, and
 * onActivityCreated turns the array into ExpandableItem rows with buildTeacherItems and hands them
 * to ExpandListAdapter2. Tapping a class row calls openAttendDetail, while group taps and expand
 * events are only logged. teacherJson must be set before onActivityCreated runs, because
 * buildTeacherItems reads its length.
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

public class AttendTeacherTypeFragment extends Fragment {

	/**
	 * Parsed argument array; each element is read for teacherName, u_userNumber and a classList
	 * array.
	 */
	private JSONArray teacherJson;
	/**
	 * Flat row list given to the adapter: teacher group rows (type 0) and class rows (type 1).
	 */
	private List<ExpandableItem> teachers;
	private RecyclerView teacherList;
	private RelativeLayout noDataLayout;
	private ExpandListAdapter2 adapter;

	public AttendTeacherTypeFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The same key, BUNDLE_KEY_JSON, is reused when openAttendDetail passes one class
			// object on to AtvManageAttendDetail.
			String json = getArguments().getString("BUNDLE_KEY_JSON");
			teacherJson = JsonUtil.parseArray(json);
			// A failed parse becomes an empty array, so buildTeacherItems returns an empty list
			// and the no-data branch is taken instead of an exception.
			if (teacherJson == null) {
				teacherJson = new JSONArray();
			}
			Logger.logDebug("FrgAttendTeacherType mJsonArray = "+json);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_atttend_teacher_type, container, false);
		noDataLayout = view.findViewById(R.id.nodata_layout);
		teacherList = view.findViewById(R.id.recyclerview_attend_tch);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 

		teacherList.setLayoutManager(new LinearLayoutManager(getContext()));
		try {
			teachers = buildTeacherItems();
			// A null or empty result goes to the no-data branch; the two branches differ only in
			// the argument order of swapVisibility.
			if(teachers==null || teachers.isEmpty()){
				MiscUtils.swapVisibility(noDataLayout, teacherList);
			}else{
				MiscUtils.swapVisibility(teacherList, noDataLayout);

				adapter = new ExpandListAdapter2(getContext(), teachers);
				teacherList.setAdapter(adapter);
				
				// The listener is attached only here, because the empty branch creates no adapter.
				setupExpandListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MiscUtils.swapVisibility(noDataLayout, teacherList);
		}
		
		
		
	}
	private void setupExpandListener() {
		adapter.setListener(new ListLoadListener() {
			@Override
			public void onExpandItemOpen(boolean open, int pos, ExpandableItem item) {
				Logger.logDebug("onExpandItemOpenListener = "+open+" / position = "+pos);
				Logger.logDebug("onExpandItemOpenListener mItems = "+item.invisibleChildren);
			}

			@Override
			public void onExpandItemClick(int type, int pos, ExpandableItem item) {
				// Type 0 is a teacher group row and is only logged; any other type is a class row
				// and opens the detail screen.
				if(type==0){
					Logger.logDebug("onExpandItemClickListener(그룹 클릭) = "+pos);
					Logger.logDebug("onExpandItemClickListener(그룹 클릭) = "+item.invisibleChildren);
				}else{
					Logger.logDebug("onExpandItemClickListener(하위메뉴 클릭) = "+pos);
					Logger.logDebug("onExpandItemClickListener(하위메뉴 클릭) = "+item.getJsonObject());
					openAttendDetail(item); 
				}
			}
		}); 
	}
	/**
	 * Walks teacherJson in order. A teacher whose classList is missing is skipped entirely,
	 * including its group row. Example: teachers with 2, 0 and 3 classes give visible rows [T1,
	 * C1, C2, T2, T3]: T2 has an empty child list and T3 holds its 3 classes hidden.
	 */
	private List<ExpandableItem> buildTeacherItems(){
		List<ExpandableItem> teachers = new ArrayList<>();
		String name;
		String key;
		int size = teacherJson.length();
		for (int i = 0; i < size; i++) {
			JSONObject object = JsonUtil.getObjectAt(teacherJson, i);
			name = JsonUtil.getString(object, "teacherName");
			// name and key are overwritten by the class loop below and re-read at the start of
			// each teacher.
			key = JsonUtil.getString(object, "u_userNumber");
			JSONArray subList = JsonUtil.getArray(object, "classList");
			if(subList==null){
				continue;
			}
			int subSize = subList.length();

			JSONObject subObject;
			// The first teacher's classes are listed directly; the others are kept as collapsed children
			if(i==0){
				teachers.add(new ExpandableItem(0, name, key));
				for (int j = 0; j < subSize; j++) {
					subObject = JsonUtil.getObjectAt(subList, j);
					key = JsonUtil.getString(subObject, "c_classID");
					name = JsonUtil.getString(subObject, "c_className");
					teachers.add(new ExpandableItem(1, name, key, subObject));
				}
			}else{

				ExpandableItem parent = new ExpandableItem(0, name, key);
				// Later teachers keep their classes here instead of in the flat list; this list is
				// what the open and click callbacks log.
				parent.invisibleChildren = new ArrayList<>();
				for(int j=0;j<subSize;j++){
					subObject = JsonUtil.getObjectAt(subList, j);
					key = JsonUtil.getString(subObject, "c_classID");
					name = JsonUtil.getString(subObject, "c_className");
					parent.invisibleChildren.add(new ExpandableItem(1, name, key, subObject));
				}
				teachers.add(parent);
			}
		}
		return teachers;
	}

	/**
	 * Needs a row built with a JSON object, which only class rows have. A toast shows the class
	 * name and JSON before the detail activity starts with that JSON as a string.
	 */
	private void openAttendDetail(ExpandableItem model){
		AlertUtil.showEmptyToast(getContext(), model.name +"\n"+model.getJsonObject());
		Intent i = new Intent();
		i.setClass(getContext(), AtvManageAttendDetail.class);
		i.putExtra("BUNDLE_KEY_JSON", model.getJsonObject().toString());
		startActivity(i);
	}
	
}
