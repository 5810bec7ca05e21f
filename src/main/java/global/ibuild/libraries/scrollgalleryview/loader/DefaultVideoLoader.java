/*
 * Implements MediaLoader for a video entry: the page and the thumbnail both show the placeholder
 * drawable. Only the page gets a click listener, which starts an ACTION_VIEW intent for the url.
 * Both load methods report success at once, after setting the picture, and accept a null callback.
 */
package global.ibuild.libraries.scrollgalleryview.loader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import global.ibuild.modules.shared_files.Utils;

/**
 * A video entry: shows a placeholder picture and plays the video in the device's player when the
 * picture is tapped.
 */
public class DefaultVideoLoader implements MediaLoader {
    private final String url;
    private final int placeholderRes;

    public DefaultVideoLoader(String url, int placeholderRes) {
        this.url = url;
        this.placeholderRes = placeholderRes;
    }

    @Override
    public boolean isImage() {
        // false marks this entry as a video, not an image.
        return false;
    }

    @Override
    public void loadMedia(final Context context, ImageView imageView, SuccessCallback callback) {
        imageView.setImageResource(placeholderRes);
        imageView.setOnClickListener(v -> {
            Intent play = new Intent(Intent.ACTION_VIEW);
            play.setDataAndType(Uri.parse(url), "video/*");
            Utils.startActivity(context, play);
        });
        if (callback != null) callback.onSuccess();
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
        thumbnailView.setImageResource(placeholderRes);
        if (callback != null) callback.onSuccess();
    }
}
