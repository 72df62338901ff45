/*
 * Shows grade results grouped by class, or as a list of student groups, switched by two tab
 * buttons, with a text filter on the student view. onActivityCreated hides both the content and
 * no-data views through resetTabs and wires the buttons and search box through bindListeners, so
 * nothing is listed until a tab is pressed. Each selectType call re-reads classGroups and
 * studentGroups from a GradeManageFragment in the parent fragment manager, rebuilds the rows with
 * buildItems and replaces the adapter. Tapping a non-group row starts AtvManageGradeDetail with
 * the item and the current tab type.
 */
package com.dranonia.tongpro.activity.manage;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ListLoadListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.ExpandListAdapter2;
import com.dranonia.tongpro.model.ExpandableItem;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GradeAnalyzeFragment extends Fragment {

	private Button classButton;
	private Button studentButton;
	
	private RecyclerView gradeList;
	
	private EditText searchEdit;
	private RelativeLayout contentLayout;
	private RelativeLayout noDataView;
	private TextView noDataText;
	
	private ExpandListAdapter2 adapter;
	private List<ExpandableItem> classItems;
	private List<ExpandableItem> studentItems;
	private JSONArray classJson;
	private JSONArray studentJson;
	/**
	 * Tab last chosen; forwarded as BUNDLE_KEY_TYPE by openGradeDetail.
	 */
	private int currentType = TYPE_CLASS;

	/**
	 * Tab values; these are separate from the row types 0, 1 and 2 given to ExpandableItem in
	 * buildItems.
	 */
	final static int TYPE_CLASS = 1; 
	final static int TYPE_STUDENT = 2;

	public GradeAnalyzeFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_grade_analyze, container, false);
		classButton = view.findViewById(R.id.btn_class_type);
		studentButton = view.findViewById(R.id.btn_student_type);
		searchEdit = view.findViewById(R.id.edt_search_student);
		contentLayout = view.findViewById(R.id.layout_content);
		gradeList = view.findViewById(R.id.recyclerview_grade_analyze);
		noDataView = view.findViewById(R.id.no_data_view);
		noDataText = view.findViewById(R.id.txt_no_data);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		resetTabs();
		bindListeners();
	}

	private void setExpandListener(ExpandListAdapter2 adapter) {
		adapter.setListener(new ListLoadListener() {
			@Override
			public void onExpandItemOpen(boolean open, int position, ExpandableItem item) {
				Logger.logDebug("onExpandItemOpenListener = "+open+" / position = "+position);
				Logger.logDebug("onExpandItemOpenListener mItems = "+item.invisibleChildren);
			}

			@Override
			public void onExpandItemClick(int type, int pos, ExpandableItem item) { 
				// A group header (type 0) is only logged; any other type value opens the detail
				// screen.
				if(type==0){
					Logger.logDebug("onExpandItemClickListener(그룹 클릭) = "+pos);
					Logger.logDebug("onExpandItemClickListener(그룹 클릭) = "+item.invisibleChildren);
				}else{
					Logger.logDebug("onExpandItemClickListener(하위메뉴 클릭) = "+pos);
					Logger.logDebug("onExpandItemClickListener(하위메뉴 클릭) = "+item.getJsonObject());
					openGradeDetail(item);
				}
			}

		});
	}
	private void bindListeners(){
		classButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectType(TYPE_CLASS);
			}
		});
		studentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectType(TYPE_STUDENT);
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			// The query is lowercased with the default locale before it is passed to
			// adapter.filter. If no rows remain, the content is hidden and the no-data text
			// switches to a search message. Otherwise the student message is restored, even on the
			// class tab.
			public void afterTextChanged(Editable s) {
				if (adapter != null) {
					String text = searchEdit.getText().toString().toLowerCase(Locale.getDefault());
					adapter.filter(text);
					if (adapter.getItemCount() == 0) {
						contentLayout.setVisibility(View.GONE);
						noDataView.setVisibility(View.VISIBLE);
						noDataText.setText("검색결과가 없습니다.");
					} else {
						contentLayout.setVisibility(View.VISIBLE);
						noDataView.setVisibility(View.GONE);
						noDataText.setText("등록된 학생이\n존재하지 않습니다.");
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) { 
				 
			}
		}); 
	}
	
	
	private void openGradeDetail(ExpandableItem selected){
		Intent i = new Intent();
		i.setClass(getContext(), AtvManageGradeDetail.class);
		// The whole ExpandableItem goes in as an extra, so it must be Serializable or Parcelable
		// for this overload to compile.
		i.putExtra("BUNDLE_KEY_MODEL", selected);
		i.putExtra("BUNDLE_KEY_TYPE", currentType);
		getActivity().startActivity(i);
	}
	
	
	/**
	 * Initial state: both views are hidden and the class button is marked selected, but no list or
	 * adapter exists until selectType runs.
	 */
	private void resetTabs(){
		contentLayout.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
		searchEdit.setVisibility(View.GONE);
		classButton.setSelected(true);
		studentButton.setSelected(false);
		
		currentType = TYPE_CLASS;
	}
	private void selectType(int type){
		
		// Set first, so a later openGradeDetail reports the newly chosen tab.
		currentType = type;
		// The groups come from the grade tab's last GetClassExamList reply (GradeManageFragment.groupByKey).
		for (Fragment f : getParentFragmentManager().getFragments()) if (f instanceof GradeManageFragment) { classJson = ((GradeManageFragment) f).classGroups; studentJson = ((GradeManageFragment) f).studentGroups; }
		contentLayout.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
		searchEdit.setVisibility(View.GONE);
		classButton.setSelected(false);
		studentButton.setSelected(false);
		gradeList.setLayoutManager(new LinearLayoutManager(getContext()));
		MiscUtils.hideKeyboardDelayed(searchEdit, getContext());
		// Clearing the field fires afterTextChanged while the previous adapter is still set, or
		// none on the first switch. The no-data text it sets is overwritten further down.
		searchEdit.setText("");
		if(type==TYPE_CLASS){
			classButton.setSelected(true);
			classItems = buildItems(type);
			adapter = new ExpandListAdapter2(getContext(), classItems);
			gradeList.setAdapter(adapter);
			setExpandListener(adapter);
			noDataText.setText("성적이 등록된 수강반이\n존재하지 않습니다.");
			// An empty class list hides the content and shows the class-specific no-data message
			// set just above.
			if(classItems.isEmpty()){
				contentLayout.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
			}else{
				contentLayout.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
			}
		}else if(type==TYPE_STUDENT){

			studentButton.setSelected(true);
			studentItems = buildItems(type);
			adapter = new ExpandListAdapter2(getContext(), studentItems);
			gradeList.setAdapter(adapter);
			setExpandListener(adapter);
			noDataText.setText("성적이 등록된 학생이\n존재하지 않습니다.");
			// The search box is shown and focused only on the student tab, and only when there is
			// at least one student group.
			if(studentItems.isEmpty()){
				contentLayout.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				searchEdit.setVisibility(View.GONE);
			}else{
				contentLayout.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
				searchEdit.setVisibility(View.VISIBLE);
				searchEdit.requestFocus();
			}
		}
	}

	/**
	 * Returns an empty list for a null or empty source array. Student groups become flat type 2
	 * rows that carry their JSON and have no children. Class groups follow the header pattern: the
	 * first group is followed by its classes, and later groups hold them in invisibleChildren.
	 * Example: groups A (2 classes) and B (1 class) give visible rows [A, class1, class2, B].
	 */
	public List<ExpandableItem> buildItems(int type){
		List<ExpandableItem>items = new ArrayList<>();
		ExpandableItem parent;
		JSONArray data;
		JSONObject sub;
		JSONArray subList;
		String name;
		String key;
		String id = null;
		if(type==TYPE_CLASS){
			data = classJson;
		}else{
			data = studentJson;
		}
		if(data==null){
			return items;
		}
		int length = data.length();
		if(length==0){
			return items;
		}
		if(type==TYPE_STUDENT){
			for(int i=0;i<length;i++){
				sub = JsonUtil.getObjectAt(data, i);
				name = JsonUtil.getString(sub, "groupName");
				key = JsonUtil.getString(sub, "groupKey");
				parent = new ExpandableItem(2, name, key, sub);
				items.add(parent);
			}
			return items;
		}

		for(int i=0;i<length;i++){ 
			sub = JsonUtil.getObjectAt(data, i);
			// Here name holds groupKey (default "0") and key holds groupName. An empty groupName
			// falls back to groupKey, and the constructor below gets that value as its first text
			// argument and groupKey as its second.
			name = JsonUtil.getStringOrDefault(sub, "groupKey", "0");
			key = JsonUtil.getStringOrDefault(sub, "groupName", "");
			if(StringDateUtils.isEmpty(key)){
				key = name;
			}
			subList = JsonUtil.getArray(sub, "subList");
			int size = subList.length();
			id = null;
			// The first group's items are listed directly; the others are kept as collapsed children
			if(i==0){
				parent = new ExpandableItem(0, key, name);
				items.add(parent);
				// name is reset per group. The TYPE_CLASS check inside the loop always holds here,
				// because the student branch has already returned.
				name = null;
				for(int j=0;j<size;j++){
					sub = JsonUtil.getObjectAt(subList, j);
					if(type==TYPE_CLASS){
						id = JsonUtil.getString(sub, "c_classID");
						name = JsonUtil.getString(sub, "className");
					}
					items.add(new ExpandableItem(1, name, id, sub));
				}
			}else{
				parent = new ExpandableItem(0, key, name);
				parent.invisibleChildren = new ArrayList<>();
				name = null;
				for(int j=0;j<size;j++){ 
					sub = JsonUtil.getObjectAt(subList, j);
					if(type==TYPE_CLASS){
						id = JsonUtil.getString(sub, "c_classID");
						name = JsonUtil.getString(sub, "className");
					}
					// Each child carries its own class JSON, which becomes the model passed on by
					// openGradeDetail.
					parent.invisibleChildren.add(new ExpandableItem(1, name, id, sub));
				}
				items.add(parent);
			}
		} 
		return items;
	}
}
