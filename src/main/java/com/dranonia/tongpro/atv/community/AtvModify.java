/*
 * Edits an existing community post and sends the changed version back to the server.
 * shouldLoadData reads the post type, post id, post JSON and attachment array from the launching
 * intent, and onInitListeners sets up the screen for that type and then calls bindPostData to fill
 * in the title, content, audience and attachments. Images, files and links live in parallel lists
 * (imagePaths with photoItems, the four attach lists, and urlLinks). Pickers started with
 * startActivityForResult replace these lists in onActivityResult, while removed server items pile
 * up in deleteFileList. The top-right button checks the input, resizes images on a worker thread,
 * uploads new files through uploadFilesAndSubmit and finishes in submitPost, which on success asks
 * for deleteFileList to be deleted and returns the post id as the result.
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
import android.graphics.drawable.Drawable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.gun0912.tedpermission.PermissionListener;

import com.dranonia.tongpro.ApiResponseListener;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.AtvAlbumFolderGrid;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.MultiPartUploader;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.model.ImageInfo;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.AlertAtvAttachFileLink;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.util.ViewInflater;
import com.dranonia.tongpro.view.EditTextForKeyEvent;
import com.dranonia.tongpro.view.MyImageView;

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

import retrofit2.Call;
import retrofit2.Response;

/**
 * onInitListeners and onLoadData dereference views looked up in onInitContent, and onInitListeners
 * reads writeType and postJson set by shouldLoadData. Those hooks therefore have to run before the
 * listener and data hooks, or the first setVisibility or postJson read fails.
 */
public class AtvModify extends BaseActivity {

    // 수정값
    private JSONObject postJson;        // 전체
    /**
     * Parsed from the BUNDLE_KEY_DATA extra; each entry carries cmta_attachTypeID, which
     * loadExistingAttachments uses to split entries into links (1), files (2) and photos (3).
     */
    private JSONArray attachmentJson;   // 파일 첨부

    private ScrollView scrollView;
    private Handler mainHandler;
    /**
     * Fallback class label for student mode: updateUserSectionView shows it when the first
     * selected student has an empty c_className.
     */
    private String studentClassName;

    private RelativeLayout typeSelectLayout;       // 타입 선택 레이아웃
    private TextView selectedNameText;              // 선택한 타이틀 명
    private LinearLayout hwCheckWrap;               // 수강반별/학생별 선택 레이아웃
    private TextView classTypeButton;              // 수강반별 텍스트
    private TextView userTypeButton;               // 학생별 텍스트
    private Button selectTargetButton;              // 반/학생 선택 텍스트
    /**
     * Holds three labels built in onInitListeners, "전체", "수강반별" and "학생별" each followed by the
     * type name; only index 0 is read, to set the initial type label.
     */
    private ArrayList tabTitles;                    // 타이틀 배열

    private LinearLayout alrimWrap;                 // 반/학생별 이름 노출 레이아웃
    private TextView byteCheckText;                 // 바이트 텍스트
    /**
     * This value, not targetTypeId, is sent as cmt_targetTypeID; bindPostData copies the post's
     * type into it, and the section views and type buttons overwrite it.
     */
    private int targetType = 0;                  // 전체 0, 반 1, 학생 2
    /**
     * Only its initial false is assigned within this class, so the class and student type buttons
     * show the toast and return before switching.
     */
    private boolean typeChangeAllowed = false;        // 타입 변경 허용 여부
    /**
     * JSON objects carrying c_className, stName, c_classID and u_userNumber; null until
     * loadSectionTargets or a picker result fills it, and submit refuses to proceed while it is
     * null or empty with a non-zero targetType.
     */
    private JSONArray selectedTargets = null;        // 선택된 반/학생 리스트
    private TextView alrimClassNameText = null;     // 선택으로 변경되는 반별 이름
    private TextView alrimUserInfoText = null;      // 선택으로 변경되는 학생 정보
    /**
     * Set by the touch listeners of the title and content fields; the submit click refocuses this
     * field before hiding the keyboard, and stays null if neither field was touched.
     */
    private EditTextForKeyEvent focusedEditText = null;     // 현재 포커싱 되고 있는 에딧텍스트

    private EditTextForKeyEvent titleEdit = null;           // 타이틀 에딧 텍스트
    private EditTextForKeyEvent contentEdit = null;         // 내용 에딧 텍스트
    /**
     * Holds the EUC-KR encoding of the content; its length is the byte count shown against the
     * 2000-byte limit.
     */
    private byte[] contentBytes;                            // 에딧 텍스트의 바이트 계산하는데 사용됨
    /**
     * Counts trims made by the content watcher; showLimitToast shows its dialog only when this is
     * exactly 1, and confirming the dialog resets it to 0.
     */
    private int exceedCount = 0;                            // 2000byte 초과 입력 횟수

    // 이미지 부분
    private ArrayList<ImageInfo> photoItems = new ArrayList<ImageInfo>();  // 이미지 정보
    /**
     * Kept in step with photoItems: both hold the same paths, server images as the relative path
     * from cmta_attachInfo and new images as device file paths.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();             // 이미지 리스트
    /**
     * Each of the three handled post types sets this to 5; it caps the album grid selection, the
     * camera check and the number of thumbnail cells.
     */
    private int maxImageCount = 5;                                   // 이미지 최대 개수
    /**
     * Set to 0 when post images are loaded, 1 after a camera capture, 2 after an album result, and
     * back to -1 when the last image is removed; the add-photo paths also check for 3 and 4 before
     * asking for confirmation.
     */
    private int imageSourceType = -1;                                   // 현재 선택한 사진 소스 (0 = 게시물이미지, 1 = 카메라, 2 = 앨범)
    private LinearLayout baseImgWrap = null;
    private LinearLayout imageContainer = null;
    private TextView imageCountText = null;
    private RequestManager imageLoader;
    /**
     * File path that openCameraPicker hands to the camera; the media scanner client scans this
     * path after a capture succeeds.
     */
    private String capturedImagePath;
    private MediaScannerConnection mediaScanner;

    // 첨부 파일
    private ArrayList<String> attachNames = null;   // 첨부 파일 이름 배열
    /**
     * attachNames, attachPaths, attachSizes and attachIds are parallel, indexed by slot 0 and 1,
     * with an empty string marking an empty slot; attachPaths holds either a device path for a new
     * file or the server path for a kept one.
     */
    private ArrayList<String> attachPaths = null;   // 첨부 파일 경로 배열
    private ArrayList<String> attachSizes = null;   // 첨부 파일 용량 배열
    private ArrayList<String> urlLinks = null;      // url 링크 배열

    /**
     * Server ids of already-attached files, passed to the file picker so it can identify which
     * existing files the user removes.
     */
    private ArrayList<String> attachIds = null;     // 첨부 파일 id 배열 > 첨부파일 삭제 시 필요

    /**
     * attachPath1, attachPath2, urlLink1 and urlLink2 mirror slots 0 and 1 of the file and link
     * lists; onBackPressed reads them to decide whether leaving needs confirmation.
     */
    private String attachPath1 = ""; // 첨부 파일 위에 보이는 파일명으로 넣기 위해 담는 첫번째 String
    private String attachPath2 = ""; // 첨부 파일 위에 보이는 파일명으로 넣기 위해 담는 두번째 String
    private String urlLink1 = ""; // url링크 위에 보이는 파일명으로 넣기 위해 담는 첫번째 String
    private String urlLink2 = ""; // url링크 위에 보이는 파일명으로 넣기 위해 담는 두번째 String

    /**
     * fileCount and linkCount count non-blank slots; when both are 0 the attachment area is
     * hidden.
     */
    private int fileCount = 0;                      // 첨부 파일 개수
    private int linkCount = 0;                      // url링크 개수

    private LinearLayout attachWrap = null;                     // 첨부 파일 전체 레이아웃
    private TextView urlCountText = null;                       // url 개수 text
    private TextView fileCountText = null;                      // 첨부 파일 개수 text
    private Button urlViewButton = null;                       // url 링크 여는 text
    private Button fileViewButton = null;                      // 첨부 파일 여는 text

    /**
     * Post type from BUNDLE_KEY_TYPE; onInitListeners handles 1, 4 and 41, and shouldLoadData
     * stops when it is 0 or less.
     */
    private int writeType = -1;                         // 글 타입
    private int communityId = -1;                         // 글 idx

    /**
     * Audience type stored in the post (cmt_targetTypeID); it chooses which section view
     * loadSectionTargets fills and is sent with the target-list request.
     */
    private int targetTypeId = -1 ;                       // 수정할떄쓰는용 클래스 타입(반 = 1, 개인 2)

    /**
     * Created in onInitListeners; removed thumbnails and the file picker's DELETE_FILE_LIST add to
     * it, and it is sent to deleteAttachFiles only after submitPost succeeds.
     */
    private ArrayList<String> deleteFileList = null;            // img, 첨부파일 삭제 시 필요한 파라미터 값 리스트

    /**
     * Output URI given to the camera; built with FileProvider on Android N and later, and from the
     * file directly below that.
     */
    private Uri captureUri = null;

    /**
     * 선택된 반 목록으로 반 이름 텍스트를 설정한다.
     */
    private void updateClassSectionView() {
        Logger.logDebug("setSectionClass() = " + selectedTargets);
        // A null list leaves the views as they are, while an empty array falls to the else branch
        // and shows the unselected "반 선택" state.
        if (selectedTargets == null) return;

        StringBuffer targetNames = new StringBuffer();
        // Switching to class mode happens here as a side effect, so every call also changes the
        // cmt_targetTypeID value that submitPost sends.
        targetType = 1;
        int selectedCount = selectedTargets.length();
        if (0 < selectedCount) {
            selectTargetButton.setText("반 수정");
            alrimWrap.setVisibility(View.VISIBLE);
            alrimUserInfoText.setVisibility(View.VISIBLE);
            JSONObject firstItem = JsonUtil.getObjectAt(selectedTargets, 0);
            String className = JsonUtil.getStringOrDefault(firstItem, "c_className", "");
            targetNames.append(className);

            // With classes A, B and C selected, the label reads "A 외 2개반" and the tag holds all
            // three names, because the loop below starts at index 0 again; the label's click
            // listener shows that tag as a list.
            if (1 < selectedCount) {
                ArrayList<String> classList = new ArrayList<String>();
                int remainCount = selectedCount - 1;
                for (int i = 0; i < selectedCount; i++) {
                    JSONObject classItem = JsonUtil.getObjectAt(selectedTargets, i);
                    className = JsonUtil.getStringOrDefault(classItem, "c_className", "");
                    classList.add(className);
                }
                StringBuffer displayText = targetNames.append(" 외 " + remainCount + "개반");
                alrimUserInfoText.setText(displayText.toString());
                alrimUserInfoText.setTag(classList);

            } else {
                ArrayList<String> classList = new ArrayList<String>();
                classList.add(targetNames.toString());
                alrimUserInfoText.setText(targetNames.toString());
                alrimUserInfoText.setTag(classList);
            }

        } else {
            selectTargetButton.setText("반 선택");
            alrimWrap.setVisibility(View.GONE);
        }
    }

