package com.dranonia.tongpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.view.ZoomMyImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager over a list of image URLs; each page inflates a zoomable image with a loading wheel and
 * records the URL it actually requested.
 */
public class ImagePagerAdapter extends PagerAdapter {

    /**
     * Held by reference; getCount reads its size each time, so a null list fails in getCount.
     */
    private ArrayList<String> urls = null;
    private Context context = null;
    private RequestManager glide;
    /**
     * Filled only as pages are instantiated, so getUrl returns null for a page that has not been
     * created yet.
     */
    private HashMap<Integer, String> urlsByPosition = null;

    public ImagePagerAdapter(Context context, RequestManager glide, ArrayList<String> urlList) {
        this.glide = glide;
        this.urls = urlList;
        this.context = context;
        this.urlsByPosition = new HashMap<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object returned by instantiateItem is the page view itself, which is why it can be
        // cast and removed here.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imgLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pager_item_detail_image, container, false);

        ZoomMyImageView imageView = imgLayout.findViewById(R.id.zoomImg);
        final ProgressWheel progressWheel = imgLayout.findViewById(R.id.loadingProgress);

        String url = this.urls.get(position);

        // A failure while setting up the request shows a toast, but the page is still added so the
        // pager keeps a view at this position.
        try {
            loadImage(imageView, progressWheel, url, position);
        } catch (Exception e) {
            AlertUtil.showLongToast(context, "이미지 로딩에 실패하였습니다.");
            e.printStackTrace();
        }

        Logger.logError("instantiateItem pos = "+position);

        container.addView(imgLayout);
        return imgLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches instantiateItem returning the inflated layout as the page key.
        return view == object;
    }

    public String getUrl(int p) {
        return urlsByPosition.get(p);
    }

    private void loadImage(ZoomMyImageView imageView, final ProgressWheel progressWheel, String url, final int position) {

        String imgUrl = ImageUtils.convertImageUrl(url);

        /*
         * View 에 이미지를 로딩한다.
         */
        RequestListener requestListener = new RequestListener() {
            // Returning false from both callbacks lets the loader go on to its own handling, such
            // as showing the error placeholder.
            @Override
            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                // The toast numbers pages from 1 for the user: position 0 shows as image 1.
                AlertUtil.showLongToast(context, (position+1)+"번째 이미지를 불러오는데 실패하였습니다.");
                progressWheel.setVisibility(View.GONE);
                e.printStackTrace();
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                // 로딩 완료
                progressWheel.setVisibility(View.GONE);
                return false;
            }
        };

        DrawableRequestBuilder drawableRequestBuilder = glide.load(imgUrl);
        drawableRequestBuilder.listener(requestListener);
        drawableRequestBuilder.placeholder(R.drawable.img_noimg);
        drawableRequestBuilder.into(imageView);

        Logger.logLongInfo("setImageView", "url : " + imgUrl);

        // The converted URL is stored, not the raw one, so getUrl returns what was actually
        // loaded.
        this.urlsByPosition.put(position, imgUrl);
    }
}
