/*
 * Shows a full-screen, swipeable image gallery built from a JSON array stored in the session. Each
 * entry is either a URL string or an object with a link, and its image is loaded through Picasso.
 * Entries of type Image also carry annotations and coordinates. A click action shows these in a
 * top strip, and the strip's tap listener is pointed at the current image. The start position
 * comes from the currentItem extra, and the strip is filled for that position once, right after
 * the gallery is built.
 */
package global.ibuild.modules.projects_module.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import global.ibuild.R;
import global.ibuild.libraries.HasLink;
import global.ibuild.libraries.PicassoImageLoader;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.scrollgalleryview.MediaInfo;
import global.ibuild.libraries.scrollgalleryview.ScrollGalleryView;
import global.ibuild.modules.plans_module.models.Image;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class ViewGalleryActivity extends FragmentActivity {

    private static final ArrayList<String> images=new ArrayList<String>(
    Arrays.asList(new String[]
{"https://crsite-groupafrica.netdna-ssl.com/wp-content/uploads/2016/01/bg-home-construction.jpg",
"https://cdn.static-economist.com/sites/default/files/images/print-edition/20170819_WBP001_1.jpg",
"http://estimationqs.com/wp-content/uploads/2017/09/High-Rise-Building-Construction.jpg",
"https://crsite-groupafrica.netdna-ssl.com/wp-content/uploads/2016/01/bg-home-construction.jpg",
"https://cdn.static-economist.com/sites/default/files/images/print-edition/20170819_WBP001_1.jpg",
"http://estimationqs.com/wp-content/uploads/2017/09/High-Rise-Building-Construction.jpg"})
);
    private static final String movieUrl = "http://www.sample-videos.com/video/mp4/720/big_buck_bunny_720p_1mb.mp4";
    /**
     * Holds the raw entries in gallery order, so a gallery position indexes this list and the
     * media list alike.
     */
    private final ArrayList<Object> portfolioImages = new ArrayList<>();
    private ScrollGalleryView scrollGalleryView;
    private SessionManager session;
    private int currentItemId;
    private iBUILDTextView textTopRow, textBottomRow;
    private ImageView locationTack;
    private LinearLayout topStrip;
    private Utils.ImageClickListener geoListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flags are set before super.onCreate and setContentView, so the window
        // never shows the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        currentItemId = Utils.getIntentInt(intent, ExtrasTag.currentItem);
        setContentView(R.layout.activity_view_portfolio);
        this.scrollGalleryView = findViewById(R.id.scroll_gallery_view);

        this.textTopRow = findViewById(R.id.textTopRow);
        this.textBottomRow = findViewById(R.id.textBottomRow);
        this.locationTack = findViewById(R.id.locationTack);

        this.topStrip = findViewById(R.id.topStrip);
        // The listener is also kept in geoListener so that the click action can change which image
        // it will locate.
        this.topStrip.setOnClickListener(this.geoListener = Utils.goToLatLngClickListener(topStrip, this, null));

        this.session = SessionManager.session();
        processIncomingMediaItems();
    }

    private void processIncomingMediaItems() {

        // The list is cleared first so that loading again does not append duplicates.
        this.portfolioImages.clear();


        JSONArray jsonArray = null;
        try {
            jsonArray = this.session.getImagesBeingViewedJSON();

            // A null array leaves the gallery unbuilt. Any exception, including one from
            // extractLink on an unsupported entry, is reported through the handler and stops the
            // gallery from being set up.
            if(jsonArray!=null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.portfolioImages.add(jsonArray.get(i));
                    Utils.LogI("URLS", jsonArray.get(i));
                }
                handleImagesPlacements();
            }
        } catch (Exception x) {
            ExceptionHandler.handleAndContinue(x, AppController.getAppContext(), this, jsonArray);
        }

    }

    /**
     * A String is used as the link itself, and a HasLink supplies its link through getLink. Any
     * other type throws an IllegalArgumentException, which ends in the catch in
     * processIncomingMediaItems.
     */
    private static String extractLink(Object x) {
        if (x instanceof String) return (String) x;
        else if (x instanceof HasLink) return ((HasLink) x).getLink();
        else {
            throw ExceptionHandler.except(new IllegalArgumentException("Not coercible to a link"),x);
        }
    }



    private void handleImagesPlacements(){

        List<MediaInfo> infos = new ArrayList<>(this.portfolioImages.size());

        for (final Object x: this.portfolioImages) {
            final String link = extractLink(x);
            infos.add(
                    MediaInfo.mediaLoader(
                            new PicassoImageLoader(link)));
        }

        // Shows the selected image's annotations and location in the top strip
        final ScrollGalleryView.ClickAction action = new ScrollGalleryView.ClickAction(){

            @Override
            public void execute(int position) {

                // A position outside the list is ignored; for example, with 3 entries, position 3
                // changes nothing. Entries that are not Image objects, such as plain URL strings,
                // leave the strip as it was.
                if(portfolioImages.size()>position){
                    Object image=portfolioImages.get(position);
                    if(image instanceof Image){
                        Image imageD=(Image) image;

                        String imageTitle=imageD.getAnnotations();
                        // The strip is shown when there is an annotation or valid coordinates. For
                        // example, null annotations with valid coordinates give an empty top row
                        // but a visible strip with the location text.
                        boolean showImage=false;
                        if(imageTitle!=null){
                            ViewGalleryActivity.this.textTopRow.setText(imageTitle);
                            showImage=true;
                        }else{
                            ViewGalleryActivity.this.textTopRow.setText("");
                        }

                        Double lat=imageD.getLat();
                        Double lng=imageD.getLng();

                        // When Utils.okGeo accepts the pair, the coordinates are shown and the tap
                        // listener gets this image. Otherwise the location row is cleared, the
                        // tack is hidden and the listener gets null.
                        if(Utils.okGeo(lat, lng)){
                            textBottomRow.setText(getString(R.string.lat_lng_with_args, lat, lng));
                            locationTack.setVisibility(View.VISIBLE);
                            geoListener.setCurrentImage(imageD);

                            showImage=true;
                        }else{
                            textBottomRow.setText("");
                            locationTack.setVisibility(View.GONE);
                            geoListener.setCurrentImage(null);
                        }

                        if(showImage){
                            topStrip.setVisibility(View.VISIBLE);
                        }else{
                            topStrip.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };

        // Thumbnails are 170 in size and zoom is on. The media list is added before the current
        // item is set, so the start position refers to these entries.
        scrollGalleryView
                .setThumbnailSize(170)
                .setZoom(true)
                .setFragmentManager(getSupportFragmentManager())
                .addMedia(infos)
                .setCurrentItem(this.currentItemId)
                .registerClickAction(action)
        ;

        // Runs the click action once by hand, so that the strip matches the starting image before
        // the user clicks anything.
        action.execute(this.currentItemId);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

}
