package global.ibuild.libraries.scrollgalleryview.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Interface to be implemented to provide a method on how to load the media file into the imageview.
 */
public interface MediaLoader {
    /**
     * Load the thumbnail, it can be an image thumbnail or a video thumbnail.
     *
     * @param context The context
     * @param imageView The imageview to display the thumbnail
     * @param callback The listener to be notified when the thumbnail is loaded
     */
    void loadThumbnail(Context context, final ImageView imageView, final SuccessCallback callback);

    /**
     * Load the media, reference an image if {@link MediaLoader#isImage()} returns true or a video if {@link
     * MediaLoader#isImage()} returns false.
     *
     * @param context The context
     * @param imageView The imageview to display the image or play the video with
     * @param callback The listener to be notified when the media is loaded
     */
    void loadMedia(Context context, final ImageView imageView, final SuccessCallback callback);

    /**
     * Returns whether or not the media is an image or a video, return true for image and false for video.
     */
    boolean isImage();

    /**
     * Callback passed to both load methods. onSuccess carries no arguments, so the loaded
     * thumbnail or media must already be shown in the given ImageView by the time it is called.
     */
    interface SuccessCallback {
        void onSuccess();
    }
}
