/*
 * Starts and pauses the VideoView rows of a RecyclerView depending on what is fully on screen, and
 * fetches video files ahead into a folder. The constructor's scroll listener and onLayout both
 * call playVisibleVideos once the list is idle. playVisibleVideos and stopVideos find every
 * VideoView through the recursive videos walk. preDownload reads the setters' values at call time
 * and queues work on one static single-thread executor, so downloads from all instances run one
 * after another.
 */
package global.ibuild.libraries.autoplayvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.modules.shared_files.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A RecyclerView that plays the videos (VideoView rows) on screen when scrolling stops, either all
 * of them or only the first, and can fetch the videos ahead into a folder.
 */
public class CustomRecyclerView extends RecyclerView {
    private static final String TAG = "CustomRecyclerView";
    private static final ExecutorService downloads = Executors.newSingleThreadExecutor();

    private Activity activity;
    private boolean playOnlyFirstVideo;
    private boolean checkForMp4 = true;
    private boolean downloadVideos;
    private String downloadPath;

    public CustomRecyclerView(Context context) {
        this(context, null);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only the idle state counts, so videos are not started and paused on every frame
                // of a fling.
                if (newState == SCROLL_STATE_IDLE) playVisibleVideos();
            }
        });
    }

    /** The activity whose movies folder takes the downloads when no download path is set. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPlayOnlyFirstVideo(boolean playOnlyFirstVideo) {
        this.playOnlyFirstVideo = playOnlyFirstVideo;
    }

    /** When on, only links ending in .mp4 are fetched ahead. */
    public void setCheckForMp4(boolean checkForMp4) {
        this.checkForMp4 = checkForMp4;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setDownloadVideos(boolean downloadVideos) {
        this.downloadVideos = downloadVideos;
    }

    /** Fetches each video not yet in the download folder, one after another, off the main thread. */
    public void preDownload(List<String> urls) {
        if (!downloadVideos) return;
        // An explicit path wins over the activity's movies folder; with neither set the folder is
        // null and nothing is fetched.
        File folder = downloadPath != null ? new File(downloadPath)
                : activity != null ? activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES) : null;
        // An existing directory is used as is; otherwise mkdirs must create it, and a failure
        // stops all downloads.
        if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
            Utils.LogE(TAG, "No folder for video downloads: ", folder);
            return;
        }
        for (final String url : new ArrayList<>(urls)) {
            if (checkForMp4 && !url.toLowerCase().endsWith(".mp4")) continue;
            // The name is the URL's hash in hex, so the same URL always maps to the same file; a
            // hash of 255 gives ff.mp4.
            final File target = new File(folder, Integer.toHexString(url.hashCode()) + ".mp4");
            // Existence is checked when queuing, not when the task runs, so a URL passed twice
            // before its first download ends is queued twice.
            if (!target.exists()) downloads.execute(() -> fetch(url, target));
        }
    }

    private static void fetch(String url, File target) {
        // Writing to a .part file first means the final name appears only after a complete
        // download, so the exists check never sees a half-written file.
        File partial = new File(target.getPath() + ".part");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            Utils.LogE(TAG, "Video download failed: ", url, e);
            partial.delete();
            return;
        }
        // If the rename fails the partial file is dropped, so a later preDownload tries again.
        if (!partial.renameTo(target)) partial.delete();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Covers rows bound without any scroll, such as the first layout; playing videos are left
        // alone, so repeated layouts do not restart them.
        if (getScrollState() == SCROLL_STATE_IDLE) playVisibleVideos();
    }

    private void playVisibleVideos() {
        Rect visible = new Rect();
        boolean started = false;
        for (VideoView video : videos(this, new ArrayList<>())) {
            // Only a video whose whole height is visible counts; one cut by the list edge is
            // paused.
            boolean onScreen = video.getLocalVisibleRect(visible) && visible.height() == video.getHeight();
            // With playOnlyFirstVideo the first fully visible video in view-tree order plays and
            // later ones pause: with rows 2 and 3 fully visible, row 2 plays and row 3 pauses.
            if (onScreen && !(playOnlyFirstVideo && started)) {
                if (!video.isPlaying()) video.start();
                started = true;
            } else if (video.isPlaying()) {
                video.pause();
            }
        }
    }

    /** Stops every video in the list, e.g. when the screen goes away. */
    public void stopVideos() {
        for (VideoView video : videos(this, new ArrayList<>())) video.stopPlayback();
    }

    /**
     * Depth-first walk of the child views; a VideoView is collected without looking inside it, and
     * results accumulate in found, which is also returned.
     */
    private static List<VideoView> videos(ViewGroup group, List<VideoView> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof VideoView) found.add((VideoView) child);
            else if (child instanceof ViewGroup) videos((ViewGroup) child, found);
        }
        return found;
    }
}
