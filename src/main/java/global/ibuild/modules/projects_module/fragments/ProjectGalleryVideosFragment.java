/*
 * Loads the videos of the project being viewed and plays them in an auto-playing list, with a
 * sliding-up panel in the same layout. CreateView binds the views and ends by calling getGallery,
 * which sends one GET request. On success, processGalleryItems rebuilds the static modelList and
 * copies each item into ProjectGalleryImagesFragment.allImagesArrayList. It records the copies in
 * addedToAllImages so the next load removes exactly those. processDataLoading then sets up the
 * recycler view and pre-downloads the video URLs. Errors or a response that isn't good to proceed
 * show an info panel instead, and onStop stops playback.
 */
package global.ibuild.modules.projects_module.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.autoplayvideo.CustomRecyclerView;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.projects_module.models.A_portfolio_model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.PicassoFacade;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;
import global.ibuild.modules.template_files.videolibtest.AutoPlayVideoAdapter;
import global.ibuild.modules.template_files.videolibtest.VideoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the videos of the project being viewed in an auto-playing list.
 */

public class ProjectGalleryVideosFragment extends IbuildFragment {
    /**
     * Log tag used when the raw response is logged in getGallery.
     */
    private static final String TAG = ProjectGalleryVideosFragment.class.getSimpleName();


    /**
     * Static, so the list outlives this fragment and is shared by every instance. It is refilled
     * here on each load, and the whole list is passed to the adapter.
     */
    public static List<VideoModel> modelList = new ArrayList<>();

    // Entries this fragment put into ProjectGalleryImagesFragment.allImagesArrayList on the last load.
    private static List<A_portfolio_model> addedToAllImages = new ArrayList<>();

    private SessionManager session;

    private CustomRecyclerView mRecyclerView;
    private iBUILDTextView mTextView, mTextView2;
    private ProgressBar mProgressbar;
    private iBUILDButton btnRefresh;
    private ImageView sadimg, nointernetimg;
    private LinearLayout mlinearlayout;

    //region layout for mslide up Layout
    private static SlidingUpPanelLayout mLayout;
    //endregion

    @Override
    public View CreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Binds every view into fields before getGallery runs, because the request callbacks and
        // the info-panel helpers use these fields without null checks.
        View rootView = inflater.inflate(R.layout.fragment_list_all_categories, container, false);
        // The fragment instance is kept across activity recreation, so its fields survive a
        // configuration change.
        setRetainInstance(true);
        // The DAO is built only for what its constructor does; the object is not kept.
        new DAO(getActivity());

