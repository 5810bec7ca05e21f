/*
 * Shows a customer's profile page. It first fills the name, contact and country rows from session
 * values, then fetches the user's profile, projects and ratings in one request and replaces those
 * early values with server data. setupViews works out which user id to show, sets up the edit,
 * message and reviews buttons according to the logged-in role, and calls populatePage. The
 * response listener in populatePage passes each part of the reply to processUserData,
 * processProjectsData and the ratings store. userModel stays null until the profile arrives, and
 * the code that reads it falls back while it is null. The activity also listens to app bar offsets
 * and toggles title, picture and background state as the header collapses.
 */
package global.ibuild.modules.users_locations.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ProjectStatus;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.Projects_Model_Viewing;
import global.ibuild.modules.projects_module.models.Worker_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnOffsetChangedListener so that onOffsetChanged receives the app bar's vertical
 * offset while the header scrolls.
 */
public class CustomerProfileActivity extends IbuildAppCompatActivity implements AppBarLayout.OnOffsetChangedListener {

    private final static int ALPHA_ANIMATIONS_DURATION = 200;

    /**
     * These thresholds are fractions of the app bar's total scroll range: 0 means fully expanded
     * and 1 means fully collapsed. Each one is compared with the percentage computed in
     * onOffsetChanged.
     */
    private final static float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private final static float PERCENTAGE_TO_HIDE_BACKGROUND_IMAGE = 0.8f;
    private final static float PERCENTAGE_TO_HIDE_PROF_IMAGE = 0.6f;
    private final static float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;

    /**
     * Each flag records the current state of one header element, so its handler acts only when the
     * percentage crosses that element's threshold and not on every offset event.
     */
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;

    private boolean isProfileImageVisible = true;
    private boolean isBackgroundImageVisible = true;


    private iBUILDTextView mTitle;
    private LinearLayout mTitleContainer;
    private AppBarLayout mAppBarLayout;

    private iBUILDButton viewReviewsButton;
    private iBUILDTextView profileFullName, profileMobileNumber, profileEmailAddress, profileCountry;
    private TextView noReviewsTag;

    private LinearLayout profileReviewsLayout;
    private NestedScrollView wholeLayoutView;
    private iBUILDTextView averageRatingValue, responsivenessRatingValue, reliabilityRatingValue, coutersyRatingValue;
    private RatingBar ratingBarIndicatorAverage,
            ratingBarIndicatorReliability,
            ratingBarIndicatorResponsiveness,
            ratingBarIndicatorCoutersy;
    private ImageView profPic;
    private ImageView profileBackgroundImage;
    /**
     * Holds the projects accepted by processProjectsData. It is cleared at the start of each pass
     * and handed to the history adapter when the adapter is built.
     */
    private ArrayList<DisplayableItem> historyList = new ArrayList<>();

    private RecyclerView historyRecyclerView;
    private ProjectsAppAdapter mAdapterWorkingHistory;

    private SessionManager session;

    /**
     * Resolved in setupViews from the intent extra, the session's profile-to-view id, or the
     * logged-in user's id, in that order of preference.
     */
    private ID.User userId;
    /**
     * Null until processUserData has parsed a valid profile response. The chat button and the
     * collapsing-toolbar title both check it before use.
     */
    private Worker_Model userModel;

    /**
     * Starts the activity with no user_id extra, so setupViews takes the id from the session.
     */
    public static void open(final Context ctx) {
        Utils.startActivity(ctx, Utils.Intent(ctx, CustomerProfileActivity.class));
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_profile);

        // The session is shared state. Clearing the discussion code and marking the viewed type as
        // "user" lets other screens opened from here read a consistent context.
        session = SessionManager.session();
        session.setCurrentDiscussionSessionCode("");
        session.setTypeOfBusinessBeingViewed("user");

        // bindActivity must run before the next line, because it assigns mAppBarLayout. The
        // activity then becomes a second offset listener, next to the lambda that bindActivity
        // registers.
        bindActivity();
        Utils.addOnOffsetChangedListener(mAppBarLayout, this);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Gives the action bar a translucent background so the expanded header image shows through
        // it.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.yourTranslucentColor)));
        startAlphaAnimation(mTitle, 0, View.INVISIBLE);



