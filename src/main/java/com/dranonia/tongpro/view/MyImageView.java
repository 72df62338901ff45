/*
 * An image view that loads pictures with Glide from a URL, a resource id, a Uri or a File, plus a
 * helper that turns server image paths into full thumbnail URLs. Each load method decodes as a
 * bitmap, shows img_noimg until the image arrives, and binds the request to this view; the fadein
 * flag only adds a thumbnail pass. The setImageURL overloads call them with fadein false.
 * setImageFaceURL_circle crops the loaded image to a circle and sets no placeholder.
 */
package com.dranonia.tongpro.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.Logger;

import java.io.File;

public class MyImageView extends AppCompatImageView {
    public MyImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Only the first matching marker is rewritten, and "/app320/" is tested before "/app100/". A
     * null imageUrl throws NullPointerException at trim. Example: " x/app100/a.jpg " becomes
     * "x/app/a.jpg?cmd=thumb&w=100", and then fileServerUrl is put in front because it is not
     * already contained.
     */
    public static String convertImageUrl(String imageUrl) {
        Logger.logDebug("convertImgUrl[원본] : " + imageUrl);

        String returnUrl = imageUrl.trim();
        if(returnUrl.contains("/app320/")){
            // replaceAll takes a regex, but this pattern has no special characters, so every
            // occurrence is replaced literally.
            returnUrl = returnUrl.replaceAll("/app320/", "/app/");
            returnUrl = returnUrl + "?cmd=thumb&w=320";
        }else if(returnUrl.contains("/app100/")){
            returnUrl = returnUrl.replaceAll("/app100/", "/app/");
            returnUrl = returnUrl + "?cmd=thumb&w=100";
        }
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
        DrawableRequestBuilder circleRequest = Glide
                .with(getContext())
                .load(url);

        circleRequest.bitmapTransform(new CropCircleTransformation(getContext()));
        circleRequest.into(this);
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


    public void loadResourceImage(final int resId, final boolean fadein) {
        BitmapTypeRequest bitmapRequest =
                Glide.with(getContext())
                        .load(resId)
                        .asBitmap();

        // thumbnail(0.1f) also requests a copy at a tenth of full size, shown until the full image
        // is ready.
        if(fadein)
            bitmapRequest.thumbnail(0.1f);

        bitmapRequest.placeholder(R.drawable.img_noimg);
        // into cancels any earlier request bound to this view, so a newer call replaces a pending
        // load.
        bitmapRequest.into(this);
    }

    public void loadUriImage(final Uri uri, final boolean fadein) {
        BitmapTypeRequest bitmapRequest =
                Glide.with(getContext())
                        .load(uri)
                        .asBitmap();

        if(fadein)
            bitmapRequest.thumbnail(0.1f);

        bitmapRequest.placeholder(R.drawable.img_noimg);
        bitmapRequest.into(this);
    }

    public void loadFileImage(final File file, final boolean fadein) {
        BitmapTypeRequest bitmapRequest =
                Glide.with(getContext())
                        .load(file)
                        .asBitmap();

         if(fadein)
             bitmapRequest.thumbnail(0.1f);

        bitmapRequest.placeholder(R.drawable.img_noimg);
        bitmapRequest.into(this);
    }

    public void loadUrlImage(final String url, final boolean fadein) {
        BitmapTypeRequest bitmapRequest =
                Glide.with(getContext())
                        .load(url)
                        .asBitmap();

        if(fadein)
            bitmapRequest.thumbnail(0.1f);

        bitmapRequest.placeholder(R.drawable.img_noimg);
        bitmapRequest.into(this);
    }


}
