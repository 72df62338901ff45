/*
 * Shows attendance classes under two tabs, one grouped by class group and one grouped by teacher,
 * each a page in a ViewPager. One request fetches groups, classes and teacher rows, and the raw
 * arrays are kept in fields. They are then regrouped into classGroupItems and teacherItems, which
 * the pager adapter passes to each page fragment as a JSON string. The "today" button filters the
 * current tab's raw data to rows with isToday 1, rebuilds that tab's list and calls
 * notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, that call recreates the
 * pages with the new JSON.
 */
package com.dranonia.tongpro.activity.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.view.MyViewPager;
import com.google.android.material.tabs.TabLayout;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvManageAttend extends BaseActivity {

    private TabLayout tabLayout;
    private MyViewPager viewPager;
    private AttendPagerAdapter pagerAdapter;

    private View classGroupTabView;
    private View teacherTabView;

    /**
     * Grouped list for page 0: class-group objects that each carry a non-empty "classList".
     */
    private JSONArray classGroupItems;
    /**
     * Grouped list for page 1: one object per teacher, each with the teacher's rows as
     * "classList".
     */
    private JSONArray teacherItems;

    private RelativeLayout todayClassButton;

    /**
     * The raw, unfiltered arrays are kept so the today toggle can rebuild either list from the
     * full data. classGroupArray also holds the "unassigned" group at index 0.
     */
    private JSONArray classGroupArray;
    private JSONArray classArray;
    private JSONArray teacherArray;

    /**
     * The pager adapter is created only in onResult, so the pager stays empty until the request
     * succeeds; onError does nothing.
     */
    private void loadAttendData() {
        HttpRequestClient httpClient = ApiRequestFactory.getInstance(getContext())
                .getTeacherClassList(appNumber, schoolId, userType);
        httpClient.showProgress(getContext());
        httpClient.enqueueForm(new ResponseCallback(getContext(), httpClient) {
            @Override
            protected void onResult(Call call, int statusCode, String message, JSONObject json, Response response) {
                JSONArray groupArray = JsonUtil.getArray(json, "entityClassGroup");
                JSONArray classesArray = JsonUtil.getArray(json, "entityClass");
                JSONArray teacherListArray = JsonUtil.getArray(json, "entityClassTeacher");

                // Missing arrays become empty ones, so the build loops below run zero times
                // instead of failing.
                if (groupArray == null) groupArray = new JSONArray();
                if (classesArray == null) classesArray = new JSONArray();
                if (teacherListArray == null) teacherListArray = new JSONArray();

                classGroupArray = groupArray;
                classArray = classesArray;
                teacherArray = teacherListArray;

                // A group with ID 0 is put first, so classes whose "cd_classGroupTypeID" is 0 are
                // collected under "그룹 미지정" and listed before the server's groups.
                JSONObject unassignedGroup = new JSONObject();
                JsonUtil.putValue(unassignedGroup, "topGroupID", 0);
                JsonUtil.putValue(unassignedGroup, "topGroupName", "그룹 미지정");
                classGroupArray = JsonUtil.insertObject(classGroupArray, unassignedGroup, 0);

                classGroupItems = buildGroupList(classGroupArray, classArray);
                teacherItems = buildTeacherList(teacherArray);

                // setupTabs has already added two tabs, so the adapter gets a count of 2.
                pagerAdapter = new AttendPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
                viewPager.setAdapter(pagerAdapter);
                // This keeps the tab selection in step with swipes; the tab listener in onLoadData
                // handles the other direction.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
                    @Override
                    public void transformPage(View page, float position) {
                        // Fades pages by their distance from centre: position 0 gives alpha 1,
                        // ±0.5 gives 0.5, and ±1 gives 0.
                        page.setAlpha(Math.abs(1.0f - Math.abs(position)));
                    }
                });
            }

            @Override
            protected void onError(Call call, String errorMessage) {
            }
        });
    }

    /**
     * Each group collects every class whose "cd_classGroupTypeID" equals its "topGroupID", and
     * groups left with no classes are dropped. Example: groups 0 and 5 with classes of type 5, 5
     * and 0 give group 0 one class and group 5 two classes. If the class list is filtered to type
     * 0 only, group 5 is dropped.
     */
    private JSONArray buildGroupList(JSONArray groups, JSONArray classes) {
        JSONArray result = new JSONArray();

        int groupCount = groups.length();
        int classCount = classes.length();

        for (int i = 0; i < groupCount; i++) {
            JSONObject group = JsonUtil.getObjectAt(groups, i);
            int topGroupId = JsonUtil.getInt(group, "topGroupID");
            JSONArray classList = new JSONArray();

            for (int j = 0; j < classCount; j++) {
                JSONObject classItem = JsonUtil.getObjectAt(classes, j);
                int classGroupTypeId = JsonUtil.getInt(classItem, "cd_classGroupTypeID");
                if (classGroupTypeId == topGroupId) {
                    classList.put(classItem);
                }
            }

            // This writes into the group objects held by classGroupArray itself, and result holds
            // those same objects. Each rebuild overwrites their "classList".
            JsonUtil.putValue(group, "classList", classList);
            if (classList.length() != 0) {
                result.put(group);
            }
        }

        return result;
    }

    /**
     * The first pass keeps one entry per "u_userNumber", taking name and isToday from the first
     * row seen. The second pass gathers every row of that user as its classList. Example: rows
     * (T1, a), (T2, b), (T1, c) give T1 with [a, c] and T2 with [b].
     */
    private JSONArray buildTeacherList(JSONArray teacherDetails) {
        JSONArray result = new JSONArray();

        int detailCount = teacherDetails.length();
        JSONArray uniqueTeachers = new JSONArray();
        // The seen-list is searched linearly, so the dedupe is quadratic in the number of rows.
        List<String> seenUserNumbers = new ArrayList<>();

        for (int i = 0; i < detailCount; i++) {
            JSONObject item = JsonUtil.getObjectAt(teacherDetails, i);
            String userNumber = JsonUtil.getString(item, "u_userNumber");
            String teacherName = JsonUtil.getString(item, "teacherName");
            int isToday = JsonUtil.getIntOrDefault(item, "isToday", 0);

            if (seenUserNumbers.contains(userNumber)) {
                continue;
            }

            seenUserNumbers.add(userNumber);

            JSONObject teacherItem = new JSONObject();
            JsonUtil.putValue(teacherItem, "u_userNumber", userNumber);
            JsonUtil.putValue(teacherItem, "teacherName", teacherName);
            JsonUtil.putValue(teacherItem, "isToday", isToday);
            uniqueTeachers.put(teacherItem);
        }

        int uniqueTeacherCount = uniqueTeachers.length();
        for (int i = 0; i < uniqueTeacherCount; i++) {
            JSONObject teacher = JsonUtil.getObjectAt(uniqueTeachers, i);
            String targetUserNumber = JsonUtil.getString(teacher, "u_userNumber");
            JSONArray classList = new JSONArray();

            for (int j = 0; j < detailCount; j++) {
                JSONObject detail = JsonUtil.getObjectAt(teacherDetails, j);
                String userNumber = JsonUtil.getString(detail, "u_userNumber");
                if (targetUserNumber.equals(userNumber)) {
                    classList.put(detail);
                }
            }

            JsonUtil.putValue(teacher, "classList", classList);
            if (classList.length() != 0) {
                result.put(teacher);
            }
        }

        return result;
    }

    /**
     * getItemPosition returns POSITION_NONE, so notifyDataSetChanged discards every page and calls
     * getItem again. That reads the current classGroupItems or teacherItems into fresh fragments.
     */
    public class AttendPagerAdapter extends FragmentStatePagerAdapter {
        private int tabCount;

        public AttendPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // Data reaches each fragment as JSON text; String.valueOf on a JSONArray yields its
            // JSON string.
            Bundle bundle = new Bundle();
            Fragment fragment = null;

            switch (position) {
                case 0:
                    if (classGroupItems == null) {
                        classGroupItems = new JSONArray();
                    }
                    if (classGroupItems.length() > 0) {
                        // Page 1 is created after this page; it hides the today button only while
                        // its own tab is selected.
                        todayClassButton.setVisibility(View.VISIBLE);
                    } else {
                        todayClassButton.setVisibility(View.GONE);
                    }
                    fragment = new AttendClassTypeFragment();
                    bundle.putString("BUNDLE_KEY_JSON", String.valueOf(classGroupItems));
                    break;

                case 1:
                    if (teacherItems == null) {
                        teacherItems = new JSONArray();
                    }
                    // An empty teacher list hides the button only while tab 1 is selected, so it
                    // does not undo the visibility page 0 just set.
                    if (teacherItems.length() > 0) {
                        todayClassButton.setVisibility(View.VISIBLE);
                    } else if (tabLayout.getSelectedTabPosition() == 1) {
                        todayClassButton.setVisibility(View.GONE);
                    }
                    fragment = new AttendTeacherTypeFragment();
                    bundle.putString("BUNDLE_KEY_JSON", String.valueOf(teacherItems));
                    break;
            }

            if (fragment != null) {
                fragment.setArguments(bundle);
            }
            // Positions other than 0 and 1 return null; the count comes from the two tabs added in
            // setupTabs.
            return fragment;
        }
    }

    /**
     * The first tab starts in the theme colour as the selected one and the second in the inactive
     * colour; updateTabColor keeps this in step afterwards.
     */
    private void setupTabs() {
        classGroupTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        TextView classTitle = classGroupTabView.findViewById(R.id.txt_tab_title);
        classTitle.setText("수강반별");
        classTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), R.color.colorBaseTheme));

        teacherTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        TextView teacherTitle = teacherTabView.findViewById(R.id.txt_tab_title);
        teacherTitle.setText("강사별");
        teacherTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), R.color.non_active_color));

        tabLayout.addTab(tabLayout.newTab().setCustomView(classGroupTabView));
        tabLayout.addTab(tabLayout.newTab().setCustomView(teacherTabView));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // For user type 20 the tabs are hidden and swiping is disabled, leaving only page 0
        // reachable.
        if (userType == 20) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setPagingEnabled(true);
        }
    }

    private void updateTabColor(TabLayout.Tab tab, boolean isSelected) {
        // This relies on each tab having the custom header view set in setupTabs.
        TextView titleView = tab.getCustomView().findViewById(R.id.txt_tab_title);
        titleView.setTextColor(DeviceUtils.getColorCompat(getContext(),
                isSelected ? R.color.colorBaseTheme : R.color.non_active_color));
    }

    /**
     * The button's selected state is the filter flag, and it is shared by both tabs, while each
     * click rebuilds only the tab currently shown. Turning it on keeps rows with isToday 1;
     * turning it off rebuilds from the full raw array.
     */
    private void onTodayToggle(View v) {
        JSONArray todayList = null;
        int currentTabPosition = tabLayout.getSelectedTabPosition();

        if (currentTabPosition == 0) {
            if (!v.isSelected()) {
                v.setSelected(true);

                todayList = new JSONArray();
                int classCount = classArray.length();
                for (int i = 0; i < classCount; i++) {
                    JSONObject classItem = JsonUtil.getObjectAt(classArray, i);
                    int isToday = JsonUtil.getIntOrDefault(classItem, "isToday", 0);
                    if (isToday == 1) {
                        todayList.put(classItem);
                    }
                }
                // Groups with no class for today drop out, because buildGroupList skips empty
                // groups.
                classGroupItems = buildGroupList(classGroupArray, todayList);
            } else {
                v.setSelected(false);
                classGroupItems = buildGroupList(classGroupArray, classArray);
            }
        } else {
            if (!v.isSelected()) {
                v.setSelected(true);

                todayList = new JSONArray();
                int teacherCount = teacherArray.length();
                for (int i = 0; i < teacherCount; i++) {
                    JSONObject teacherItem = JsonUtil.getObjectAt(teacherArray, i);
                    int isToday = JsonUtil.getIntOrDefault(teacherItem, "isToday", 0);
                    if (isToday == 1) {
                        todayList.put(teacherItem);
                    }
                }
                // Only the rows marked for today are regrouped, so each teacher's classList
                // shrinks to today's classes.
                teacherItems = buildTeacherList(todayList);
            } else {
                v.setSelected(false);
                teacherItems = buildTeacherList(teacherArray);
            }
        }

        // This recreates both pages through POSITION_NONE, so they show the rebuilt lists.
        pagerAdapter.notifyDataSetChanged();
        // todayList is still null when the click turned the filter off.
        Logger.logError("isTodayDataList = " + todayList);
    }

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_manage_attend);
    }

    @Override
    protected void onLoadData() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabColor(tab, false);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager, then recolours the header; the unselect
                // callback greys the previous one.
                viewPager.setCurrentItem(tab.getPosition());
                updateTabColor(tab, true);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        todayClassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTodayToggle(view);
            }
        });
    }

    @Override
    protected void onInitContent() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewpager);
        // These views must be found before onInitListeners, which uses all three.
        todayClassButton = findViewById(R.id.btn_today_class);
    }

    @Override
    protected void onInitListeners() {
        setupBackButton();
        enableBackToHome();
        setTitleText("출결관리");
        // The button stays hidden until a page's getItem finds data to show it for.
        todayClassButton.setVisibility(View.GONE);
        setupTabs();
        // The request starts after setupTabs, so the tab count is known when the response builds
        // the adapter.
        loadAttendData();
    }
}
