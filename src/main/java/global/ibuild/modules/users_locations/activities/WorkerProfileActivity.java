/*
 * Shows a worker's profile page for either the worker id passed in the intent or the logged-in
 * user. onCreate resets several session values, binds the collapsing app bar and calls setupViews.
 * setupViews finds the views, sets visibility by the logged-in role, wires the click handlers and
 * sends one combined request for the profile, the job applications and the ratings. The response
 * listener splits the "data" array by index: processProfileData fills the header, hours and
 * skills, the ratings are stored through AppConfig, and processDefaultDataItems fills the working
 * history with accepted jobs. workerModel stays null until the profile part is processed, and both
 * the message button and the collapsed toolbar title read it.
 */
package global.ibuild.modules.users_locations.activities;

import static android.content.ContentValues.TAG;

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

import androidx.appcompat.app.ActionBar;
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
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.JobApplicationStatus;
import global.ibuild.modules.jobs_module.models.Approved_Jobs_Model;
import global.ibuild.modules.jobs_module.models.Skills_Model;
import global.ibuild.modules.main_files.custom_views.LoadingView;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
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
 * Also registered as an app bar offset listener, so every scroll of the header reaches
 * onOffsetChanged, which fades parts of the header at fixed scroll fractions.
 */
public class WorkerProfileActivity extends IbuildAppCompatActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Shared session store: read for the logged-in role and ids, and written with the values that
     * the screens opened from here read.
     */
    private SessionManager session;
    /**
     * Set only by setUpProfileData. Until then the message button stays hidden and the collapsed
     * title falls back to the session's profile name.
     */
    private Worker_Model workerModel;
    /**
     * Made visible just before the request in setupViews and hidden by the response listener,
     * whether or not the response has a "data" array.
     */
    private LoadingView loader;

    /**
     * Passes no user id extra, so setupViews falls back to the session's own user id and the page
     * shows the logged-in user.
     */
    public static void open(final Context ctx) {
        Utils.startActivity(ctx, Utils.Intent(ctx, WorkerProfileActivity.class));
    }

    private iBUILDTextView profileFullName;
    private iBUILDTextView profileMobileNumber;
    private ImageView profPic;
    private ImageView profileBackgroundImage;
    private iBUILDTextView profileCountry;
    private LinearLayout profileReviewsLayout;
    private iBUILDButton viewReviewsButton;
    private TextView noReviewsTag;

    iBUILDTextView profileName;
    private iBUILDTextView profileEmailAddress;
    private NestedScrollView wholeLayoutView;
    private iBUILDTextView skillsTv;
    private iBUILDTextView iBUILDHoursTV;

    private static final int ALPHA_ANIMATIONS_DURATION = 200;

    /**
     * Each flag records the current visibility of one header part, so an alpha animation starts
     * only when the scroll fraction crosses that part's threshold, not on every offset change.
     */
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;
    private boolean isProfileImageVisible = true;
    private boolean isBackgroundImageVisible = true;

    private LinearLayout mTitleContainer;
    private iBUILDTextView mTitle;
    private AppBarLayout mAppBarLayout;


    /**
     * Fractions of the app bar's total scroll range. At 0.5, for example, the title details are
     * hidden (0.5 >= 0.3) while the picture (0.6) and the background (0.8) stay, and the toolbar
     * title (0.9) is not shown yet.
     */
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final float PERCENTAGE_TO_HIDE_PROF_IMAGE = 0.6f;
    private static final float PERCENTAGE_TO_HIDE_BACKGROUND_IMAGE = 0.8f;




    private RecyclerView skillsRecyclerView;
    private ProjectsAppAdapter mAdapterSkills;
    /**
     * Backs mAdapterSkills. It is filled only through AddItemToAdapter, one skill at a time.
     */
    private ArrayList<DisplayableItem> skills = new ArrayList<>();

    /**
     * Holds only the job applications whose status is ACCEPTED. Its size gives the job count in
     * the working history title.
     */
    private ArrayList<DisplayableItem> historyList = new ArrayList<>();
    private ProjectsAppAdapter mAdapterWorkingHistory;
    private RecyclerView historyRecyclerView;
    private iBUILDTextView workingHistoryTitleTV;

    private RatingBar ratingBarIndicatorAverage;
    private RatingBar ratingBarIndicatorSpeed;
    private RatingBar ratingBarIndicatorProfessionalism;
    private RatingBar ratingBarIndicatorQuality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_profile);
        // These session writes come before bindActivity and setupViews, which read the session.
        // Clearing the discussion code and the ratings data keeps values from an earlier screen
        // out of this page.
        session = SessionManager.session();
        session.setCurrentDiscussionSessionCode("");
        session.setTypeOfBusinessBeingViewed("user");
        session.setUserbeingViewedRatingsData(null);
        session.setIsHideSensitiveWorkerTimesheetDetails(true);

        // Must run before the next line: bindActivity assigns mAppBarLayout, which this activity
        // then registers itself on as the second offset listener.
        bindActivity();
        Utils.addOnOffsetChangedListener(mAppBarLayout, this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.yourTranslucentColor)));
        startAlphaAnimation(mTitle, 0, View.INVISIBLE);

        setupViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * Runs once from onCreate. It finds the views, applies role-based visibility, wires the three
     * buttons, builds both list adapters and finally starts the network load with the chosen user
     * id.
     */
    private void setupViews() {
        session.setUserTypeCurrentlyBeingViewedSPECIFIC_ROLE(AppConfig.worker);

        FloatingActionButton editFab = (FloatingActionButton) findViewById(R.id.editFab);
        workingHistoryTitleTV = (iBUILDTextView) findViewById(R.id.workinghistorytitle);//job applications count
        loader = (LoadingView) findViewById(R.id.loader);
        viewReviewsButton = (iBUILDButton) findViewById(R.id.viewreviewsbtn);
        iBUILDHoursTV = (iBUILDTextView) findViewById(R.id.ibuild_hours);//hours iBUILD Progress

        profileFullName = (iBUILDTextView) findViewById(R.id.basic_info_name);
        iBUILDTextView profileUserId = (iBUILDTextView) findViewById(R.id.basic_info_user_id);
        profileMobileNumber = (iBUILDTextView) findViewById(R.id.basic_info_mobile);
        profileEmailAddress = (iBUILDTextView) findViewById(R.id.basic_info_email);
        profileCountry = (iBUILDTextView) findViewById(R.id.basic_info_country);
        wholeLayoutView = (NestedScrollView) findViewById(R.id.wholelayout);

        profileReviewsLayout = (LinearLayout) findViewById(R.id.ratingslayout);
        noReviewsTag = (TextView) findViewById(R.id.noreviewstext);
        // The reviews section starts in a loading state: the ratings layout and the button are
        // hidden and the placeholder text shows the loading message.
        profileReviewsLayout.setVisibility(View.GONE);
        viewReviewsButton.setVisibility(View.GONE);
        noReviewsTag.setVisibility(View.VISIBLE);


        noReviewsTag.setText(getString(R.string.loading_reviews_profile));
        ID.User user_id_extra;

        // Contact details stay visible only when the logged-in user is a worker. Every other role
        // sees neither the email address nor the mobile number.
        if(session.getUserTypeCurrentlyLoggedIn() != AppConfig.worker){
            profileEmailAddress.setVisibility(View.GONE);
            profileMobileNumber.setVisibility(View.GONE);
        }

        // An id passed in the intent wins. Otherwise the session's own id is used, as when the
        // page is opened through open().
        if(getIntent().hasExtra(ExtrasTag.user_id.name())){
            user_id_extra = (ID.User) Utils.getIntentId(getIntent(), ExtrasTag.user_id);
        } else {
            user_id_extra = session.getUserId();
        }
        ID.User user_id = user_id_extra;


        // Stores the shown id and names in the session, then opens CurrentUserProfileActivity2
        // with the id as a Long extra and the session's full name.
        editFab.setOnClickListener(new IbuildClickListener(this, editFab) {
            @Override
            public void Click(View view) {
                session.setUserProfileToViewId(user_id);
                session.setUserProfileToViewName(session.getUsername());
                Intent intent = Utils.Intent(getApplicationContext(), CurrentUserProfileActivity2.class);
                Utils.putIntentExtra(intent, ExtrasTag.user_id, Long.valueOf(user_id.val()));
                Utils.putIntentExtra(intent, ExtrasTag.user_name, session.getFullname());
                Utils.startActivity(WorkerProfileActivity.this, intent);
            }
        });

        // Sets the viewed type to "user" first, then opens the shared host activity with an extra
        // that selects the reviews view.
        viewReviewsButton.setOnClickListener(new IbuildClickListener(this, viewReviewsButton) {
            @Override
            public void Click(View view) {
                session.setUserTypeCurrentlyBeingViewed("user");
                Intent intent = Utils.Intent(getApplicationContext(), SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.REVIEWS_VIEW_ACTIVITY_NAME);
                Utils.startActivity(WorkerProfileActivity.this, intent);
            }
        });

        // Both the edit button and the user id field start hidden and are shown only for a
        // logged-in worker.
        editFab.setVisibility(View.GONE);
        profileUserId.setVisibility(View.GONE);
        session.getBusinessBeingViewedId();
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
            editFab.setVisibility(View.VISIBLE);
            profileUserId.setVisibility(View.VISIBLE);
        }

        // The visibility chosen here is overridden by hide() below. For a contractor,
        // setUpProfileData calls show() only after workerModel is set, so the click handler never
        // reads a null model.
        FloatingActionButton messageFab = findViewById(R.id.messageFab);
        messageFab.setVisibility(View.GONE);
        UserRoleModel profileBusinessRole = session.getUserTypeCurrentlyLoggedIn();
        if(profileBusinessRole == AppConfig.contractor) {
            messageFab.setVisibility(View.VISIBLE);
        } else if (profileBusinessRole == AppConfig.worker) {
            messageFab.setVisibility(View.GONE);
        } else {
            messageFab.setVisibility(View.GONE);
        }

        messageFab.hide();
        messageFab.setOnClickListener(new IbuildClickListener(this, messageFab) {
            @Override
            public void Click(View view) {
                Intent intent = Utils.Intent(getApplicationContext(), ChatActivity.class);
                // The worker id is sent as a string extra, unlike the edit button, which sends the
                // id as a Long.
                Utils.putIntentExtra(intent, ExtrasTag.user_id, workerModel.getWorkerId().toString());
                Utils.putIntentExtra(intent, ExtrasTag.username, workerModel.getWorkerName());
                Utils.startActivity(WorkerProfileActivity.this, intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        profPic = (ImageView) findViewById(R.id.profPic);
        profileBackgroundImage = (ImageView) findViewById(R.id.profile_background_image);
        skillsTv = (iBUILDTextView) findViewById(R.id.skillsTv);

        profileName = (iBUILDTextView) findViewById(R.id.title2);
        ((iBUILDTextView) findViewById(R.id.usertype)).setText(R.string.worker);

        historyRecyclerView = findViewById(R.id.historyRecyclerView);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Lets the list grow inside the NestedScrollView and scroll with the whole page instead of
        // scrolling by itself.
        historyRecyclerView.setNestedScrollingEnabled(false);//To Make it NOT scroll

        skillsRecyclerView = (RecyclerView) findViewById(R.id.skills_RecyclerView);
        skillsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        skillsRecyclerView.setNestedScrollingEnabled(false);//To Make it NOT scroll

        // The callback passed to each adapter only checks connectivity. Items are added later
        // through AddItemToAdapter and AddAllQuotationstoAdapter.
        mAdapterSkills = new ProjectsAppAdapter(skillsRecyclerView, skills, () -> {
            if (!AppConfig.hasActiveInternetConnection(WorkerProfileActivity.this)) {
                //offline
                Utils.doNothing();
            }
        }, WorkerProfileActivity.this);

        mAdapterWorkingHistory = new ProjectsAppAdapter(historyRecyclerView, historyList, () -> {
            if (!AppConfig.hasActiveInternetConnection(WorkerProfileActivity.this)) {
                //offline
                Utils.doNothing();
            }
        }, WorkerProfileActivity.this);


        ratingBarIndicatorAverage = findViewById(R.id.ratingBar_average_rating);
        ratingBarIndicatorSpeed = findViewById(R.id.ratingBar_speed_rating);
        ratingBarIndicatorProfessionalism = findViewById(R.id.ratingBar_professionalism_rating);
        ratingBarIndicatorQuality = findViewById(R.id.ratingBar_quality_rating);


        //Making Sure the RATING data belongs to the Current User..
        session.setUserbeingViewedRatingsData(session.getCurrentUserRatingsData());
        // Stays visible until the response has been processed, with or without a "data" array.
        loader.setVisibility(View.VISIBLE);
        // The request runs asynchronously. Everything shown from server data is filled in by its
        // response listener, not by this method.
        populatePage(user_id);//Worker Id here...

    }


    /**
     * Sends the three paths below as a single request. The listener expects the "data" array to
     * hold their results at indexes 0, 1 and 2, in the same order as the paths: profile, job
     * applications, ratings.
     */
    private  void populatePage(ID.User id) {
        Response.Listener<JSONObject> listener = response -> {
            JSONArray dataSet = response.optJSONArray("data");
            if (dataSet != null) {
                // Each part is read by its position, so the order of the path arguments to
                // makeSimpleListQuery must match these indexes.
                JSONObject prof = Utils.jaGet(dataSet, 0, JSONObject.class);
                JSONObject defaultJA = Utils.jaGet(dataSet, 1, JSONObject.class);
                JSONObject all_users_ratings = Utils.jaGet(dataSet, 2, JSONObject.class);

                processProfileData(prof);
                // The ratings are stored for this id before the job applications and the ratings
                // view are processed.
                AppConfig.storeUserARatingsData(all_users_ratings, id);
                processDefaultDataItems(defaultJA);
                processAllRatingsData();
            }
            loader.setVisibility(View.GONE);
        };


        // The id is joined into each path by string concatenation. The limit of 10000 requests all
        // of the user's job applications at once.
        IbuildJsonArrayRequest request = Utils.makeSimpleListQuery(session, this, listener, "users/" + id,
                "jobapplications/?user_id=" + id + "&return_joined=Jobs,Users&limit=10000",
                "users/" + id  +  "/ratings") ;
        // Volley's arguments are the initial timeout in milliseconds (0 here), the maximum number
        // of retries (1) and the backoff multiplier (1.0).
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(request);
    }


    private void processAllRatingsData() {
    }


    /**
     * Checks the response, builds a Worker_Model from its "data" object, shows the header, then
     * computes the total hours, lists the skills and loads the avatar. An exception at any step
     * reaches the catch below and skips the remaining steps.
     */
    private void processProfileData(JSONObject rawdata) {
        Utils.LogI(TAG, "Processing profile data");
        Worker_Model current = null;
        try {
            // On a failed response the user gets a toast and nothing else is set. workerModel
            // stays null, so the message button stays hidden.
            if(!AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())){
                Utils.toast(getBaseContext(),  R.string.error_getting_worker_data_);
                return;
            }
            JSONObject data = rawdata.getJSONObject("data");
            current = new Worker_Model();
            current.setWorkerId(Utils.getUserID(data, "uuid"));
            current.setFirst_name(Utils.getString(data, "first_name"));
            current.setSurname(Utils.getString(data, "surname"));
            current.setLast_name(Utils.getString(data, "last_name"));
            // The three name parts are joined with single spaces, so "A", "B" and "C" give "A B
            // C".
            current.setWorkerName(current.getFirst_name() + " " + current.getSurname() + " " + current.getLast_name());
            // Unlike Utils.getString, org.json's getString throws when the key is missing. A
            // profile without phone_no, avatar_url, email_address or country_name therefore stops
            // here and goes to the catch.
            current.setWorkerMobile(data.getString("phone_no"));
            current.setWorkerAvatar(data.getString("avatar_url"));
            current.setAvatar_default(Utils.getString(data, "avatar_default"));
            current.setWorkerEmail(data.getString("email_address"));
            current.setWorkerRatersNumber("20");
            current.setWorkerRating("4");
            current.setWorkerSkills("");
            current.setCountryName(data.getString("country_name"));

            // Runs before worker_profile is parsed, so the header is already filled even if the
            // duration or skills parsing fails later.
            setUpProfileData(current);

            JSONObject workerProfile = data.getJSONObject("worker_profile");
            JSONObject duration_workedJO = workerProfile.getJSONObject("duration_worked");

            // Hours are derived as if a year had 360 days, a month 30 days and a day 8 hours.
            // Minutes are integer-divided by 60. For example, 1 year, 2 months, 3 days, 4 hours
            // and 90 minutes give 2880 + 480 + 24 + 4 + 1 = 3389.
            int years = duration_workedJO.getInt("years");
            int months = duration_workedJO.getInt("months");
            int days = duration_workedJO.getInt("days");
            int hours = duration_workedJO.getInt("hours");
            int minutes = duration_workedJO.getInt("minutes");
            int ibuildHoursProgress = 0;
            ibuildHoursProgress += years == 0 ? 0 : (years * 360 * 8);
            ibuildHoursProgress += months == 0 ? 0 : (months * 30 * 8);
            ibuildHoursProgress += days == 0 ? 0 : (days * 8);
            ibuildHoursProgress += hours == 0 ? 0 : hours;
            ibuildHoursProgress += minutes == 0 ? 0 : (minutes / 60);//round value

            // The label is wrapped in a font tag and the total is inserted into the string
            // resource. Html.fromHtml then renders the markup.
            iBUILDHoursTV.setText(Html.fromHtml(getString(R.string.highlighted_title_arg_with_arg,
                    "<font color='#666666'>" + getString(R.string.ibuild_total_hours) + "</font>",
                     String.valueOf(ibuildHoursProgress)) ));
            //Display Skills here As well
            JSONArray workerSkills = data.getJSONArray("skills");
            // An empty array hides the list and shows the no-skills text. If the array is not
            // empty but no skill carries a duration object, nothing is added and that text is not
            // set.
            if(workerSkills.length() > 0) {
                for (int j = 0; j < workerSkills.length(); j++) {
                    JSONObject skill_json_data = workerSkills.getJSONObject(j);
                    Skills_Model currentSkill = Skills_Model.fromJson(skill_json_data);

                    // Only skills that come with a worked duration are listed
                    if(skill_json_data.has("duration")){
                        // optJSONObject returns null when "duration" exists but is not an object,
                        // such as JSON null. That skill is then skipped, not failed.
                        JSONObject worked_durationsObject = skill_json_data.optJSONObject("duration");
                        if(worked_durationsObject != null ) {
                            int duration_years = worked_durationsObject.getInt("years");
                            int duration_months = worked_durationsObject.getInt("months");
                            int duration_days = worked_durationsObject.getInt("days");
                            int duration_hours = worked_durationsObject.getInt("hours");
                            int duration_minutes = worked_durationsObject.getInt("minutes");

                            int durationHours = 0;
                            durationHours += duration_years == 0 ? 0 : (duration_years * 360 * 8);
                            durationHours += duration_months == 0 ? 0 : (duration_months * 30 * 8);
                            durationHours += duration_days == 0 ? 0 : (duration_days * 8);
                            durationHours += duration_hours == 0 ? 0 : duration_hours;
                            durationHours += duration_minutes == 0 ? 0 : (duration_minutes / 60);//round value
                            // Uses the same hour rule as the total above. For example, 2 months
                            // and 10 days give 480 + 80 = 560, stored as 560.0.
                            currentSkill.setHoursWorked((double)(durationHours * 1L));
                            Utils.LogI("SKILL==> ", currentSkill.getName());
                            AddItemToAdapter(currentSkill);
                        }
                    }
                }
            } else {
                skillsRecyclerView.setVisibility(View.GONE);
                skillsTv.setText(R.string.no_skills_found__1);
            }


            // Initials are applied to both image views first, then Picasso loads the model's
            // avatar URL into each one and falls back to the default drawable on error.
            if (current.getWorkerAvatar().length() > 0) {
                Utils.maybeSetInitials(profPic, current);
                Utils.maybeSetInitials(profileBackgroundImage, current);
                Utils.getPicasso(this)
                        .load(current.getAvatar_url())
                        .error(R.drawable.ibuild_default)
                        .into(profPic);
                Utils.getPicasso(this)
                        .load(current.getAvatar_url())
                        .error(R.drawable.ibuild_default)
                        .into(profileBackgroundImage);
            }
        } catch (Exception ex) {
            // Reports the error and carries on. Whatever was already set on screen before the
            // failure stays.
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this);
        }
    }

    /**
     * Stores the model for the message button and the collapsed title, then writes each value into
     * its string resource wrapped in a font tag. The values are inserted into the HTML as
     * received.
     */
    private void setUpProfileData(Worker_Model currentWorker) {
        workerModel = currentWorker;
        FloatingActionButton messageFab = findViewById(R.id.messageFab);
        // The message button appears only for a logged-in contractor, once the worker model exists.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            messageFab.show();
        }
        String fullNameValue = currentWorker.getWorkerName();
        fullNameValue = "<font color='#10345C'>" + fullNameValue + "</font>";
        profileFullName.setText(Html.fromHtml(getString(R.string.full_name_with_arg, fullNameValue) )  );
        // Overwrites the view with id title2, which bindActivity had filled from the session's
        // profile name as a first value.
        profileName.setText(Html.fromHtml(fullNameValue));

        String mobileValue = currentWorker.getWorkerMobile();
        mobileValue = "<font color='#10345C'>" + mobileValue + "</font>";
        profileMobileNumber.setText(Html.fromHtml(getString(R.string.mobile_number_with_arg, mobileValue) )  );

        String emailValue = currentWorker.getWorkerEmail();
        emailValue = "<font color='#10345C'>" + emailValue + "</font>";
        profileEmailAddress.setText(Html.fromHtml(getString(R.string.email_with_arg, emailValue) )  );

        String countryValue = currentWorker.getCountryName();
        countryValue = "<font color='#10345C'>" + countryValue + "</font>";
        profileCountry.setText(Html.fromHtml(getString(R.string.country_with_arg, countryValue) )  );

        profileFullName.setText(Html.fromHtml(getString(R.string.full_name_with_arg, fullNameValue) )  );


    }

    /**
     * Rebuilds the working history from scratch by clearing historyList first. Each element is
     * parsed in its own try, so a bad entry is reported and skipped without stopping the rest of
     * the loop.
     */
    private void processDefaultDataItems(JSONObject rawdata) {
        try {
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {
                historyList.clear();

                final JSONArray rawdataArray = rawdata.getJSONArray("data");
                for (int j = 0; j < rawdataArray.length(); j++) {
                    JSONObject jsonObject = null;
                    Approved_Jobs_Model data = null;
                    try {
                        jsonObject = rawdataArray.getJSONObject(j);
                        data = Approved_Jobs_Model.fromJson(jsonObject);
                        //THE EMBEDDED User Avatar here..
                                if(AppConfig.isKeyInJsonObject("avatar_url", jsonObject)) {
                                    // The element's own avatar_url, when present, replaces
                                    // whatever fromJson set on the model.
                                    data.setAvatar_url(jsonObject.getString("avatar_url"));
                                }
                        JobApplicationStatus status = JobApplicationStatus.get(Utils.getString(jsonObject, "status"));
                        // Only accepted applications are shown. Each one goes both into
                        // historyList and into the history adapter.
                        if (status == JobApplicationStatus.ACCEPTED) {
                            historyList.add(data);
                            AddAllQuotationstoAdapter(data);
                        }
                    } catch (Exception ex) {
                        ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, rawdata,
                                rawdataArray, j, jsonObject, data);
                    }
                }
                int resultsSize = historyList.size();
                // The plural form and the number both come from the accepted count. With 5
                // applications of which 3 are accepted, the title reads the 3-jobs form.
                String jobsText = getResources().getQuantityString(R.plurals.jobs_with_arg, resultsSize, resultsSize);
                jobsText = "<font color='#10345C'>(" + jobsText + ")</font>";
                workingHistoryTitleTV.setText(Html.fromHtml(getString(R.string.working_history_with_arg, jobsText)));

            } else {
                // On a failed response the history title keeps its layout text and the list stays
                // as it was after the clear.
                Utils.doNothing();
            }

        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this);
        }


        if(historyList.size() == 0) {
            Utils.doNothing();
        }
    }



    /**
     * Adds one item and sets the adapter again on every call, which attaches the adapter on the
     * first call.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem data) {

        mAdapterWorkingHistory.addItem(data);
        historyRecyclerView.setAdapter(mAdapterWorkingHistory);
    }

    /**
     * Same pattern for skills. It also makes the list visible, since it may be hidden by an
     * earlier empty skills array.
     */
    private void AddItemToAdapter(DisplayableItem data) {

        mAdapterSkills.addItem(data);
        skillsRecyclerView.setAdapter(mAdapterSkills);
        skillsRecyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * Fills the title from the session before any data arrives. It then adds a listener that names
     * the collapsing toolbar only when the app bar is fully collapsed.
     */
    private void bindActivity() {
        ((iBUILDTextView) findViewById(R.id.title2)).setText(session.getUserProfileToViewName());
        mTitleContainer = findViewById(R.id.main_linearlayout_title);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

        CollapsingToolbarLayout collapsingToolbarLayout   = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        Utils.addOnOffsetChangedListener(mAppBarLayout,(appBarLayout, verticalOffset) -> {
            int totalScrollRange = appBarLayout.getTotalScrollRange();
            // Fully collapsed means the absolute offset equals the total range. With a range of
            // 300, only an offset of -300 sets the title, using the worker's name once loaded and
            // the session's name before that.
            if(Math.abs(verticalOffset) - totalScrollRange == 0){
                //  Collapsed
                collapsingToolbarLayout.setTitle(workerModel != null ? workerModel.getWorkerName() : session.getUserProfileToViewName());
            }else{
                //  Expanded
                collapsingToolbarLayout.setTitle("");
            }
        });



    }

    /**
     * Turns the raw offset into a fraction of the scroll range. With a range of 400 and an offset
     * of -240 the fraction is 0.6: the title details and the picture are hidden, while the
     * background stays and the toolbar title stays off. A zero range gives NaN, every comparison
     * is false, and all parts take their shown state.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(i)/maxScroll;

        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
        handleAlphaOnProfPic(percentage);
        handleAlphaOnBackground(percentage);
    }

    /**
     * Unlike the other three handlers, this one shows its view at or above its threshold and hides
     * it below.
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
     * Hides the title container once the fraction reaches 0.3 and shows it again below that. The
     * flag check means an animation runs only on a crossing.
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
     * Hides the profile picture at or above 0.6 and shows it again below that, animating only when
     * the visible state actually changes.
     */
    private void handleAlphaOnProfPic(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_PROF_IMAGE) {
            if(isProfileImageVisible) {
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
     * Hides the background image at or above 0.8 and shows it again below that, animating only
     * when the visible state actually changes.
     */
    private void handleAlphaOnBackground(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_BACKGROUND_IMAGE) {
            if(isBackgroundImageVisible) {
                startAlphaAnimation(profileBackgroundImage, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                isBackgroundImageVisible = false;
            }

        } else {

            if (!isBackgroundImageVisible) {
                startAlphaAnimation(profileBackgroundImage, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                isBackgroundImageVisible = true;
            }
        }
    }




    private static void startAlphaAnimation(View v, long duration, int visibility) {
    }

}
