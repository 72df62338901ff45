/*
 * Keeps one JSONArray of reader rows and binds each to a single row layout. setItems replaces the
 * array and redraws everything, while addItem appends and announces only the one new position.
 * Binding picks a display name through fallbacks, builds a user-type line that avoids showing the
 * same name twice, hides an empty read time, and loads a circle-cropped profile photo through the
 * RequestManager given to the constructor.
 */
package com.dranonia.tongpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recipients of a post who read it (or did not), from the GetCommunityInfoLikeRead "entity" rows:
 * one row per target student with the student's class, the parents' names, their user type, the
 * profile photo and the time it was read.
 */
public class ReadUnreadAdapter extends RecyclerView.Adapter<ReadUnreadAdapter.ReaderViewHolder> {

    /**
     * Used both to inflate rows and to build the circle-crop transformation for each photo load.
     */
    private Context context;
    /**
     * Every profile photo goes through this RequestManager rather than a new Glide.with(...).
     */
    private RequestManager glide;
    /**
     * Never null: setItems swaps a null argument for an empty array, so getItemCount and addItem
     * need no null check.
     */
    private JSONArray rows = new JSONArray();

    public static class ReaderViewHolder extends RecyclerView.ViewHolder {

        public ImageView profileImage;
        public TextView nameText;
        public TextView classText;
        public TextView userTypeText;
        public TextView readDateText;

        public ReaderViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.img_reader_face);
            nameText = itemView.findViewById(R.id.txt_reader_name);
            classText = itemView.findViewById(R.id.txt_reader_class);
            userTypeText = itemView.findViewById(R.id.txt_reader_type);
            readDateText = itemView.findViewById(R.id.txt_reader_date);
        }
    }

    public ReadUnreadAdapter(Context context, RequestManager glide) {
        this.context = context;
        this.glide = glide;
    }

    public void setItems(JSONArray rows) {
        // A non-null array is kept by reference, so later addItem calls also append to the
        // caller's array.
        this.rows = (rows == null) ? new JSONArray() : rows;
        notifyDataSetChanged();
    }

    public void addItem(JSONObject row) {
        rows.put(row);
        // Only the appended index is announced; for example, with 3 rows the new row is position
        // 3.
        notifyItemInserted(rows.length() - 1);
    }

    @Override
    public int getItemCount() {
        return rows.length();
    }

    @Override
    public ReaderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View viewItem = LayoutInflater.from(context).inflate(R.layout.row_read_unread, viewGroup, false);
        return new ReaderViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(ReaderViewHolder holder, int position) {
        JSONObject row = JsonUtil.getObjectAt(rows, position);

        // The student's name, or the member's own name for a row without a student.
        String name = JsonUtil.getStringOrDefault(row, "stName", "");
        if (StringDateUtils.isEmpty(name)) {
            name = JsonUtil.getStringOrDefault(row, "userName", "");
        }
        if (StringDateUtils.isEmpty(name)) {
            name = "이름없";
        }
        holder.nameText.setText(name);
        holder.classText.setText(JsonUtil.getStringOrDefault(row, "c_className", ""));

        // "학부모 홍길동" : user type and the names of the members (parents) behind the row.
        String userType = JsonUtil.getStringOrDefault(row, "userType", "");
        String userName = JsonUtil.getStringOrDefault(row, "userName", "");
        // When the shown name came from the userName fallback, only the type is shown so the name
        // does not appear twice; otherwise trim removes the leading space that an empty userType
        // would leave.
        holder.userTypeText.setText(userName.equals(name) ? userType : (userType + " " + userName).trim());

        String readDT = JsonUtil.getStringOrDefault(row, "readDT", "");
        holder.readDateText.setText(readDT);
        // Rows with no read time collapse the field rather than leave a blank line.
        holder.readDateText.setVisibility(StringDateUtils.isEmpty(readDT) ? View.GONE : View.VISIBLE);

        // A recycled row may still be loading another member's photo.
        Glide.clear(holder.profileImage);
        String imgUrl = JsonUtil.getStringOrDefault(row, "u_imgUrl", "");
        if (StringDateUtils.isEmpty(imgUrl)) {
            // With no URL the default image is set directly, and no request is made.
            holder.profileImage.setImageResource(R.drawable.no_img_profile);
        } else {
            // Width 100 is passed to the URL converter; the placeholder and error images are the
            // same default, so a failed load looks like a row with no photo.
            glide.load(ImageUtils.convertImageUrlWithWidth(imgUrl, 100))
                    .bitmapTransform(new CropCircleTransformation(context))
                    .placeholder(R.drawable.no_img_profile)
                    .error(R.drawable.no_img_profile)
                    .into(holder.profileImage);
        }
    }

}
