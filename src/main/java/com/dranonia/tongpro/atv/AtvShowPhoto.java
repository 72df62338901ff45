/*
 * Shows a swipeable pager of images whose paths arrive in the launching intent, titled with the
 * position as "n/total". The BaseActivity hooks split the setup: shouldLoadData reads the extras,
 * onInitContent finds the views, onInitListeners builds the adapter and the media scanner, and
 * onLoadData wires the page listener and the save button. Saving fetches the current page's URL as
 * a bitmap through Glide and writes it as a JPEG into a subfolder of the public Pictures
 * directory. It then notifies the media system: the scanner's connect callback scans
 * savedImagePath and disconnects when the scan completes.
 */
package com.dranonia.tongpro.atv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.adapter.ImagePagerAdapter;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.StringDateUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;

public class AtvShowPhoto extends BaseActivity {
    private ViewPager viewPager = null;
    private ImagePagerAdapter photoAdapter = null;
    private ProgressWheel loadingWheel = null;

    private ArrayList<String> imagePaths = null;
    private int startPosition = 0;
    private int imageCount = 0;
    /**
     * Tracks the selected page. The save button reads it to choose which URL to download.
     */
    private int currentPosition = 0;

    private RequestManager glideManager;
    /**
     * Written just before the scanner connects and read in onMediaScannerConnected, so a scan
     * always targets the most recently saved file.
     */
    String savedImagePath = "";
    MediaScannerConnection mediaScanner;

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_show_photo);
    }

    /**
     * Returns false with a toast only when the list extra is absent. An empty list still returns
     * true.
     */
    @Override
    protected boolean shouldLoadData() {
        imagePaths = getIntent().getStringArrayListExtra("BUNDLE_KEY_IMAGE_LIST");
        startPosition = getIntent().getIntExtra("BUNDLE_KEY_POSITION", 0);

        Logger.logIntent(getIntent());

        if (imagePaths != null) {
            return true;
        }

        AlertUtil.showShortToast(this, "이미지가 없습니다.");
        return false;
    }

    @Override
    protected void onInitContent() {
        viewPager = findViewById(R.id.viewPager);

        loadingWheel = findViewById(R.id.loadingProgress);
    }

    @Override
    protected void onLoadData() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                setTitleText((currentPosition + 1) + "/" + imageCount);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        topRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logInfo("viewpager curntIndex = " + currentPosition);
                Logger.logInfo("viewpager curntIndex = " + imagePaths.get(currentPosition));
                Logger.logInfo("viewpager curntIndex = " + photoAdapter.getUrl(currentPosition));

                loadingWheel.setVisibility(View.VISIBLE);
                // The name embeds the current millisecond count, giving a form like
                // TONG_<millis>.jpg, so consecutive saves get distinct names.
                final String fileName = "TONG_" + System.currentTimeMillis() + ".jpg";
                final String url = photoAdapter.getUrl(currentPosition);

                if (!StringDateUtils.isEmpty(url)) {
                    // Glide loads the bitmap asynchronously, and one of the two callbacks below
                    // runs later. Both of them hide the wheel shown above.
                    Glide.with(getActivityContext()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            loadingWheel.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            loadingWheel.setVisibility(View.GONE);
                            if (resource != null) {
                                File externalDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/통통통/");

                                File saveFile = new File(externalDir, fileName);
                                externalDir.mkdirs();
                                // The JPEG is written only when no file of that name exists yet.
                                // The success toast below is shown in either case.
                                if (!saveFile.isFile()) {
                                    savedImagePath = saveFile.getPath();
                                    ImageUtils.saveBitmapAsJpeg(resource, savedImagePath);

                                    Intent intent = null;
                                    // Below KitKat, this broadcasts MEDIA_MOUNTED for the whole
                                    // external storage. From KitKat on, it sends a scan-file
                                    // broadcast pointing at the storage root.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                        intent = new Intent(
                                                "android.intent.action.MEDIA_MOUNTED",
                                                Uri.parse("file://" + Environment
                                                        .getExternalStorageDirectory()));
                                        sendBroadcast(intent);
                                    } else {
                                        intent = new Intent(
                                                "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                                Uri.parse("file://" + Environment
                                                        .getExternalStorageDirectory()));
                                        sendBroadcast(intent);
                                    }

                                    // Connecting starts the scan through onMediaScannerConnected.
                                    // If the scanner is still connected from an earlier save, this
                                    // step does nothing.
                                    if (!mediaScanner.isConnected()) {
                                        mediaScanner.connect();
                                    }
                                }
                                AlertUtil.showShortToast(view.getContext(), "저장되었습니다.");
                            } else {
                                AlertUtil.showShortToast(view.getContext(), "저장에 실패하였습니다.");
                            }

                        }
                    });
                } else {
                    AlertUtil.showShortToast(getActivityContext(), "저장에 실패하였습니다.");
                }
            }
        });
    }

    @Override
    protected void onInitListeners() {
        setupBackButton();

        glideManager = Glide.with(this);
        // This relies on shouldLoadData having set imagePaths and on onInitContent having found
        // viewPager and loadingWheel.
        imageCount = imagePaths.size();
        currentPosition = startPosition;
        photoAdapter = new ImagePagerAdapter(getApplicationContext(), glideManager, imagePaths);
        viewPager.setAdapter(photoAdapter);
        // Setting the limit to the image count keeps every page instantiated, so swiping back
        // never reloads an image.
        viewPager.setOffscreenPageLimit(imageCount);
        viewPager.setCurrentItem(startPosition, true);
        // The title is set directly here, because the initial selection may not reach the page
        // listener.
        setTitleText((startPosition + 1) + "/" + imageCount);

        topRightText.setText("저장");
        topRightText.setVisibility(View.VISIBLE);

        loadingWheel.setVisibility(View.GONE);

        // Built with the base context. The save button's callback depends on this field being
        // assigned before any save happens.
        mediaScanner = new MediaScannerConnection(getBaseContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Logger.logLongInfo("MediaScanner", "MediaScannerConnection onScanCompleted path = " + path + " / uri = " + uri);
                mediaScanner.disconnect();
            }

            @Override
            public void onMediaScannerConnected() {
                Logger.logLongInfo("MediaScanner", "MediaScannerConnection onMediaScannerConnected called.");
                mediaScanner.scanFile(savedImagePath, null);
            }
        });
    }
}
