package com.dranonia.tongpro.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.n;

import c.a.a.c_2;
import c.a.a.g_2;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.Logger;

import java.io.File;

public class MyImageView extends n {
    public MyImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Rewrites "/app320/" or "/app100/" paths to "/app/" and adds a thumbnail query of width 320
     * or 100. Example: "x/app320/a.jpg" becomes "x/app/a.jpg?cmd=thumb&w=320".
     */
    public static String convertImageUrl(String imageUrl) {
        Logger.logDebug("convertImgUrl[원본] : " + imageUrl);

        // trim() means a null imageUrl throws here.
        String returnUrl = imageUrl.trim();
        if(returnUrl.contains("/app320/")){
            returnUrl = returnUrl.replaceAll("/app320/", "/app/");
            returnUrl = returnUrl + "?cmd=thumb&w=320";
        }else if(returnUrl.contains("/app100/")){
            returnUrl = returnUrl.replaceAll("/app100/", "/app/");
            returnUrl = returnUrl + "?cmd=thumb&w=100";
        }
        // The server prefix is added only when it is not already contained anywhere in the string.
        if (!returnUrl.contains(ApiConstants.fileServerUrl)) {
            returnUrl = ApiConstants.fileServerUrl + returnUrl;
        }

        Logger.logDebug("convertImgUrl[가공 완료] : " + returnUrl);

        return returnUrl;
    }

    /**
     * 이미지 받아와서 세팅
     * @param url
     */
    public void setImageURL(final String url) {
        loadUrlImage(url, false);
    }

    public void setImageFaceURL_circle(final String url) {
        c_2 urlThumbUrl = g_2
                .t(getContext())
                .z(url);

        urlThumbUrl.I(new e.a.a.a.a_2(getContext()));
        urlThumbUrl.w(this);
    }

    public void setImageURL(final int resId){
        loadResourceImage(resId, false);
    }

    public void setImageURL(final Uri uri){
        loadUriImage(uri, false);
    }

    public void setImageURL(final File file){
        loadFileImage(file, false);
    }


    /**
     * All loaders fall back to img_noimg. A fade is applied only when fadein is set.
     */
    public void loadResourceImage(final int resId, final boolean fadein) {
        c.a.a.a_2 reformatTypeThumbUrl =
                g_2.t(getContext())
                        .y(resId)
                        .Y();

        if(fadein)
            reformatTypeThumbUrl.S(0.1f);

        reformatTypeThumbUrl.M(R.drawable.img_noimg);
        reformatTypeThumbUrl.w(this);
    }

    public void loadUriImage(final Uri uri, final boolean fadein) {
        c.a.a.a_2 reformatTypeThumbUrl =
                g_2.t(getContext())
                        .w(uri)
                        .Y();

        if(fadein)
            reformatTypeThumbUrl.S(0.1f);

        reformatTypeThumbUrl.M(R.drawable.img_noimg);
        reformatTypeThumbUrl.w(this);
    }

    public void loadFileImage(final File file, final boolean fadein) {
        c.a.a.a_2 reformatTypeThumbUrl =
                g_2.t(getContext())
                        .x(file)
                        .Y();

         if(fadein)
             reformatTypeThumbUrl.S(0.1f);

        reformatTypeThumbUrl.M(R.drawable.img_noimg);
        reformatTypeThumbUrl.w(this);
    }

    public void loadUrlImage(final String url, final boolean fadein) {
        c.a.a.a_2 reformatTypeThumbUrl =
                g_2.t(getContext())
                        .z(url)
                        .Y();

        if(fadein)
            reformatTypeThumbUrl.S(0.1f);

        reformatTypeThumbUrl.M(R.drawable.img_noimg);
        reformatTypeThumbUrl.w(this);
    }


}
