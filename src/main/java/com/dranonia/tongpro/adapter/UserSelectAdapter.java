package com.dranonia.tongpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.ItemClickListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for a selectable user list backed by a JSONArray; each row's selection state is kept
 * inside the row object itself under "isRowSelected".
 */
public class UserSelectAdapter extends RecyclerView.Adapter<UserSelectAdapter.UserViewHolder> {

    /**
     * Never null: setRows and clear replace it with an empty array, so getItemCount and binding
     * need no null check.
     */
    private JSONArray rows = new JSONArray();
    private ItemClickListener listener;

    public static class UserViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ImageView selectIcon;
        /**
         * Row bound at the last onBindViewHolder; the click handler reads and writes this object,
         * so a toggle changes the shared JSON held in rows.
         */
        public JSONObject row;

        public UserViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            selectIcon = itemView.findViewById(R.id.row_select_icon);
        }

    }

    public UserSelectAdapter(Context context) {
    }

    public void clear() {
        rows = new JSONArray();
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the flag into every row and redraws all of them; on an empty list it only triggers a
     * redraw.
     */
    public void setAllSelected(boolean value) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = JsonUtil.getObjectAt(rows, i);
            JsonUtil.putValue(row, "isRowSelected", value);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.length();
    }

    public void setRows(JSONArray rows) {
        // A null argument becomes an empty list. A non-null array is kept by reference, so later
        // toggles write into the caller's JSON objects.
        this.rows = (rows == null) ? new JSONArray() : rows;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, int position) {
        // Rows with no "isRowSelected" key show as unselected.
        holder.row = JsonUtil.getObjectAt(rows, position);
        boolean isSelected = JsonUtil.getBooleanOrDefault(holder.row, "isRowSelected", false);

        String rUid = JsonUtil.getString(holder.row, "u_userNumber");
        String rName = JsonUtil.getString(holder.row, "stName");

        holder.selectIcon.setSelected(isSelected);
        holder.titleView.setText(rName);
        holder.titleView.setTag(rUid);
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, tapping does nothing: the selection is not toggled either.
                if (listener != null) {
                    boolean isSelected = JsonUtil.getBooleanOrDefault(holder.row, "isRowSelected", false);
                    // The flag is flipped before the listener runs, so the row the listener
                    // receives already has its new state.
                    JsonUtil.putValue(holder.row, "isRowSelected", isSelected ? false : true);
                    // The position is read at click time rather than captured from binding, so it
                    // still matches after the list has moved items.
                    notifyItemChanged(holder.getAdapterPosition());
                    listener.onItemClick(view, holder.getAdapterPosition(), holder.row);
                }
            }
        });

    }

    @Override
    public UserSelectAdapter.UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View viewItem =
                LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.row_user_select_item, viewGroup, false);
        return new UserViewHolder(viewItem);
    }

}
