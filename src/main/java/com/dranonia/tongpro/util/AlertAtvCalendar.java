/*
 * Lists the date strings passed in DATE_LIST and returns the tapped one as SELECTED_DATE with
 * RESULT_OK. It scrolls to and highlights the entry equal to SELECTED_DATE, and the inner adapter
 * reads the activity's selectedIndex to mark that row. The exit button closes without setting a
 * result, so the caller gets the default cancel code.
 */
package com.dranonia.tongpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranonia.tongpro.R;

import java.util.ArrayList;

public class AlertAtvCalendar extends Activity {
	private TextView titleView = null;
	private ListView listView = null;
	private CalendarAdapter adapter = null;

	private ArrayList<String> dateList = null;
	private String title = "";
	private String selectedDate = "";

	/**
	 * Position of the preselected date in dateList, or -1 when it is absent. Set in setupList.
	 */
	private int selectedIndex = -1;

	/**
	 * selectedDate must be read first, since indexOf uses it. With a missing or empty list no
	 * adapter or click listener is installed. For dates ["A","B","C"] and selectedDate "B",
	 * selectedIndex is 1, so row 1 is scrolled to the top and highlighted.
	 */
	private void setupList() {
		dateList = (ArrayList<String>) getIntent().getSerializableExtra("DATE_LIST");

		if (dateList != null && dateList.size() > 0) {
			selectedIndex = dateList.indexOf(selectedDate);
			adapter = new CalendarAdapter(getApplicationContext(), R.layout.row_alert_listview, dateList);
			listView.setAdapter(adapter);

			if (selectedIndex != -1) {
				listView.setSelectionFromTop(selectedIndex, 0);
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Shadows the field: the returned value is the tapped row, not the preselected
					// date.
					String selectedDate = dateList.get(position);

					Intent intent = new Intent();
					intent.putExtra("SELECTED_DATE", selectedDate);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.atv_alert_calendar);

		titleView = findViewById(R.id.alert_title);
		listView = findViewById(R.id.alert_list);

		Logger.logIntent(getIntent());
		title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
		titleView.setText(title);

		selectedDate = getIntent().getStringExtra("SELECTED_DATE");

		setupList();

		ImageButton exitButton = findViewById(R.id.btnAlertX);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Caches a row's views, so recycled rows skip findViewById.
	 */
	class CalendarViewHolder {
		TextView textView;
		LinearLayout layout;
	}

	public class CalendarAdapter extends BaseAdapter {
		private ArrayList<String> dates;
		private LayoutInflater inflater;
		private int layoutRes;

		public CalendarAdapter(Context context, int resource, ArrayList<String> objects) {
			layoutRes = resource;
			dates = objects;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return dates.size();
		}

		@Override
		public Object getItem(int position) {
			return dates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given and creates and tags a holder only for fresh rows.
		 * A blank date shows empty text and leaves the row's selected state unchanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalendarViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(layoutRes, parent, false);

				holder = new CalendarViewHolder();

				holder.textView = convertView.findViewById(R.id.text_view);
				holder.layout = convertView.findViewById(R.id.linearView);

				convertView.setTag(holder);
			} else {
				holder = (CalendarViewHolder) convertView.getTag();
			}

			if (dates.get(position).trim().length() > 0) {
				holder.textView.setText(dates.get(position));

				if (position == selectedIndex) {
					holder.layout.setSelected(true);
				} else {
					holder.layout.setSelected(false);
				}
			} else {
				holder.textView.setText("");
			}

			return convertView;
		}
	}
}
