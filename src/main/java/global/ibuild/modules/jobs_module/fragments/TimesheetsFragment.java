/*
 * Builds worker rows from a fixed JSON string and shows an empty-state panel when none result.
 * loadData passes that JSON to processDefaultDataItems, which hides the progress bar, clears
 * discoverList for a default load, parses each data element into a Current_Timesheet_Model, and
 * hands it to AddAllQuotationstoAdapter. The size of discoverList after parsing decides whether
 * showMLinearInfoRefresh displays the "nothing yet" message. The progress bar's visibility at
 * creation decides whether the first load happens at all. The slide-up panel fields are static, so
 * every instance of this fragment shares them.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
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

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.projects_module.adapters.EventsAppAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.Current_Timesheet_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists current workers with pull-to-refresh, an empty/no-internet panel and a sliding "events"
 * panel. Rows are loaded at creation when online, and from the refresh button or a pull-to-refresh.
 */
public class TimesheetsFragment extends IbuildFragment {

	private RecyclerView mRecyclerView;
	private ProjectsAppAdapter mAdapterWorkers;
	private ProgressBar mProgressbar;
	/**
	 * Static: shared by all instances of this fragment.
	 */
	private static EventsAppAdapter mAdapterEventsSlideUp;
	private LinearLayout mlinearlayout;
	private iBUILDTextView mTextView;
	private iBUILDTextView mTextView2;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private SessionManager session;
	private ImageView sadimg;
	private ImageView nointernetimg;
	private iBUILDButton btnRefresh;
	/**
	 * Static and reassigned on every CreateView, so it refers to the panel of the most recently
	 * created view.
	 */
	private static SlidingUpPanelLayout mLayout;
	/**
	 * Parsed rows. It is cleared on each default load, and its size after parsing decides whether
	 * the empty panel appears.
	 */
	private List<DisplayableItem> discoverList = new ArrayList<>();

	/**
	 * Load type that clears the list and adds rows to the adapter. Type 2 instead removes a null
	 * item from the adapter first. Only this value is passed in this class.
	 */
	private int LOAD_DEFAULT = 0;

	@Override
	public View CreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View RootView = inflater.inflate(R.layout.fragment_list_shared,
				container, false);

		// Keeps the fragment instance, and so its fields, across configuration changes.
		setRetainInstance(true);

		// Initialise the local database helper
		new DAO(getActivity());
		
		session = SessionManager.session();
		
		mProgressbar = (ProgressBar) RootView
				.findViewById(R.id.fragment_list_progressbar);
		// Visibility here also acts as the flag checked at the end of CreateView. Offline means no
		// initial load.
		if (RssConnectionDetector.isConnectingToInternet(RootView.getContext()) == false) {
			mProgressbar.setVisibility(View.GONE);
		} else {
			mProgressbar.setVisibility(View.VISIBLE);
		}

		mProgressbar.getIndeterminateDrawable().setColorFilter(
				Color.BLACK, PorterDuff.Mode.MULTIPLY);

		btnRefresh = (iBUILDButton) RootView
				.findViewById(R.id.fragment_list_refresh);

		sadimg = (ImageView) RootView.findViewById(R.id.sadimage);
		nointernetimg = (ImageView) RootView.findViewById(R.id.nointernetimg);

		mTextView = (iBUILDTextView) RootView
				.findViewById(R.id.fragment_list_inf);
		mTextView2 = (iBUILDTextView) RootView
				.findViewById(R.id.fragment_list_inf_two);

		mlinearlayout = (LinearLayout) RootView
				.findViewById(R.id.fragment_list_emptyln);
		mlinearlayout.setVisibility(View.GONE);

		// Stays hidden until showMLinearInfoRefresh reveals it for an info message.
		btnRefresh.setVisibility(View.GONE);

		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/ITC Franklin Gothic Book Cyrillic.ttf");
		btnRefresh.setTypeface(tf);
		mTextView.setTypeface(tf);
		mTextView2.setTypeface(tf);

