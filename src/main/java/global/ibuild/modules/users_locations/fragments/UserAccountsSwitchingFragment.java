/*
 * Shows the signed-in user's switchable accounts as a list, rebuilt from a fresh login call each
 * time the fragment resumes. CreateView inflates the views, reads an optional forced role and
 * business id from the launching intent, and sets up the adapter over discoverList. onResume then
 * calls loadData and checkLogin, which posts the stored credentials; the response goes to
 * processUserAccountsData, which stores the new token and adds customer, worker, supplier and
 * per-business entries plus a closing "add account" item. The entry matching the forced role, and
 * for businesses also the forced business, is built as ForcedUserAccountsDataModel. CreateView
 * must have run before any of this, since every later method uses its views and adapter.
 */
package global.ibuild.modules.users_locations.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.fundimjanja.Utils.LoginUtils;
import global.ibuild.modules.main_files.custom_views.LoadingView;
import global.ibuild.modules.projects_module.adapters.EventsAppAdapter;
import global.ibuild.modules.projects_module.models.A_Menu_typeTwo_tag_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.Locates;
import global.ibuild.modules.shared_files.adapters.BasicAppAdapter;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.shared_files.models.userAccountsDataModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view is built in CreateView, overriding the IbuildFragment hook, rather than in
 * onCreateView.
 */
public class UserAccountsSwitchingFragment extends IbuildFragment {

    /**
     * Differs from the base model only by its type and the log line written on construction;
     * processUserAccountsData uses it for the single entry that matches the forced role (and, for
     * businesses, the forced business).
     */
    public static class ForcedUserAccountsDataModel extends userAccountsDataModel{
        public ForcedUserAccountsDataModel(){
            Utils.LogI("ContentValues", "Instantiated a ForcedUserAccountsDataModel");
        }
    }

    private LoadingView loadingView;

    private iBUILDButton btnRefresh;

    private iBUILDTextView mTextView, mTextView2;
    private LinearLayout mlinearlayout;
    private ImageView sadimg, nointernetimg;

    private static EventsAppAdapter mAdapterEventsSlideUp;

    private BasicAppAdapter mAdapterProjects;

    /**
     * Backing list for the account entries: emptied at the start of each default load, then
     * appended to in the order customer, worker, supplier, business roles.
     */
    private List<DisplayableItem> discoverList = new ArrayList<DisplayableItem>();


    /**
     * Load type for a full rebuild, which clears the list first; checkLogin passes this value,
     * while processUserAccountsData also treats 2 as a load-more that drops a null placeholder
     * item.
     */
    private int LOAD_DEFAULT = 0;
    private RecyclerView mRecyclerView;

    SessionManager session;

    private Locates locates;

    /**
     * Both stay null unless the launching intent carries the matching extras; they are passed
     * unchanged to processUserAccountsData on every load.
     */
    UserRoleModel forcedUrm = null;
    ID.Business forcedBusinessId = null;

    /**
     * Static, so a newly created fragment replaces the panel stored by an earlier one; the fade
     * click listener reads this field when the click happens, not when the listener is set.
     */
    static SlidingUpPanelLayout mLayout;


    @Override
    public View CreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_shared, container, false);
        // Keeps this instance across configuration changes, so the forced role, business id and
        // the list survive a rotation.
        setRetainInstance(true);

        Activity activity = getActivity();
        Utils.LogD("checkinglogin, so forcing login");

        // The host activity must implement Locates; checkLogin relies on it to record the last
        // location into the login payload.
        locates = (Locates) activity;

        session = SessionManager.session();

        if(activity != null) {
            Intent intent = activity.getIntent();
            String urm = Utils.getIntentString(intent, ExtrasTag.forcedUrm);
            // The role extra is optional; without it forcedUrm stays null and no customer, worker
            // or supplier entry is built as the forced subclass.
            if (urm != null) {
                forcedUrm = UserRoleModel.find(urm);
            }
            // A default of 0 means "absent": only a positive id is wrapped, so 0 or a negative
            // extra leaves forcedBusinessId null.
            Long forcedBusinessId_long = Utils.getIntentLong(intent,ExtrasTag.forcedBusinessId, 0L);
            if(forcedBusinessId_long > 0){
                forcedBusinessId  = ID.Business.wrap(forcedBusinessId_long);
            }
        }

        loadingView = (LoadingView) rootView.findViewById(R.id.fragment_loading_view);
        // The spinner shows only when a connection is detected; offline it stays hidden until
        // loadData shows it again on resume.
        if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }

        btnRefresh = (iBUILDButton) rootView.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) rootView.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) rootView.findViewById(R.id.nointernetimg);

        mTextView = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) rootView.findViewById(R.id.fragment_list_emptyln);

        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        // The font is loaded from assets on every view creation and applied to every button and
        // text view that shows text.
        Typeface myFont = Typeface.createFromAsset(getContext().getAssets(),

                "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(myFont);
        mTextView.setTypeface(myFont);
        mTextView2.setTypeface(myFont);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);

        btnRefresh.setOnClickListener(new IbuildClickListener(this,btnRefresh) {


            @Override
            public void Click(View v) {
            }
        });

