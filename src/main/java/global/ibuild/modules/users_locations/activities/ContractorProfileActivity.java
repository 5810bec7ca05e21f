/*
 * Shows a contractor business profile and lets its owner attach documents. onCreate picks the
 * business id from the launch intent or falls back to the logged-in business, stores it in the
 * session, then setupViews binds the views, decides what to show from the logged-in user type and
 * whether the ids match, and starts the document fetch. Each onResume and each pull-to-refresh
 * calls populatePage, whose one combined request feeds the profile, the project history and the
 * certifications handlers in that order. App bar scrolling drives threshold-based visibility
 * flags, and a picked file is added to the shared documents list before an AsyncTask uploads it.
 */
package global.ibuild.modules.users_locations.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.IbuildRecyclerView;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration;
import global.ibuild.modules.main_files.forms.contractor_hire.ContractorHireActivity;
import global.ibuild.modules.main_files.forms.request_quote.RequestQuoteActivity;
import global.ibuild.modules.main_files.forms.worker_qualifications.AddCertificationActivity;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.Contractor_Model;
import global.ibuild.modules.projects_module.models.Projects_Model_Viewing;
import global.ibuild.modules.shared_files.FileUtils;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildOnRefreshListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.adapters.CertificationsAdapter;
import global.ibuild.modules.users_locations.adapters.ContractorDocumentAdapter;
import global.ibuild.modules.users_locations.models.Certification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as an app bar offset listener in onCreate, so every scroll of the collapsing
 * header reaches onOffsetChanged.
 */
