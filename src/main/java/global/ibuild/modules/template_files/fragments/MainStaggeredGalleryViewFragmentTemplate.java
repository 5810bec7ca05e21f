/*
 * Loads the gallery of the business being viewed from the server and shows its image links in a
 * two-column staggered grid, or an empty-state block with a message when there are no images or
 * the request fails. CreateView wires the views, sets up a sliding-up panel and starts getGallery.
 * The response goes to processGalleryItems, which saves the raw JSON in the session and then
 * either shows the no-gallery block or builds a new grid adapter. On resume, when the session flag
 * is set, the cached JSON is drawn first and then fetched again. The panel field is static, so
 * every instance shares it.
 */
package global.ibuild.modules.template_files.fragments;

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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.local_database.DAO;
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
import global.ibuild.modules.template_files.adapters.GalleryViewStaggerredAdapterTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainStaggeredGalleryViewFragmentTemplate extends IbuildFragment {
    private List<DisplayableItem> portfolioList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private iBUILDTextView mTextView;
    private iBUILDTextView mTextView2;
    private LinearLayout mlinearlayout;
    private iBUILDButton btnRefresh;
    private ProgressBar mProgressbar;
    private ImageView sadimg, nointernetimg;

    private SessionManager session;

    private static final String TAG = "MainStaggeredGalleryViewFragmentTemplate";

    /**
     * Static, so it is shared by all instances and overwritten by each CreateView; the fade click
     * listener reads it only when it fires, so it acts on the layout stored last.
     */
    private static SlidingUpPanelLayout mLayout;

    public MainStaggeredGalleryViewFragmentTemplate() {
    }

    @Override
    public View CreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_all_categories, container, false);
        // Keeps this fragment instance across configuration changes, so fields such as session
        // stay set on the same object.
        setRetainInstance(true);

        new DAO(getActivity());
        //Reference to the manager to gain access to shared instance
        session = SessionManager.session();

        mProgressbar = (ProgressBar) view.findViewById(R.id.fragment_list_progressbar);
        if (!RssConnectionDetector.isConnectingToInternet(view.getContext())) {
            mProgressbar.setVisibility(View.VISIBLE);
        } else mProgressbar.setVisibility(View.VISIBLE);

        // Tints the spinner by multiplying its indeterminate drawable with an opaque red ARGB
        // colour.
        mProgressbar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        mProgressbar.setVisibility(View.GONE);
        btnRefresh = (iBUILDButton) view.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) view.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) view.findViewById(R.id.nointernetimg);
        mTextView = (iBUILDTextView) view.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) view.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) view.findViewById(R.id.fragment_list_emptyln);
        // The empty-state block and the refresh button stay hidden until a request fails or
        // returns no gallery.
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        // createFromAsset throws a RuntimeException if this font file is not in the assets, which
        // would stop the view from being created.
        Typeface avenirbook = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");

        btnRefresh.setTypeface(avenirbook);
        mTextView.setTypeface(avenirbook);
        mTextView2.setTypeface(avenirbook);
        //adding the recycler view with the view()
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // With a connection this click fetches the gallery again. Without one, it shows the
        // no-internet block, with its refresh button, again.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                Utils.LogI("Start events update", "Start to Refresh");
                if (AppConfig.hasActiveInternetConnection(MainStaggeredGalleryViewFragmentTemplate.this.getContext())) {
                    getGallery();
                } else
                    showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
            }
        });


        //our RecyclerView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // Hidden until processGalleryItems has attached an adapter with the parsed images.
        mRecyclerView.setVisibility(View.GONE);
        //efficiency
        mRecyclerView.setHasFixedSize(true);
        //two columns, vertical
        StaggeredGridLayoutManager gridlayout = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);


        LinearLayoutManager obj = new LinearLayoutManager(view.getContext());
        mRecyclerView.setLayoutManager(gridlayout);


        final MainAppAdapter mAdapter = new MainAppAdapter(mRecyclerView, portfolioList, () -> {
        }, getContext(), getActivity());


        mLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        final ProgressBar slideUpProgressbar = (ProgressBar) view.findViewById(R.id.slide_up_progressbar);
        LinearLayout drawerLayout = (LinearLayout) view.findViewById(R.id.dragView);
        final LinearLayout topTitle = (LinearLayout) view.findViewById(R.id.main_title_layout);
        final iBUILDButton mainTitleText = (iBUILDButton) view.findViewById(R.id.main_title);
        final iBUILDButton openAllButton = (iBUILDButton) view.findViewById(R.id.open_all_Button);

        final RecyclerView slideUpRecycler = (RecyclerView) view.findViewById(R.id.my_recycler_view_slideup);

        float mAnchorPointDefault = 0.9f;
        mLayout.setAnchorPoint(mAnchorPointDefault);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
        // Tapping the faded area outside the panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

            }
        });
        //set the title of the slide up pane
        drawerLayout.setVisibility(View.VISIBLE);
        mainTitleText.setText(R.string.categories);
        topTitle.setVisibility(View.VISIBLE);

        //efficiency
        slideUpRecycler.setAdapter(null);
        slideUpRecycler.setHasFixedSize(true);
        //set layoutManager
        final LinearLayoutManager obj_ = new LinearLayoutManager(view.getContext());
        slideUpRecycler.setLayoutManager(obj_);
        final iBUILDTextView messageone_slideup;
        final iBUILDButton refresh_button_slideup;
        final ImageView sadimage_slideup;
        final ImageView nointernetimg_slideup;
        final LinearLayout slide_up_empty;
        slide_up_empty = (LinearLayout) view.findViewById(R.id.slide_up_empty);
        refresh_button_slideup = (iBUILDButton) view.findViewById(R.id.refresh_button_slideup);
        sadimage_slideup = (ImageView) view.findViewById(R.id.sadimage_slideup);
        nointernetimg_slideup = (ImageView) view.findViewById(R.id.nointernetimg_slideup);
        messageone_slideup = (iBUILDTextView) view.findViewById(R.id.message_one_slideup);

        mlinearlayout.setVisibility(View.GONE);

        messageone_slideup.setTypeface(avenirbook);
        refresh_button_slideup.setTypeface(avenirbook);
        mainTitleText.setTypeface(avenirbook);
        openAllButton.setTypeface(avenirbook);
        mProgressbar.setVisibility(View.GONE);

        // Called last, so every view that the response callbacks touch is already assigned when
        // the answer arrives.
        getGallery();


        return view;
    }

    private void getGallery() {

        // The URL is the server base, then "business/", the id from the session and "/getgallery";
        // with an id of 42 the path ends in "business/42/getgallery".
        String URL = AppConfig.SERVER() + "business/" + session.getBusinessBeingViewedId() + "/getgallery";
        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET, URL, false, null, false, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mProgressbar.setVisibility(View.GONE);
                Utils.LogI(TAG, "Response: ", response);
                try {
                    // Any exception while parsing is handed to ExceptionHandler with the response,
                    // so the fragment carries on without crashing.
                    processGalleryItems(response);
                } catch (Exception crush) {
                    ExceptionHandler.handleAndContinue(crush, AppController.getAppContext(), this, response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressbar.setVisibility(View.GONE);
                // Every Volley error, including an error status from the server, shows the
                // no-internet message with the refresh button.
                showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
            }

        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session each time the request asks for them.
                return AppConfig.getHeadersForJsonUSER(session, MainStaggeredGalleryViewFragmentTemplate.this);
            }

        };
        // Adding request to request queue
        int socketTimeout = 0;
        // Volley's policy arguments are the initial timeout in ms, the retry count and the backoff
        // multiplier; on the single retry the timeout becomes 0 + 0 × 1.0 = 0, so it never grows.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        // Volley delivers both the success and the error callback on the main thread, so they may
        // change views directly.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Preparing the list data
     */
    private void processGalleryItems(JSONObject rawdata) {
        // The raw response is stored before any checks, even when it carries an error code, so
        // onResume can draw it again later.
        session.setGalleryDataStores(rawdata);
        Utils.LogI("Main MENU", " PROCESSING+=====>>>>>>>>>>>>>>>>>>>>>>" + rawdata);
        try {
            // An error code of 1 shows the add-images prompt; any other code goes on to read the
            // "data" array.
            if (Utils.getErrorCode(rawdata) == 1) {
                showMLinearInfoFollowTopics(R.string.no_gallery_found_would_you_like_to_add_images, true, "", true);

            } else {
                // getJSONArray throws if "data" is missing or is not an array; the outer catch
                // reports it, and the grid keeps whatever it showed before.
                JSONArray artistObject = rawdata.getJSONArray("data");
                ArrayList<A_portfolio_model> tempArray = new ArrayList<A_portfolio_model>();
                // Each entry has its own try, so a bad entry is reported and skipped while the
                // rest still show: five entries with one lacking "link" give four images.
                for (int i = 0; i < artistObject.length(); i++) {
                    JSONObject evt_object = null;
                    try {
                        evt_object = artistObject.getJSONObject(i);
                        A_portfolio_model event = new A_portfolio_model();
                        // Only the "link" field of each entry is read, passed through
                        // AppConfig.reformatMediaUrls before it is stored.
                        event.setMedia(AppConfig.reformatMediaUrls(evt_object.getString("link")));
                        Utils.LogI("GALLER IMAGES=> ", evt_object.getString("link"));
                        tempArray.add(event);
                    } catch (Exception crush) {
                        ExceptionHandler.handleAndContinue(crush, AppController.getAppContext(), this, rawdata, artistObject, i, evt_object);
                    }
                }
                // A new adapter is built on every call, so each response replaces the grid instead
                // of adding to it; an empty array gives a visible but empty grid.
                GalleryViewStaggerredAdapterTemplate myItemsAdapter = new GalleryViewStaggerredAdapterTemplate(getActivity(), tempArray);
                //setting the adapter on the recycler view
                mRecyclerView.setAdapter(myItemsAdapter);
                mRecyclerView.setVisibility(View.VISIBLE);
                // Clears any empty-state block left by an earlier failure.
                mlinearlayout.setVisibility(View.GONE);
            }


        } catch (Exception crush) {
            ExceptionHandler.handleAndContinue(crush, AppController.getAppContext(), this, rawdata);
        }
    }

    /**
     * Shows the empty-state block with the sad image and hides the refresh button and the grid;
     * msgtwo is rendered as HTML, so "" leaves the second line blank. When info is false the first
     * line is replaced, and when infotwo is false it is replaced again, so with both false the
     * or_start_a_new_thread_ text wins because it is set last.
     */
    private void showMLinearInfoFollowTopics(final int msg, final boolean info, final String msgtwo, final boolean infotwo) {
        this.mTextView.setText(msg);
        this.mTextView2.setText(Html.fromHtml(msgtwo));
        this.mTextView.setVisibility(View.VISIBLE);
        this.mTextView2.setVisibility(View.VISIBLE);
        this.mlinearlayout.setVisibility(View.VISIBLE);
        this.sadimg.setVisibility(View.VISIBLE);
        this.nointernetimg.setVisibility(View.GONE);
        this.btnRefresh.setVisibility(View.GONE);
        this.mRecyclerView.setVisibility(View.GONE);

        if (!info) {
            this.mTextView.setText(R.string.no_eating_joins_found);
            this.btnRefresh.setVisibility(View.GONE);
        }

        if (!infotwo) {
            this.mTextView.setText(R.string.or_start_a_new_thread_);
            this.btnRefresh.setVisibility(View.GONE);
        }


    }

    /**
     * Shows the empty-state block with the no-internet image and the refresh button; the second
     * line is hidden. When info is false the first line becomes the alternative no-internet text
     * and the refresh button is hidden again.
     */
    private void showMLinearInfoRefresh(final int msg, final boolean info) {
        this.mTextView.setText(msg);
        this.mTextView.setVisibility(View.VISIBLE);
        this.mTextView2.setVisibility(View.GONE);
        this.mlinearlayout.setVisibility(View.VISIBLE);
        this.sadimg.setVisibility(View.GONE);
        this.nointernetimg.setVisibility(View.VISIBLE);
        this.btnRefresh.setVisibility(View.VISIBLE);

        if (!info) {
            this.mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            this.btnRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, while the view references still point at the last inflated
        // views.
        hidePDialog();
    }

    /**
     * Hides the empty-state block and makes the progress bar visible.
     */
    private void hidePDialog() {


        this.mlinearlayout.setVisibility(View.GONE);
        this.mProgressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after the first CreateView, so with the flag set the gallery is
        // requested twice at start.
        if (session.IsUserFromPickingImages()) {
            /** Show the cached gallery data first, then reload it ***/
            if (session.getGalleryDataStores() == null) {
                getGallery();
            } else {
                // Cached JSON is drawn at once, and the getGallery that follows replaces it when
                // the fresh response arrives.
                processGalleryItems(session.getGalleryDataStores());
                getGallery();
            }
        } else {
            // Without the flag nothing is reloaded, and the grid keeps its current content.
            Utils.doNothing();
        }

    }


}