//		 use a linear layout manager
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // The staggered grid manager is replaced before use, so the account list is laid out by
        // the LinearLayoutManager as a single vertical column.
        mLayoutManager = new LinearLayoutManager(rootView.getContext());

        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapterProjects = new BasicAppAdapter(mRecyclerView, discoverList, new global.ibuild.libraries.adapterdelegates.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (AppConfig.hasActiveInternetConnection(getContext())) {

                } else {
                    Utils.doNothing();
                }
            }

        }, getContext(),getActivity());

        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        LinearLayout dragView = rootView.findViewById(R.id.dragView);
        LinearLayout mainTitle = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        iBUILDButton main_title_text = (iBUILDButton) rootView.findViewById(R.id.main_title);

        iBUILDButton open_all_Button = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);
        RecyclerView mRecyclerView_slideup = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);

        mLayout.setAnchorPoint(0.9f);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });
        // Tapping the faded area outside the panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this,mLayout) {
            @Override
            public void Click(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // This slides up

        dragView.setVisibility(View.VISIBLE);
        main_title_text.setText(R.string.events);
        mainTitle.setVisibility(View.VISIBLE);
        // The slide-up list gets a layout manager but no adapter, so it starts empty.
        mRecyclerView_slideup.setAdapter(null);
        mRecyclerView_slideup.setHasFixedSize(true);
        mRecyclerView_slideup.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        iBUILDButton nearbybtnRefresh = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        iBUILDTextView message_one_slideup = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);

        mlinearlayout.setVisibility(View.GONE);

        message_one_slideup.setTypeface(myFont);
        nearbybtnRefresh.setTypeface(myFont);
        main_title_text.setTypeface(myFont);
        open_all_Button.setTypeface(myFont);

        return rootView;
    }

    /**
     * Runs on every resume: the spinner is shown before the login call, and the response or error
     * handler hides it again.
     */
    private void loadData() {
        loadingView.setVisibility(View.VISIBLE);

        checkLogin();
    }

    /**
     * Re-authenticates with the username and password kept in the session; a null value or the
     * literal "data" counts as missing, and a missing username or password logs the user out
     * instead of sending a request.
     */
    private void checkLogin() {
        final Map<String, String> userLoginData = new HashMap<>();
        final String usernamee = session.getUsername();
        final String pwd = session.getPassword();
        if (usernamee != null && !usernamee.equals("data")) {
            if (pwd != null && !pwd.equals("data")) {

                userLoginData.put("username", usernamee);
                userLoginData.put("password", pwd);


                // The build date is sent in MySQL date format; app_version is only added when the
                // version lookup returns a value.
                String buildDateString = Utils.toMySqlDateString(ExceptionHandler.getBuildDate());
                userLoginData.put("build_date", buildDateString);

                String deviceInfo = Utils.getAppVersion(getContext());
                if(deviceInfo != null){
                    userLoginData.put("app_version", deviceInfo);
                }

                // the password is kept out of the log
                Map<String, String> loggedLoginData = new HashMap<>(userLoginData);
                loggedLoginData.remove("password");
                Utils.LogI("LOGIN DATA==> ", loggedLoginData);

                // Called with the payload map before the request body is built from it, so
                // whatever it adds to the map is sent too.
                locates.recordLastLocation(userLoginData);

                String loginUrl = AppConfig.LOGIN_URL();
                // Token timing starts before the request is queued, not when the response arrives.
                session.recordAuthorizationTokenSetTime(); // start measuring

                // Success hands the whole response to processUserAccountsData as a default load
                // with the forced values read in CreateView; failure hides the spinner and shows
                // the empty-state panel.
                JsonObjectRequest postRequest = new IbuildJsonObjectRequest(
                        Request.Method.POST, loginUrl,
                        new JSONObject(userLoginData),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                loadingView.setVisibility(View.GONE);
                                // the response carries the session token, so it is not logged
                                Utils.LogI("ContentValues", "Login Response received");
                                processUserAccountsData(response, LOAD_DEFAULT, forcedUrm , forcedBusinessId);
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                Utils.LogD("ContentValues", "Error: " + error.getMessage());
                                loadingView.setVisibility(View.GONE);
                                showMLinearInfoFollowTopics(R.string.no_user_accounts_found,
                                        true,
                                        "", true);
                            }
                        }

                ) {
                    // Headers are built per request from the session, so they reflect the session
                    // state when the request is sent, not when it was created.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // put the login token in the header
                        return AppConfig.getHeadersForJsonUSER(session, UserAccountsSwitchingFragment.this);
                    }
                };

                // Initial timeout of 0 ms with Volley's default retry count and backoff
                // multiplier.
                postRequest.setRetryPolicy( new DefaultRetryPolicy( 0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
                // The tag lets the request be cancelled through the queue by that name.
                AppController.getInstance().addToRequestQueue(postRequest, "re_login_social");
            }else {
                Utils.LogD("No password found, so forcing login");

                // Prefers myActivity() and falls back to getActivity(); if both are null nothing
                // happens and the user stays on this screen.
                FragmentActivity acti = null;
                if (myActivity() != null) {
                    acti = myActivity();
                } else {
                    acti = getActivity();
                }
                if (acti != null) {
                    // without a password there is no longer a session possible, force logout
                    Utils.forceLogout(session, acti);
                }
            }

        }else{

            Utils.LogD("No username found, so forcing login");

            FragmentActivity acti = null;
            if (myActivity() != null) {
                acti = myActivity();
            } else {
                acti = getActivity();
            }
            if (acti != null) {
                // if there is no username, there is no longer a session possible, force logout
                Utils.forceLogout(session, acti);
            }
        }
    }

    /**
     * Stores the parsed user, checks the response, then builds one entry per account type the user
     * holds. Example: roles containing a worker, no supplier account, and one business whose
     * roles_for_user holds an owner role and a worker role give a worker entry, one business entry
     * (the worker role is skipped) and the add-account item, plus a customer entry if the customer
     * check passes.
     */
    public void processUserAccountsData(JSONObject jObj, final int loadType, final UserRoleModel forcedUrm, final ID.Business forcedBusinessId) {

        UserModel user = UserModel.fromJson(jObj, true);
        // The session user is only replaced when the response parses into a user, so a malformed
        // response keeps the previous user.
        if (user != null) {
            session.setUser(user);
        }

        loadingView.setVisibility(View.GONE);
        try {
            // On a rejected response this returns before the list is cleared, so entries from an
            // earlier load remain under the empty-state panel.
            if (!AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj,
                    AppController.getAppContext())) {
                showMLinearInfoFollowTopics(R.string.no_user_accounts_found,
                        true,
                        "", true);
                return;
            }
            // a default load clears the list, a load-more drops the placeholder item
            if (loadType == LOAD_DEFAULT) {
                discoverList.clear();
                mAdapterProjects.resetItems(discoverList);
            }
            if (loadType == 2) {
                mAdapterProjects.removeItem(null);
            }

            // Counts entries added in this pass; compared with the adapter size after the
            // add-account item is appended.
            int adapterInsertedItemCount = 0;

            try{
                // The new token is stored before any entry is built; a missing data.token or
                // data.user throws and lands in the inner catch with the list already cleared.
                String token = jObj.getJSONObject("data").getString("token");
                session.setSessionAuthorizationToken(token);
                JSONObject dataObj = jObj.getJSONObject("data").getJSONObject("user");

                // Each account type starts from the session's current user values and is only
                // overwritten from the response and added to the list when the user holds that
                // account.
                userAccountsDataModel u;
                // Compared by identity, so the forced role only matches when it is the same
                // instance as AppConfig.customer.
                if(forcedUrm == AppConfig.customer){
                    u = new ForcedUserAccountsDataModel();
                } else {
                    u = new userAccountsDataModel();
                }

                u.setAvatar(session.getAvatar());
                u.setAvatar_url(session.getAvatar_url());
                u.setAvatar_default(session.getAvatar_default());

                u.setUuid(session.getUserId());
                u.setFirstName(session.getFirstName());
                u.setSurname(session.getLastName());
                u.setLastName(session.getMiddleName());
                u.setEmailAddress(session.getEmail());
                u.setPhoneNo(session.getUsername());

                UserRoleModel loggedInUserType = session.getUserTypeCurrentlyLoggedIn();
                u.setTypeOfAccount(loggedInUserType);
                u.setTypeOfRoleId(loggedInUserType==null? null : loggedInUserType.getId());

                u.setPermissions(session.getPermissionsOfCurrentUser());

                // CUSTOMER DATA
                Boolean checkIfUserHasCustomerAccount = Utils.checkIfUserHasCustomerAccount(getActivity(), dataObj);
                u.setReferralCode(dataObj.getString("referral_code"));

                    if(checkIfUserHasCustomerAccount) {

                    u.setAvatar(Utils.getDocumentID(dataObj, "avatar"));
                    u.setAvatar_url(dataObj.getString("avatar_url"));
                    u.setAvatar_default(Utils.getString(dataObj, "avatar_default"));

                    u.setUuid(Utils.getUserID(dataObj, "uuid"));
                    u.setFirstName(dataObj.getString("first_name"));
                    u.setSurname(dataObj.getString("surname"));
                    u.setLastName(dataObj.getString("last_name"));
                    u.setEmailAddress(dataObj.getString("email_address"));
                    u.setPhoneNo(dataObj.getString("phone_no"));

                    u.setTypeOfAccount(AppConfig.customer);
                    u.setTypeOfRoleId(Utils.getCustomerAccountRoleID(getActivity(), dataObj));

                    // Permissions come from the role whose name resolves to the customer role;
                    // with several matches the last wins, and with none the session permissions
                    // set above remain.
                    JSONArray roles = dataObj.getJSONArray("roles");
                    for(int k=0; k < roles.length(); k++) {
                        if (Roles_Model.find(roles.getJSONObject(k).getString("name")) == AppConfig.customer) {

                            u.setPermissions(Utils.getPermissionsForThisRoleFromArray(
                                    getActivity(), roles.getJSONObject(k).getJSONArray("permissions")));
                        }
                    }


                    discoverList.add(u);
                    AddAllQuotationstoAdapter(u, loadType);
                    adapterInsertedItemCount++;


                }

                // WORKER DATA
                // start off with the session values, then configure as required
                userAccountsDataModel w;
                if(forcedUrm == AppConfig.worker){
                    w = new ForcedUserAccountsDataModel();
                } else {
                    w = new userAccountsDataModel();
                }


                w.setAvatar(session.getAvatar());
                w.setAvatar_url(session.getAvatar_url());
                w.setAvatar_default(session.getAvatar_default());

                w.setUuid(session.getUserId());
                w.setFirstName(session.getFirstName());
                w.setSurname(session.getLastName());
                w.setLastName(session.getMiddleName());
                w.setEmailAddress(session.getEmail());
                w.setPhoneNo(session.getUsername());

                w.setTypeOfAccount(loggedInUserType);
                w.setTypeOfRoleId(loggedInUserType==null? null : loggedInUserType.getId());

                // permissions are loaded from the session
                w.setPermissions(session.getPermissionsOfCurrentUser());

                // Uses optJSONArray, so a response without roles yields no worker entry instead of
                // an exception.
                if(checkIfUserHasWorkerAccount(dataObj))
                {

                    w.setAvatar(Utils.getDocumentID(dataObj, "avatar"));
                    w.setAvatar_url(dataObj.getString("avatar_url"));
                    w.setAvatar_default(Utils.getString(dataObj, "avatar_default"));

                    w.setUuid(Utils.getUserID(dataObj, "uuid"));
                    w.setFirstName(dataObj.getString("first_name"));
                    w.setSurname(dataObj.getString("surname"));
                    w.setLastName(dataObj.getString("last_name"));
                    w.setEmailAddress(dataObj.getString("email_address"));
                    w.setPhoneNo(dataObj.getString("phone_no"));

                    w.setTypeOfAccount(AppConfig.worker);
                    // The role id is the worker role's own id, whereas the customer entry takes
                    // its id from the response through Utils.getCustomerAccountRoleID.
                    w.setTypeOfRoleId(AppConfig.worker.getId());

                    JSONArray roles = dataObj.getJSONArray("roles");
                    for(int k=0; k < roles.length(); k++) {
                        if (Roles_Model.find(roles.getJSONObject(k).getString("name")) == AppConfig.worker) {

                            w.setPermissions(Utils.getPermissionsForThisRoleFromArray(
                                    getActivity(), roles.getJSONObject(k).getJSONArray("permissions")));
                        }
                    }

                    discoverList.add(w);
                    AddAllQuotationstoAdapter(w, loadType);
                    adapterInsertedItemCount++;
                }


                // SUPPLIER DATA
                userAccountsDataModel s;
                if(forcedUrm == AppConfig.supplier){
                    s = new ForcedUserAccountsDataModel();
                } else {
                    s = new userAccountsDataModel();
                }


                s.setAvatar(session.getAvatar());
                s.setAvatar_url(session.getAvatar_url());
                s.setAvatar_default(session.getAvatar_default());

                s.setUuid(session.getUserId());
                s.setFirstName(session.getFirstName());
                s.setSurname(session.getLastName());
                s.setLastName(session.getMiddleName());
                s.setEmailAddress(session.getEmail());
                s.setPhoneNo(session.getUsername());

                s.setTypeOfAccount(loggedInUserType);
                s.setTypeOfRoleId(loggedInUserType==null? null : loggedInUserType.getId());

                // permissions are loaded from the session
                s.setPermissions(session.getPermissionsOfCurrentUser());

                // The supplier check is delegated to LoginUtils; when it returns false the
                // session-based model s is built but never added.
                if(LoginUtils.getIfUserHasSupplierAccount(dataObj)){

                    {

                        s.setAvatar(Utils.getDocumentID(dataObj, "avatar"));
                        s.setAvatar_url(dataObj.getString("avatar_url"));
                        s.setAvatar_default(Utils.getString(dataObj, "avatar_default"));

                        s.setUuid(Utils.getUserID(dataObj, "uuid"));
                        s.setFirstName(dataObj.getString("first_name"));
                        s.setSurname(dataObj.getString("surname"));
                        s.setLastName(dataObj.getString("last_name"));
                        s.setEmailAddress(dataObj.getString("email_address"));
                        s.setPhoneNo(dataObj.getString("phone_no"));

                        s.setTypeOfAccount(AppConfig.supplier);
                        s.setTypeOfRoleId(AppConfig.supplier.getId());

                        JSONArray roles = dataObj.getJSONArray("roles");
                        for(int k=0; k < roles.length(); k++) {
                            if (Roles_Model.find(roles.getJSONObject(k).getString("name")) == AppConfig.supplier) {

                                s.setPermissions(Utils.getPermissionsForThisRoleFromArray(
                                        getActivity(), roles.getJSONObject(k).getJSONArray("permissions")));
                            }
                        }

                        discoverList.add(s);
                        AddAllQuotationstoAdapter(s, loadType);
                        adapterInsertedItemCount++;
                    }
                }

                // CONTRACTOR DATA
                    {
                        // Businesses are optional and skipped when absent or empty, but each
                        // business must have roles_for_user, since getJSONArray throws and aborts
                        // every remaining entry.
                        JSONArray allBusinesses = dataObj.optJSONArray("businesses");
                        if(allBusinesses != null) {
                            if (allBusinesses.length() > 0) {
                                for (int j = 0; j < allBusinesses.length(); j++) {

                                    JSONObject eachBusiness = allBusinesses.getJSONObject(j);
                                    ID.Business bid = Utils.getBusinessID(eachBusiness, "id");

                                    JSONArray allRoles =
                                            eachBusiness.getJSONArray("roles_for_user");

                                    for (int k = 0; k < allRoles.length(); k++) {
                                        userAccountsDataModel c;
                                        // For businesses the forced subclass needs both the
                                        // contractor role and a matching business id, so only one
                                        // business's entries can be marked.
                                        if (forcedUrm == AppConfig.contractor && bid.is(forcedBusinessId)) {
                                            c = new ForcedUserAccountsDataModel();
                                        } else {
                                            c = new userAccountsDataModel();
                                        }

                                        JSONObject eachRole = allRoles.getJSONObject(k);

                                        // Each role in the business becomes its own entry, so two
                                        // non-worker roles in one business give two entries with
                                        // the same business details.
                                        UserRoleModel contractorRole = (UserRoleModel) UserRoleModel.find(Utils.getRoleID(eachRole, "id"));


                                        if(contractorRole != AppConfig.worker) {

                                            // business details
                                            c.setBusinessId(bid);
                                            c.setBusinessName(eachBusiness.getString("name"));
                                            c.setBusinessProfileUrl(Utils.getString(eachBusiness, "profile_url"));
                                            c.setBusinessDescription(eachBusiness.getString("description"));
                                            c.setBusinessEmailAddress(eachBusiness.getString("email_address"));
                                            c.setBusinessFeaturedImage(eachBusiness.getString("featured_image_url"));
                                            c.setAvatar(Utils.getDocumentID(eachBusiness, "featured_image"));
                                            c.setAvatar_url(eachBusiness.getString("featured_image_url"));
                                            c.setAvatar_default(Utils.getString(eachBusiness, "featured_image_default"));
                                            c.setBusinessPhoneNo(eachBusiness.getString("phone_no"));
                                            c.setBusinessPhysicalAddress(eachBusiness.getString("physical_address"));

                                            // For registrations
                                            c.setIs_nca_verified(AppConfig.getBooleanDataIfKeyExists(eachBusiness, "is_nca_verified", false));
                                            c.setIs_rfmb_verified(AppConfig.getBooleanDataIfKeyExists(eachBusiness, "is_rfmb_verified", false));
                                            c.setNca_no(AppConfig.getStringDataIfKeyExists(eachBusiness, "nca_reg_no", ""));
                                            c.setRfmb_no(AppConfig.getStringDataIfKeyExists(eachBusiness, "rfmb_reg_no", ""));

                                            c.setTypeOfAccount(AppConfig.business);
                                            // Business entries carry no account-level role id; the
                                            // user's role inside the business is stored separately
                                            // below.
                                            c.setTypeOfRoleId(null);
                                            // user details for this account: id is of the role_for_user
                                            c.setUserRoleInBusinessId(Utils.getRoleID(eachRole, "id"));
                                            c.setUserRoleInBusiness(contractorRole);
                                            // their permissions

                                            c.setPermissions(Utils.getPermissionsForThisRoleFromArray(getActivity(), eachRole.getJSONArray("permissions")));


                                            discoverList.add(c);
                                            AddAllQuotationstoAdapter(c, loadType);
                                            adapterInsertedItemCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The add-account item always goes last; if the adapter then holds fewer items
                    // than were inserted in this pass, a second add-account item is appended.
                    AddOptionTitle(1, LOAD_DEFAULT);
                    if (mAdapterProjects.getItemCount() < adapterInsertedItemCount) {
                        AddOptionTitle(1, LOAD_DEFAULT);
                    }

            }catch(Exception e){
                ExceptionHandler.handleAndContinue(e, getActivity(), this, jObj, loadType);
                hidePDialog();
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, getActivity(), this, jObj, loadType);
            hidePDialog();
        }
    }

    /**
     * Returns the id of the last role that parses to the worker role, or null if there is none or
     * the roles array is missing.
     */
    private ID.Role getWorkerAccountRoleID(JSONObject dataObj) {
        JSONArray mArr = null;
        ID.Role role_id = null;
        try{
            mArr = dataObj.getJSONArray("roles");
            for(int j=0; j < mArr.length(); j++){

                Roles_Model role = Roles_Model.fromJson(mArr.getJSONObject(j));
                if(role == AppConfig.worker){
                    role_id = role.getId();
                }
            }
        }catch (Exception e){
            ExceptionHandler.handleAndContinue(e, getActivity(), this, dataObj, role_id, mArr);
        }

        return role_id;
    }

    /**
     * Same scan as the worker lookup but matching AppConfig.supervisor; null when nothing matches
     * or parsing fails.
     */
    private ID.Role getWorkerSupervisorAccountRoleID(JSONObject dataObj) {
        JSONArray mArr = null;
        ID.Role role_id = null;
        try{
            mArr = dataObj.getJSONArray("roles");
            for(int j=0; j < mArr.length(); j++){

                Roles_Model role = Roles_Model.fromJson(mArr.getJSONObject(j));
                if(role == AppConfig.supervisor){
                    role_id = role.getId();
                }
            }
        }catch (Exception e){
            ExceptionHandler.handleAndContinue(e, getActivity(), this, dataObj, role_id, mArr);
        }

        return role_id;
    }

    /**
     * True if any role parses to the worker role; on a parse error it returns whatever was found
     * before the failure.
     */
    private Boolean checkIfUserHasWorkerAccount(JSONObject dataObj) {
        JSONArray mArr = null;
        Boolean isUserAWorker = false;
        try{
            mArr = dataObj.optJSONArray("roles");
            if(mArr != null) {
                for (int j = 0; j < mArr.length(); j++) {

                    Roles_Model role = Roles_Model.fromJson(mArr.getJSONObject(j));
                    if (role == AppConfig.worker) {
                        isUserAWorker = true;
                    }
                }
            }
        }catch (Exception e){
            ExceptionHandler.handleAndContinue(e, getActivity(), this, dataObj, isUserAWorker, mArr);
        }
        return isUserAWorker;
    }


    /**
     * Despite its name this matches AppConfig.foreman; a missing roles array throws, is caught,
     * and gives false.
     */
    private Boolean checkIfUserHasWorkerSuperVisorAccount(JSONObject dataObj) {
        JSONArray mArr = null;
        Boolean isUserAWorker = false;
        try{
            mArr = dataObj.getJSONArray("roles");
            for(int j=0; j < mArr.length(); j++){

                Roles_Model role = Roles_Model.fromJson(mArr.getJSONObject(j));
                if(role == AppConfig.foreman){
                    isUserAWorker = true;
                }
            }
        }catch (Exception e){
            ExceptionHandler.handleAndContinue(e, getActivity(), this, dataObj, isUserAWorker, mArr);
        }
        return isUserAWorker;
    }

    /**
     * Only a default load adds the item and re-attaches the adapter after each addition; any other
     * load type just hides the empty-state panel.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem item, final int loadType) {

        mlinearlayout.setVisibility(View.GONE);

        if(loadType == LOAD_DEFAULT) {
            mAdapterProjects.addItem(item);
            mRecyclerView.setAdapter(mAdapterProjects);
        }
    }

    /**
     * The refresh button ends up hidden on every path; the flags only change the heading, and when
     * both are false the start-thread text wins because it is set last. Callers here pass true for
     * both, so the given string id is shown.
     */
    private void showMLinearInfoFollowTopics(int mTextViewt, boolean btbRefreshy,
                                             String message1, boolean hideStartThreadText) {

        mTextView.setText(mTextViewt);
        // The second line is parsed as HTML; callers here pass an empty string, which leaves it
        // blank.
        mTextView2.setText(Html.fromHtml(message1));
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        if (!btbRefreshy) {
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }
        if (!hideStartThreadText) {
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }
    }


    /**
     * Hides the spinner and the empty-state panel, relying on the views created in CreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }// onDestroy

    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);

        loadingView.setVisibility(View.GONE);
    }

    /**
     * Only page 1 gets the add-account item, and nothing is added while the fragment has no
     * context.
     */
    private void AddOptionTitle(int page, int loadType) {
        if(page == 1) {

            // add the last option
            A_Menu_typeTwo_tag_Model addAccountItem = new A_Menu_typeTwo_tag_Model();
            Context context = this.getContext();
            if(context != null) {
                addAccountItem.setTitleName(context.getString(R.string.add_account));
                AddAllQuotationstoAdapter(addAccountItem, loadType);
            }
        }
    }

    /**
     * Reloading here means every return to this screen sends a new login request and rebuilds the
     * list.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

}
