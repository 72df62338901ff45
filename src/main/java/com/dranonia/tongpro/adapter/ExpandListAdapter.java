/*
 * Shows a flat list of ExpandableItem rows as a RecyclerView, where each item's type picks the row
 * kind: 0 is a collapsible group, 1 is a child and 2 is a fixed header. Collapsing a group moves
 * the child rows right after it out of items and into that group's invisibleChildren list;
 * expanding puts them back in the same place. itemIds is kept index-for-index with items so a
 * tapped group can find its current position. Clicks are passed to the ListLoadListener, and
 * expandMode 1 also lets child rows toggle their selected flag.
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
import com.dranonia.tongpro.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpandListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ExpandableItem> items;
    /**
     * Ids of the rows in items, in the same order; every insert or remove on items is repeated
     * here so that indexOf gives a row's current position.
     */
    private ArrayList<String> itemIds;
    private ListLoadListener listener;
    /**
     * Only the value 1 matters: child rows then get the row colour, a visible select icon and
     * click-to-toggle selection; any other value hides the icon.
     */
    private int expandMode = -1;


    public ExpandListAdapter(Context context, int expandMode) {
        super();
        this.context = context;
        this.expandMode = expandMode;
        items = new ArrayList<>();
    }

    /**
     * A null list is ignored. Otherwise the given list is kept as is, not copied, so collapse and
     * expand change the caller's list too, and itemIds is rebuilt from it before the whole view is
     * refreshed.
     */
    public void setItems(List<ExpandableItem> items) {
        if (items != null) {
            itemIds = new ArrayList();
            this.items = items;
            for (int i = 0; i < this.items.size(); i++) {
                itemIds.add(this.items.get(i).getItemId());
            }
            Logger.logError("mItemIdList(addAll) = " + itemIds);
            notifyDataSetChanged();
        }
    }

    /**
     * Turns the arrow from 0 to 180 degrees when expand is true and from 180 to 0 when false,
     * around its centre; a duration of 0 sets the end angle at once.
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
        // Keeps the end angle once the animation stops, so the arrow stays turned.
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
        // The item's type doubles as the view type, so onCreateViewHolder and onBindViewHolder
        // choose the same holder for it.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {

        final ExpandableItem item = items.get(position);

        switch (item.type) {
            case 2: // header row
                final HeaderHolder header = (HeaderHolder) vh;
                // Type-2 headers never collapse, so their arrow is fixed at 90 degrees instead of
                // being animated.
                header.toggleIcon.setRotation(90);
                header.title.setText(item.name);
                header.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onExpandItemClick(1, header.getAdapterPosition(), item);
                        }
                    }
                });
                break;

            case 1: // child row
                final ChildHolder child = (ChildHolder) vh;
                // The row colour is set only in mode 1, so outside that mode the title keeps its
                // layout background.
                if(expandMode == 1) {
                    child.title.setBackgroundColor(DeviceUtils.getColorCompat(context, R.color.expand_row_color));
                    child.selectIcon.setVisibility(View.VISIBLE);
                }
                else {
                    child.selectIcon.setVisibility(View.GONE);
                }
                // Holders are reused for other rows, so the icon is reset first and then set from
                // this item's flag.
                child.selectIcon.setSelected(false);
                if(item.isSelected())
                    child.selectIcon.setSelected(true);

                child.title.setText(item.name);
                child.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Selection only toggles while a listener is set, because this code
                            // sits inside the listener null check.
                            if(expandMode == 1) {
                                if(item.isSelected()) {
                                    item.setSelected(false);
                                }
                                else {
                                    item.setSelected(true);
                                }
                                notifyItemChanged(child.getAdapterPosition());
                                Logger.logDebug("item = " + item);
                            }
                            listener.onExpandItemClick(1, child.getAdapterPosition(), item);
                        }
                    }
                });
                break;


            case 0: // expandable group row
                final HeaderHolder toggle = (HeaderHolder) vh;
                toggle.item = item;
                toggle.title.setText(item.name);
                // A null invisibleChildren means the group is open. Binding sets the arrow to
                // match with no animation, so reused holders don't show a stale angle.
                if (item.invisibleChildren == null) {
                    rotateArrow(true, toggle.toggleIcon, 0);
                } else {
                    rotateArrow(false, toggle.toggleIcon, 0);
                }
                toggle.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // open is true when the children are hidden now, meaning this tap will
                            // expand the group.
                            boolean open = item.invisibleChildren != null;
                            rotateArrow(open, toggle.toggleIcon, 200);
                            listener.onExpandItemOpen(open, toggle.getAdapterPosition(), item);
                            listener.onExpandItemClick(0, toggle.getAdapterPosition(), item);
                        }

                        if (item.invisibleChildren == null) { // collapse: move the following child rows into invisibleChildren
                            item.invisibleChildren = new ArrayList<>();
                            int count = 0;
                            // The position is looked up by id at tap time, not taken from the bind
                            // position, because earlier collapses and expands may have shifted the
                            // rows. indexOf returns the first match, so group ids need to be
                            // distinct.
                            int pos = itemIds.indexOf(toggle.item.getItemId());
                            // Takes child rows until the next row that isn't type 1, or until the
                            // list ends. Example: rows [G, C, C, G] with the group at 0 gives pos
                            // 0; rows 1 and 2 are moved out, count becomes 2, and
                            // notifyItemRangeRemoved(1, 2) follows.
                            while (items.size() > pos + 1 && items.get(pos + 1).type == 1) {
                                item.invisibleChildren.add(items.remove(pos + 1));
                                itemIds.remove(pos + 1);
                                count++;
                            }
                            notifyItemRangeRemoved(pos + 1, count);

                        } else { // expand: put the hidden child rows back
                            int pos = itemIds.indexOf(toggle.item.getItemId());
                            int index = pos + 1;
                            // Children go back in stored order starting just after the group, and
                            // index ends one past the last one inserted.
                            for (ExpandableItem i : item.invisibleChildren) {
                                items.add(index, i);
                                itemIds.add(index, i.getItemId());
                                index++;
                            }
                            // Example: group at 0 with 2 hidden children gives index 3, so
                            // notifyItemRangeInserted(1, 2).
                            notifyItemRangeInserted(pos + 1, index - pos - 1);
                            // Setting this back to null marks the group as open again.
                            item.invisibleChildren = null;
                        }
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater vi;
        View v;
        // Types 0 and 2 share the header layout and holder; only their binding differs.
        switch (viewType) {
            case 2:
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_expand_list_header, parent, false);
                return new HeaderHolder(v);

            case 1:
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_expand_list_child, parent, false);
                return new ChildHolder(v);

            case 0:
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_expand_list_header, parent, false);
                return new HeaderHolder(v);
        }
        // Returns null for any type other than 0, 1 or 2, so items must use only those.
        return null;
    }

    // Static inner class to initialize the views of rows
    static private class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public LinearLayout layout;
        public ImageView toggleIcon;
        /**
         * Set only for type-0 rows; the click handler uses its id to find the row's current
         * position.
         */
        public ExpandableItem item;

        public HeaderHolder(View itemView) {
            super(itemView);
            this.layout = itemView.findViewById(R.id.layout_header);
            this.title = itemView.findViewById(R.id.header_title);
            this.toggleIcon = itemView.findViewById(R.id.btn_expand_toggle);
        }
    }

    // Static inner class to initialize the views of rows
    static private class ChildHolder extends RecyclerView.ViewHolder {
        public ImageView selectIcon;
        public TextView title;

        /**
         * The child layout must contain both ids, or the fields stay null and binding fails.
         */
        public ChildHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.child_title);
            this.selectIcon = itemView.findViewById(R.id.child_select_icon);
        }

    }
}
