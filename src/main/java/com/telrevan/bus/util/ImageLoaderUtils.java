/*
 * Loads an image URL into an ImageView through the shared Universal Image Loader, which
 * MyApplication.onCreate initialises. One fixed option set caches in memory and shows the head
 * icon for an empty URL or a failed load.
 */
package com.telrevan.bus.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telrevan.bus.R;

public class ImageLoaderUtils {
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.mipmap.icon_head)
            .showImageOnFail(R.mipmap.icon_head)
            .cacheInMemory(true)
            .build();

    public static void display(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, OPTIONS);
    }
}
