/*
 * Shows a paged list of users for tab type 1 inside AtvReadUserController, which performs the
 * loading through loadNoticeList. A first load starts only once the view exists
 * (onActivityCreated) and the tab is visible (setUserVisibleHint). It then sets the controller's
 * tabType, resets lastIndex to 0, resets paging and asks for data 300 ms later. showReadUsers
 * takes each page, replacing the list on a refresh and appending otherwise, while the endless
 * scroll listener requests more pages until the adapter holds totalCount rows.
 */
package com.dranonia.tongpro.atv.community;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.ReadUnreadAdapter;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.EndlessScrollListener;
import com.dranonia.tongpro.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadUserFragment extends Fragment {

	private RelativeLayout contentLayout;
	private RecyclerView recyclerView;
	private RelativeLayout noDataLayout;

	private ReadUnreadAdapter adapter;
	private LinearLayoutManager layoutManager;

	private EndlessScrollListener scrollListener;

	/**
	 * True while the next result should replace the list; a scroll-triggered load sets it false so
	 * results are appended.
	 */
	private boolean isRefreshing = true;
	private boolean isViewCreated = false;
	private boolean isVisibleToUser = false;
	/**
	 * Total rows reported by the results, read from totalRecordCount of the first entry of each
	 * non-empty page; paging stops once the adapter reaches it.
	 */
	public int totalCount = 0;
	private Handler handler = new Handler();

	private void setupViews() {

		contentLayout.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.GONE);
		layoutManager = new LinearLayoutManager(getContext());

		recyclerView.setLayoutManager(layoutManager);
		// The host activity must be AtvReadUserController; its glide field is handed to the
		// adapter.
		adapter = new ReadUnreadAdapter(getContext(), ((AtvReadUserController) getActivity()).glide);
		recyclerView.setAdapter(adapter);

		scrollListener = new EndlessScrollListener(layoutManager) {

			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				// Example: with totalCount 45 and 20 rows loaded, another page is requested; at 45
				// rows no more requests are made.
				if (adapter.getItemCount() < totalCount) {
					isRefreshing = false;
					Logger.logDebug("lastIndex ====" + ((AtvReadUserController) getActivity()).lastIndex);
					((AtvReadUserController) getActivity()).loadNoticeList();
				}
			}
		};

		requestIfReady();
	}

	private void addScrollListener() {
		recyclerView.addOnScrollListener(scrollListener);
	}

	private void requestIfReady() {

		// setUserVisibleHint can arrive before the view exists, so the view-created flag keeps
		// scrollListener and the adapter from being used before setupViews builds them; whichever
		// condition is met last triggers the load.
		if (isViewCreated && isVisibleToUser) {
			Logger.logDebug("initCallApi(확인) 호출");
			resetAndRequest();

			// Delay of 300 ms before loading. onDestroy removes the pending load, so it never
			// runs without the host activity.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					((AtvReadUserController) getActivity()).loadNoticeList();

				}
			}, 300);

		}
	}

	/** The list type this tab asks the controller for: 1 readers; UnreadUserFragment 2. */
	int tabType() {
		return 1;
	}

	private void resetAndRequest() {

		((AtvReadUserController) getActivity()).tabType = tabType();
		((AtvReadUserController) getActivity()).lastIndex = 0;
		isRefreshing = true;
		scrollListener.resetState();
	}

	public void showReadUsers(final JSONArray result) {

		int count = result.length();
		if (count > 0) {
			// An empty page leaves totalCount unchanged.
			totalCount = JsonUtil.getIntOrDefault(JsonUtil.getObjectAt(result, 0),
				"totalRecordCount",
				0);
		}

		// On a refresh an empty result shows the no-data view; during paging an empty page adds
		// nothing.
		if (isRefreshing) {

			if (count > 0) {

				adapter.setItems(result);
				contentLayout.setVisibility(View.VISIBLE);
				noDataLayout.setVisibility(View.GONE);

			} else {

				contentLayout.setVisibility(View.GONE);
				noDataLayout.setVisibility(View.VISIBLE);
			}

		} else {

			for (int i = 0; i < count; i++) {

				adapter.addItem(JsonUtil.getObjectAt(result, i));
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Set before setupViews so its requestIfReady call can start loading if the tab is already
		// visible.
		isViewCreated = true;
		setupViews();
		addScrollListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String resultString = getArguments().getString("BUNDLE_KEY_JSON");
		JSONObject result = JsonUtil.parseObject(resultString);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frg_read_user_view, container, false);
		contentLayout = v.findViewById(R.id.layout_content);
		recyclerView = v.findViewById(R.id.recyclerview_read);
		noDataLayout = v.findViewById(R.id.no_data_view);
		TextView noDataTextView = v.findViewById(R.id.txt_no_data);

		return v;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		this.isVisibleToUser = isVisibleToUser;
		requestIfReady();
		super.setUserVisibleHint(isVisibleToUser);
	}

}
