/*
 * Binds attendance records, held as JSON objects in a JSONArray, to RecyclerView rows showing a
 * name, a number and status buttons. Each object's "cd_attendanceTypeID", "ca_isAdd",
 * "ca_isGoHome" and "attMemo" decide which buttons appear. The date from setDate decides whether
 * the absence and make-up labels use the scheduled wording. Selection is kept both as an
 * "isRowSelect" flag written into each row object and as the allSelected and selectionChanged
 * fields, which choose the source for highlighting. Row and memo taps go to the ItemClickListener;
 * a row tap toggles selection first.
 */
package com.dranonia.tongpro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ItemClickListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceViewHolder> {
	
	private JSONArray rows;
	/**
	 * Highlight state applied to every row while selectionChanged is false.
	 */
	private boolean allSelected = false;
	/**
	 * Set by any single-row toggle, after which binding uses each row's own "isRowSelect";
	 * setSelectAll clears it again.
	 */
	private boolean selectionChanged = false;
	private String date;
	private ItemClickListener listener;

	/**
	 * Parses the date set by setDate with the "yyyy.MM.dd" pattern and compares it with the
	 * current instant. Today's date parses to midnight and so compares as earlier, which means
	 * only dates after today return a positive value.
	 */
	private int compareDateWithToday() {
		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();
		Date mDate = StringDateUtils.parseDate(date, "yyyy.MM.dd");
		return mDate.compareTo(today);
	}

	public static class AttendanceViewHolder extends RecyclerView.ViewHolder {

		public JSONObject rowData;
		public RelativeLayout rowLayout;
		public TextView nameText;
		public TextView numberText;
		public Button schoolButton;
		public Button noSchoolButton;
		public Button homeButton;
		public Button lateButton;
		public Button addButton;
		public ImageButton memoButton;

		public AttendanceViewHolder(View view) {
			super(view);

			rowLayout = view.findViewById(R.id.row_layout);
			nameText = view.findViewById(R.id.txt_stu_name);
			numberText = view.findViewById(R.id.txt_stu_number);

			schoolButton = view.findViewById(R.id.ic_school);
			noSchoolButton = view.findViewById(R.id.ic_noschool);
			homeButton = view.findViewById(R.id.ic_home);
			lateButton = view.findViewById(R.id.ic_late);
			addButton = view.findViewById(R.id.ic_add);
			memoButton = view.findViewById(R.id.ic_memo);
		}
	}

	public AttendanceAdapter() {
		new HashSet<>();
		rows = new JSONArray();
	}

	@Override
	public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attend_detail, parent, false);
		AttendanceViewHolder holder = new AttendanceViewHolder(view);
		parent.getContext();
		return holder;
	}

	/**
	 * Replaces the array by reference without notifying, so the caller must trigger a refresh.
	 */
	public void setRows(JSONArray rows) {
		this.rows = rows;
	}

	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes the flag into every row object and clears selectionChanged, so that binding
	 * highlights all rows from allSelected.
	 */
	public void setSelectAll(boolean isSelect) {
		selectionChanged = false;
		allSelected = isSelect;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = JsonUtil.getObjectAt(rows, i);
			JsonUtil.putValue(row, "isRowSelect", isSelect);
		}
		notifyDataSetChanged();
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Flips the row's "isRowSelect" flag and its highlight. Setting selectionChanged switches all
	 * later binding to the per-row flags.
	 */
	public void toggleRowSelection(int position, AttendanceViewHolder holder) {
		selectionChanged = true;
		boolean isRowSelect = JsonUtil.getBooleanOrDefault(holder.rowData, "isRowSelect", false);
		if (isRowSelect) {
			JsonUtil.putValue(holder.rowData, "isRowSelect", Boolean.FALSE);
			holder.rowLayout.setSelected(false);
		} else {
			JsonUtil.putValue(holder.rowData, "isRowSelect", Boolean.TRUE);
			holder.rowLayout.setSelected(true);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return rows.length();
	}

	/**
	 * Drops all rows and clears allSelected but leaves selectionChanged as it was.
	 */
	public void reset() {
		allSelected = false;
		rows = new JSONArray();
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final AttendanceViewHolder holder, final int position) {
		// Every widget is reset first because holders are recycled and the steps below only switch
		// things on.
		holder.nameText.setText("");
		holder.numberText.setText("[번호없음]");
		holder.schoolButton.setVisibility(View.GONE);
		holder.homeButton.setVisibility(View.GONE);
		holder.noSchoolButton.setVisibility(View.GONE);
		holder.addButton.setVisibility(View.GONE);
		holder.lateButton.setVisibility(View.GONE);
		holder.memoButton.setVisibility(View.GONE);

		holder.rowData = JsonUtil.getObjectAt(rows, position);
		boolean isRowSelect = JsonUtil.getBooleanOrDefault(holder.rowData, "isRowSelect", false);
		String muid = JsonUtil.getString(holder.rowData, "u_userNumber");
		String name = JsonUtil.getString(holder.rowData, "mus_name");
		String number = JsonUtil.getString(holder.rowData, "mus_attNumber");
		int attTypeId = JsonUtil.getInt(holder.rowData, "cd_attendanceTypeID");
		int isAdd = JsonUtil.getInt(holder.rowData, "ca_isAdd");
		int isGoHome = JsonUtil.getInt(holder.rowData, "ca_isGoHome");
		String memo = JsonUtil.getString(holder.rowData, "attMemo");

		if (StringDateUtils.isEmpty(name)) name = "이름이 없습니다.";
		if (StringDateUtils.isEmpty(number)) number = "[번호없음]";
		holder.nameText.setText(name);
		holder.numberText.setText(number);

		// 클릭 이펙트 초기화
		if (selectionChanged) {
			holder.rowLayout.setSelected(isRowSelect);
		} else {
			holder.rowLayout.setSelected(allSelected);
		}

		// Type 1 shows the attend button, 2 shows late plus memo, and 3 shows absent plus memo;
		// any other value leaves all three hidden.
		switch (attTypeId) {
			case 1:
				holder.schoolButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.lateButton.setVisibility(View.VISIBLE);
				holder.memoButton.setVisibility(View.VISIBLE);
				holder.memoButton.setSelected(false);
				break;
			case 3:
				if (compareDateWithToday() > 0)
					holder.noSchoolButton.setText("결석예정");
				else
					holder.noSchoolButton.setText("결석");
				holder.noSchoolButton.setVisibility(View.VISIBLE);
				holder.memoButton.setVisibility(View.VISIBLE);
				holder.memoButton.setSelected(false);
				break;
		}

		// The make-up flag is checked independently of the type, so a row can show, for example,
		// both absent and make-up.
		if (isAdd == 1) {
			if (compareDateWithToday() > 0)
				holder.addButton.setText("보강예정");
			else
				holder.addButton.setText("보강");
			holder.addButton.setVisibility(View.VISIBLE);
			holder.memoButton.setVisibility(View.VISIBLE);
			holder.memoButton.setSelected(false);
		}

		if (isGoHome == 1) {
			holder.homeButton.setVisibility(View.VISIBLE);
		}

		// The tag carries the memo text for the click handler. A non-empty memo forces the memo
		// button visible and selected, overriding the unselected state set above.
		holder.memoButton.setTag(memo);
		if (!StringDateUtils.isEmpty(memo)) {
			holder.memoButton.setVisibility(View.VISIBLE);
			holder.memoButton.setSelected(true);
		}

		// With no listener set, a tap does nothing, not even toggling selection; position is the
		// one captured when this row was bound.
		holder.rowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					toggleRowSelection(position, holder);
					listener.onItemClick(v, position, holder.rowData);
				}
			}
		});

		holder.memoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(v, position, holder.rowData);
			}
		});
	}

}
