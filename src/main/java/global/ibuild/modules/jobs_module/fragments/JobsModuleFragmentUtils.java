/*
 * Fills the jobs-module spinners from JSON responses and passes each selection back to the
 * JobsModuleFragmentInterface, which holds the lists, adapters, spinners and chosen values.
 * Locations are picked in a chain: a country list arrives, choosing a country fetches its
 * counties, and choosing a county fetches its wards. At each step a list is cleared and refilled,
 * with a placeholder entry first, and then a fresh adapter and listener are attached. Skills and
 * experience levels go through the same fill-then-bind steps, but both write into the fragment's
 * single skills list. Location requests share one ProgressDialog, which is shown before a request
 * and hidden on success and on error.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.jobs_module.adapters.ExperienceLevelsAdapterFile;
import global.ibuild.modules.projects_module.adapters.ConstituencySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.CountySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.JobSkillsSpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.UserRolesSpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.WardSpinnerAdapterFile;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.IbuildOnItemSelectedListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and no mutable static state; all state lives in the interface and the
 * views passed in.
 */
public class JobsModuleFragmentUtils {
    /**
     * Only processExperienceLevels logs with this field; the other methods that log take their own
     * TAG parameter, which shadows it.
     */
    private static final String TAG = "JobsModuleFragmentUtils";

