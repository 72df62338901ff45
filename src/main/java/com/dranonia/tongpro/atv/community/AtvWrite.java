/*
 * Lets a user compose a community post with a title, body text, up to five photos, and optional
 * attached files and links, then uploads everything and registers the post. The intent's type
 * number decides which target controls and menu entries are shown, and the base activity's hooks
 * read that type before building the screen. Photos arrive from the album picker, or from the
 * camera via a media scan, into two parallel lists that drive the thumbnail strip. On submit,
 * photos are first re-encoded on a worker thread, then sent with any files through a multipart
 * upload. The file names the server returns are then posted together with the text, the chosen
 * targets and the links.
 */
package com.dranonia.tongpro.atv.community;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import retrofit2.Call;
import retrofit2.Response;

import com.dranonia.tongpro.ApiResponseListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.MultiPartUploader;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.AtvAlbumFolderGrid;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.model.ImageInfo;
import com.dranonia.tongpro.util.AlertAtvAttachFileLink;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.ViewInflater;
import com.dranonia.tongpro.view.EditTextForKeyEvent;
import com.dranonia.tongpro.view.MyImageView;

import com.gun0912.tedpermission.PermissionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * shouldLoadData must run first, because it sets communityType, which onInitListeners reads.
 * onInitListeners in turn uses views found in onInitContent, so those lookups must already be
 * done.
 */
public class AtvWrite extends BaseActivity {
    // 대상 구분 공통
    private int targetType = 0;                             // 대상선택 타입(0: none, 1:class, 2:classUser)
    /**
     * Holds JSON objects read for the keys c_classID, u_userNumber, c_className and stName. It can
     * be prefilled from the CLASS_LIST extra, is replaced by picker results, and is reset to an
     * empty array whenever the target kind changes.
     */
    private JSONArray selectedTargets = null;                    // 대상선택 데이터(classIndex, classUserIndex)
    private LinearLayout alrimWrap;                            // 대상선택 - 전체 레이아웃
    private TextView alrimClassNameText = null;                // 대상선택 - 반 이름
    private TextView alrimUserInfoText = null;                // 대상선택 - 회원 정보

    private ScrollView scrollView;
    private EditTextForKeyEvent focusedEditText = null;
    private EditTextForKeyEvent titleEdit = null;
    private EditTextForKeyEvent contentEdit = null;
    /**
     * Grows by one each time over-long content is trimmed. The warning dialog appears only while
     * it equals 1, and dismissing the dialog resets it to 0, so repeated trims before then raise
     * no new dialog.
     */
    private int focusWarnCount = 0;                                    // Focus Warning Count 변수
    private int menuItemCount = 4;                                    // 하단 이미지, 카메라, url, file
    private RequestManager imageLoader;

    // 이미지 공통
    private ArrayList<ImageInfo> uploadImageList = new ArrayList<ImageInfo>();    // 이미지 전체 VO 정보
	/**
	 * Kept in step with uploadImageList: adding or deleting a photo updates both, and submission
	 * reads only these paths.
	 */
	private ArrayList<String> imagePathList = new ArrayList<String>();          // 선택한 이미지 정보
	private int communityType = -1;                               // 커뮤니티 타입
    /**
     * Caps both the number of thumbnail slots in updateImagePlusButton and the camera entry point
     * in openCameraPermission.
     */
    private int maxImageCount = 5;                                // 이미지 최대 등록 개수
	/**
	 * Set to 1 after a camera photo, to 2 after an album pick, and to -1 when no photos remain.
	 * The values 3 and 4 make the add-photo paths ask for confirmation first.
	 */
	private int imageStatus = -1;                                 // 이미지 확인 상태 (none: -1)

    // Type Select Layout
    private RelativeLayout typeSelectLayout;                                // 유형 선택 전체 레이아웃
    private TextView selectedNameText;                                            // 선택한 유형 이름
    /**
     * The position of an entry equals the targetType it selects: 0 for the whole group, 1 for
     * classes, 2 for students.
     */
    private ArrayList typeOptions;                                                // 유형 목록 데이터


    // Hw Check Select Layout
    private LinearLayout hwCheckWrap;                            // 과제 선택 시 - 전체 레이아웃
    private TextView classTabButton;                                // 반 선택 버튼
    private TextView userTabButton;                                // 학생 선택 버튼
    private Button selectTargetButton;                            // 반 선택 or 학생 선택

    // 게시글 저장 - 입력 byte 체크
    private byte[] contentBytes;
    /**
     * Shows the EUC-KR byte size of the content against the 2000-byte limit enforced in the text
     * watcher.
     */
    private TextView byteCountText;

    // 이미지 등록
	private LinearLayout baseImgWrap = null;				            // 기본(최초) 이미지 레이아웃
	/**
	 * Holds one inflated item_write_imgs view per photo. The last view may be an untagged "plus"
	 * slot that opens the add-photo dialog.
	 */
	private LinearLayout imgContainer = null;				            // 공통 이미지 레이아웃(변경사항 발생하면 계속 추가됨)
	private TextView imgCountText = null;					            // 이미지 카운트 텍스트

    // 첨부 링크 및 파일 등록
	private LinearLayout attachWrap = null;								// 첨부 링크 및 파일 레이아웃
	private TextView urlCountText = null;								// 링크 카운팅 텍스트
	private TextView fileCountText = null;								// 파일 카운팅 텍스트
	private Button urlViewButton = null;								// [링크] 추가 버튼
	private Button fileViewButton = null;								// [파일] 추가 버튼


	// 카메라 사진 업로드 시
	private Uri cameraImageUri = null;

