/*
 * Shows who left a sticker reaction, using a JSON array passed in the intent extra
 * BUNDLE_KEY_JSON. shouldLoadData parses that array, and onInitListeners puts it into a vertical
 * RecyclerView through StickerAdapter with pull-to-refresh turned off. For each entry the adapter
 * shows the user's name and type, a profile image loaded with Glide, and a sticker icon and label
 * chosen from the entry's cmtl_likeNumber. The list itself is not requested here; only profile
 * images are fetched.
 */
package com.dranonia.tongpro.atv.community;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.view.MyImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvStickerList extends BaseActivity {
    private RecyclerView recyclerView = null;
    private SwipeRefreshLayout swipeLayout;

    private StickerAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private Map<String, String> emojiIndex = new HashMap<String, String>();

    /**
     * Entries for the list; kept across calls to shouldLoadData when the intent carries no JSON.
     */
    private JSONArray stickerList;

    @Override
    protected void onInitViews() {

        addCenterView(R.layout.atv_sticker_list);
    }

    @Override
    protected void onLoadData() {

    }

    @Override
    protected void onInitContent() {
        swipeLayout = findViewById(R.id.swipe_layout);
        recyclerView = findViewById(R.id.recyclerview_sticker);
    }

    @Override
    protected boolean shouldLoadData() {
        // A non-empty extra always replaces the list. With no extra, an existing list is kept, and
        // otherwise an empty array is used; every path returns true.
        String listJson = getIntent().getStringExtra("BUNDLE_KEY_JSON");
        if (!StringDateUtils.isEmpty(listJson)) {
            stickerList = JsonUtil.parseArray(listJson);
        } else {
            if (stickerList != null) {
                return true;
            }
            stickerList = new JSONArray();
        }

        return true;
    }

    @Override
    protected void onInitListeners() {
        setTitleText("스티커");
        recyclerView.setVisibility(View.VISIBLE);
        Glide.with(getContext2());

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new StickerAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setItems(stickerList);
        // With load-more enabled, getItemViewType reports every position as an item row, so the
        // progress row is not created on this screen.
        adapter.setLoadMoreEnabled(true);
        // Pull-to-refresh is turned off, so the list changes only through setItems.
        swipeLayout.setEnabled(false);
    }

    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_LOADMORE = 1;

        private JSONArray items = new JSONArray();
        private boolean loadMoreEnabled;

        /**
         * Ends with items pointing at the passed array itself, not a copy, and redraws every row,
         * so later changes to that array appear on the next bind.
         */
        public void setItems(JSONArray items) {
            if (this.items != null || this.items.length() > 0) {
                this.items = new JSONArray();
            }
            this.items = items;
            notifyDataSetChanged();
        }

        public void setLoadMoreEnabled(boolean loadMoreEnabled) {
            this.loadMoreEnabled = loadMoreEnabled;
        }

        /**
         * When load-more is off, the last position becomes the progress row: with 3 items,
         * position 2 gives position + 1 equal to the count and returns TYPE_LOADMORE.
         */
        @Override
        public int getItemViewType(int position) {
            Logger.logDebug("positionposition = " + (position + 1) + " / getItemCount() = " + getItemCount());
            if (loadMoreEnabled) {
                return TYPE_ITEM;
            }
            return (position + 1) == getItemCount() ? TYPE_LOADMORE : TYPE_ITEM;
        }

        /**
         * Inflates row_sticker for item rows and load_more_progress for the progress row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_sticker, viewGroup, false);
                return new StickerViewHolder(view);
            } else if (viewType == TYPE_LOADMORE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.load_more_progress, viewGroup, false);
                return new LoadMoreViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof StickerViewHolder) {

                StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

                // Holders are recycled, so every view is reset to its default before this row's
                // values are applied; otherwise a previous row's name, label or image could stay
                // visible.
                stickerViewHolder.profileImage.setImageResource(R.drawable.no_img_profile);
                stickerViewHolder.stickerImage.setImageResource(R.drawable.empty);
                stickerViewHolder.userTypeText.setText("");
                stickerViewHolder.stickerLabel.setText("");
                stickerViewHolder.nameText.setText("");

                final JSONObject object = JsonUtil.getObjectAt(items, position);
                stickerViewHolder.item = object;

                JsonUtil.getIntOrDefault(object, "u_userNumber", 0);
                String userType = JsonUtil.getStringOrDefault(object, "userType", "");
                String profileImgUrl = JsonUtil.getStringOrDefault(object, "u_imgUrl", "");
                String name = JsonUtil.getStringOrDefault(object, "userName", "");
                String userId = JsonUtil.getStringOrDefault(object, "userID", "");

                // Emoji Sticker 가져오는 부분
                int stickerIcon = R.drawable.ic_pop_like;
                String stickerName = "좋아요";
                // A missing cmtl_likeNumber counts as 1, the first sticker, matching the icon and
                // label set before the switch.
                int likeNumber = JsonUtil.getIntOrDefault(object, "cmtl_likeNumber", 1);
                if(StringDateUtils.isEmpty(name)) {
                    // Entries with no name show a fixed placeholder instead of a blank.
                    name = "이름없";
                }

                if(StringDateUtils.isEmpty(userId)) {
                }

                // Values 1 to 5 each select one icon and label pair. Any other value, such as 0 or
                // 6, gives icon 0 and an empty label, and setImageResource(0) leaves the sticker
                // image with no drawable.
                switch (likeNumber) {
                    case 1:
                        stickerIcon = R.drawable.ic_pop_like;
                        stickerName = "좋아요";
                        break;

                    case 2:
                        stickerIcon = R.drawable.ic_pop_thanks;
                        stickerName = "감사해요";
                        break;

                    case 3:
                        stickerIcon = R.drawable.ic_pop_moved;
                        stickerName = "감동이야";
                        break;

                    case 4:
                        stickerIcon = R.drawable.ic_pop_great;
                        stickerName = "멋져요";
                        break;

                    case 5:
                        stickerIcon = R.drawable.ic_pop_fighting;
                        stickerName = "파이팅";
                        break;

                    default:
                        stickerIcon = 0;
                        stickerName = "";
                        break;
                }

                stickerViewHolder.nameText.setText(name);
                stickerViewHolder.stickerLabel.setText(stickerName);
                stickerViewHolder.userTypeText.setText(userType);
                stickerViewHolder.userTypeText.setTextColor(Color.parseColor("#e0788c"));

                stickerViewHolder.stickerImage.setVisibility(View.VISIBLE);
                stickerViewHolder.profileImage.setImageResource(R.drawable.no_img_profile);

                // The profile placeholder is already set above, so only a non-empty URL starts a
                // Glide load.
                if (!StringDateUtils.isEmpty(profileImgUrl)) {
                    loadImage(stickerViewHolder.profileImage, profileImgUrl, "/app100/", R.drawable.no_img_profile);

                }
                stickerViewHolder.stickerImage.setImageResource(stickerIcon);

            } else if (holder instanceof LoadMoreViewHolder) {

                LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;

            }

        }

        /**
         * An empty URL shows defaultResId and returns. Otherwise the view is made visible and
         * Glide loads the address, showing defaultResId until the image arrives. A value beginning
         * with "HTTPS:" passes unchanged because the check lowercases first, while a bare path
         * such as "img/a.png" is converted.
         */
        private void loadImage(final ImageView imageView, String url, String folder,
                               final int defaultResId) {
            if (StringDateUtils.isEmpty(url)) {
                imageView.setImageResource(defaultResId);
                return;
            }
            imageView.setVisibility(View.VISIBLE);
            // URLs that start with "http" are used as they are. Other values are converted through
            // MyImageView.
            String imageUrl = url.toLowerCase().startsWith("http") ? url : MyImageView
                    .convertImageUrl(url);
            Logger.logError("imageUrl : " + imageUrl);
            Glide.with(imageView.getContext()).load(imageUrl).placeholder(defaultResId).into(imageView);

        }

        /**
         * The count is the array length; when the progress row is used, it takes the last of these
         * positions rather than an extra one.
         */
        @Override
        public int getItemCount() {
            return items.length();
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            public MyImageView profileImage;

            public MyImageView stickerImage;

            public TextView userTypeText;

            public TextView stickerLabel;

            public TextView nameText;


            /**
             * Entry bound to this row, replaced on each bind.
             */
            public JSONObject item;

            public StickerViewHolder(View view) {
                super(view);
                profileImage = view.findViewById(R.id.imgFace);
                stickerImage = view.findViewById(R.id.iconSticker);
                userTypeText = view.findViewById(R.id.txtUserType);
                stickerLabel = view.findViewById(R.id.txtStickerLabel);
                nameText = view.findViewById(R.id.txtName);
            }

        }

        /**
         * Holder for the progress row; it binds no data.
         */
        public class LoadMoreViewHolder extends RecyclerView.ViewHolder {

            public LoadMoreViewHolder(View view) {
                super(view);
                ProgressWheel loadProgressBar = view.findViewById(R.id.load_more_progressbar);
            }
        }
    }
}
