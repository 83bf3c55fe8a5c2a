/*
 * Pages through a list of photos, each page inflated with a main image and a blurred backdrop
 * image. Http urls get a screen-width query appended unless scaleResult is set; once such an image
 * loads, a blurred copy is read from, or generated into, the image loader's disk cache under the
 * query-free url plus "blur" and shown behind it. Urls starting with "file" are decoded off-view
 * to a computed size and set on the page when done, and any other url is handed to the loader as
 * is. Tapping a page builds a url for every photo and opens ImagePagerActivity at that page's
 * index. The context is cast to BaseFeedActivity for taps and to BaseActivity for the blur step.
 */
package com.garmedex.scale.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.BaseFeedActivity;
import com.garmedex.scale.ImagePagerActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.model.Photo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Photo> piclist;
    /**
     * When false, http urls get "?imageView2/2/w/" plus the screen width appended, both for
     * display and for the full-size viewer; on a 1080 px screen a url u becomes u +
     * "?imageView2/2/w/1080". When true, urls are used unchanged.
     */
    private boolean scaleResult;

    /**
     * Leaves scaleResult false, so http urls always get the width query.
     */
    public FeedPagerAdapter(Context context, List<Photo> piclist) {
        this.context = context;
        this.piclist = piclist;
    }

    public FeedPagerAdapter(Context context, List<Photo> piclist,
                            boolean scaleResult) {
        this.context = context;
        this.piclist = piclist;
        this.scaleResult = scaleResult;
    }

    @Override
    public int getCount() {
        return piclist == null ? 0 : piclist.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own root view, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // A fresh page is inflated for every position; pages are not recycled, and destroyItem
        // removes them from the container.
        View page = LayoutInflater.from(context).inflate(R.layout.page, null);
        final ImageView ivPic = (ImageView) page.findViewById(R.id.ivPic);
        final ImageView ivBlur = (ImageView) page.findViewById(R.id.ivBlur);

        // Only the first page crops to fill its view; later pages fit the whole image inside it.
        if (position == 0) {
            ivPic.setScaleType(ScaleType.CENTER_CROP);
        } else {
            ivPic.setScaleType(ScaleType.FIT_CENTER);

        }

        // A null photo leaves the page blank but still tappable; a photo with a null url makes
        // showImage throw on startsWith.
        Photo photo = piclist.get(position);
        if (photo != null) {
            showImage(photo.getUrl(), ivPic, ivBlur);
        }



        page.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One entry is added per photo, with "" for a null photo or url, so indices in
                // this list line up with pager positions and image_index stays correct.
                ArrayList<String> urls = new ArrayList<String>();

                for (int i = 0; i < piclist.size(); i++) {

                    if (piclist.get(i) != null
                            && piclist.get(i).getUrl() != null) {
                        String url = piclist.get(i).getUrl();
                        if (url.startsWith("http")) {
                            if (scaleResult) {

                                urls.add(url);

                            } else {
                                urls.add(url + "?imageView2/2/w/" + CONSTANTS.SCREEN_WIDTH);
                            }
                        } else {
                            urls.add(url);
                        }
                    } else {
                        urls.add("");
                    }
                }

                Intent intent = new Intent(context, ImagePagerActivity.class);
                intent.putExtra("image_big_urls", urls);
                intent.putExtra("image_index", position);

                ((BaseFeedActivity) context).startNewActivity(intent);
            }

        });

        container.addView(page);

        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added for this position.
        container.removeView((View) object);

    }

    private void showImage(String url, final ImageView ivPic,
                           final ImageView ivBlur) {
        // Only http urls get the width query and a blurred backdrop.
        if (url.startsWith("http")) {
            String displayUrl = url;
            if (!scaleResult) {
                displayUrl = displayUrl + "?imageView2/2/w/" + CONSTANTS.SCREEN_WIDTH;
            }
            ImageLoader.getInstance().displayImage(displayUrl, ivPic,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, final Bitmap loadedImage) {

                            // The blur cache key drops the query so every width variant shares one
                            // blurred copy; e.g. ".../a.jpg?imageView2/2/w/1080" gives
                            // ".../a.jpg". A "?" at index 0 yields "", which falls back to the
                            // full uri below.
                            String url = "";
                            if (imageUri.contains("?")) {
                                try {
                                    url = imageUri.substring(0,
                                            imageUri.indexOf("?"));
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }

                            if (null == url || "".equals(url)) {
                                url = imageUri;
                            }

                            final String blurUrl = url;

                            // The blurred copy is cached on disk under the plain url plus "blur"
                            File file = DiskCacheUtils.findInCache(blurUrl
                                            + "blur",
                                    ImageLoader.getInstance().getDiskCache());
                            if (file != null && file.exists()) {
                                ImageLoader.getInstance().displayImage(
                                        blurUrl + "blur", ivBlur);
                            } else {
                                // Scaling, blurring and saving run off the UI thread on the shared
                                // executor; loadedImage itself is never recycled, since the loader
                                // has also set it on ivPic.
                                BaseActivity.executorService
                                        .submit(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (loadedImage != null) {

                                                    // The loaded bitmap is passed through
                                                    // BitmapUtil.getScaleBitmap with 2, then
                                                    // BitmapUtil.doBlur with 23, before being saved.
                                                    Bitmap scale = BitmapUtil
                                                            .getScaleBitmap(
                                                                    loadedImage,
                                                                    2, false);
                                                    Bitmap blur = BitmapUtil.doBlur(
                                                            scale, 23);
                                                    // doBlur may return the bitmap it was given.
                                                    // The scaled copy is recycled only when it differs,
                                                    // so the bitmap about to be saved is never recycled
                                                    // first.
                                                    if (!blur.equals(scale)) {
                                                        BitmapUtil.recycle(scale);
                                                    }


                                                    try {
                                                        ImageLoader.getInstance()
                                                                .getDiskCache()
                                                                .save(blurUrl
                                                                                + "blur",
                                                                        blur);
                                                    } catch (Exception e) {

                                                        e.printStackTrace();
                                                    }

                                                    // The blurred bitmap is recycled right after saving;
                                                    // the backdrop is then loaded back from the disk
                                                    // cache by key, not from this bitmap.
                                                    BitmapUtil.recycle(blur);

                                                    ((BaseActivity) context)
                                                            .runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {

                                                                    ImageLoader
                                                                            .getInstance()
                                                                            .displayImage(
                                                                                    blurUrl + "blur",
                                                                                    ivBlur);
                                                                }
                                                            });

                                                }

                                            }
                                        });

                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                                       View view) {

                        }
                    });
        } else {

            if (url.startsWith("file")) {

                if (url.length() >= 8) {

                    // Strip the "file://" scheme to get the local path
                    String localPath = url.substring(7);

                    int imgW = BitmapUtil.getDecodeEdge(localPath);

                    ImageSize imageSize;

                    // The decode size is getDecodeEdge's result when positive; otherwise it is
                    // 800x800 on screens wider than 700 px and 480x480 below that.
                    if (imgW > 0) {
                        imageSize = new ImageSize(imgW, imgW);
                    } else {
                        if (CONSTANTS.SCREEN_WIDTH > 700) {
                            imageSize = new ImageSize(800, 800);
                        } else {
                            imageSize = new ImageSize(480, 480);
                        }
                    }

                    // NonViewAware makes the loader decode to imageSize without binding to ivPic,
                    // so the bitmap is set by hand on completion; e.g. with no positive decode
                    // edge on a 720 px wide screen, the image is decoded for 800x800.
                    ImageLoader.getInstance().displayImage(url,
                            new NonViewAware(imageSize, ViewScaleType
                                    .fromImageView(ivPic)),
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri,
                                                             View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {

                                    ivPic.setImageBitmap(loadedImage);

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri,
                                                               View view) {

                                }
                            });
                }

            } else {
                // Urls that are neither http nor file are passed straight to the loader, and no
                // blurred backdrop is made for them.
                ImageLoader.getInstance().displayImage(url, ivPic);

            }
        }
    }
}