	/** 이미지 레이아웃 추가 */
	private void addImageView(final String imagePath) {
		// Appends a 58 dp square thumbnail for one path. It does not refresh the plus slot, so
		// callers such as refreshImageViews must call updateImagePlusButton afterwards.
		int imageSize = (int) ImageUtils.dpToPx(getContext(), 58);
		LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
		View inflatedLayout = ViewInflater.inflateView(getContext(), R.layout.item_write_imgs, null);
		imgContainer.addView(inflatedLayout, imageParams);

		final RelativeLayout imgWrapper = inflatedLayout.findViewById(R.id.imgWrap);
		final MyImageView imageView = inflatedLayout.findViewById(R.id.img);
		final ImageButton deleteButton = inflatedLayout.findViewById(R.id.btnX);

        // Glide decodes the file as a bitmap, centre-crops it into the square, and shows the
        // no-image drawable until loading finishes.
        BitmapTypeRequest options = imageLoader.load(imagePath).asBitmap();
		options.centerCrop();
		options.placeholder(R.drawable.img_noimg);
		options.into(imageView);

		// A non-null tag marks the slot as holding a photo. updateImagePlusButton and the submit
		// check for community type 1 both test this tag.
		imgWrapper.setTag(imagePath);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked button's parent is the inflated item view, so removing it drops the
				// whole thumbnail before the path is removed from the list.
				imgContainer.removeView((View) v.getParent());
				imagePathList.remove(imagePath);

				// Only the first ImageInfo with a matching path is removed. The plus slot and the
				// empty-state reset happen only when such a match is found.
				for (int j = 0; j < uploadImageList.size(); j++) {
					if (uploadImageList.get(j).getImagePath().equals(imagePath)) {
						uploadImageList.remove(j);

						Logger.logInfo("삭제한 이미지  = " + imagePath);
						Logger.logInfo("남은 이미지  = " + imagePathList);
						Logger.logInfo("남은 이미지  = " + uploadImageList);

						updateImagePlusButton();
						if (imagePathList.size() == 0) imageStatus = -1;
						return;
					}
				} //for
			}
		});
	}

	private void refreshImageViews() {
		// Clears the container and rebuilds one thumbnail per path in list order, then adds or
		// reuses the trailing plus slot.
		int instanceCount = imagePathList.size();
		imgContainer.removeAllViews();
		for (int i = 0; i < instanceCount; i++)
			addImageView(imagePathList.get(i));
		updateImagePlusButton();
	}

	private void updateImagePlusButton() {
		// Counts child views, including any existing plus slot, to decide whether another slot
		// fits and whether the last child can be reused as the plus slot.
		View childView = null;
		int instanceCount = imgContainer.getChildCount();

		// The counter is updated before the early return, so it stays correct even when the strip
		// is full.
		imgCountText.setText(DeviceUtils.fromHtml("<font>사진 </font><font color = '#f7765c'>"+ imagePathList.size() + "</font><font>/5</font>"));

		// With five photos there are five children, so no plus slot is added. Deleting one leaves
		// four children, whose last one is a photo, so a new plus slot is appended.
		if (instanceCount >= maxImageCount) return;
		else {
			if (instanceCount > 0) {
				if (baseImgWrap.getVisibility() != View.VISIBLE) baseImgWrap.setVisibility(View.VISIBLE);
				childView = imgContainer.getChildAt(instanceCount - 1);
			} else if (instanceCount == 0) baseImgWrap.setVisibility(View.GONE);

			// Reached only when the container is empty. A fresh slot is inflated here and then
			// made the plus slot below.
			if (childView == null) {
				int imageSize = (int) ImageUtils.dpToPx(getContext(), 58);
				LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
				childView = ViewInflater.inflateView(getContext(), R.layout.item_write_imgs, null);
				imgContainer.addView(childView, imageParams);
			}

			final RelativeLayout imgWrapper = childView.findViewById(R.id.imgWrap);
			MyImageView imageView = childView.findViewById(R.id.img);
			// A single untagged child means the strip contains only the plus slot, so the base
			// image area is hidden again.
			if (instanceCount == 1 && imgWrapper.getTag() == null) {
				baseImgWrap.setVisibility(View.GONE);
			}

			Logger.logDebug("addPlus img = " + imgWrapper.getTag());
			Logger.logDebug("addPlus size = " + instanceCount);

			// insert plus button if image exists in last item
			if (imgWrapper.getTag() != null) {
				int imageSize = (int) ImageUtils.dpToPx(getContext(), 58);
				LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
				childView = ViewInflater.inflateView(getContext(), R.layout.item_write_imgs, null);
				imgContainer.addView(childView, imageParams);
			}

			// Whichever view is last now becomes the plus slot: its image is blanked, its tag is
			// cleared and its delete button is hidden.
			final RelativeLayout plusWrapper = childView.findViewById(R.id.imgWrap);
			final MyImageView plusImage = childView.findViewById(R.id.img);
			plusImage.setImageResource(R.drawable.empty);
			plusWrapper.setTag(null);

			ImageButton plusButton = childView.findViewById(R.id.btnX);
			plusButton.setVisibility(View.INVISIBLE);


			// Tapping the empty slot opens the camera-or-album choice.
			plusImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddImageDialog();
				}
			});
		}
	}

    private MediaScannerConnection scanConnection;// 카메라로 찍은 사진을 미디어 스캔하기 위한 연결
    private String scanFilePath;// 카메라로 찍은 원본 사진 경로를 담을 변수
    /**
     * Created on the main looper in onInitListeners, so the result of a media scan is applied to
     * the views on the main thread.
     */
    private Handler mainHandler;



	/**
	 * 서버에 이미지 업로드
	 * @param resizeImagePath
	 */
	private void uploadFiles(String[] resizeImagePath){
		// Builds one multipart request. Resized images go in as imgfile1..n, in array order, and
		// attached files as attachfileN, numbered by their list position with blank paths skipped.
		// For example, paths ["a", "", "b"] become attachfile1 and attachfile3.
		MultiPartUploader uploader = new MultiPartUploader(getContext());
		uploader.setFileType("attach");
		uploader.addParameter("s_schoolCode", schoolCode);

        // 이미지 업로드
		if( resizeImagePath != null ){
            // Every entry of the array is added, including those that resizeImages set to "" after
            // a failed decode.
            int i = 0;
            for(final String filePath : resizeImagePath) {
                i++;
                uploader.addParameter("imgfile"+i, new File(filePath));
            }
        }

        // 파일 업로드
        if(attachFilePaths != null ){
            for(int attachIndex = 0; attachIndex < attachFilePaths.size(); attachIndex++) {
                final String filePath = attachFilePaths.get(attachIndex);
                if (!StringDateUtils.isEmpty(filePath))
                    uploader.addParameter("attachfile" + (attachIndex+1), new File(filePath));
            }
        }


        // The onError callback reads the upload result and continues to submitCommunity. The
        // onSuccess callback only logs and hides the progress dialog.
        uploader.setCallback(new ApiResponseListener() {
			@Override
			public void onError(int resultCode, String errormsgs, JSONObject resultData) {
				Logger.logDebug("resultSuccess = "+ resultData);
				if( !StringDateUtils.isEmptyJsonObject(resultData) ){

                    // [파일 또는 이미지 업로드] 결과 값 : API 전달
                    int file_count = JsonUtil.getIntOrDefault(resultData,"file_count", 0);
                    // The code expects file_count N and looks up the keys imgfile1..imgfileN and
                    // attachfile1..attachfileN. Empty objects are dropped, so both lists are
                    // compacted. For example, N=2 with only imgfile1 and attachfile2 present
                    // yields one entry in each list.
                    ArrayList<JSONObject> imgFileJsonList = new ArrayList<JSONObject>();
                    ArrayList<JSONObject> attachFileJsonList = new ArrayList<JSONObject>();

                    for(int i=0; i< file_count; i++) {
                        JSONObject imgFileJson = JsonUtil.getObject(resultData,"imgfile"+ (i+1));
                        if( !StringDateUtils.isEmptyJsonObject(imgFileJson) )
                            imgFileJsonList.add(imgFileJson);

                        JSONObject attachFileJson = JsonUtil.getObject(resultData,"attachfile"+ (i+1));
                        if( !StringDateUtils.isEmptyJsonObject(attachFileJson) )
                            attachFileJsonList.add(attachFileJson);
                    } //for

                    // Image 또는 File 업로드 완료 후 >>> 게시글 등록
                    submitCommunity(imgFileJsonList, attachFileJsonList);
				}
			}

			@Override
			public void onSuccess(JSONObject resultInfo, String errorMsg) {
				// No post is registered on this path, and the form stays open for another attempt.
				Logger.logDebug("resultFailure = "+ resultInfo);
				app.dismissDialog();
			}
		});
		uploader.execute();
	}

    /**
     * submitCommunity (게시글 작성)
     */
	private void submitCommunity(ArrayList<JSONObject> imgFileJsonList, ArrayList<JSONObject> attachFileJsonList){
		// Turns the chosen targets into comma-terminated ID lists. It then sends a ProcCommunity
		// form with the text, links and uploaded file names, where community ID 0 marks a new
		// post.
		StringBuilder selectClassIndexList = new StringBuilder();		// 선택된 반 인덱스 리스트
		StringBuilder selectClassUserIndexList = new StringBuilder();	// 선택된 반 회원 인덱스 리스트

		// A null or empty selection sends empty lists, which is the whole-group case where
		// targetType is 0.
		if( selectedTargets != null && selectedTargets.length() > 0 ){

			// Each selected target contributes its class id and user number to comma-terminated
			// lists such as "3,7,"; an empty value is not appended.
			for(int i=0; i<selectedTargets.length(); i++) {
				JSONObject selectJson = JsonUtil.getObjectAt(selectedTargets, i);
				String classIndex = JsonUtil.getStringOrDefault(selectJson, "c_classID", "");
				String classUserIndex = JsonUtil.getStringOrDefault(selectJson, "u_userNumber", "");

				// The containment test looks for the whole index between commas, so an index that
				// is a substring of an earlier one (for example "1" after "12,") is still appended.
				if( !(","+ selectClassIndexList +",").contains(","+ classIndex +",") )
					selectClassIndexList.append(classIndex +",");

				if( !(","+ selectClassUserIndexList +",").contains(","+ classUserIndex +",") )
					selectClassUserIndexList.append(classUserIndex +",");
			}   // for

			Logger.logDebug("selectClassIdList = "+ selectClassIndexList);
			Logger.logDebug("selectuserNumList = "+ selectClassUserIndexList);
		}



		// The StringBuilder lists are passed as they are, each with a trailing comma, for example
		// "3,7,".
		HttpRequestClient client = HttpRequestClient.getInstance(getContext());
		client.setCommand("ProcCommunity");
		client.addParameter("u_appNumber",				appNumber);
		client.addParameter("s_schoolid",				schoolId);
		client.addParameter("s_schoolCode",			schoolCode);

		client.addParameter("cd_communityTypeID",		communityType);
		client.addParameter("cmt_communityID",			 0);
		client.addParameter("cmt_targetTypeID",		targetType);
		client.addParameter("c_classIDList",	    	selectClassIndexList);
		client.addParameter("stUserNumberList",	    selectClassUserIndexList);

		client.addParameter("cmt_title",				titleEdit.getText().toString());
		client.addParameter("cmt_contents",			contentEdit.getText().toString());

        // Link parameters keep their list position. Links ["", "x"] send only attachLink2.
        if (urlLinkList != null)
            for(int i=0; i<urlLinkList.size(); i++){
                final String filePath = urlLinkList.get(i);
                if( !StringDateUtils.isEmpty(filePath) )
                    client.addParameter("attachLink"+ (i+1), filePath);
            }


        // These lists are already compacted by the upload callback, so imgFileN and attachFileN
        // run 1..size with no gaps.
        if (imgFileJsonList != null )
            for(int i=0; i<imgFileJsonList.size(); i++) {
                JSONObject fileJson = imgFileJsonList.get(i);
                if (!StringDateUtils.isEmptyJsonObject(fileJson)) {
                    client.addParameter("imgFile" + (i + 1), JsonUtil.getString(fileJson, "filename"));
                    client.addParameter("imgFileSize" + (i + 1), JsonUtil.getString(fileJson, "filesize"));
                }
            }


        if (attachFileJsonList != null)
            for(int i=0; i<attachFileJsonList.size(); i++) {
                JSONObject fileJson = attachFileJsonList.get(i);
                if (!StringDateUtils.isEmptyJsonObject(fileJson)) {
                    client.addParameter("attachFile" + (i + 1), JsonUtil.getString(fileJson, "filename"));
                    client.addParameter("attachFileSize" + (i + 1), JsonUtil.getString(fileJson, "filesize"));
                }
            }


		// The progress dialog shown by the submit button is closed on every outcome, both on
		// network error and on any result code.
		client.enqueueForm(new ResponseCallback(getContext(), client) {
			@Override
			protected void onError(Call call, String errorMsg) { app.dismissDialog(); }

			@Override
			protected void onResult(Call call, int resultCode, String resultMessage,
									JSONObject resultData, Response response) {
				// A result code of 0 or below only closes the dialog, leaving the draft on screen.
				// A positive code shows the server message before the form closes.
				app.dismissDialog();

				// 게시글 작성 성공 시 - 결과 반환 후 종료
				if( resultCode > 0 ){
					AlertUtil prfAlert = new AlertUtil();
					prfAlert.setClickListener(new AlertUtil.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The caller receives RESULT_OK only after the user acknowledges the
							// success message.
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
					prfAlert.showCancelableAlert(AtvWrite.this, resultMessage, false);
				}
			}   //onResult
		});
	}

	/** 반 선택 또는 학생 선택 시 - 텍스트 초기화 **/
	private void resetTargetSelection() {
		// Hides and clears the summary texts and replaces the selection with an empty array, so
		// submitting now prompts for a target unless targetType is 0.
		alrimWrap.setVisibility(View.GONE);
		alrimClassNameText.setVisibility(View.GONE);
		alrimUserInfoText.setVisibility(View.GONE);
		alrimClassNameText.setText("");
		alrimUserInfoText.setText("");
		selectedTargets = new JSONArray();
		// The button label follows targetType. Type 0 hides the button, because there is nothing
		// to pick.
		switch (targetType) {
			case 1:
				selectTargetButton.setText("반 선택");
				break;
			case 2:
				selectTargetButton.setText("학생 선택");
				break;
			default:
				selectTargetButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 키보드 입력 중이고 지연 처리인 경우 300ms 후 처리
	 *
	 * @param ctx
	 * @param isDelayed
	 */
	public static void hideKeyboard(final Context ctx, final boolean isDelayed) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if( imm.isAcceptingText() ){
			if( isDelayed ) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 300);
			}
		}
	}

	/**
	 * 이미지 리사이즈
	 *
	 * @param imagePath
	 */
	private void resizeImages( Handler handler, final ArrayList<String> imagePath) {
		// Decodes and rewrites each selected image on a background thread. It posts the array of
		// new cache-file paths to the handler once all images are done, and the handler then
		// starts uploadFiles on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				int imageCnt = imagePath.size();
				String[] resizeImages = new String[imageCnt];
				// Declared outside the loop, so once a large unrotated image sets it, every later
				// unrotated image in the batch is also decoded at reduced size.
				boolean isResized = false;
				for (int imageIndex = 0; imageIndex < imageCnt; imageIndex++) {
					String oriImagePath = imagePath.get(imageIndex);
					Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","시작 oriImagePath : " + oriImagePath);

					// Rotated images take the first branch and are redrawn through a rotation
					// matrix. Upright images are decoded and saved directly.
					int chkDegree = ImageUtils.getExifRotation(oriImagePath);
					int[] imageSize = ImageUtils.getImageSize(oriImagePath);
					// An unreadable image stops the whole batch: no message is sent, so the upload
					// never starts; the loading indicator is hidden and the toast shown on the UI
					// thread.
					if (imageSize == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								app.dismissDialog();
								AlertUtil.showLongToast(getContext(), "일부 이미지 정보가 올바르지 않습니다.");
							}
						});
						return;
					}

					Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","degree=" + chkDegree);
					Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","size=" + imageSize[0] + "/" + imageSize[1]);

					// 이미지방향보정
					if (chkDegree != 0) {
						Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","방향비정상");

						// Each output is named by the current millisecond inside the external
						// cache directory.
						File result = new File(getExternalCacheDir(), System.currentTimeMillis() + ".png");
						Matrix matrix = new Matrix();
						matrix.postRotate(chkDegree);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;

						Bitmap loadedBitmap = null;
						Bitmap lotatedBitMap = null;
						int insampleSize = 1;

						// The inner factor starts at 2 for images over 1920 px on either side, and
						// at 1 otherwise.
						if (imageSize[0] > 1920 || imageSize[1] > 1920) {
							insampleSize = 2;
							Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","리사이즈됨");
						}


						while (true) {
                            Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","카피 시도 : " + insampleSize);

                            try {
                                Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]", "insampleSize count = " + insampleSize );

                                // The sample size is twice the inner factor. A 4000x3000 photo
                                // starts at factor 2, giving sample size 4, which decodes to about
                                // 1000x750.
                                options.inSampleSize = 2 * insampleSize;
                                loadedBitmap = BitmapFactory.decodeFile(oriImagePath, options);
                                // After decoding, outWidth and outHeight hold the decoded size, so
                                // the rotation covers the whole sampled bitmap.
                                lotatedBitMap = Bitmap.createBitmap(loadedBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                                loadedBitmap.recycle();

                                FileOutputStream fos = null;
                                try {
                                    result.createNewFile();
                                    fos = new FileOutputStream(result);
                                    lotatedBitMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    resizeImages[imageIndex] = result.getAbsolutePath();
                                } catch (IOException e) {
                                    resizeImages[imageIndex] = "";
                                    e.printStackTrace();
                                } finally {
                                    if (fos != null)
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                }
                                break;
                            } catch (OutOfMemoryError re) {

                                // Each OutOfMemoryError raises the factor by one and retries.
                                // Starting from 2, the sample sizes go 4, 6, 8 and 10; after that
                                // the factor reaches 6 and the image gets "".
                                insampleSize++;

                                if (insampleSize > 5) {
                                    resizeImages[imageIndex] = "";
                                    break;
                                }
                                re.printStackTrace();
                            } finally {
                                // Runs after every attempt, successful or not, so both bitmaps are
                                // recycled before any retry.
                                if (loadedBitmap != null) loadedBitmap.recycle();
                                if (loadedBitmap != null) loadedBitmap = null;
                                if (lotatedBitMap != null) lotatedBitMap.recycle();
                                if (lotatedBitMap != null) lotatedBitMap = null;
                                System.gc();
                            }

                        }


                    }
					// 원본 복사 리사이즈
					else {

						Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","방향정상");

						// This value is overwritten below with the cache-file path once decoding
						// and saving finish.
						resizeImages[imageIndex] = oriImagePath;

						int insampleSize = 1;
						if (imageSize[0] > 1920 || imageSize[1] > 1920) {
							insampleSize = 2;
							isResized = true;
							Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","리사이즈됨");
						}

						Logger.logLongDebug("saveLotateResizeBitmap[" + imageIndex + "]","insampleSize count = " + insampleSize);


						BitmapFactory.Options options = new BitmapFactory.Options();
						// Example: a 4000x3000 upright image gets factor 2, doubled here to sample
						// size 4. A 1080x1080 image before any large one stays at 1.
						if (isResized) insampleSize *= 2;
						options.inSampleSize = insampleSize;
						Bitmap tmpBitmap = BitmapFactory.decodeFile(oriImagePath, options);

						File result = new File(getExternalCacheDir(), System.currentTimeMillis() + ".png");
						ImageUtils.saveBitmapAsJpeg(tmpBitmap, result.getAbsolutePath());
						tmpBitmap.recycle();
						resizeImages[imageIndex] = result.getAbsolutePath();
					}
				}



				// The handler is the one created on the main thread in the submit listener, so the
				// upload starts there.
				Message msg = new Message();
				msg.obj = resizeImages;
				handler.sendMessage(msg);
			}
		}).start();
	}


	/** 카메라 찍기 통해서 이미지 등록 */
	private void addImageFromUri(Uri uri) {
		// Reads one MediaStore row for the URI returned by the media scan and appends it as a new
		// photo. _ID, DATA, DISPLAY_NAME and SIZE are the columns used.
		String[] proj = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.MIME_TYPE
		};
		Cursor imageCursor = getContentResolver().query(uri, proj, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");

		// imageId
		int imageIdKey = imageCursor.getColumnIndexOrThrow(proj[0]);
		int imagePathKey = imageCursor.getColumnIndexOrThrow(proj[1]);
		int imageNameKey = imageCursor.getColumnIndexOrThrow(proj[2]);
		int imageSizeKey = imageCursor.getColumnIndexOrThrow(proj[3]);


		// Only the first row is used. An empty cursor leaves the lists and imageStatus unchanged.
		if (imageCursor.moveToFirst()) {
			String imageId = imageCursor.getString(imageIdKey);
			String imagePath = imageCursor.getString(imagePathKey);
			String imageName = imageCursor.getString(imageNameKey);
			String imageSize = imageCursor.getString(imageSizeKey);

            /* Image Info */
			imagePathList.add(imagePath);
			ImageInfo info = new ImageInfo();
			info.setImageId(imageId);
			info.setImagePath(imagePath);
			info.setImageName(imageName);
			info.setImageSize(imageSize);
            uploadImageList.add( info );

			refreshImageViews();
			// Marks the photos as camera-sourced. Reaching 3 or 4 is what triggers the
			// confirmation in the add-photo paths.
			imageStatus = 1;
		}
	}

    /** CLASS LIST */
	private void updateClassSectionView() {
		// Shows the chosen classes: the first class name plus " 외 N개반" when more were chosen. The
		// full name list is stored as the tag that the summary-click dialog displays.
		Logger.logDebug("setSectionClass() = " + selectedTargets);
		if (selectedTargets != null) {
			StringBuffer alrimText = new StringBuffer();
			// Applying a class result forces the class target type, whatever was set before.
			targetType = 1;
			int selectCount = selectedTargets.length();

			if (selectCount > 0) {
				selectTargetButton.setText("반 수정");

				alrimWrap.setVisibility(View.VISIBLE);
				alrimUserInfoText.setVisibility(View.VISIBLE);

				// For example, three classes named A, B and C display as "A 외 2개반", with the tag
				// holding [A, B, C].
				alrimText.append(JsonUtil.getStringOrDefault(JsonUtil.getObjectAt(selectedTargets, 0), "c_className", ""));
				if (selectCount > 1) {
					ArrayList selectedClassList = new ArrayList();
					for (int j = 0; j < selectCount; j++) {
						selectedClassList.add(JsonUtil.getStringOrDefault(JsonUtil.getObjectAt(selectedTargets, j), "c_className", ""));
					}

					alrimText.append(" 외 " + (selectCount - 1) + "개반");
					alrimUserInfoText.setText(alrimText.toString());
					alrimUserInfoText.setTag(selectedClassList);
				} else {
					ArrayList selectedClassList = new ArrayList();
					selectedClassList.add(alrimText.toString());

					alrimUserInfoText.setText(alrimText.toString());
					alrimUserInfoText.setTag(selectedClassList);
				}
			} else {
				selectTargetButton.setText("반 선택");
				alrimWrap.setVisibility(View.GONE);
			}
		}
	}

    /** USER LIST */
	private void updateUserSectionView() {
		// Shows the first student's class name and name, plus " 외 N명" for the rest, and keeps
		// every student name in the tag for the list dialog.
		Logger.logDebug("setSectionUser() = " + selectedTargets);
		if (selectedTargets != null) {
			StringBuffer studentText = new StringBuffer();
			targetType = 2;
			int selectCount = selectedTargets.length();

			if (selectCount > 0) {
				selectTargetButton.setText("학생 수정");

				alrimWrap.setVisibility(View.VISIBLE);
				alrimClassNameText.setVisibility(View.VISIBLE);
				alrimUserInfoText.setVisibility(View.VISIBLE);

				// Only the first target's class name is shown, even when students come from
				// several classes.
				String className = JsonUtil.getStringOrDefault(JsonUtil.getObjectAt(selectedTargets, 0), "c_className", "");
				alrimClassNameText.setText(className);
				studentText.append(JsonUtil.getStringOrDefault(JsonUtil.getObjectAt(selectedTargets, 0), "stName", ""));

				if (selectCount > 1) {
					ArrayList selectedClassList = new ArrayList();
					for (int j = 0; j < selectCount; j++) {
						selectedClassList.add(JsonUtil.getStringOrDefault(JsonUtil.getObjectAt(selectedTargets, j), "stName", ""));
					}

					studentText.append(" 외 " + (selectCount - 1) + "명");
					alrimUserInfoText.setText(studentText.toString());
					alrimUserInfoText.setTag(selectedClassList);
				} else {
					ArrayList selectedClassList = new ArrayList();
					selectedClassList.add(studentText.toString());

					alrimUserInfoText.setText(studentText.toString());
					alrimUserInfoText.setTag(selectedClassList);
				}

			} else {
				selectTargetButton.setText("학생 선택");
				alrimWrap.setVisibility(View.GONE);
			}
		}
	}

	private int attachFileCount = 0;                                    // 첨부 파일 카운트 변수 최대 2개
	private int urlLinkCount = 0;                                        // 첨부 링크 카운트 변수 최대 2개
	private ArrayList<String> attachFileNames = null;                    // 파일 첨부 시 업로드할 파일명 정보
	private ArrayList<String> attachFilePaths = null;                    // 첨부 파일 경로 정보
	private ArrayList<String> attachFileSizes = null;                    // 첨부 파일 크기 정보
	private String attachFilePath1 = "";                                // attachFile1 (attach check를 위해서 필요)
	private String attachFilePath2 = "";                                // attachFile2 (attach check를 위해서 필요)
	private ArrayList<String> urlLinkList = null;                        // 첨부 링크 정보
	private String urlLink1 = "";                                        // attachLink1 (attach check를 위해서 필요)
	private String urlLink2 = "";                                        // attachLink2 (attach check를 위해서 필요)

    /**
     * Open Attach Picker
     *
     * @param uiType ("FILE", "URL")
     */
    private void openAttachPicker(String uiType) {
		// Opens the attachment screen for files or links and passes the current lists so they can
		// be edited. Results come back as request 1003 for files and 1004 for links.
		Intent i = new Intent();
		i.setClass(AtvWrite.this, AlertAtvAttachFileLink.class);
		i.putExtra("CALL_ATV_NM", "AtvWrite");
		i.putExtra("UI_TYPE", uiType);

		// The file path is gated behind the storage permissions. Links open immediately.
		if (uiType.equals("FILE")) {
			String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
			DeviceUtils.requestPermissions(getContext(), "파일을 첨부하기 위해서 권한 설정이 필요합니다.", permissionList, new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					// attachFileNames being non-null stands for all three file lists having been
					// returned by an earlier 1003 result.
					if (attachFileNames != null) {
						i.putStringArrayListExtra("FILE_PATH_LIST", attachFilePaths);
						i.putStringArrayListExtra("FILE_NAME_LIST", attachFileNames);
						i.putStringArrayListExtra("FILE_SIZE_LIST", attachFileSizes);
					} else {
						i.putStringArrayListExtra("FILE_PATH_LIST", null);
						i.putStringArrayListExtra("FILE_NAME_LIST", null);
						i.putStringArrayListExtra("FILE_SIZE_LIST", null);
					}
					startActivityForResult(i, 1003);
				}

				@Override
				public void onPermissionDenied(List<String> deniedPermissions) {
					AlertUtil.showShortToast(getContext(), "해당 기능을 실행할 수 없습니다.");
				}
			});
		} else {
			// Passes the current links, or null when none have been chosen yet.
			i.putStringArrayListExtra("URL_LINK_LIST", (urlLinkList == null ? null : urlLinkList));
			startActivityForResult(i, 1004);
		}
	}

    /**
     * Popup Albums
     */
	private void requestAlbumPermission() {
		// The album picker receives the current ImageInfo list and the cap, and its result comes
		// back as request 1000 in onActivityResult.
		String[] permissionList = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		DeviceUtils.requestPermissions(getContext(), "사진을 촬영/첨부하기 위해서 권한 설정이 필요합니다.", permissionList, new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Intent intent = new Intent(getContext(), AtvAlbumFolderGrid.class);
				intent.putExtra("UPLOAD_IMAGE_LIST", uploadImageList);
				intent.putExtra("MAX_COUNT", maxImageCount);
				startActivityForResult(intent, 1000);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				AlertUtil.showShortToast(getContext(), "해당 기능을 실행할 수 없습니다.");
			}
		});
	}

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_write);
    }

    @Override
    protected void onLoadData() {

        // (커뮤니티) 등록

        topRightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in a fixed order: guest block, required photo for type 1, target
                // selection, title, then content. The first failure shows a toast and stops.
                if( isGuestBlocked(true) ) return;  // 비회원 기능 제한

                Context mContext = getContext();
                AtvWrite.hideKeyboard(mContext, true);

                if( focusedEditText != null ) {
                    focusedEditText.requestFocus();
                    MiscUtils.hideKeyboardDelayed(focusedEditText, getContext());
                    MiscUtils.toggleKeyboard(focusedEditText, true);
                }


				if (communityType == 1) {
                    // The container always has at least one child, a photo or the plus slot, so
                    // child 0 exists. Type 1 requires that child to carry a path.
                    View parent = imgContainer.getChildAt(0);

                    RelativeLayout imgWrapper = parent.findViewById(R.id.imgWrap);

                    if (StringDateUtils.isEmpty((String) imgWrapper.getTag())) {
                        AlertUtil.showLongToast(getContext(), "사진을 등록해 주세요.");
                        return;
                    }
				}

				// 대상 선택 확인
				if ( targetType != 0 && (selectedTargets == null || selectedTargets.length() == 0) ) {
					if (targetType == 1)
						AlertUtil.showLongToast(getContext(), "반을 선택해 주세요.");
					if (targetType == 2)
						AlertUtil.showLongToast(getContext(), "학생을 선택해 주세요.");
					return;
				}

				// 내용 데이터 유효성 체크
				if (StringDateUtils.isEmpty(titleEdit.getText().toString())) {
					AlertUtil.showLongToast(getContext(), titleEdit.getHint().toString());
					return;
				}else if ( StringDateUtils.isEmpty(contentEdit.getText().toString())) {
					AlertUtil.showLongToast(getContext(), "내용을 입력해 주세요.");
					return;
				}


				Logger.logDebug("등록 (선택한 학생/반 리스트) = "+ selectedTargets);

				// 커뮤니티 작성 (텍스트 업로드)
				Logger.logDebug("등록 (선택한 이미지 정보) = " + imagePathList);
				Logger.logDebug("등록 (선택한 이미지 전체 VO정보) = " + uploadImageList);
				Logger.logDebug("등록 (선택한 파일 정보 이름) = "+ attachFileNames);
				Logger.logDebug("등록 (선택한 파일 정보 경로) = "+ attachFilePaths);
				Logger.logDebug("등록 (선택한 파일 정보 크기) = "+ attachFileSizes);
				Logger.logDebug("등록 (선택한 링크 정보 ) = "+ urlLinkList);

				// Three paths lead to submission: photos go resize, then upload, then submit;
				// files only go upload(null), then submit; neither goes straight to
				// submitCommunity.
				if(imagePathList.size() > 0 ) {

					app.showCommonDialog(AtvWrite.this, true);

					// Created on the UI thread inside the click, so handleMessage runs there when
					// the resize thread finishes.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {

							// 선택한 이미지들 리사이징 완료
							String[] resizeImagePath = (String[]) msg.obj;
							uploadFiles(resizeImagePath);
						}
					};
					resizeImages(handler, imagePathList);
				}else{
					app.showCommonDialog(AtvWrite.this, true);

					// 선택한 이미지가 없는 경우 >>> 텍스트 or 파일 업로드 가능
					if( attachFilePaths != null ){
						// Passing null skips the image parameters, so only attachfileN parts are
						// uploaded.
						uploadFiles(null);
					}else{
						submitCommunity(null, null);
					}
				}

			}
        });


		// Picking an option sets targetType to its list index, then shows the matching button and
		// clears any earlier selection.
		typeSelectLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertUtil alert = new AlertUtil();
				alert.setItemListener(new AlertUtil.ItemListener() {
					@Override
					public void onItem(DialogInterface dialogInterface, int which, Object item) {
						selectedNameText.setText(String.valueOf(item));
						targetType = which;

						if (targetType == 2) {
							selectTargetButton.setVisibility(View.VISIBLE);
							selectTargetButton.setText("학생 선택");
						} else if (targetType == 1) {
							selectTargetButton.setVisibility(View.VISIBLE);
							selectTargetButton.setText("반 선택");
						} else selectTargetButton.setVisibility(View.GONE);

						// resetTargetSelection sets the same button text again, and hides the
						// button for type 0.
						resetTargetSelection();
					}
				});
				alert.showListDialog(getContext(), "타입선택", typeOptions);
			}
		});
        classTabButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing, so an existing selection
                // is kept.
                if (!v.isSelected()) {
                    targetType = 1;
                    classTabButton.setSelected(true);
                    userTabButton.setSelected(false);
                    selectTargetButton.setText("반 선택");
                    resetTargetSelection();

                }
            }
        });


        userTabButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
                if (!v.isSelected()) {
					targetType = 2;
                    classTabButton.setSelected(false);
                    userTabButton.setSelected(true);
                    selectTargetButton.setText("학생 선택");
                    resetTargetSelection();
                }
            }
        });
        // targetType tells openClassSelect whether classes or students are picked. Its results
        // arrive as requests 1001 or 1002.
        selectTargetButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
                openClassSelect(targetType);
                MiscUtils.toggleKeyboard(contentEdit, true);
            }
        });


        // content 부분 키 이벤트 (backkey)
        contentEdit.setOnKeyPreImeListener(new EditTextForKeyEvent.OnKeyPreImeListener() {
			@Override
			public boolean handleKeyPreIme(int keyCode, KeyEvent event) {
				// Only the release of the back key is seen here. Returning false lets the normal
				// back handling continue.
				if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ){
					AtvWrite.hideKeyboard(getContext(), true);
				}    //if
				return false;
			}
		});
		titleEdit.setOnKeyPreImeListener(new EditTextForKeyEvent.OnKeyPreImeListener() {
			@Override
			public boolean handleKeyPreIme(int keyCode, KeyEvent event) {
				if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ){
					AtvWrite.hideKeyboard(getContext(), true);
				}    //if
				return false;
			}
		});


        // content 클릭 처리 (setFocusedView)
        contentEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Records the last touched field, so the submit listener can give it focus again.
				focusedEditText = contentEdit;

				if( event.getAction() == MotionEvent.ACTION_UP ){
					AtvWrite.hideKeyboard(getContext(), false);
					contentEdit.requestFocus();
					MiscUtils.toggleKeyboard(contentEdit, false);
				}
				// Returning false leaves normal touch handling, such as cursor placement, to the
				// EditText.
				return false;
			}
		});
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 내용 글자 수 체크
				try {
					// Measured in EUC-KR, where a Hangul syllable counts as 2 bytes and ASCII as
					// 1.
					contentBytes = contentEdit.getText().toString().getBytes("EUC-KR");
					int contentSize = contentBytes.length;
					byteCountText.setText(contentSize + "/2000byte");

					// Sizes above 2002 bytes, such as after a large paste, only update the counter
					// and leave the text as it is.
					if (contentSize > 2002) {
						return;
					} else if (contentSize > 2000) {
						// 최대 글자수 이상 입력인 경우
						try {
							// At 2001 or 2002 bytes the last two characters are cut. The replace
							// fires this watcher again with the shorter text.
							contentEdit.getEditableText().replace(s.length() - 2, s.length(), "");
							focusWarnCount++;
							showFocusWarning(contentEdit, "내용은 2000byte 까지만 입력 가능합니다.");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		titleEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				focusedEditText = titleEdit;

				if( event.getAction() == MotionEvent.ACTION_UP ){
					AtvWrite.hideKeyboard(getContext(), false);
					titleEdit.requestFocus();
					MiscUtils.toggleKeyboard(titleEdit, false);
				}
				return false;
			}
		});


        // 링크 및 파일 클릭 (링크)
        urlViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAttachPicker("URL");
			}
		});


        // 링크 및 파일 클릭 (파일)
        fileViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAttachPicker("FILE");
			}
		});

        alrimUserInfoText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the name list set by the section-update methods. It is null until a
				// selection has been shown.
				if( v.getTag() == null ) return;

				String title = (targetType == 1 ? "반 리스트" : "학생 리스트");
				AlertUtil alert = new AlertUtil();
				alert.showListDialog(getContext(), title, (ArrayList) v.getTag());
			}
		});
        
	}

    @Override
    protected void onInitContent() {
        // Looks up every view the other hooks use. It must run before onInitListeners and
        // onLoadData use these fields.
        scrollView  = findViewById(R.id.scrollview);

        typeSelectLayout		= findViewById(R.id.btn_select_type);			// 유형 선택 전체 레이아웃
        selectedNameText		= findViewById(R.id.txt_select_name);				// 선택한 구분 이름
        hwCheckWrap 			= findViewById(R.id.layout_hw_check_wrap);		// 과제선택 경우
        classTabButton 			= findViewById(R.id.btn_hw_check_class);				// 반 선택 버튼
        userTabButton 			= findViewById(R.id.btn_hw_check_user);				// 학생 선택 버튼
        selectTargetButton 		= findViewById(R.id.btn_select_class_user);			// 반 선택 or 학생 선택

        titleEdit				= findViewById(R.id.edtTitle);			// 제목 글 작성
        contentEdit				= findViewById(R.id.edtContent);			// 본문 글 작성
        byteCountText			= findViewById(R.id.txt_byte_check);					// 내용  byte 체크

        baseImgWrap				= findViewById(R.id.layoutBaseImgWrap);		// 이미지 및 카메라 - 레이아웃
        imgContainer			= findViewById(R.id.imgContainer);			// 이미지 등록 레이아웃
        imgCountText			= findViewById(R.id.txtImgsCnt);					// 이미지 카운팅 텍스트

        alrimWrap 				= findViewById(R.id.layoutAlrimWrap);		// 과제 학생 선택 시 - 레이아웃
        alrimClassNameText 		= findViewById(R.id.txt_alrim_class_name);		// 반 선택 시 - 선택한 반 이름
        alrimUserInfoText 		= findViewById(R.id.txt_alrim_class_user_info);	// 학생 선택 시 - 선택한 학생 이름

        attachWrap				= findViewById(R.id.layoutAttachWrap);	// 파일 (파일 및 링크 포함) 레이아웃
        urlCountText			= findViewById(R.id.txtUrlCnt);				// 링크 카운팅 텍스트
        fileCountText			= findViewById(R.id.txtFileCnt);				// 파일 카운팅 텍스트
        urlViewButton 			= findViewById(R.id.btnUrlView);				// [링크] 추가 버튼
        fileViewButton 			= findViewById(R.id.btnfileView);				// [파일] 추가 버튼

        LinearLayout bottomSection =findViewById(R.id.bottomSection);
    }




    @Override
    protected boolean shouldLoadData() {
        // Returns true only for a positive BUNDLE_KEY_TYPE. The type and any preselected targets
        // are stored before the screen is set up.
        Logger.logIntent(getIntent());
		communityType = getIntent().getIntExtra("BUNDLE_KEY_TYPE", -1);
		// A CLASS_LIST extra fills the selection before any picker runs.
		selectedTargets = JsonUtil.parseArray(getIntent().getStringExtra("CLASS_LIST"));
		return communityType > 0;
    }


	/** 포커싱 처리 이벤트 */
	protected void showFocusWarning(final EditText focusView, final String content) {
		// Removes focus from the field while the dialog is up. Confirming restores focusability,
		// focus and the counter.
		if( focusWarnCount == 1 ){
			focusView.setFocusable(false);
			AlertUtil alert = new AlertUtil();
			alert.setClickListener(new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					focusWarnCount = 0;
					focusView.setFocusableInTouchMode(true);
					focusView.setFocusable(true);
					focusView.requestFocus();
				}
			});
			alert.showConfirmDialog(getContext(), content, false);
		}
	}

	/** 스크롤 맨 아래로 이동 */
	public void scrollToBottom() {
		// Posted so the scroll runs after the pending layout pass, which includes the thumbnails
		// just added.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/* Activity 결과 처리 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sends each request code to its handler: 1001 and 1002 are target pickers, 1000 the
		// album, 6888 the camera, 1003 files and 1004 links. Codes 1 and 2 are ignored, and any
		// other code goes to the superclass.
		Logger.logError("requestCode : " + requestCode);
		Logger.logError("resultCode : " + resultCode);
		Logger.logIntent(data);


		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				// The parsed result replaces the whole selection. Nothing is merged with earlier
				// targets.
				selectedTargets = new JSONArray();
				selectedTargets = JsonUtil.parseArray(data.getStringExtra("BUNDLE_KEY_JSON"));

				updateClassSectionView();

			} // if (resultCode == RESULT_OK)

		} else if (requestCode == 1002) {
			if (resultCode == Activity.RESULT_OK) {
				selectedTargets = new JSONArray();
				selectedTargets = JsonUtil.parseArray(data.getStringExtra("BUNDLE_KEY_JSON"));

				updateUserSectionView();

			} // if (resultCode == RESULT_OK)

		}


		// 앨범 이미지 선택
		else if (requestCode == 1000) {
			if (resultCode != Activity.RESULT_OK) return;

			// The album screen returns the full list, which replaces the current one, including
			// photos the user removed there.
			uploadImageList = (ArrayList<ImageInfo>) data.getSerializableExtra("UPLOAD_IMAGE_LIST");
			if( uploadImageList.size() > 0 ){

				// The paths are rebuilt in the order of the returned list, so both lists stay
				// aligned by index.
				if( imagePathList.size() > 0) imagePathList.clear();
				for(int i=0; i< uploadImageList.size(); i++){
					imagePathList.add(uploadImageList.get(i).getImagePath());
				}
			} //if

			Logger.logInfo("업로드 할 이미지 정보===================================");
			Logger.logInfo("업로드 할 이미지 정보 = " + uploadImageList.size());
			Logger.logInfo("업로드 할 이미지 정보 = " + uploadImageList);
			Logger.logInfo("업로드 할 이미지 정보 = " + imagePathList.size());
			Logger.logInfo("업로드 할 이미지 정보 = " + imagePathList);
			Logger.logInfo("========================================================");


			if( imagePathList.size() == 0 ){
				baseImgWrap.setVisibility(View.GONE);
				imageStatus = -1;
			}else{
				baseImgWrap.setVisibility(View.VISIBLE);
				// Marks the photos as album-sourced.
				imageStatus = 2;

				String imageFileUri = uploadImageList.get(0).getImageUri();
			}
			// refreshImageViews then rebuilds the strip from the new paths.
			scrollToBottom();
			refreshImageViews();
		} else if (requestCode == 6888) {
			if (resultCode != Activity.RESULT_OK) return;

			// 이미지 첨부 - 카메라 찍기
			try {
				// With a one-photo limit, a new capture replaces the existing photo instead of
				// adding to it.
				if( maxImageCount == 1 ){
					imagePathList = new ArrayList<String>();
					if( imgContainer != null)
						imgContainer.removeAllViews();
				}

				// A missing URI is sent to the catch block, which shows the failure toast.
				if(cameraImageUri == null) throw new Exception();
				getContentResolver().notifyChange(cameraImageUri, null);

				// 촬영한 사진 정보 Broadcast
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraImageUri));

				// Connecting starts the scan of scanFilePath. The photo is added only in
				// onScanCompleted, through addImageFromUri.
				if ( !scanConnection.isConnected() )
					scanConnection.connect();
			}catch (Exception e) {
				e.printStackTrace();
				AlertUtil.showLongToast(getContext(), "캡쳐 이미지 로딩에 실패하였습니다.");
			}
		}


		// 파일 첨부 시
		else if (requestCode == 1003) {
			if (resultCode != Activity.RESULT_OK) return;

			attachFilePaths = data.getStringArrayListExtra("FILE_PATH_LIST");		// 업로드할 파일의 실제 경로
			attachFileNames = data.getStringArrayListExtra("FILE_NAME_LIST");		// 업로드할 파일의 이름
			attachFileSizes = data.getStringArrayListExtra("FILE_SIZE_LIST");		// 업로드할 파일의 사이즈
			String attachFileDelList = data.getStringExtra("ATTACH_DEL_LIST");

			Logger.logError("AtvWrite2_mFileNameList = "+ attachFileNames.size());
			Logger.logError("AtvWrite2_mFilePathList = "+ attachFilePaths);
			Logger.logError("AtvWrite2_mFileSizeList = "+ attachFileSizes);

			// 파일 카운팅
			attachFileCount = 0;
			// Blank names are not counted, so the text shows only real attachments out of 2.
			for(int j =0;j< attachFileNames.size(); j++){
				if( attachFileNames.get(j).trim().length() > 0 )
					++attachFileCount;
			}

			attachWrap.setVisibility(View.VISIBLE);
			fileCountText.setText(DeviceUtils.fromHtml("<font>파일첨부 </font><font color = '#f7765c'>"+ attachFileCount + "</font><font>/2</font>"));
			// The attachment area stays visible while either files or links are present.
			if( attachFileCount == 0 && urlLinkCount == 0 ) 	attachWrap.setVisibility(View.GONE);

			try{
				// With a single file, get(1) throws after attachFilePath1 is already set, and the
				// catch swallows it. The back-press check reads these two fields.
				attachFilePath1 = attachFilePaths.get(0);
				attachFilePath2 = attachFilePaths.get(1);
				String attachFileSize1 = attachFileSizes.get(0);
				String attachFileSize2 = attachFileSizes.get(1);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// 링크 첨부 시
		else if (requestCode == 1004) {
			// Runs before the result check, so the keyboard is hidden even when the link screen
			// was cancelled.
			MiscUtils.hideKeyboardDelayed(contentEdit, getContext());
			AtvWrite.hideKeyboard(getContext(), true);

			if (resultCode != Activity.RESULT_OK) return;
			urlLinkList = data.getStringArrayListExtra("URL_LINK_LIST");
			String attachFileDelList = data.getStringExtra("ATTACH_DEL_LIST");

			Logger.logError("AtvWrite2_mUrlLinkList = "+ urlLinkList);

			// 링크 카운팅
			urlLinkCount = 0;
			// The same blank-skipping count is used as for files, shown as n/2.
			for(int j =0;j< urlLinkList.size(); j++){
				if( urlLinkList.get(j).trim().length() > 0 )
					++urlLinkCount;
			}

			attachWrap.setVisibility(View.VISIBLE);
			urlCountText.setText(DeviceUtils.fromHtml("<font>링크 </font><font color = '#f7765c'>"+ urlLinkCount + "</font><font>/2</font>"));
			if( attachFileCount == 0 && urlLinkCount == 0 ) attachWrap.setVisibility(View.GONE);

			try{
				// These two values feed only the unsaved-draft check in onBackPressed.
				urlLink1 = urlLinkList.get(0);
				urlLink2 = urlLinkList.get(1);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		else if (requestCode == 1 || requestCode == 2) {}

		else super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		// 텍스트 및 이미지 작성한 문구가 없는 경우
		boolean channelTypeTrue = false;
		// Leaving without a prompt is allowed only when the content is empty and there are no
		// photos. For types 1, 4 and 41, a title, file path or link also counts as a draft.
		if( StringDateUtils.isEmpty(contentEdit.getText().toString()) && imagePathList.size() <= 0 )
			channelTypeTrue = true;

        // 제목 또는 첨부 정보가 입력된 경우
		if( (communityType == 1
				|| communityType == 4
				|| communityType == 41)
				&& !(StringDateUtils.isEmpty(titleEdit.getText().toString())
				&& StringDateUtils.isEmpty(attachFilePath1)
				&& StringDateUtils.isEmpty(attachFilePath2)
				&& StringDateUtils.isEmpty(urlLink1)
				&& StringDateUtils.isEmpty(urlLink2)))
            channelTypeTrue = false;


		// For example, an empty body with no photos but a title of "a" under type 4 shows the
		// leave-or-stay dialog.
		if (channelTypeTrue) {
			super.onBackPressed();
		} else {
			// 작성하던 글 취소할 것인지 묻는 팝업 클릭
			AlertUtil prfAlert = new AlertUtil();
			prfAlert.setClickListener(new AlertUtil.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only button index 1 closes the screen. Other choices keep the draft.
					if (1 == which) finish();
				}
			});
			prfAlert.showBasicNoTitleDialog(getContext(), "작성 중인 글이 있습니다.<br>나가시겠습니까?", "나가기", "머무르기", true);
		}
	}// onBackPressed()


	@Override
	protected void onPause() {
		// The keyboard is hidden before the activity pauses.
		hideKeyboard(getContext(), true);
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

        // The keyboard toggle is applied to the title field and then to the content field.
        MiscUtils.toggleKeyboard(titleEdit, true);
        MiscUtils.toggleKeyboard(contentEdit, true);
	} // onResume()


	@Override
	protected void onInitListeners() {
		// Glide must exist before updateImagePlusButton runs below, because thumbnails load
		// through it.
		imageLoader = Glide.with(getContext());
        topRightText.setVisibility(View.VISIBLE);
        topRightText.setText("등록");

		typeSelectLayout.setVisibility(View.GONE);				// 유형 선택 전체 레이아웃 (기본 / 과제 선택 UI)
		typeSelectLayout.setSelected(true);						// 반 선택 - 반
		hwCheckWrap.setVisibility(View.GONE);					// 과제 선택 경우
		alrimWrap.setVisibility(View.GONE);						// 과제 학생 선택 시 - 레이아웃
		attachWrap.setVisibility(View.GONE);					// 파일 (파일+링크) 첨부 레이아웃
		selectTargetButton.setVisibility(View.GONE);			// 반 선택 or 학생 선택 (구분>과제 선택 시 보여짐)
		classTabButton.setSelected(true);						// 반 선택 - 반 버튼 : 누르면 색반전
		alrimClassNameText.setText("");							// 반 선택 - 반 이름
		alrimUserInfoText.setVisibility(View.GONE);
		alrimUserInfoText.setText("");							// 선택 정보 텍스트 초기화

        String title = "";

        // Types 1 and 4 start with no target and show the type selector. Type 41 starts with class
        // targeting, showing the class and student tabs and the pick button.
        if (communityType == 1) {

			maxImageCount = 5;
			targetType = 0;
            // 유형 선택
            typeSelectLayout.setVisibility(View.VISIBLE);
			title = "앨범";

		} else if (communityType == 4) {

			maxImageCount = 5;
			targetType = 0;
            // 유형 선택
            typeSelectLayout.setVisibility(View.VISIBLE);
			title = "알림장";

		} else if (communityType == 41) {

			maxImageCount = 5;
			targetType = 1;		// 반 선택 기본 - 반선택
			hwCheckWrap.setVisibility(View.VISIBLE);
            selectTargetButton.setVisibility(View.VISIBLE);
			title = "과제";
		}

		setTitleText(title);

        // 이미지 "추가" 관련 초기화
		updateImagePlusButton();

        attachWrap.setVisibility(View.GONE );

        setupAddMenu();

        // The three labels are built from the title, and their order must match targetType values
        // 0, 1 and 2.
        typeOptions = new ArrayList();
		typeOptions.add("전체 " + title);
		typeOptions.add("수강반별 " + title);
		typeOptions.add("학생별 " + title);
		selectedNameText.setText(String.valueOf(typeOptions.get(0)));


		// The scanner client is built once here. Each camera result reconnects it, and it
		// disconnects after every completed scan.
		Looper mainLooper = Looper.getMainLooper();
		mainHandler = new Handler(mainLooper);
		MediaScannerConnection.MediaScannerConnectionClient scanClient = new MediaScannerConnection.MediaScannerConnectionClient() {

			@Override
			public void onMediaScannerConnected() {
				// 연결되면 호출
				Logger.logLongInfo("MediaScanner", "MediaScannerConnection onMediaScannerConnected called.");
				// scanFilePath must already be set by openCameraPermission, or this scan has no
				// file to read.
				scanConnection.scanFile(scanFilePath, null);
			}

			@Override
			public void onScanCompleted(String path, final Uri uri) {
				// 스캔 완료되면 호출
				Logger.logLongInfo("MediaScanner", "MediaScannerConnection onScanCompleted path = " + path + " / uri = " + uri);
				// Disconnecting after each scan lets the next camera result connect again, because
				// the 6888 branch connects only when the scanner is disconnected.
				scanConnection.disconnect();

				// The new photo is posted to the main looper, because addImageFromUri changes
				// views and the shared lists.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						addImageFromUri(uri);
					}
				});


			}   //onScanCompleted
		};

		scanConnection = new MediaScannerConnection(getContext(), scanClient);
	}


	/** 이미지 추가 방법 선택 (촬영하기 / 사진선택) */
	public void showAddImageDialog() {
		// Button 1 opens the camera and button 2 the album. In both cases, imageStatus 3 or 4
		// first asks for confirmation, and only which == 1 continues.
		AlertUtil prfAlert = new AlertUtil();
		prfAlert.setClickListener(new AlertUtil.ClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case 1:
						//카메라 찍기

						if( imageStatus==3 || imageStatus==4 ) {
							AlertUtil prfAlert = new AlertUtil();
							prfAlert.setClickListener(new AlertUtil.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if( 1 == which ) openCameraPermission();
								}
							});
							prfAlert.showBasicNoTitleDialog(getContext(), "사진을 첨부하시면, 선택했던 동영상은 삭제됩니다.", "확인", "취소", true);
						}else{
							openCameraPermission();
						}
						break;
					case 2:
						//이미지 가져오기

						if( imageStatus==3 || imageStatus==4 ) {
							AlertUtil prfAlert = new AlertUtil();
							prfAlert.setClickListener(new AlertUtil.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if( 1 == which ) requestAlbumPermission();
								}
							});
							prfAlert.showBasicNoTitleDialog(getContext(), "사진을 첨부하시면, 선택했던 동영상은 삭제됩니다.", "확인", "취소", true);
						}else{
							requestAlbumPermission();
						}
						break;
					default:
						break;
				}
			}
		});
		prfAlert.showButtonDialog(getContext(), "촬영하기", "사진선택");
	}


	protected void setupAddMenu() {

        // Wires the first four children of the bottom menu, which are image, camera, link and
        // file. The layout must provide at least four LinearLayout children.
        LinearLayout wrapper = findViewById(R.id.menuAddItem);
		wrapper.setVisibility(View.VISIBLE);
		wrapper.bringToFront();
		wrapper.setFocusable(true);


		// Each child is tagged with its index, so one shared listener can tell them apart.
		final LinearLayout[] contents = new LinearLayout[menuItemCount];
		for (int i = 0; i < menuItemCount; i++) {
			contents[i] = (LinearLayout) wrapper.getChildAt(i);
			contents[i].setTag(Integer.valueOf(i));

			// Type 1 hides the link and file entries, leaving only image and camera.
			if( communityType == 1 && i>1 ){
                contents[i].setVisibility(View.GONE);
			}

			contents[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Hide Keyboard
					MiscUtils.hideKeyboardDelayed(contentEdit, getContext());

					// Tags 0 and 1 reuse the same confirmation rule as showAddImageDialog, and
					// tags 2 and 3 open the attachment screen.
					final int index = (Integer) view.getTag();

					switch (index) {
						case 0:   // Image
							//이미지 가져오기

							if( imageStatus==3 || imageStatus==4 ) {
								AlertUtil prfAlert = new AlertUtil();
								prfAlert.setClickListener(new AlertUtil.ClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if( 1 == which ) requestAlbumPermission();
									}
								});
								prfAlert.showBasicNoTitleDialog(getContext(), "사진을 첨부하시면, 선택했던 동영상은 삭제됩니다.", "확인", "취소", true);
							}else{
								requestAlbumPermission();
							}
							break;

						case 1:	// Camera
							//카메라 찍기
							if( imageStatus==3 || imageStatus==4 ) {
								AlertUtil prfAlert = new AlertUtil();
								prfAlert.setClickListener(new AlertUtil.ClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if( 1 == which ) openCameraPermission();
									}
								});
								prfAlert.showBasicNoTitleDialog(getContext(), "사진을 첨부하시면, 선택했던 동영상은 삭제됩니다.", "확인", "취소", true);
							}else{
								openCameraPermission();
							}
                            break;

						case 2:	// Link
                            openAttachPicker("URL");
							break;

						case 3:	// File
							openAttachPicker("FILE");
							break;

						default:
							break;
					}
				}
			});
		}
	}


	public void openCameraPermission() {

		// After permission is granted, this prepares a public Pictures file, keeps its path for
		// the media scan, and starts the camera app with result code 6888.
		String[] permissionList = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		DeviceUtils.requestPermissions(getContext(), "사진을 촬영/첨부하기 위해서 권한 설정이 필요합니다.", permissionList, new PermissionListener() {
			@Override
			public void onPermissionGranted() {

				// The limit is checked against the current path count. With five photos, a dialog
				// is shown and no camera is launched.
				if( imagePathList.size() >= maxImageCount ){
					AlertUtil alert = new AlertUtil();
					alert.setClickListener(new AlertUtil.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					alert.showConfirmDialog(getContext(), "사진은 최대 "+ maxImageCount +"장까지 첨부 가능합니다.", true);

				}else{
					// Names the file by the second, for example a time of 14:03:05 gives
					// yyyyMMdd_140305.png.
					String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + ".png";

					File storageDir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), "/통통통/");

					// mkdir creates only this last folder, so the public Pictures directory must
					// already exist.
					if (!storageDir.isDirectory()) storageDir.mkdir();
					File imageFile = new File(storageDir.getAbsolutePath(), imageFileName);

					// onMediaScannerConnected scans this path after the capture succeeds.
					scanFilePath = imageFile.getPath();//scaning할 파일의 경로를 멤버변수에 저장해둔다.

					// From API 24, a file URI passed to another app throws
					// FileUriExposedException, so a FileProvider content URI is used instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

						cameraImageUri = FileProvider.getUriForFile(AtvWrite.this.getApplicationContext(), getPackageName() + ".fileprovider", imageFile);
					} else {
						cameraImageUri = Uri.fromFile(imageFile);
					}

					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
					// The capture is written to cameraImageUri, and onActivityResult's 6888 branch
					// starts the scan from there.
					startActivityForResult(cameraIntent, 6888);
				}
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				AlertUtil.showShortToast(getContext(), "해당 기능을 실행할 수 없습니다.");
			}
		});
	}   //openCameraPermission


}