    /**
     * 선택된 학생 정보를 이용해 학생 수 텍스트를 구성해 화면에 반영한다.
     */
    private void updateUserSectionView() {
        Logger.logDebug("setSectionUser() = " + selectedTargets);
        // Same contract as updateClassSectionView: null means no change, and an empty array shows
        // "학생 선택" and hides the summary area.
        if (selectedTargets == null) return;

        StringBuffer studentNames = new StringBuffer();
        // Switching to student mode here changes what submitPost sends as the audience type.
        targetType = 2;
        int selectedCount = selectedTargets.length();
        if (0 < selectedCount) {
            selectTargetButton.setText("학생 수정");
            alrimWrap.setVisibility(View.VISIBLE);
            alrimClassNameText.setVisibility(View.VISIBLE);
            alrimUserInfoText.setVisibility(View.VISIBLE);
            JSONObject firstItem = JsonUtil.getObjectAt(selectedTargets, 0);
            String className = JsonUtil.getStringOrDefault(firstItem, "c_className", "");
            // Student entries may lack a class name, and then the post's studentClassName from
            // bindPostData is shown instead.
            className = StringDateUtils.isEmpty(className) ? studentClassName : className;
            alrimClassNameText.setText(className);
            String studentName = JsonUtil.getStringOrDefault(firstItem, "stName", "");
            studentNames.append(studentName);

            // With students S1 and S2 selected, the label reads "S1 외 1명" and the tag list holds
            // both names for the click-to-list dialog.
            if (1 < selectedCount) {
                ArrayList<String> studentList = new ArrayList<String>();
                int remainCount = selectedCount - 1;
                for (int i = 0; i < selectedCount; i++) {
                    JSONObject studentItem = JsonUtil.getObjectAt(selectedTargets, i);
                    studentName = JsonUtil.getStringOrDefault(studentItem, "stName", "");
                    studentList.add(studentName);
                }
                StringBuffer displayText = studentNames.append(" 외 " + remainCount + "명");
                alrimUserInfoText.setText(displayText.toString());
                alrimUserInfoText.setTag(studentList);

            } else {
                ArrayList<String> studentList = new ArrayList<String>();
                studentList.add(studentNames.toString());
                alrimUserInfoText.setText(studentNames.toString());
                alrimUserInfoText.setTag(studentList);
            }

        } else {
            selectTargetButton.setText("학생 선택");
            alrimWrap.setVisibility(View.GONE);
        }
    }

