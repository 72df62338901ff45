/*
 * Shows which recipients have read a notice and which have not, as two tabs over a paging view
 * with one fragment per list. shouldLoadData takes the notice number and target type from the
 * launching intent and allows loading only for a positive notice number. onInitListeners builds
 * the tabs and the adapter, and the adapter stores the fragment instances in readFragment and
 * unreadFragment. loadNoticeList fetches one page for the list chosen by tabType, starting from
 * lastIndex, writes both totals into the tab titles, and hands the rows to that list's fragment.
 * onActivityResult either calls confirmRead to mark the notice read or refreshes the pages.
 */
package com.dranonia.tongpro.atv.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.view.MyViewPager;
import com.google.android.material.tabs.TabLayout;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 알림 받은 수신자
 */
public class AtvReadUserController extends BaseActivity {

    //for View
    private TabLayout tabLayout;
    /**
     * Custom tab headers inflated in setupTabs; loadNoticeList later rewrites their titles to
     * include the counts.
     */
    private View confirmTabView, unconfirmTabView;              //탭 화면 View
    private MyViewPager viewPager;
    /**
     * Assigned by the adapter in getItem and instantiateItem, so loadNoticeList and
     * getItemPosition reach the fragment instance the pager actually shows.
     */
    private ReadUserFragment readFragment;                    //확인 Fragment
    private UnreadUserFragment unreadFragment;              //미확인 Fragment
    private TabPagerAdapter pagerAdapter;                   //Viewpage Adapter
    public RequestManager glide;

    //for data value
    public JSONObject responseJson;
    /**
     * -1 when the intent has no number; shouldLoadData refuses to load unless this is above 0.
     */
    public int noticeNo = -1;
    public int targetTypeId = -1;
    /**
     * 1 sends loaded rows to readFragment; any other value sends them to unreadFragment.
     */
    public int tabType = 1;
    /**
     * Paging cursor sent with each request and then replaced by the lastIndex of the last returned
     * row, or reset to 0 when no rows come back.
     */
    public int lastIndex = 0;

