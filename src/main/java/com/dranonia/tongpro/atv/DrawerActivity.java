/*
 * Adds a left-side drawer menu on top of BaseActivity's screen. BaseActivity's onCreate calls
 * setContentView, which is overridden here to load the drawer layout. Then onCreate converts the
 * stored menu, sets up the toolbar and turns the top-left button into a drawer toggle. Last,
 * setupDrawer builds a list header (profile, home link, settings) and fills the list from the
 * converted menu. The subclass hooks onInitViews, onInitContent, onInitListeners and onLoadData
 * run inside super.onCreate, before setupDrawer, so drawerLayout and the menu fields are still
 * null while those hooks run.
 */
package com.dranonia.tongpro.atv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.home.AtvWebHome;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.ViewInflater;
import com.dranonia.tongpro.view.MyListView;
import com.dranonia.tongpro.view.MyToolbar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DrawerLayout을 이용한 LNB화면을 가진 액티비티
 */
public abstract class DrawerActivity extends BaseActivity {

    /**
     * Holds the four views of one menu row and stores itself as the row's tag, so a recycled row
     * reuses the same lookups instead of calling findViewById again.
     */
    private class MenuRowHolder {
        public LinearLayout groupLayout;
        public TextView groupNameText;
        public LinearLayout menuLayout;
        public TextView menuNameText;

        public MenuRowHolder(View view) {
            groupLayout = view.findViewById(R.id.layout_lnb_group);
            groupNameText = view.findViewById(R.id.txt_lnb_group_nm);
            menuLayout = view.findViewById(R.id.layout_lnb_menu);
            menuNameText = view.findViewById(R.id.txt_lnb_menu_nm);
            view.setTag(this);
        }
    }

    /**
     * Set in setupDrawer and read by every drawer-closing click handler and by onBackPressed; null
     * before setupDrawer runs.
     */
    protected DrawerLayout drawerLayout;
    private MyListView menuList;
    private LinearLayout headerContainer;
    private LinearLayout headerView;
    private LinearLayout profileLayout;
    private TextView nameText;
    private TextView idText;
    private TextView homeText;
    private ImageButton configButton;
    private MyListView.RowRenderer menuRowRenderer;