		mRecyclerView = (RecyclerView) RootView.findViewById(R.id.my_recycler_view);
		// Tapping refresh reloads the fixed data with a default load, replacing the current rows.
		btnRefresh.setOnClickListener(new IbuildClickListener(TimesheetsFragment.this, btnRefresh) {

			@Override
			public void Click(View v) {
				loadData();
			}
		});
		mSwipeRefreshLayout = (SwipeRefreshLayout) RootView.findViewById(R.id.swipe_mainview_fragment_list_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
		mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
		// The spinner is stopped in both branches. Offline shows the panel with info false, which
		// swaps in the no-internet text and hides the refresh button.
		Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
			boolean connected = AppConfig.hasActiveInternetConnection(getContext());
			if (connected) {
				mSwipeRefreshLayout.setRefreshing(false);
				loadData();
			} else {
				mSwipeRefreshLayout.setRefreshing(false);
				showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found___, false);
				Utils.doNothing();
			}
		});
			
		mRecyclerView = (RecyclerView) RootView.findViewById(R.id.my_recycler_view);
		mRecyclerView.setHasFixedSize(true);
		
		RecyclerView.LayoutManager mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(RootView.getContext());
		mRecyclerView.setLayoutManager(linearLayoutManager);
		// The callback given to the adapter only performs a connectivity check.
		mAdapterWorkers = new ProjectsAppAdapter(mRecyclerView, discoverList, () -> {
			if (!AppConfig.hasActiveInternetConnection(getContext())) {
				Utils.doNothing();
			}
		},getContext());
		
//################################################################ START: SLIDE UP ###########################################################################//
		mLayout = (SlidingUpPanelLayout) RootView.findViewById(R.id.sliding_layout);

		ProgressBar mProgressBarSlide = (ProgressBar) RootView.findViewById(R.id.slide_up_progressbar);
		LinearLayout mdragview = (LinearLayout) RootView.findViewById(R.id.dragView);

		LinearLayout ln_main_title = (LinearLayout) RootView.findViewById(R.id.main_title_layout);
		iBUILDButton main_title = (iBUILDButton) RootView.findViewById(R.id.main_title);
		iBUILDButton smalltitle = (iBUILDButton) RootView.findViewById(R.id.open_all_Button);

		RecyclerView mRecyclerView_Slide = (RecyclerView) RootView.findViewById(R.id.my_recycler_view_slideup);


		mLayout.setAnchorPoint(0.9f);

		mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

			}
		});


		//Collapses the sliding panel when the faded area is clicked
		mLayout.setFadeOnClickListener(new IbuildClickListener(TimesheetsFragment.this, mLayout) {

					@Override
					public void Click(View v) {
						mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					}
				});

		mdragview.setVisibility(View.VISIBLE);

		main_title.setText(R.string.events);

		ln_main_title.setVisibility(View.VISIBLE);

		// The events list starts with no adapter; nothing here fills it.
		mRecyclerView_Slide.setAdapter(null);
		mRecyclerView_Slide.setHasFixedSize(true);
		mRecyclerView_Slide.setLayoutManager(new LinearLayoutManager(RootView.getContext()));


		LinearLayout mdragviewEmpty = (LinearLayout) RootView.findViewById(R.id.slide_up_empty);
		iBUILDButton btnrefresh = (iBUILDButton) RootView.findViewById(R.id.refresh_button_slideup);

		// These locals shadow the fields of the same names and refer to the slide-up views. The
		// fields keep pointing at the main list's views.
		ImageView sadimg = (ImageView) RootView.findViewById(R.id.sadimage_slideup);
		ImageView nointernetimg = (ImageView) RootView.findViewById(R.id.nointernetimg_slideup);

		iBUILDTextView mTextView = (iBUILDTextView) RootView.findViewById(R.id.message_one_slideup);

		// This is the main empty panel (the field), hidden again here.
		mlinearlayout.setVisibility(View.GONE);
		mTextView.setTypeface(tf);
		btnrefresh.setTypeface(tf);
		main_title.setTypeface(tf);
		smalltitle.setTypeface(tf);