    /**
     * //탭 화면 만듦.
     */
    private void setupTabs() {
        //확인
        confirmTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        // Only the first tab gets the theme color here, since it starts selected; the other keeps
        // the layout's color until setTabTextColor runs.
        TextView mTitle = confirmTabView.findViewById(R.id.txt_tab_title);
        mTitle.setText("확인");
        mTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), R.color.colorBaseTheme));

        //미확인
        unconfirmTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        mTitle = unconfirmTabView.findViewById(R.id.txt_tab_title);
        mTitle.setText("미확인");

        // Tab order is fixed: position 0 is the read list and 1 the unread list, matching getItem
        // and the getTabAt(0)/getTabAt(1) title updates.
        TabLayout.Tab confirmTab = tabLayout.newTab();
        confirmTab.setCustomView(confirmTabView);
        tabLayout.addTab(confirmTab);
        TabLayout.Tab unconfirmTab = tabLayout.newTab();
        unconfirmTab.setCustomView(unconfirmTabView);
        tabLayout.addTab(unconfirmTab);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * 탭의 섹션명 글자 색상 변경
     */
    private void setTabTextColor(TabLayout.Tab tab, boolean selected) {
        // Relies on every tab having a custom view with txt_tab_title, which setupTabs provides
        // for both tabs.
        TextView txtTitle = tab.getCustomView().findViewById(R.id.txt_tab_title);
        txtTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), selected?R.color.colorBaseTheme:R.color.non_active_color));
    }

    /**
     * BaseActivity 에서 사용 할 화면 설정한다.
     */
    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_read_user_controller);
    }

    /**
     *  해당 알림 정보를 조회한다.
     */
    public void loadNoticeList() {
        // The request carries the current tabType and lastIndex, so changing either before calling
        // selects a different list or page.
        HttpRequestClient request = ApiRequestFactory.getInstance(getContext()).getCommunityInfoLikeRead(appNumber, schoolId, noticeNo, tabType, lastIndex, 0, 1);

        request.enqueueForm(new ResponseCallback(getContext(), request) {
            @Override
            protected void onError(final Call call, final String outputErrorMessage) {
                // ResponseCallback has already shown the network error.
                viewPager.setPagingEnabled(true);
                tabLayout.setEnabled(true);
            }

            @Override
            protected void onResult(final Call call, final int resultCode, final String resultMsg, JSONObject resultJson, final Response object) {
                // A resultCode of zero or below counts as failure: the server message is shown and
                // responseJson, lastIndex and both lists stay as they were.
                if (resultCode <= 0) {
                    new AlertUtil().showConfirm(AtvReadUserController.this.getContext(), resultMsg);
                } else {
                    // A missing body becomes an empty object, so every lookup below falls back to
                    // its default and the titles read "확인(0)" and "미확인(0)".
                    if (resultJson == null) resultJson = new JSONObject();

                    responseJson = resultJson;
                    JSONArray userRows = JsonUtil.getArray(responseJson, "entity");
                    if (userRows == null) userRows = new JSONArray();
                    // Example: 20 rows whose last row has lastIndex 57 makes the next request send
                    // 57; an empty page sets 0, so the next call starts from the first row again.
                    final int rowCount = userRows.length();
                    if (rowCount > 0) {
                        final JSONObject lastRow = JsonUtil.getObjectAt(userRows, rowCount - 1);
                        lastIndex = JsonUtil.getIntOrDefault(lastRow, "lastIndex", 0);
                    } else {
                        lastIndex = 0;
                    }

                    // Totals are kept as strings and placed into the titles unchanged; a missing
                    // key shows "0".
                    final String confirmRead = JsonUtil.getStringOrDefault(responseJson, "readTotalCount", "0"); //확인
                    final String unconfirmRead = JsonUtil.getStringOrDefault(responseJson, "notReadTotalCount", "0"); //미확인

                    ((TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.txt_tab_title)).setText("확인(" + confirmRead + ")");
                    ((TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.txt_tab_title)).setText("미확인(" + unconfirmRead + ")");

                    // Only the fragment for the current tabType receives rows. The read list goes
                    // through showReadUsers and the unread list through addUserList.
                    if (tabType == 1) {
                        readFragment.showReadUsers(userRows);
                    } else {
                        unreadFragment.addUserList(userRows);
                    }

                }

                // Paging and tab clicks stay disabled from onInitListeners until the first
                // response, failed or not.
                viewPager.setPagingEnabled(true);
                tabLayout.setEnabled(true);

            }
        });
    }

    /**
     * 읽음 처리 API를 호출하고 결과 메시지를 보여준다.
     */
    public void confirmRead() {
        // targetTypeId is -1 when the intent did not carry "targetTypeID".
        HttpRequestClient request = ApiRequestFactory.getInstance(getContext()).insertTongNotifyCommunity(appNumber, schoolId, noticeNo, targetTypeId);

        // Uses enqueue, while loadNoticeList sends its request with enqueueForm.
        request.enqueue(new ResponseCallback(getContext(), request) {
            @Override
            protected void onError(final Call call, final String outputErrorMessage) {
                AlertUtil alert = new AlertUtil();
                // Shows a fixed string resource, not outputErrorMessage.
                alert.showConfirm(AtvReadUserController.this.getContext(), getString(R.string.network_error_msg2));
            }

            @Override
            protected void onResult(final Call call, final int resultCode, final String resultMsg, JSONObject resultJson, final Response object) {
                AlertUtil alert = new AlertUtil();
                // The server message is shown for any resultCode, and neither list is reloaded
                // afterwards.
                alert.showConfirm(AtvReadUserController.this.getContext(), resultMsg);
            }
        });
    }

    @Override
    protected void onLoadData() {
        //Tab 클릭 이벤트
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabTextColor(tab, false);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to match a tab click; swipes update the tabs through the
                // TabLayoutOnPageChangeListener added in onInitListeners.
                viewPager.setCurrentItem(tab.getPosition());
                setTabTextColor(tab, true);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onInitContent() {
        //initialize view
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewpager);
    }

    @Override
    protected boolean shouldLoadData() {
        Logger.logIntent(getIntent());
        // A missing "BUNDLE_KEY_NO" extra leaves -1, which makes shouldLoadData return false.
        noticeNo = getIntent().getIntExtra("BUNDLE_KEY_NO", -1);
        targetTypeId = getIntent().getIntExtra("targetTypeID", -1);
        Logger.logIntentWithTag(this.getClass().getName(), getIntent());

        return (noticeNo > 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logIntent(data);

        // Request code 1015 with RESULT_OK marks the notice read, and 1012 with RESULT_OK may
        // refresh the lists; all other codes and results are ignored.
        switch (requestCode) {
            case 1015:
                if (resultCode == Activity.RESULT_OK) confirmRead();
                break;
            case 1012:
                if (resultCode == Activity.RESULT_OK) {
                    String nextCall = "";
                    // With no result intent, nextCall stays empty and nothing is refreshed.
                    if (data != null) nextCall = data.getStringExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME");
                    // goWebRefresh 요청이면 목록을 새로고침한다.
                    if (!StringDateUtils.isEmpty(nextCall)) {
                        // notifyDataSetChanged() triggers the POSITION_NONE path in getItemPosition(), which recreates
                        // the fragments and so reloads the lists.
                        if (nextCall.equals("goWebRefresh")) pagerAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    protected void onInitListeners() {
        setupBackButton();
        setTitleText("알림 받은 수신자");

        setupTabs();
        lastIndex = 0;
        // The page count comes from the tab count, so setupTabs must run first; its two tabs give
        // two pages.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.bringToFront();
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Fades pages by their distance from center: position 0 gives alpha 1, ±0.5 gives 0.5, and
        // ±1 gives 0.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(final View page, final float position) {
                float alpha = 1.0f - Math.abs(position);
                page.setAlpha(Math.abs(alpha));
            }
        });

        // Glide request manager tied to this activity's context, kept in a public field.
        glide = Glide.with(getContext());

        tabLayout.setEnabled(false);
        viewPager.setPagingEnabled(false);
    }

    /**
     * TabPagerAdapter
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        private int count;                  //count Fragment
        /**
         * A single empty Bundle that both fragments receive as their arguments; nothing is put
         * into it.
         */
        private Bundle arguments;
        /**
         * Constructor
         */
        public TabPagerAdapter(FragmentManager fm, final int count) {
            super(fm);
            this.count = count;
            arguments = new Bundle();
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * 리스트 새로고침
         */
        @Override
        public int getItemPosition(Object object) {
            // While either fragment is resumed, every page reports POSITION_NONE, so
            // notifyDataSetChanged drops and rebuilds the pages; otherwise the default result
            // keeps them. Both fragment fields are dereferenced here.
            if (readFragment.isResumed()) {
                Logger.logDebug("getItemPosition 확인자 isResumed");
                return POSITION_NONE;
            } else if (unreadFragment.isResumed()) {
                Logger.logDebug("getItemPosition 미확인자 isResumed");
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        /**
         * A page restored after the activity is recreated does not go through getItem, so the
         * fields are set here for every page the pager shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns a fragment restored from saved state or one freshly made by
            // getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Position 0 is stored as the read list; any other position is cast to
            // UnreadUserFragment.
            if (position == 0) readFragment = (ReadUserFragment) fragment;
            else unreadFragment = (UnreadUserFragment) fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    readFragment = new ReadUserFragment();
                    readFragment.setArguments(arguments);
                    fragment = readFragment;
                    break;
                case 1:
                    unreadFragment = new UnreadUserFragment();
                    unreadFragment.setArguments(arguments);
                    fragment = unreadFragment;
                    break;
                default:
                    // Only positions 0 and 1 exist, since the count equals the two tabs; any other
                    // position yields null.
                    fragment = null;
                    break;
            }
            return fragment;
        }
    }
}