    /**
     * 메뉴 렌더러 초기화
     */
    private void setupMenuRows() {
        menuRowRenderer = new MyListView.RowRenderer() {

            @Override
            public View renderRow(final MyListView.JsonObjectAdapter adapter, final int position, View rowView, ViewGroup parentView) {
                // Each item is one entry of the converted menu array: either a group header
                // (lnb_section "group") or a menu entry with tml_code, tml_name and moveUrl.
                final JSONObject item = adapter.getItem(position);
                MenuRowHolder tag = (MenuRowHolder) rowView.getTag();
                if (tag == null) {
                    tag = new MenuRowHolder(rowView);
                }

                // Rows are recycled, so both sections and both texts are cleared first; otherwise
                // a row that last showed a menu entry could keep its visible menu layout when
                // reused for a group.
                tag.groupLayout.setVisibility(View.GONE);
                tag.menuLayout.setVisibility(View.GONE);
                tag.groupNameText.setText("");
                tag.menuNameText.setText("");

                if (JsonUtil.getString(item, "lnb_section").equals("group")) {
                    final String groupName = JsonUtil.getString(item, "tml_groupName");
                    tag.groupLayout.setVisibility(View.VISIBLE);
                    tag.groupNameText.setText(groupName);
                } else {
                    final String moduleCode = JsonUtil.getString(item, "tml_code");
                    final String moduleTitle = JsonUtil.getString(item, "tml_name");
                    final String moveUrl = JsonUtil.getString(item, "moveUrl");
                    tag.menuLayout.setVisibility(View.VISIBLE);
                    tag.menuNameText.setText(moduleTitle);
                   
                    // A new listener is set on every render, replacing the one left by the row's
                    // previous item, so the click always uses this item's code and URL.
                    tag.menuLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (drawerLayout.isDrawerOpen(GravityCompat.START)){
                                drawerLayout.closeDrawers();
                            }
    
                            if (moduleCode.equals("ML001")
                            		|| moduleCode.equals("ML004")
                            		|| moduleCode.equals("ML041")) {

                                // The code becomes the list type by dropping "ML" and parsing the
                                // rest: "ML001" gives 1 (album), "ML004" gives 4, and "ML041"
                                // gives 41, which openListActivity treats as its default case.
                                int noticeType = Integer.parseInt(moduleCode.replace("ML",""));

                                openListActivity(noticeType, false);

                            } else if(!StringDateUtils.isEmpty(moveUrl)){
                                // Opens the URL through openWebCommon in a new task with the home
                                // option on.
                                openWebInFrame(moduleTitle, moveUrl);
                            } else {
                                AlertUtil.showShortToast(DrawerActivity.this, "이동할 URL이 없습니다. : " + moduleTitle);
                            }
                            
                        }
                    });
                }
                return rowView;
            }
        };

        // The renderer must exist before the adapter is reset, because the adapter draws each row
        // through it.
        menuList.resetAdapter(R.layout.item_menu_left_row_v4, menuRowRenderer);
    }

    protected void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        menuList = findViewById(R.id.listLM);
        // On a repeat call the previous container is emptied. A fresh container is then created
        // and added as another list header.
        if (headerContainer != null) {
            headerContainer.removeAllViews();
        }

        headerContainer = new LinearLayout(getContext2());
        menuList.addHeaderView(headerContainer);

        headerView = (LinearLayout) ViewInflater.inflateView(getContext2(), R.layout.item_menu_lnb_header_view, null);
        headerContainer.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        profileLayout = headerView.findViewById(R.id.profileWrapLM);
        nameText = headerView.findViewById(R.id.txtNameLM);
        idText = headerView.findViewById(R.id.txtIdLM);
        homeText = headerView.findViewById(R.id.txt_lnb_home);
        RelativeLayout msgBtn = headerView.findViewById(R.id.btn_msg_box); //MessageBox 사용안함.
        configButton = headerView.findViewById(R.id.btn_config);

        bindProfile();
        // The home link's label is the tml_name of the stored home entry.
        JSONObject levelInfo = UserPreferences.getInstance().getLnbHomeInfo(getContext2());
        String tabNm = JsonUtil.getString(levelInfo, "tml_name");
        homeText.setText(tabNm);

        homeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (drawerLayout.isDrawerOpen(GravityCompat.START)){
                    drawerLayout.closeDrawers();
                }

                // CLEAR_TOP with SINGLE_TOP brings an existing home screen to the front and
                // removes the screens above it. The refresh action is delivered with the intent.
                Intent intent = new Intent();
                intent.setClass(getContext2(), AtvWebHome.class);
                intent.setAction("INTENT_ACTION_REFRESH_HOME");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (drawerLayout.isDrawerOpen(GravityCompat.START)){
                    drawerLayout.closeDrawers();
                }
                
                openMyPage();
            }
        });

        configButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (drawerLayout.isDrawerOpen(GravityCompat.START)){
                    drawerLayout.closeDrawers();
                }
                
                openSettings();
            }
        });

        // Only the close event is handled. It scrolls the list back to position 0, the header, so
        // the drawer opens at the top next time.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }
            @Override
            public void onDrawerOpened(View drawerView) {
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                if (menuList != null) {
                    menuList.setSelection(0);
                }
            }
        });

        setupMenuRows();

        // Reads the converted menu, so it depends on convertMenuInfo having run earlier in
        // onCreate.
        loadMenu(UserPreferences.getInstance().getConvertTotalMenuList(this));
	}

    /**
     * Needs nameText and idText, which setupDrawer looks up just before calling this.
     */
    protected void bindProfile() {
        final JSONObject userInfo = UserPreferences.getInstance().getUserInfo(this);

        String userName = JsonUtil.getString(userInfo, "u_userName");
        String userId = JsonUtil.getString(userInfo, "u_userID");

        JSONObject schoolInfo = UserPreferences.getInstance().getSchoolInfo(this);
        final String userType = JsonUtil.getString(schoolInfo, "userType");

        final JSONObject platformUserInfo = UserPreferences.getInstance().getPlatformUserInfo(this);

        // 사이드 메뉴에는 memName/memId 사용
        userName = JsonUtil.getString(platformUserInfo, "memName");
        userId = JsonUtil.getString(platformUserInfo, "memId");

        nameText.setText(userName);
        idText.setText(userId);
    }

    /**
     * Replaces every item rather than appending, so calling it again with another array swaps the
     * whole menu.
     */
    protected void loadMenu(JSONArray subMenus){
        menuList.clearItems();
	    menuList.appendItems(subMenus);
	}

    /**
     * An open drawer is closed first. Otherwise BaseActivity's back handling runs, which either
     * goes home or finishes.
     */
    @Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs the whole base flow, including the subclass hooks. Its setContentView call lands in
		// this class's override.
		super.onCreate(savedInstanceState);

		MyToolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        // 로컬에 저장된 메뉴 정보 변환
        new MiscUtils().convertMenuInfo(this, UserPreferences.getInstance().getTotalMenuList(this));

        // 메뉴 공통 버튼
        leftButton.setImageResource(R.drawable.s_topbtn_menu);
        leftButton.setVisibility(View.VISIBLE);
        // Replaces the back-button listener that BaseActivity's setupBackButton attached, so this
        // button opens and closes the drawer instead.
        leftButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawers();
				}else{
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					drawerLayout.openDrawer(GravityCompat.START);
				}
            }
        });

		// Runs last, after convertMenuInfo, so loadMenu finds the converted list.
		setupDrawer();
	}

    /**
     * The given id is ignored. BaseActivity's atv_base becomes atv_base_home, so every id the base
     * looks up must exist in that layout.
     */
    @Override
    public void setContentView(int layoutResId) {
        // 항상 drawer가 포함된 레이아웃을 사용한다
        super.setContentView(R.layout.atv_base_home);
    }
}