        session = SessionManager.session();
        mProgressbar = (ProgressBar) rootView.findViewById(R.id.fragment_list_progressbar);
        // The bar ends hidden on either branch and again below; getGallery is what makes it
        // visible while the request runs.
        if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.GONE);
        }
        // Tints the spinning drawable by multiplying its colours with opaque red.
        mProgressbar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        mProgressbar.setVisibility(View.GONE);

        btnRefresh = (iBUILDButton) rootView.findViewById(R.id.fragment_list_refresh);

        sadimg = (ImageView) rootView.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) rootView.findViewById(R.id.nointernetimg);

        mTextView = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) rootView.findViewById(R.id.fragment_list_emptyln);

        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        Typeface custom_font;
        // One asset font is loaded here and applied to the text views and buttons of both the main
        // area and the slide-up panel.
        custom_font = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");

        btnRefresh.setTypeface(custom_font);
        mTextView.setTypeface(custom_font);
        mTextView2.setTypeface(custom_font);

        mRecyclerView = (CustomRecyclerView) rootView.findViewById(R.id.my_recycler_view);

        // With an active connection a click calls loadData; without one it shows the no-internet
        // panel, which is the only path here that makes this button visible.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View view) {
                Utils.LogI("Start events update", "Start to Refresh");
                if (AppConfig.hasActiveInternetConnection(ProjectGalleryVideosFragment.this.getContext())) {
                    loadData();

                } else {
                    showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
                }
            }
        });


        //region slide up panel
        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        final ProgressBar mProgressbarSlideUp = (ProgressBar) rootView.findViewById(R.id.slide_up_progressbar);

        final LinearLayout mDragView = (LinearLayout) rootView.findViewById(R.id.dragView);
        final LinearLayout mainTitleLayout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        final iBUILDButton mainTitle = (iBUILDButton) rootView.findViewById(R.id.main_title);
        final iBUILDButton openAllButton = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);

        final RecyclerView mRecyclerViewSlideUp = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);

        // The anchor point is given as the fraction 0.9f of the panel's slide range.
        mLayout.setAnchorPoint(0.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });

        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View view) {
                // tapping the faded area collapses the slide up panel
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mDragView.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.categories);
        mainTitleLayout.setVisibility(View.VISIBLE);

        // The slide-up list starts with no adapter. setHasFixedSize tells RecyclerView that
        // content changes won't change its size.
        mRecyclerViewSlideUp.setAdapter(null);
        mRecyclerViewSlideUp.setHasFixedSize(true);
        LinearLayoutManager mLayoutManagerSlide = new LinearLayoutManager(rootView.getContext());
        mRecyclerViewSlideUp.setLayoutManager(mLayoutManagerSlide);

        final LinearLayout slideUpEmpty = (LinearLayout) rootView.findViewById(R.id.slide_up_empty);
        final iBUILDButton refreshButtonSlideUp = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        final ImageView sadImageSlideUp = (ImageView) rootView.findViewById(R.id.sadimage_slideup);
        final ImageView noInternetImageSlideUp = (ImageView) rootView.findViewById(R.id.nointernetimg_slideup);
        final iBUILDTextView messageOneSlideUp = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);

        //region set visibilities
        mlinearlayout.setVisibility(View.GONE);
        //endregion

        //region set typefaces

        messageOneSlideUp.setTypeface(custom_font);
        refreshButtonSlideUp.setTypeface(custom_font);
        mainTitle.setTypeface(custom_font);
        openAllButton.setTypeface(custom_font);
        //endregion

        mProgressbar.setVisibility(View.GONE);

        // Called last, so every view the callbacks touch is already bound.
        getGallery();

        return rootView;
    }

    private void loadData() {
    }

    /**
     * Builds the URL from the project ID's string form. For example, an ID printing as 42 gives
     * PROJECTS_URL() + "/42/videos".
     */
    private void getGallery() {
        mProgressbar.setVisibility(View.VISIBLE);
        global.ibuild.modules.shared_files.ID.Project lowerString =   session.getProjectBeingViewedID();
        final String url  =  AppConfig.PROJECTS_URL() + "/" + lowerString +  "/videos";

        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                url, false, null, false, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mProgressbar.setVisibility(View.GONE);
                Utils.LogI(TAG, "Response: ", response);
                //region
                try {
                    // processGalleryItems catches its own errors, so this catch only sees failures
                    // that escape it.
                    processGalleryItems(response);

                } catch (Exception e) {
                    // The URL and the raw response are passed along with the exception for the
                    // report.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response);
                }

                //endregion
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mProgressbar.setVisibility(View.GONE);
                // An empty second line is passed, so the panel shows the no-videos message, the
                // sad image, and no refresh button.
                showMLinearInfoFollowTopics(R.string.no_videos_found, true, "", true);

            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from the current session, so they are rebuilt for each request.
                return AppConfig.getHeadersForJsonUSER(session, ProjectGalleryVideosFragment.this);
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1));
        // The retry policy above is Volley's (initial timeout 0 ms, 1 retry, backoff multiplier
        // 1). The request is then added to the shared queue from AppController.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Runs on each successful response and replaces the previous load's data in both lists.
     */
    private void processGalleryItems(JSONObject response) {

        mProgressbar.setVisibility(View.GONE);
        try {

        // When the check fails, no list is touched and the panel invites the user to add videos.
        if ((AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext()))) {
            // A missing "data" key throws here and lands in the outer catch, before any list is
            // changed.
            JSONArray feedArray = response.getJSONArray("data");
            // This must run before the clear on the next line. Clearing first would leave the old
            // entries in the shared image list, and each reload would add them again.
            ProjectGalleryImagesFragment.allImagesArrayList.removeAll(addedToAllImages);
            addedToAllImages.clear();
            modelList.clear();
            //region

                for (int i = 0; i < feedArray.length(); i++) {
                    // Declared outside the try so the catch can pass them to the report. They stay
                    // null if the failure comes before they are assigned.
                    JSONObject objResponseWeekly = null;
                    A_portfolio_model a_portfolio_model = null;
                    // a broken item is reported and skipped
                    try {
                        objResponseWeekly = feedArray.getJSONObject(i);
                        a_portfolio_model = new A_portfolio_model();
                        // A non-empty "hash_link" wins. For {"hash_link":"","link":"u"} the media
                        // becomes "u". A missing key throws and only this item is skipped.
                        if (!objResponseWeekly.getString("hash_link").equals("")) {
                            a_portfolio_model.setMedia(objResponseWeekly.getString("hash_link"));
                        } else {
                            a_portfolio_model.setMedia(objResponseWeekly.getString("link"));
                        }
                        // These two adds run before the VideoModel is built. So if "link" is
                        // missing while "hash_link" is set, the item stays in the image lists but
                        // gets no video.
                        ProjectGalleryImagesFragment.allImagesArrayList.add(a_portfolio_model);
                        addedToAllImages.add(a_portfolio_model);
                        // The video URL is always "link", with a fixed thumbnail. The title uses
                        // the array index, so a skipped item leaves a gap, such as "Video 0"
                        // followed by "Video 2".
                        modelList.add(new VideoModel(objResponseWeekly.getString("link"), "http://res.cloudinary.com/sampleuser/video/upload/w_300,h_150,c_crop,q_70,so_0/v1491561340/hello_cuwgcb.jpg", "Video " + i));
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, response, feedArray, objResponseWeekly, a_portfolio_model);
                    }

                }


                // Runs even when the array is empty. The list then shows no rows, and the info
                // panel is not shown.
                processDataLoading(modelList);

            //endregion

        } else {
            showMLinearInfoFollowTopics(R.string.no_videos_found_would_you_like_to_add_some_videos, true, "", true);
            mlinearlayout.setVisibility(View.VISIBLE);
        }

        } catch (Exception e) {
            // Catches failures outside the per-item loop, such as a bad "data" value. Lists
            // already cleared stay cleared.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }

    }

    /**
     * Hides the video list and shows both message lines with the sad image. msg2 is parsed as
     * HTML. The refresh button always ends hidden. If info is false the first line is replaced. If
     * info2 is false it is replaced again, so when both are false the info2 string wins. Every
     * call in this class passes true for both.
     */
    private void showMLinearInfoFollowTopics(final int msg, final boolean info, final String msg2, final boolean info2) {
        mTextView.setText(msg);
        mTextView2.setText(Html.fromHtml(msg2));
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);


        if (!info) {
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }
        if (!info2) {
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }

    }




    /**
     * Shows the no-internet image and the refresh button, hides the second line, and leaves the
     * video list's visibility as it was. With info false, the first line switches to another
     * string and the button hides.
     */
    private void showMLinearInfoRefresh(final int msg, final boolean info) {
        mTextView.setText(msg);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);

        if (!info) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only hides the info panel and the progress bar through the bound view fields.
        hidePDialog();
    }

    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Each call builds a new adapter and layout manager. The parameter is the static modelList
     * itself, so the adapter holds the shared list. Only the first video auto-plays, and downloads
     * go to a "MyVideo" folder under external storage.
     */
    private void processDataLoading(List<VideoModel> modelList) {

        PicassoFacade p = Utils.getPicasso(getActivity());

        AutoPlayVideoAdapter adapter = new AutoPlayVideoAdapter(modelList, p, getActivity());
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setActivity(getActivity());
        mRecyclerView.setPlayOnlyFirstVideo(true);
        mRecyclerView.setCheckForMp4(false);
        mRecyclerView.setDownloadPath(Environment.getExternalStorageDirectory() + "/MyVideo");
        mRecyclerView.setDownloadVideos(true);

        List<String> list = new ArrayList<>();

        for (VideoModel model : modelList) {
            if (model.getVideo_url() != null && model.getVideo_url().contains("http")) {
                // only http(s) urls are pre-downloaded
                list.add(model.getVideo_url());
            }
        }

        mRecyclerView.preDownload(list);
        mRecyclerView.setAdapter(adapter);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (session.IsUserFromPickingImages()) {
            Utils.doNothing();
        } else {
            Utils.doNothing();
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback is stopped through the recycler view each time the fragment leaves the screen,
        // not only when it is destroyed.
        mRecyclerView.stopVideos();
    }
}
