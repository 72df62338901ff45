/*
 * Shows a student result list as a RecyclerView. Each item's type picks the row: 0 is a group row
 * built from a JSON object, with name, rank, score and memo icon, and 1 is a child row shown
 * through CustomGridRowView. The caller passes in the layouts for both row kinds. Tapping the memo
 * icon or arrow moves the child rows after a group into its invisibleChildren list, or puts them
 * back, while itemIds stays index-aligned with items. Taps on the name, rank or score only report
 * to the ListLoadListener. expandedPosition marks the last child shown by the latest expand, and
 * only that row may show its memo.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ListLoadListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.model.ExpandableItem;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.view.CustomGridRowView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ExpandableItem> items;
    /**
     * Row ids in the same order as items; indexOf here gives a group's current position after
     * earlier collapses or expands.
     */
    private ArrayList<String> itemIds;
    private ListLoadListener listener;
    private int headerLayout, memoLayout;
    /**
     * Position of the last child inserted by the latest expand, or -1 before any expand; child
     * binding shows the memo only at this position.
     */
    private int expandedPosition = -1;

    public GroupRowAdapter(Context context, int headerLay, int memoLay) {
        super();
        this.context = context;
        this.headerLayout = headerLay;
        this.memoLayout = memoLay;

        items = new ArrayList<>();
        itemIds = new ArrayList<>();
    }

    /**
     * items is kept by reference and must not be null, since its size is read at once; itemIds is
     * built from it here.
     */
    public GroupRowAdapter(Context context, List<ExpandableItem> items, int headerLay, int memoLay) {
        this.context = context;
        this.items = items;
        this.headerLayout = headerLay;
        this.memoLayout = memoLay;

        itemIds = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            itemIds.add(items.get(i).getItemId());
        }
        Logger.logError("mItemIdList(ori) = " + itemIds);
    }

    /**
     * Animates the arrow from 0 to 180 degrees when expand is true, or from 180 to 0 when false,
     * and holds the end angle.
     */
    public void rotateArrow(boolean expand, ImageView imageView, int duration) {
        float degree;
        if (expand) {
            degree = 0;
        } else {
            degree = 180;
        }

        RotateAnimation rotate = new RotateAnimation(degree, 180 - degree, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setFillAfter(true);
        rotate.setDuration(duration);
        rotate.setStartOffset(0);
        rotate.setRepeatCount(0);
        rotate.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator));

        imageView.startAnimation(rotate);
    }

    public void setListener(ListLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {

        final ExpandableItem item = items.get(position);

        switch (item.type) {
            case 0: // header row
                GroupHolder groupHolder = (GroupHolder) vh;
                groupHolder.item = item;

                // Each value is read by key from the item's JSON row through JsonUtil and then
                // shown as text.
                JSONObject row = item.getJsonObject();
                String stName = JsonUtil.getString(row, "stName");
                String stRank = JsonUtil.getString(row, "stRank");
                String examStCount = JsonUtil.getString(row, "examStCount");
                String stScore = JsonUtil.getString(row, "stScore");
                String maxScore = JsonUtil.getString(row, "maxScore");
                String stMemo = JsonUtil.getString(row, "stMemo");

                JSONArray detailList = JsonUtil.getArray(row, "detailList");
                // One hundred points per detail entry. Three entries give "/300"; with no
                // detailList array, sz falls back to 1, giving "/100".
                int sz = (detailList != null) ? detailList.length() : 1;

                groupHolder.nameView.setText(stName);
                groupHolder.rankView.setText(stRank + "/" + examStCount);
                groupHolder.gradeView.setText(stScore + "/" + (sz * 100));
                // A selected memo icon means the student has a non-empty memo.
                if (!StringDateUtils.isEmpty(stMemo)) {
                    groupHolder.memoIcon.setSelected(true);
                }else {
                    groupHolder.memoIcon.setSelected(false);
                }

                View.OnClickListener toggleListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This toggle runs with or without a listener, and only changes the list
                        // and the arrow.
                        boolean open = (item.invisibleChildren != null);
                        rotateArrow(open, groupHolder.toggleIcon, 200);

                        if (item.invisibleChildren == null) { // collapse: move the following child rows into invisibleChildren
                            item.invisibleChildren = new ArrayList<>();
                            int count = 0;
                            // Moves the type-1 rows after the group, up to the next non-child row,
                            // into invisibleChildren and keeps itemIds in step. Example: group at
                            // 2 followed by 3 children removes rows 3 to 5 and notifies (3, 3).
                            int pos = itemIds.indexOf(groupHolder.item.getItemId());
                            while (items.size() > pos + 1 && items.get(pos + 1).type == 1) {
                                item.invisibleChildren.add(items.remove(pos + 1));
                                itemIds.remove(pos + 1);
                                Logger.logDebug("count = " + count);
                                count++;
                            }
                            notifyItemRangeRemoved(pos + 1, count);

                        } else { // expand: put the hidden child rows back
                            int pos = itemIds.indexOf(groupHolder.item.getItemId());
                            int index = pos + 1;

                            for (ExpandableItem i : item.invisibleChildren) {
                                items.add(index, i);
                                itemIds.add(index, i.getItemId());
                                index++;
                            }
                            // sz counts the rows inserted. Example: group at 4 with 3 hidden
                            // children gives children at 5 to 7, sz 3 and expandedPosition 7.
                            int sz = index - pos - 1;
                            notifyItemRangeInserted(pos + 1, sz);
                            expandedPosition = pos + sz;
                            item.invisibleChildren = null;
                        }
                    }
                };

                // Reports the tap to the listener, with open true while the children are hidden,
                // and leaves the rows unchanged.
                View.OnClickListener detailListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null) {
                            boolean open = (item.invisibleChildren != null);
                            listener.onExpandItemOpen(open, position, item);
                            listener.onExpandItemClick(0, position, item);
                        }
                    }
                };

                // The memo icon and the arrow area both collapse or expand; the three text fields
                // open the detail.
                groupHolder.memoIcon.setOnClickListener(toggleListener);
                groupHolder.arrowToggle.setOnClickListener(toggleListener);
                groupHolder.nameView.setOnClickListener(detailListener);
                groupHolder.gradeView.setOnClickListener(detailListener);
                groupHolder.rankView.setOnClickListener(detailListener);


                break;

            case 1: // child row
                MemoHolder memoHolder = (MemoHolder) vh;
                memoHolder.item = item;
                JSONObject dataObj = item.getJsonObject();
                memoHolder.gridRow.setRowDataObj(dataObj);
                // Cleared first because holders are reused and may still hold another row's memo.
                memoHolder.memoText.setText("");

                String memo = JsonUtil.getString(dataObj, "stMemo");
                // The memo block shows only on the last child from the latest expand, and only if
                // its stMemo is non-empty; every other child row hides it.
                if (position == expandedPosition && !StringDateUtils.isEmpty(memo)) {
                    memoHolder.memoText.setText(memo);
                    memoHolder.memoLayout.setVisibility(View.VISIBLE);
                }
                else {
                    memoHolder.memoLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater vi;
        View v;
        switch (viewType) {
            // View types match item types: 0 uses the header layout and 1 the memo layout given to
            // the constructor.
            case 0:
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(headerLayout, parent, false);
                return new GroupHolder(v);

            case 1:
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(memoLayout, parent, false);
                return new MemoHolder(v);

        }
        // Any other type gets null, so items must use only 0 or 1.
        return null;
    }


    static private class GroupHolder extends RecyclerView.ViewHolder {
        public TextView nameView, rankView, gradeView;
        public ImageView memoIcon, toggleIcon;
        public RelativeLayout arrowToggle;

        public ExpandableItem item;

        /**
         * The header layout must hold all the ids looked up here; the arrow field is the tap area,
         * and the icon is what rotates.
         */
        public GroupHolder(View itemView) {
            super(itemView);
            LinearLayout layout = itemView.findViewById(R.id.layout_header);
            this.nameView = itemView.findViewById(R.id.txt_group_name);
            this.rankView = itemView.findViewById(R.id.txt_group_rank);
            this.gradeView = itemView.findViewById(R.id.txt_group_grade);
            this.memoIcon = itemView.findViewById(R.id.ic_group_memo);
            this.toggleIcon = itemView.findViewById(R.id.ic_group_toggle);
            this.arrowToggle = itemView.findViewById(R.id.btn_arrow_toggle);
        }
    }

    static private class MemoHolder extends RecyclerView.ViewHolder {
        public CustomGridRowView gridRow;
        public TextView memoText;
        public LinearLayout memoLayout;

        public ExpandableItem item;

        /**
         * Binds the grid row and the memo block that child rows show or hide.
         */
        public MemoHolder(View itemView) {
            super(itemView);
            this.gridRow = itemView.findViewById(R.id.grid_row_1);
            this.memoLayout = itemView.findViewById(R.id.layout_memo);
            this.memoText = itemView.findViewById(R.id.txt_memo);
        }

    }
}
