/*
 * Shows the images of the project currently set in the session as a two-column staggered grid,
 * with an empty-state panel for "no images" or "no connection". CreateView builds and styles the
 * views once, and each onResume calls getGallery, which sends a GET request through the app's
 * shared Volley queue. The success listener hands the JSON to processGalleryItems, which fills the
 * static image list and installs a new adapter. Network errors and rejected responses go to
 * showMLinearInfoFollowTopics instead. Every loading method writes straight to view fields set in
 * CreateView, so those fields must exist before any response arrives.
 */
package global.ibuild.modules.projects_module.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.projects_module.adapters.GalleryViewStaggerredAdapter;
import global.ibuild.modules.projects_module.models.A_portfolio_model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.adapters.MainAppAdapter;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectGalleryImagesFragment extends IbuildFragment {
    /**
     * Log tag used when the raw gallery response is logged.
     */
    private static final String TAG = ProjectGalleryImagesFragment.class.getSimpleName();
    private ProgressBar mProgressbar;
    private iBUILDButton btnRefresh;
    private RecyclerView mRecyclerView;
    private ImageView sadimg, nointernetimg;
    private LinearLayout mlinearlayout;
    private iBUILDTextView mTextView, mTextView2;
    private SessionManager session;
    /**
     * Public and static, so one list is shared by every instance of this fragment and can be read
     * from other classes. processGalleryItems assigns a new list on each accepted response rather
     * than clearing this one, so anyone still holding the previous list keeps its old contents.
     */
    public static ArrayList<A_portfolio_model> allImagesArrayList = new ArrayList<>();
    /**
     * Static, so the fade click listener always collapses the panel found by the most recent
     * CreateView.
     */
    private static SlidingUpPanelLayout mLayout;
    /**
     * Handed to MainAppAdapter in CreateView; nothing in this class adds items to it.
     */
    private List<DisplayableItem> portfolioList = new ArrayList<>();
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_all_categories_images, container, false);
        // Keeps this fragment instance across configuration changes, so its fields survive a
        // rotation while the view is inflated again.
        setRetainInstance(true);
        DAO db = new DAO(getActivity());
        session = SessionManager.session();
        mProgressbar = (ProgressBar) rootView.findViewById(R.id.fragment_list_progressbar);

        if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
        }
        else {
        }
        mProgressbar.setVisibility(View.GONE);
        // Tints the indeterminate spinner drawable with opaque red using MULTIPLY blending.
        mProgressbar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        mProgressbar.setVisibility(View.GONE);
        btnRefresh = (iBUILDButton) rootView.findViewById(R.id.fragment_list_refresh);
        // data empty
        sadimg = (ImageView) rootView.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) rootView.findViewById(R.id.nointernetimg);
        mTextView = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) rootView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        //tf font
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(tf);
        mTextView.setTypeface(tf);
        mTextView2.setTypeface(tf);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
             public void Click(View v) {
                Utils.LogI("Start events update", "Start to Refresh");
                if (AppConfig.hasActiveInternetConnection(getContext())) {
                    loadData();
                } else {
                    showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
                }
            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setHasFixedSize(true);
        // Two vertical columns; items of differing heights are packed into whichever column is
        // shorter.
        StaggeredGridLayoutManager _sGridLayoutManager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());

        // The staggered grid is the layout manager attached to the gallery list.
        mRecyclerView.setLayoutManager(_sGridLayoutManager);

        MainAppAdapter mainAppAdapter = new MainAppAdapter(mRecyclerView, portfolioList, () -> {},getContext(),getActivity());

        //SLIDE UP INIT
        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        ProgressBar mProgressBar = (ProgressBar) rootView.findViewById(R.id.slide_up_progressbar);
        LinearLayout mDragView = (LinearLayout) rootView.findViewById(R.id.dragView);
        LinearLayout mtitleLayout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        iBUILDButton mTitle = (iBUILDButton) rootView.findViewById(R.id.main_title);
        iBUILDButton mOpenAllButton = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);
        RecyclerView mSlideUpRecycler = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);

        // The panel stops at 90% of its slide range when it is in the anchored state.
        mLayout.setAnchorPoint(.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });
        // Tapping the faded area behind an open panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
             public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        //INIT SLIDE UP LIST
        mDragView.setVisibility(View.VISIBLE);
        mTitle.setText( R.string.categories);
        mtitleLayout.setVisibility(View.VISIBLE);

        // The slide-up list starts with no adapter, so it shows no rows.
        mSlideUpRecycler.setAdapter(null);
        mSlideUpRecycler.setHasFixedSize(true);
        mSlideUpRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        //init empty layout for category slide up
        LinearLayout _mlinearlayout = (LinearLayout) rootView.findViewById(R.id.slide_up_empty);
        iBUILDButton mrefresh_slide_up = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        ImageView mSadImageSlideUp = (ImageView) rootView.findViewById(R.id.sadimage_slideup);
        ImageView mNoInternetImageSlideup = (ImageView) rootView.findViewById(R.id.nointernetimg_slideup);
        iBUILDTextView mMessageOneSlideUp = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);

        mlinearlayout.setVisibility(View.GONE);

        mMessageOneSlideUp.setTypeface(tf);
        mrefresh_slide_up.setTypeface(tf);
        mTitle.setTypeface(tf);
        mOpenAllButton.setTypeface(tf);
        mProgressbar.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * loads the images of the project being viewed
     */

    private void getGallery() {
        // The spinner stays visible until either the success listener or the error listener hides
        // it.
        mProgressbar.setVisibility(View.VISIBLE);
        // Builds the path from the session's current project ID; for ID 42 the URL is the projects
        // base URL followed by "/42/images".
        String url = AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID() + "/images";
        final IbuildJsonObjectRequest jsonObjectGetRequest
                = new IbuildJsonObjectRequest(Request.Method.GET, url, false, null, false, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                mProgressbar.setVisibility(View.GONE);
                Utils.LogI(TAG, "Response: ", response);
                {
                    try {
                        processGalleryItems(response);

                    } catch (Exception e) {
                        // Any exception while processing is reported and the app carries on; the
                        // spinner has already been hidden above.
                        ExceptionHandler.handleAndContinue(e,
                                AppController.getAppContext(),
                                this,url,response
                        );
                    }
                }

            }

        }, error -> {
                // Every Volley error, whether a timeout or a server failure, shows the "no images"
                // empty state rather than the no-internet one.
                mProgressbar.setVisibility(View.GONE);
            showMLinearInfoFollowTopics(R.string.no_images_found, true, "", true);
        })
        {
            @Override
            public Map<String, String> getHeaders() {

                // Headers are read from the session each time Volley asks for them, so they
                // reflect the current user state when the request is sent.
                return     AppConfig.getHeadersForJsonUSER(session,ProjectGalleryImagesFragment.this);

            }
        };

        // Zero initial timeout, with Volley's default retry count and backoff multiplier.
        jsonObjectGetRequest
                .setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectGetRequest);
    }



    /**
     * Turns the gallery response into portfolio models and shows them in the grid, or shows the
     * empty state when the response is rejected.
     */
    private void processGalleryItems(JSONObject rawdata) {

        mProgressbar.setVisibility(View.GONE);

        // Stores the raw response in the session before the null check, so a null response is
        // stored too.
        session.setGalleryDataStores(rawdata);
        Utils.LogI("Main MENU", " PROCESSING+=====>>>>>>>>>>>>>>>>>>>>>>" + rawdata);
        try {
            // A null response triggers a fresh request instead of the empty state.
            if (rawdata == null) {
                getGallery();
            }
            else if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {
                JSONArray jsonM_EventsList_array = rawdata.getJSONArray("data");
                allImagesArrayList = new ArrayList<>();

                // Walks the array from last to first, so the list is reversed. Three items a, b, c
                // in "data" become c, b, a in the grid.
                for (int i = jsonM_EventsList_array.length()-1; i >= 0; i--) {
                    JSONObject c = null;
                    A_portfolio_model model = null;
                    try {


                        c = jsonM_EventsList_array.getJSONObject(i);
                        model = new A_portfolio_model();

                        // hash_link wins when it is non-empty, otherwise link is used. getString
                        // throws when a key is absent, and the catch below then skips just that
                        // item.
                        if (!c.getString("hash_link").equals("")) {
                            model.setMedia(c.getString("hash_link"));
                        }
                        else {
                            model.setMedia(c.getString("link"));
                        }
                        allImagesArrayList.add(model);

                    } catch (Exception e) {
                        // A bad item is reported and left out, and the loop continues with the
                        // remaining items.
                        ExceptionHandler.handleAndContinue(e,
                                AppController.getAppContext(),
                                this,rawdata,rawdata,jsonM_EventsList_array,i,c,model
                        );
                    }
                }

                // A new adapter is built on every accepted response. With zero items the grid is
                // shown empty and the empty-state panel is hidden.
                GalleryViewStaggerredAdapter adapter = new GalleryViewStaggerredAdapter(getActivity(), allImagesArrayList);
                mRecyclerView.setAdapter(adapter);

                mRecyclerView.setVisibility(View.VISIBLE);
                mlinearlayout.setVisibility(View.GONE);
            }
            else {
                showMLinearInfoFollowTopics(R.string.no_images_found_you_should_add_some_images_of_this_project, true, "", true);
                mlinearlayout.setVisibility(View.VISIBLE);
                mProgressbar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Catches failures outside the per-item loop, such as a missing "data" array, and
            // reports them without changing the views.
            ExceptionHandler.handleAndContinue(e,
                    AppController.getAppContext(),
                    this,rawdata
            );
        }


    }

    /**
     * Shows the sad-image empty state and hides the grid, the no-internet image and the refresh
     * button. msg2 is parsed as HTML. If info is false the first text is replaced; if info2 is
     * false it is replaced again, so the second override wins when both are false. Both callers
     * here pass true, so msg is kept.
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
        if (!(info == true)) {
            //hide button
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }

        if (!(info2 == true)) {
            //hide button
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }

    }
    /**
     * Shows the no-internet state with the refresh button visible. When e_r is false, the text
     * switches to the alternate no-connection string and the button is hidden.
     */
    private void showMLinearInfoRefresh(final int msg, final boolean e_r) {
        mTextView.setText(msg);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);
        if (!(e_r == true)) {
            //hide button
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the empty-state panel and spinner as the fragment is destroyed.
        hidePDialog();
    }


    /**
     * Hides the empty-state panel and the spinner; it does not touch the grid.
     */
    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getGallery(); // reload each time the fragment resumes
    }

    private void loadData() {
    }

}
