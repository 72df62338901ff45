/*
 * Hosts grading under two tabs: a grade-management page and a grade-analysis page in a ViewPager.
 * onInitListeners adds the tabs, then creates the pager adapter from their count. It also sets a
 * floating button that opens the grade-writing web form with request code 1012. When that form
 * returns RESULT_OK with the callback name "goWebRefresh", notifyDataSetChanged recreates both
 * pages through POSITION_NONE. Tab taps move the pager and swipes move the tab selection.
 */
package com.dranonia.tongpro.activity.manage;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.view.MyViewPager;
import com.google.android.material.tabs.TabLayout;

public class AtvManageGrade extends com.dranonia.tongpro.atv.BaseActivity {
    private TabLayout tabLayout;
    private MyViewPager viewPager;
    private View gradeTabView;
    private View analysisTabView;
    private GradePagerAdapter pagerAdapter;

    /**
     * Only the first tab gets a colour here, as the initially selected one. The second keeps the
     * layout's default until updateTabColor runs on a selection change.
     */
    private void setupTabs() {
        gradeTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        TextView gradeTabTitle = gradeTabView.findViewById(R.id.txt_tab_title);
        gradeTabTitle.setText("성적관리");
        gradeTabTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), R.color.colorBaseTheme));

        analysisTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        TextView analysisTabTitle = analysisTabView.findViewById(R.id.txt_tab_title);
        analysisTabTitle.setText("성적분석");

        tabLayout.addTab(tabLayout.newTab().setCustomView(gradeTabView));
        tabLayout.addTab(tabLayout.newTab().setCustomView(analysisTabView));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    private void updateTabColor(TabLayout.Tab tab, boolean isSelected) {
        TextView tabTitle = tab.getCustomView().findViewById(R.id.txt_tab_title);
        tabTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), isSelected ? R.color.colorBaseTheme : R.color.non_active_color));
    }

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_manage_grade);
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
                viewPager.setCurrentItem(tab.getPosition());
                updateTabColor(tab, true);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onInitContent() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewpager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logIntent(data);

        // 1012 matches the request code used by the floating button below; data is checked before
        // any extra is read.
        if (requestCode == 1012 && resultCode == RESULT_OK && data != null) {
            String nextCallBackName = data.getStringExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME");
            // Only the "goWebRefresh" callback name triggers a reload; any other name is ignored.
            if (!StringDateUtils.isEmpty(nextCallBackName) && nextCallBackName.equals("goWebRefresh")) {
                // Both page fragments are rebuilt from scratch, because getItemPosition always
                // returns POSITION_NONE.
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onInitListeners() {
        setupBackButton();
        setTitleText("성적");
        setupTabs();
        enableBackToHome();
        setFloatingButton(R.drawable.s_btn_write, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebForResult("성적작성", "/LiteApp/web/study/exam/exam_writeform_step1.asp", 1012, false);
            }
        });

        // This is created after setupTabs, so getTabCount returns 2 and both pages exist.
        pagerAdapter = new GradePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // Moves the pager to the top of its parent's drawing order, above its siblings.
        viewPager.bringToFront();
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // Alpha falls linearly with distance from centre: 1 at position 0 and 0 at ±1.
                view.setAlpha(Math.abs(1.0f - Math.abs(position)));
            }
        });
    }

    /**
     * FragmentStatePagerAdapter creates each page fragment on demand through getItem.
     */
    public class GradePagerAdapter extends FragmentStatePagerAdapter {
        private int tabCount;

        public GradePagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // With POSITION_NONE, every notifyDataSetChanged replaces the existing fragments with
            // new ones.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new GradeManageFragment();
                    break;

                case 1:
                    fragment = new GradeAnalyzeFragment();
                    break;
            }
            // Positions other than 0 and 1 yield null; getCount limits the pager to the tab count.
            return fragment;
        }
    }
}
