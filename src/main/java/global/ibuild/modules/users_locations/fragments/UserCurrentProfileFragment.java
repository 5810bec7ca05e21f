/*
 * Shows and edits the logged-in user's profile. On each resume it fetches the user record, fills
 * the name, email, phone, national ID and sub-county fields, and for workers lists their skills
 * while recording each skill ID in the session. Editing a watched field turns the save button
 * white-on-purple, and the save handler uses that text colour as its "edited" flag before sending
 * a PUT with the names plus whichever optional fields apply. Choosing a home sub-county is a chain
 * of requests: a confirm dialog fetches countries, picking a country fetches its counties, picking
 * a county fetches its sub-counties, and picking a sub-county writes its name into the field. The
 * requests share one static progress dialog, and the selected location IDs live in fields until
 * the next save.
 */
package global.ibuild.modules.users_locations.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.modules.jobs_module.models.Skills_Model;
import global.ibuild.modules.projects_module.adapters.ConstituencySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.CountySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.adapters.WardSpinnerAdapterFile;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.IbuildOnItemSelectedListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.AddingSkillsCategoriesActivity;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCurrentProfileFragment extends IbuildFragment {

    /**
     * Log tag used by every log call in this class.
     */
    private static String TAG = UserCurrentProfileFragment.class.getSimpleName();
    private View mView;
    private iBUILDEditText firstNameInput, surnameInput, emailInput, mobileNumberInput, homeSubCountyET, nationalIdNumberET;
    private iBUILDTextView firstNameTag, bioTag, skillsTag, countyNameTag, countryNameTag, homeSubCountyTag, wardTag;
    private iBUILDButton btnSaveProfileDetails, addSkillsButton;
    private iBUILDTextView secondNameTag, skillsTv, emailTag, mobileNumberTag, nationalIdTag;
    /**
     * Static, so it is shared by all instances of the fragment; CreateView replaces it with a
     * dialog bound to the current activity, and the location fetches and the save request show and
     * hide it.
     */
    private static ProgressDialog pDialog;

    /**
     * Keys of the JSON body sent by submitProfileData; the first name and last name are always
     * sent, the rest only when their values qualify.
     */
    private static String KEY_FIRSTNAME = "first_name";
    private static String KEY_SECONDNAME = "last_name";
    private static String KEY_EMAIL = "email_address";
    private static String KEY_COUNTRY_ID = "country_id";
    /**
     * The ward selection is sent under the "subcounty_id" key.
     */
    private static String KEY_WARD_ID = "subcounty_id";
    private static String KEY_NATIONAL_ID = "national_id_no";
    private RecyclerView skillsRecyclerView;
    private SessionManager session;
    private ProjectsAppAdapter mAdapterSkills;
    /**
     * Backs the country spinner: a prompt row first, then only the countries that ClientCountry
     * recognises, rebuilt by processCountries on each fetch.
     */
    private ArrayList<Names_Id_Model> arrayListConstituencies = new ArrayList<>();
    /**
     * Backs the county spinner, with a prompt row at index 0 followed by the parsed counties.
     */
    private ArrayList<Names_Id_Model> arrayListCounties = new ArrayList<>();
    /**
     * Backs the sub-county spinner, with a prompt row at index 0 followed by the parsed
     * sub-counties.
     */
    private ArrayList<Names_Id_Model> arrayListWards = new ArrayList<>();
    private ConstituencySpinnerAdapterFile countriesSpinnerAdpater;
    /**
     * The same list instance is handed to mAdapterSkills, so onResume clears it before the skills
     * are reloaded.
     */
    private ArrayList<DisplayableItem> skills = new ArrayList<>();
    /**
     * Set whenever a country row is selected; submitProfileData sends it as country_id only when
     * it is non-null.
     */
    private ID.Country selectedCountryId;
    private String selectedCountryName;
    private CountySpinnerAdapterFile countiesAdapterSpinner;
    private WardSpinnerAdapterFile wardSpinnerAdapter;
    /**
     * County and sub-county selections stay null until their spinners report a selection; a
     * non-null selectedWardId adds subcounty_id to the save body.
     */
    private ID.County selectedCountyId = null;
    private String selectedCountyName = null;
    private ID.SubCounty selectedWardId = null;
    /**
     * When non-null at save time, this name is also written to the session as the user's home
     * sub-county.
     */
    private String selectedWardName = null;
    private Spinner countriesSpinner, wardSpinner, countySpinner;

    /**
     * Builds the view, binds widgets, applies the app font and loads the session copy of the
     * profile. The fresh server copy is fetched later, in onResume.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier call is detached from its old parent before a fresh view is
        // inflated into mView.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        try {
            // An InflateException is ignored here, which leaves mView unchanged.
            mView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }


        // Both session ID arrays are cleared, so the completed-skill IDs that processProfileData
        // adds start from an empty set for this screen.
        session = SessionManager.session();
        session.setCOMPLETEDItemsArrayIDs(null);
        session.setSelectedItemsArrayIDs(null);
        pDialog = new ProgressDialog(getActivity());
        // The layout's own progress bar stays hidden; this screen shows loading through pDialog
        // instead.
        ProgressBar progressBarHolder = mView.findViewById(R.id.fragment_list_progressbar);
        progressBarHolder.setVisibility(View.GONE);

        btnSaveProfileDetails = mView.findViewById(R.id.saveprofiledetails);
        firstNameTag = mView.findViewById(R.id.firstnametag);
        firstNameInput = mView.findViewById(R.id.firstname);
        secondNameTag = mView.findViewById(R.id.secondnametag);
        surnameInput = mView.findViewById(R.id.secondname);
        emailTag = mView.findViewById(R.id.emailaddress_tag);
        emailInput = mView.findViewById(R.id.emailaddress);
        mobileNumberTag = mView.findViewById(R.id.phone_number_tag);
        mobileNumberInput = mView.findViewById(R.id.phone_number);
        nationalIdTag = mView.findViewById(R.id.national_id_tag);
        nationalIdNumberET = mView.findViewById(R.id.national_id);
        homeSubCountyTag = mView.findViewById(R.id.sub_county_tag);
        homeSubCountyET = mView.findViewById(R.id.sub_county);
        skillsTv = mView.findViewById(R.id.skillsTv);
        addSkillsButton = mView.findViewById(R.id.add_skills_button);
        skillsRecyclerView = mView.findViewById(R.id.skills_RecyclerView);
        skillsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        skillsRecyclerView.setNestedScrollingEnabled(false);
        mAdapterSkills = new ProjectsAppAdapter(skillsRecyclerView, skills, () -> {
            if (!AppConfig.hasActiveInternetConnection(getActivity())) {
                Utils.doNothing();
            }
        }, getActivity());

        // The skills label and list start hidden; processProfileData reveals them once it knows
        // whether any skills exist.
        skillsTv.setVisibility(View.GONE);
        skillsRecyclerView.setVisibility(View.GONE);
        iBUILDEditText bioInput = mView.findViewById(R.id.bio);
        iBUILDEditText bioEditText = mView.findViewById(R.id.edit_bio);
        bioTag = mView.findViewById(R.id.bio_tag);
        skillsTag = mView.findViewById(R.id.skills_tag);
        // Edits in these five fields mark the form as edited. The sub-county field has no watcher;
        // it is marked edited only through the sub-county spinner.
        firstNameInput.addTextChangedListener(new MyTextWatcher(firstNameInput));
        surnameInput.addTextChangedListener(new MyTextWatcher(surnameInput));
        emailInput.addTextChangedListener(new MyTextWatcher(emailInput));
        mobileNumberInput.addTextChangedListener(new MyTextWatcher(mobileNumberInput));
        nationalIdNumberET.addTextChangedListener(new MyTextWatcher(nationalIdNumberET));

        countySpinner = mView.findViewById(R.id.county_spinner);
        countriesSpinner = mView.findViewById(R.id.constituency_spinner);
        wardSpinner = mView.findViewById(R.id.ward_spinner);
        countyNameTag = mView.findViewById(R.id.county_tag_main);
        countryNameTag = mView.findViewById(R.id.constituency_tag);
        wardTag = mView.findViewById(R.id.ward_tag);
        // All location spinners and their labels start hidden. processCountries, processCounties
        // and processWards reveal them one level at a time.
        wardTag.setVisibility(View.GONE);
        wardSpinner.setVisibility(View.GONE);
        countryNameTag.setVisibility(View.GONE);
        countriesSpinner.setVisibility(View.GONE);
        countySpinner.setVisibility(View.GONE);
        countyNameTag.setVisibility(View.GONE);

        Typeface appFont = AppConfig.getAppFont(getActivity());
        btnSaveProfileDetails.setTypeface(appFont);
        firstNameTag.setTypeface(appFont);
        firstNameInput.setTypeface(appFont);
        secondNameTag.setTypeface(appFont);
        surnameInput.setTypeface(appFont);
        emailTag.setTypeface(appFont);
        emailInput.setTypeface(appFont);
        mobileNumberTag.setTypeface(appFont);
        mobileNumberInput.setTypeface(appFont);
        addSkillsButton.setTypeface(appFont);
        skillsTv.setTypeface(appFont);
        nationalIdNumberET.setTypeface(appFont);
        nationalIdTag.setTypeface(appFont);
        homeSubCountyET.setTypeface(appFont);
        homeSubCountyTag.setTypeface(appFont);
        countryNameTag.setTypeface(appFont);
        countyNameTag.setTypeface(appFont);
        wardTag.setTypeface(appFont);
        bioTag.setTypeface(appFont);
        skillsTag.setTypeface(appFont);
        bioInput.setTypeface(appFont);
        bioEditText.setTypeface(appFont);


        // Marks the session as editing the current profile; onPause sets it back to "data".
        session.setCurrentUserProfileAction("editing");
        // setUpDetails runs after the text watchers are attached, so its setText calls fire them;
        // it therefore ends by resetting the button to the unedited look.
        setUpDetails();
        setUpOnClickListener();
        bioTag.setVisibility(View.GONE);
        bioInput.setVisibility(View.GONE);
        skillsTag.setVisibility(View.GONE);
        bioEditText.setVisibility(View.GONE);
        Utils.getCountriesData();


        return mView;
    }

    /**
     * setting up the users details
     */


    private void setUpDetails() {

        // Fills the fields from the session copy of the user. The email, national ID and
        // sub-county are skipped when the session returns the literal "data".
        firstNameInput.setText(session.getFirstName());
        surnameInput.setText(session.getLastName());
        if (!session.getEmail().equals("data")) {
            emailInput.setText(session.getEmail());
        }
        mobileNumberInput.setText(session.getUsername());
        if (!session.getUserNationalID().equals("data")) {
            nationalIdNumberET.setText(session.getUserNationalID());
        }
        if (!session.getUserHomeSubCounty().equals("data")) {
            homeSubCountyET.setText(session.getUserHomeSubCounty());
        }
        // The sub-county field cannot take focus, so it cannot be typed into. Taps on it go to the
        // click listener, which opens the confirm dialog.
        homeSubCountyET.setFocusable(false);
        btnSaveProfileDetails.setText(R.string.save_profile_details);
        // Black text is the "not edited" state that the save click checks. It has to be set after
        // the setText calls above, which turn the button white through the watchers.
        btnSaveProfileDetails.setTextColor(Color.parseColor("#000000"));
        btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_red_light);
    }

    /**
     * Wires the save, add-skills and sub-county clicks. Each handler is wrapped in
     * IbuildClickListener together with this fragment and the clicked view.
     */
    private void setUpOnClickListener() {
        btnSaveProfileDetails.setOnClickListener(new IbuildClickListener(this, btnSaveProfileDetails)
        {
            @Override
            public void Click(View view) {
                // The text colour doubles as the dirty flag: the watchers and a sub-county pick
                // set it to white, and setUpDetails sets it back to black.
                int color = btnSaveProfileDetails.getCurrentTextColor();
                if (color == Color.parseColor("#000000")) { //if its black.. the user has not edited .. meaning nothing to do
                    Utils.toast(getActivity(), R.string.you_havent_edited_a_field);
                } else {
                    String email = emailInput.getText().toString();
                    // The email is validated on every save, even when only another field changed.
                    if (!Utils.isValidEmail(email)) {
                        Utils.toast(getActivity(), R.string.please_enter_valid_email_address_);
                    } else {
                        submitForm();
                    }
                }
            }
        });
        addSkillsButton.setOnClickListener(new IbuildClickListener(this, addSkillsButton){
            @Override
            public void Click(View view) {
                // Opens the skill-adding screen. When the user comes back, onResume reloads the
                // profile and rebuilds the skills list.
                Intent intent = Utils.Intent(getActivity(), AddingSkillsCategoriesActivity.class);
                Utils.putIntentShowingFragmentType(intent, ShowingFragmentType._OTHER);
                getActivity().startActivity(intent);
            }
        });

        // Both the sub-county field and its label open the same confirmation dialog.
        homeSubCountyET.setOnClickListener(new IbuildClickListener(this, homeSubCountyET){
            @Override
            public void Click(View view) {
                dialogToEditSubCounty();
            }
        });
        homeSubCountyTag.setOnClickListener(new IbuildClickListener(this, homeSubCountyTag){
            @Override
            public void Click(View view) {
                dialogToEditSubCounty();
            }
        });
    }

    /**
     * Asks before starting the location chain. Only Yes fetches anything; Cancel leaves every
     * field and selection as it was.
     */
    private void dialogToEditSubCounty()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.sub_county_1));
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(builder.toString());
        // The builder is emptied and reused for the message text after the title has been taken
        // from it.
        builder.setLength(0);
        builder.append(getString(R.string.would_you_like_to_edit_your_sub_county_details_));
        alert.setMessage(builder.toString());
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            //noop
        });
        // Yes starts the chain by requesting at most 200 countries through the limit query
        // parameter.
        alert.setPositiveButton(R.string.yes_1, (dialogInterface, i) -> getCountriesData(AppConfig.COUNTRIES_URL() + "/?limit=200"));
        alert.create().show();
    }

    /**
     * check if the form is physicallyFilled
     */

    private void submitForm() {

        // Reads the current text of the four fields that get saved. The phone number is shown but
        // is not part of the save.
        final String FIRSTNAME = firstNameInput.getText().toString();
        final String SURNAME = surnameInput.getText().toString();
        final String EMAIL = emailInput.getText().toString();
        final String IDNumber = nationalIdNumberET.getText().toString();

        // The session's home sub-county is updated before the request is sent, so it changes
        // whether or not the server accepts the save.
        if (selectedWardName != null) {
            session.setUserHomeSubCounty(selectedWardName);
        }

        session.setRegistrationFirstName(FIRSTNAME);
        session.setRegistrationSecondName(SURNAME);
        // The email is passed on raw; submitProfileData decides whether it goes into the body by
        // comparing it with the session email.
        submitProfileData(FIRSTNAME, SURNAME, EMAIL, IDNumber);
    }


    /**
     * Detaches the adapter and empties the shared skills list before refetching. This stops each
     * resume from adding the skills a second time, and AddItemToAdapter reattaches the adapter as
     * items arrive.
     */
    @Override
    public void onResume() {
        super.onResume();
        skillsRecyclerView.setAdapter(null);
        skills.clear();
        mAdapterSkills.resetItems(skills);
        // The role argument passed here is not read by getProfileData; that method checks the
        // session's logged-in user type instead.
        getProfileData(session.getUserId(), session.getUserTypeCurrentlyLoggedIn());
    }


    @Override
    public void onPause() {
        // Resets the profile action that CreateView set to "editing".
        session.setCurrentUserProfileAction("data");
        super.onPause();
    }


    /**
     * Listens to one field. After any change to one of the five known IDs, it gives the save
     * button the edited look: white text on a purple background.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable s) {
            // All five cases do the same thing; a view with any other ID leaves the button
            // unchanged.
            switch (view.getId()) {
                case R.id.firstname:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.secondname:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.emailaddress:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.national_id:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.phone_number:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Sends a PUT to the user's record with the edited values, then syncs the session with the new
     * values on success.
     */
    private void submitProfileData(final String FIRSTNAME, final String SURNAME, final String EMAIL, final String IDNumber) {
        // Tag used to cancel the request
        String tag_string_req = "re_login_social";
        pDialog.setMessage(getString(R.string.saving_details___));
        Utils.showDialog(pDialog);

        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_FIRSTNAME, FIRSTNAME);
        params.put(KEY_SECONDNAME, SURNAME);
        if (!EMAIL.equalsIgnoreCase(session.getEmail())) {
            params.put(KEY_EMAIL, EMAIL);
        }

        // The location IDs are included only after the matching spinner has produced a selection;
        // otherwise the server values are left untouched.
        if (selectedCountryId != null) {
            params.put(KEY_COUNTRY_ID, selectedCountryId.toString());
        }

        // An empty national ID is not sent, so the field cannot be cleared through this form.
        if (!IDNumber.isEmpty()) {
            params.put(KEY_NATIONAL_ID, IDNumber);
        }

        if (selectedWardId != null) {
            params.put(KEY_WARD_ID, String.valueOf(selectedWardId));
        }

        // Targets the current user's resource: the users list URL, a slash, then the session user
        // ID.
        String updateUrl = AppConfig.USERS_LISTS() + "/" + session.getUserId();

        JsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(Request.Method.PUT, updateUrl,
                new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Utils.hideDialog(pDialog);
                Utils.LogI(TAG, "REGISTRATION Response: ", response);
                // Starts as null so the exception handler can log the status even when reading it
                // fails.
                Integer status = null;

                try {
                    status = Utils.getStatusCode(response);

                    // The server's status_message is shown as a toast for every status, not only
                    // for errors.
                    String errorMsg = response.getString("status_message");
                    Utils.toast(getActivity(), errorMsg);
                    // Only 200 and 201 update the session. Re-running setUpDetails then turns the
                    // button black again, so a second tap without further edits reports that
                    // nothing was edited.
                    if (status == 201 || status == 200) {

                        session.setEmail(EMAIL);
                        session.getUser().setFirst_name(FIRSTNAME);
                        session.getUser().setLast_name(SURNAME);
                        session.setUserNationalID(IDNumber);
                        setUpDetails();
                    }
                } catch (Exception e) {
                    // A response missing the status or the message ends here. The handler logs the
                    // call's values, and the exception text is shown to the user.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, FIRSTNAME, SURNAME,
                            EMAIL, IDNumber, response, status);
                    String errorMsg = e.toString();
                    Utils.toast(getActivity(), errorMsg);
                }
            }
        }, error -> {
            // On a network or HTTP error the dialog is closed and the error is toasted; the
            // session keeps its values, apart from the sub-county name that submitForm already
            // stored.
            Utils.hideDialog(pDialog);
            Utils.toastException(getActivity(), error);
        }) {

            /**
             *  Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                // Headers come from AppConfig, built from the session and this fragment.
                return AppConfig.getHeadersForJsonUSER(session, UserCurrentProfileFragment.this);
            }
        };

        // Sets the request's retry policy, which covers timeout, retries, and back-off multiplier
        int socketTimeout = 0;
        // The same retry setup, with a timeout value of 0 and Volley's default retry count and
        // backoff multiplier, is used by every request in this class.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_string_req);

    }

    /**
     * Fetches the counties of the chosen country. A success hands the body to processCounties; an
     * error is only logged, so the spinners stay as they were.
     */
    private void getCountiesData(String url) {
        // Tag used to cancel the request
        String tag_string_req = "";
        pDialog.setMessage(getString(R.string.getting_counties___));
        Utils.showDialog(pDialog);

        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                url, (JSONObject response) -> {
            Utils.hideDialog(pDialog);
            processCounties(response);
        }, error -> {
            Utils.hideDialog(pDialog);
            Utils.LogE(TAG, "Registration Error: " + error.getMessage());
        }) {

            /**
             *  Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                return AppConfig.getHeadersForJsonUSER(session, UserCurrentProfileFragment.this);
            }

            @Override
            protected Map<String, String> getParams() {
                // Returns an empty parameter map; the URL already carries the country ID.
                Map<String, String> params = new HashMap<>();

                return params;
            }

        };

        // Sets the request's retry policy, which covers timeout, retries, and back-off multiplier
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_string_req);
    }

    /**
     * Fetches the country list for the first step of the location chain and passes the response to
     * processCountries. An error is only logged.
     */
    private void getCountriesData(String url) {
        // Tag used to cancel the request
        String tag_string_req = "";
        pDialog.setMessage(getString(R.string.getting_countries____1));
        Utils.showDialog(pDialog);

        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                url, (JSONObject response) -> {
            Utils.hideDialog(pDialog);
            processCountries(response);
        }, error -> {
            Utils.hideDialog(pDialog);
            Utils.LogE(TAG, "Registration Error: " + error.getMessage());
        }) {

            /**
             *  Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                return AppConfig.getHeadersForJsonUSER(session, UserCurrentProfileFragment.this);
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                return params;
            }

        };

        // Sets the request's retry policy, which covers timeout, retries, and back-off multiplier
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_string_req);
    }

    /**
     * Fetches the sub-counties of the chosen county. The ward and country spinners are shown
     * before processWards runs, so the country spinner stays visible beside the new list.
     */
    private void getWardsData(String url) {
        // Tag used to cancel the request
        String tag_string_req = "";
        pDialog.setMessage(getString(R.string.getting_sub_counties___));
        Utils.showDialog(pDialog);
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                url, (JSONObject response) -> {
            Utils.hideDialog(pDialog);
            wardTag.setVisibility(View.VISIBLE);
            countryNameTag.setVisibility(View.VISIBLE);
            wardSpinner.setVisibility(View.VISIBLE);
            countriesSpinner.setVisibility(View.VISIBLE);
            processWards(response);
        }, error -> {
            Utils.hideDialog(pDialog);
            Utils.LogE(TAG, "Registration Error: " + error.getMessage());
        }) {

            /**
             *  Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                return AppConfig.getHeadersForJsonUSER(session, UserCurrentProfileFragment.this);
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }

        };

        // Sets the request's retry policy, which covers timeout, retries, and back-off multiplier
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_string_req);
    }

    /**
     * Rebuilds the sub-county list from the "data" array, with the prompt row at index 0, then
     * installs a fresh spinner adapter over it.
     */
    private void processWards(JSONObject rawdata)
    {
        JSONArray jsonArray = null;
        Names_Id_Model.NameOnlyModel emptyModel = null;
        try {
            jsonArray = rawdata.getJSONArray("data");

            arrayListWards.clear();
            emptyModel = new Names_Id_Model.NameOnlyModel();
            emptyModel.setName(getString(R.string.select_sub_county));
            arrayListWards.add(emptyModel);

            // Each entry is parsed on its own; an entry that fails to parse is logged and skipped,
            // and the rest are still listed.
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = null;
                Names_Id_Model.SubCounty ward = null;
                try
                {
                    jsonObject = jsonArray.getJSONObject(i);
                    ward = new Names_Id_Model.SubCounty(jsonObject);
                    Utils.LogI("PROCESSING WARDS", ward.getName());
                    arrayListWards.add(ward);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsonArray, emptyModel, i, jsonObject, ward);
                }
            }
            // A new adapter and listener are created on every fetch. The notify call right after
            // refreshes that new adapter.
            handleWardsSpinnerData(arrayListWards);
            wardSpinnerAdapter.notifyDataSetChanged();
            wardSpinner.setVisibility(View.VISIBLE);
            wardTag.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }
    }
    /**
     * Rebuilds the county list in the same way as processWards, with a "select your county" prompt
     * at index 0.
     */
    private void processCounties(JSONObject rawdata) {
        Utils.LogI(TAG, "counties processing=> " + rawdata);
        JSONArray jsonArray = null;
        Names_Id_Model.NameOnlyModel emptyModel = null;
        try {
            jsonArray = rawdata.getJSONArray("data");

            arrayListCounties.clear();
            emptyModel = new Names_Id_Model.NameOnlyModel();
            emptyModel.setName(getString(R.string.select_your_county));
            arrayListCounties.add(emptyModel);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = null;
                Names_Id_Model.County county = null;
                try
                {
                    jsonObject = jsonArray.getJSONObject(i);
                    county = getProcessedCounties(jsonObject);
                    arrayListCounties.add(county);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsonArray, emptyModel, i, jsonObject, county);
                }
            }
            // A new county list hides the sub-county spinner, because the old sub-county rows
            // belong to the previously chosen county.
            handleCountiesData(arrayListCounties);
            countiesAdapterSpinner.notifyDataSetChanged();
            countySpinner.setVisibility(View.VISIBLE);
            countyNameTag.setVisibility(View.VISIBLE);
            wardSpinner.setVisibility(View.GONE);
            wardTag.setVisibility(View.GONE);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
        }
    }

    /**
     * Binds the sub-county list to wardSpinner through a new adapter. A real sub-county pick
     * closes the whole location picker.
     */
    private void handleWardsSpinnerData(ArrayList<Names_Id_Model> arraylistKitchenFoods) {

        wardSpinnerAdapter = new WardSpinnerAdapterFile(getActivity(), R.layout.spinner_rows,
                arraylistKitchenFoods, getResources());
        /**************** Create Custom Adapter *********/
        wardSpinner.setAdapter(wardSpinnerAdapter);
        wardSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, wardSpinner, arraylistKitchenFoods)
        {
            @Override
            public void ItemSelected(AdapterView<?> parentView, View v, int position, long id)
            {
                    // The ID and name are stored before the prompt check, so they always hold the
                    // row most recently selected.
                    Names_Id_Model model = wardSpinnerAdapter.getItem(position);
                    if (model != null) {
                        selectedWardId = ID.SubCounty.wrap(model.getId());
                        selectedWardName = model.getName();
                        // The name is compared with the literal "Select Sub-County". Any other
                        // name hides every location spinner, puts the name into the sub-county
                        // field and gives the save button its edited look.
                        if (!selectedWardName.equals("Select Sub-County")) {
                            wardTag.setVisibility(View.GONE);
                            wardSpinner.setVisibility(View.GONE);
                            countryNameTag.setVisibility(View.GONE);
                            countriesSpinner.setVisibility(View.GONE);
                            countySpinner.setVisibility(View.GONE);
                            countyNameTag.setVisibility(View.GONE);
                            homeSubCountyET.setText(selectedWardName);
                            btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                            btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                        }
                    }

            }

            @Override
            public void NothingSelected(AdapterView<?> parentView)
            {
            }

        });
    }

    /**
     * Binds the county list to countySpinner. Picking a real county starts the sub-county fetch
     * for that county's ID.
     */
    private void handleCountiesData(ArrayList<Names_Id_Model> arraylistKitchenFoods) {

        countiesAdapterSpinner = new CountySpinnerAdapterFile(getActivity(), R.layout.spinner_rows,
                arraylistKitchenFoods, getResources());
        /**************** Create Custom Adapter *********/
        countySpinner.setAdapter(countiesAdapterSpinner);
        countySpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, countySpinner, arraylistKitchenFoods)
        {
            @Override
            public void ItemSelected(AdapterView<?> parentView, View v, int position, long id)
            {

                Names_Id_Model model = countiesAdapterSpinner.getItem(position);
                if (model != null) {
                    selectedCountyId = ID.County.wrap(model.getId());
                    if (selectedCountyId != null) {
                        selectedCountyName = model.getName();
                        // The prompt row is recognised by its exact English text; any other name
                        // fetches SUB_COUNTIES_URL followed by the county ID.
                        if (!selectedCountyName.equals("Select Your County")) {
                            getWardsData(AppConfig.SUB_COUNTIES_URL() + String.valueOf(selectedCountyId));
                        }
                    }
                }
            }

            @Override
            public void NothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Binds the country list to countriesSpinner. Picking a real country starts the county fetch
     * for that country's ID.
     */
    private void handleCountriesSpinnerData(ArrayList<Names_Id_Model> arraylistKitchenFoods) {

        countriesSpinnerAdpater = new ConstituencySpinnerAdapterFile(getActivity(), R.layout.spinner_rows,
                arraylistKitchenFoods, getResources());
        /**************** Create Custom Adapter *********/
        countriesSpinner.setAdapter(countriesSpinnerAdpater);
        countriesSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, countriesSpinner, arraylistKitchenFoods)
        {
            @Override
            public void ItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                Names_Id_Model model = (Names_Id_Model) countriesSpinnerAdpater.getItem(position);
                if (model != null) {
                    selectedCountryId = ID.Country.wrap(model.getId());
                    selectedCountryName = model.getName();
                    if (selectedCountryId != null) {
                        // A country is skipped when its name contains "Select" anywhere, which
                        // covers the prompt row at index 0.
                        if (!selectedCountryName.contains("Select")) {
                            getCountiesData(AppConfig.COUNTIES_URL() + String.valueOf(selectedCountryId));
                        }
                    }
                }

            }

            @Override
            public void NothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Loads the user's record from the server and overwrites the fields with it. Workers also get
     * their skills list rebuilt.
     */
    private void getProfileData(final ID.User id,UserRoleModel userRoleModel) {
        String tag_string_req = "re_login_social";


        String url = AppConfig.USERS_LISTS() + "/" + id;


        Map<String, String> params = new HashMap<>();

        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                url, new JSONObject(params), (JSONObject response) -> {

            Utils.LogI(TAG, "Response data: ", response);
            // The response is parsed into a UserModel; the second argument to fromJson is true.
            UserModel model = UserModel.fromJson(response, true);
            firstNameInput.setText(model.getFirst_name());
            surnameInput.setText(model.getLast_name());

            // A null email from the server leaves both the session email and the field as they
            // were.
            if (model.getEmail_address() != null) {
                session.setEmail(model.getEmail_address());
                emailInput.setText(model.getEmail_address());
            }

            mobileNumberInput.setText(model.getPhone_no());
            // The national ID and sub-county from the server are shown only when the session does
            // not hold the literal "data" for them.
            if (!session.getUserNationalID().equals("data")) {
                nationalIdNumberET.setText(model.getNational_id_no());
            }
            if (!session.getUserHomeSubCounty().equals("data")) {
                homeSubCountyET.setText(model.getSubcounty_name());
            }

            // Skills are processed only when the session reports a worker as the logged-in user
            // type; other users never see the skills list.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
                processProfileData(response);
            }

        }, error -> {
            // Errors are only logged, so the fields keep the session values that setUpDetails put
            // there.
            Utils.LogD(TAG, "Error: " + error.getMessage());
        }) {

            /**
             *  Passing some request headers
             * */

            @Override
            public Map<String, String> getHeaders()
            {
                return AppConfig.getHeadersForJsonUSER(session, UserCurrentProfileFragment.this);
            }
        };

        // Sets the request's retry policy, which covers timeout, retries, and back-off multiplier
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_string_req);
    }

    /**
     * Rebuilds the country list with a prompt row first. A country is added only when
     * ClientCountry.get finds a match for its name.
     */
    private void processCountries(JSONObject rawdata) {
        JSONArray jsonArray = null;
        Names_Id_Model.NameOnlyModel emptyModel = null;
        try {
            jsonArray = rawdata.getJSONArray("data");

            arrayListConstituencies.clear();
            emptyModel = new Names_Id_Model.NameOnlyModel();
            emptyModel.setName(AppController.getAppContext().getString(R.string.select_your_country));
            arrayListConstituencies.add(emptyModel);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = null;
                Names_Id_Model.Country conituency = null;
                try
                {
                    jsonObject = jsonArray.getJSONObject(i);
                    conituency = getProcessedCountries(jsonObject);
                    // A country whose name ClientCountry does not recognise is left out of the
                    // spinner, even though the server returned it.
                    if (ClientCountry.get(conituency.getName()) != null) {
                        arrayListConstituencies.add(conituency);
                    }
                }
                catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, jsonArray, emptyModel, i, jsonObject, conituency);
                }
            }
            handleCountriesSpinnerData(arrayListConstituencies);
            countriesSpinnerAdpater.notifyDataSetChanged();
            // After a new country list loads, only the country level is visible; the county and
            // sub-county levels wait for the next selection.
            countryNameTag.setVisibility(View.VISIBLE);
            countriesSpinner.setVisibility(View.VISIBLE);
            wardTag.setVisibility(View.GONE);
            wardSpinner.setVisibility(View.GONE);
            countySpinner.setVisibility(View.GONE);
            countyNameTag.setVisibility(View.GONE);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }
    }

    /**
     * Builds a county model straight from one JSON entry; processCounties adds it to the list.
     */
    private Names_Id_Model.County getProcessedCounties(JSONObject obj) {
        Names_Id_Model.County theData = new Names_Id_Model.County(obj);
        return theData;
    }

    /**
     * Builds a country model straight from one JSON entry; processCountries filters it by name
     * before adding it.
     */
    private Names_Id_Model.Country getProcessedCountries(JSONObject obj) {
        Names_Id_Model.Country theData = new Names_Id_Model.Country(obj);
        return theData;
    }

    /**
     * Key of the object in the profile response that holds the skills array.
     */
    private static final String KEY_JOBS_DATA = "data";

    /**
     * Turns the profile's skills array into list rows and records each skill ID as completed in
     * the session. Empty and failed responses are handled as described below.
     */
    private void processProfileData(JSONObject rawdata) {
        int i = 0;
        Skills_Model skillModel;
        // The response can arrive after the fragment has left its activity; in that case nothing
        // is touched.
        if (myActivity() == null || !isAlive()) {
            return;
        }
        Utils.LogI(TAG, "Processing profile data");
        try {
            // Stops quietly when AppConfig reports that the response cannot be used.
            if (!AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {
                return;
            }


            JSONObject data = rawdata.getJSONObject(KEY_JOBS_DATA);
            // A missing data object or skills array throws, and the handler below logs it; the
            // skills views then stay hidden.
            JSONArray skills = data.getJSONArray("skills");

            if (skills.length() > 0) {
                for (i = 0; i < skills.length(); i++) {
                    JSONObject skill = skills.getJSONObject(i);
                    skillModel = Skills_Model.fromJson(skill);
                    JSONObject duration = skill.getJSONObject("duration");
                    int years = duration.getInt("years");
                    int months = duration.getInt("months");
                    int days = duration.getInt("days");
                    int hours = duration.getInt("hours");
                    int minutes = duration.getInt("minutes");
                    int durationInHours = 0;
                    // only the largest non-zero unit is counted, at 8 working hours a day
                    if (years != 0) {
                        durationInHours = years * 360 * 8;
                    } else if (months != 0) {
                        durationInHours = months * 30 * 8;
                    } else if (days != 0) {
                        durationInHours = days * 8;
                    } else if (hours != 0) {
                        durationInHours = hours;
                    } else if (minutes != 0) {
                        durationInHours = minutes / 60;
                    }

                    // For example, years 0 and months 3 give 3*30*8 = 720 hours, while minutes 90
                    // with every larger unit at 0 give 1 hour because the division is integer; 45
                    // minutes give 0.
                    double hoursWorked = 1.0 * durationInHours;
                    skillModel.setHoursWorked(hoursWorked);
                    Utils.LogI("SKILL==> ", skillModel.getName());
                    // The skill_id of each skill goes into the session's completed set, which
                    // addItemToSessionAsAddedSkill keeps free of duplicates.
                    addItemToSessionAsAddedSkill(skill.getLong("skill_id"));
                    AddItemToAdapter(skillModel);
                }

                // With at least one skill, the list, its label and the add-skills button are
                // shown.
                skillsTv.setVisibility(View.VISIBLE);
                skillsRecyclerView.setVisibility(View.VISIBLE);
                addSkillsButton.setVisibility(View.VISIBLE);

            } else {
                // With no skills, the label changes to a "no skills found" message and the
                // add-skills button stays available.
                skillsTv.setText(R.string.no_skills_found_);
                skillsTv.setVisibility(View.VISIBLE);
                skillsRecyclerView.setVisibility(View.GONE);
                addSkillsButton.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }
    }

    /**
     * Appends one skill ID to the session's completed-items array, unless the array already
     * contains it.
     */
    private void addItemToSessionAsAddedSkill(Long addedSkillId) {
        JSONArray selectedItemsArrayIDs = null;

        selectedItemsArrayIDs = new JSONArray();

        // A null array from the session leaves the fresh empty array in place, so the first ID
        // starts a new list.
        JSONArray array = session.getCompletedItemsArrayIDs();
        // array is the set of previously from session
        boolean addable = true;
        if (array != null) {
            try {
                selectedItemsArrayIDs = session.getCompletedItemsArrayIDs();
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, addedSkillId, selectedItemsArrayIDs);
            }
        }

        if (selectedItemsArrayIDs != null) {
            for (int i = 0; i < selectedItemsArrayIDs.length(); i++) {
                try {
                    // Each stored entry is read as a long and compared with the new ID. An entry
                    // that cannot be read is logged, and the loop moves on to the next entry.
                    if (Long.valueOf(selectedItemsArrayIDs.getLong(i)).equals(addedSkillId)) {
                        addable = false;
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, addedSkillId, selectedItemsArrayIDs, !addable, i);
                }
            }
        } else {
            selectedItemsArrayIDs = new JSONArray();
        }
        // The array is saved back only when it changes. For example, with [4, 7] stored, adding 7
        // saves nothing, while adding 9 saves [4, 7, 9].
        if (addable) {
            selectedItemsArrayIDs.put(addedSkillId);
            session.setCOMPLETEDItemsArrayIDs(selectedItemsArrayIDs);
        }
    }

    /**
     * Adds one row and sets the adapter back on the list each time; this reattaches the adapter
     * that onResume removed.
     */
    private void AddItemToAdapter(DisplayableItem addItem) {
        mAdapterSkills.addItem(addItem);
        skillsRecyclerView.setAdapter(mAdapterSkills);
        skillsRecyclerView.setVisibility(View.VISIBLE);
    }

}
