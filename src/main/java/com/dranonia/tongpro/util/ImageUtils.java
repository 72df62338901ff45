/*
 * Bitmap and image-path helpers: saving bitmaps to files or the media store, reading size and EXIF
 * rotation, resolving content URIs to paths, decoding a background image scaled to the screen, and
 * turning server image paths into full thumbnail URLs. resolveImageUri decodes a picked image and
 * hands it to saveBitmapToMediaStore for a fresh URI. saveBitmap and getExifRotation are
 * synchronized static, so they share one lock on the class and never run at the same time.
 */
package com.dranonia.tongpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.dranonia.tongpro.config.ApiConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    public static void saveBitmapAsJpeg(Bitmap bitmap, String strFilePath) {
        ImageUtils.saveBitmap(bitmap, strFilePath, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Bitmap을 파일로 저장한다.
     *
     * @param bitmap
     * @param strFilePath
     * : 전체경로+파일명
     */
    public synchronized static void saveBitmap(Bitmap bitmap, String strFilePath,
                                               Bitmap.CompressFormat compressFormat) {
        Logger.logError("SaveBitmapToFileCache (strFilePath) : " + strFilePath);

        File fileCacheItem = new File(strFilePath);
        FileOutputStream out = null;

        try {
            // createNewFile leaves an existing file in place and the stream then truncates it, so
            // the path is overwritten; on any failure the file is deleted so no partial image
            // remains.
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            bitmap.compress(compressFormat, 100, out);
        } catch (Exception e) {
            fileCacheItem.delete();
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed whether or not compression failed; out stays null if the
                // stream never opened.
                if (out != null)
                    out.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /***
     * 서버로 부터 응답받은 이미지 경로를 서버정보와 합치고, 사이즈를 줄인이미지로 반환한다.
     */
    public static String convertImageUrl(String strImgUrl) {
        Logger.logDebug("convertImgUrl[원본] : " + strImgUrl);
        String resultUrl = strImgUrl.trim();

        // The /app320/ check comes first, so a path holding both markers gets the 320 thumbnail;
        // "/upload/app320/a.jpg" becomes "/upload/app/a.jpg?cmd=thumb&w=320", and other paths keep
        // their size.
        if (strImgUrl.contains("/app320/"))
            resultUrl = resultUrl.replaceAll("/app320/", "/app/") + "?cmd=thumb&w=320";
        else if (strImgUrl.contains("/app100/"))
            resultUrl = resultUrl.replaceAll("/app100/", "/app/") + "?cmd=thumb&w=100";

        // The server base is prefixed only when it appears nowhere in the URL, so absolute URLs on
        // that server pass through unchanged.
        if (!resultUrl.contains(ApiConstants.fileServerUrl))
            resultUrl = ApiConstants.fileServerUrl + resultUrl;

        Logger.logDebug("convertImgUrl[가공 완료] : " + resultUrl);

        return resultUrl;
    }


    /***
     * 서버로 부터 응답받은 이미지 경로를 서버정보와 합치고, 사이즈를 줄인이미지로 반환한다.
     */
    public static String convertImageUrlWithWidth(String strImgUrl, int width) {
        Logger.logDebug("convertImgUrl[원본] : " + strImgUrl);
        String resultUrl = strImgUrl.trim();

        if (strImgUrl.contains("/app320/"))
            resultUrl = resultUrl.replaceAll("/app320/", "/app/") + "?cmd=thumb&w=320";
        else if (strImgUrl.contains("/app100/"))
            resultUrl = resultUrl.replaceAll("/app100/", "/app/") + "?cmd=thumb&w=100";
        else {
            // Only paths without a size marker use the width argument: width 640 turns "/a/b.jpg"
            // into "/a/b.jpg?cmd=thumb&w=640".
            resultUrl += "?cmd=thumb&w=" + width;
        }

        Logger.logDebug("convertImgUrl[가공 1단계] : " + resultUrl);

        if (!resultUrl.contains(ApiConstants.fileServerUrl))
            resultUrl = ApiConstants.fileServerUrl + resultUrl;

        Logger.logDebug("convertImgUrl[가공 완료] : " + resultUrl);

        return resultUrl;
    }

    /**
     * dp단위를 px 변환
     *
     * @param context
     *            Objcet
     * @param dp
     *            수치
     * @return 변환된 px 값
     */
    public static float dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Scales by the display density, so 16 dp on a density-2.0 screen gives 32.0 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public static int[] getImageSize(String filename) {

        int[] size = null;
        Bitmap bitmap = null;
        try {

            if (filename != null && !filename.equals("")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding reads just the header: decodeFile returns null and fills
                // outWidth and outHeight, so no pixel memory is allocated.
                options.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeFile(filename, options);

                // Non-positive bounds mean the file could not be read as an image; the result is
                // then null, as for a null or empty name, and otherwise {width, height}.
                if (options.outWidth <= 0 || options.outHeight <= 0)
                    return null;

                size = new int[2];
                size[0] = options.outWidth;
                size[1] = options.outHeight;

                return size;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null)
                bitmap.recycle();
        }

        return size;
    }

    /**
     * 갤러리에서 가져온 이미지를 MediaStore에 다시 저장하고 그 URI를 반환하는 함수
     */
    public static Uri resolveImageUri(Context context, Uri uri) {

        // Only URIs with an authority, such as content URIs, are read; any other URI returns null.
        if (uri.getAuthority() != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                // The whole image is decoded at full size before being stored again, and a stream
                // that decodes to nothing gives null.
                Bitmap bmp = BitmapFactory.decodeStream(in);
                return (bmp == null) ? null : saveBitmapToMediaStore(context, bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return null;
    }

    /**
     * 비트맵을 저장하고, URI를 반환하는 함수
     */
    public static Uri saveBitmapToMediaStore(Context context, Bitmap bitmap) {
        String path;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage returns null when the insert fails, and then so does this.
        path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return (path == null) ? null : Uri.parse(path);
    }

    /**
     * 이미지의 EXIF 회전 정보를 보고 회전 각도를 반환한다.
     */
    public synchronized static int getExifRotation(String imageFile) {
        if (imageFile == null)
            return 0;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imageFile);
        } catch (IOException e) {
            Logger.logError("Error: " + e.getMessage());
        }

        // A null path, unreadable EXIF, a missing tag or any orientation other than the three
        // rotations, such as normal or mirrored values, all give 0; ORIENTATION_ROTATE_90 gives
        // 90.
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1); // -1
            // =
            // 기본값.

            if (orientation != -1) {
                // We only recognize a subset of orientation tag values
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }

            }
        }
        return 0;
    }

    // 스트링으로 변환
    public static String getFilePathFromUri(Activity context, Uri data) {
        String[] d = { MediaStore.Images.Media.DATA };
        Cursor c = context.getContentResolver().query(data, d, null, null, null);
        // Reads the DATA column of the first row only; the cursor must hold at least one row,
        // since getString on an empty cursor throws.
        int colIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        c.moveToFirst();
        String img = c.getString(colIndex);
        return img;
    }

    public static String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};

            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            return cursor.getString(column_index);
        } finally {
            // The cursor is closed even when the query or column lookup throws, and the exception
            // still reaches the caller.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // 화면 크기에 맞춰 줄여서 디코딩한다
    public static Bitmap decodeBackgroundBitmap(Context context, String strBgScreenFileCachePath) throws FileNotFoundException {
        File fileBgBitmap = new File(strBgScreenFileCachePath);

        if (fileBgBitmap.exists()) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            int deviceWidth = dm.widthPixels;
            int deviceHeight = dm.heightPixels;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel and drops alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;
            // The first pass reads only the bounds; the larger of the width and height ratios to
            // the screen picks the sample size, so a 4320x1920 image on a 1080x1920 screen gives
            // ratios 4.0 and 1.0, sample size 4 and a 1080x480 bitmap.
            BitmapFactory.decodeFile(strBgScreenFileCachePath, options);
            float wScale = (float) options.outWidth / deviceWidth;
            float hScale = (float) options.outHeight / deviceHeight;
            float scale = wScale > hScale ? wScale : hScale;
            if (scale >= 8)
                options.inSampleSize = 8;
            else if (scale >= 6)
                options.inSampleSize = 6;
            else if (scale >= 4)
                options.inSampleSize = 4;
            else if (scale >= 2)
                options.inSampleSize = 2;
            else
                options.inSampleSize = 1;

            // Bounds mode must be switched off for the second pass to return pixels.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(strBgScreenFileCachePath, options);
        } else
            throw new FileNotFoundException("background-image file not found : " + strBgScreenFileCachePath);
    }

    public static File toFile(String imagePath) {
        // Returns null for null, blank or literal "null" paths, following isEmpty.
        return !StringDateUtils.isEmpty(imagePath) ? new File(imagePath) : null;
    }
}