//################################################################ END: SLIDE UP ############################################################################//

		if (mProgressbar.getVisibility() == View.VISIBLE) {
			loadData();
		}

		return RootView;
	}

	/**
	 * Each call replaces the list with the same fixed data, because LOAD_DEFAULT clears
	 * discoverList first.
	 */
	private void loadData() {
		JSONObject mJSONObject = getDummyWorkersData();
		processDefaultDataItems(mJSONObject, LOAD_DEFAULT);
	}

	/**
	 * Returns a parsed object holding error, message and a one-element data array, in the shape
	 * processDefaultDataItems reads.
	 */
	private JSONObject getDummyWorkersData() {
		String demo = "{\n" +
				"\"error\":\"0\",\n" +
				"\"message\":\"successful\",\n" +
				"\"data\":[\n" +
				"{\n" +
				"\"worker_name\":\"Jane Sample\",\n" +
				"\"worker_id\":\"1\",\n" +
				"\"worker_role\":\"Carpenter\",\n" +
				"\"project_name\":\"Mall Roofing\",\n" +
				"\"working_status\":\"ongoing\"\n" +
				"}\n" +
				"]\n" +
				"}";
		return Utils.jsonify(demo);
	}

	/**
	 * Example: a data array with one element gives a discoverList size of 1, and the row reaches
	 * the adapter. An empty array leaves the size at 0, and the info message appears with the
	 * refresh button.
	 */
	private void processDefaultDataItems(JSONObject result, final int loadType) {
		mProgressbar.setVisibility(View.GONE);
		try {
			if (loadType == LOAD_DEFAULT) {
				discoverList.clear();
			}

			if (loadType == 2) {
				mAdapterWorkers.removeItem(null);
			}

			JSONArray resultAR = result.getJSONArray("data");
			for (int i = 0; i < resultAR.length(); i++) {
				JSONObject CurrentQuotation = null;
				// Per-element try: a bad element is reported and skipped, and the loop continues
				// with the next one.
				try {
					CurrentQuotation = resultAR.getJSONObject(i);

					Current_Timesheet_Model current_timesheet_model = new Current_Timesheet_Model();

					current_timesheet_model.setWorkerName(CurrentQuotation.getString("worker_name"));
					current_timesheet_model.setWorkingStatus(CurrentQuotation.getString("working_status"));
					current_timesheet_model.setProjectName(CurrentQuotation.getString("project_name"));
					current_timesheet_model.setWorkerRole(CurrentQuotation.getString("worker_role"));
					current_timesheet_model.setWorkerId(Utils.getUserID(CurrentQuotation, "worker_id"));

					discoverList.add(current_timesheet_model);

					AddAllQuotationstoAdapter(current_timesheet_model, loadType);

				} catch (Exception quotationsLoopExc) {
					ExceptionHandler.handleAndContinue(quotationsLoopExc, (AppController.getAppContext()), this, result, loadType, resultAR, i, CurrentQuotation);
					hidePDialog();
				}
			}

		} catch (Exception processDefaultDataItemsExc) {

			ExceptionHandler.handleAndContinue(processDefaultDataItemsExc, (AppController.getAppContext()), this, result, loadType);
			hidePDialog();

		}

		// Runs after both the normal path and the catch path.
		if (discoverList.size() == 0) {
			showMLinearInfoRefresh(R.string.no_quotation_requests_received_yet, true);
		}

	}

	/**
	 * Hides the empty panel and, for a default load, adds the row and sets the adapter again on
	 * each element. Other load types add nothing to the adapter here.
	 */
	private void AddAllQuotationstoAdapter(DisplayableItem events_model, int loadType) {
		mlinearlayout.setVisibility(View.GONE);
		if (loadType == LOAD_DEFAULT) {
			mAdapterWorkers.addItem(events_model);
			mRecyclerView.setAdapter(mAdapterWorkers);
		}

	}

	/**
	 * When info is true, shows msg with the sad image and the refresh button. When false, replaces
	 * the text with the no-internet message and hides the button. The no-internet image stays
	 * hidden in both cases.
	 */
	private void showMLinearInfoRefresh(final int msg, final boolean info) {

		mTextView.setText(msg);
		mTextView.setVisibility(View.VISIBLE);
		mTextView2.setVisibility(View.GONE);
		mlinearlayout.setVisibility(View.VISIBLE);
		sadimg.setVisibility(View.VISIBLE);
		nointernetimg.setVisibility(View.GONE);
		btnRefresh.setVisibility(View.VISIBLE);

		if (!info) {
			mTextView.setText(R.string.too_bad_no_internet_connection_found___);
			btnRefresh.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaves both the empty panel and the progress bar hidden as the fragment goes away.
		hidePDialog();
	}

	/**
	 * Also called after parse errors, which hides the panel until the size check below shows it
	 * again.
	 */
	private void hidePDialog() {
		mlinearlayout.setVisibility(View.GONE);
		mProgressbar.setVisibility(View.GONE);
	}
}
