/*
 * Lets the user pick up to a set number of images from the device gallery and returns the picks to
 * the calling screen. A background task queries MediaStore into imageInfoList, then groups it into
 * folderJsonArray, with an aggregate entry first and then one entry per folder path. Tapping a
 * folder filters imageInfoList into a grid, and tapping grid cells toggles membership in
 * selectedImageList, the ordered pick list. The strip of picked thumbnails and the grid numbering
 * are redrawn after every change. The attach button hands selectedImageList back as the result.
 * imageInfoList, imageCount and folderJsonArray are written on the task's worker thread and read
 * by the UI thread afterwards.
 */
package com.dranonia.tongpro.atv;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.AlbumGridAdapter;
import com.dranonia.tongpro.adapter.FolderListAdapter;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.model.ImageInfo;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.dranonia.tongpro.view.MyImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtvAlbumFolderGrid extends BaseActivity {
    // library class
    public RequestManager requestManager;

    /**
     * Upper bound on picks, replaced in shouldLoadData by the MAX_COUNT extra with default 0. With
     * no extra, selectedImageList.size() < 0 is never true, so every attempt to add an image shows
     * the limit alert.
     */
    private int maxCount = 5;
    /**
     * Grid cell width for four columns, computed in onInitListeners. For example, a 1080px-wide
     * screen where 28dp comes to 84px gives (1080 - 84) / 4 = 249px.
     */
    private int columnWidth = 0;


    private Context context = this;
    private FolderListAdapter folderAdapter = null;
    private AlbumGridAdapter imageAdapter = null;

    /**
     * Every usable MediaStore image, newest first, rebuilt by each FolderDrawTask run. Folder
     * entries and grid lists are filtered from it.
     */
    private ArrayList<ImageInfo> imageInfoList = null;
    /**
     * Backs the visible grid. For the aggregate folder it is the same list object as
     * imageInfoList, so checked flags set through it also mark the master list.
     */
    private ArrayList<ImageInfo> currentImageList = null;
    /**
     * Picks in the order they were made; that order becomes their 1-based numbers. Entries
     * restored from the intent are separate objects, which is why matching elsewhere is done by
     * image id rather than by reference.
     */
    private ArrayList<ImageInfo> selectedImageList =null;


    /**
     * Position in the folder ListView equals index here. When any image exists, index 0 is the
     * aggregate "전체" entry.
     */
    private JSONArray folderJsonArray =null;
    private ListView folderListView = null;
    private GridView folderGridView = null;
    private LinearLayout imageLayout = null;
    private LinearLayout imageContainer = null;
    private TextView imgCountText = null;

    private ProgressWheel loadingBar = null;
    private LinearLayout noDataSection = null;

    /**
     * Cached size of imageInfoList, used as the loop bound. It stays 0 until the first task fills
     * the list, so loops over the master list do nothing before then.
     */
    private int imageCount = 0;
    /**
     * False until the first onResume. This lets onInitListeners do the first load and onResume
     * handle only the later reloads.
     */
    private boolean resumed = false;

    /**
     * Most recently started loader, kept so back and pause handling can cancel it while it is
     * unfinished.
     */
    private FolderDrawTask folderDrawTask = null;





    /*
    폴더와 이미지 쿼리를 날리고 데이터를 화면에 뿌려준다.
     */
    private void loadFolders(){
        
        // queryImages reads selectedImageList.size(), so a null list (no extra passed) must be
        // replaced before the task starts. An existing non-empty list redraws the strip instead.
        if(selectedImageList == null) selectedImageList = new ArrayList<ImageInfo>();
        else if (selectedImageList.size() > 0) showSelectedImages(selectedImageList);
        else imageLayout.setVisibility(View.GONE);

        // An AsyncTask instance can run only once, so each load creates a new one.
        folderDrawTask = new FolderDrawTask();
        folderDrawTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "이미지 정보 얻어오고 폴더 리스트를 그린다.");

        // Returns to the folder list if a grid was open, so the reloaded folders are what the user
        // sees.
        if(folderGridView.getVisibility() == View.VISIBLE){
            folderListView.setVisibility(View.VISIBLE);
            folderGridView.setVisibility(View.GONE);
            if(folderGridView.getChildCount() > 0) folderGridView.removeAllViewsInLayout();
        }
    }


    /**
     * Rebuilds the picked-thumbnail strip from scratch each call. The label shows count over
     * limit; for example, two picks with a limit of 5 read as 2/5.
     */
    private void showSelectedImages(ArrayList<ImageInfo> tempChecked){

        final int checkedImgCount = tempChecked.size();

        if(imageContainer.getChildCount() > 0) imageContainer.removeAllViews();

        if(checkedImgCount > 0) {
            // The attach button is shown only while at least one image is picked.
            topRightText.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.VISIBLE);
        } else {
            topRightText.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
        }
        imgCountText.setText(DeviceUtils.fromHtml("사진<font color='#f05a89'> "+checkedImgCount+
                "</font>/" + maxCount));

        for(int i = 0; i < checkedImgCount; i++) {
            final String imgPath = tempChecked.get(i).getImagePath();
            String imgID = tempChecked.get(i).getImageId();
            DrawableTypeRequest thumbRequest;

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout viewGroup = (RelativeLayout) inflater.inflate(R.layout.row_container_item,null);
            imageContainer.addView(viewGroup);
            MyImageView setImg = viewGroup.findViewById(R.id.setImg);
            ImageButton setImgBtn = viewGroup.findViewById(R.id.setImgBtnX);

            // An id starting with WEB_IMG_ and a path starting with /upload mark a server image.
            // Its thumbnail URL is the file server base plus the path, resized to width 100.
            if(imgPath.startsWith("/upload") && imgID.startsWith("WEB_IMG_")){
//              경로가 /upload real path를 가지고 있고 이미지 key값이 WEB_IMG_ 시작한다. 즉 웹이미지를 뜻함.
                String convertUrl = ApiConstants.fileServerUrl + imgPath;
                convertUrl = ImageUtils.convertImageUrlWithWidth(convertUrl, 100);
                thumbRequest = requestManager.load(convertUrl);
            } else {
                // A local path that no longer exists on disk falls back to the same server URL
                // form.
                File file = new File(imgPath);
                if(file.exists()){
                    thumbRequest = requestManager.load(file);
                } else {
                    String convertUrl = ApiConstants.fileServerUrl + imgPath;
                    convertUrl = ImageUtils.convertImageUrlWithWidth(convertUrl, 100);
                    thumbRequest = requestManager.load(convertUrl);
                }
            }
            // Loads as a center-cropped bitmap. A 10% size thumbnail is shown first, and the
            // placeholder shows until loading finishes.
            BitmapTypeRequest options = thumbRequest.asBitmap();
            options.centerCrop();
            options.thumbnail(0.1f);
            options.placeholder(R.drawable.img_noimg);
            options.into(setImg);
            // The image id is stored on the remove button so the shared click logic knows which
            // pick to drop.
            setImgBtn.setTag(tempChecked.get(i).getImageId());
            setImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the checked flag on the matching master-list entry, then removes the
                    // pick by id. Finally it redraws the strip and renumbers, so removing the 2nd
                    // of three picks makes the 3rd become number 2.
                    String imgId = (String)v.getTag();
                    int imgSelector = -1;
                    for(int i = 0; i < imageCount; i ++){
                        if(imageInfoList.get(i).getImageId().equals(imgId)){
                            imgSelector = i;
                            break;
                        }
                    }
                    if(imgSelector > -1) imageInfoList.get(imgSelector).setImgChecked(false);

                    imgSelector = -1;
                    for(int i = 0; i < selectedImageList.size(); i ++){
                        if(selectedImageList.get(i).getImageId().equals(imgId)){
                            imgSelector = i;
                            break;
                        }
                    }
                    if(imgSelector > -1) selectedImageList.remove(imgSelector);
                    showSelectedImages(selectedImageList);
                    updateSelectedOrder();
                }
            });
        }
    }


    /**
     * 갤러리를 검색하여 폴더를 찾는다.
     */
    private synchronized JSONArray buildFolderJson() {
        // Returns an empty array when imageCount is 0, and the loader then shows the no-data
        // section.
        JSONArray array = new JSONArray();
        ArrayList<String> folders = new ArrayList<String>();
        if (imageCount > 0) {
            //모두 찾아보기용.

                JSONObject object = null;
                try {
                    object = new JSONObject();
                    object.put("folderName", "전체");
                    object.put("folderPath", "전체");
                    object.put("folderCnt", imageCount);
                    object.put("firstImgPath", imageInfoList.get(0).getImagePath());
                    object.put("firstImgID", imageInfoList.get(0).getImageId());
                    // Putting at index 0 keeps the aggregate entry first. Its cover is the newest
                    // image overall, because the list is sorted by date added, descending.
                    array.put(0, object);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            for (int i = 0; i < imageCount; i++) {
                ImageInfo item = imageInfoList.get(i);
                String folderName = item.getFolderName();
                String folderPath = item.getFolderPath();
                // Only the first image seen for each folder path creates an entry. Because of the
                // sort, the newest image in each folder becomes its cover, and folders appear in
                // order of their newest image.
                if (!folders.contains(folderPath)) {

                    folders.add(folderPath);

                    // The count comes from the directory listing, not from MediaStore, so it can
                    // differ from the grid. It counts non-empty files whose lowercased name
                    // contains .jpg, .jpeg, .png or .gif anywhere; for example, "a.jpg.bak"
                    // counts. A folder with three such files but two indexed images shows 3 here
                    // and two cells in its grid.
                    File dir = new File(item.getFolderPath());
                    File[] childrenSub = dir.listFiles();
                    int subCount = 0;
                    // 목록을 읽을 수 없는 폴더는 0개로 센다.
                    if (childrenSub != null) {
                        for (File fileSub : childrenSub) {

                            if (!fileSub.isDirectory()) {

                                if (fileSub.length() > 0 && (fileSub.getName().toLowerCase().contains(".jpg")
                                        || fileSub.getName().toLowerCase().contains(".jpeg")
                                        || fileSub.getName().toLowerCase().contains(".png")
                                        || fileSub.getName().toLowerCase().contains(".gif"))) {
                                    subCount++;
                                }
                            }
                        }
                    }

                    String firstImgPath = item.getImagePath();
                    String firstImgId = item.getImageId();
                    try {
                        object = new JSONObject();
                        object.put("folderName", folderName);
                        object.put("folderPath", folderPath);
                        object.put("folderCnt", subCount);
                        object.put("firstImgPath", firstImgPath);
                        object.put("firstImgID", firstImgId);
                        array.put(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return array;
    }



    /**
     * 이미지 정보 querying
     */
    private synchronized ArrayList<ImageInfo> queryImages() throws Exception {

        // Builds a fresh list of usable images, newest first, and marks the ones already picked.
        ArrayList<ImageInfo> imageInfoList = new ArrayList<ImageInfo>();
        Uri MEDIA_EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE };
        String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " desc";

        // ContentResolver.query can return null. The next line would then throw, and
        // FolderDrawTask's catch would report the load failure.
        final Cursor cursor = getContentResolver().query(MEDIA_EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);

        int columnCount = cursor.getColumnCount();
        int idColumn = cursor.getColumnIndexOrThrow(projection[0]);
        int pathColumn = cursor.getColumnIndexOrThrow(projection[1]);
        int nameColumn = cursor.getColumnIndexOrThrow(projection[2]);
        int sizeColumn = cursor.getColumnIndexOrThrow(projection[3]);

        while(cursor.moveToNext()){
            String imageID = cursor.getString(idColumn);
            String dataPath = cursor.getString(pathColumn);
            String imageName = cursor.getString(nameColumn);
            String imageSize = cursor.getString(sizeColumn);

            // A non-numeric id throws NumberFormatException out of this method, which the task's
            // catch handles.
            long seq = Long.parseLong(imageID);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,seq);

            if(!StringDateUtils.isEmpty(imageName) && !TextUtils.isEmpty(dataPath)) {
                // The folder path is everything before the separator that precedes the first
                // occurrence of the display name. For example,
                // "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" with name "IMG_1.jpg" gives index
                // 32, so the path is "/storage/emulated/0/DCIM/Camera" and the folder name is
                // "Camera". Rows whose name is not found (-1) or sits at index 0 or 1 are skipped.
                int startDirectoryPosition = dataPath.indexOf(imageName);

                if(startDirectoryPosition > 1) {
                    startDirectoryPosition = startDirectoryPosition -1;
                    String folderPath = dataPath.substring(0, startDirectoryPosition);
                    String[] strBuildPath = folderPath.split("/");
                    String folderName = strBuildPath[strBuildPath.length - 1];

                    if (!TextUtils.isEmpty(dataPath) && !StringDateUtils.isEmpty(imageSize)) {
                        // Rows whose size is empty or parses to 0 are dropped.
                        long size = Long.parseLong(imageSize);
                        if (size > 0) {
                            ImageInfo imgInfo = new ImageInfo();
                            imgInfo.setImageId(imageID);
                            imgInfo.setFolderPath(folderPath);
                            imgInfo.setFolderName(folderName);
                            imgInfo.setImageName(imageName);
                            imgInfo.setImagePath(dataPath);
                            imgInfo.setImageUri(String.valueOf(uri));
                            imgInfo.setImageSize(imageSize);

                            // Restores picks across reloads by id, copying each pick's number onto
                            // the fresh entry.
                            int selectedImageListSize = selectedImageList.size();
                            if(selectedImageListSize > 0) {
                                for(int i = 0; i < selectedImageListSize; i++){
                                    String tempChackedImgId = selectedImageList.get(i).getImageId();
                                    int tempChackedImgNumber = selectedImageList.get(i).getImgNumber();
                                    if(imageID.equals(tempChackedImgId)){
                                        imgInfo.setImgChecked(true);
                                        imgInfo.setImgNumber(tempChackedImgNumber);
                                    }
                                }
                            }
                            imageInfoList.add(imgInfo);
                        }
                    }
                }
            }
        }
        return imageInfoList;
    }

    /**
     * Renumbers picks as 1..n in list order and pushes them to the grid adapter. Nothing happens
     * before a folder grid has been opened, because imageAdapter is still null.
     */
    private void updateSelectedOrder(){
        if(selectedImageList != null && imageAdapter != null) {
            for(int i = 0; i < selectedImageList.size(); i++){
                selectedImageList.get(i).setImgNumber(i+1);
            }
            imageAdapter.setCheckedItems(selectedImageList);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the grid for one folder entry, and attaches the tap handler that adds or removes
     * picks.
     */
    private void showFolderImages(String folderPath){
        
        ArrayList<ImageInfo> filterdArray = new ArrayList<ImageInfo>();
        
        for(int i = 0; i < imageCount; i++){

            String img = imageInfoList.get(i).getFolderPath();
            // A path containing "전체" (the aggregate entry) uses the whole master list by
            // reference. Any other path keeps only images whose folder path matches exactly.
            if(folderPath.contains("전체")) {
                filterdArray = imageInfoList;
                break;
            }

            // 폴더 패스가 같다면 메모리에 있는 이미지 정보를 필터링한다.
            if(folderPath.equals(img)) {
                filterdArray.add(imageInfoList.get(i));
            }
        }
        currentImageList = filterdArray;
        // A new adapter is created on each open, so its checked numbers must be pushed again by
        // updateSelectedOrder below.
        imageAdapter = new AlbumGridAdapter(currentImageList, columnWidth, requestManager,getApplicationContext());
        folderGridView.setAdapter(imageAdapter);
        folderGridView.setVisibility(View.VISIBLE);
        if(selectedImageList.size() > 0) imageLayout.setVisibility(View.VISIBLE);
        else imageLayout.setVisibility(View.GONE);
        updateSelectedOrder();
        folderGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A checked cell is removed from the picks by id and unflagged. An unchecked cell
                // is added as the same object only while picks are below maxCount; otherwise the
                // keyboard is toggled and the limit alert shown.
                ImageInfo item = currentImageList.get(position);
                String imgPath = item.getImagePath();
                String imgId = item.getImageId();
                boolean isChkecd = item.isImgChecked();
                FrameLayout checkImg = view.findViewById(R.id.checkImg);
                int selectedImageListSize = selectedImageList.size();
                if(isChkecd) {
                    checkImg.setVisibility(View.GONE);
                    // selectedImageList 배열에서 삭제
                    for(int j = 0; j < selectedImageListSize; j ++){
                        if(imgId.equals(selectedImageList.get(j).getImageId())){
                            selectedImageList.remove(j);
                            break;
                        }
                    }
                    currentImageList.get(position).setImgChecked(false);

                } else {
                    checkImg.setVisibility(View.VISIBLE);
                   // selectedImageList 배열에 추가
                    if(selectedImageList.size() < maxCount) {
                        currentImageList.get(position).setImgChecked(true);
                        selectedImageList.add(item);
                    } else {
                        AlertUtil alert = new AlertUtil();
                        MiscUtils.toggleKeyboard(getCurrentFocus(), true);
                       alert.showConfirm(AtvAlbumFolderGrid.this,"파일 첨부는 " + maxCount +"개까지 선택 가능합니다");
                    }
                }
                // The strip and the numbering are refreshed after every tap, including a refused
                // one.
                showSelectedImages(selectedImageList);
                updateSelectedOrder();

            }
        });
        Logger.logDebug("선택된 폴더 = " + folderPath);
        Logger.logDebug("그리드뷰 데이터 = " + filterdArray);
    }



    @Override
    protected void onInitViews() {
        // Inflates the screen layout into the base activity's center area.
        addCenterView(R.layout.atv_folder_img_list);
    }


    @Override
    protected void onLoadData() {
    // Hides the folder list and the strip, then opens the grid for the tapped entry. The list
    // position indexes folderJsonArray directly.
    folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             folderListView.setVisibility(View.GONE);
             imageLayout.setVisibility(View.GONE);

            JSONObject item = JsonUtil.getObjectAt(folderJsonArray, position);

            String folderPath = JsonUtil.getString(item, "folderPath");

            showFolderImages(folderPath);

        }
    });

    // Returns the picks under UPLOAD_IMAGE_LIST, the same key shouldLoadData reads. A caller can
    // therefore pass the result back in to restore the selection.
    topRightText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logDebug("최종 업로드 이미지 정보 : " + String.valueOf(selectedImageList));
            Intent intent = new Intent();
            intent.putExtra("UPLOAD_IMAGE_LIST", selectedImageList);
            setResult(RESULT_OK, intent);
            finish();
        }
    });
    }

    @Override
    protected void onInitContent() {
        // The loader, the strip and the back handling use these views, so they must be bound
        // before loadFolders runs.
        folderListView = findViewById(R.id.folderList);
        folderGridView = findViewById(R.id.folderGrid);
        imageLayout = findViewById(R.id.imageLayout);
        imageContainer = findViewById(R.id.imageContainer);
        imgCountText = findViewById(R.id.imgCntTxt);
        loadingBar = findViewById(R.id.loadingBar);
        noDataSection = findViewById(R.id.nodataSection);
    }


    /**
     * Loads images and folders off the UI thread, then shows the folder list. The cancelled flag
     * is its own flag, separate from AsyncTask's, and is checked only at the start of
     * doInBackground and in onPostExecute.
     */
    class FolderDrawTask extends AsyncTask<String, Void, Void> {
        private boolean cancelled = false;

        private void cancelTask(boolean cancel, String sType) {
            this.cancelled = cancel;
            Logger.logError("AtvAlubmFolderGrid : FolderDrawTask  cancelTask = 호출(" + sType + ") " + cancel);
        }

        /**
         * Created with the task, which loadFolders builds on the UI thread, so the message is
         * handled there. It shows a toast and closes the screen.
         */
        private Handler errorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AlertUtil.showLongToast(context,"이미지를 불러올 수 없습니다.\n관리자에게 문의 바랍니다.");
                finish();
            }
        };



        @Override
        protected Void doInBackground(String... params) {
            // 백그라운드 스레드에서 실행 될 메소드 입니다.
            if (cancelled) {
                Logger.logError("FolderDrawTask :  doInBackground cancel : ");
            } else {

                try {
                    // On failure the list becomes empty, so the following steps build an empty
                    // folder array and the error message closes the screen.
                    imageInfoList = queryImages();
                } catch (Exception e) {
                    imageInfoList = new ArrayList<ImageInfo>();
                    Message msg = errorHandler.obtainMessage();
                    errorHandler.sendMessage(msg);
                    e.printStackTrace();
                }

                if (imageInfoList != null) {

                    imageCount = imageInfoList.size();
                    // imageCount must be set before buildFolderJson, which uses it as its loop
                    // bound.
                    folderJsonArray = buildFolderJson();

                    Logger.logDebug("mImageInfoList = " + String.valueOf(imageInfoList));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // 백그라운드 스래드의 작업을 마친 후 UI 스레드에서 호출되는 메소드 입니다.
            if (cancelled) {
                Logger.logError("FolderDrawTask :  onPostExecute cancel : ");
            } else {

                // Binds the folder adapter after a 1000 ms delay, then hides the spinner. An empty
                // folder array shows the no-data section instead of the list.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        folderAdapter = new FolderListAdapter(folderJsonArray, requestManager,getApplicationContext());
                        folderListView.setAdapter(folderAdapter);

                        loadingBar.setVisibility(View.GONE);
                        if(folderJsonArray.length() > 0) {
                            folderListView.setVisibility(View.VISIBLE);
                            noDataSection.setVisibility(View.GONE);
                        } else {
                            folderListView.setVisibility(View.GONE);
                            noDataSection.setVisibility(View.VISIBLE);
                        }
                    }
                }, 1000);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // 작업이 시작되기 전 호출 되는 메소드 입니다.
            loadingBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    @Override
    protected boolean shouldLoadData() {

        Logger.logIntent(getIntent());
        // Reads the previous picks, which may be null, and the pick limit, which defaults to 0
        // when the extra is absent.
        selectedImageList = (ArrayList<ImageInfo>) getIntent().getSerializableExtra("UPLOAD_IMAGE_LIST");
        maxCount = getIntent().getIntExtra("MAX_COUNT",0);
        return super.shouldLoadData();
    }


    @Override
    public void onBackPressed() {

        // While a grid is open, back returns to the folder list instead of leaving. Otherwise any
        // loader in a status other than FINISHED is cancelled before the screen exits.
        if(folderGridView.getVisibility() == View.VISIBLE){
            folderListView.setVisibility(View.VISIBLE);
            folderGridView.setVisibility(View.GONE);
            if(folderGridView.getChildCount() > 0) folderGridView.removeAllViewsInLayout();
        } else {
            if(folderDrawTask != null) {
                if(folderDrawTask.getStatus() == AsyncTask.Status.RUNNING
                        || !(folderDrawTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    folderDrawTask.cancel(true);
                    folderDrawTask.cancelTask(true,"mFolderDrawTask");
                }
            }
            super.onBackPressed();
        }
    }


    @Override
    protected void onPause() {
        // An open grid is reset to the folder list, so the reload in onResume lands on the folder
        // view.
        if(folderGridView.getVisibility() == View.VISIBLE){
            folderListView.setVisibility(View.VISIBLE);
            folderGridView.setVisibility(View.GONE);
            if(folderGridView.getChildCount() > 0) folderGridView.removeAllViewsInLayout();
        } else {
            if(folderDrawTask != null) {
                if(folderDrawTask.getStatus() == AsyncTask.Status.RUNNING
                        || !(folderDrawTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    folderDrawTask.cancel(true);
                    folderDrawTask.cancelTask(true,"mFolderDrawTask");
                }
            }
            super.onBackPressed();
        }
        super.onPause();
    }

    /**
     * 첫 resume 이후에는 다시 쿼리를 날려서 다시 그려준다.
     */
    @Override
    protected void onResume() {

        // The first resume only sets the flag. Each later one reloads the gallery and keeps the
        // current picks, so images added while the screen was away appear.
        if(resumed) {
            loadFolders();
        }
        resumed = true;
        super.onResume();
    }



    @Override
    protected void onInitListeners() {
        setTitleText("사진선택");
        setupBackButton();
        saveScreenSize();

        // The attach button starts hidden and appears once something is picked.
        topRightText.setVisibility(View.GONE);
        topRightText.setText("첨부");

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Screen width minus 28dp, split into four columns; see the columnWidth field for a worked
        // value.
        columnWidth = (int) ((screenSize[0]-ImageUtils.dpToPx(this,28)) / 4d);
        MiscUtils.toggleKeyboard(getCurrentFocus(), true);


        // Glide's manager is tied to this activity's lifecycle. It must exist before loadFolders,
        // because both the thumbnails and the adapters use it.
        requestManager = Glide.with(this);
        // Only the first load happens here; onResume handles the later ones.
        if (!resumed) loadFolders();
    }

}