public class ContractorProfileActivity extends IbuildAppCompatActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * These four flags record the current state of each header element, so an animation is
     * requested only when a scroll fraction crosses a threshold and not on every offset event.
     */
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;
    private boolean isProfileImageVisible = true;
    private boolean isBackgroundImageVisible = true;

    /**
     * Request code passed to the file chooser in browseDocuments; onActivityResult ignores any
     * result that does not carry this exact code.
     */
    private static final int            REQUEST_CODE_DOC = 10981;
    /**
     * Thresholds are fractions of the app bar's total scroll range. For example, with a range of
     * 400 and an offset of -150 the fraction is 0.375: the title details are past 0.3 and hide,
     * while the profile image (0.6) and background (0.8) stay.
     */
    private static final float          PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final float          PERCENTAGE_TO_HIDE_PROF_IMAGE = 0.6f;
    private static final float          PERCENTAGE_TO_HIDE_BACKGROUND_IMAGE = 0.8f;
    private static final float          PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    /**
     * Duration passed to startAlphaAnimation for every visibility change made by the scroll
     * handlers.
     */
    private static final int            ALPHA_ANIMATIONS_DURATION = 200;


    private iBUILDTextView                          mTitle;
    private LinearLayout                            mTitleContainer;
    private SweetAlertDialog                        pDialog;
    private ImageView                               profPic;
    private RatingBar                               ratingBarIndicatorAverage;
    private RatingBar                               ratingBarIndicatorProfessionalism;
    private RatingBar                               ratingBarIndicatorSpeed;
    private RatingBar                               ratingBarIndicatorQuality;
    private iBUILDTextView                          averageRatingValue;
    private iBUILDTextView                          professionalismRatingValue;
    private iBUILDTextView                          speedRatingValue;
    private ImageView                               verificationBadgeImage;
    private iBUILDTextView                          qualityRatingValue;
    private LinearLayout                            profileReviewsLayout;
    private NestedScrollView                        wholeLayoutView;
    /**
     * Stays null until the first successful profile response; the floating button handlers and the
     * collapsed toolbar title read it at the moment they run.
     */
    private Contractor_Model                        contractorModel;
    private ImageView                               profileBackgroundImage;
    private AppBarLayout                            mAppBarLayout;
    private RecyclerView                            historyRecyclerView;
    private iBUILDButton                            viewReviewsButton;
    private TextView                                noReviewsTag;
    private iBUILDTextView                          no_document_empty;
    private iBUILDTextView                          profileFullName;
    private iBUILDTextView                          profileMobileNumber;
    private iBUILDTextView                          profileEmailAddress;
    private iBUILDTextView                          profileCountry;
    private iBUILDTextView                          profileName;
    private iBUILDTextView                          addDocument;
    private RecyclerView                            recyclerViewDocuments;
    private ImageView                               backgroundImage;
    private LinearLayoutManager                     mLayoutManager;
    /**
     * Shared with ContractorDocumentAdapter: the server fetch and a locally picked file both add
     * to it, and the adapter is notified after each change.
     */
    private List<Document>                          documents = new ArrayList<>();
    private ContractorDocumentAdapter               contractorDocumentAdapter;
    SwipeRefreshLayout                              refresh;
    private FloatingActionMenu                      actionFam;

    // Documents' Upload Variables
    private Uri                                     fileUri;
    /**
     * Written by onActivityResult and uploadFile and read by UploadFilesToServer in the
     * background, so it must hold the path before the task is executed.
     */
    String                                          selectedFilePath = null;

    private SessionManager                          session;
    /**
     * Resolved once in onCreate and reused by every populatePage call and by the certification
     * edit check.
     */
    private ID.Business                             businessId;
    private ProjectsAppAdapter                      mAdapterWorkingHistory;
    /**
     * Handed to ProjectsAppAdapter when it is built; processProjectsData clears and refills it on
     * each successful projects response.
     */
    private ArrayList<DisplayableItem> historyList = new ArrayList<>();

    private CertificationsAdapter certificationsAdapter;
    private IbuildRecyclerView certificationsRecycler;
    private FrameLayout certificationsEmpty;

    /**
     * The order of steps matters: session fields are reset before setupViews reads them, and
     * bindToolbar must run before the offset listener is added because it assigns mAppBarLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractor_profile);
        // Initializing variables
        session = SessionManager.session();
        // Clears the viewed-user state left over from a previously opened profile, so a stale
        // discussion code or ratings data is not shown for this business.
        session.setCurrentDiscussionSessionCode( "" );
        session.setTypeOfBusinessBeingViewed( "business" );
        session.setUserTypeCurrentlyBeingViewed( "business" );
        session.setUserbeingViewedRatingsData( null );

        // contractors are logged in and viewing their profiles
        // customers are either logged in or anonymous and viewing a profile
        // parse the business id and set it as the business being viewed
        final Intent intent = getIntent();
        // An explicit business id in the intent takes precedence; without it the profile shown is
        // the logged-in contractor's own business.
        if (intent.hasExtra(ExtrasTag.business_id.name())) {
            businessId = ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id));
        } else {
            businessId = session.getBusinessLoggedInId();
        }

        // setupViews reads this back from the session to fetch documents and to decide whether the
        // viewer owns the profile.
        session.setBusinessBeingViewedId( businessId );

        bindToolbar();
        // mAppBarLayout is only assigned inside bindToolbar, so this registration has to come
        // after that call.
        Utils.addOnOffsetChangedListener(mAppBarLayout, this);

        // Progress dialog
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorAccent));
        pDialog.setTitleText( getString(R.string.loading) );
        pDialog.setCancelable( false );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.yourTranslucentColor)));
        // The toolbar title starts hidden; handleToolbarTitleVisibility shows it once the header
        // is almost fully collapsed.
        startAlphaAnimation(mTitle, 0, View.INVISIBLE);

        setupViews();
    }

    /**
     * Fills the basic info rows from values already cached in the session for the viewed business,
     * so the page shows data before the network replies; setUpProfileData later overwrites them
     * with server values.
     */
    private void setupViews()
    {
        // The profile being viewed belongs to a CONTRACTOR
        session.setUserTypeCurrentlyBeingViewedSPECIFIC_ROLE( AppConfig.contractor );
        wholeLayoutView = findViewById(R.id.wholelayout);
        final FloatingActionButton editFab = findViewById(R.id.editFab );
        profileFullName = findViewById(R.id.basic_info_name );
        profileFullName.setText(getString(R.string.name_with_arg, session.getBusinessBeingViewedName()));
        profileMobileNumber = findViewById(R.id.basic_info_mobile );
        final iBUILDTextView businessIdText = findViewById(R.id.basic_info_business_id );
        profileMobileNumber.setText(getString(R.string.mobile_number_with_arg, session.getBusinessBeingViewedPhone()));
        profileEmailAddress = findViewById(R.id.basic_info_email );
        profileEmailAddress.setText(getString(R.string.email_with_arg, session.getBusinessBeingViewedEmail()));
        profileCountry = findViewById(R.id.basic_info_country );
        final ClientCountry country = session.getBusinessBeingViewedCountry();
        // A missing country produces an empty string, which the visibility check below then treats
        // as empty and hides.
        profileCountry.setText(country == null ? "" : getString(R.string.country_with_arg, country.localize(this)));
        profileReviewsLayout = (LinearLayout) findViewById(R.id.ratingslayout);
        noReviewsTag = (TextView) findViewById(R.id.noreviewstext);
        certificationsRecycler = findViewById(R.id.recyclerCertificate);
        certificationsEmpty = findViewById(R.id.certificateEmpty);

        verificationBadgeImage = findViewById(R.id.verification_badge_image);
        final ImageView verificationBadgeImageRfmb = findViewById(R.id.verification_badge_image_rfmb);
        final iBUILDTextView titleVerificationRfmb = findViewById(R.id.title2_verification_rfmb);
        final iBUILDTextView titleVerificationNca = findViewById(R.id.title2_verification_nca);
        viewReviewsButton = (iBUILDButton) findViewById( R.id.viewReviewsButton );
        addDocument = findViewById( R.id.contractor_add_document );
        no_document_empty= findViewById(R.id.no_document_empty);
        recyclerViewDocuments= findViewById( R.id.recycler_view_documents );
        refresh=findViewById(R.id.swiperefresh);
        actionFam=findViewById(R.id.actionFam);
        // Ratings stay hidden and a loading message is shown until processAllRatingsData decides
        // whether reviews exist.
        profileReviewsLayout.setVisibility(View.GONE);
        viewReviewsButton.setVisibility(View.GONE);


        noReviewsTag.setVisibility( View.VISIBLE );
        noReviewsTag.setText(getString(R.string.loading_reviews_profile));
        // Each row is hidden when its full displayed text is empty or exactly "data"; the
        // comparison is against the whole formatted string, not just the value.
        if (profileCountry.getText().equals("") || profileCountry.getText().equals("data"))
        {
            profileCountry.setVisibility( View.GONE );
        }
        if (profileMobileNumber.getText().equals("") || profileMobileNumber.getText().equals("data"))
        {
            profileMobileNumber.setVisibility( View.GONE );
        }
        if (profileFullName.getText().equals("") || profileFullName.getText().equals("data"))
        {
            profileFullName.setVisibility( View.GONE );
        }
        if (profileEmailAddress.getText().equals("") || profileEmailAddress.getText().equals("data"))
        {
            profileEmailAddress.setVisibility( View.GONE );
        }
        // Applied after the checks above, so the email row is hidden for every viewer who is not
        // logged in as a contractor, whatever its text.
        if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.contractor) {
            profileEmailAddress.setVisibility( View.GONE );
        }

        // Uses the logged-in business's cached NCA flag at startup; processProfileData later sets
        // the same badge from the fetched contractor entry.
        if (session.isCurrentBusinessLoggedInNCAVerified()) {
            verificationBadgeImage.setVisibility( View.VISIBLE );
            titleVerificationNca.setVisibility(View.VISIBLE );
        } else {
            verificationBadgeImage.setVisibility( View.GONE );
            titleVerificationNca.setVisibility(View.GONE );
        }

        // The second badge pair depends only on the session flag checked here and is not touched
        // again after the profile loads.
        if (session.isBusinessKFMBVerified())
        {
            verificationBadgeImageRfmb.setVisibility( View.VISIBLE );
            titleVerificationRfmb.setVisibility(View.VISIBLE );
        } else {
            verificationBadgeImageRfmb.setVisibility( View.GONE );
            titleVerificationRfmb.setVisibility(View.GONE );
        }

        // Documents scroll horizontally in a fixed-size list backed by the shared documents list.
        recyclerViewDocuments.setHasFixedSize( true );
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation( LinearLayoutManager.HORIZONTAL );
        // set the initial layout manager
        recyclerViewDocuments.setLayoutManager( mLayoutManager );

        // specify an adapter
        contractorDocumentAdapter = new ContractorDocumentAdapter(this,documents);
        recyclerViewDocuments.setAdapter( contractorDocumentAdapter );

        // This first handler opens the logged-in user's own profile screen; once the profile
        // loads, setUpProfileData registers another click handler on this same button that opens
        // the hire form.
        editFab.setOnClickListener(new IbuildClickListener(this) {
            @Override
            public void Click(View v)
            {
                // This means the current user is viewing their own profile - allow editing functionality
                session.setUserProfileToViewId(session.getUserId());
                session.setUserProfileToViewName(session.getUsername());
                final Intent myIntent = Utils.Intent(getApplicationContext(), CurrentUserProfileActivity2.class);
                Utils.putIntentExtra(myIntent, ExtrasTag.user_id, session.getUserId().val());
                Utils.putIntentExtra(myIntent, ExtrasTag.user_name, session.getFullname());
                Utils.startActivity(ContractorProfileActivity.this, myIntent);
            }
        });

        // The viewed user type is set to business again before the reviews screen opens inside
        // SharedMainActivity.
        viewReviewsButton.setOnClickListener(new IbuildClickListener(this,viewReviewsButton) {
            @Override
            public void Click(View v)
            {
                session.setUserTypeCurrentlyBeingViewed("business");
                final Intent myIntent = Utils.Intent(getApplicationContext(), SharedMainActivity.class);
                Utils.putIntentExtra(myIntent, ExtrasTag.name, ActivityName.REVIEWS_VIEW_ACTIVITY_NAME);
                Utils.startActivity(ContractorProfileActivity.this, myIntent);
            }
        });

        // The text uses the logged-in business id, but it only becomes visible below when that id
        // equals the viewed id, so whenever it is shown it matches the profile on screen.
        businessIdText.setText(getString(R.string.business_id_with_arg, session.getBusinessLoggedInId()));

        // The business ID is hidden unless the owner views the profile
        businessIdText.setVisibility(View.GONE);

        //Fetching documents
        final ID.Business business_id = session.getBusinessBeingViewedId();
        // The id read back from the session is the one stored in onCreate, so documents always
        // belong to the business being viewed.
        fetchDocuments(session.getBusinessBeingViewedId());

        // This means the current user is viewing their own profile
        // Showing the edit logo on top is dependent on whether the current user is a CONTRACTOR and
        // if the business_id matches the business_id of the user viewing - so that others cannot see the edit logo
        // But two things can Still be done
        // 1 - Logged In CONTRACTOR ------- viewing other CONTRACTORS        then the edit profile logo should not be displayed
        // 2 - Logged In CUSTOMERS ------------- viewing CONTRACTORS        then the edit profile logo should not be displayed
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            // The null check comes first so equals is never called on a null id; only the owning
            // contractor gets the edit button, the visible business id and the add-document icon.
            if (business_id != null && business_id.equals(session.getBusinessLoggedInId()))
            {
                editFab.setVisibility(View.VISIBLE);
                businessIdText.setVisibility( View.VISIBLE );
                // The right-hand drawable is the tap target that the touch listener below uses to
                // open the file chooser.
                addDocument.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.add_document, 0);
            } else {
                addDocument.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            addDocument.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        profPic = (ImageView) findViewById(R.id.profPic);
        profileBackgroundImage = (ImageView) findViewById(R.id.profile_background_image);

        profileName = (iBUILDTextView) findViewById(R.id.title2);
        iBUILDTextView profileUserTypee = (iBUILDTextView) findViewById(R.id.usertype);
        averageRatingValue = (iBUILDTextView) findViewById(R.id.average_rating_value);
        professionalismRatingValue = (iBUILDTextView) findViewById(R.id.professionalism_rating_value);
        speedRatingValue = (iBUILDTextView) findViewById(R.id.speed_rating_value);
        qualityRatingValue = (iBUILDTextView) findViewById(R.id.quality_rating_value);

        profileUserTypee.setText(R.string.contractor);

        // WORKING HISTORY

        historyRecyclerView = (RecyclerView) findViewById(R.id.historyRecyclerView);
        // Nested scrolling is turned off so this list scrolls with the outer NestedScrollView
        // rather than on its own.
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        historyRecyclerView.setNestedScrollingEnabled( false );

        // SKILLS
        RecyclerView skillsRecyclerView = (RecyclerView) findViewById(R.id.skills_RecyclerView);
        skillsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        skillsRecyclerView.setNestedScrollingEnabled( false );


        // The adapter is attached to historyRecyclerView only inside AddAllQuotationstoAdapter, so
        // the history list shows nothing until at least one project has been parsed.
        mAdapterWorkingHistory = new ProjectsAppAdapter(historyRecyclerView, historyList, () -> {

            if (AppConfig.hasActiveInternetConnection( this )) {
                Utils.doNothing();
            } else {
                Utils.doNothing();
            }

        }, this);

        View ratingHolderView = (View) findViewById( R.id.ratingHolder );

        ratingBarIndicatorAverage = (RatingBar) findViewById( R.id.ratingBar_average_rating );
        ratingBarIndicatorSpeed = (RatingBar) findViewById( R.id.ratingBar_speed_rating );
        ratingBarIndicatorProfessionalism = (RatingBar) findViewById( R.id.ratingBar_professionalism_rating );
        ratingBarIndicatorQuality = (RatingBar) findViewById( R.id.ratingBar_quality_rating );

        // The second operand is evaluated only for contractors because of the short-circuit &&,
        // and the ids are compared by their raw values rather than by object equality.
        final boolean canEditTask = (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) && (session.getBusinessLoggedInId().val() == businessId.val());
        // Adding a certification sends the logged-in business name and the user's phone to the
        // form; viewing one sends the whole Certification object as an extra.
        certificationsAdapter = new CertificationsAdapter(canEditTask, new CertificationsAdapter.CertificationListener() {
            @Override
            public void addCertification() {
                Intent intent =  Utils.Intent(ContractorProfileActivity.this, AddCertificationActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, session.getBusinessCurrentlyLoggedIn_NAME());
                Utils.putIntentExtra(intent, ExtrasTag.phone, session.getUser().getPhone_no());
                Utils.startActivity(ContractorProfileActivity.this, intent);
            }

            @Override
            public void viewCertification(Certification certification) {
                Intent intent =  Utils.Intent(ContractorProfileActivity.this, ViewCertificationActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.certification, certification);
                Utils.startActivity(ContractorProfileActivity.this, intent);
            }
        });
        certificationsRecycler.setHasFixedSize(true);
        certificationsRecycler.addItemDecoration(new SpacesItemDecoration(8));
        certificationsRecycler.setAdapter(certificationsAdapter);

        // Tapping the ratings holder currently does nothing
        ratingHolderView.setOnClickListener(new IbuildClickListener(this,ratingHolderView) {
            @Override
            public void Click(View v)
            {
            }
        });

        // Proceed to receive qoutes from this contractor button layout
        final LinearLayout proceedLayoutTwo = (LinearLayout) findViewById( R.id.proceed_layout_two );
        final iBUILDTextView proceedTextButtonTwo = (iBUILDTextView) findViewById( R.id.proceedbutton_two );
        proceedTextButtonTwo.setTypeface(AppConfig.getAppFont(this));
        // Customers never get the add-document icon, and only customers whose viewing type is
        // "browsing" see the proceed button; every other user type has it hidden.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer)
        {
            proceedLayoutTwo.setVisibility(View.GONE);
            addDocument.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Customer is browsing contractors, so the proceed button is shown
            if (session.getContractorProfileViewingType().equals( "browsing" ))
            {
                proceedLayoutTwo.setVisibility(View.VISIBLE);
            }
        } else {
            proceedLayoutTwo.setVisibility(View.GONE);
        }
        // Two screens are started in turn: the bids view first, then, after the quotation request
        // type is stored in the session, the add-bids form on top of it.
        proceedLayoutTwo.setOnClickListener(new IbuildClickListener(this,proceedLayoutTwo) {
            @Override
            public void Click(View v) {
                // Customer presses add quotation prompt so that they can then fill a quotation form
                openActivity( ActivityName.BIDS_VIEW_ACTIVITY_NAME.name() );
                session.setQuotationRequestTypeBeingSent( "quote_request" );

                openActivity( ActivityName.ADD_BIDS_VIEW_ACTIVITY_NAME.name() );
            }
        });
        // Only an ACTION_UP whose raw X lies at or beyond the start of the right padding area
        // opens the chooser; for example with right 1000 and total right padding 80, any x of 920
        // or more qualifies. Every event returns true, so the view consumes all touches.
        addDocument.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch landed on the right-hand drawable
                    if(event.getRawX() >= (addDocument.getRight() - addDocument.getTotalPaddingRight())) {
                        browseDocuments();
                        return true;
                    }
                }
                return true;
            }
        } );

        // Pull-to-refresh reloads profile, project history and certifications through
        // populatePage; documents are not fetched again here.
        Utils.setOnRefreshListener(refresh, new IbuildOnRefreshListener(this){

            @Override
            public void Refresh() {
                // REFRESHING THE PAGE FOR NEW RECORDS
                populatePage(businessId);
            }
        });
    }

    /**
     * Sends one list request built from three queries and expects the reply's "data" array in the
     * same order: index 0 the profile, 1 the projects, 2 the certifications. The progress display
     * is dismissed inside processProfileData on the success path and directly in the else branch.
     */
    private void populatePage(ID.Business business_id) {
        Utils.LogE(ContentValues.TAG, "Populating....");

        showProgress(getString(R.string.loading____1));
        Response.Listener<JSONObject> getMatchingQuotationsResponseListener = (Response.Listener<JSONObject>) response -> {
            // Collect jsonarray data
            final JSONArray results = response.optJSONArray("data");
            // When the response has no "data" array, nothing is processed; the refresh spinner is
            // stopped and the progress dialog dismissed in the else branch.
            if (results != null) {
                // Display contractor data
                final JSONObject profileData = Utils.getJSONObject(results, 0);
                processProfileData(profileData);

                // Display contractor history
                final JSONObject projectsData = Utils.getJSONObject(results, 1);
                processProjectsData(projectsData);

                final JSONObject certificationsData = Utils.getJSONObject(results, 2);
                processCertifications(certificationsData);

                refresh.setRefreshing(false);

            } else {
                dismissProgress();
                refresh.setRefreshing(false);
            }
        };

        // The business id is joined into each path through its string form; the projects query
        // asks for up to 1000 entries starting at offset 0.
        IbuildJsonArrayRequest makeJsonArrayRequest = Utils.makeSimpleListQuery(session, this, getMatchingQuotationsResponseListener,
                "businesses?businesses.id=" + business_id,
                "businesses/" + business_id +
                        "/involvedprojects?offset=0&limit=1000",
                "certifications?business_id=" + business_id);

        // Sets an initial timeout of 0 ms with Volley's default retry count and backoff
        // multiplier.
        makeJsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(makeJsonArrayRequest);
    }

    /**
     * Every screen opened this way is SharedMainActivity, which receives the given name under the
     * name extra.
     */
    private void openActivity(String detail)
    {
        Intent i = Utils.Intent(this, SharedMainActivity.class);
        Utils.putIntentExtra(i, ExtrasTag.name, detail);
        Utils.startActivity(this, i);
    }

    /**
     * Dismisses the progress display first so it closes even when the payload is rejected or
     * parsing throws. The entry at index 0 of the payload's own "data" array becomes the
     * contractor model; any exception is passed to the handler and the rest is skipped.
     */
    private void processProfileData(JSONObject rawdata) {
        dismissProgress();
        Utils.LogI(ContentValues.TAG, "Processing profile data");
        try
        {
            if ( AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext()))
            {
                final JSONArray data = rawdata.getJSONArray("data");
                if (data != null && data.length() > 0) {
                    final Contractor_Model entry = Contractor_Model.fromJson(data.getJSONObject(0));
                    setUpProfileData(entry);

                    // Initials are set first as a placeholder; Picasso then loads the avatar into
                    // both images and falls back to the default drawable if the load fails.
                    if (entry.getContractorAvatar().length() > 0) {
                        Utils.maybeSetInitials(profPic, entry);
                        Utils.maybeSetInitials(profileBackgroundImage, entry);
                        // Load image.
                        Utils.getPicasso(this)
                                .load(entry.getAvatar_url())
                                .error(R.drawable.ibuild_default)
                                .into(profPic);
                        Utils.getPicasso(this)
                                .load(entry.getAvatar_url())
                                .error(R.drawable.ibuild_default)
                                .into(profileBackgroundImage);
                    }
                    // NCA Badge
                    if (entry.getIsNCAVerified())
                    {
                        // The session flag is set to true here only for the logged-in business's own profile.
                        if (businessId != null && businessId.equals(session.getBusinessLoggedInId()))
                            session.setIsCurrentBusinessLoggedInNCAVerified(true);
                        verificationBadgeImage.setVisibility( View.VISIBLE );
                    } else {
                        verificationBadgeImage.setVisibility( View.GONE );
                    }
                }
            } else {
                Utils.toast(getBaseContext(), R.string.error_getting_contractor_data_);
            }
        }catch (Exception e)
        {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata);
            return;
        }
    }

    /**
     * Stores the model so the button handlers can read it when clicked. The action menu is hidden
     * only when a logged-in contractor views their own business; every other viewer sees it.
     */
    private void setUpProfileData(Contractor_Model currentlySelectedItem) {
        this.contractorModel = currentlySelectedItem;
        final ID.Business business_id = session.getBusinessBeingViewedId();
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            if (business_id != null && business_id.equals(session.getBusinessLoggedInId()))
            {
                actionFam.setVisibility( View.GONE );
            } else {
                actionFam.setVisibility( View.VISIBLE );
            }
        } else {
            actionFam.setVisibility( View.VISIBLE );
        }
        profileName.setText(currentlySelectedItem.getContractorName());
        // Each value is wrapped in a font tag with a fixed color and parsed by Html.fromHtml, so
        // the value is coloured while the label from the string resource keeps its normal style.
        final String profileNameTypeface = "<font color='#10345C'>" + currentlySelectedItem.getContractorName() + "</font>";
        profileFullName.setText(Html.fromHtml(getString(R.string.contractor_name_with_arg, profileNameTypeface)));
        final String profileMobile = "<font color='#10345C'>" + currentlySelectedItem.getContractorMobile() + "</font>";
        profileMobileNumber.setText(Html.fromHtml(getString(R.string.mobile_number_with_arg, profileMobile)));
        final String profileEmail = "<font color='#10345C'>" + currentlySelectedItem.getContractorEmail() + "</font>";
        profileEmailAddress.setText(Html.fromHtml(getString(R.string.email_with_arg, profileEmail)));
        final String profileCountryText = "<font color='#10345C'>" + currentlySelectedItem.getCountryName() + "</font>";
        profileCountry.setText(Html.fromHtml(getString(R.string.country_with_arg, profileCountryText)));

        // These checks only ever hide rows; a row hidden in setupViews stays hidden even when the
        // server now supplies a value.
        if (profileCountry.getText().equals("") || profileCountry.getText().equals("data"))
        {
            profileCountry.setVisibility( View.GONE );
        }
        if (profileMobileNumber.getText().equals("") || profileMobileNumber.getText().equals("data"))
        {
            profileMobileNumber.setVisibility( View.GONE );
        }
        if (profileFullName.getText().equals("") || profileFullName.getText().equals("data"))
        {
            profileFullName.setVisibility( View.GONE );
        }
        if (profileEmailAddress.getText().equals("") || profileEmailAddress.getText().equals("data"))
        {
            profileEmailAddress.setVisibility( View.GONE );
        }

        // Each handler below reads contractorModel when clicked, so they rely on this method
        // having stored it first.
        final FloatingActionButton editFab = findViewById(R.id.editFab );
        final FloatingActionButton requestQuoteFab = findViewById(R.id.requestQuote );
        final FloatingActionButton msg = findViewById(R.id.messageFab );
        final FloatingActionButton call = findViewById(R.id.call );

        // The hire form gets the contractor id under the business_id extra together with the
        // contractor's name.
        Utils.setOnClickListener(editFab, view -> {
                Intent intent = Utils.Intent(this, ContractorHireActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.business_id, contractorModel.getContractorId());
                Utils.putIntentExtra(intent, ExtrasTag.user_name, contractorModel.getContractorName());
                Utils.startActivity(this, intent);
        });

        // The quote form is opened for this specific contractor, with the contractor id passed
        // under the user_id extra.
        Utils.setOnClickListener(requestQuoteFab, view -> {
                Intent intent = Utils.Intent(this, RequestQuoteActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.item_type, RequestQuoteActivity.Type.SPECIFIC_CONTRACTOR);
                Utils.putIntentExtra(intent, ExtrasTag.requestType, RequestQuoteActivity.RequestType.REQUEST_QUOTE);
                Utils.putIntentExtra(intent, ExtrasTag.user_id, contractorModel.getContractorId());
                Utils.putIntentExtra(intent, ExtrasTag.user_name, contractorModel.getContractorName());
                Utils.startActivity(this, intent);
        });

        // The chat screen receives the contractor id as a string rather than as an id value.
        Utils.setOnClickListener(msg, view -> {
            final Intent intent = Utils.Intent(getApplicationContext(), ChatActivity.class);
            Utils.putIntentExtra(intent, ExtrasTag.user_id,  contractorModel.getContractorId().toString());
            Utils.putIntentExtra(intent, ExtrasTag.username,  contractorModel.getContractorName());
            Utils.startActivity(ContractorProfileActivity.this, intent);
        });

        // ACTION_DIAL only opens the dialer with the number filled in from a tel URI; it does not
        // place the call.
        Utils.setOnClickListener(call, view -> {
                Utils.startActivity(this, Utils.Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", contractorModel.getContractorMobile(), null)));
        });
        // Ratings are applied last, after the model and all handlers are in place.
        processAllRatingsData(currentlySelectedItem);
    }

    // Processing complete AND detailed ratings data
    private void processAllRatingsData(Contractor_Model currentlySelectedItem) {
        // Setting Average Rating
        final double ratingOVERALL = AppConfig.getRating(currentlySelectedItem.ratingsRaw, "overral", AppConfig.contractor);
        // Each rating comes from the raw ratings data by key ("overral", "count",
        // "professionalism", "speed", "quality"), is shown as text with one decimal place, and is
        // cast to float for its rating bar.
        final double ratingCount = AppConfig.getRating(currentlySelectedItem.ratingsRaw, "count", AppConfig.contractor);
        averageRatingValue.setText(AppConfig.format1DP(ratingOVERALL));
        ratingBarIndicatorAverage.setRating( (float) ratingOVERALL);
        // Setting Professionalism Rating
        final double professionalismRating = AppConfig.getRating(currentlySelectedItem.ratingsRaw, "professionalism", AppConfig.contractor);
        professionalismRatingValue.setText(AppConfig.format1DP(professionalismRating));
        ratingBarIndicatorProfessionalism.setRating((float)professionalismRating);
        // Setting Speed Rating
        final double speedRating = AppConfig.getRating(currentlySelectedItem.ratingsRaw, "speed", AppConfig.contractor);
        speedRatingValue.setText(AppConfig.format1DP(speedRating));
        ratingBarIndicatorSpeed.setRating((float)speedRating);
        // Setting Quality Rating
        final double qualityRating = AppConfig.getRating(currentlySelectedItem.ratingsRaw, "quality", AppConfig.contractor);
        qualityRatingValue.setText(AppConfig.format1DP(qualityRating));
        ratingBarIndicatorQuality.setRating((float)qualityRating);

        // The session ratings data is cleared again, matching the reset done in onCreate.
        session.setUserbeingViewedRatingsData( null );

        // Reviews are revealed only when both the count and the overall score are positive, for
        // example count 3 and overall 4.2; a count of 0 leaves the section hidden and swaps the
        // loading text for the no-reviews message. The delayed transition animates the visibility
        // changes inside the scroll view.
        if(ratingCount > 0 && ratingOVERALL > 0)
        {
            TransitionManager.beginDelayedTransition(wholeLayoutView);
            profileReviewsLayout.setVisibility(View.VISIBLE);
            viewReviewsButton.setVisibility( View.VISIBLE );
            noReviewsTag.setVisibility(View.GONE);
        } else {
            noReviewsTag.setText(getString(R.string.no_reviews_done_yet));
        }
    }

    /**
     * A good response with items clears the adapter and adds each parsed certification. An empty
     * list shows the empty frame only to non-contractors, while a rejected response shows it to
     * every viewer.
     */
    private void processCertifications(JSONObject json) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(json, this)) {
            final JSONArray data = Utils.getJSONArray(json, "data");
            if (data != null && data.length() > 0) {
                certificationsAdapter.clear();
                for (int i = 0; i < data.length(); i++) {
                    certificationsAdapter.addCertification(Certification.Companion.fromJson(Utils.getJSONObject(data, i)));
                }
            } else {
                // Display that no certifications available.
                if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.contractor) {
                    certificationsRecycler.setVisibility(View.GONE);
                    certificationsEmpty.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Display that no certifications available.
            certificationsRecycler.setVisibility(View.GONE);
            certificationsEmpty.setVisibility(View.VISIBLE);
        }
    }

    // Processing History Projects Data
    private  void processProjectsData(JSONObject jObj){

        // An error code of 1 leaves the current history untouched; any other code clears
        // historyList and parses every entry in "data".
        try {
            int status = Utils.getErrorCode(jObj);

            if (status == 1) {

                Utils.doNothing();

            } else {

                // Parsing the json response
                historyList.clear();
                // getJSONArray throws when "data" is missing, which sends control to the outer
                // catch and skips the whole loop.
                JSONArray works = jObj.getJSONArray("data");
                // looping through each project node and adding it to the history list
                for (int i = 0; i < works.length(); i++) {
                    JSONObject workObj = null;
                    // A failure on one project is reported together with its index and raw object,
                    // and the loop moves on to the next entry, so one bad record does not drop the
                    // rest.
                    try {
                        workObj = works.getJSONObject(i);
                        // Parsing each project from json to object
                        Projects_Model_Viewing work = Projects_Model_Viewing.fromJson(workObj, session);
                        // Adding each parsed project to the adapter
                        historyList.add(work);

                        AddAllQuotationstoAdapter(work);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, status, works, i, workObj);
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj);
        }
    }

    /**
     * Adds one item and sets the adapter on the history list again each time; this is the only
     * place where the list receives its adapter.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem addItem)
    {
        mAdapterWorkingHistory.addItem(addItem);
        // setting the adapter to the history list
        historyRecyclerView.setAdapter(mAdapterWorkingHistory);
    }

    /**
     * Assigns the title container and app bar used by the scroll handlers. Its own listener treats
     * the header as collapsed only when the absolute offset equals the total scroll range, for
     * example offset -300 with range 300, and then shows the contractor name, or the session's
     * viewed name before the model loads; any other offset clears the title.
     */
    private void bindToolbar() {
        mTitleContainer     = (LinearLayout) findViewById(R.id.main_linearlayout_title);
        mAppBarLayout       = (AppBarLayout) findViewById(R.id.main_appbar);
        final CollapsingToolbarLayout collapsingToolbarLayout       = findViewById(R.id.collapsing_toolbar);
        Utils.addOnOffsetChangedListener(mAppBarLayout, (appBarLayout, verticalOffset) -> {
            if (Math.abs(verticalOffset)-appBarLayout.getTotalScrollRange() == 0){
                //  Collapsed
                collapsingToolbarLayout.setTitle(contractorModel != null ? contractorModel.getContractorName() : session.getUserProfileToViewName());

            }else{
                //Expanded
                collapsingToolbarLayout.setTitle("");
            }
        });
    }

    /**
     * The fraction is |offset| divided by the total range; for example offset -270 with range 300
     * gives 0.9, which shows the toolbar title and hides the title details, the profile image and
     * the background. With a range of 0 and offset 0 the fraction is NaN, every >= test fails, and
     * each element takes its visible branch.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;
        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
        handleAlphaOnProfPic(percentage);
        handleAlphaOnBackground(percentage);
    }

    /**
     * The title appears at 0.9 or above and hides below it; the flag means the animation is
     * requested only on the crossing itself.
     */
    private void handleToolbarTitleVisibility(float percentage) {
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            if(!mIsTheTitleVisible) {
                startAlphaAnimation(mTitle, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = true;
            }

        } else {

            if (mIsTheTitleVisible) {
                startAlphaAnimation(mTitle, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    /**
     * The title details hide from 0.3 upward, the earliest of the four thresholds, and come back
     * once the fraction drops below it.
     */
    private void handleAlphaOnTitle(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if(mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }

        } else {

            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }

    /**
     * The profile image hides from 0.6 upward and returns below that, toggled only when the flag
     * shows a change.
     */
    private void handleAlphaOnProfPic(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_PROF_IMAGE) {
            if (isProfileImageVisible) {
                startAlphaAnimation(profPic, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                isProfileImageVisible = false;
            }

        } else {

            if (!isProfileImageVisible) {
                startAlphaAnimation(profPic, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                isProfileImageVisible = true;
            }
        }
    }

    /**
     * The background image hides from 0.8 upward and returns below that, toggled only when the
     * flag shows a change.
     */
    private void handleAlphaOnBackground(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_BACKGROUND_IMAGE) {
            if (isBackgroundImageVisible) {
                startAlphaAnimation(backgroundImage, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                isBackgroundImageVisible = false;
            }

        } else {

            if (!isBackgroundImageVisible) {
                startAlphaAnimation(backgroundImage, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                isBackgroundImageVisible = true;
            }
        }
    }

    private static void startAlphaAnimation(View v, long duration, int visibility) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void browseDocuments() {
        String[] mimeTypes =
                {"application/msword","application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                        "image/*",
                        "application/pdf"};

        Intent intent = Utils.Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            String mimeTypesStr = "";
            for (int i = 0; i < mimeTypes.length; i++) {
                mimeTypesStr += mimeTypes[i] + "|";
            }
            intent.setType(mimeTypesStr.substring(0,mimeTypesStr.length() - 1));
        }

        Utils.startActivityForResult(this, Intent.createChooser(intent,"Select a File to Upload"), REQUEST_CODE_DOC);
    }

    /**
     * Returns true without inflating any items, so the toolbar gets no menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * populatePage runs on every resume, including the first one right after onCreate, so this is
     * where the profile is first loaded and then reloaded each time the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Getting local user avatar image uri
        String localAvatarUri = session.getLocalBusinessAvatarUri();
        // Populating page
        populatePage(businessId);
        // On the first resume contractorModel is still null because the profile reply arrives
        // asynchronously, so the local avatar is applied only on later resumes; a stored value of
        // "data" counts as unset.
        if (contractorModel != null) {
            if (localAvatarUri != null && !localAvatarUri.equals( "data" )) {
                // Load image.
                Utils.getPicasso(this)
                        .load(localAvatarUri)
                        .error(R.drawable.ibuild_default)
                        .into(profileBackgroundImage);
            }
        }
    }

    /**
     * Acts only on a successful result for REQUEST_CODE_DOC. A URI that cannot be resolved to a
     * File returns early without adding a document or starting an upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DOC) {
            if (resultCode == RESULT_OK) {
                Uri imagePath = data.getData();
                Utils.LogD("File", "File Uri: " , Utils.toStringSafe(imagePath));

                fileUri = imagePath;

                File file = FileUtils.getFile(this, imagePath);
                if (file == null) {
                    return;
                }

                Document document = new Document();

                try {
                    // The resolved path is kept in selectedFilePath as well as on the document,
                    // since the upload task reads it from there.
                    selectedFilePath = FileUtils.getRealPath(this, fileUri);
                    document.setName(file.getName());
                    document.setLink(selectedFilePath);
                    document.setCreatedBy(session.getUserId());
                    document.setType(FileUtils.getDocumentType(this, imagePath));
                    document.setMimeType(FileUtils.getMimeType(this, imagePath));
                    // The extension is taken from the resolved path through MimeTypeMap, so a path
                    // without a readable extension yields an empty one.
                    document.setExtension(MimeTypeMap.getFileExtensionFromUrl(selectedFilePath));

                    // The document is added and shown straight away, before the upload finishes;
                    // if building it throws, the failure toast is shown and no upload starts.
                    documents.add(document);
                    no_document_empty.setVisibility(View.GONE);
                    contractorDocumentAdapter.notifyDataSetChanged();
                    uploadFile(imagePath);
                } catch (Exception e) {

                    ExceptionHandler.handleAndContinue(e, requestCode, resultCode, file, Utils.intentToString(data));
                    Utils.toast(this, R.string.image_upload_failed);
                }
            }
        }
    }

    /**
     * Resolves the path again into selectedFilePath. An existing regular file is uploaded only
     * while connected; when no path could be resolved the task still starts if a connection is
     * present, and in every other case nothing happens.
     */
    private void uploadFile(Uri file) {

        if (file != null) {
            try {
                selectedFilePath = FileUtils.getRealPath(this, file);
            } catch (Exception e) {
                selectedFilePath = FileUtils.getRealPath(this, file);
                Utils.toast(this, R.string.file_path_cannot_be_found__please_try_again_, "1");
            }
        } else {
            selectedFilePath = null;
        }

        if (selectedFilePath != null)
        {
            if (!(new File(selectedFilePath)).isFile())
            {
                Utils.doNothing();
            }
            else
            {
                if (RssConnectionDetector.isConnectingToInternet(this)) {
                    new UploadFilesToServer().execute();
                } else {
                    Utils.doNothing();
                }
            }

        }
        else
        {
            if (RssConnectionDetector.isConnectingToInternet(this)) {
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }
        }
    }

    /**
     * The pre- and post-execute steps run on the main thread around the background upload; as an
     * inner class it reads the activity's session, selectedFilePath and pDialog directly.
     */
    private class UploadFilesToServer extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            pDialog.setTitleText(getString(R.string.uploading_document___));
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadPublicUserDocument();
        }

        @SuppressWarnings("deprecation")
        private String uploadPublicUserDocument(){
            // The upload targets the logged-in business id, not the viewed one, and is filed in
            // the public category.
            String urlUpload = AppConfig.FILE_UPLOADS_URL() + "document&category=public&business_id=" + session.getBusinessLoggedInId();

            return Utils.uploadVideo(session, urlUpload, true, selectedFilePath);
        }

        /**
         * A JSON reply with error code 0 must carry at least one element in "data", otherwise the
         * read throws and goes to the catch; the server message is then shown. Any other code
         * shows the message or a default error, and a non-JSON reply is shown as raw text, or the
         * default error when it is null.
         */
        @Override
        protected void onPostExecute(String result) {

            if (Utils.isValidJSON(result))
            {
                try {
                    JSONObject response = new JSONObject(result);
                    final String message = response.getString("message");
                    final int error_code = Utils.getErrorCode(response);
                    if (error_code == 0) {
                        response.getJSONArray("data").getString(0);

                        Utils.toast(ContractorProfileActivity.this, message);
                    } else {
                        if (message != null)
                        {
                            Utils.toast(ContractorProfileActivity.this, message);
                        } else {
                            // Error updating. use Default error.
                            Utils.toast(ContractorProfileActivity.this, getString(R.string.business_details_update_error));
                        }
                    }
                } catch (Exception e4) {
                    ExceptionHandler.handleAndContinue(e4, AppController.getAppContext(), this, result);
                    return;
                }
            } else {
                if (result != null)
                {
                    Utils.toast(ContractorProfileActivity.this, result);
                }
                else
                {
                    // Error updating. use Default error.
                    Utils.toast(ContractorProfileActivity.this, getString(R.string.business_details_update_error));
                }
            }
            pDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Issues a GET for the business's documents with the user headers. A rejected reply shows the
     * empty label; an accepted one with a status outside 2xx shows the server message, tested as a
     * string prefix, so 200 passes and 404 does not. A network error is reported and a
     * no-documents toast is shown; a null id only logs.
     */
    private void fetchDocuments(final ID.Business business_id)
    {
        if (business_id != null)
        {
            Utils.LogE("response here ID", session.getBusinessBeingViewedName() + "");
            String url = AppConfig.BUSINESSES_DOCUMENT_URL() + business_id;
            IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET, url, response -> {
                Utils.LogD("response", Utils.toStringSafe(response));
                if (response != null) {
                    try {
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            if (!String.valueOf(Utils.getStatusCode(response)).startsWith("2")) {
                                if (response.get("message") != null)
                                    Utils.toast(this, response.get("message").toString());
                            } else {
                                int total = Utils.getCount(response);
                                if (total>0){
                                    no_document_empty.setVisibility( View.GONE );
                                    // The list is cleared before refilling so repeated fetches do
                                    // not duplicate entries; a count of 0 keeps the current list
                                    // and only shows the empty label.
                                    documents.clear();
                                    getListDocuments(response);
                                    contractorDocumentAdapter.notifyDataSetChanged();
                                }else {
                                    no_document_empty.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            no_document_empty.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, this, response);
                        return;
                    }
                } else {
                    Utils.toast(this, R.string.null_response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, url);
                    Utils.toast(ContractorProfileActivity.this, R.string.no_documents_found);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    // Every document request carries the logged-in user's headers from AppConfig.
                    return AppConfig.getHeadersForJsonUSER(session, ContractorProfileActivity.this);
                }
            };
            AppController.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            // business_id parameter is null
            Utils.LogE(ContentValues.TAG, "Business ID not found in fetchDocuments");
        }

    }
    /**
     * Builds a Document for each row with a non-empty file_name, preferring hash_link over link
     * when it is non-empty. getString throws for any missing key, which stops the loop at that
     * row; documents added before it stay in the list, and the adapter is then notified only by
     * the caller.
     */
    @SuppressWarnings("deprecation")
    public void getListDocuments(JSONObject jObj) {
        try {
            JSONArray jFileArray = jObj.getJSONArray("data");

            for (int i = 0; i < jFileArray.length(); i++) {
                JSONObject jRowArray = jFileArray.getJSONObject(i);
                Document document = new Document();
                if (!jRowArray.getString("file_name").equals("")) {
                    document.setId(Utils.getDocumentID(jRowArray, "id"));
                    document.setName(jRowArray.getString("file_name"));
                    document.setType(jRowArray.getString("type"));
                    document.setSize(jRowArray.getString("size"));
                    document.setExtension(jRowArray.getString("extension"));
                    if (!jRowArray.getString("hash_link").equals(""))
                        document.setLink(jRowArray.getString("hash_link"));
                    else
                        document.setLink(jRowArray.getString("link"));
                    document.setMimeType(jRowArray.getString("mime_type"));
                    document.setCreatedAt(Utils.getDate(jRowArray, "created_at"));
                    document.setCreatedBy(Utils.getUserID(jRowArray, "created_by"));
                    document.setArchivedAt(Utils.getDate(jRowArray, "archived_at"));
                    documents.add(document);
                }
            }
            contractorDocumentAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, this, jObj);
        }
    }

}