    /**
     * 권한을 확인한 뒤 파일 또는 URL 첨부 화면을 실행하고 선택 결과를 받을 준비를 합니다.
     */
    private void openAttachPicker(String mode) {
        // One intent serves both modes; UI_TYPE tells the picker whether to show file or link
        // input, and the extras added below carry the current state into it.
        final Intent attachIntent = new Intent();
        attachIntent.setClass(this, AlertAtvAttachFileLink.class);
        attachIntent.putExtra("CALL_ATV_NM", "AtvWrite");
        attachIntent.putExtra("UI_TYPE", mode);

        // Only file mode asks for storage permissions first; link mode starts the picker straight
        // away.
        if (mode.equals("FILE")) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            String permissionMessage = "파일을 첨부하기 위해서 권한 설정이 필요합니다.";
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // 이전에 첨부된 파일 리스트 전달
                    if (attachNames != null) {
                        attachIntent.putStringArrayListExtra("FILE_PATH_LIST", attachPaths);
                        attachIntent.putStringArrayListExtra("FILE_NAME_LIST", attachNames);
                        attachIntent.putStringArrayListExtra("FILE_SIZE_LIST", attachSizes);

                        attachIntent.putStringArrayListExtra("ATTACH_ID_LIST", attachIds); // 첨부파일 id 담아 보내기

                    } else {
                        attachIntent.putStringArrayListExtra("FILE_PATH_LIST", null);
                        attachIntent.putStringArrayListExtra("FILE_NAME_LIST", null);
                        attachIntent.putStringArrayListExtra("FILE_SIZE_LIST", null);

                        attachIntent.putStringArrayListExtra("ATTACH_ID_LIST", null);
                    }

                    // 파일첨부
                    startActivityForResult(attachIntent, 1003);
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    AlertUtil.showShortToast(getContext(), "해당 기능을 실행할 수 없습니다.");
                }
            };

            // 권한 설정 및 시작
            DeviceUtils.requestPermissions(AtvModify.this, permissionMessage, permissions, permissionListener);

        } else {
            // url 링크 List 넘겨주기
            ArrayList<String> urlList;
            // Both branches hand over urlLinks unchanged, so the picker gets null until links were
            // loaded or picked once.
            if (null == urlLinks) {
                urlList = null;
            } else {
                urlList = urlLinks;
            }

            attachIntent.putStringArrayListExtra("URL_LINK_LIST", urlList);

            // 링크첨부
            startActivityForResult(attachIntent, 1004);
        }

    }

    /**
     * 이미지 선택을 위한 권한을 확인한 뒤 그리드 화면을 실행합니다.
     */
    private void openAlbumPicker() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        String permissionMessage = "사진을 촬영/첨부하기 위해서 권한 설정이 필요합니다.";
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                final Intent gridIntent = new Intent(getContext(), AtvAlbumFolderGrid.class);
                // Passing photoItems lets the grid start from the current selection, including
                // server images; its result under request code 1000 replaces photoItems as a
                // whole.
                gridIntent.putExtra("UPLOAD_IMAGE_LIST", photoItems);
                gridIntent.putExtra("MAX_COUNT", maxImageCount);
                startActivityForResult(gridIntent, 1000);

            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                AlertUtil.showShortToast(getContext(), "해당 기능을 실행할 수 없습니다.");
            }
        };

        // 권한 설정 및 시작
        DeviceUtils.requestPermissions(AtvModify.this, permissionMessage, permissions, permissionListener);
    }

    /**
     * 선택한 이미지 경로로 썸네일을 생성해 기존 이미지 영역에 추가합니다.
     */
    private void addImageThumbnail(final String imagePath) {

        // Each thumbnail cell is a 58dp square, converted to pixels for the layout params;
        // updatePlusButton uses the same size for the empty add cell.
        int btnSizePx = (int) ImageUtils.dpToPx(this, 58);

        LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(btnSizePx, btnSizePx);

        View imgView = ViewInflater.inflateView(AtvModify.this, R.layout.item_write_imgs, null);
        imageContainer.addView(imgView, imgParam);

        RelativeLayout imgWrap = imgView.findViewById(R.id.imgWrap);
        MyImageView writeImageView = imgView.findViewById(R.id.img);
        ImageButton deleteButton = imgView.findViewById(R.id.btnX);
        
        // Paths starting with "/upload" are treated as server paths, prefixed with fileServerUrl
        // and rewritten by ImageUtils for a 50-pixel width before loading.
        if (imagePath.startsWith("/upload")) {
            String imageUrl = ApiConstants.fileServerUrl + imagePath;
            imageUrl = ImageUtils.convertImageUrlWithWidth(imageUrl, 50);
            BitmapTypeRequest requester = imageLoader.load(imageUrl).asBitmap();
            requester.centerCrop();
            requester.override(50, 50);
            requester.placeholder(R.drawable.img_noimg);
            requester.thumbnail(.1f);
            requester.into(writeImageView);
            // A non-null tag on imgWrap marks the cell as filled; updatePlusButton and the
            // album-type submit check read this tag to tell images from the empty add cell.
            imgWrap.setTag(imageUrl);
        } else {
            // A local path that is not an existing file is also loaded from the file server, so
            // server paths without the "/upload" prefix still show.
            File imageFile = new File(imagePath);

            if (imageFile.isFile()) {
                BitmapTypeRequest requester = imageLoader.load(imagePath).asBitmap();
                requester.centerCrop();
                requester.override(50, 50);
                requester.placeholder(R.drawable.img_noimg);
                requester.thumbnail(.1f);
                requester.into(writeImageView);
                imgWrap.setTag(imagePath);
            } else {
                String imageUrl = ApiConstants.fileServerUrl + imagePath;
                imageUrl = ImageUtils.convertImageUrlWithWidth(imageUrl, 50);
                BitmapTypeRequest requester = imageLoader.load(imageUrl).asBitmap();
                requester.centerCrop();
                requester.override(50, 50);
                requester.placeholder(R.drawable.img_noimg);
                requester.thumbnail(.1f);
                requester.into(writeImageView);
                imgWrap.setTag(imageUrl);
            }
        }
        deleteButton.setVisibility(View.VISIBLE);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The cell is located through the delete button's parent and removed from the
                // container, before both lists are updated.
                View view = (View) v.getParent();

                //썸네일 지우기
                imageContainer.removeView(view);

                //이미지 지우기
                imagePaths.remove(imagePath);
                // Only the first ImageInfo with a matching path is removed; if none matches, the
                // path leaves imagePaths but deleteFileList and the add cell are not updated.
                for (int i = 0; i < photoItems.size(); i++) {
                    if (photoItems.get(i).getImagePath().equals(imagePath)) {
                        photoItems.remove(i);

                        Logger.logInfo("삭제한 이미지  = " + imagePath);
                        Logger.logInfo("남은 이미지  = " + imagePaths);
                        Logger.logInfo("남은 이미지  = " + photoItems);
                        // Every removed path is queued, local or server, and the queue is sent for
                        // deletion only after a successful submit.
                        deleteFileList.add(imagePath); // 수정 시 삭제 요청할 이미지 담아 놓음
                        // Called after the removal so the counter shows the new imagePaths size
                        // and an add cell is present again.
                        updatePlusButton();

                        // 게시물 이미지 다 지울때 수정
                        if (imagePaths.size() == 0) {
                            imageSourceType = -1;
                        }

                        return;
                    }
                }

            }
        });
    }

    /**
     * 저장된 이미지 경로 목록을 기준으로 썸네일과 추가 버튼을 다시 그려 최신화합니다.
     */
    private void refreshImageThumbnails() {
        int imageCount = imagePaths.size();
        // Clearing all children also drops the old add cell; updatePlusButton then appends a fresh
        // one after the rebuilt thumbnails, so call order here matters.
        imageContainer.removeAllViews();
        for (int i = 0; i < imageCount; i++) {
            addImageThumbnail(imagePaths.get(i));
        }
        updatePlusButton();
    }

    /**
     * 남은 업로드 가능 수와 레이아웃 상태에 따라 사진 추가 버튼을 표시하거나 숨깁니다.
     */
    private void updatePlusButton() {

        // The child count includes the empty add cell when one exists, so it can be one more than
        // the number of images.
        int size = imageContainer.getChildCount();
        // The counter reads imagePaths, not the child count, and the "/5" denominator is fixed
        // text.
        imageCountText.setText(DeviceUtils.fromHtml("<font>사진 </font><font color = '#f7765c'>" + "" + imagePaths.size() + "</font><font>/5</font>"));


        // When the container already holds maxImageCount children, no add cell is appended; with 5
        // thumbnails the method returns here and more photos cannot be added through the grid
        // cell.
        if (size >= maxImageCount) {
            if (baseImgWrap.getVisibility() != View.VISIBLE) {
                // 이미지 레이아웃이 안 보일 때는 보여줌
                baseImgWrap.setVisibility(View.VISIBLE);
            }
            return;
        }

        // 전에 이미지가 있음
        View beforeView = null;
        if (size > 0) {
            if (baseImgWrap.getVisibility() != View.VISIBLE) {
                // 이미지 레이아웃이 안 보일 때는 보여줌
                baseImgWrap.setVisibility(View.VISIBLE);
            }

            // The last child is a candidate for reuse: an empty add cell is kept, while a filled
            // one causes a new cell to be appended further down.
            beforeView = imageContainer.getChildAt(size - 1);

        } else if (size == 0) {
            baseImgWrap.setVisibility(View.GONE);
        }

        // An empty container gets a newly inflated cell, which becomes the add cell.
        if (beforeView == null) {
            int btnSizePx = (int) ImageUtils.dpToPx(this, 58);

            LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(btnSizePx, btnSizePx);

            beforeView = ViewInflater.inflateView(AtvModify.this, R.layout.item_write_imgs, null);
            imageContainer.addView(beforeView, imgParam);
        }

        // 마지막 뷰
        RelativeLayout beforeImgWrap = beforeView.findViewById(R.id.imgWrap);
        MyImageView beforeImageView = beforeView.findViewById(R.id.img);

        // 빈 추가 버튼만 있으면 이미지 레이아웃 숨김
        if (size == 1 && beforeImgWrap.getTag() == null) {
            baseImgWrap.setVisibility(View.GONE);
        }

        Logger.logDebug("addPlus img = " + beforeImgWrap.getTag());
        Logger.logDebug("addPlus size = " + size);
        // Trace with two images after a refresh: size is 2, child 1 carries a tag, so a third cell
        // is inflated here and becomes the add cell.
        if (beforeImgWrap.getTag() != null) {
            //마지막에 비어있는 뷰까지 필요
            int btnSizePx = (int) ImageUtils.dpToPx(this, 58);

            LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(btnSizePx, btnSizePx);

            beforeView = ViewInflater.inflateView(AtvModify.this, R.layout.item_write_imgs, null);
            imageContainer.addView(beforeView, imgParam);
        }
        // Whichever cell is now last is reset to the add state: an empty drawable, a null tag, a
        // hidden delete button and a click that opens the photo dialog.
        beforeImgWrap = beforeView.findViewById(R.id.imgWrap);
        beforeImageView = beforeView.findViewById(R.id.img);
        beforeImageView.setImageResource(R.drawable.empty);
        beforeImgWrap.setTag(null);

        ImageButton beforeDeleteButton = beforeView.findViewById(R.id.btnX);
        beforeDeleteButton.setVisibility(View.INVISIBLE);

        // 이미지 추가 버튼 리스너
        beforeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showAddPhotoDialog();

            }
        });
    }

    /**
     * 글의 대상 타입에 맞는 반/학생 목록을 조회합니다.
     */
    private void loadSectionTargets() {

        // Requests the stored audience list for this post, using targetTypeId to say whether
        // classes or students are wanted.
        HttpRequestClient httpRequestClient = ApiRequestFactory.getInstance(AtvModify.this).getCommunityTargetList(appNumber, schoolId, communityId, targetTypeId);

        httpRequestClient.showProgress(AtvModify.this);

        httpRequestClient.enqueueForm(new ResponseCallback(AtvModify.this, httpRequestClient) {

            @Override
            protected void onResult(Call apiCall, int statusCode, String reasonPhrase, JSONObject responseData, Response apiInfo) {
                // A positive status counts as success; the list is then read from the "entity"
                // array of the response.
                if (statusCode > 0) {
                    selectedTargets = new JSONArray();
                    selectedTargets = JsonUtil.getArray(responseData, "entity");

                    // A missing array becomes empty rather than null, so the section view shows
                    // the unselected state instead of returning early.
                    if (null == selectedTargets) {
                        selectedTargets = new JSONArray();
                    }

                    // The section view chosen here also sets targetType back to the stored type.
                    if (targetTypeId == 1) { // 반별 리스트 조회
                        updateClassSectionView();

                    } else if (targetTypeId == 2) { // 학생 리스트 조회
                        updateUserSectionView();
                    }
                }
            }

            // Errors are ignored, leaving selectedTargets null; submit then stops with the "반/학생을
            // 선택해 주세요" style toast for a non-zero targetType.
            @Override
            protected void onError(Call apiCall, String errorMessage) {

            }

        });

    }

    /**
     * 업로드가 필요한 이미지/첨부 파일을 확인하고 멀티파트로 서버에 전송한 후, 응답 결과를 통해 게시물을 최종 등록합니다.
     */
    private void uploadFilesAndSubmit(final String files[]) {
        // Both lists collect JSON entries with filename and filesize; submitPost treats a filesize
        // of "-1" as an already-stored item to reference by path.
        final ArrayList<JSONObject> imgInfoList = new ArrayList<JSONObject>();
        final ArrayList<JSONObject> fileInfoList = new ArrayList<JSONObject>();

        MultiPartUploader uploader = new MultiPartUploader(this);
        uploader.setFileType("attach");
        uploader.addParameter("s_schoolCode", schoolCode);

        // 디바이스에 없는 이미지(이미 서버에 올라간 이미지)는 업로드하지 않고 경로만 전달
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                String oriImagePath = files[i];
                File file = new File(oriImagePath);
                // Files present on the device are uploaded as imgfileN, numbered by their position
                // in files. Paths not on the device, such as server images passed through the
                // resizer unchanged, are not uploaded and are only recorded with filesize "-1".
                if (file.exists()) {
                    uploader.addParameter("imgfile" + (i + 1), file);

                } else {
                    JSONObject imgInfo = new JSONObject();
                    JsonUtil.putValue(imgInfo, "filename", oriImagePath);
                    JsonUtil.putValue(imgInfo, "filesize", "-1");
                    imgInfoList.add(imgInfo);
                }
            }
        }

        // 첨부 파일도 디바이스에 없는 파일은 업로드하지 않고 경로만 fileInfoList 에 담아준다
        if (null != attachPaths) {
            for (int i = 0; i < attachPaths.size(); i++) {
                String filePath = attachPaths.get(i);
                // Empty slots are skipped, but the slot index keeps its number: if only slot 1
                // holds a new file, it is uploaded as attachfile2.
                if (!StringDateUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        uploader.addParameter("attachfile" + (i + 1), file);

                    } else {
                        JSONObject fileInfo = new JSONObject();
                        JsonUtil.putValue(fileInfo, "filename", filePath);
                        JsonUtil.putValue(fileInfo, "filesize", "-1");
                        fileInfoList.add(fileInfo);
                    }
                }
            }
        }

        // In this listener the onError method is the one that reads the upload response and goes
        // on to submitPost, while onSuccess only logs and closes the progress dialog.
        uploader.setCallback(new ApiResponseListener() {

            @Override
            public void onError(int statusCode, String reasonPhrase, JSONObject responseData) {
                Logger.logDebug("resultSuccess = " + responseData);

                // An empty response ends here without calling submitPost.
                if (StringDateUtils.isEmptyJsonObject(responseData)) {
                } else {
                    // Uploaded image entries are appended after the kept ones, reading keys from
                    // imgfile(photoLength+1) up to imgfile5; with two kept images, it looks at
                    // imgfile3, imgfile4 and imgfile5.
                    int photoLength = imgInfoList.size();

                    int size = JsonUtil.getIntOrDefault(responseData, "file_count", 0);

                    for (int i = photoLength; i < 5; i++) {
                        JSONObject imgInfo = JsonUtil.getObject(responseData, "imgfile" + (i + 1));
                        if (StringDateUtils.isEmptyJsonObject(imgInfo)) {

                        } else {
                            imgInfoList.add(imgInfo);
                        }
                    }

                    // 첨부파일 개수
                    int attachFileLength = fileInfoList.size();

                    // Attachments are uploaded under their slot number, so both slots (limit 2)
                    // are read from the response; kept files have no entry there.
                    for (int i = 0; i < 2; i++) {
                        JSONObject fileInfo = JsonUtil.getObject(responseData, "attachfile" + (i + 1));
                        if (StringDateUtils.isEmptyJsonObject(fileInfo)) {

                        } else {
                            fileInfoList.add(fileInfo);
                        }
                    }

                    Logger.logDebug("imgInfoList = " + imgInfoList);
                    Logger.logDebug("fileInfoList = " + fileInfoList);
                    // 데이터 업로드 이후 사진, 첨부파일을 담은 리스트 넘겨줌
                    submitPost(imgInfoList, fileInfoList);
                }
            }

            @Override
            public void onSuccess(JSONObject responseData, String message) {
                Logger.logDebug("resultFailure = " + responseData);
                app.dismissDialog();
            }

        });


        // Starts the multipart request; the progress dialog shown by the submit click stays open
        // until one of the callbacks above or submitPost closes it.
        uploader.execute();
    }

    /**
     * 업로드된 이미지 및 파일 정보와 폼 데이터를 포함한 게시물 정보를 등록합니다.
     */
    private void submitPost(final ArrayList<JSONObject> imgInfoList, final ArrayList<JSONObject> fileInfoList) {

        // The two lists become comma-separated, comma-terminated text sent as c_classIDList and
        // stUserNumberList.
        StringBuilder selectClassIdList = new StringBuilder();
        StringBuilder selectuserNumList = new StringBuilder();
        String classId;
        String userNum;

        if (selectedTargets != null && selectedTargets.length() > 0) {

            // Example: targets with class ids 7, 7 and 12 and no u_userNumber give "7,12," and
            // "0,", because every missing user number becomes "0" and is only added once.
            for (int i = 0; i < selectedTargets.length(); i++) {
                JSONObject selectJson = JsonUtil.getObjectAt(selectedTargets, i);
                classId = JsonUtil.getStringOrDefault(selectJson, "c_classID", "0");
                userNum = JsonUtil.getStringOrDefault(selectJson, "u_userNumber", "0");

                // The check looks for the whole id between commas in the text built so far, so
                // only an id already in it is not appended. Every id is followed by a comma,
                // including the last, and a missing id is sent as "0".
                if (!("," + selectClassIdList + ",").contains("," + classId + ",")) {
                    selectClassIdList.append(classId + ",");
                }
                if (!("," + selectuserNumList + ",").contains("," + userNum + ",")) {
                    selectuserNumList.append(userNum + ",");
                }
            }

            Logger.logDebug("selectClassIdList = " + selectClassIdList);
            Logger.logDebug("selectuserNumList = " + selectuserNumList);

        }

        // Each parameter below is added to this client before enqueueForm sends them together as
        // one form.
        HttpRequestClient httpRequestClient = HttpRequestClient.getInstance(AtvModify.this);

        httpRequestClient.setCommand("ProcCommunity");
        httpRequestClient.addParameter("u_appNumber", appNumber);
        httpRequestClient.addParameter("s_schoolid", schoolId);
        httpRequestClient.addParameter("s_schoolCode", schoolCode);

        httpRequestClient.addParameter("cd_communityTypeID", writeType);

        // The post id from the launching intent tells the server which post to update.
        httpRequestClient.addParameter("cmt_communityID", communityId); // 글 index

        // Sends targetType, which may differ from the stored targetTypeId if the section views or
        // type buttons changed it.
        httpRequestClient.addParameter("cmt_targetTypeID", targetType); // 전체 , 반/학생

        httpRequestClient.addParameter("c_classIDList", selectClassIdList);
        httpRequestClient.addParameter("stUserNumberList", selectuserNumList);


        httpRequestClient.addParameter("cmt_title", titleEdit.getText().toString());
        httpRequestClient.addParameter("cmt_contents", contentEdit.getText().toString());


        // Null lists come from the submit path that skips uploading, so no image or file
        // parameters are added.
        if (imgInfoList != null) {

            // Numbering follows list order, not the original slot: a list of one kept entry
            // followed by one uploaded entry gives imgUrl1 with an empty imgFileSize1, then
            // imgFile2 with imgFileSize2.
            for (int i = 0; i < imgInfoList.size(); i++) {
                JSONObject imgInfo = imgInfoList.get(i);
                if (StringDateUtils.isEmptyJsonObject(imgInfo)) {
                    continue;
                }

                if (JsonUtil.getString(imgInfo, "filesize").equals("-1")) {
                    httpRequestClient.addParameter("imgUrl" + (i + 1), JsonUtil.getString(imgInfo, "filename"));
                    httpRequestClient.addParameter("imgFileSize" + (i + 1), "");

                } else {
                    httpRequestClient.addParameter("imgFile" + (i + 1), JsonUtil.getString(imgInfo, "filename"));
                    httpRequestClient.addParameter("imgFileSize" + (i + 1), JsonUtil.getString(imgInfo, "filesize"));
                }

            }
        }

        // 첨부파일 있나
        if (fileInfoList != null) {
            for (int i = 0; i < fileInfoList.size(); i++) {

                JSONObject fileInfo = fileInfoList.get(i);
                // Empty entries are skipped without renumbering, so the sequence can have gaps.
                if (StringDateUtils.isEmptyJsonObject(fileInfo)) {
                    continue;
                }

                // Kept files (filesize "-1") are sent as attachUrlN with an empty size, and newly
                // uploaded files as attachFileN with the size the upload response reported.
                if (JsonUtil.getString(fileInfo, "filesize").equals("-1")) {
                    httpRequestClient.addParameter("attachUrl" + (i + 1), JsonUtil.getString(fileInfo, "filename"));
                    httpRequestClient.addParameter("attachFileSize" + (i + 1), "");

                } else {
                    httpRequestClient.addParameter("attachFile" + (i + 1), JsonUtil.getString(fileInfo, "filename"));
                    httpRequestClient.addParameter("attachFileSize" + (i + 1), JsonUtil.getString(fileInfo, "filesize"));
                }
            }
        }

        // 첨부파일 링크 있나
        if (urlLinks != null) {
            // Links are numbered by slot with blanks skipped: a link only in slot 1 goes out as
            // attachLink2.
            for (int i = 0; i < urlLinks.size(); i++) {
                String urlLink = urlLinks.get(i);
                if (StringDateUtils.isEmpty(urlLink)) {
                    continue;
                }

                httpRequestClient.addParameter("attachLink" + (i + 1), urlLink);
            }
        }

        httpRequestClient.enqueueForm(new ResponseCallback(AtvModify.this, httpRequestClient) {

            @Override
            protected void onResult(Call apiCall, int statusCode, String reasonPhrase, JSONObject responseData, Response apiInfo) {
                // The progress dialog is closed on every result, success or not.
                app.dismissDialog();

                if (statusCode > 0) {
                    Logger.logDebug("삭제할파일 -> " +  deleteFileList);
                    // Deletion of removed images and files is requested only here, after the
                    // server accepted the edit, so cancelling or failing earlier leaves them in
                    // place.
                    ApiRequestFactory.getInstance(AtvModify.this).deleteAttachFiles(deleteFileList);

                    AlertUtil alertUtil = new AlertUtil();
                    alertUtil.setClickListener(new AlertUtil.ClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("BUNDLE_KEY_INDEX", communityId);
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                    });
                    // The server's reason text is the message; closing the alert returns RESULT_OK
                    // with the post id under BUNDLE_KEY_INDEX and finishes the screen.
                    alertUtil.showCancelableAlert(AtvModify.this, reasonPhrase, false);

                } else {
                    // A status of zero or below is reported with the generic network-failure
                    // string.
                    AlertUtil.showLongToast(AtvModify.this, getResources().getString(R.string.network_connect_fail));
                }
            }

            @Override
            protected void onError(Call apiCall, String errorMessage) {
                app.dismissDialog();
            }

        });
    }

    /**
     * 선택된 대상 정보를 초기화하고 안내 문구를 재설정한다.
     */
    private void resetSectionSelection() {
        // Hides the summary area and clears its texts and selection, while leaving targetType
        // itself unchanged.
        alrimWrap.setVisibility(View.GONE);
        alrimClassNameText.setVisibility(View.GONE);
        alrimUserInfoText.setVisibility(View.GONE);
        alrimClassNameText.setText("");
        alrimUserInfoText.setText("");
        selectedTargets = new JSONArray();

        // The button label follows the current mode; with mode 0 there is nothing to choose, so
        // the button is hidden.
        switch (targetType) {
            case 1:
                selectTargetButton.setText("반 선택");
                break;

            case 2:
                selectTargetButton.setText("학생 선택");
                break;
            default:
                selectTargetButton.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * 입력기가 텍스트를 받는 중이고 shouldHide 이면 300ms 뒤 빈 작업을 예약한다.
     */
    public static void hideKeyboard(Context context, boolean shouldHide) {

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() && shouldHide) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 300);
        }

    }

    /**
     * 이미지를 회전/리사이즈해 캐시 경로에 저장하고 결과 경로 배열을 핸들러로 전달한다.
     */
    private void resizeImagesAsync(final Handler successHandler, final ArrayList<String> imagePaths) {
        // Runs on a new thread and reads the list it was given while the thread runs, so
        // imagePaths should not change until the result message arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int imgCount = imagePaths.size();
                // newFiles is aligned with imagePaths; each slot ends as a cache-file path, the
                // original path, or an empty string when re-encoding failed.
                String[] newFiles = new String[imgCount];

                Bitmap originBmp = null;

                for (int index = 0; index < imgCount; index++) {
                    String imgPath = imagePaths.get(index);
                    Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","시작 oriImagePath : " + imgPath);
                    Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","TYPE -> : " + getContentResolver().getType(Uri.parse(imgPath)));

                    // 파일없으면 원래 경로 그대로
                    File orifile = new File(imgPath);
                    // Paths not on the device, such as server images, pass through unchanged;
                    // uploadFilesAndSubmit then sends them as existing paths instead of uploading
                    // them.
                    if(!orifile.exists() ) {
                        newFiles[index] = imgPath;
                        continue;
                    }

                    int degree = ImageUtils.getExifRotation(imgPath);
                    int[] orifinalSize = ImageUtils.getImageSize(imgPath);
                    // An unreadable image stops the whole batch: the loading indicator is hidden and
                    // the toast shown on the UI thread.
                    if (orifinalSize == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                app.dismissDialog();
                                AlertUtil.showLongToast(AtvModify.this, "일부 이미지 정보가 올바르지 않습니다.");
                            }
                        });
                        // Returning here skips the handler message, so uploadFilesAndSubmit is not
                        // reached for this submit.
                        return;
                    }

                    boolean isResize = false;
                    int inSampleSize = 1;
                    Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","degree=" + degree);
                    Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","size=" + orifinalSize[0] + "/" + orifinalSize[1]);
                    if(degree !=0){
                        Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","방향비정상");
                        isResize = false;
                        // Images wider or taller than 1920 pixels are marked for resizing; a
                        // 1920x1080 image is not, because the test is strictly greater than.
                        if(orifinalSize[0] > 1920 || orifinalSize[1] > 1920){
                            Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","리사이즈됨");
                            isResize = true;
                        }

                        // Output goes to the external cache directory under a
                        // millisecond-timestamp name.
                        File tmpCameraFile = new File( getExternalCacheDir(),System.currentTimeMillis()+".png" );
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degree);

                        BitmapFactory.Options optsOfImage = new BitmapFactory.Options();
                        optsOfImage.inJustDecodeBounds = false;
                        // The decode uses twice this value as the sample size, so rotated images
                        // are decoded at half size or smaller. Example: a 4000x3000 photo rotated
                        // 90 degrees starts at 2, decodes with sample size 4 to about 1000x750,
                        // and is saved as 750x1000.
                        inSampleSize = isResize ? 2 : 1;

                        Bitmap uploadBmp = null;
                        // 메모리 부족 시 샘플 크기를 늘려 최대 5까지 재시도
                        while (true) {
                            Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","카피 시도 : " + inSampleSize);
                            try {
                                Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","insampleSize count = " +inSampleSize );
                                optsOfImage.inSampleSize = inSampleSize * 2;
                                originBmp = BitmapFactory.decodeFile(imgPath, optsOfImage);
                                // outWidth and outHeight hold the size of the decoded bitmap after
                                // sampling, so the whole decoded image is rotated by the matrix.
                                uploadBmp = Bitmap.createBitmap(originBmp, 0, 0, optsOfImage.outWidth, optsOfImage.outHeight, matrix, true);
                                originBmp.recycle();
                                FileOutputStream imgFileStream = null;
                                try {

                                    tmpCameraFile.createNewFile();
                                    imgFileStream = new FileOutputStream( tmpCameraFile);
                                    // PNG is lossless, so the quality argument does not change the
                                    // output.
                                    uploadBmp.compress(Bitmap.CompressFormat.PNG, 100, imgFileStream);
                                    newFiles[index] = tmpCameraFile.getAbsolutePath();
                                } catch (IOException e) {

                                    // A write failure leaves an empty path in this slot while the
                                    // loop goes on with the next image.
                                    newFiles[index] = "";
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (imgFileStream != null)
                                            imgFileStream.close();
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                break;
                            } catch (OutOfMemoryError outError) {
                                // Each out-of-memory error raises the factor by one. Starting from
                                // 2, the decode tries sample sizes 4, 6, 8 and 10, then gives up
                                // with an empty path once the factor would exceed 5; starting from
                                // 1, sample size 2 is tried first.
                                inSampleSize++;
                                if (inSampleSize > 5) {
                                    newFiles[index] = "";
                                    break;
                                }
                                outError.printStackTrace();
                            }finally{
                                // The finally block runs after every attempt, including the break,
                                // so both bitmaps are released and a collection is requested
                                // before any retry.
                                if(originBmp!=null)
                                    originBmp.recycle();
                                if(uploadBmp!=null)
                                    uploadBmp.recycle();
                                originBmp = null;
                                uploadBmp = null;
                                System.gc();
                            }

                        }

                    }else{
                        Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","방향정상");
                        // This original path is only a starting value; it is replaced by the cache
                        // copy once the image is saved below.
                        newFiles[index] = imgPath;

                        // Large unrotated images get factor 2, decoded with sample size 4, so
                        // 3000x2000 becomes about 750x500; others are decoded at full size.
                        if(orifinalSize[0] > 1920 || orifinalSize[1] > 1920) {
                            Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","리사이즈됨");
                            isResize = true;
                            inSampleSize = 2;
                        }

                        Logger.logLongDebug( "saveLotateResizeBitmap[" + index + "]","insampleSize count = " + inSampleSize);
                        BitmapFactory.Options optsOfImage = new BitmapFactory.Options();
                        optsOfImage.inSampleSize = isResize ? inSampleSize * 2 : inSampleSize;
                        originBmp = BitmapFactory.decodeFile( imgPath, optsOfImage);
                        File tmpCameraFile = new File( getExternalCacheDir(),System.currentTimeMillis()+".png" );
                        // Unrotated images are also re-encoded into a cache file, so every image
                        // found on the device is uploaded from a copy.
                        ImageUtils.saveBitmapAsJpeg( originBmp,tmpCameraFile.getAbsolutePath());
                        originBmp.recycle();
                        newFiles[index] = tmpCameraFile.getAbsolutePath();
                    }

                }

                // The handler was created on the UI thread by the submit click, so the result
                // array is handled there and uploadFilesAndSubmit runs on the main thread.
                Message newMsg = new Message();
                newMsg.obj = newFiles;
                successHandler.sendMessage(newMsg);
            }
        }).start();

    }

    /**
     * 기존 첨부 목록을 링크/파일/이미지 유형별로 분류해서 각 개수를 계산하고 화면에 반영한다.
     */
    private void loadExistingAttachments(JSONArray attachmentList) {

        // A null list is treated as empty, which skips all setup below.
        if (null == attachmentList) {
            attachmentList = new JSONArray();
        }

        int attachListLength = attachmentList.length();

        JSONArray urlList = new JSONArray(); // URL 링크 리스트
        JSONArray fileList = new JSONArray(); // 첨부파일 리스트
        JSONArray photoList = new JSONArray(); // 사진 리스트

        if (0 < attachListLength) {

            // 초기 진입 시 첨부 리스트들 정리
            for (int i = 0; i < attachListLength; i++) {
                JSONObject attachData = JsonUtil.getObjectAt(attachmentList, i);
                int attachType = JsonUtil.getInt(attachData, "cmta_attachTypeID");
                // Only types 1, 2 and 3 are used; entries of any other type are dropped.
                switch (attachType) {
                    case 1: // URL
                        urlList.put(attachData);
                        break;

                    case 2: // 파일
                        fileList.put(attachData);
                        break;

                    case 3: // 사진
                        photoList.put(attachData);
                        break;
                    default:
                        break;
                }
            }

            // 링크, 첨부 파일 개수
            linkCount = urlList.length();
            fileCount = fileList.length();

            // 사진 첨부
            // 게시물 안 이미지 초기 데이터 처리
            int photoCount = photoList.length();
            if (0 < photoCount) {
                for (int i = 0; i < photoCount; i++) {
                    JSONObject photoData = JsonUtil.getObjectAt(photoList, i);
                    String photoInfo = JsonUtil.getString(photoData, "cmta_attachInfo");
                    // Server paths go into imagePaths as they are; addImageThumbnail and
                    // uploadFilesAndSubmit recognise them because they are not files on the
                    // device.
                    imagePaths.add(photoInfo);

                    String[] strPhoto = photoInfo.split("/");
                    String resultPhoto = strPhoto[strPhoto.length - 1];

                    ImageInfo imageInfo = new ImageInfo();

                    // 기존 이미지
                    // 이미지 이름, 아이디, 경로 지정해줌

                    imageInfo.setImageName(resultPhoto); // 이미지 이름
                    // The id is "WEB_IMG_" plus the name up to its first dot: a path ending in
                    // "abc.jpg" gives the name "abc.jpg" and the id "WEB_IMG_abc".
                    imageInfo.setImageId("WEB_IMG_" + resultPhoto.split("\\.")[0]); // 이미지 아이디
                    imageInfo.setImagePath(photoInfo); // 이미지 경로
                    photoItems.add(imageInfo); // 이미지 리스트에 추가
                }
                // The source type is set before the thumbnails are rebuilt, marking the images as
                // ones that came from the post.
                imageSourceType = 0;
                refreshImageThumbnails();

            }

            // 파일 첨부
            // 첨부 파일 존재하면
            if (0 < fileCount) {
                // The lists are created with two empty slots so that set(i) below has indexes 0
                // and 1 to write to.
                if (null == attachPaths) {
                    attachNames = new ArrayList<String>();
                    attachPaths = new ArrayList<String>();
                    attachSizes = new ArrayList<String>();
                    attachIds = new ArrayList<String>();

                    for (int i = 0; i < 2; i++) { // 초기화
                        attachNames.add("");
                        attachPaths.add("");
                        attachSizes.add("");
                        attachIds.add("");
                    }
                }

                attachWrap.setVisibility(View.VISIBLE);

                // 첨부 파일 세팅
                for (int i = 0; i < fileCount; i++) {

                    JSONObject result = JsonUtil.getObjectAt(fileList, i); // 첨부 파일 가져오기

                    JsonUtil.getIntOrDefault(result, "cmta_attachTypeID", -1);

                    String attachId = JsonUtil.getStringOrDefault(result, "cmta_attachID", ""); // 첨부 아이디(삭제 시 필요)
                    String cmata_attachInfo = JsonUtil.getStringOrDefault(result, "cmta_attachInfo", ""); // 첨부 정보 (파일 url)
                    // The full URL is built only to take the file name after the last "/";
                    // attachPaths stores the raw server path, which later goes out as attachUrlN.
                    String attachUrl = ApiConstants.pfAppBaseUrl + cmata_attachInfo;
                    String attachFileNm = attachUrl.substring(attachUrl.lastIndexOf("/") + 1); // 첨부 파일이름
                    String docSize = JsonUtil.getStringOrDefault(result, "cmta_attachSize", "0KB"); // 첨부 사이즈

                    // An empty attach path returns from the whole method, so the link setup and
                    // the final visibility check below are skipped as well.
                    if (StringDateUtils.isEmpty(cmata_attachInfo))
                        return;

                    fileCountText.setText(DeviceUtils.fromHtml("<font>파일첨부 </font><font color = '#f7765c'>" + "" + fileCount + "</font><font>/2</font>"));

                    // 첨부파일 정보를 초기화 해준다.
                    attachNames.set(i, attachFileNm); // 첨부 파일 이름
                    attachPaths.set(i, cmata_attachInfo); // 첨부 파일 정보(url)
                    attachSizes.set(i, docSize); // 첨부 파일 크기
                    attachIds.set(i, attachId); // 첨부 파일 id

                    // After each file is stored, the slot mirrors are refreshed so onBackPressed
                    // counts the loaded files as existing input.
                    if (!StringDateUtils.isEmpty(attachPaths.get(0))) {
                        attachPath1 = attachPaths.get(0); // 첫번째 첨부 파일 명을 넣기 위해 변수에 담음
                    }

                    if (!StringDateUtils.isEmpty(attachPaths.get(1))) {
                        attachPath2 = attachPaths.get(1); // 두번째 첨부 파일 명을 넣기 위해 변수에 담음
                    }
                }

            }

            // url 링크
            // 링크가 있으면
            if (0 < linkCount) {
                // 링크 리스트 null 에러 핸들링
                if (null == urlLinks) {
                    // Two empty link slots are created first, so set(i) works for indexes 0 and 1.
                    urlLinks = new ArrayList<String>();
                    for (int i = 0; i < 2; i++) { // 초기화
                        urlLinks.add("");
                    }
                }

                attachWrap.setVisibility(View.VISIBLE);

                // 링크 개수 세팅
                urlCountText.setText(DeviceUtils.fromHtml("<font>링크 </font><font color = '#f7765c'>" + "" + linkCount + "</font><font>/2</font>"));

                for (int i = 0; i < linkCount; i++) { // 기존 첨부 url링크 길이만큼만 초기화 해준다

                    JSONObject result = JsonUtil.getObjectAt(urlList, i); // 첨부 링크 가져오기
                    String resultString = JsonUtil.getString(result, "cmta_attachInfo"); // 첨부 링크 정보 (url)

                    // Link slots are filled in server order, and the mirrors below are refreshed
                    // after each one.
                    urlLinks.set(i, resultString); // url 링크 정보를 초기화 해준다.

                    if (!StringDateUtils.isEmpty(urlLinks.get(0))) {
                        urlLink1 = urlLinks.get(0); // 첫번째 링크 텍스트를 넣기 위해 변수에 담음
                    }
                    if (!StringDateUtils.isEmpty(urlLinks.get(1))) {
                        urlLink2 = urlLinks.get(1); // 두번째 링크 텍스트를 넣기 위해 변수에 담음
                    }
                }

            }

            Logger.logDebug("mFilePathList = " + attachPaths);
            Logger.logDebug("mFileNameList = " + attachNames);
            Logger.logDebug("mFileSizeList = " + attachSizes);
            Logger.logDebug("mFileIDList = " + attachIds);
            Logger.logDebug("mUrlLinkList = " + urlLinks);

            // 불러온 첨부파일, 링크 개수가 0 일 때 (첨부파일, 링크 영역 다 보이지 않도록 처리)
            if (fileCount == 0 && linkCount == 0) {
                attachWrap.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 촬영한 이미지의 MediaStore Uri를 읽어 썸네일 목록에 추가하고 등록 소스를 카메라로 설정한다.
     */
    private void addCapturedImage(Uri fileUri) {
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE , MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE };
        // Queries the URI produced by the media scan for the file path, name and size; the DATA
        // column supplies the device path used as the image key.
        Cursor cursor = getContentResolver().query(fileUri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");

        int imgIDColumn = cursor.getColumnIndexOrThrow(projection[0]);
        int imgPathColumn = cursor.getColumnIndexOrThrow(projection[1]); // DATA
        int imgNameColumn = cursor.getColumnIndexOrThrow(projection[2]); // DISPLAY_NAME
        int imgSizeColumn = cursor.getColumnIndexOrThrow(projection[3]);

        // An empty result adds nothing, so the capture is ignored without a message.
        if (cursor.moveToFirst()) {
            String imageId = cursor.getString(imgIDColumn);
            String imagePath = cursor.getString(imgPathColumn);
            String imageName = cursor.getString(imgNameColumn);
            String imageSize = cursor.getString(imgSizeColumn);

            // 이미지 경로 추가
            imagePaths.add(imagePath);

            // 이미지 정보 추가
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setImageId(imageId); // 이미지 아이디
            imageInfo.setImagePath(imagePath); // 이미지 경로
            imageInfo.setImageName(imageName); // 이미지 이름
            imageInfo.setImageSize(imageSize); // 이미지 사이즈

            photoItems.add(imageInfo);

            // The thumbnails are rebuilt from the grown lists, and the source type is then set to
            // camera.
            refreshImageThumbnails();
            imageSourceType = 1;
        }
    }

    /**
     * 게시물의 기본 정보를 화면에 표시하도록 모든 요소를 바인딩한다.
     */
    private void bindPostData() {
        // 타입
        targetTypeId = JsonUtil.getIntOrDefault(postJson, "cmt_targetTypeID", -1);
        
        // 타이틀
        String title = JsonUtil.getString(postJson, "cmt_title");
        // 내용
        String content = JsonUtil.getString(postJson, "cmt_contents");

        // 타겟 명
        String targetName = JsonUtil.getString(postJson, "targetName");

        studentClassName = JsonUtil.getString(postJson, "studentClassName"); // 학생 반 이름 (학생별일때)

        // Copying the stored type makes an unchanged edit resubmit with the same audience.
        targetType = targetTypeId;
        
        selectedNameText.setTextColor(DeviceUtils.getColorCompat(AtvModify.this, R.color.non_active_color));
        Drawable unselectedImage = DeviceUtils.getDrawableCompat(this, R.drawable.radiobtn_off);

        if (targetTypeId == 2) { // 학생별
            // The label combines the audience name with titleText, which setTitleText in
            // onInitListeners has already set to the post-type name.
            selectedNameText.setText("학생별" + " " + titleText.getText().toString());

            selectTargetButton.setVisibility(View.VISIBLE);
            selectTargetButton.setText("학생 수정");

            // Only the unselected button gets the radio-off icon; the selected button relies on
            // its selected state.
            classTypeButton.setCompoundDrawablesWithIntrinsicBounds(unselectedImage, null, null, null);

            classTypeButton.setSelected(false); // 수강 반별 버튼 선택 X (false)
            userTypeButton.setSelected(true); // 학생별 버튼 선택 O (true)

        } else if (targetTypeId == 1) { // 수강 반별
            selectedNameText.setText("수강반별" + " " + titleText.getText().toString());

            selectTargetButton.setVisibility(View.VISIBLE);
            selectTargetButton.setText("반 수정");

            userTypeButton.setCompoundDrawablesWithIntrinsicBounds(unselectedImage, null,null,null);

            classTypeButton.setSelected(true); // 수강 반별 버튼 선택 O (true)
            userTypeButton.setSelected(false); // 학생별 버튼 선택 X (false)

        } else { // 전체
            selectedNameText.setText("전체" + " " + titleText.getText().toString());

            selectTargetButton.setVisibility(View.GONE); // 안보이게
        }


        // 대상 타입이 0(전체)이 아니면 대상 리스트를 불러옴
        if (0 != targetTypeId)
        loadSectionTargets();


        // 타이틀 텍스트
        titleEdit.setText(title);

        // 내용 텍스트
        contentEdit.setText(content);

        // 내용 바이트 계산, 화면 하단에 내용 바이트 수 표시
        try {
            // Uses the same EUC-KR byte count as the content text watcher, so the counter matches
            // the 2000-byte limit from the start.
            contentBytes = content.getBytes("EUC-KR");
            int bytesLength = contentBytes.length;
            byteCheckText.setText(bytesLength + "/2000byte");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        // 첨부파일
        if (attachmentJson != null) {
            loadExistingAttachments(attachmentJson);
        }
    }

    @Override
    protected void onInitViews() {
        // The whole screen uses the atv_write layout, and every findViewById in onInitContent
        // targets views inside it.
        addCenterView(R.layout.atv_write);
    }

    /**
     * 사용자가 카메라 촬영 또는 앨범 선택을 고를 수 있도록 하단 다이얼로그를 표시한다.
     */
    public void showAddPhotoDialog() {
        // Choice 1 from the button dialog opens the camera and choice 2 the album grid, matching
        // the two button labels in that order.
        final AlertUtil alertUtil = new AlertUtil();
        alertUtil.setClickListener(new AlertUtil.ClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 1:
                        // When the source type is 3 or 4, a confirmation dialog comes first and
                        // only its choice 1 continues to the camera.
                        if (imageSourceType == 3 || imageSourceType == 4) {
                            AlertUtil alertUtil = new AlertUtil();
                            alertUtil.setClickListener(new AlertUtil.ClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (1 == which) {
                                        openCameraPicker();
                                        return;
                                    }
                                }

                            });

                            alertUtil.showBasicNoTitleDialog(AtvModify.this, "사진을 첨부하시면, 선택했던 동영상은 삭제됩니다.", "확인", "취소", true);

                        } else {
                            openCameraPicker();
                        }
                        break;

                    case 2:
                        if (imageSourceType == 3 || imageSourceType == 4) {
                            AlertUtil alertUtil = new AlertUtil();
                            alertUtil.setClickListener(new AlertUtil.ClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (1 == which) {
                                        openAlbumPicker();
                                        return;
                                    }
                                }

                            });

                            alertUtil.showBasicNoTitleDialog(AtvModify.this, "사진을 첨부하시면, 선택했던 동영상은 삭제됩니다.", "확인", "취소", true);

                        } else {

                            openAlbumPicker();
                        }

                        break;
                    default:
                        break;
                }

            }
        });

        // The first label maps to which 1 and the second to which 2 in the listener above.
        alertUtil.showButtonDialog(this, "촬영하기", "사진선택");
    }

    /**
     * 첨부 메뉴 아이템(앨범/카메라/URL/파일)을 초기화하고 클릭 이벤트를 설정한다.
     */
    protected void initAddMenu() {

        final LinearLayout addMenuWrap = findViewById(R.id.menuAddItem);
        addMenuWrap.setVisibility(View.VISIBLE);
        addMenuWrap.bringToFront();
        addMenuWrap.setFocusable(true);

        // The menu layout must have at most four children, because the array holds four and the
        // loop fills it by child index.
        int childCount = 4;
        LinearLayout[] itemMenu = new LinearLayout[childCount];

        int loopCnt = addMenuWrap.getChildCount();
        for (int i = 0; i < loopCnt; i++) {
            itemMenu[i] = (LinearLayout) addMenuWrap.getChildAt(i);
            // The child's position becomes its tag: 0 album, 1 camera, 2 link, 3 file, as the
            // switch below reads it.
            itemMenu[i].setTag(i);
            itemMenu[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int menuInx = (Integer) view.getTag();

                    switch (menuInx) {

                        //앨범선택
                        case 0:
                            // 사진 소스 타입 -> 동영상(3), doc(4)
                            if (imageSourceType == 3 || imageSourceType == 4) {
                                AlertUtil alertUtil = new AlertUtil();
                                alertUtil.setClickListener(new AlertUtil.ClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (1 == which) {
                                            openAlbumPicker();
                                            return;
                                        }
                                    }

                                });

                                alertUtil.showBasicNoTitleDialog(AtvModify.this, "사진을 첨부하시면, 선택했던 동영상은 삭제됩니다.", "확인", "취소", true);

                            } else {
                                openAlbumPicker();
                            }
                            break;

                        //사진 촬영
                        case 1:
                            if (imageSourceType == 3 || imageSourceType == 4) {
                                AlertUtil alertUtil = new AlertUtil();
                                alertUtil.setClickListener(new AlertUtil.ClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (1 == which) {
                                            openCameraPicker();
                                            return;
                                        }
                                    }

                                });

                                alertUtil.showBasicNoTitleDialog(AtvModify.this, "사진을 첨부하시면, 선택했던 동영상은 삭제됩니다.", "확인", "취소", true);

                            } else {
                                openCameraPicker();

                            }

                            break;

                        //링크첨부
                        case 2:
                            String openType = "URL";
                            openAttachPicker(openType);
                            break;

                        //파일첨부
                        case 3:
                            String openType2 = "FILE";
                            openAttachPicker(openType2);
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * 현재 업로드 가능한 사진 개수를 검사한 뒤 카메라 앱을 실행하여 촬영을 요청합니다.
     */
    public void openCameraPicker() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        String permissionMessage = "사진을 촬영/첨부하기 위해서 권한 설정이 필요합니다.";
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // 이미지 개수가 최대 개수 이상일 때
                if (imagePaths.size() >= maxImageCount) {
                    AlertUtil alertUtil = new AlertUtil();
                    alertUtil.setClickListener(new AlertUtil.ClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    });

                    alertUtil.showConfirmDialog(AtvModify.this, "사진은 최대 " + maxImageCount + "장까지 첨부 가능합니다.", true);
                } else {

                    // The file name is the current time to the second plus ".png", so two captures
                    // in the same second get the same name.
                    final String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis())) + ".png";
                    File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/통통통/");

                    if (!path.isDirectory()) {
                        // mkdir creates only the last directory level of the public Pictures path.
                        path.mkdir();
                    }

                    File file = new File(path.getAbsolutePath(), fileName);
                    // Stored so the scanner client can scan this file once the camera returns
                    // RESULT_OK.
                    capturedImagePath = file.getPath();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On Android N and later a file URI cannot be handed to another app, so a
                        // content URI is built; the authority must match a FileProvider declared
                        // for package name plus ".fileprovider".
                        captureUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                    } else {
                        captureUri = Uri.fromFile(file);
                    }

                    final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                    // The capture result comes back under request code 6888, where the media scan
                    // is started.
                    startActivityForResult(cameraIntent, 6888);
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                AlertUtil.showShortToast(getContext(), "해당 기능을 실행할 수 없습니다.");
            }
        };

        // 권한 설정 및 시작
        DeviceUtils.requestPermissions(AtvModify.this, permissionMessage, permissions, permissionListener);
    }

    @Override
    protected void onLoadData() {

        topRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Guest users are stopped before any check or upload.
                if(isGuestBlocked(true))
                    return;

                hideKeyboard(getContext(), true);

                // 포커싱 에딧택스트 변수가 널이 아니면 키보드 숨김
                if (focusedEditText != null) {
                    focusedEditText.requestFocus();
                    MiscUtils.hideKeyboardDelayed(focusedEditText, getContext());
                    MiscUtils.toggleKeyboard(focusedEditText, true);
                }

                // 게시물 타입이 1(앨범)인데 첫 이미지가 비어있을 때
                if (writeType == 1 && StringDateUtils.isEmpty((String) imageContainer.getChildAt(0).findViewById(R.id.imgWrap).getTag())) {
                    AlertUtil.showLongToast(getContext(), "사진을 등록해 주세요.");
                    return;
                }

                // 선택한 대상 타입 (0 = 전체, 1 = 반별, 2 = 학생별), 선택한 대상 리스트가 없을때
                if (targetType != 0 && ((selectedTargets == null || selectedTargets.length() == 0))) {
                    // 선택한 대상 1 = 수강반, 2 = 학생
                    if (targetType == 1) {
                        AlertUtil.showLongToast(getContext(), "반을 선택해 주세요.");
                    }
                    if (targetType == 2) {
                        AlertUtil.showLongToast(getContext(), "학생을 선택해 주세요.");
                    }

                    return;
                }

                // 타이틀 null
                if (StringDateUtils.isEmpty(titleEdit.getText().toString())) {
                    // The title hint text doubles as the error message.
                    AlertUtil.showLongToast(getContext(), titleEdit.getHint().toString());

                }
                // 내용 null
                else if (StringDateUtils.isEmpty(contentEdit.getText().toString())) {
                    AlertUtil.showLongToast(getContext(), "내용을 입력해 주세요.");
                }
                // 모든 null 체크 성공
                else {

                    Logger.logDebug("등록 (선택한 학생/반 리스트) = " + selectedTargets);
                    Logger.logDebug("등록 (선택한 이미지 정보) = " + imagePaths);
                    Logger.logDebug("등록 (선택한 파일 정보 이름) = " + attachNames);
                    Logger.logDebug("등록 (선택한 파일 정보 경로) = " + attachPaths);
                    Logger.logDebug("등록 (선택한 파일 정보 크기) = " + attachSizes);
                    Logger.logDebug("등록 (선택한 파일 정보 아이디) = " + attachIds);
                    Logger.logDebug("등록 (선택한 링크 정보 ) = " + urlLinks);


                    // 이미지 리스트가 1개 이상일 때
                    if (0 < imagePaths.size()) {
                        app.showCommonDialog(AtvModify.this, true);

                        // 이미지 리사이즈 작업하고 끝나면 업로드
                        final Handler thumbnailHandler = new Handler() {
                            public void handleMessage(Message msg) {
                                final String[] resizeFiles = (String[]) msg.obj;

                                uploadFilesAndSubmit(resizeFiles);
                            }
                        };
                        resizeImagesAsync(thumbnailHandler, imagePaths);

                    } else { // 이미지가 없을 때
                        app.showCommonDialog(AtvModify.this, true);

                        // 첨부 파일이 있으면 업로드 후 등록, 없으면 바로 등록
                        if (attachPaths != null) {
                            uploadFilesAndSubmit(null);

                        } else {
                            // Without images or attachment lists, the form is sent directly;
                            // urlLinks is still read inside submitPost.
                            submitPost(null, null);
                        }
                    }
                }
            }
        });

        // 타입 클릭 이벤트
        typeSelectLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The type row only tells the user that the post type cannot be changed.
                AlertUtil.showLongToast(AtvModify.this, "글의 타입 변경은 불가능 합니다.");
            }

        });

        // 타입 - 수강반별 클릭 이벤트
        classTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!typeChangeAllowed) {
                    AlertUtil.showLongToast(AtvModify.this, "공개 타입변경은 불가능합니다.");

                    return;
                }

                // Tapping the mode that is already selected does nothing, so an existing selection
                // is not cleared.
                if (!view.isSelected()) {

                    targetType = 1;

                    classTypeButton.setSelected(true);
                    userTypeButton.setSelected(false);
                    selectTargetButton.setText("반 선택");
                    selectedTargets = new JSONArray();
                    resetSectionSelection();
                }
            }
        });

        // 타입 - 학생별 클릭 이벤트
        userTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!typeChangeAllowed) {
                    AlertUtil.showLongToast(AtvModify.this, "공개 타입변경은 불가능합니다.");

                    return;
                }

                if (!view.isSelected()) {
                    targetType = 2;

                    classTypeButton.setSelected(false);
                    userTypeButton.setSelected(true);
                    selectTargetButton.setText("학생 선택");
                    selectedTargets = new JSONArray();
                    resetSectionSelection();
                }
            }
        });

        // 타입 - 반/학생 선택 클릭 이벤트
        selectTargetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the selector for the current mode; class and student selections come back
                // to onActivityResult under request codes 1001 and 1002.
                openClassSelect(targetType);
                MiscUtils.toggleKeyboard(contentEdit, true);
            }
        });

        // 내용 에딧 키패드 OnKeyPreIme 리스너
        contentEdit.setOnKeyPreImeListener(new EditTextForKeyEvent.OnKeyPreImeListener() {
            @Override
            public boolean handleKeyPreIme(int keyCode, KeyEvent event) {
                // Back is handled on key release and false is returned, so normal back handling
                // still runs after the keyboard call.
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideKeyboard(getContext(), true);
                    }
                }
                return false;
            }
        });

        // 타이틀에 에딧 키패드 OnKeyPreIme 리스너
        titleEdit.setOnKeyPreImeListener(new EditTextForKeyEvent.OnKeyPreImeListener() {
            @Override
            public boolean handleKeyPreIme(int keyCode, KeyEvent event) {
                 if (event.getAction() == KeyEvent.ACTION_UP) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideKeyboard(getContext(), true);
                    }
                }
                return false;
            }
        });

        // 내용 에딧 텍스트 touch 리스너
        contentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Remembered so the submit click can refocus this field before hiding the
                // keyboard.
                focusedEditText = contentEdit;

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    hideKeyboard(getContext(), false);
                    contentEdit.requestFocus();
                    MiscUtils.toggleKeyboard(contentEdit, false);
                }
                return false;
            }
        });

        // 내용 에딧 텍스트 변화 감지 조건
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence editText, int start, int before, int count) {

                try {
                    // The byte count is recomputed from the whole text on every change, not just
                    // from the inserted part.
                    contentBytes = contentEdit.getText().toString().getBytes("EUC-KR");
                    int bytesLength = contentBytes.length;

                    byteCheckText.setText(bytesLength + "/2000byte");

                    // EUC-KR로 Byte Check시 꼬임 방지를 위해 강제 2000 넘을경우 한글인식시 byte 적을 경우 이미 넘어갔을 수 있어 2002까지 제한
                    if (bytesLength > 2002) {

                    } else if (bytesLength > 2000) {
                        try {
                            // Removes the last two characters of the whole text, not at the
                            // cursor; the edit re-enters this watcher, so the bytes are counted
                            // again and trimming repeats if the text is still over 2000.
                            contentEdit.getEditableText().replace(editText.length() - 2, editText.length(), "");

                            // Every trim raises the counter, but showLimitToast shows its dialog
                            // only on the first trim until the dialog is confirmed.
                            exceedCount++;
                            showLimitToast(contentEdit, "내용은 2000byte 까지만 입력 가능합니다.");

                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    } else {

                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // 타이틀 에딧 텍스트 touch 리스너 (내용 에딧 텍스트 touch 리스너와 비슷)
        titleEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                focusedEditText = titleEdit;

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    hideKeyboard(getContext(), false);
                    titleEdit.requestFocus();
                    MiscUtils.toggleKeyboard(titleEdit, false);
                }
                return false;
            }
        });

        // URL 뷰 버튼 클릭 시 openAttachPicker -> URL 인 Alert 띄우기
        urlViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String openType = "URL";
                openAttachPicker(openType);

            }
        });

        // 첨부 파일 뷰 버튼 클릭 시 openAttachPicker > FILE 인 Alert 띄우기
        fileViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String openType = "FILE";
                openAttachPicker(openType);

            }
        });

        // 반/학생 선택시 클릭 이벤트
        alrimUserInfoText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The tag is the name list set by the section views; it stays null until a
                // selection has been shown.
                ArrayList<String> targetList = (ArrayList<String>) view.getTag();
                if (targetList == null) return;

                // The dialog title follows the current mode: "반 리스트" for class mode, "학생 리스트"
                // otherwise.
                String title = targetType == 1 ? "반 리스트" : "학생 리스트";

                AlertUtil alertUtil = new AlertUtil();
                alertUtil.showListDialog(AtvModify.this, title, targetList);
            }
        });
    }

    @Override
    protected void onInitContent() {

        scrollView = findViewById(R.id.scrollview);

        typeSelectLayout = findViewById(R.id.btn_select_type); // 타입선택 레이아웃
        selectedNameText = findViewById(R.id.txt_select_name); // 선택된 타입과 타이틀 이름 합친 레이아웃명 표시됨 (수강반별 알림장)
        hwCheckWrap = findViewById(R.id.layout_hw_check_wrap); // 수강반별, 학생별 선택 레이아웃
        classTypeButton = findViewById(R.id.btn_hw_check_class); // 수강반별 버튼
        userTypeButton = findViewById(R.id.btn_hw_check_user); // 학생별 버튼

        selectTargetButton = findViewById(R.id.btn_select_class_user); // 반 , 학생 선택 버튼 (학생 선택, 반 선택)

        // 제목 에딧
        titleEdit = findViewById(R.id.edtTitle);

        // 내용 에딧
        contentEdit = findViewById(R.id.edtContent);

        // byte 계산 텍스트 (0/2000bytes)
        byteCheckText = findViewById(R.id.txt_byte_check);

        // 등록할 이미지 보이는 영역
        baseImgWrap = findViewById(R.id.layoutBaseImgWrap);
        imageContainer = findViewById(R.id.imgContainer);
        imageCountText = findViewById(R.id.txtImgsCnt);

        // 반/수강생별 선택, url 링크 & 파일 첨부
        alrimWrap = findViewById(R.id.layoutAlrimWrap); // 반/수강생별 선택으로 변경되는 레이아웃
        alrimClassNameText = findViewById(R.id.txt_alrim_class_name); // 반/수강생별 선택으로 변경되는 반별 이름
        alrimUserInfoText = findViewById(R.id.txt_alrim_class_user_info); // 반/수강생별 선택으로 변경되는 학생 정보

        attachWrap = findViewById(R.id.layoutAttachWrap); // 첨부 영역 전체 레이아웃
        urlCountText = findViewById(R.id.txtUrlCnt); // url 링크 text
        fileCountText = findViewById(R.id.txtFileCnt); // 첨부 파일 text
        urlViewButton = findViewById(R.id.btnUrlView); // url 보기
        fileViewButton = findViewById(R.id.btnfileView); // 첨부 파일 보기

        // 게시물 등록 버튼
        LinearLayout bottomSection = findViewById(R.id.bottomSection); // 등록 버튼 레이아웃
    }

    @Override
    protected boolean shouldLoadData() {
        Logger.logIntent(getIntent());

        // 글 종류
        writeType = getIntent().getIntExtra("BUNDLE_KEY_TYPE", -1);
        // 글 인덱스 , 자세히 보기 넘어올때 사용되는 글 아이디 값
        communityId = getIntent().getIntExtra("BUNDLE_KEY_INDEX", -1);

        // Both extras go through JsonUtil parsing; the post JSON is needed and checked below,
        // while the attachment array may be absent.
        postJson = JsonUtil.parseObject(getIntent().getStringExtra("BUNDLE_KEY_JSON"));
        attachmentJson = JsonUtil.parseArray(getIntent().getStringExtra("BUNDLE_KEY_DATA"));


        // 글 타입이 없거나 글 데이터가 없으면 종료.
        if (writeType <= 0 || postJson == null) {
            return false;
        }


        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logError("requestCode : "+ requestCode);
        Logger.logError("resultCode : "+ resultCode);
        Logger.logIntent(data);

        if (requestCode == 1001) { // 반 선택 하고 왔을때

            if (resultCode == Activity.RESULT_OK) {
                // The class picker returns its selection as a JSON array string, which replaces
                // the previous selection and is shown with the class layout.
                String selectData = data.getStringExtra("BUNDLE_KEY_JSON");
                selectedTargets = new JSONArray();
                selectedTargets = JsonUtil.parseArray(selectData);
                updateClassSectionView();
            }
        } else if (requestCode == 1002) { // 학생 선택 하고 왔을때

            if (resultCode == Activity.RESULT_OK) {
                // Same handling as the class result, but shown with the student layout, which also
                // switches targetType to 2.
                String selectData = data.getStringExtra("BUNDLE_KEY_JSON");
                selectedTargets = new JSONArray();
                selectedTargets = JsonUtil.parseArray(selectData);
                updateUserSectionView();
            }
        } else if(requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {

                // photoItems is replaced by the grid's list, and imagePaths is rebuilt from it
                // only when the list is non-empty; an empty result leaves imagePaths as it was.
                photoItems = (ArrayList<ImageInfo>) data.getSerializableExtra("UPLOAD_IMAGE_LIST");

                // 업로드 할 이미지 정보가 있다면(0이상)
                if (0 < photoItems.size()) {

                    // 선택한 이미지 경로를 초기화 해 준다.
                    if (0 < imagePaths.size()) {
                        imagePaths.clear();
                    }

                    // 선택한 이미지 경로를 담아준다.
                    for (int i = 0; i < photoItems.size(); i++) {
                        imagePaths.add(photoItems.get(i).getImagePath());
                    }

                }

                Logger.logInfo("업로드 할 이미지 정보===================================");
                Logger.logInfo("업로드 할 이미지 정보 = " + photoItems.size());
                Logger.logInfo("업로드 할 이미지 정보 = " + photoItems);
                Logger.logInfo("업로드 할 이미지 정보 = " + imagePaths.size());
                Logger.logInfo("업로드 할 이미지 정보 = " + imagePaths);
                Logger.logInfo("========================================================");

                // 사진첨부가 0개이면
                if (imagePaths.size() == 0) {
                    baseImgWrap.setVisibility(View.GONE);
                    imageSourceType = -1;
                } else {
                    baseImgWrap.setVisibility(View.VISIBLE);
                    // 이미지 타입 2 = 앨범
                    imageSourceType = 2;
                }

                // The scroll is posted, so it runs after the thumbnails rebuilt on the next line
                // have been laid out.
                scrollToBottom();
                refreshImageThumbnails();
            }
        } else if(requestCode == 6888) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // In single-image mode, a new capture replaces the current image instead of
                    // adding to it.
                    if (maxImageCount == 1) {
                        imagePaths = new ArrayList<String>();
                        if (imageContainer != null) {
                            imageContainer.removeAllViews();
                        }
                    }

                    // A missing capture URI is sent to the catch block, which shows the
                    // loading-failure toast.
                    if (captureUri == null) throw new Exception();

                    getContentResolver().notifyChange(captureUri, null);
                    // The image is added later: the scanner connects, scans capturedImagePath, and
                    // its completion callback posts addCapturedImage to the main thread.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, captureUri));

                    if (!mediaScanner.isConnected()) {
                        mediaScanner.connect(); // onScanCompleted 에서 disconnect
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    AlertUtil.showLongToast(AtvModify.this, "캡쳐 이미지 로딩에 실패하였습니다.");
                }

            }
        } else if(requestCode == 1003) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // The picker's lists replace the current ones wholesale; attachIds is not read back
            // from the result.
            attachPaths = data.getStringArrayListExtra("FILE_PATH_LIST");
            attachNames = data.getStringArrayListExtra("FILE_NAME_LIST");
            attachSizes = data.getStringArrayListExtra("FILE_SIZE_LIST");
            ArrayList<String> removeFileList = data.getStringArrayListExtra("DELETE_FILE_LIST");
            Logger.logError("AtvModify_mFileNameList = " + attachNames.size());
            Logger.logError("AtvModify_mFilePathList = " + attachPaths);
            Logger.logError("AtvModify_mFileSizeList = " + attachSizes);

            // 삭제할 파일 리스트업
            if (!(null == removeFileList || removeFileList.isEmpty())) { //첨부파일 삭제됐으면
                // Server files removed in the picker are queued and only deleted after a
                // successful submit.
                deleteFileList.addAll(removeFileList);
                Logger.logError("AtvModify_mDeleteFileList = " + deleteFileList);
            }

            fileCount = 0;

            // Only non-blank names are counted, so two slots with one empty give a count of 1.
            for (int i = 0; i < attachNames.size(); i++) {
                if (attachNames.get(i).trim().length() > 0) {
                    fileCount++;
                }
            }

            attachWrap.setVisibility(View.VISIBLE);
            fileCountText.setText(DeviceUtils.fromHtml("<font>파일첨부 </font><font color = '#f7765c'>" + fileCount + "</font><font>/2</font>"));

            // 첨부파일, 링크 개수가 0 일 때 (첨부파일, 링크 영역 다 보이지 않도록 처리)
            if (fileCount == 0 && linkCount == 0) {
                attachWrap.setVisibility(View.GONE);
            }

            // 첨부파일 위에 보이는 파일명을 넣기 위함 (2개다 들어있는 것 중 첫번째/두번째 있는 값만 식별해서 가져와야 하므로 arraylist에 담겨있는 index기반으로 파일이름 보여야함)
            try {
                // Refreshes the slot mirrors for onBackPressed; a list with fewer than two entries
                // throws on the second get, which is caught and leaves attachPath2 as it was.
                attachPath1 = attachPaths.get(0); // 첫번째 첨부 파일 명 가져옴
                attachPath2 = attachPaths.get(1); // 두번째 첨부 파일 명 가져옴
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if(requestCode == 1004) {
            // url 링크 첨부 후 에딧택스트 포커스 추출작업

            MiscUtils.hideKeyboardDelayed(contentEdit, getContext());
            hideKeyboard(getContext(), true);


            if (resultCode != Activity.RESULT_OK) { //취소했을 때 작업하고 나가기
                return;
            }


            urlLinks = data.getStringArrayListExtra("URL_LINK_LIST");
            Logger.logError("AtvModify_mUrlLinkList = " + urlLinks);

            linkCount = 0;

            // Counts non-blank links the same way files are counted; the slot mirrors below are
            // refreshed for onBackPressed.
            for (int i = 0; i < urlLinks.size(); i++) {
                if (urlLinks.get(i).trim().length() > 0) {
                    linkCount++;
                }
            }

            // 링크 개수 TextView
            attachWrap.setVisibility(View.VISIBLE);
            urlCountText.setText(DeviceUtils.fromHtml("<font>링크 </font><font color = '#f7765c'>" + linkCount + "</font><font>/2</font>"));

            // 첨부파일, 링크 개수가 0 일 때 (첨부파일, 링크 영역 다 보이지 않도록 처리)
            if (fileCount == 0 && linkCount == 0) {
                attachWrap.setVisibility(View.GONE);
            }

            try {
                urlLink1 = urlLinks.get(0);
                urlLink2 = urlLinks.get(1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 1 || requestCode == 2) {
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // Input counts as empty when the content is blank and there are no images. For types 1, 4
        // and 41, a title or any file or link slot also counts as input; for example, a type-4
        // post with only a title asks before leaving.
        boolean emptyInput = StringDateUtils.isEmpty(contentEdit.getText().toString()) && imagePaths.size() <= 0;
        if((writeType == 1 || writeType == 4 || writeType == 41) &&  (!StringDateUtils.isEmpty(titleEdit.getText().toString())
                  || !StringDateUtils.isEmpty(attachPath1) || !StringDateUtils.isEmpty(attachPath2) || !StringDateUtils.isEmpty(urlLink1) || !StringDateUtils.isEmpty(urlLink2)) ) {
            emptyInput = false;
        }

        if (emptyInput) {
            super.onBackPressed();
            return;

        } else {

            AlertUtil alertUtil = new AlertUtil();
            alertUtil.setClickListener(new AlertUtil.ClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only choice 1 ("나가기") finishes the screen; the other button just closes the
                    // dialog.
                    switch (which) {
                        case 1:
                            finish();
                            break;
                    }
                }
            });

            alertUtil.showBasicNoTitleDialog(this, "작성 중인 글이 있습니다.<br>나가시겠습니까?", "나가기", "머무르기", true);
        }
    }

    @Override
    protected void onPause() {

        hideKeyboard(getContext(), true);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        MiscUtils.toggleKeyboard(titleEdit, true);
        MiscUtils.toggleKeyboard(contentEdit, true);
    }

    @Override
    protected void onInitListeners() {

        // The request manager is bound to this activity, so thumbnail loads follow its lifecycle.
        imageLoader = Glide.with(this);

        topRightText.setVisibility(View.VISIBLE);
        topRightText.setText("등록");

        typeSelectLayout.setVisibility(View.GONE); // 타입 레이아웃
        typeSelectLayout.setSelected(false);
        hwCheckWrap.setVisibility(View.GONE); // 반/학생 선택 체크박스 레이아웃

        alrimWrap.setVisibility(View.GONE); // 반/학생 선택 안내 레이아웃
        attachWrap.setVisibility(View.GONE); // url 링크 & 파일첨부 레이아웃

        selectTargetButton.setVisibility(View.GONE); // 선택할 수 있는 반/학생 추가 선택 버튼

        // 클래스 타입 선택
        classTypeButton.setSelected(true); // 수강반별 선택 하도록~

        alrimClassNameText.setText("");
        alrimUserInfoText.setVisibility(View.GONE);
        alrimUserInfoText.setText("");

        // 삭제하는 파일 담는
        deleteFileList = new ArrayList<>();

        String currentTypeName = "";

        // Types 1 and 4 start with audience 0 and show the type row; type 41 starts in class mode
        // with the mode buttons and the select button showing. bindPostData later overwrites
        // targetType with the stored value.
        if (writeType == 1) { // 앨범

            // ImageCount
            maxImageCount = 5;

            targetType = 0;
            typeSelectLayout.setVisibility(View.VISIBLE); // 타입 레이아웃


            currentTypeName = "앨범";

        } else if (writeType == 4) { // 알림장
            // ImageCount
            maxImageCount = 5;

            targetType = 0;
            typeSelectLayout.setVisibility(View.VISIBLE);

            currentTypeName = "알림장";

        } else if (writeType == 41) { // 과제
            // ImageCount
            maxImageCount = 5;

            targetType = 1; // 수강반별로 일단 들어감

            hwCheckWrap.setVisibility(View.VISIBLE); // 수강반별 / 학생별 선택하는 체크박스 레이아웃
            selectTargetButton.setVisibility(View.VISIBLE);

            currentTypeName = "과제";
        }


        tabTitles = new ArrayList<String>();
        tabTitles.add("전체 " + currentTypeName);
        tabTitles.add("수강반별 " + currentTypeName);
        tabTitles.add("학생별 " + currentTypeName);

        selectedNameText.setText(String.valueOf(tabTitles.get(0)));
        // The screen title is set before bindPostData, which reads titleText to build the audience
        // label.
        setTitleText(currentTypeName);

        // Creates the initial add cell in the empty container; bindPostData may rebuild the
        // thumbnails afterwards with the post's images.
        updatePlusButton();

        // 첨부 파일 영역 초기 생성
        attachWrap.setVisibility(View.GONE);

        initAddMenu();


        if (postJson != null) {
            bindPostData();
        }

        // 촬영한 이미지 미디어 스캔
        mainHandler = new Handler(Looper.getMainLooper());

        MediaScannerConnection.MediaScannerConnectionClient msc = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                Logger.logLongInfo("MediaScanner","MediaScannerConnection onMediaScannerConnected called.");

                // Connection happens in onActivityResult after a capture, so capturedImagePath
                // already holds the file the camera wrote.
                mediaScanner.scanFile(capturedImagePath, null);
            }

            @Override
            public void onScanCompleted(String path, final Uri uri) {
                Logger.logLongInfo("MediaScanner","MediaScannerConnection onScanCompleted path = " + path + " / uri = " + uri);

                // Disconnecting after each scan lets the next capture's connect trigger
                // onMediaScannerConnected again.
                mediaScanner.disconnect();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addCapturedImage(uri);
                    }
                });

            }

        };

        mediaScanner = new MediaScannerConnection(this, msc);
    }

    // 첫 번째 초과 입력일 때만 안내 다이얼로그 표시
    protected void showLimitToast(final EditText targetEditText, String message) {
        // Only the first trim shows the dialog; the field stays unfocusable until the dialog is
        // confirmed, which resets the counter and restores focus.
        if (exceedCount == 1) {

            targetEditText.setFocusable(false);

            AlertUtil alertUtil = new AlertUtil();
            alertUtil.setClickListener(new AlertUtil.ClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    exceedCount = 0;
                    targetEditText.setFocusableInTouchMode(true);
                    targetEditText.setFocusable(true);
                    targetEditText.requestFocus();
                }

            });

            alertUtil.showConfirmDialog(this, message, false);
        }
    }

    public void scrollToBottom() {
        // Posted so the scroll runs after pending layout, letting newly added thumbnails count
        // toward the scroll height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