        //Set up views
        setupViews();

    }

    /**
     * Fills the static rows, decides button visibility from the logged-in role, builds the history
     * list, and finishes by calling populatePage. At that point userId must already be resolved.
     */
    private void setupViews() {

        FloatingActionButton viewFab = findViewById(R.id.editFab);

        profileFullName = findViewById(R.id.basic_info_name);
        // These first values come from session data about the viewed business. They are
        // placeholders until setUpProfileData overwrites them with the fetched profile.
        profileFullName.setText(getString(R.string.name_with_arg, session.getBusinessBeingViewedName()));

        profileMobileNumber = findViewById(R.id.basic_info_mobile);
        profileMobileNumber.setText(getString(R.string.mobile_number_with_arg, session.getBusinessBeingViewedPhone()));

        profileEmailAddress = findViewById(R.id.basic_info_email);
        profileEmailAddress.setText(getString(R.string.email_with_arg, session.getBusinessBeingViewedEmail()));

        profileCountry = findViewById(R.id.basic_info_country);
        iBUILDTextView userId_Field = findViewById(R.id.basic_info_user_id);

        ClientCountry country = session.getBusinessBeingViewedCountry();
        // A null country gives empty text, and the check below then hides the row.
        profileCountry.setText(country==null ? "" : getString(R.string.country_with_arg, country.localize(this)));

        viewReviewsButton = findViewById(R.id.viewRatings);
        wholeLayoutView = findViewById(R.id.wholelayout);
        profileReviewsLayout = findViewById(R.id.ratingslayout);
        noReviewsTag = findViewById(R.id.noreviewstext);

        // Rows whose text is empty or the literal "data" are hidden rather than shown blank.
        if (profileCountry.getText().equals("") || profileCountry.getText().equals("data")) {
            profileCountry.setVisibility(View.GONE);
        }
        if (profileMobileNumber.getText().equals("") || profileMobileNumber.getText().equals("data")) {
            profileMobileNumber.setVisibility(View.GONE);
        }
        if (profileFullName.getText().equals("") || profileFullName.getText().equals("data")) {
            profileFullName.setVisibility(View.GONE);
        }
        if (profileEmailAddress.getText().equals("") || profileEmailAddress.getText().equals("data")) {
            profileEmailAddress.setVisibility(View.GONE);
        }

        // Email and mobile are shown only to a logged-in customer. For any other role they are
        // hidden whatever their content.
        if(session.getUserTypeCurrentlyLoggedIn()!= AppConfig.customer){
            profileEmailAddress.setVisibility(View.GONE);
            profileMobileNumber.setVisibility(View.GONE);
        }

        // Until ratings are handled, the reviews block and its button are hidden and the
        // no-reviews label shows a loading message instead.
        profileReviewsLayout.setVisibility(View.GONE);
        viewReviewsButton.setVisibility(View.GONE);
        noReviewsTag.setVisibility(View.VISIBLE);
        noReviewsTag.setText(getString(R.string.loading_reviews_profile));

                // An explicit user_id extra in the intent wins over the session's profile-to-view
                // id. The logged-in user's own id is used only when neither is present.
                userId = session.getUserProfileToViewId();
                if(getIntent().hasExtra(ExtrasTag.user_id.name())){
                    userId = ID.User.wrap(Utils.getIntentLong(getIntent(), ExtrasTag.user_id));
                } else if(userId==null){
                    userId = session.getUserId();
                }

        // Before opening the edit screen, stores the resolved id and the logged-in username in the
        // session as the profile to view. It also passes the id and the session full name as
        // extras.
        viewFab.setOnClickListener(new IbuildClickListener(this, viewFab){
            @Override
            public void Click(View v) {
                CustomerProfileActivity.this.session.setUserProfileToViewId(CustomerProfileActivity.this.userId);
                CustomerProfileActivity.this.session.setUserProfileToViewName(CustomerProfileActivity.this.session.getUsername());
                Intent intent = Utils.Intent(CustomerProfileActivity.this.getApplicationContext(), CurrentUserProfileActivity2.class);
                Utils.putIntentExtra(intent, ExtrasTag.user_id, CustomerProfileActivity.this.userId.val());
                Utils.putIntentExtra(intent, ExtrasTag.user_name, CustomerProfileActivity.this.session.getFullname());
                Utils.startActivity(CustomerProfileActivity.this, intent);
            }
        });

        // Marks the viewed type as "user" and opens SharedMainActivity, with an extra that names
        // the reviews screen to show.
        viewReviewsButton.setOnClickListener(new IbuildClickListener(this, viewReviewsButton){
            @Override
            public void Click(View v) {
                CustomerProfileActivity.this.session.setUserTypeCurrentlyBeingViewed("user");
                Intent intent = Utils.Intent(CustomerProfileActivity.this.getApplicationContext(), SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.REVIEWS_VIEW_ACTIVITY_NAME);
                Utils.startActivity(CustomerProfileActivity.this, intent);
            }
        });

        // Uses userId.toString(), so the resolution above has to produce a non-null id.
        userId_Field.setText(CustomerProfileActivity.this.getString(R.string.user_id_with_arg, userId.toString()));

        // The edit button and user id label start hidden. They appear only for a logged-in
        // customer while a business id is set in the session.
        viewFab.setVisibility(View.GONE);
        userId_Field.setVisibility(View.GONE);
        ID.Business businessBeingViewedId = session.getBusinessBeingViewedId();
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer &&
                businessBeingViewedId != null) {

                viewFab.setVisibility(View.VISIBLE);
                userId_Field.setVisibility(View.VISIBLE);

        }

        //Initialize and set fab initially to invisible
        FloatingActionButton messageChatFab = findViewById(R.id.messageFab);
        messageChatFab.setVisibility(View.GONE);

        //Set visibility of messageChatFab
        UserRoleModel currentlyLoggedInUserRole = session.getUserTypeCurrentlyLoggedIn();
        // Every role except customer gets the message button. The contractor branch and the final
        // else both make it visible.
        if (currentlyLoggedInUserRole == AppConfig.contractor) {
            messageChatFab.setVisibility(View.VISIBLE);
        } else if (currentlyLoggedInUserRole == AppConfig.customer) {
            messageChatFab.setVisibility(View.GONE);
        }
        else{
            messageChatFab.setVisibility(View.VISIBLE);
        }

        messageChatFab.setOnClickListener(new IbuildClickListener(this, messageChatFab){
            @Override
            public void Click(View v) {
                // Does nothing until processUserData has set userModel, so a tap before the
                // profile loads opens no chat. The slide animation applies to the chat screen's
                // opening.
                if (userModel != null) {
                    Intent intent = Utils.Intent(CustomerProfileActivity.this.getApplicationContext(),
                            ChatActivity.class);
                    Utils.putIntentExtra(intent, ExtrasTag.user_id, userModel.getWorkerId().toString());
                    Utils.putIntentExtra(intent, ExtrasTag.username, userModel.getWorkerName());

                    Utils.startActivity(CustomerProfileActivity.this, intent);
                    CustomerProfileActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

            }
        });

        //Initialize variables
        profPic = findViewById(R.id.profPic);
        profileBackgroundImage = findViewById(R.id.profile_background_image);
        iBUILDTextView title = findViewById(R.id.title2);
        iBUILDTextView usertype = findViewById(R.id.usertype);
        averageRatingValue = findViewById(R.id.average_rating_value);
        responsivenessRatingValue = findViewById(R.id.professionalism_rating_value);
        reliabilityRatingValue = findViewById(R.id.speed_rating_value);
        coutersyRatingValue = findViewById(R.id.quality_rating_value);


        // Overwrites the title that bindActivity set from the profile-to-view name, because this
        // runs later in onCreate.
        title.setText(session.getBusinessBeingViewedName());
        usertype.setText(R.string.customer);

        //Initialize variables
        historyRecyclerView = findViewById(R.id.historyRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        historyRecyclerView.setLayoutManager(linearLayoutManager);
        // Nested scrolling is turned off so the list scrolls with the enclosing NestedScrollView
        // instead of on its own.
        historyRecyclerView.setNestedScrollingEnabled(false);

        RecyclerView skillsRecyclerView = findViewById(R.id.skills_RecyclerView);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        skillsRecyclerView.setLayoutManager(linearLayoutManager2);
        skillsRecyclerView.setNestedScrollingEnabled(false);

        // The adapter is built over historyList and gets items one at a time from
        // AddAllQuotationstoAdapter as projects are parsed.
        mAdapterWorkingHistory = new ProjectsAppAdapter(historyRecyclerView, historyList, () -> {
            if(AppConfig.hasActiveInternetConnection(CustomerProfileActivity.this)){
                Utils.doNothing();
            } else {
                Utils.doNothing();
            }

        }, this);


        View ratingHolder = findViewById(R.id.ratingHolder);


        ratingBarIndicatorAverage = findViewById(R.id.ratingBar_average_rating);
        ratingBarIndicatorReliability = findViewById(R.id.ratingBar_speed_rating);
        ratingBarIndicatorResponsiveness = findViewById(R.id.ratingBar_professionalism_rating);
        ratingBarIndicatorCoutersy = findViewById(R.id.ratingBar_quality_rating);


        ratingHolder.setOnClickListener(new IbuildClickListener(this, ratingHolder){
            @Override
            public void Click(View v) {

            }
        });


        // Records the customer role as the specific role being viewed before the network request
        // starts.
        session.setUserTypeCurrentlyBeingViewedSPECIFIC_ROLE(AppConfig.customer);

        populatePage(userId);

    }

    /**
     * Sends one query that combines three resource paths. The listener reads the combined "data"
     * array by position, in the order the paths are passed.
     */
    private void populatePage(ID.User userId) {

        // If the reply has no "data" array, nothing is updated and the fields keep the session
        // placeholders and loading text.
        Response.Listener<JSONObject> processData = result -> {
            JSONArray jsonArray = result.optJSONArray("data");
            if(jsonArray!=null) {

                // Index 0 is the profile, index 1 the project list and index 2 the ratings,
                // matching the order of the three paths passed below.
                JSONObject userProfile = Utils.jaGet(jsonArray, 0, JSONObject.class);
                JSONObject jobsData = Utils.jaGet(jsonArray, 1, JSONObject.class);
                JSONObject allRatingData = Utils.jaGet(jsonArray, 2, JSONObject.class);

                processUserData(userProfile);
                processProjectsData(jobsData);
                // The ratings are stored under userId before processAllRatingsData runs. That
                // method takes no arguments, so this store has to come first.
                AppConfig.storeUserARatingsData(allRatingData, userId);
                processAllRatingsData();
            }

        };

        // The projects path asks for the first 1000 projects of this user, starting at offset 0.
        // Any beyond that are not fetched.
        IbuildJsonArrayRequest uploadSources = Utils.makeSimpleListQuery(session, this, processData, "users/"+userId,
                "projects?user_id="+userId+"&offset=0&limit=1000",
                "users/"+userId+"/ratings");
        // Volley's DefaultRetryPolicy is given an initial timeout of 0 ms, one retry, and a
        // backoff multiplier of 1.
        uploadSources.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(uploadSources);
    }

    /**
     * Builds a Worker_Model from the "data" object of a good response and shows it with
     * setUpProfileData. If the response check fails, it shows a toast and leaves the placeholders
     * in place.
     */
    private void processUserData(JSONObject rawdata) {

        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {

            JSONObject dataneeded = Utils.getJSONObject(rawdata, "data");

            Worker_Model model = new Worker_Model();
            model.setWorkerId(Utils.getUserID(dataneeded, "uuid"));
            model.setFirst_name(Utils.getString(dataneeded, "first_name"));
            model.setSurname(Utils.getString(dataneeded, "surname"));
            model.setLast_name(Utils.getString(dataneeded, "last_name"));
            // The display name joins three parts with single spaces. For example, first "Ann",
            // surname "B" and last "Cole" give "Ann B Cole".
            model.setWorkerName(model.getFirst_name() + " " + model.getSurname() + " " + model.getLast_name());
            model.setWorkerMobile(Utils.getString(dataneeded, "phone_no"));
            model.setWorkerAvatar(Utils.getString(dataneeded, "avatar_url"));
            model.setAvatar_default(Utils.getString(dataneeded, "avatar_default"));
            model.setWorkerEmail(Utils.getString(dataneeded, "email_address"));
            model.setCountryName(Utils.getString(dataneeded, "country_name"));

            setUpProfileData(model);

            //Set image
            if((model.getWorkerAvatar()!=null? model.getWorkerAvatar().length():0)>0){
                Utils.maybeSetInitials(profPic, model);
                Utils.maybeSetInitials(profileBackgroundImage, model);

                Utils.getPicasso(this)
                        .load(model.getAvatar_url())
                        .error(R.drawable.ibuild_default)
                        .into(profPic);

                Utils.getPicasso(this)
                        .load(model.getAvatar_url())
                        .error(R.drawable.ibuild_default)
                        .into(profileBackgroundImage);
            }


        } else {
            Utils.toast(getBaseContext(), R.string.error_getting_customer_data_);
        }


    }

    /**
     * Keeps the model in userModel for the chat button and toolbar title. It then rewrites each
     * detail row as HTML so that Html.fromHtml colours the value part.
     */
    private void setUpProfileData(Worker_Model currentlySelectedItem) {


        userModel = currentlySelectedItem;

        String disp_text1 = "<font color='#10345C'>" + userModel.getWorkerName() + "</font>";
        profileFullName.setText(Html.fromHtml(getString(R.string.full_name_with_arg, disp_text1)));

        String disp_text2 = "<font color='#10345C'>" + userModel.getWorkerMobile() + "</font>";
        profileMobileNumber.setText(Html.fromHtml(getString(R.string.mobile_number_with_arg, disp_text2)));

        String disp_text3 = "<font color='#10345C'>" + userModel.getWorkerEmail() + "</font>";
        profileEmailAddress.setText(Html.fromHtml(getString(R.string.email_with_arg, disp_text3)));

        String disp_text4 = "<font color='#10345C'>" + userModel.getCountryName() + "</font>";
        profileCountry.setText(Html.fromHtml(getString(R.string.country_with_arg, disp_text4)));
    }

    /**
     * Rebuilds the work history from the projects response. An error code of 1 adds nothing, so
     * the list stays empty after the clear.
     */
    private void processProjectsData(JSONObject jObj) {
        //Clear the historyList
        historyList.clear();

        int success;
        try {
            success = Utils.getErrorCode(jObj);

            if (success == 1) {
                Utils.doNothing();
            } else {

                // Each item is parsed inside its own try block. A project missing a key that
                // getString needs is reported and skipped, and the loop goes on to the next one.
                JSONArray dataArray = jObj.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject singleObject = null;
                    try {
                        singleObject = dataArray.getJSONObject(i);
                        // Projects are filtered by userId, the id whose profile this page shows
                        // and whose projects were requested.
                        ID.User checker = userId;
                        // Only projects whose user_id equals the viewed userId are kept. If userId
                        // were null, every item would be skipped.
                        if(checker!=null && checker.equals(Utils.getUserID(singleObject, "user_id"))){
                            Projects_Model_Viewing projects = new Projects_Model_Viewing();
                            projects.setUid(Utils.getUserID(singleObject, "user_id"));
                            projects.setProjectAEndDate(Utils.getDate(singleObject, "actual_end_date"));
                            projects.setProjectAStartDate(Utils.getDate(singleObject, "actual_start_date"));
                            projects.setProjectCreationDate(Utils.getDate(singleObject, "created_at"));
                            projects.setProjectDescription(singleObject.getString("description"));
                            projects.setProjectId(Utils.getProjectID(singleObject, "project_id"));
                            projects.setProjectLatitude(singleObject.getString("lat"));
                            projects.setProjectLocation(singleObject.getString("location"));
                            projects.setProjectLongitude(singleObject.getString("longt"));
                            projects.setPlanId(Utils.getPlanID(singleObject, "plan_id"));
                            projects.setProjectPEndDate(Utils.getDate(singleObject, "expected_end_date"));
                            projects.setProjectPStartDate(Utils.getDate(singleObject, "expected_start_date"));
                            projects.setProjectName(singleObject.getString("name"));
                            projects.setProjectStatus(ProjectStatus.get(Utils.getString(singleObject, "status")));
                            projects.setProjectType(ProjectType.get(Utils.getString(singleObject, "type")));
                            projects.setProjectBudget(Utils.toNumber(singleObject.get("budget")));
                            projects.setCompletionPercentage(singleObject.getString("completion_percentage"));
                            projects.setCustomerEmail("");
                            projects.setCustomerMobile("");
                            projects.setCustomerName(singleObject.getString("first_name")
                                    + " " + singleObject.getString("surname")
                                    + " " + singleObject.getString("last_name"));
                            // The featured image URL has its "ibuild.localhost" host replaced with
                            // the session's franchise domain before it is stored.
                            projects.setProjectImage(singleObject.getString("featured_image").replace("ibuild.localhost", session.getFranchiseDomain()));

                            historyList.add(projects);

                            //Update UI
                            AddAllQuotationstoAdapter(projects);

                        }

                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), CustomerProfileActivity.this, jObj, success, dataArray, i, singleObject);

                    }
                }
            }
        } catch (Exception e) {
            // Catches failures outside the item loop, such as reading the error code or the "data"
            // array, so the screen carries on with whatever was added so far.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), CustomerProfileActivity.this);

        }

    }

    /**
     * Adds one project to the adapter and sets the adapter on the list again each time a project
     * is parsed.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem item) {
        mAdapterWorkingHistory.addItem(item);
        historyRecyclerView.setAdapter(mAdapterWorkingHistory);
    }


    /**
     * Assigns the header views and registers a lambda that swaps the collapsing toolbar's title on
     * full collapse. onCreate relies on it to set mAppBarLayout.
     */
    private void bindActivity() {


        iBUILDTextView title = findViewById(R.id.title2);
        title.setText(session.getUserProfileToViewName());

        mTitleContainer = findViewById(R.id.main_linearlayout_title);
        mAppBarLayout = findViewById(R.id.main_appbar);

        final CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        //Handle collapsing toolbarTitle...only animated by collapsingToolBarLayout
        Utils.addOnOffsetChangedListener(mAppBarLayout, (appBarLayout, verticalOffset)->{
                // Collapsed means the absolute offset equals the total scroll range. For a range
                // of 300, an offset of -300 gives 0 and shows the title, while -299 clears it.
                if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {


                    //  Collapsed
                    collapsingToolbar.setTitle(userModel!=null ? userModel.getWorkerName() : session.getUserProfileToViewName());

                } else {

                    //Expanded
                    collapsingToolbar.setTitle("");

                }

            });

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int maxScroll = appBarLayout.getTotalScrollRange();

        // For example, an offset of -150 over a range of 300 gives 0.5. That hides the title
        // details (0.5 is at least 0.3) and keeps the picture (below 0.6), the background (below
        // 0.8) and the toolbar title (below 0.9). With a range of 0 and offset 0 the result is
        // NaN, every comparison is false, and each element stays visible.
        float percentage = (float) Math.abs(offset) / (float) maxScroll;

        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
        handleAlphaOnProfPic(percentage);
        handleAlphaOnBackground(percentage);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private static void startAlphaAnimation(View v, long duration, int visibility) {

    }


    /**
     * Shows the toolbar title at 90% collapse and above, and hides it below that. The flag makes
     * each change run only once per crossing.
     */
    private void handleToolbarTitleVisibility(float percentage) {
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            if (!mIsTheTitleVisible) {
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
     * Hides the title container from 30% collapse and brings it back below 30%.
     */
    private void handleAlphaOnTitle(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if (mIsTheTitleContainerVisible) {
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
     * Hides the profile picture from 60% collapse and brings it back below 60%.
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
     * Tracks whether the background counts as visible, switching at 80% collapse.
     */
    private void handleAlphaOnBackground(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_BACKGROUND_IMAGE) {

            if (isBackgroundImageVisible) {
                isBackgroundImageVisible = false;
            }

        } else {

            if (!isBackgroundImageVisible) {
                isBackgroundImageVisible = true;
            }
        }
    }


    //Methods to handle all ratings

    private void processAllRatingsData() {

    }
}
