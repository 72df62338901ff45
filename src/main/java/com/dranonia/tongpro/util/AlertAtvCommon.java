/*
 * Shows a picker built from the JSON array string in BUNDLE_KEY_JSON, where each object supplies
 * ITEM_NAME and ITEM_ID. A tap returns the item's position, name, ID and whole object text with
 * RESULT_OK. BUNDLE_KEY_INDEX picks the row that is scrolled to and highlighted, and the title is
 * hidden when BUNDLE_KEY_TITLE is empty. The exit button closes without setting a result.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertAtvCommon extends Activity {
	private TextView titleView = null;
	private ListView listView = null;
	private CommonAdapter adapter = null;

	private String title = "";
	/**
	 * Read straight from BUNDLE_KEY_INDEX with -1 as the default. The caller passes a position,
	 * not a value to look up.
	 */
	private int selectedIndex = -1;

	private JSONArray jsonItems = null;

	/**
	 * selectedIndex must be read first. When parsing yields null or an empty array, no adapter or
	 * click listener is set and the list stays empty.
	 */
	private void setupList() {
		String values = getIntent().getStringExtra("BUNDLE_KEY_JSON");
		jsonItems = JsonUtil.parseArray(values);
		if (jsonItems != null && jsonItems.length() > 0) {
			adapter = new CommonAdapter(getApplicationContext(), R.layout.row_alert_listview, jsonItems);
			listView.setAdapter(adapter);

			if (selectedIndex != -1) {
				listView.setSelectionFromTop(selectedIndex, 0);
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					JSONObject item = JsonUtil.getObjectAt(jsonItems, position);
					String name = JsonUtil.getString(item, "ITEM_NAME");
					String itemId = JsonUtil.getString(item, "ITEM_ID");

					Intent intent = new Intent();
					intent.putExtra("ITEM_POSITION", position);
					intent.putExtra("ITEM_NAME", name);
					intent.putExtra("ITEM_ID", itemId);
					// ITEM_OBJECT is the item's JSON text, so the caller can read fields beyond
					// name and ID.
					intent.putExtra("ITEM_OBJECT", String.valueOf(item));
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
		setContentView(R.layout.atv_alert_common);

		titleView = findViewById(R.id.alert_title);
		listView = findViewById(R.id.alert_list);

		Logger.logIntent(getIntent());
		title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");

		if (StringDateUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}

		selectedIndex = getIntent().getIntExtra("BUNDLE_KEY_INDEX", -1);

		setupList();

		ImageButton exitButton = findViewById(R.id.btnAlertX);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	class CommonViewHolder {
		TextView textView;
		LinearLayout layout;
	}

	public class CommonAdapter extends BaseAdapter {
		private JSONArray items;
		private LayoutInflater inflater;
		private int layoutRes;

		public CommonAdapter(Context context, int resource, JSONArray objects) {
			layoutRes = resource;
			items = objects;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Object getItem(int position) {
			return JsonUtil.getObjectAt(items, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles rows through CommonViewHolder and tags each named row's text view with its
		 * ITEM_ID. An item with a blank name shows empty text and an empty tag, and keeps its
		 * previous selected state. With BUNDLE_KEY_INDEX 2, only the row at position 2 is set
		 * selected.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommonViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(layoutRes, parent, false);

				holder = new CommonViewHolder();
				holder.textView = convertView.findViewById(R.id.text_view);
				holder.layout = convertView.findViewById(R.id.linearView);

				convertView.setTag(holder);
			} else {
				holder = (CommonViewHolder) convertView.getTag();
			}

			JSONObject item = JsonUtil.getObjectAt(items, position);
			String name = JsonUtil.getString(item, "ITEM_NAME");
			String itemId = JsonUtil.getString(item, "ITEM_ID");

			if (name.trim().length() > 0) {
				holder.textView.setText(name);
				holder.textView.setTag(itemId);

				if (position == selectedIndex) {
					holder.layout.setSelected(true);
				} else {
					holder.layout.setSelected(false);
				}
			} else {
				holder.textView.setText("");
				holder.textView.setTag("");
			}

			return convertView;
		}
	}
}
