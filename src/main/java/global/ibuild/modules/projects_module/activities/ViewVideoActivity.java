/*
 * Shows a full-screen gallery of videos, using the same layout and the same session JSON array as
 * the image gallery. Each entry is read as a URL string and wrapped in a DefaultVideoLoader with a
 * placeholder drawable. The start position comes from the currentItem extra. No click action is
 * registered.
 */
package global.ibuild.modules.projects_module.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.scrollgalleryview.MediaInfo;
import global.ibuild.libraries.scrollgalleryview.ScrollGalleryView;
import global.ibuild.libraries.scrollgalleryview.loader.DefaultVideoLoader;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ViewVideoActivity extends FragmentActivity {

    /**
     * Static, so the list is shared by every instance of this screen. It is cleared on each load,
     * which means the most recent load replaces any earlier contents.
     */
    private static final ArrayList<String> portfolioImages = new ArrayList<>();
    private ScrollGalleryView scrollGalleryView;
    private SessionManager session;
    private int currentItemId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flags are set before the window content is created.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        currentItemId = Utils.getIntentInt(intent, ExtrasTag.currentItem);
        setContentView(R.layout.activity_view_portfolio);
        this.scrollGalleryView = findViewById(R.id.scroll_gallery_view);

        this.session = SessionManager.session();
        processIncomingMediaItems();
    }

    private void processIncomingMediaItems() {

        portfolioImages.clear();

        JSONArray jsonArray = null;
        try {
            jsonArray = this.session.getImagesBeingViewedJSON();

            // A null array throws here. The catch below reports it and the gallery stays empty.
            for (int i = 0; i < jsonArray.length(); i++) {
                // JSONArray.getString turns a non-string value into its string form, so each entry
                // is taken as a URL.
                portfolioImages.add(jsonArray.getString(i));
                Utils.LogI("URLS",jsonArray.get(i));
            }
            handleImagesPlacements();
        }catch (Exception e){
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsonArray);
        }

    }


    private void handleImagesPlacements(){

        List<MediaInfo> infos = new ArrayList<>(portfolioImages.size());

        // Every URL becomes one video item in list order, each using the same video_background
        // placeholder.
        for (String url : portfolioImages) {
            infos.add(
                    MediaInfo.mediaLoader(
                            new DefaultVideoLoader(url, R.drawable.video_background)));
        }

        scrollGalleryView
                .setThumbnailSize(170)
                .setZoom(true)
                .setFragmentManager(getSupportFragmentManager())
                .addMedia(infos)
                .setCurrentItem(currentItemId);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

}
