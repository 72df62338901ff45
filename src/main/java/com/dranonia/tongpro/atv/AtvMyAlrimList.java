/*
 * Shows the signed-in member's alarms in a paged RecyclerView with pull-to-refresh. loadAlarmList
 * requests one page from the alarm list API and maps each server row onto display keys. It then
 * replaces alarmItems or appends to it, and the adapter reads positions straight from that array.
 * totalCount, read from the first row's "totalCnt", decides whether a progress footer row exists
 * and whether the endless scroll listener requests another page. Tapping a row marks it read
 * locally and on the server, then opens a detail screen or a notice popup depending on its type.
 * onInitContent must have run before onInitListeners and onLoadData, because those use the views
 * it looks up.
 */
package com.dranonia.tongpro.atv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.TongProApplication;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.manager.LoginManager;
import com.dranonia.tongpro.http.PlatformHttpClient;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.EndlessScrollListener;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvMyAlrimList extends BaseActivity {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private AlarmAdapter adapter;
    private EndlessScrollListener scrollListener;

    private RelativeLayout emptyLayout;

    /**
     * Shared by the request callbacks, the scroll listener and the adapter. A first-page load
     * replaces it and a further page is merged onto it.
     */
    private JSONArray alarmItems = new JSONArray();

    /**
     * Server-reported number of alarms. While it is 0, nothing is counted as remaining, so no
     * footer is shown and no further page is requested.
     */
    private int totalCount = 0;
    /**
     * One-based page requested next. reloadList sets it back to 1 and the scroll listener advances
     * it.
     */
    private int pageNo = 1;
    private int pageSize = 20;

    /**
     * With loadMore false the response replaces the whole list and an empty or failed result shows
     * the empty layout. With loadMore true rows are appended and a failure leaves the current list
     * on screen.
     */
    private void loadAlarmList(final boolean loadMore) {
        // 회원번호 가져오기
        UserPreferences pref = UserPreferences.getInstance();
        String memNum = pref.getMemNum(getContext2());
        // Without a member number no request is sent, and both the list and the empty layout stay
        // hidden as onInitListeners left them.
        if (StringDateUtils.isEmpty(memNum)) {
            return;
        }

        // API 호출
        PlatformHttpClient apiClient = new PlatformHttpClient(getContext2());
        apiClient.setApiPath(ApiConstants.alarmListPath);
        apiClient.addParam("schoolId", schoolId);
        // Of the paging fields, only currentPageNo and pageSize vary between calls. The rest are
        // always sent as "0".
        apiClient.addParam("currentItemCount", "0");
        apiClient.addParam("currentPageNo", pageNo);
        apiClient.addParam("firstPageNoOnPageList", "0");
        apiClient.addParam("firstRecordIndex", "0");
        apiClient.addParam("lastPageNoOnPageList", "0");
        apiClient.addParam("lastRecordIndex", "0");
        apiClient.addParam("memNum", memNum);
        apiClient.addParam("pageSize", pageSize);
        apiClient.addParam("recordCountPerPage", "0");
        apiClient.addParam("totalPageCount", "0");
        apiClient.addParam("totalRecordCount", "0");
        apiClient.sendWithAccessToken(new retrofit2.Callback() {
            @Override
            public void onResponse(retrofit2.Call apiCall, Response response) {
                // 응답 처리
                JSONObject result = JsonUtil.parseObject(response.body().toString());
                boolean isSuccess = JsonUtil.getBooleanOrDefault(result, "success", false);
                String errorType = JsonUtil.getString(result, "errorType");
                String messageCd = JsonUtil.getString(result, "messageCd");
                String message = JsonUtil.getStringOrDefault(result, "message", getString(R.string.network_error_msg2));

                if (isSuccess) {
                    JSONArray rows = JsonUtil.getArray(result, "rows");
                    // A successful response with no rows falls through to the shared empty-state
                    // handling below.
                    if (!StringDateUtils.isEmptyJsonArray(rows)) {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);

                        if (alarmItems == null) {
                            alarmItems = new JSONArray();
                        }

                        // 수신한 데이터 매핑
                        String[] attrs = {"an_notiID", "cd_communityTypeID", "an_contents", "an_registDT", "cmt_communityID", "replyCommunityTypeID", "an_isRead"};
                        // Parallel to attrs: the server key at each index is copied under the
                        // display key at the same index, so "alarmId" becomes "an_notiID" and
                        // "readFlag" becomes "an_isRead".
                        String[] attrs2 = {"alarmId", "alarmType", "alarmContent", "alarmDt", "communityId", "commentParentType", "readFlag"};
                        JSONArray mappeddArray = parseAlarms(attrs, attrs2, rows);

                        int startPos, endPos;

                        if (loadMore) {
                            alarmItems = JsonUtil.addAllArrays(alarmItems, mappeddArray);
                            // For example, pageNo 2 with pageSize 20 gives 20, the first index of
                            // the appended page. startPos and endPos are only logged.
                            startPos = (pageNo - 1) * pageSize;
                            // The last index after the merge above.
                            endPos = alarmItems.length() - 1;
                        } else {
                            // A first-page load drops every earlier row, so a pull-to-refresh
                            // never leaves stale alarms behind.
                            alarmItems = mappeddArray;
                            startPos = 0;
                            endPos = mappeddArray.length() - 1;
                        }

                        Logger.logDebug("startPos = " + startPos + ", endPos = " + endPos);
                        if (alarmItems.length() > 0) {
                            // A full refresh also recomputes getItemCount, so the footer appears
                            // or disappears along with the new rows.
                            adapter.notifyDataSetChanged();
                            // Only row 0 is read for the total. For example, totalCnt 45 with 20
                            // rows loaded leaves 25 pending, so the footer is shown and paging
                            // continues.
                            totalCount = JsonUtil.getInt(adapter.getOrigin(0), "totalCnt");
                            // Returning here skips the empty-state code that follows.
                            return;
                        }

                    }

                } else {
                    // 오류 처리
                    AlertUtil.showShortToast(getContext2(), "알림 목록 조회 실패");

                }

                // A failed or empty further page keeps the alarms already shown.
                if (loadMore) {
                    return;
                }

                // Reached only for a first-page load that failed or returned no rows. Resetting
                // totalCount also removes the footer and blocks further paging.
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);

                totalCount = 0;

            }

            @Override
            public void onFailure(retrofit2.Call apiCall, Throwable e) {
                // 오류 처리
                AlertUtil.showShortToast(getContext2(), "알림 목록 조회 실패");

                // Same rule as in onResponse: a failed further page keeps the rows already shown.
                if (loadMore) {
                    return;
                }

                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);

                totalCount = 0;

            }
        });
    }

    // 서버 응답의 키(attrs2)를 화면용 키(attrs)로 옮기고 원본은 origin_object 로 보관
    private JSONArray parseAlarms(String[] attrs, String[] attrs2, JSONArray src) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject current = JsonUtil.getObjectAt(src, i);
            JSONObject newObj = new JSONObject();
            for (int j = 0; j < attrs2.length; j++) {
                String value = JsonUtil.getString(current, attrs2[j]);
                JsonUtil.putValue(newObj, attrs[j], value);
            }

            // The full server object is kept so the adapter can read fields that were not mapped,
            // such as "totalCnt", "alarmTitle", "noticeId" and "noticeMFlag".
            JsonUtil.putValue(newObj, "origin_object", current);
            result.put(newObj);

        }

        Logger.logInfo("parsePlatformAlarmList > " + result);
        return result;
    }

    private void reloadList() {
        // The listener's own page tracking must restart too, or its next onLoadMore would ask for
        // a page beyond the one just reloaded.
        scrollListener.resetState();
        totalCount = 0;
        pageNo = 1;

        loadAlarmList(false);
    }

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_my_notiy_list);

    }

    @Override
    protected void onLoadData() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
             @Override
            public void onRefresh() {
                 // The spinner is hidden at once instead of waiting for the response. The list
                 // changes later, when reloadList's callback arrives.
                 swipeRefresh.setRefreshing(false);
                 reloadList();

            }
        });

        // scrollListener is created in onInitListeners, so that must have run before this line.
        recyclerView.addOnScrollListener(scrollListener);

    }

    @Override
    protected void onInitContent() {
        swipeRefresh = findViewById(R.id.swipe_layout);
        recyclerView = findViewById(R.id.recyclerview_notiy);
        emptyLayout = findViewById(R.id.nodata_layout);

    }

    @Override
    protected void onInitListeners() {
        setTitleText("내 알림");
        setupBackButton();

        // Both stay hidden until the first response decides which one to show.
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AlarmAdapter();
        recyclerView.setAdapter(adapter);

        // onLoadMore requests the next page and onScrollStateChanged handles the fully-loaded
        // case.
        scrollListener = new EndlessScrollListener((LinearLayoutManager) layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Requests stop once every server row is loaded. For example, 40 loaded of 45
                // still asks, while 45 of 45 does not.
                if (alarmItems.length() < totalCount) {
                    Logger.logDebug("onLoadMore > " + adapter.getLastRow());

                    // For example, when the listener reports page 1, page 2 is requested and its
                    // rows are appended.
                    pageNo = page + 1;
                    loadAlarmList(true);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                int totalRowCnt = alarmItems.length();
                // Only when everything is loaded: reaching the bottom then shows a toast that
                // there are no more alarms, and the other scroll positions are only logged.
                if (totalCount == totalRowCnt) {
                    String msg = "";
                    if (!recyclerView.canScrollVertically(-1)) {
                        msg = "onScrollStateChanged : Top of list";

                    } else if (!recyclerView.canScrollVertically(1)) {
                        msg = "알림이 더 이상 없습니다.";

                        AlertUtil.showShortToast(getContext2(), msg);
                        return ;
                    } else {
                        msg = "onScrollStateChanged :idle";
                    }



                    Logger.logDebug(msg);
                }
            }
        };

        swipeRefresh.setColorSchemeResources(R.color.colorBaseTheme);

        // App notifications are cleared when this screen opens, before the first page is
        // requested.
        TongProApplication.clearNotifications(getContext2());

        // 알림 목록 조회
        loadAlarmList(false);

    }

    /**
     * Items come straight from alarmItems. Each entry is a mapped alarm that keeps its server
     * object under "origin_object". While more rows remain on the server, one more position
     * follows them for the progress footer.
     */
    private class AlarmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Adds one footer position while rows remain. For example, 20 loaded of 45 gives 21
            // items, and 45 of 45 gives 45.
            return alarmItems.length() + (alarmItems.length() < totalCount ? 1 : 0);
        }

        /**
         * While more rows remain on the server, the last position (the one after the alarms) gets
         * type 1, which shows a progress footer. Once everything is loaded, every row is type 0.
         */
        @Override
        public int getItemViewType(int position) {
            // Turns the position into a one-based index so the last position equals getItemCount.
            // For example, with 21 items, position 20 becomes 21 and gets type 1.
            int paginePos = position + 1;
            Logger.logDebug("getItemViewType = " + paginePos + " / getItemCount() = " + getItemCount() + "/ mTotalRowCnt = " + totalCount);
            if (totalCount == alarmItems.length()) {
                Logger.logDebug("getItemViewType = " + 0);
                return 0;
            }

            Logger.logDebug("getItemViewType = " + (paginePos == getItemCount() ? 1 : 0));
            return paginePos == getItemCount() ? 1 : 0;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {


            if (viewType == 0) {
                View createdView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_notiy, parent, false);
                return new NotiViewHolder(createdView);

            } else if (viewType == 1) {
                View createdView = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_progress, parent, false);
                return new LoadMoreViewHolder(createdView);

            }

            return null;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            if ( holder instanceof  NotiViewHolder) {
                final NotiViewHolder notiHolder = (NotiViewHolder) holder;
                // Holders are recycled, so every view is cleared before the new row's values are
                // set.
                notiHolder.iconView.setImageResource(R.drawable.empty);
                notiHolder.typeView.setText("");
                notiHolder.contentView.setText("");
                notiHolder.dateView.setText("");

                // The position is captured at bind time and the click listener later uses it to
                // redraw this row.
                final int position = pos;
                notiHolder.rowData = JsonUtil.getObjectAt(alarmItems, position);

                boolean readFlag = JsonUtil.getBooleanOrDefault(notiHolder.rowData, "an_isRead", false);

                // 매핑된 항목 추출
                final String notiId = JsonUtil.getStringOrDefault(notiHolder.rowData, "an_notiID", "0");
                String notiType_s = JsonUtil.getStringOrDefault(notiHolder.rowData, "cd_communityTypeID", "-1");
                String notiContent = JsonUtil.getString(notiHolder.rowData, "an_contents");
                String registDt = JsonUtil.getString(notiHolder.rowData, "an_registDT");
                JSONObject origin = JsonUtil.getObject(notiHolder.rowData, "origin_object");



                int notiType = -1;
                // Numeric codes are used as they are. The two text codes map to 100 and 101, and
                // any other value stays -1, keeping the default icon and label.
                if (StringDateUtils.isNumeric(notiType_s)) {
                    notiType = Integer.parseInt(notiType_s);

                } else {
                    if (notiType_s.equals("POST_NOTICE")) {
                        notiType = 100;

                    } else if (notiType_s.equals("TEXT_NOTICE")) {
                        notiType = 101;
                    }

                }

                int icon = R.drawable.alimmenu_ml080;
                String type = "알림 메시지";

                switch (notiType) {
                    case 1:
                        icon = R.drawable.alimmenu_ml001;
                        type = "앨범";
                        break;


                    case 4:
                        icon = R.drawable.alimmenu_ml004;
                        type = "알림장";
                        break;

                    case 41:
                        icon = R.drawable.alimmenu_ml041;
                        type = "과제";
                        break;

                    case 11:
                        icon = R.drawable.alimmenu_ml011;
                        type = "댓글";
                        break;

                    case 21:
                        icon = R.drawable.alimmenu_ml021;
                        type = "출결";
                        break;

                    case 80:
                        icon = R.drawable.alimmenu_ml080;
                        type = "메시지";
                        break;

                    case 100:
                    case 101:
                        // Both notice types take their label from the server object's "alarmTitle"
                        // and keep the default icon.
                        type = JsonUtil.getStringOrDefault(origin, "alarmTitle", "알림 메시지");
                        break;

                }

                // The content view's selected state follows the row's read flag.
                if (readFlag) {
                    notiHolder.contentView.setSelected(true);

                } else {
                    notiHolder.contentView.setSelected(false);
                }

                notiHolder.typeView.setText(type);
                notiHolder.iconView.setImageResource(icon);
                notiHolder.contentView.setText(notiContent);

                // Converts the server timestamp pattern into a short month, day, AM/PM and time
                // label for display.
                String formattedDt = StringDateUtils.convertDateFormat(registDt, "yyyy-MM-dd HH:mm:ss.SSS", "M월 d일 a h:m");
                notiHolder.dateView.setText(formattedDt);

                notiHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The type is read again at click time. A comment alarm (11) is replaced
                        // by its "replyCommunityTypeID", so it opens the detail screen of the
                        // parent post's type.
                        String notiType_s = JsonUtil.getStringOrDefault(notiHolder.rowData, "cd_communityTypeID", "-1");
                        int notiType = -1;
                        if (StringDateUtils.isNumeric(notiType_s)) {
                            notiType = Integer.parseInt(notiType_s);
                            if (notiType == 11) {
                                notiType = JsonUtil.getIntOrDefault(notiHolder.rowData, "replyCommunityTypeID", -1);
                            }

                        } else {
                            if (notiType_s.equals("POST_NOTICE")) {
                                notiType = 100;
                            } else if (notiType_s.equals("TEXT_NOTICE")) {
                                notiType = 101;
                            }
                        }

                        // The row is marked read and redrawn before the server call, so the change
                        // shows even if that call fails. This happens for every type, including
                        // the deleted-post case below.
                        JsonUtil.putValue(notiHolder.rowData, "an_isRead", true);
                        notifyItemChanged(position);
                        requestReadAlarm(notiId);

                        // -1 means an unrecognised type, or a comment whose parent type is
                        // missing. Such a row shows a deleted-post alert and opens nothing.
                        if (notiType == -1) {
                            new AlertUtil().showConfirm(getContext2(), "삭제된 글 입니다.");

                            return;
                        }

                        // Types with no case here, such as 21, 80 and 101, are only marked read.
                        switch (notiType) {
                            case 1:
                            case 4:
                            case 41:
                            case 11:
                                // Case 11 is reached only when a comment's "replyCommunityTypeID"
                                // is itself 11.
                                openDetail(notiType, notiHolder.rowData);
                                break;

                            case 100:
                                JSONObject origin = JsonUtil.getObject(notiHolder.rowData, "origin_object");

                                String noticeUrlFormat = "https://service.example/customer/notice?noticeId=%s&noticeMFlag=%s";

                                String noticeId = JsonUtil.getStringOrDefault(origin, "noticeId", "-1");
                                boolean noticeMFlag = JsonUtil.getBooleanOrDefault(origin, "noticeMFlag", false);

                                // noticeId defaults to "-1" when missing, and the boolean flag is
                                // formatted as true or false in the query string.
                                String url = String.format(noticeUrlFormat, noticeId, noticeMFlag);

                                // The notice page is opened in a popup through LoginManager.
                                LoginManager.getInstance(getContext2()).openPopup(url);

                                break;

                        }

                    }

                });

            } else if ( holder instanceof  LoadMoreViewHolder) {
                final LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;

            }

        }

        /**
         * Fire-and-forget: the result is ignored, and nothing is sent without a member number.
         */
        private void requestReadAlarm(String notiId) {
            // 회원번호 가져오기
            UserPreferences pref = UserPreferences.getInstance();
            String memNum = pref.getMemNum(getContext2());
            if (StringDateUtils.isEmpty(memNum)) {
                return;
            }

            PlatformHttpClient apiClient = new PlatformHttpClient(getContext2());
            apiClient.setApiPath(ApiConstants.setReadAlarmPath);
            apiClient.addParam("memNum", memNum);
            apiClient.addParam("alarmId", notiId);
            apiClient.sendWithAccessTokenIgnoringResult();

        }

        public class NotiViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout rowLayout;
            public ImageView iconView;
            public TextView typeView;
            public TextView contentView;
            public TextView dateView;

            /**
             * The row bound to this holder. The click listener reads its type and writes its read
             * flag through this field.
             */
            public JSONObject rowData;

            public NotiViewHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.row_layout);
                iconView = itemView.findViewById(R.id.img_notiy_icon);
                typeView = itemView.findViewById(R.id.txt_notiy_type);
                contentView = itemView.findViewById(R.id.txt_notiy_content);
                dateView = itemView.findViewById(R.id.txt_notiy_date);

            }

        }

        public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
            public LoadMoreViewHolder(View itemView) {
                super(itemView);
                ProgressWheel progress = itemView.findViewById(R.id.load_more_progressbar);

            }

        }

        /**
         * Returns the server object stored under "origin_object" for a position. loadAlarmList
         * reads "totalCnt" through it at position 0.
         */
        public JSONObject getOrigin(int position) {
            JSONObject current = JsonUtil.getObjectAt(alarmItems, position);
            JSONObject origin = JsonUtil.getObject(current, "origin_object");

            return origin;
        }

        /**
         * Returns the last loaded row. It is used only for the debug log before a further page is
         * requested.
         */
        public JSONObject getLastRow() {
            int lastPos = alarmItems.length() - 1;
            return JsonUtil.getObjectAt(alarmItems, lastPos);
        }

    }

}
