package com.dranonia.tongpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dranonia.tongpro.ItemClickListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the board list (1 앨범, 4 알림장, 41 과제) from GetCommunityList. A row whose "isShowTab"
 * is true shows the date header above it, and the last row shows the loading wheel while more
 * pages may come. Header and wheel live inside the rows, so getItemCount counts data rows only.
 */
public class AlrimListAdapter extends RecyclerView.Adapter<AlrimListAdapter.AlrimViewHolder> {

    private Context context;
    private int openType;
    private RequestManager glide;
    private RecyclerView recyclerView;
    private ItemClickListener listener;

    private JSONArray rows = new JSONArray();
    /**
     * Starts true, so the wheel stays hidden until a caller says more data may come.
     */
    private boolean lastDataReached = true;

    public static class AlrimViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout dateLayout;
        public TextView dateText;
        public RelativeLayout rowLayout;
        public ImageView thumbImage;
        public TextView targetText;
        public TextView newText;
        public TextView titleText;
        public TextView contentsText;
        public TextView writerText;
        public TextView countText;
        public LinearLayout hwCheckLayout;
        public TextView hwInfoText;
        public Button hwCheckButton;
        public View loadMoreLayout;
        public JSONObject row;

        public AlrimViewHolder(View itemView) {
            super(itemView);
            dateLayout = itemView.findViewById(R.id.layout_date_tab);
            dateText = itemView.findViewById(R.id.txt_date_tab);
            rowLayout = itemView.findViewById(R.id.row_layout);
            thumbImage = itemView.findViewById(R.id.img_alrim_thumb);
            targetText = itemView.findViewById(R.id.txt_alrim_target);
            newText = itemView.findViewById(R.id.txt_alrim_new);
            titleText = itemView.findViewById(R.id.txt_alrim_title);
            contentsText = itemView.findViewById(R.id.txt_alrim_contents);
            writerText = itemView.findViewById(R.id.txt_alrim_writer);
            countText = itemView.findViewById(R.id.txt_alrim_count);
            hwCheckLayout = itemView.findViewById(R.id.layout_hw_check);
            hwInfoText = itemView.findViewById(R.id.txt_hw_info);
            hwCheckButton = itemView.findViewById(R.id.btn_hw_check);
            loadMoreLayout = itemView.findViewById(R.id.layout_load_more);
        }
    }

    public AlrimListAdapter(Context context, int openType, RequestManager glide, RecyclerView recyclerView) {
        this.context = context;
        this.openType = openType;
        this.glide = glide;
        this.recyclerView = recyclerView;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the rows and goes back to the top of the list, since a replace is a new first page.
     */
    public void setItems(JSONArray rows) {
        // A null array becomes an empty one, so rows is never null and getItemCount can always
        // call length().
        this.rows = (rows == null) ? new JSONArray() : rows;
        notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    /**
     * Appends one row without notifying: the caller notifies the whole appended range at once.
     */
    public void addItem(JSONObject row) {
        rows.put(row);
    }

    /**
     * Only the last row carries the wheel, so only that row is redrawn.
     */
    public void setLastDataReached(boolean lastDataReached) {
        this.lastDataReached = lastDataReached;
        if (rows.length() > 0) {
            notifyItemChanged(rows.length() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return rows.length();
    }

    @Override
    public AlrimViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View viewItem = LayoutInflater.from(context)
                .inflate(R.layout.row_alrim_list, viewGroup, false);
        return new AlrimViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(final AlrimViewHolder holder, int position) {
        // The row is kept on the holder so the click listener hands over the row this holder shows
        // now, not one from an earlier bind.
        holder.row = JsonUtil.getObjectAt(rows, position);

        // 날짜 헤더: 같은 날짜의 첫 글에만 표시
        boolean isShowTab = JsonUtil.getBooleanOrDefault(holder.row, "isShowTab", false);
        String registDT = JsonUtil.getStringOrDefault(holder.row, "cmt_registDT", "");
        holder.dateLayout.setVisibility(isShowTab ? View.VISIBLE : View.GONE);
        holder.dateText.setText(formatDate(registDT));

        String targetName = JsonUtil.getStringOrDefault(holder.row, "targetName", "");
        String className = JsonUtil.getStringOrDefault(holder.row, "studentClassName", "");
        // A class name is added in parentheses: target "A" with class "B" becomes "A (B)". With no
        // class, the target stays alone.
        if (!StringDateUtils.isEmpty(className)) {
            targetName = targetName + " (" + className + ")";
        }
        holder.targetText.setText(targetName);
        holder.titleText.setText(JsonUtil.getStringOrDefault(holder.row, "cmt_title", ""));
        holder.contentsText.setText(JsonUtil.getStringOrDefault(holder.row, "cmt_contents", ""));
        holder.writerText.setText(JsonUtil.getStringOrDefault(holder.row, "writerName", "") + "  "
                + JsonUtil.getStringOrDefault(holder.row, "cmt_registTime", ""));
        // "isRead" defaults to 1, so a row without the field shows no new mark; only 0 shows it.
        holder.newText.setVisibility(JsonUtil.getIntOrDefault(holder.row, "isRead", 1) == 0 ? View.VISIBLE : View.GONE);
        holder.countText.setText(buildCountText(holder.row));

        // 사진: 첫 사진의 썸네일
        String thumbImgUrl = JsonUtil.getStringOrDefault(holder.row, "thumbImgUrl", "");
        // A recycled holder may still have a load running for another row's thumbnail. Clearing it
        // first keeps that image from landing here, even when this row has no thumbnail.
        Glide.clear(holder.thumbImage);
        if (StringDateUtils.isEmpty(thumbImgUrl)) {
            holder.thumbImage.setVisibility(View.GONE);
        } else {
            holder.thumbImage.setVisibility(View.VISIBLE);
            glide.load(ImageUtils.convertImageUrlWithWidth(thumbImgUrl, 100))
                    .centerCrop()
                    .placeholder(R.drawable.img_noimg)
                    .into(holder.thumbImage);
        }

        // 과제: 완료/미완료/미검사 수와 과제 검사 버튼
        if (openType == 41) {
            holder.hwCheckLayout.setVisibility(View.VISIBLE);
            holder.hwInfoText.setText(buildHwInfoText(JsonUtil.getStringOrDefault(holder.row, "hwInfo", "")));
        } else {
            holder.hwCheckLayout.setVisibility(View.GONE);
        }

        // Set on every bind because holders are recycled: a holder that showed the wheel on the
        // old last row must hide it again. Only the last row shows it, and only while
        // lastDataReached is false.
        holder.loadMoreLayout.setVisibility(
                (!lastDataReached && position == rows.length() - 1) ? View.VISIBLE : View.GONE);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view's id tells the listener which action was asked: row_layout
                // opens the post, btn_hw_check opens the homework check.
                if (listener != null) {
                    // The position is read at click time, not at bind, since rows may have moved
                    // since then. It is RecyclerView.NO_POSITION (-1) while the row is being
                    // removed.
                    listener.onItemClick(view, holder.getAdapterPosition(), holder.row);
                }
            }
        };
        holder.rowLayout.setOnClickListener(clickListener);
        holder.hwCheckButton.setOnClickListener(clickListener);
    }

    /**
     * "yyyy.MM.dd" becomes "yyyy.MM.dd (요일)"; a date that does not parse is shown as it is.
     */
    private String formatDate(String registDT) {
        Calendar calendar = StringDateUtils.parseCalendarOrNull(registDT, "yyyy.MM.dd");
        if (calendar == null) {
            return registDT;
        }
        return registDT + " (" + StringDateUtils.getKoreanDayOfWeek(calendar) + ")";
    }

    private String buildCountText(JSONObject row) {
        int readCount = JsonUtil.getIntOrDefault(row, "readCount", 0);
        int notReadCount = JsonUtil.getIntOrDefault(row, "notReadCount", 0);
        StringBuilder sb = new StringBuilder();
        // The second number is the total of recipients: 3 read and 2 unread give "확인 3/5".
        sb.append("확인 ").append(readCount).append("/").append(readCount + notReadCount);
        sb.append("  댓글 ").append(JsonUtil.getIntOrDefault(row, "commentCount", 0));
        sb.append("  스티커 ").append(JsonUtil.getIntOrDefault(row, "likeCount", 0));

        int photoCount = JsonUtil.getIntOrDefault(row, "photoCount", 0);
        int fileCount = JsonUtil.getIntOrDefault(row, "fileCount", 0);
        int linkCount = JsonUtil.getIntOrDefault(row, "linkCount", 0);
        // Photo, file and link counts appear only when above zero. The other three counts always
        // appear, as 0 when missing.
        if (photoCount > 0) sb.append("  사진 ").append(photoCount);
        if (fileCount > 0) sb.append("  파일 ").append(fileCount);
        if (linkCount > 0) sb.append("  링크 ").append(linkCount);
        return sb.toString();
    }

    /**
     * hwInfo is "완료/미완료/미검사" counts, e.g. "3/2/1" (or with commas, as AtvHomeWorkCheck
     * also accepts). Any other text is shown as it is.
     */
    private String buildHwInfoText(String hwInfo) {
        // Slashes become commas so both separators split alike: "3/2/1" and "3,2,1" both give "완료
        // 3 / 미완료 2 / 미검사 1". Parts after the third are dropped.
        String[] list = hwInfo.replaceAll("/", ",").split(",");
        // An empty hwInfo splits into one empty part, so it comes back unchanged as an empty text.
        if (list.length < 3) {
            return hwInfo;
        }
        return "완료 " + list[0].trim() + " / 미완료 " + list[1].trim() + " / 미검사 " + list[2].trim();
    }

}
