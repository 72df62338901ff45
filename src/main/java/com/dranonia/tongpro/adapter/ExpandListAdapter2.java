/*
 * Shows a flat list of ExpandableItem rows: type 0 rows are collapsible headers, type 1 rows are
 * their children, and type 2 rows use the header look but only report clicks. Collapsing a header
 * moves the type 1 rows that directly follow it into the header's invisibleChildren, and expanding
 * puts them back, so items is both the shown list and the working store. itemIdList mirrors items
 * id for id and is used to find a header's current position. filter rebuilds items from allItems,
 * and clicks are reported to a ListLoadListener.
 */
package com.dranonia.tongpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ListLoadListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.model.ExpandableItem;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.HangulUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExpandListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The caller's own list object, changed in place by collapse, expand and filter.
	 */
	private List<ExpandableItem> items;		// 현재 표시되는 아이템 배열
	/**
	 * Copy taken at construction; later collapses do not change it, so filter works from the
	 * initial set of rows.
	 */
	private List<ExpandableItem> allItems;		// 전체 리스트 아이템 배열
	private Context context;
	private ListLoadListener listener;

	/**
	 * Must stay index-aligned with items; lookups use indexOf, so a duplicated id resolves to its
	 * first position.
	 */
	private ArrayList<String> itemIdList;		// 아이템 아이디 배열
	
	public ExpandListAdapter2(Context context, List<ExpandableItem> items) {
		super();
		this.context = context;
		this.items = items;
		this.allItems = new ArrayList<ExpandableItem>();
		this.allItems.addAll(items);
		this.itemIdList = new ArrayList<String>();
		for(int i=0 ; i<this.items.size() ; i++) {
			this.itemIdList.add(this.items.get(i).getItemId());
		}
		Logger.logError("mItemIdList = " + this.itemIdList);
	}
	
	/**
	 * 확장아이콘 회전
	 * @param isCollapse
	 * @param ivArrow
	 * @param mDuration
	 */
	public void startArrowRotation(boolean isCollapse, ImageView ivArrow, int mDuration) {
		// isCollapse true turns the arrow from 0 to 180 degrees and false turns it back, about the
		// view's centre; setFillAfter keeps the final angle. A duration of 0 just sets the angle
		// during binding.
		Animation rotate;
		if ( isCollapse ) {
			rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		rotate.setFillAfter(true);
		rotate.setDuration(mDuration);
		rotate.setStartOffset(0);
		rotate.setRepeatCount(0);

		rotate.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator));
		rotate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {}
		});

		ivArrow.startAnimation(rotate);
	}

	public void setListener(ListLoadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 전체 아이템 개수 리턴,
	 * 노드를 열었을 때 리스트의 보일 전체 아이템 갯수를 구하기 위해
	 * 리스트의 전체 현재 아이템 갯수가 필요하다.
	 * 노드 2개의 아이템이 노드를 열어 3명이 보이게 되었다면 리턴은 5 이다. 
	 * 실제로 리스트 한줄 한줄을 보여주는 역할은 onBindViewHolder()에서 한다.
	 */
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).type;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ExpandableItem item = items.get(position);

		switch (item.type) {
			case 0:
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

				headerViewHolder.item = item;
				headerViewHolder.titleText.setText(item.name);

				// A null invisibleChildren means the header is expanded, and a zero-length
				// rotation sets its arrow to match.
				if ( item.invisibleChildren == null )
					startArrowRotation(true, headerViewHolder.toggleIcon, 0);
				else
					startArrowRotation(false, headerViewHolder.toggleIcon, 0);

				headerViewHolder.headerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (listener != null) {
							// isCollapse is true when the header is currently collapsed and about
							// to expand; the listener is told before the list changes, using the
							// position captured at bind time.
							boolean isCollapse = item.invisibleChildren != null;
							startArrowRotation(isCollapse, headerViewHolder.toggleIcon, 200);
							listener.onExpandItemOpen(isCollapse, position, item);
							listener.onExpandItemClick(0, position, item);
						}

						// Example: a header at 2 with children at 3 and 4 and another header at 5
						// removes two rows, notifies the range (3, 2), and the next header moves
						// to 3.
						if (item.invisibleChildren == null) {
							item.invisibleChildren = new ArrayList<ExpandableItem>();
							int count = 0;
							int pos = itemIdList.indexOf(headerViewHolder.item.getItemId());
							while (items.size() > pos + 1 && items.get(pos + 1).type == 1) {
								item.invisibleChildren.add(items.remove(pos + 1));
								itemIdList.remove(pos + 1);
								count++;
							}
							notifyItemRangeRemoved(pos + 1, count);
						} else {
							// Reinserts the stored children in their saved order right after the
							// header; index - pos - 1 equals the number of children, and nulling
							// the list marks the header expanded.
							int pos = itemIdList.indexOf(headerViewHolder.item.getItemId());
							int index = pos + 1;
							for (ExpandableItem i : item.invisibleChildren) {
								items.add(index, i);
								itemIdList.add(index, i.getItemId());
								index++;
							}
							notifyItemRangeInserted(pos + 1, index - pos - 1);
							item.invisibleChildren = null;
						}

					}
				});
				break;
			case 1:
				ChildViewHolder childViewHolder = (ChildViewHolder) holder;
				childViewHolder.titleText.setText(items.get(position).name);
				childViewHolder.titleText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) listener.onExpandItemClick(1, position, item);
					}
				});
				break;
			case 2:
				HeaderViewHolder folderHeaderViewHolder = (HeaderViewHolder) holder;

				folderHeaderViewHolder.titleText.setText(item.name);
				folderHeaderViewHolder.toggleIcon.setRotation(-90);

				folderHeaderViewHolder.headerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Type 2 rows report with the same code 1 that child rows use.
						if (listener != null) listener.onExpandItemClick(1, position, item);
					}
				});
				break;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;

		switch (viewType) {
			// Types 0 and 2 share the header layout and holder and differ only in how they are
			// bound.
			case 0:
				v = ((LayoutInflater) parent.getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_expand_list_header, parent, false);
				return new HeaderViewHolder(v);
			case 1:
				v = ((LayoutInflater) parent.getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_expand_list_child, parent, false);
				return new ChildViewHolder(v);
			case 2:
				v = ((LayoutInflater) parent.getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_expand_list_header, parent, false);
				return new HeaderViewHolder(v);
			default:
				return null;
		}
	}

	private static class HeaderViewHolder extends RecyclerView.ViewHolder {

		public LinearLayout headerLayout;
		public TextView titleText;
		public ImageView toggleIcon;
		public ExpandableItem item;

		public HeaderViewHolder(View view) {
			super(view);

			headerLayout = view.findViewById(R.id.layout_header);
			titleText = view.findViewById(R.id.header_title);
			toggleIcon = view.findViewById(R.id.btn_expand_toggle);
		}
	}

	private static class ChildViewHolder extends RecyclerView.ViewHolder {

		public TextView titleText;

		public ChildViewHolder(View view) {
			super(view);

			titleText = view.findViewById(R.id.child_title);
		}
	}
	
	/**
	 * 텍스트 검색 필터기능
	 * @param text
	 */
	public void filter(String text) {
		// Lowercases the query with the default locale. An empty query restores all rows from
		// allItems. Otherwise each name is passed through HangulUtils.decodeHangul together with
		// the query, and the row is kept if the result contains the query; pos tracks the loop
		// index.
		text = text.toLowerCase(Locale.getDefault());
		items.clear();
		if (text.length() == 0) {
			items.addAll(allItems);
		}
		else {
			int pos = 0;
			for (ExpandableItem row : allItems) {
				String iniName = HangulUtils.decodeHangul(allItems.get(pos).name, text);
				Logger.logDebug("filter iniName = " + iniName);

				if(iniName.indexOf(text) >= 0) items.add(row);
				pos++;
			}
		}
		// The header positions are looked up in itemIdList, so it follows the filtered rows.
		itemIdList.clear();
		for (ExpandableItem row : items) {
			itemIdList.add(row.getItemId());
		}

		notifyDataSetChanged();
	}
}
