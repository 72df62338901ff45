/*
 * Opens a stored file in another app: openFile builds a view intent for the directory and name,
 * picks a content or file URI depending on the platform level, and asks getMimeType for a type
 * based on the name's extension. getMimeType uses getFileExtension and falls back to the
 * platform's extension map when its own table has no match. If no installed activity resolves the
 * intent, a toast is shown instead of starting one.
 */
package com.dranonia.tongpro.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class FileOpener {

    // 확장자로 MIME 타입을 정하고, 모르는 확장자는 MimeTypeMap 에서 찾는다
    public static String getMimeType(String strName) {
        try {
            String type = "";
            String extension = getFileExtension(strName);
            // Matching ignores case, so "Report.PDF" gives extension "PDF" and type
            // application/pdf; old and new Office extensions share one type name each.
            if (extension.equalsIgnoreCase("mp3")) {
                type = "audio/*";
            } else if (extension.equalsIgnoreCase("mp4")) {
                type = "video/*";
            } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")
                    || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png")
                    || extension.equalsIgnoreCase("bmp")) {
                type = "image/*";
            } else if (extension.equalsIgnoreCase("txt")) {
                type = "text/*";
            } else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
                type = "application/msword";
            } else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
                type = "application/vnd.ms-excel";
            } else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
                type = "application/vnd.ms-powerpoint";
            } else if (extension.equalsIgnoreCase("pdf")) {
                type = "application/pdf";
            } else if (extension.equalsIgnoreCase("hwp")) {
                type = "application/haansofthwp";
            }

            // Extensions outside the table go to MimeTypeMap, which gives null for unknown ones,
            // and that null is returned as the type.
            if (StringDateUtils.isEmpty(type)) {
                MimeTypeMap myMine = MimeTypeMap.getSingleton();
                type = myMine.getMimeTypeFromExtension(extension);
            }
            String FILE_MIME_TYPE = type;
            Logger.logLongDebug("FileLinkHelper", "FILE_MIME_TYPE = " + FILE_MIME_TYPE);
            String FILE_NAME = strName;
            Logger.logLongDebug("FileLinkHelper", "FILE_NAME = " + FILE_NAME);

            return FILE_MIME_TYPE;
        } catch (Exception e) {
            e.printStackTrace();
            return "image/*";
        }
    }

    /**
     * Takes the text after the last dot; with no dot lastIndexOf is -1, so the whole name comes
     * back, and a null name ends in the caught exception and "unknown".
     */
    public static String getFileExtension(String strName) {
        String extension = "unknown";
        try {
            extension = strName.substring(strName.lastIndexOf(".") + 1, strName.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extension;
    }

    /**
     * 파일 url 으로부터 파일명만 순수 추출
     */
    public static String getFileNameWithoutExtension(String fileUrl) {
        // Works on the last path segment, so "a/b/memo.pdf" gives "memo"; a segment without a dot
        // makes substring throw.
        String lastPathSegment = Uri.parse(fileUrl).getLastPathSegment();
        return lastPathSegment.substring(0, lastPathSegment.lastIndexOf("."));
    }

    /**
     * 해당 디렉토리에 있는 파일을 불러올 수 있게 하는 메서드
     *
     * @param context       : 현재 화면을 정의하는 Context
     * @param directoryPath : 파일이 저장되어 있는 디렉토리명(경로 포함)
     * @param fileName      : 파일명
     */
    public static void openFile(Context context, String directoryPath, String fileName) {
        // 파일 오픈
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        File file = new File(directoryPath, fileName);
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        String mimeType = getMimeType(fileName);
        intent.setDataAndType(uri, mimeType);
        // Resolving first avoids the ActivityNotFoundException that startActivity raises when no
        // app handles this URI and type.
        List<ResolveInfo> resolve = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);
        if (resolve.size() == 0) {
            Toast.makeText(context, fileName + "을 확인할 수 있는 앱이 설치되지 않았습니다.", Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(intent);
        }
    }
}
