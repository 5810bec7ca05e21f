/*
 * Shows the payment gateways the user can pick, loading them from the session cache first and then
 * from the server. CreateView binds the list, empty-state and slide-up panel views, wires
 * swipe-to-refresh and the refresh button to loadData, and calls loadData once. loadData renders
 * any cached JSON through processPaymentGateways and then always requests a fresh copy through
 * getAllPaymentGateways, whose response is cached in the session and passed to the same method.
 * processPaymentGateways resets the shared adapter over discoverList and adds each gateway through
 * AddAllCategoriestoAdapter, or shows the empty state when the server reports no gateways.
 */
package global.ibuild.modules.payments_module.fragments;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.payments_module.models.Payment_Gateways_Model;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class PaymentGatewaysFragment extends IbuildFragment {
    /**
     * Log tag passed to Utils.LogI for the gateway response.
     */
    private static final String TAG = "PaymentGatewaysFragment";

    /**
     * Created once in CreateView over discoverList; each processPaymentGateways run resets it, and
     * each added gateway re-attaches it to mRecyclerView.
     */
    private ProjectsAppAdapter mAdapterGateways;
    private ProgressBar mProgressbar;
    private LinearLayout mlinearlayout;
    private iBUILDTextView mTextView;
    private iBUILDTextView mTextView2;
    private iBUILDButton btnRefresh;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ImageView sadimg;
    private ImageView nointernetimg;
    /**
     * Static, so it holds the panel of the most recently created view; the fade-click listener
     * collapses this panel.
     */
    private static SlidingUpPanelLayout mLayout;
    private SessionManager session;



    /**
     * Backing list given to the adapter at construction and again on every reset.
     */
    private List<DisplayableItem> discoverList = new ArrayList<>();

    public PaymentGatewaysFragment() {
    }


    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_all_gateways, container, false);
        // Keeps this fragment instance across configuration changes, so fields such as
        // discoverList and the adapter survive a rotation.
        this.setRetainInstance(true);
        final DAO db = new DAO(getActivity());
        session = SessionManager.session();

        //UI FOR THE MAIN/MIDDLE VIEW
        mProgressbar =  (ProgressBar) view.findViewById(R.id.fragment_list_progressbar);
        // MULTIPLY with black tints the indeterminate spinner dark.
        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
        btnRefresh = (iBUILDButton) view.findViewById(R.id.fragment_list_refresh);

        //IF THERE IS NO INTERNET
        sadimg = (ImageView)view.findViewById(R.id.sadimage);
        nointernetimg = (ImageView)view.findViewById(R.id.nointernetimg);
        mTextView =  (iBUILDTextView)view.findViewById(R.id.fragment_list_inf);
        mTextView2 =  (iBUILDTextView)view.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout)view.findViewById(R.id.fragment_list_emptyln);
        // The empty-state block and refresh button start hidden; showMLinearInfoFollowTopics is
        // what reveals the empty state.
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        //SET_TYPEFACE...
        Typeface mythc = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(mythc);
        mTextView.setTypeface(mythc);
        mTextView2.setTypeface(mythc);

        //INSTANTIATE THE SWIPELAYOUT MANAGER
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon,
                R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // Only with an active connection does the pull stop the refresh indicator and reload;
        // offline, the callback does nothing.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            // check internet
           if(AppConfig.hasActiveInternetConnection(getContext())) {
               mSwipeRefreshLayout.setRefreshing(false);
               loadData();
           } else {
               Utils.doNothing();
           }
        });

        //ADD CLICK LISTENER TO THE "REFRESH BUTTON"
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                // Re-runs the full load: cached list first, then a network fetch.
                loadData();
            }


        });
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // Kept hidden until AddAllCategoriestoAdapter adds the first gateway.
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setHasFixedSize(true);
        //LayoutManagers, for Grids, and for Horizontal Items
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext());
        // The gateways are shown as a plain vertical list.
        mRecyclerView.setLayoutManager(mLayoutManager);


        //CREATE ADAPTER
        mAdapterGateways = new ProjectsAppAdapter(mRecyclerView, discoverList, () -> {
            //HANDLE VIEW MORE...
        }, getContext());

        //FOR SLIDE UP(OVERALL VIEW)
        mLayout = (SlidingUpPanelLayout) view.findViewById(R.id.slideupoverall);
        //FOR SLIDE UP(IN THE SLIDE UP PANEL)
        final ProgressBar mMProgressbar =  (ProgressBar) view.findViewById(R.id.slide_up_progressbar);
        final LinearLayout mmlinearlayout = (LinearLayout)view.findViewById(R.id.slide_up_empty);
        final iBUILDButton btnRefreshAlso = (iBUILDButton) view.findViewById(R.id.refresh_button_slideup);
        final ImageView sadimgAlso = (ImageView)view.findViewById(R.id.sadimage_slideup);
        final ImageView nointernetimgAlso = (ImageView)view.findViewById(R.id.nointernetimg_slideup);
        final iBUILDTextView mmTextViewAlso =  (iBUILDTextView)view.findViewById(R.id.message_one_slideup);

        final LinearLayout dragView = (LinearLayout) view.findViewById(R.id.dragView);
        final LinearLayout mainTitleLayout =  (LinearLayout)view.findViewById(R.id.main_title_layout);
        final iBUILDButton mainTitle =  (iBUILDButton)view.findViewById(R.id.main_title);
        final iBUILDButton openAllButton =  (iBUILDButton)view.findViewById(R.id.open_all_Button);

        //THIS IS THE RECYCLER FOR THE SLIDE UP, WEN THE USER CLICKS "VIEW ALL"
        final RecyclerView slideupRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view_slideup);
        // Lets the panel rest at 90% of its slide range.
        mLayout.setAnchorPoint(0.90f);


        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                    SlidingUpPanelLayout.PanelState newState) {
            }
        });

        // Tapping the faded area outside the panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        dragView.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.categories);
        mainTitleLayout.setVisibility(View.VISIBLE);
        // The slide-up list has no adapter, so it shows no rows.
        slideupRecyclerView.setAdapter(null);
        slideupRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager slideupmLayoutManager = new LinearLayoutManager(view.getContext());
        slideupRecyclerView.setLayoutManager(slideupmLayoutManager);

        mlinearlayout.setVisibility(View.GONE);
        mmTextViewAlso.setTypeface(mythc);
        btnRefreshAlso.setTypeface(mythc);
        mainTitle.setTypeface(mythc);
        openAllButton.setTypeface(mythc);

        // First load runs as soon as the view is built.
        loadData();

        return view;
    }

    private void loadData() {
        // An empty string or the literal "data" in the session counts as no cached list, so only
        // the network fetch runs.
        if (session.getPaymentGatewaysDATA().equals("")||(session.getPaymentGatewaysDATA().equals("data"))){
            getAllPaymentGateways(AppConfig.PAYMENT_GATEWAYS_URL());
        } else {
            try {
                 // Cached JSON is drawn immediately so the list appears before the network reply.
                 processPaymentGateways(new JSONObject(session.getPaymentGatewaysDATA()));
            } catch (JSONException jj) {
                // A corrupt cache is reported and skipped; the fetch below still runs.
                ExceptionHandler.handleAndContinue(jj, AppController.getAppContext(), this);
            }
            // A fresh fetch follows the cached render; its response replaces the list through
            // processPaymentGateways.
            getAllPaymentGateways(AppConfig.PAYMENT_GATEWAYS_URL());
        }
    }

    private void processPaymentGateways(JSONObject rawdata) {


        // Hides the spinner and list and detaches the adapter before rebuilding, so the list stays
        // hidden if no gateway is added.
        mProgressbar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setAdapter(null);
        // Re-caches the raw JSON, so the cached-render path writes back the same string it just
        // read.
        session.setPaymentGatewaysDATA(rawdata.toString());

        // Resets the adapter over discoverList before the loop adds entries.
        mAdapterGateways.resetItems(discoverList);

        int error;
        try {

            // Check for error node in json
            error = Utils.getErrorCode(rawdata);

            // Error code 1 from the server means no gateways; the empty state shows the
            // no-gateways message.
            if (error == 1) {
                // no payment gateways available
                showMLinearInfoFollowTopics(R.string.no_payment_gateways_found, true,"", true);
            } else {
                // add each gateway; "group" gateways are only offered for withdrawals
                JSONArray feedArray = rawdata.getJSONArray("data");

                for (int i = 0; i < feedArray.length(); i++) {
                    // A missing "name", "api_path" or "image_url" throws into the catch below;
                    // gateways added before that entry stay listed and later ones are skipped.
                    JSONObject debtsObj = feedArray.getJSONObject(i);

                    Payment_Gateways_Model item = new Payment_Gateways_Model();
                    item.setName(debtsObj.getString("name"));
                    item.setApiUrl(debtsObj.getString("api_path"));
                    item.setImageUrl(debtsObj.getString("image_url"));

                    // Example: a name "Cash Group" lowercases to "cash group", so it is listed
                    // only when the current transaction type is WITHDRAWAL; a name without "group"
                    // is always listed.
                    if (debtsObj.getString("name").toLowerCase().contains("group")) {
                        if (session.getCurrentUserTransactionType() == TransactionType.WITHDRAWAL) {
                            AddAllCategoriestoAdapter(item);
                        }
                    } else {
                        AddAllCategoriestoAdapter(item);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure is reported with the raw data and the fragment stays
            // usable.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata);
        }
    }

    private void AddAllCategoriestoAdapter(DisplayableItem addItem) {
        // Runs once per gateway: logs the item, hides the empty state, appends it and re-attaches
        // the adapter that processPaymentGateways detached.
        Utils.LogI("ADDING EVENT: ==>", addItem);
        mlinearlayout.setVisibility(View.GONE);
        mAdapterGateways.addItem(addItem);
        mRecyclerView.setAdapter(mAdapterGateways);
        mProgressbar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     *
     * shows the empty-state layout with the given messages
     *
     */
    private void showMLinearInfoFollowTopics(final int msg1, final boolean msg2, final String msg3, final boolean msg4) {
        //what to show in the message bar, when all fails..
        final int messageOne = msg1;
        // msg2 and msg4 only select overrides of the first message; msg3 is rendered as HTML in
        // the second line.
        final boolean messageTwo = msg2;
        final String messageTwoHTML = msg3;
        final boolean messageThree = msg4;

        //Will show the message "No Payment Gateways"
        mTextView.setText(messageOne);
        //Will show a prompt below the above message
        mTextView2.setText(Html.fromHtml(messageTwoHTML));
        // Both message lines are shown together with the empty-state block.
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);

        //SHOW LINEAR LAYOUT
        mlinearlayout.setVisibility(View.VISIBLE);
        // The sad image is used here; the no-internet image stays hidden.
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);

        //HIDE REFRESH BUTTON
        btnRefresh.setVisibility(View.GONE);

        // A false msg2 replaces the first message; the only caller passes true, so this does not
        // run there.
        if (!messageTwo){
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }

        // Runs after the msg2 check, so when both flags are false this text is the one that
        // remains.
        if (!messageThree){
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }

    }


    @Override
    public void onDestroy() {
        // After the base teardown the empty state and spinner are hidden.
        super.onDestroy();

        // hide the empty-state layout and the progress bar
        hidePDialog();
    }
    private void hidePDialog() {
        // Hides the empty-state block and spinner.
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }
    /**
     *
     * get list of all payment gateways to populate the list
     *
     */
    private void getAllPaymentGateways (String uri){
        // The spinner shows during the request; processPaymentGateways hides it, while the error
        // path only shows a toast.
        mProgressbar.setVisibility(View.VISIBLE);
        final JsonObjectRequest all_urls_req;
        // Tag under which the request is queued in AppController.
        String tag_string_req = "re_login_social";

        // GET with an empty JSON body; a network error is shown as a toast and leaves the current
        // list as it is.
        all_urls_req = new IbuildJsonObjectRequest(Request.Method.GET, uri, new JSONObject(),
                response -> {
                    Utils.LogI(TAG, "ALL QUESTIONS Response: ", response);
                    // Caches the reply before processing, so the next loadData can render it at
                    // once.
                    session.setPaymentGatewaysDATA(response.toString());

                    //pass to "processPaymentGateways(JSONObject response)" which handles the response
                    //by populating the arraylist, and then updating the adapter
                    processPaymentGateways(response);

                },
                error -> Utils.toastException(getActivity(), error))
        {
            // Headers come from AppConfig for the current session user.
            @Override
            public Map<String, String> getHeaders() {
                //pass the headers to our request object
                return AppConfig.getHeadersForJsonUSER(session, PaymentGatewaysFragment.this);
            }
        };
        //set long timeout
        all_urls_req.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above gives one retry and a 0 ms initial timeout, which Volley's
        // URL-connection stack treats as no timeout.
        AppController.getInstance().addToRequestQueue(all_urls_req,tag_string_req);
    }


}