    /**
     * Binds the experience-level spinner to a new adapter over getListOfSkills(), so it must run
     * after that list is filled. A selection passes the entry's id and name to setSkillType. If
     * the interface returns no spinner, an IllegalStateException goes to ExceptionHandler.except
     * with the fragment, interface and adapter, and nothing is bound.
     */
    private static void handleSkillsLevelsData(final IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment) {
        final ExperienceLevelsAdapterFile userRolesSpinnerAdapter = new ExperienceLevelsAdapterFile(fragment.getActivity(), R.layout.spinner_rows, jobsModuleFragment.getListOfSkills(), fragment.getResources());

        Spinner experienceLevelSpinner = jobsModuleFragment.getExperienceLevelSpinner();

        if (experienceLevelSpinner != null) {
            experienceLevelSpinner.setAdapter(userRolesSpinnerAdapter);
            experienceLevelSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(fragment, experienceLevelSpinner) {
                @Override
                public void ItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Names_Id_Model aModel = userRolesSpinnerAdapter.getItem(position);

                    // A null item leaves the previously recorded skill type unchanged.
                    if (aModel != null) {
                        jobsModuleFragment.setSkillType(aModel.getId(), aModel.getName());
                    }
                }

                @Override
                public void NothingSelected(AdapterView<?> parentView) {
                }
            });
        } else {
            ExceptionHandler.except(new IllegalStateException("No spinner found"), fragment, jobsModuleFragment, userRolesSpinnerAdapter);
        }
    }

    /**
     * Builds a model from one role object, then overrides its id. If the override throws, the
     * failure is reported and the model is still returned with the id fromJson gave it. So
     * experience levels passed to setSkillType are normally told apart only by name.
     */
    private static Names_Id_Model getProcessedRoles(Object mySelf, JSONObject rawData) {
        Names_Id_Model model = Names_Id_Model.fromJson(rawData);

        // every role gets the fixed id 1
        try {
            model.setIdExplicitly(1L);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), mySelf, rawData, model);
        }

        return model;
    }

    /**
     * Success handler for getSkillsData. It refills the shared skills list in place, so any
     * adapter already holding that list sees the new items. Example: a "data" array of three
     * objects whose second cannot be parsed yields placeholder, first, third, so spinner position
     * 2 is the third object. If "data" is missing or not an array, getJSONArray throws before
     * clear(). The old list then stays, and only the outer handler runs.
     */
    private static void processSkills(Context context, JSONObject rawData, IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment, String TAG) {
        try {
            JSONArray anyData3 = rawData.getJSONArray("data");
            ArrayList<Names_Id_Model> listOfSkills = jobsModuleFragment.getListOfSkills();

            listOfSkills.clear();

            Names_Id_Model.NameOnlyModel generic = new Names_Id_Model.NameOnlyModel();
            generic.setName(context.getString(R.string.select_skill_required));
            listOfSkills.add(generic);

            for (int i = 0; i < anyData3.length(); i++) {
                // Both locals are reset to null on each pass, so an error report shows how far
                // parsing of that element got.
                Object anyData = null;
                Object anyData2 = null;

                try {
                    anyData = anyData3.getJSONObject(i);
                    anyData2 = new Names_Id_Model.Skill((JSONObject) anyData);
                    listOfSkills.add((Names_Id_Model.Skill) anyData2);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData, anyData3, generic, i, anyData, anyData2);
                }
            }

            // A new adapter and listener are attached on every response, replacing earlier ones.
            // If the fragment had no activity, handleSkillsSpinnerData bound nothing, and the
            // adapter read here is whatever the interface held before, possibly null.
            handleSkillsSpinnerData(fragment, jobsModuleFragment);
            JobSkillsSpinnerAdapterFile jobSkillsSpinnerAdapter = jobsModuleFragment.getJobSkillsSpinnerAdapter();

            if (jobSkillsSpinnerAdapter != null) {
                jobSkillsSpinnerAdapter.notifyDataSetChanged();
                // The skill spinner is made visible only when an adapter exists to notify.
                jobsModuleFragment.getJobSkillSpinner().setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData);
        }
    }

    /**
     * Creates and stores the adapter only while the fragment has an activity. Otherwise nothing is
     * bound and the stored adapter is left as it was. A selection, including the placeholder at
     * position 0, wraps the entry id in ID.Skill and passes it with the name to setSkill.
     */
    private static void handleSkillsSpinnerData(IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment) {
        FragmentActivity activity = fragment.getActivity();

        if (activity != null) {
            final JobSkillsSpinnerAdapterFile jobSkillsSpinnerAdapter = new JobSkillsSpinnerAdapterFile(activity, R.layout.spinner_rows, jobsModuleFragment.getListOfSkills(), fragment.getResources());
            jobsModuleFragment.setJobSkillsSpinnerAdapter(jobSkillsSpinnerAdapter);

            Spinner jobSkillSpinner = jobsModuleFragment.getJobSkillSpinner();

            jobSkillSpinner.setAdapter(jobSkillsSpinnerAdapter);
            jobSkillSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(fragment, jobSkillSpinner) {
                @Override
                public void ItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Names_Id_Model aModel = jobSkillsSpinnerAdapter.getItem(position);

                    if (aModel != null) {
                        jobsModuleFragment.setSkill(ID.Skill.wrap(aModel.getId()), aModel.getName());
                    }
                }

                @Override
                public void NothingSelected(AdapterView<?> parentView) {
                }
            });
        }
    }

    /**
     * Issues an authenticated GET to the given URL and hands a successful response to
     * processSkills. On error it only writes a log line, so the list and spinner keep their
     * previous state. Unlike the location requests, no progress dialog is shown.
     */
    static void getSkillsData(Context context, String URL, IbuildFragment fragment, JobsModuleFragmentInterface jobsModuleFragment, SessionManager session, String TAG) {

        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                URL, response -> processSkills(context, response, fragment, jobsModuleFragment, TAG), error -> Utils.LogE(TAG, "Registration Error: " + error.getMessage())) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built by AppConfig from the session and the interface each time
                // Volley asks for them.
                return AppConfig.getHeadersForJsonUSER(session, jobsModuleFragment);
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley reads getParams only to build a request body, which this GET does not
                // send, so the empty map adds nothing.
                return new HashMap<String, String>();
            }
        };

        // The arguments are initial timeout 0 ms, one retry and backoff multiplier 1. A failed
        // attempt is retried once, and the timeout for the retry stays at 0 + 0 × 1 = 0.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0,
                1,
                1);

        jsonObjReq.setRetryPolicy(retryPolicy);

        // The request goes on the app-wide queue with an empty tag. Response and error lambdas run
        // later, so this method returns before any result exists.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "");
    }

    /**
     * Parsing is left to the County constructor; anything it throws reaches the per-entry catch in
     * processCounties.
     */
    private static Names_Id_Model.County getProcessedCounties(JSONObject aCounty) {
        return new Names_Id_Model.County(aCounty);
    }

    /**
     * Parsing is left to the Country constructor; anything it throws reaches the per-entry catch
     * in processCountries.
     */
    private static Names_Id_Model.Country getProcessedCountries(JSONObject aCountry) {
        return new Names_Id_Model.Country(aCountry);
    }

    /**
     * Binds the county spinner to a new adapter over getListOfCounties() and stores it so
     * processCounties can notify it. Choosing a county with a non-null id records it through
     * setCounty. Unless the name equals the literal "Select Your County", it also requests that
     * county's wards. Example: county id 47 gives the URL SUB_COUNTIES_URL() + "47".
     */
    private static void handleCountiesData(IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment, SessionManager session, String TAG, iBUILDTextView jobsModuleCountryNameTag, iBUILDTextView jobsModuleCountyNameTag, iBUILDTextView jobsModuleWardTag, ProgressDialog progDialog) {
        final CountySpinnerAdapterFile countiesAdapterSpinner = new CountySpinnerAdapterFile(fragment.getActivity(), R.layout.spinner_rows, jobsModuleFragment.getListOfCounties(), fragment.getResources());

        // set the spinner for counties
        jobsModuleFragment.setCountiesSpinnerAdapter(countiesAdapterSpinner);

        Spinner countySpinner = jobsModuleFragment.getCountySpinner();
        countySpinner.setAdapter(countiesAdapterSpinner);
        countySpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(fragment, countySpinner) {
            @Override
            public void ItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Names_Id_Model aCounty = countiesAdapterSpinner.getItem(position);

                if (aCounty != null) {
                    Long countyId = aCounty.getId();

                    // A null id skips both setCounty and the ward request, so the previously
                    // recorded county stays.
                    if (countyId != null) {
                        String countyName = aCounty.getName();
                        jobsModuleFragment.setCounty(ID.County.wrap(countyId), countyName);

                        if (!countyName.equals("Select Your County")) {
                            getWardsData(AppController.getAppContext(), AppConfig.SUB_COUNTIES_URL() + countyId, fragment, jobsModuleFragment, session, TAG, jobsModuleWardTag, jobsModuleCountryNameTag, progDialog);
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
     * Fragment.getResources throws IllegalStateException when the fragment has no context. That
     * exception is swallowed, so a response arriving after detach binds nothing. When attached,
     * choosing a country records it and, unless its name equals the select_your_country text,
     * fetches counties from COUNTIES_URL() + id. That text is the same resource processCountries
     * puts at index 0.
     */
    private static void handleCountriesSpinnerData(final Context context, IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment, SessionManager session, iBUILDTextView jobsModuleCountryNameTag, iBUILDTextView jobsModuleCountyNameTag, iBUILDTextView jobsModuleWardTag, String TAG, ProgressDialog progDialog) {
        Resources arg = null;

        try {
            arg = fragment.getResources();
        } catch (IllegalStateException e) {
            Utils.doNothing(e);
        }

        if (arg != null) {
            final ConstituencySpinnerAdapterFile countrySpinnerAdapter = new ConstituencySpinnerAdapterFile(fragment.getActivity(), R.layout.spinner_rows, jobsModuleFragment.getListOfCountries(), arg);

            jobsModuleFragment.setCountriesSpinnerAdapter(countrySpinnerAdapter);

            Spinner countrySpinner = jobsModuleFragment.getCountrySpinner();
            countrySpinner.setAdapter(countrySpinnerAdapter);
            countrySpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(fragment, countrySpinner, jobsModuleCountryNameTag, jobsModuleCountyNameTag, jobsModuleWardTag) {
                @Override
                public void ItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Names_Id_Model aCountry = countrySpinnerAdapter.getItem(position);

                    if (aCountry != null) {
                        Long countryId = aCountry.getId();
                        String countryName = aCountry.getName();

                        // setCountry runs before the name test, so picking the placeholder still
                        // overwrites the stored country with the placeholder's id and name.
                        jobsModuleFragment.setCountry(ID.Country.wrap(countryId), countryName);

                        if (!countryName.equals(AppController.getAppContext().getString(R.string.select_your_country))) {
                            getCountiesData(context, AppConfig.COUNTIES_URL() + countryId, session, fragment, jobsModuleFragment, jobsModuleCountryNameTag, jobsModuleCountyNameTag, jobsModuleWardTag, progDialog, TAG);
                        }
                    }
                }

                @Override
                public void NothingSelected(AdapterView<?> parentView) {
                }
            });
        }
    }

    /**
     * Shows the dialog only if it is not already showing, so repeated calls do not stack. The
     * dialog must be non-null.
     */
    public static void showDialog(ProgressDialog progDialog) {
        if (!progDialog.isShowing()) {
            progDialog.show();
        }
    }

    /**
     * Dismisses only a showing dialog, so an extra hide after an already-hidden dialog does
     * nothing.
     */
    public static void hideDialog(ProgressDialog progDialog) {
        if (progDialog.isShowing()) {
            progDialog.dismiss();
        }
    }

    /**
     * Sets the dialog text and shows it, then hides it first on both the success and error paths.
     * That way an exception inside processCounties still leaves the dialog closed.
     */
    private static void getCountiesData(final Context context, String URL, SessionManager session, IbuildFragment fragment, JobsModuleFragmentInterface jobsModuleFragment, iBUILDTextView jobsModuleCountryNameTag, iBUILDTextView jobsModuleCountyNameTag, iBUILDTextView jobsModuleWardTag, ProgressDialog progDialog, String TAG) {
        progDialog.setMessage(AppController.getAppContext().getString(R.string.getting_counties___));

        showDialog(progDialog);

        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                URL, response -> {
            hideDialog(progDialog);
            // The dialog and tags are passed along so a later county selection can reuse them for
            // the ward request.
            processCounties(context, response, fragment, jobsModuleFragment, session, TAG, jobsModuleCountryNameTag, jobsModuleCountyNameTag, jobsModuleWardTag, progDialog);
        }, error -> {
            hideDialog(progDialog);
            Utils.LogE(TAG, "Registration Error: " + error.getMessage());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, jobsModuleFragment);
            }

            @Override
            protected Map<String, String> getParams() {
                return new HashMap<String, String>();
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0,
                1,
                1);

        jsonObjReq.setRetryPolicy(retryPolicy);

        AppController.getInstance().addToRequestQueue(jsonObjReq, "");
    }

    /**
     * Public start of the location chain. Fetching is delegated to Utils.getCountriesData, and
     * this method supplies only the success callback. That callback first resets the screen to a
     * country-only state: the ward and county spinners and their tags are hidden, and the country
     * spinner and tag are shown. processCountries then fills the list.
     */
    public static void getCountriesData(Context context, IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment, SessionManager session, iBUILDTextView jobsModuleCountryNameTag, iBUILDTextView jobsModuleCountyNameTag, iBUILDTextView jobsModuleWardTag, String TAG, ProgressDialog progDialog) {
        Utils.getCountriesData(response -> {

            jobsModuleWardTag.setVisibility(View.GONE);
            jobsModuleCountryNameTag.setVisibility(View.VISIBLE);


            jobsModuleFragment.getWardSpinner().setVisibility(View.GONE);
            jobsModuleFragment.getCountySpinner().setVisibility(View.GONE);
            jobsModuleCountyNameTag.setVisibility(View.GONE);
            jobsModuleFragment.getCountrySpinner().setVisibility(View.VISIBLE);

            processCountries(context, response, fragment, jobsModuleFragment, session, jobsModuleCountryNameTag, jobsModuleCountyNameTag, jobsModuleWardTag, TAG, progDialog);
        });
    }

    /**
     * Fills the shared skills list with experience levels: the select_your_target placeholder
     * first, then each role built by getProcessedRoles, then the experience-level spinner is
     * bound. processSkills writes the same list object, so whichever of the two handlers ran last
     * decides what adapters over that list show.
     */
    static void processExperienceLevels(Context context, JSONObject rawData, IbuildFragment fragment, JobsModuleFragmentInterface jobsModuleFragment) {
        Utils.LogI(TAG, "roles processing=> ", rawData);

        try {
            JSONArray anyData3 = rawData.getJSONArray("data");
            ArrayList listOfSkills = jobsModuleFragment.getListOfSkills();
            listOfSkills.clear();

            Names_Id_Model.NameOnlyModel generic = new Names_Id_Model.NameOnlyModel();
            generic.setName(context.getString(R.string.select_your_target));
            listOfSkills.add(generic);

            // Same per-entry rule as for skills: a bad element is reported and left out, and the
            // rest keep their order after the placeholder.
            for (int i = 0; i < anyData3.length(); i++) {
                Object anyData = null;
                Object anyData2 = null;

                try {
                    anyData = anyData3.getJSONObject(i);
                    anyData2 = getProcessedRoles(fragment, (JSONObject) anyData);
                    listOfSkills.add((Names_Id_Model) anyData2);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData, anyData3, generic, i, anyData, anyData2);
                }
            }

            handleSkillsLevelsData(fragment, jobsModuleFragment);

            UserRolesSpinnerAdapterFile userRolesSpinnerAdapter = jobsModuleFragment.getUserRolesSpinnerAdapter();
            if (userRolesSpinnerAdapter != null) {
                userRolesSpinnerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData);
        }
    }

    /**
     * Requests the wards of one county. On success it hides the dialog and makes the ward tag,
     * country tag, ward spinner and country spinner visible before parsing. So a response without
     * "data" still shows the ward spinner, with whatever list it held before.
     */
    private static void getWardsData(Context ctx, String URL, IbuildFragment fragment, JobsModuleFragmentInterface jobsModuleFragment, SessionManager session, String TAG, iBUILDTextView jobsModuleWardTag, iBUILDTextView jobsModuleCountryNameTag, ProgressDialog progDialog) {
        progDialog.setMessage(ctx.getString(R.string.getting_sub_counties___));

        showDialog(progDialog);

        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                URL, response -> {
            hideDialog(progDialog);

            jobsModuleWardTag.setVisibility(View.VISIBLE);
            jobsModuleCountryNameTag.setVisibility(View.VISIBLE);
            jobsModuleFragment.getWardSpinner().setVisibility(View.VISIBLE);
            jobsModuleFragment.getCountrySpinner().setVisibility(View.VISIBLE);

            // Logs the whole response under the fixed tag "WARDS DATA" rather than the TAG
            // parameter.
            Utils.LogI("WARDS DATA", response);

            processWards(ctx, response, fragment, jobsModuleFragment);
        }, error -> {
            hideDialog(progDialog);
            Utils.LogE(TAG, "Registration Error: " + error.getMessage());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, jobsModuleFragment);
            }

            @Override
            protected Map<String, String> getParams() {
                return new HashMap<String, String>();
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0,
                1,
                1);

        jsonObjReq.setRetryPolicy(retryPolicy);

        AppController.getInstance().addToRequestQueue(jsonObjReq, "");
    }

    /**
     * Refills the wards list in place: the select_sub_county placeholder first, then one SubCounty
     * per "data" element, logging each name before it is added. It then binds a new adapter and
     * shows the ward spinner. A missing "data" array throws before clear(), so the previous wards
     * stay.
     */
    private static void processWards(final Context context, JSONObject rawData, IbuildFragment fragment, JobsModuleFragmentInterface jobsModuleFragment) {
        try {
            JSONArray jsonArray = rawData.getJSONArray("data");
            ArrayList<Names_Id_Model> listOfWards = jobsModuleFragment.getListOfWards();
            listOfWards.clear();

            Names_Id_Model.NameOnlyModel generic = new Names_Id_Model.NameOnlyModel();
            generic.setName(context.getString(R.string.select_sub_county));
            listOfWards.add(generic);

            for (int i = 0; i < jsonArray.length(); i++) {
                Object data = null;
                Object anyData22 = null;

                try {
                    data = jsonArray.getJSONObject(i);
                    anyData22 = new Names_Id_Model.SubCounty(
                            (JSONObject) data
                    );

                    Object[] jj = {((Names_Id_Model.SubCounty) anyData22).getName()};

                    Utils.LogI("PROCESSING WARDS", jj);

                    listOfWards.add((Names_Id_Model<ID.SubCounty>) anyData22);

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData, jsonArray, generic, i, data, anyData22);
                }
            }

            handleWardsSpinnerData(fragment, jobsModuleFragment);
            // This reads back the adapter handleWardsSpinnerData stored just before; any exception
            // from notify or visibility falls to the outer handler.
            WardSpinnerAdapterFile wardSpinnerAdapter = jobsModuleFragment.getWardSpinnerAdapter();

            wardSpinnerAdapter.notifyDataSetChanged();
            jobsModuleFragment.getWardSpinner().setVisibility(View.VISIBLE);

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData);
        }
    }

    /**
     * Binds the ward spinner to a new adapter over getListOfWards() and stores it on the
     * interface. A selection wraps the id in ID.SubCounty and passes it with the name to setWard.
     * This is the last link of the location chain and starts no further request.
     */
    private static void handleWardsSpinnerData(IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment) {
        final WardSpinnerAdapterFile wardSpinnerAdapter = new WardSpinnerAdapterFile(fragment.getActivity(), R.layout.spinner_rows, jobsModuleFragment.getListOfWards(), fragment.getResources());
        jobsModuleFragment.setWardSpinnerAdapter(wardSpinnerAdapter);
        Spinner wardSpinner = jobsModuleFragment.getWardSpinner();
        wardSpinner.setAdapter(wardSpinnerAdapter);

        wardSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(fragment, wardSpinner) {
            @Override
            public void ItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Names_Id_Model aModel = wardSpinnerAdapter.getItem(position);

                if (aModel != null) {
                    jobsModuleFragment.setWard(ID.SubCounty.wrap(aModel.getId()), aModel.getName());
                }
            }

            @Override
            public void NothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Success handler for the country list. It refills the list with the placeholder, then each
     * entry that both parses and passes ClientCountry.get. Example: data [A, B, C] where the
     * lookup throws for B gives placeholder, A, C, so position 2 selects C. Binding, notify and
     * making the spinner visible follow. A missing "data" array leaves the old list and goes to
     * the outer handler.
     */
    private static void processCountries(final Context context, JSONObject rawData, IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment, SessionManager session, iBUILDTextView jobsModuleCountryNameTag, iBUILDTextView jobsModuleCountyNameTag, iBUILDTextView jobsModuleWardTag, String TAG, ProgressDialog progDialog) {

        try {
            JSONArray array2 = rawData.getJSONArray("data");

            ArrayList listOfCountries = jobsModuleFragment.getListOfCountries();
            listOfCountries.clear();

            Names_Id_Model.NameOnlyModel generic = new Names_Id_Model.NameOnlyModel();
            generic.setName(AppController.getAppContext().getString(R.string.select_your_country));
            listOfCountries.add(generic);

            for (int i = 0; i < array2.length(); i++) {
                Object array1 = null, processedCountry = null;

                try {
                    array1 = array2.getJSONObject(i);
                    processedCountry = getProcessedCountries((JSONObject) array1);

                    // looked up only for its checks; a failure skips the entry
                    ClientCountry.get(((Names_Id_Model.Country) processedCountry).getName());

                    listOfCountries.add((Names_Id_Model) processedCountry);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData, rawData, array2, generic, i, array1, processedCountry);
                }
            }

            handleCountriesSpinnerData(context, fragment, jobsModuleFragment, session, jobsModuleCountryNameTag, jobsModuleCountyNameTag, jobsModuleWardTag, TAG, progDialog);

            ConstituencySpinnerAdapterFile countriesSpinnerAdapter = jobsModuleFragment.getCountriesSpinnerAdapter();
            if (countriesSpinnerAdapter != null) {
                countriesSpinnerAdapter.notifyDataSetChanged();
            }

            jobsModuleFragment.getCountrySpinner().setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData);
        }
    }

    /**
     * Success handler for one country's counties. It refills the county list with a
     * select_sub_county placeholder and one County per parsed element, then binds the county
     * spinner and notifies its adapter. It shows the county spinner and its tag and hides the ward
     * spinner and its tag. Wards reappear only after a county is chosen and its ward response
     * arrives.
     */
    private static void processCounties(final Context context, JSONObject rawData, IbuildFragment fragment, final JobsModuleFragmentInterface jobsModuleFragment, SessionManager session, String TAG, iBUILDTextView jobsModuleCountryNameTag, iBUILDTextView jobsModuleCountyNameTag, iBUILDTextView jobsModuleWardTag, ProgressDialog progDialog) {
        Utils.LogI(TAG, "counties processing=> ", rawData);

        try {
            JSONArray array2 = rawData.getJSONArray("data");

            ArrayList listOfCounties = jobsModuleFragment.getListOfCounties();
            listOfCounties.clear();

            Names_Id_Model.NameOnlyModel generic = new Names_Id_Model.NameOnlyModel();
            generic.setName(context.getString(R.string.select_sub_county));
            listOfCounties.add(generic);

            for (int i = 0; i < array2.length(); i++) {
                Object array1 = null, processedCounty = null;

                try {
                    array1 = array2.getJSONObject(i);
                    processedCounty = getProcessedCounties((JSONObject) array1);
                    listOfCounties.add((Names_Id_Model) processedCounty);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData, array2, generic, i, array1, processedCounty);
                }
            }

            handleCountiesData(fragment, jobsModuleFragment, session, TAG, jobsModuleCountryNameTag, jobsModuleCountyNameTag, jobsModuleWardTag, progDialog);

            CountySpinnerAdapterFile countiesSpinnerAdapter = jobsModuleFragment.getCountiesSpinnerAdapter();
            if (countiesSpinnerAdapter != null) {
                countiesSpinnerAdapter.notifyDataSetChanged();
            }

            jobsModuleFragment.getCountySpinner().setVisibility(View.VISIBLE);
            jobsModuleCountyNameTag.setVisibility(View.VISIBLE);


            // Hiding the wards resets the view after a country change. The ward list itself is not
            // cleared until the next ward response refills it.
            jobsModuleFragment.getWardSpinner().setVisibility(View.GONE);
            jobsModuleWardTag.setVisibility(View.GONE);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), fragment, rawData);
        }
    }
}
