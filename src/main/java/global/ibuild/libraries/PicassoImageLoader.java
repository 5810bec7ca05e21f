/*
 * Adapts one image link to the gallery's MediaLoader. Both the full view and the thumbnail load
 * that same link through the app's shared Picasso, and one helper turns Picasso's callback into
 * the gallery's.
 */
package global.ibuild.libraries;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import global.ibuild.libraries.scrollgalleryview.loader.MediaLoader;
import global.ibuild.modules.shared_files.Utils;

/**
 * Loads an image link into the gallery through the app's Picasso.
 */
public class PicassoImageLoader implements MediaLoader {
    private final String url;

    public PicassoImageLoader(String url) {
        this.url = url;
    }

    @Override
    public boolean isImage() {
        return true;
    }

    @Override
    public void loadMedia(Context context, final ImageView imageView, final SuccessCallback callback) {
        Utils.getPicasso(context).load(url).into(imageView, done(callback));
    }

    @Override
    public void loadThumbnail(Context context, final ImageView thumbnailView, final SuccessCallback callback) {
        // The thumbnail is scaled to fit within 100 by 100 pixels without cropping, keeping its
        // aspect ratio.
        Utils.getPicasso(context).load(url).resize(100, 100).centerInside().into(thumbnailView, done(callback));
    }

    /**
     * One adapter is created per load, so each call keeps its own gallery callback.
     */
    private static Callback done(final SuccessCallback callback) {
        return new Callback() {
            @Override
            public void onSuccess() {
                // The gallery may pass no callback.
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                // A failure only reaches the log, since the gallery callback has only a success
                // method.
                Utils.LogE("PicassoImageLoader", "Image failed to load", e);
            }
        };
    }
}
