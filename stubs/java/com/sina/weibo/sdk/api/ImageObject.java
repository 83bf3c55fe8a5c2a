package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * Stand-in for the Sina Weibo share SDK's image object, which no registry serves.
 */
public class ImageObject {
    public Bitmap image;

    /**
     * Keeps the bitmap as given, whereas the SDK compresses it into the object's image bytes.
     */
    public void setImageObject(Bitmap bitmap) {
        image = bitmap;
    }
}
