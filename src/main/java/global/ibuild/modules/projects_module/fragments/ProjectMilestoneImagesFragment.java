/*
 * Loads the images of the milestone whose ID is held in the session and shows them in a two-column
 * staggered grid, or shows an information panel when there are none or the request fails. onResume
 * calls getGallery, which sends a GET request; its success listener hands the JSON to
 * processGalleryItems, which rebuilds the image list and sets a new adapter. Failure and a
 * rejected response both go to showMLinearInfoFollowTopics. CreateView must run before any of
 * these, because each of them uses the views it looks up.
 */
package global.ibuild.modules.projects_module.fragments;

import android.graphics.Color;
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

public class ProjectMilestoneImagesFragment extends IbuildFragment {
    private static final String TAG = ProjectMilestoneImagesFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private iBUILDButton btnRefresh;
    private iBUILDTextView mTextView2;
    private  ProgressBar mProgressbar;
    private LinearLayout mlinearlayout;
    /**
     * Static, so one list is shared by every instance of this fragment; processGalleryItems clears
     * it and then replaces it with a new list on each response.
     */
    private static ArrayList<A_portfolio_model>allImagesArrayList = new ArrayList<>();
    /**
     * Static like the image list, so the most recently created view's panel is the one the
     * fade-click listener collapses.
     */
    private static SlidingUpPanelLayout mLayout;
    private iBUILDTextView mTextView;
    private ImageView sadimg;
    private ImageView nointernetimg;
    private List<DisplayableItem> portfolioList = new ArrayList<DisplayableItem>();
    private SessionManager session;
@Override
public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_list_all_categories, container, false);
    // Keeps the same fragment instance across configuration changes, so the session and view
    // fields survive an activity re-creation.
    setRetainInstance(true);

    new DAO(getActivity());
    session = SessionManager.session();
    mProgressbar = rootView.findViewById(R.id.fragment_list_progressbar);
    if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
        mProgressbar.setVisibility(View.GONE);
    }else{
        mProgressbar.setVisibility(View.GONE);
    }
    mProgressbar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    mProgressbar.setVisibility(View.GONE);
    btnRefresh = rootView.findViewById(R.id.fragment_list_refresh);
    sadimg=rootView.findViewById(R.id.sadimage);
    nointernetimg=rootView.findViewById(R.id.nointernetimg);
    mTextView = rootView.findViewById(R.id.fragment_list_inf);
    mTextView2 = rootView.findViewById(R.id.fragment_list_inf_two);
    mlinearlayout = rootView.findViewById(R.id.fragment_list_emptyln);
    mlinearlayout.setVisibility(View.GONE);

    btnRefresh.setVisibility(View.GONE);
    Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
    btnRefresh.setTypeface(face);
    mTextView.setTypeface(face);
    mTextView2.setTypeface(face);
    mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
    btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
        @Override
        public void Click(View v) {
            Utils.LogI("Start events update", "Start to Refresh");
            // With no connection the panel shows the no-internet image, the message and the
            // refresh button, so the user can tap it again later.
            if (AppConfig.hasActiveInternetConnection(ProjectMilestoneImagesFragment.this.getContext())) {
                loadData();
            } else {
                showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
            }
        }
    });
    mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
    mRecyclerView.setVisibility(View.GONE);
    mRecyclerView.setHasFixedSize(true);
    // The number of Columns
    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
    new LinearLayoutManager(rootView.getContext());
    // The two-column vertical staggered manager lets each image cell take its own height instead
    // of lining cells up in rows.
    mRecyclerView.setLayoutManager(layoutManager);
    new MainAppAdapter(mRecyclerView, portfolioList, () -> {
    }, getContext(), getActivity());

    //slidup  layout
    mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
    final ProgressBar slideup_mProgressbar = rootView.findViewById(R.id.slide_up_progressbar);
    final LinearLayout dragView = (LinearLayout) rootView.findViewById(R.id.dragView);
    final LinearLayout main_title_layout = rootView.findViewById(R.id.main_title_layout);
    final iBUILDButton main_title = rootView.findViewById(R.id.main_title);
    final iBUILDButton open_all_Button = rootView.findViewById(R.id.open_all_Button);
    final RecyclerView mRecyclerViewslideup = rootView.findViewById(R.id.my_recycler_view_slideup);
    // The panel can stop at 90% of its slide range before it fully expands.
    mLayout.setAnchorPoint(0.9f);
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
    dragView.setVisibility(View.VISIBLE);
    main_title.setText(R.string.categories);
    main_title_layout.setVisibility(View.VISIBLE);
    mRecyclerViewslideup.setAdapter(null);
    mRecyclerViewslideup.setHasFixedSize(true);
    mRecyclerViewslideup.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
    final LinearLayout slideup_mlinearlayout = rootView.findViewById(R.id.slide_up_empty);
    final iBUILDButton slideup_btnRefresh = rootView.findViewById(R.id.refresh_button_slideup);
    final ImageView slideup_sadimg=rootView.findViewById(R.id.sadimage_slideup);
    final ImageView slideup_nointernetimg=rootView.findViewById(R.id.nointernetimg_slideup);
    final iBUILDTextView slideup_mTextView = rootView.findViewById(R.id.message_one_slideup);
    mlinearlayout.setVisibility(View.GONE);
    slideup_mTextView.setTypeface(face);
    slideup_btnRefresh.setTypeface(face);
    main_title.setTypeface(face);
    open_all_Button.setTypeface(face);
    mProgressbar.setVisibility(View.GONE);
    return rootView;
}

    private void loadData(){
    }
    private void getGallery() {
        mProgressbar.setVisibility(View.VISIBLE);
        // The milestone ID comes from the session, so the caller must set the milestone being
        // viewed before this fragment resumes.
        String url = AppConfig.MILESTONES_URL()+"/"+session.getMilestoneBeingViewed_ID();
        Boolean useAuth =false;
        IbuildJsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(
                Request.Method.GET,
                url,
                useAuth,
                null,
                false,
                //Local Cache  store
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Runs on the main thread when Volley delivers the response, so the views
                        // can be changed directly here.
                        mProgressbar.setVisibility(View.GONE);
                        Utils.LogI(TAG, "Response: ", response );
                        try {
                            processGalleryItems(response);
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response);
                        }
                    }
                }, error -> {
            // Handle error
            mProgressbar.setVisibility(View.GONE);

            // Any network or server error shows the same "no images" panel; the refresh button
            // stays hidden because both flags are true.
            showMLinearInfoFollowTopics(R.string.no_images_found,
                    true, "", true);

        } )
                //Add header to our request
        {   /**
         * Passing some request headers
         * */
            @Override
            public Map<String, String> getHeaders() {
                // The headers are built fresh for each request from the current session state.
                return AppConfig.getHeadersForJsonUSER(ProjectMilestoneImagesFragment.this.session, ProjectMilestoneImagesFragment.this);
            }
        };

        // Set the Retry Policy
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // Add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }
    /**
     * The raw response is stored in the session before the null check, so a null response is
     * stored as well.
     */
    private void processGalleryItems(JSONObject rawdata) {

        mProgressbar.setVisibility(View.GONE);
        //SET JO OBJECT TO SESSION
        session.setGalleryDataStores(rawdata);
        // The old adapter is detached first so the grid never shows the list while it is being
        // rebuilt.
        allImagesArrayList.clear();
        mRecyclerView.setAdapter(null);
        Utils.LogI("Main MENU", " PROCESSING+=====>>>>>>>>>>>>>>>>>>>>>>" +rawdata);
        try{
            if (rawdata==null) {
                // A null payload starts a new request instead of being parsed.
                getGallery();
                } else if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {
                    JSONObject jo = rawdata.getJSONObject("data");
                    JSONArray jsonArray = jo.getJSONArray("images");
                    // A fresh list is created so the new adapter does not share a list object with
                    // any earlier adapter.
                    allImagesArrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObj=  null;
                        A_portfolio_model categoriesObJ= null;
                        // Each item has its own try block, so one bad entry is reported and
                        // skipped while the loop goes on with the rest.
                        try {
                            itemObj=  jsonArray.getJSONObject(i);
                           categoriesObJ= new A_portfolio_model();
                            // getString throws when the key is absent, so an item such as
                            // {"link":"a.jpg"} with no "hash_link" key lands in the catch and is
                            // left out. {"hash_link":"","link":"b.jpg"} uses "b.jpg", and a
                            // non-empty hash_link always wins.
                            if(!itemObj.getString("hash_link").equals("")){
                                categoriesObJ.setMedia(itemObj.getString("hash_link"));
                            }else {
                                categoriesObJ.setMedia(itemObj.getString("link"));
                            }
                            // The model is added only after its media is set, so a failed item
                            // never reaches the list.
                            allImagesArrayList.add(categoriesObJ);

                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, rawdata, allImagesArrayList, i, itemObj, categoriesObJ);

                        }
                    }//forloop

                    // The grid gets whatever parsed, so an empty "images" array produces an empty
                    // visible grid, not the information panel.
                    GalleryViewStaggerredAdapter adapter = new GalleryViewStaggerredAdapter(getActivity(), allImagesArrayList);
                    mRecyclerView.setAdapter(adapter);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mlinearlayout.setVisibility(View.GONE);
             }else{
                showMLinearInfoFollowTopics(R.string.no_images_found_you_should_add_some_images_of_this_project,
                        true, "", true);
                mlinearlayout.setVisibility(View.VISIBLE);
                mProgressbar.setVisibility(View.GONE);
            }//response  is good

        }catch (Exception ex){ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, rawdata);}
    }


    /**
     * Shows the sad-face variant of the information panel and hides the grid. msg2 is rendered as
     * HTML. The flag checks run in order, so when both flags are false the info2 text is the one
     * left showing. Every caller in this class passes true for both flags and "" for msg2, so only
     * msg appears, with an empty second line.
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
        // A false flag replaces the caller's message with a fixed string and keeps the refresh
        // button hidden.
        if (info == false) {
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }
        if (info2 == false) {
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the no-internet variant of the panel: the sad image is hidden and the no-internet
     * image and refresh button are shown. Passing info as false swaps in a fixed message and hides
     * the button again, so the user cannot retry.
     */
    private void showMLinearInfoRefresh(final int msg, final boolean info) {
        mTextView.setText(msg);
        mlinearlayout.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);

        if (info == false) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {

        // Close progress dialog
        super.onDestroy();
        // Runs after super.onDestroy and still uses the view fields, so those fields must stay
        // assigned until this point.
        hidePDialog();
    }

    /**
     * Hides the information panel and the progress bar together, leaving the grid's own visibility
     * unchanged.
     */
    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Volley queues the request and calls back later, so the panel is hidden on the next line
        // first and can then be shown again by the response or error handler. The gallery is
        // fetched again on every resume, for example after returning from another screen.
        getGallery();
        mlinearlayout.setVisibility(View.GONE);
    }


}
