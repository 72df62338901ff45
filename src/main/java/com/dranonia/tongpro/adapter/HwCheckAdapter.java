package com.dranonia.tongpro.adapter;

import android.graphics.Color;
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
 * Students of one class with their homework state ("finishYN": Y 완료, N 미완료, anything else
 * 미검사). As in UserSelectAdapter, each row's selection is kept inside the row object under
 * "isRowSelected".
 */
public class HwCheckAdapter extends RecyclerView.Adapter<HwCheckAdapter.HwCheckViewHolder> {

    /**
     * Never null; a non-null array given to setItems is kept by reference, so toggles write into
     * the caller's JSON objects.
     */
    private JSONArray rows = new JSONArray();
    private ItemClickListener listener;

    public static class HwCheckViewHolder extends RecyclerView.ViewHolder {

        public View rowLayout;
        public TextView nameText;
        public TextView stateText;
        public ImageView selectIcon;
        public JSONObject row;

        public HwCheckViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.row_hw_check_layout);
            nameText = itemView.findViewById(R.id.txt_hw_student_name);
            stateText = itemView.findViewById(R.id.txt_hw_state);
            selectIcon = itemView.findViewById(R.id.img_hw_select_icon);
        }

    }

    public HwCheckAdapter() {
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(JSONArray rows) {
        // Null becomes an empty array, so getItemCount and setAllSelected always have something to
        // loop over.
        this.rows = (rows == null) ? new JSONArray() : rows;
        notifyDataSetChanged();
    }

    /**
     * Writes the flag into every row and redraws all of them.
     */
    public void setAllSelected(boolean value) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = JsonUtil.getObjectAt(rows, i);
            // Writes into the row objects themselves, so the caller's array sees the new flags
            // too.
            JsonUtil.putValue(row, "isRowSelected", value);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.length();
    }

    @Override
    public void onBindViewHolder(final HwCheckViewHolder holder, int position) {
        holder.row = JsonUtil.getObjectAt(rows, position);
        boolean isSelected = JsonUtil.getBooleanOrDefault(holder.row, "isRowSelected", false);

        holder.nameText.setText(JsonUtil.getStringOrDefault(holder.row, "stName", ""));

        // A missing "finishYN", or any value other than "Y" or "N", falls through to 미검사.
        String finishYN = JsonUtil.getStringOrDefault(holder.row, "finishYN", "");
        if (finishYN.equals("Y")) {
            holder.stateText.setText("완료");
            holder.stateText.setTextColor(Color.parseColor("#3a8fd9"));
        } else if (finishYN.equals("N")) {
            holder.stateText.setText("미완료");
            holder.stateText.setTextColor(Color.parseColor("#e0788c"));
        } else {
            holder.stateText.setText("미검사");
            holder.stateText.setTextColor(Color.parseColor("#999999"));
        }

        // Selection is read from the row on every bind, so a recycled holder shows this row's
        // state, not the one it drew last.
        holder.rowLayout.setSelected(isSelected);
        holder.selectIcon.setSelected(isSelected);
        holder.selectIcon.setImageResource(isSelected
                ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As in UserSelectAdapter: with no listener nothing is toggled, and the flag is
                // flipped before the listener runs, so the row it receives has its new state.
                if (listener != null) {
                    // The flag is read from the row at click time, so the toggle starts from the
                    // row's current value, not the one captured at bind.
                    boolean isSelected = JsonUtil.getBooleanOrDefault(holder.row, "isRowSelected", false);
                    JsonUtil.putValue(holder.row, "isRowSelected", !isSelected);
                    // Redraws this row only; the flag it reads is already written into the row
                    // object.
                    notifyItemChanged(holder.getAdapterPosition());
                    listener.onItemClick(view, holder.getAdapterPosition(), holder.row);
                }
            }
        });
    }

    @Override
    public HwCheckViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View viewItem = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_hw_check, viewGroup, false);
        return new HwCheckViewHolder(viewItem);
    }

}
