package com.dranonia.tongpro.activity.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.n;
import androidx.viewpager.widget.ViewPager;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.AppLog;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.JsonHelper;
import com.dranonia.tongpro.view.MyViewPager;
import com.google.android.material.tabs.TabLayout;

import g.b_2;
import g.l;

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

    private JSONArray classGroupItems;
    private JSONArray teacherItems;

    private RelativeLayout todayClassButton;

    private JSONArray classGroupArray;
    private JSONArray classArray;
    private JSONArray teacherArray;

    /**
     * Fetches class groups, classes and per-class teacher rows in one request, then builds both
     * tab datasets and only then attaches the pager adapter, so fragments are never created before
     * the lists exist.
     */
    private void loadAttendData() {
        HttpRequestClient httpClient = ApiRequestFactory.getInstance(getContext())
                .getTeacherClassList(appNumber, schoolId, userType);
        httpClient.showProgress(getContext());
        httpClient.enqueueForm(new ResponseCallback(getContext(), httpClient) {
            @Override
            protected void onResult(b_2 call, int statusCode, String message, JSONObject json, l response) {
                JSONArray groupArray = JsonHelper.getArray(json, "entityClassGroup");
                JSONArray classesArray = JsonHelper.getArray(json, "entityClass");
                JSONArray teacherListArray = JsonHelper.getArray(json, "entityClassTeacher");

                // Missing arrays become empty so the builders below can call length() without a
                // null check; an empty response yields no tabs' content, not a crash.
                if (groupArray == null) groupArray = new JSONArray();
                if (classesArray == null) classesArray = new JSONArray();
                if (teacherListArray == null) teacherListArray = new JSONArray();

                classGroupArray = groupArray;
                classArray = classesArray;
                teacherArray = teacherListArray;

                // A synthetic group with ID 0 is put first so classes whose cd_classGroupTypeID is
                // 0 still get a group; it lands at index 0, which the class-type fragment shows
                // expanded.
                JSONObject unassignedGroup = new JSONObject();
                JsonHelper.putValue(unassignedGroup, "topGroupID", 0);
                JsonHelper.putValue(unassignedGroup, "topGroupName", "그룹 미지정");
                classGroupArray = JsonHelper.insertObject(classGroupArray, unassignedGroup, 0);

                classGroupItems = buildGroupList(classGroupArray, classArray);
                teacherItems = buildTeacherList(teacherArray);

                // Page count comes from the tabs already added in setupTabs, so setupTabs must run
                // before this callback fires.
                pagerAdapter = new AttendPagerAdapter(A(), tabLayout.getTabCount());
                viewPager.setAdapter(pagerAdapter);
                viewPager.c(new TabLayout.g_2(tabLayout));
                viewPager.Q(true, new ViewPager.k() {
                    @Override
                    public void a(View page, float position) {
                        // Fades a page by its offset: centred (0) is fully opaque, half off-screen
                        // (0.5) is alpha 0.5.
                        page.setAlpha(Math.abs(1.0f - Math.abs(position)));
                    }
                });
            }

            @Override
            protected void onError(b_2 call, String errorMessage) {
            }
        });
    }

    /**
     * Attaches to each group the classes whose cd_classGroupTypeID equals its topGroupID and keeps
     * only groups with at least one class. The group objects are mutated in place, so a rebuild
     * overwrites their previous classList. Cost is groups × classes.
     */
    private JSONArray buildGroupList(JSONArray groups, JSONArray classes) {
        JSONArray result = new JSONArray();

        int groupCount = groups.length();
        int classCount = classes.length();

        for (int i = 0; i < groupCount; i++) {
            JSONObject group = JsonHelper.getObjectAt(groups, i);
            int topGroupId = JsonHelper.getInt(group, "topGroupID");
            JSONArray classList = new JSONArray();

            for (int j = 0; j < classCount; j++) {
                JSONObject classItem = JsonHelper.getObjectAt(classes, j);
                int classGroupTypeId = JsonHelper.getInt(classItem, "cd_classGroupTypeID");
                if (classGroupTypeId == topGroupId) {
                    classList.put(classItem);
                }
            }

            JsonHelper.putValue(group, "classList", classList);
            if (classList.length() != 0) {
                result.put(group);
            }
        }

        return result;
    }

    /**
     * Groups teacher rows by u_userNumber: first pass keeps the first row per teacher in input
     * order, second pass collects every row for that teacher as its classList. isToday on the
     * teacher entry comes from that first row only.
     */
    private JSONArray buildTeacherList(JSONArray teacherDetails) {
        JSONArray result = new JSONArray();

        int detailCount = teacherDetails.length();
        JSONArray uniqueTeachers = new JSONArray();
        List<String> seenUserNumbers = new ArrayList<>();

        for (int i = 0; i < detailCount; i++) {
            JSONObject item = JsonHelper.getObjectAt(teacherDetails, i);
            String userNumber = JsonHelper.getString(item, "u_userNumber");
            String teacherName = JsonHelper.getString(item, "teacherName");
            int isToday = JsonHelper.getIntOrDefault(item, "isToday", 0);

            // A linear list lookup, so deduplication is quadratic in the number of rows.
            if (seenUserNumbers.contains(userNumber)) {
                continue;
            }

            seenUserNumbers.add(userNumber);

            JSONObject teacherItem = new JSONObject();
            JsonHelper.putValue(teacherItem, "u_userNumber", userNumber);
            JsonHelper.putValue(teacherItem, "teacherName", teacherName);
            JsonHelper.putValue(teacherItem, "isToday", isToday);
            uniqueTeachers.put(teacherItem);
        }

        int uniqueTeacherCount = uniqueTeachers.length();
        for (int i = 0; i < uniqueTeacherCount; i++) {
            JSONObject teacher = JsonHelper.getObjectAt(uniqueTeachers, i);
            String targetUserNumber = JsonHelper.getString(teacher, "u_userNumber");
            JSONArray classList = new JSONArray();

            for (int j = 0; j < detailCount; j++) {
                JSONObject detail = JsonHelper.getObjectAt(teacherDetails, j);
                String userNumber = JsonHelper.getString(detail, "u_userNumber");
                if (targetUserNumber.equals(userNumber)) {
                    classList.put(detail);
                }
            }

            JsonHelper.putValue(teacher, "classList", classList);
            if (classList.length() != 0) {
                result.put(teacher);
            }
        }

        return result;
    }

    /**
     * Builds the page fragments from the current classGroupItems and teacherItems, serialised into
     * the fragment's arguments.
     */
    public class AttendPagerAdapter extends n {
        private int tabCount;

        public AttendPagerAdapter(i fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public int e(Object object) {
            // Returning -2 (POSITION_NONE) makes every notifyDataSetChanged recreate the pages,
            // which is how a "today" toggle reaches fragments that only read their data once from
            // arguments.
            return -2;
        }

        @Override
        public int d() {
            return tabCount;
        }

        @Override
        public androidx.fragment.app.Fragment t(int position) {
            Bundle bundle = new Bundle();
            Fragment fragment = null;

            switch (position) {
                case 0:
                    if (classGroupItems == null) {
                        classGroupItems = new JSONArray();
                    }
                    if (classGroupItems.length() > 0) {
                        // The today button's visibility follows whichever page was created last,
                        // not necessarily the selected tab.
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
                    if (teacherItems.length() > 0) {
                        todayClassButton.setVisibility(View.VISIBLE);
                    } else {
                        todayClassButton.setVisibility(View.GONE);
                    }
                    fragment = new AttendTeacherTypeFragment();
                    bundle.putString("BUNDLE_KEY_JSON", String.valueOf(teacherItems));
                    break;
            }

            if (fragment != null) {
                fragment.h1(bundle);
            }
            return fragment;
        }
    }

    private void setupTabs() {
        classGroupTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        TextView classTitle = (TextView) classGroupTabView.findViewById(R.id.txt_tab_title);
        classTitle.setText("수강반별");
        classTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), R.color.colorBaseTheme));

        teacherTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        TextView teacherTitle = (TextView) teacherTabView.findViewById(R.id.txt_tab_title);
        teacherTitle.setText("강사별");
        teacherTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), R.color.non_active_color));

        tabLayout.c(tabLayout.w().l(classGroupTabView));
        tabLayout.c(tabLayout.w().l(teacherTabView));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // For user type 20 only the class tab is usable: the tab strip is hidden and swiping is
        // disabled.
        if (userType == 20) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setPagingEnabled(true);
        }
    }

    private void updateTabColor(TabLayout.f_2 tab, boolean isSelected) {
        TextView titleView = (TextView) tab.c().findViewById(R.id.txt_tab_title);
        titleView.setTextColor(DeviceUtils.getColorCompat(getContext(),
                isSelected ? R.color.colorBaseTheme : R.color.non_active_color));
    }

    /**
     * Toggles between all entries and those with isToday == 1 on the selected tab only; the
     * button's selected state is shared, so switching tabs while selected starts the other tab
     * from the filtered branch's opposite.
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
                    JSONObject classItem = JsonHelper.getObjectAt(classArray, i);
                    int isToday = JsonHelper.getIntOrDefault(classItem, "isToday", 0);
                    if (isToday == 1) {
                        todayList.put(classItem);
                    }
                }
                classGroupItems = buildGroupList(classGroupArray, todayList);
            } else {
                v.setSelected(false);
                // Rebuilds from the full arrays rather than caching, which also resets the
                // classList stored on each group object.
                classGroupItems = buildGroupList(classGroupArray, classArray);
            }
        } else {
            if (!v.isSelected()) {
                v.setSelected(true);

                todayList = new JSONArray();
                int teacherCount = teacherArray.length();
                for (int i = 0; i < teacherCount; i++) {
                    JSONObject teacherItem = JsonHelper.getObjectAt(teacherArray, i);
                    int isToday = JsonHelper.getIntOrDefault(teacherItem, "isToday", 0);
                    if (isToday == 1) {
                        todayList.put(teacherItem);
                    }
                }
                teacherItems = buildTeacherList(todayList);
            } else {
                v.setSelected(false);
                teacherItems = buildTeacherList(teacherArray);
            }
        }

        // Forces page recreation (see the adapter's -2 position) so the rebuilt lists are shown.
        pagerAdapter.j();
        AppLog.logError("isTodayDataList = " + todayList);
    }

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_manage_attend);
    }

    @Override
    protected void onLoadData() {
        tabLayout.b(new TabLayout.c_2() {
            @Override
            public void a(TabLayout.f_2 tab) {
                updateTabColor(tab, false);
            }

            @Override
            public void b(TabLayout.f_2 tab) {
                viewPager.setCurrentItem(tab.e());
                updateTabColor(tab, true);
            }

            @Override
            public void c(TabLayout.f_2 tab) {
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
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (MyViewPager) findViewById(R.id.viewpager);
        todayClassButton = (RelativeLayout) findViewById(R.id.btn_today_class);
    }

    @Override
    protected void onInitListeners() {
        setupBackButton();
        enableBackToHome();
        setTitleText("출결관리");
        // Hidden until the adapter knows whether there is any data to filter.
        todayClassButton.setVisibility(View.GONE);
        setupTabs();
        loadAttendData();
    }
}
