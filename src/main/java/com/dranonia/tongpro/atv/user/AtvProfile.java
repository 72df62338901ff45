/*
 * Profile screen that fills its image and text views from the inherited userInfo JSON and opens
 * the edit screen from the top-right text button. Views are bound in onInitContent, and
 * onInitListeners creates the image loader before calling loadProfileInfo, which needs it. After a
 * successful edit, onActivityResult reloads userInfo from UserPreferences, redraws the screen and
 * reports RESULT_OK to its own caller.
 */
package com.dranonia.tongpro.atv.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.UserPreferences;
import com.dranonia.tongpro.view.MyImageView;

/**
 * User 회원정보화면
 * @desc  현재 사용자 정보 보여주기
 */
public class AtvProfile extends BaseActivity {

	private MyImageView		profileImage;
	private TextView		nameText;
	private TextView		idText;
	private TextView		phoneText;
	private TextView		emailText;
	/**
	 * Default title, replaced in shouldLoadData by the BUNDLE_KEY_TITLE extra; getStringExtra
	 * returns null when that extra is absent, so the default is lost in that case.
	 */
	private String 			title = "프로필";
	private RequestManager imageLoader;		// 이미지 처리


	/**
	 * 사용자 정보로 프로필 화면 구성하기
	 */
	private void loadProfileInfo() {

		String u_userName = JsonUtil.getString(userInfo, "u_userName");
		String u_userID = JsonUtil.getString(userInfo, "u_userID");
		// The stored image URL is rewritten for a width of 100 before loading.
		String u_imgUrl = ImageUtils.convertImageUrlWithWidth(JsonUtil.getString(userInfo, "u_imgUrl"), 100);
		String u_phoneNumber = JsonUtil.getString(userInfo, "u_phoneNumber");
		String u_email = JsonUtil.getString(userInfo, "u_email");

		// 1. 사진정보 보여주기
		DrawableRequestBuilder loadThumb =imageLoader.load(u_imgUrl);
		// Disk caching is off, so each load fetches the image again, including the reload after an
		// edit.
		loadThumb.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
		// The image is cropped to a circle before it is shown.
		loadThumb.bitmapTransform(new Transformation[]{new jp.wasabeef.glide.transformations.CropCircleTransformation(this)});
        loadThumb.into(profileImage);

		// 2. 이름 보여주기
		nameText.setText(u_userName);
		// 3. 사용자 아이디
		idText.setText(u_userID);
		// 4. 전화번호
		phoneText.setText(u_phoneNumber);
		// 5. 이메일
		emailText.setText(u_email);

		// The email row is hidden when the email is empty; the cast assumes the parent of the
		// email text is a RelativeLayout.
		if (StringDateUtils.isEmpty(u_email)) {
			((RelativeLayout)emailText.getParent()).setVisibility(View.GONE);
		} else {
			((RelativeLayout)emailText.getParent()).setVisibility(View.VISIBLE);
		}


	}

	@Override
	protected void onInitViews() {
		addCenterView(R.layout.atv_profile);
	}

	@Override
	protected void onLoadData() {

		// 회원정보수정 호출
		topRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AtvProfile.this, AtvProfileModify.class);
				// The edit screen receives the current user info as a JSON string.
				intent.putExtra("BUNDLE_KEY_JSON", userInfo.toString());
				startActivityForResult(intent, 1010); // 수정 결과는 onActivityResult 에서 처리
			}
		});
	}

	@Override
	protected void onInitContent() {
		profileImage = findViewById(R.id.img_profile_face);
		nameText = findViewById(R.id.txt_profile_name);
		idText = findViewById(R.id.txt_profile_id);
		phoneText = findViewById(R.id.txt_profile_phone);
		emailText = findViewById(R.id.txt_profile_email);
	}

	@Override
	protected boolean shouldLoadData() {
		title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
		return super.shouldLoadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logIntent(intent);
		// Only request code 1010 with RESULT_OK triggers a refresh; a cancelled edit leaves the
		// screen as it was.
		if(requestCode == 1010) {
			if(resultCode == Activity.RESULT_OK) {
				// 프로필 수정처리 후, 화면 정보 갱신
				UserPreferences userPreferences = UserPreferences.getInstance();
				userInfo = userPreferences.getUserInfo(AtvProfile.this);
				Logger.logDebug("프로필 수정 후 mUserInfo : " + userInfo);

				loadProfileInfo();
				// Passes the change on, so the screen that opened this one can also refresh.
				setResult(Activity.RESULT_OK);
             }
		}
	}
	@Override
	protected void onInitListeners() {
		setTitleText(title);
		setupBackButton();
		enableBackToHome();

		topRightText.setVisibility(View.VISIBLE);
		topRightText.setText("편집");

		// Must be set before loadProfileInfo runs, both on the next line and on the later refresh
		// in onActivityResult.
		imageLoader = com.bumptech.glide.Glide.with(this);
		loadProfileInfo();
	}
}
