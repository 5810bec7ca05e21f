// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): loads a
// picture from a URL into an ImageView, through Glide.
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class ImageLoader {

    private final Context context;
    private String url;
    private int width;
    private int height;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader prepare() {
        return this;
    }

    /** Sizes of 0 (a view not laid out yet) leave the size to the target view. */
    public ImageLoader resize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public void into(ImageView imageView) {
        RequestBuilder<Drawable> request = Glide.with(context).load(url);
        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }
        request.into(imageView);
    }
}
