package com.dranonia.tongpro.activity.manage;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.n;
import androidx.viewpager.widget.ViewPager;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.AppLog;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.ValidationUtil;
import com.dranonia.tongpro.view.MyViewPager;
import com.google.android.material.tabs.TabLayout;

public class AtvManageGrade extends com.dranonia.tongpro.atv.BaseActivity {
    private TabLayout tabLayout;
    private MyViewPager viewPager;
    private View gradeTabView;
    private View analysisTabView;
    private GradePagerAdapter pagerAdapter;

    /**
     * The first tab starts in the active colour; the second keeps the layout default until a
     * selection callback recolours it.
     */
    private void setupTabs() {
        gradeTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        TextView gradeTabTitle = (TextView) gradeTabView.findViewById(R.id.txt_tab_title);
        gradeTabTitle.setText("성적관리");
        gradeTabTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), R.color.colorBaseTheme));

        analysisTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_header_item, null);
        TextView analysisTabTitle = (TextView) analysisTabView.findViewById(R.id.txt_tab_title);
        analysisTabTitle.setText("성적분석");

        tabLayout.c(tabLayout.w().l(gradeTabView));
        tabLayout.c(tabLayout.w().l(analysisTabView));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    private void updateTabColor(TabLayout.f_2 tab, boolean isSelected) {
        TextView tabTitle = (TextView) tab.c().findViewById(R.id.txt_tab_title);
        tabTitle.setTextColor(DeviceUtils.getColorCompat(getContext(), isSelected ? R.color.colorBaseTheme : R.color.non_active_color));
    }

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_manage_grade);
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
    }

    @Override
    protected void onInitContent() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (MyViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logIntent(data);

        if (requestCode == 1012 && resultCode == RESULT_OK && data != null) {
            String nextCallBackName = data.getStringExtra("BUNDLE_KEY_NEXT_CALL_JS_NAME");
            if (!ValidationUtil.isEmpty(nextCallBackName) && nextCallBackName.equals("goWebRefresh")) {
                // With the adapter returning -2, this recreates both fragments so they fetch fresh
                // data.
                pagerAdapter.j();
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

        // The adapter is built after setupTabs so the tab count is 2; creating it earlier would
        // give an empty pager.
        pagerAdapter = new GradePagerAdapter(A(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // Keeps the pager above the floating button's sibling views in the layout stacking order.
        viewPager.bringToFront();
        viewPager.c(new TabLayout.g_2(tabLayout));
        viewPager.Q(true, new ViewPager.k() {
            @Override
            public void a(View view, float position) {
                view.setAlpha(Math.abs(1.0f - Math.abs(position)));
            }
        });
    }

    public class GradePagerAdapter extends n {
        private int tabCount;

        public GradePagerAdapter(i fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        /**
         * Returning -2 (POSITION_NONE) makes every refresh rebuild the pages instead of reusing
         * them.
         */
        @Override
        public int e(Object object) {
            return -2;
        }

        @Override
        public int d() {
            return tabCount;
        }

        @Override
        public androidx.fragment.app.Fragment t(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new GradeManageFragment();
                    break;

                case 1:
                    fragment = new GradeAnalyzeFragment();
                    break;
            }
            return fragment;
        }
    }
}
