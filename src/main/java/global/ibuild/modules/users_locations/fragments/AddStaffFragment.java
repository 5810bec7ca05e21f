/*
 * Builds a screen for adding a staff member to the logged-in business. It collects name, email,
 * phone and password and posts them as a JSON user object to that business's users endpoint.
 * CreateView binds the form, hides fields according to the session's super-admin flag, and fills
 * the gender, role and branch spinners from fixed JSON strings defined at the bottom of the class.
 * The save button submits only after a watched field has been edited, which the text watchers
 * signal by turning the button's text white; submitForm then normalises the phone number, builds
 * the payload and validates it before addStaffToServer sends it. RegisterBusinessToServer and
 * checkLogin call each other: a registration success or duplicate notice leads to a login, a
 * network error on login leads back to registration, and a successful login ends in logIn storing
 * the session and opening the dashboard.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.IbuildOnItemSelectedListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.adapters.BusinessesSpinnerAdapter;
import global.ibuild.modules.users_locations.adapters.GenderTypeSpinnerAdapter;
import global.ibuild.modules.users_locations.adapters.UserRolesSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddStaffFragment extends IbuildFragment{
    /**
     * Log tag for the staff and login requests; the business registration request logs under its
     * own literal tags instead.
     */
    private static String TAG = AddStaffFragment.class.getSimpleName();

    private iBUILDButton btnAddStaff;
    private iBUILDEditText firstNameInput;
    private iBUILDEditText passwordInput;
    private iBUILDEditText surnameInput;
    private iBUILDEditText emailInput;
    private iBUILDEditText mobileNumberInput;
    private Spinner genderTypeSpinner;
    private Spinner userRoleSpinner;
    private Spinner businessSpinner;
    private GenderTypeSpinnerAdapter genderTypeAdapterSpinner;
    private UserRolesSpinnerAdapter userRoleAdapterSpinner;
    private BusinessesSpinnerAdapter businessAdapterSpinner;
    /**
     * Set by submitForm, in international form where a dial code applies; RegisterBusinessToServer
     * later reuses it as the login username.
     */
    private String mobileString;
    /**
     * Raw password text captured by submitForm; checkLogin sends it unless the session holds a
     * masquerade password, and logIn stores it in the session.
     */
    private String passwordString;
    private View mView;
    private SessionManager session;
    /**
     * Static, so every instance shares one dialog; each CreateView replaces it with a dialog bound
     * to the current activity, and every request method shows and hides this same object.
     */
    private static ProgressDialog pDialog;

    /**
     * Backs the gender spinner; index 0 always holds the prompt entry added by processGenders,
     * followed by one entry per parsed item.
     */
    private ArrayList<A_Simple_Name_Model> arraylistEventType = new ArrayList<>();
    private ArrayList<A_Simple_Name_Model> arraylistBusinesses = new ArrayList<>();
    private ArrayList<A_Simple_Name_Model> arraylistUserRoles = new ArrayList<>();


    /**
     * Returns the same mView across calls; it is inflated again on each call, after the previous
     * copy has been detached from its old parent.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // A view kept from an earlier call may still be attached to a parent, so it is detached
        // first.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        try {
            // If inflation throws, the exception is swallowed and mView keeps its earlier value,
            // which is null on a first call; every findViewById below depends on it.
            mView = inflater.inflate(R.layout.fragment_add_staff, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }
        session = SessionManager.session();
        pDialog = new ProgressDialog(getActivity());

        // The spinner data comes from local strings, so there is no load to wait for and the
        // progress bar is hidden at once.
        ProgressBar loader = mView.findViewById(R.id.fragment_list_progressbar);
        loader.setVisibility(View.GONE);

        btnAddStaff = mView.findViewById(R.id.saveprofiledetails);
        iBUILDTextView firstNamTag = mView.findViewById(R.id.firstnametag);
        firstNameInput = mView.findViewById(R.id.firstnametex);
        iBUILDTextView pswdTag = mView.findViewById(R.id.password_tag);
        passwordInput = mView.findViewById(R.id.passwordtext);
        iBUILDTextView secondNametag = mView.findViewById(R.id.secondnametag);
        surnameInput = mView.findViewById(R.id.secondname);
        iBUILDTextView employeeTag = mView.findViewById(R.id.employee_tag);
        iBUILDTextView usernameTag = mView.findViewById(R.id.username_tag);
        iBUILDTextView emailAddressTag = mView.findViewById(R.id.emailaddress_tag);
        emailInput = mView.findViewById(R.id.emailaddresstext);
        iBUILDTextView phoneNoTag = mView.findViewById(R.id.phone_number_tag);
        mobileNumberInput = mView.findViewById(R.id.phonenotext);
        iBUILDEditText employeeInput = mView.findViewById(R.id.employeetext);
        iBUILDEditText usernameInput = mView.findViewById(R.id.username_te);


        // Only these four inputs get watchers; editing any of them is what allows the save button
        // to submit, while a password edit alone does not.
        firstNameInput.addTextChangedListener(new MyTextWatcher(firstNameInput));
        surnameInput.addTextChangedListener(new MyTextWatcher(surnameInput));
        emailInput.addTextChangedListener(new MyTextWatcher(emailInput));
        mobileNumberInput.addTextChangedListener(new MyTextWatcher(mobileNumberInput));
        genderTypeSpinner = mView.findViewById(R.id.gender_spinner);
        businessSpinner = mView.findViewById(R.id.business_spinner);
        userRoleSpinner = mView.findViewById(R.id.userrole_spinner);
        // These four views stay hidden in both modes; the super-admin branch below re-shows only
        // the username pair.
        userRoleSpinner.setVisibility(View.GONE);
        businessSpinner.setVisibility(View.GONE);
        usernameTag.setVisibility(View.GONE);
        usernameInput.setVisibility(View.GONE);
        genderTypeSpinner.setVisibility(View.GONE);

        // Super-admin mode turns the form into a username, password and phone form: the employee,
        // name and email fields are hidden, and the username field is shown with the generic name
        // label.
        if (session.IsSuperAdminBeingAdded()) {
            usernameTag.setText(R.string.name);
            employeeInput.setVisibility(View.GONE);
            employeeTag.setVisibility(View.GONE);
            businessSpinner.setVisibility(View.GONE);
            userRoleSpinner.setVisibility(View.GONE);
            genderTypeSpinner.setVisibility(View.GONE);
            surnameInput.setVisibility(View.GONE);
            secondNametag.setVisibility(View.GONE);
            firstNamTag.setVisibility(View.GONE);
            firstNameInput.setVisibility(View.GONE);
            emailAddressTag.setVisibility(View.GONE);
            emailInput.setVisibility(View.GONE);


            usernameTag.setVisibility(View.VISIBLE);
            usernameInput.setVisibility(View.VISIBLE);
        }

        // Applies the shared app font to every label, input and the button so that both modes
        // render alike.
        Typeface face = AppConfig.getAppFont(getActivity());
        btnAddStaff.setTypeface(face);
        firstNamTag.setTypeface(face);
        firstNameInput.setTypeface(face);
        secondNametag.setTypeface(face);
        surnameInput.setTypeface(face);
        passwordInput.setTypeface(face);
        pswdTag.setTypeface(face);
        emailAddressTag.setTypeface(face);
        emailInput.setTypeface(face);
        phoneNoTag.setTypeface(face);
        mobileNumberInput.setTypeface(face);
        usernameInput.setTypeface(face);
        usernameTag.setTypeface(face);
        employeeInput.setTypeface(face);
        employeeTag.setTypeface(face);



        // Attached before the super-admin relabel below; the click handler reads the button's text
        // colour and does not depend on its label.
        setUpOnClickListener();

        // Parsed in the order genders, roles, businesses; a JSONException from any constructor
        // skips the remaining ones, while failures inside each process method are handled there
        // and do not stop the others.
        try {
            processGenders(new JSONObject(getGenders()));
            processRoles(new JSONObject(getUserRoles()));
            processBusinesses(new JSONObject(getBusinesses()));
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }

        // Only the label changes; a click in this mode still goes through submitForm and
        // addStaffToServer.
        if (session.IsSuperAdminBeingAdded()) {
        	btnAddStaff.setText(R.string.create_business);
		}

        return mView;
    }

    /**
     * The button's text colour is the only record of whether the form was edited: MyTextWatcher
     * sets it to white, so a black colour means no watched field has changed yet.
     */
    private void setUpOnClickListener() {
        btnAddStaff.setOnClickListener(new IbuildClickListener(this, btnAddStaff) {
            @Override
            public void Click(View v) {

                int colorCode = btnAddStaff.getCurrentTextColor();
                // Compared as packed ARGB ints, so only opaque black (0xFF000000) counts as
                // unedited; any other colour lets the submit proceed.
                if (colorCode == Color.parseColor("#000000")) {
                    Utils.toast(getActivity(), R.string.you_havent_edited_a_field);
                } else {
                    submitForm();
                }
            }
        });
    }

    /**
     * Reads the inputs, builds the staff payload, then validates and, only if validation passes,
     * sends it; mobileString and passwordString are stored as fields along the way.
     */
    private void submitForm() {


        String firstName = firstNameInput.getText().toString();
        String lastName = surnameInput.getText().toString();
        String emailAddress = emailInput.getText().toString();
        String plainPhoneNumber = mobileNumberInput.getText().toString();
        passwordString = passwordInput.getText().toString();



        // The dial code comes from the country of the business being viewed; with no country or no
        // code, the number is used exactly as typed.
        ClientCountry businessBeingViewedCountry = session.getBusinessBeingViewedCountry();
        String countryDialCode = businessBeingViewedCountry != null ? businessBeingViewedCountry.dialCode() : null;
        String countryDialCodeWithPlus = countryDialCode != null ? "+" + countryDialCode : null;

        // Branches are tested in order. With dial code 44: "712345678" becomes "+44712345678";
        // "0712345678" drops its first "0" and becomes "+44712345678"; "44712345678" drops the
        // first "44" and becomes "+44712345678"; anything else, such as "812345678", is kept
        // unchanged. A dial code that itself begins with 7 is caught by the first branch.
        if (countryDialCodeWithPlus != null && plainPhoneNumber.startsWith("7")) {
            mobileString = countryDialCodeWithPlus + plainPhoneNumber;
        } else if (countryDialCodeWithPlus != null && plainPhoneNumber.startsWith("07")) {
            mobileString  = countryDialCodeWithPlus + plainPhoneNumber.replaceFirst("0", "");
        } else if (countryDialCodeWithPlus != null && plainPhoneNumber.startsWith(countryDialCode)) {
            mobileString  = countryDialCodeWithPlus + plainPhoneNumber.replaceFirst(countryDialCode, "");
        } else {
            mobileString = plainPhoneNumber;
        }


        /*

        {
	        "user": {
			"wallet_id":"123123",
	            "first_name": "FIRST_NAME",
	            "last_name": "LAST_NAME",
	            "phone_no": "+DIALCODE_NO_ZERONUMBER",
	            "email_address": "EMAIL@ADDRE.SS",
	            "user_roles_in_business": "manager"
	        },
	        "role_id": "ROLE-ID"

	    }


         */

        JSONObject staffData = new JSONObject();
        // The user object carries the wallet chosen for this context and a fixed role name from
        // AppConfig.worker, while role_id is the logged-in user's own role in the business, not a
        // role chosen on this screen.
        JSONObject user_data = new JSONObject();

        // If any put fails, the error is reported and execution continues, so a partly filled
        // payload can still be sent if validation passes.
        try {
			user_data.put("wallet_id", Utils.selectedWalletForContext(session, myActivity()));
            user_data.put("first_name", firstName);
            user_data.put("last_name", lastName);
            user_data.put("phone_no", mobileString);
            user_data.put("email_address", emailAddress);
            user_data.put("user_roles_in_business", AppConfig.worker.getName());
            staffData.put("user", user_data);
            staffData.put("role_id" , session.getRole_ID_OfUserInBusinessCurrentlyLoggedIn());
        } catch (Exception exception) {
            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this,
                    firstName, lastName, emailAddress, plainPhoneNumber, countryDialCodeWithPlus, staffData, user_data);
        }



        // Validation runs after the payload is built, so invalid input still builds a payload but
        // sends nothing; the toast and focus come from validateDataImput.
        if (validateDataImput()) {
            addStaffToServer(staffData);
        }


    }

	/**
	 * Posts the project creation details stored in the session as a new business listing; success
	 * or a duplicate message leads on to checkLogin with the phone and password captured by
	 * submitForm.
	 */
	private void RegisterBusinessToServer() {
		JSONObject businessData = null;
		try {
			// If reading the stored details throws, businessData stays null and that null is what
			// the request carries; finalBusinessData exists only so the listener can include it in
			// error reports.
			businessData = session.getProjectCreationDetailsJSON();
		} catch (Exception igNored){
			ExceptionHandler.handleAndContinue(igNored, AppController.getAppContext(), this, null);
		}
		final JSONObject finalBusinessData = businessData;



		// Tag used to cancel the request
		String tag_string_req = "re_login_social";

		Utils.LogD("REGISTER BUSINESS", "Registering...: ");

		pDialog.setMessage(getString(R.string.registering_business___));
		Utils.showDialog(pDialog);

		// Built from the session's environment base URL, not from AppConfig.BUSINESSES_URL used by
		// addStaffToServer.
		String serverUrl = session.getEnvironmentUrl() + "business/i/addlisting";



		JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
				serverUrl, businessData,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						String rawdata = response.toString();
						Utils.LogD("REGISTRATION", "Response: ", response);
						JSONObject dataJson = null;

						try {
							dataJson = new JSONObject(rawdata);
							int errorCode = Utils.getErrorCode(dataJson);
							// Error code 0 means the business was registered; the dialog is hidden
							// and a normal, non-silent login follows with its own message.
							if (errorCode == 0) {

								Utils.hideDialog(pDialog);
								checkLogin(mobileString, passwordString, false, "");
							} else {
								String message = dataJson.getString("message");
								// A message containing "there exists" (case-insensitive) switches
								// to a silent login that keeps the dialog open and carries the
								// server message along so checkLogin can replace it with a
								// phone-number warning if login fails.
								if (message.toLowerCase().contains("there exists")) {
									checkLogin(mobileString, passwordString, true, message);
								}else{
									Utils.toast(getActivity(), dataJson.getString("message"));
									Utils.hideDialog(pDialog);
								}

							}
						} catch (Exception exception) {
							ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, finalBusinessData, serverUrl, response, rawdata, dataJson);
						}

					}
				}, error -> {

			// A network-level failure hides the dialog and shows the Volley error; no login is
			// attempted.
			Utils.hideDialog(pDialog);
			Utils.toastException(getActivity(), error);

		}) {

			/**
			 * Passing some request headers
			 */
			@Override
			public Map<String, String> getHeaders() {
				// Unlike the other two requests, the headers here are built inline from fixed
				// AppConfig values and carry no per-user session data.
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "application/json; charset=utf-8");
				headers.put("token", AppConfig.TOKEN);
				headers.put("version", AppConfig.VERSION);
				headers.put("appname", AppConfig.APPNAME);

				return headers;
			}
		};

		// Adding request to request queue
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// All three requests share the same queue tag, so cancelling by that tag cancels whichever
		// of them is pending.
		AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
	}

    /**
     * Posts the staff payload to the logged-in business's users collection; on success the hosting
     * activity is finished, otherwise the server message is shown and the form stays open for
     * correction.
     */
    private void addStaffToServer(final JSONObject staffData) {

        // Tag used to cancel the request
        String tag_string_req = "re_login_social";

        Utils.LogD(TAG, "Adding staff...: ");

        pDialog.setMessage(getString(R.string.adding_staff___));
        Utils.showDialog(pDialog);

        // For example, with business id 12 the URL is BUSINESSES_URL() + "/12/users".
        String serverUrl = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId()+"/users";



        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                serverUrl, staffData,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before parsing, so a parsing exception below still leaves the
                        // dialog closed.
                        Utils.hideDialog(pDialog);
                        String rawdata = response.toString();
                        Utils.LogD(TAG, "Response: ", response);
                        JSONObject dataJson = null;

                        try {
                            dataJson = new JSONObject(rawdata);
                            Integer statusCode = Utils.getStatusCode(dataJson);
                            // Both 200 and 201 count as success; the staff member's password is
                            // reported as sent to their email, and finishing the activity closes
                            // this screen.
                            if (statusCode == 200 || statusCode == 201) {
                            	Utils.toast(getActivity(), R.string.password_sent_to_staff_email);
                            	getActivity().finish();
                            } else {
                                Utils.toast(getActivity(), dataJson.getString("message"));
                            }
                        } catch (Exception exception) {
                            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, staffData, serverUrl, response, rawdata, dataJson);
                        }

                    }
                }, error -> {

            Utils.hideDialog(pDialog);
            Utils.toastException(getActivity(), error);
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Session-based headers, the same helper checkLogin uses.
                return AppConfig.getHeadersForJsonUSER(session, AddStaffFragment.this);
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Marks the form as edited by recolouring the save button; it keeps the watched view only to
     * switch on its id.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every listed id gets the same white text and purple background, and the white text
            // is what setUpOnClickListener reads as "edited"; an id not listed changes nothing.
            switch (view.getId()) {
                case R.id.firstnametex:
                    btnAddStaff.setTextColor(Color.parseColor("#ffffff"));
                    btnAddStaff.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.phonenotext:
                    btnAddStaff.setTextColor(Color.parseColor("#ffffff"));
                    btnAddStaff.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.username_te:
                    btnAddStaff.setTextColor(Color.parseColor("#ffffff"));
                    btnAddStaff.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.employeetext:
                    btnAddStaff.setTextColor(Color.parseColor("#ffffff"));
                    btnAddStaff.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.secondname:
                    btnAddStaff.setTextColor(Color.parseColor("#ffffff"));
                    btnAddStaff.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.emailaddresstext:
                    btnAddStaff.setTextColor(Color.parseColor("#ffffff"));
                    btnAddStaff.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
            }
        }
    }

    /**
     * Checks first name, surname and mobile number in that order and stops at the first empty one,
     * showing its toast and moving focus there; email and password are not checked, and text made
     * only of spaces passes.
     */
    private Boolean validateDataImput() {
        Boolean validated = false;


        if (firstNameInput.getText().toString().equals("")) {
            Utils.toast(getActivity(), R.string.enter_staff_first_name);
            firstNameInput.requestFocus();
        } else if (surnameInput.getText().toString().equals("")) {
            Utils.toast(getActivity(), R.string.enter_staff_surname);
            surnameInput.requestFocus();
        } else if (mobileNumberInput.getText().toString().equals("")) {
            Utils.toast(getActivity(), R.string.enter_staff_mobile_number);
            mobileNumberInput.requestFocus();
        } else {
            validated = true;
        }

        return validated;
    }

    /**
     * Rebuilds the gender list from the parsed response and binds it to the spinner; an error code
     * of 1 leaves the list and spinner untouched.
     */
    private void processGenders(JSONObject dataj) {
        JSONObject jObj = dataj;
        JSONArray jOItems = null;
        A_Simple_Name_Model eachItem = null;
        JSONObject item = null;
        try {

            int code = Utils.getErrorCode(jObj);

            // Any code other than 1, including a missing or unparsable one as far as getErrorCode
            // allows, takes the fill path.
            if (code == 1) {
                Utils.doNothing();
            } else {
                jOItems = jObj.getJSONArray("data");
                // Cleared first so that calling this again does not duplicate entries; the prompt
                // is always re-added at index 0.
                arraylistEventType.clear();
                eachItem = new A_Simple_Name_Model();
                eachItem.setName("Select Your Gender");
                arraylistEventType.add(eachItem);

                for (int i = 0; i < jOItems.length(); i++) {

                    // A failing item is reported and skipped, so the list can end up shorter than
                    // the data array but the remaining items are still shown.
                    try {
                        item = jOItems.getJSONObject(i);
                        eachItem = getProcesedAdsItem(item);
                        arraylistEventType.add(eachItem);
                    } catch (Exception exception) {
                        ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, dataj, jOItems, eachItem, i, item, jObj);
                    }

                }

                // handleGenders must run first because it creates the adapter that
                // notifyDataSetChanged is then called on; reversing the two would use a null
                // adapter on the first pass.
                handleGenders(arraylistEventType);
                genderTypeAdapterSpinner.notifyDataSetChanged();

            }

        } catch (Exception exception) {
            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, dataj, jOItems, eachItem, jObj);
        }
    }

    /**
     * Same flow as processGenders, filling the role list behind the "Select Staff Role" prompt and
     * binding it through handleRoles.
     */
    private void processRoles(JSONObject dataj) {
        JSONObject jObj = dataj;
        JSONArray jOItems = null;
        A_Simple_Name_Model eachItem = null;
        JSONObject item = null;


        try {

            int code = Utils.getErrorCode(jObj);

            if (code == 1) {
                Utils.doNothing();
            } else {
                jOItems = jObj.getJSONArray("data");
                arraylistUserRoles.clear();
                eachItem = new A_Simple_Name_Model();
                eachItem.setName("Select Staff Role");
                arraylistUserRoles.add(eachItem);

                for (int i = 0; i < jOItems.length(); i++) {

                    try {
                        item = jOItems.getJSONObject(i);
                        eachItem = getProcesedAdsItem(item);
                        arraylistUserRoles.add(eachItem);
                    } catch (Exception exception) {
                        ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, dataj, jOItems, eachItem, i, item, jObj);
                    }

                }

                handleRoles(arraylistUserRoles);
                userRoleAdapterSpinner.notifyDataSetChanged();

            }

        } catch (Exception exception) {
            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, dataj, jOItems, eachItem, jObj);
        }
    }

    /**
     * Same flow as processGenders for the branch list, with a "Select Branch" prompt; this variant
     * names its code errorCode but treats it identically.
     */
    private void processBusinesses(JSONObject dataj) {
        JSONObject jObj = dataj;
        JSONArray jOItems = null;
        A_Simple_Name_Model eachItem = null;
        JSONObject item = null;


        try {

            int errorCode = Utils.getErrorCode(jObj);

            if (errorCode == 1) {
                Utils.doNothing();
            } else {
                jOItems = jObj.getJSONArray("data");
                arraylistBusinesses.clear();
                eachItem = new A_Simple_Name_Model();
                eachItem.setName("Select Branch");
                arraylistBusinesses.add(eachItem);

                for (int i = 0; i < jOItems.length(); i++) {

                    try {
                        item = jOItems.getJSONObject(i);
                        eachItem = getProcesedAdsItem(item);
                        arraylistBusinesses.add(eachItem);
                    } catch (Exception exception) {
                        ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, dataj, jOItems, eachItem, i, item, jObj);
                    }

                }

                handleBusinesses(arraylistBusinesses);
                businessAdapterSpinner.notifyDataSetChanged();

            }

        } catch (Exception exception) {
            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, dataj, jOItems, eachItem, jObj);
        }
    }

    /**
     * Converts one JSON entry to a name model; only the "name" field is read, and any "id" is
     * ignored.
     */
    private A_Simple_Name_Model getProcesedAdsItem(JSONObject item) {
        A_Simple_Name_Model eachItem;
        eachItem = new A_Simple_Name_Model();
        try {

            // If "name" is missing or fails to read, the error is reported and a model with no
            // name set is still returned, so it is still added to the list.
            eachItem.setName(item.getString("name"));

        } catch (Exception exception) {
            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, item, eachItem);
        }
        return eachItem;
    }

    /**
     * Creates a fresh adapter over the given list and installs it with a listener; both selection
     * callbacks are empty, so choosing a gender changes no state.
     */
    private void handleGenders(final ArrayList<A_Simple_Name_Model> arraylistKitchenFoods) {

        genderTypeAdapterSpinner = new GenderTypeSpinnerAdapter(getActivity(),
                R.layout.spinner_rows, arraylistKitchenFoods, getResources());
        genderTypeSpinner.setAdapter(genderTypeAdapterSpinner);
        genderTypeSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, genderTypeSpinner, arraylistKitchenFoods) {
            @Override
            public void ItemSelected(AdapterView<?> arg0, View v, int position, long id) {



            }

            @Override
            public void NothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Same as handleGenders for the branch spinner; the selection is not read anywhere else here.
     */
    private void handleBusinesses(final ArrayList<A_Simple_Name_Model> arraylistKitchenFoods) {

        businessAdapterSpinner = new BusinessesSpinnerAdapter(getActivity(),
                R.layout.spinner_rows, arraylistKitchenFoods, getResources());
        businessSpinner.setAdapter(businessAdapterSpinner);
        businessSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, businessSpinner, arraylistKitchenFoods) {
            @Override
            public void ItemSelected(AdapterView<?> arg0, View v, int position, long id) {



            }

            @Override
            public void NothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Same as handleGenders for the role spinner; the payload's role comes from AppConfig.worker
     * and the session, not from this spinner.
     */
    private void handleRoles(final ArrayList<A_Simple_Name_Model> arraylistKitchenFoods) {

        userRoleAdapterSpinner = new UserRolesSpinnerAdapter(getActivity(),
                R.layout.spinner_rows, arraylistKitchenFoods, getResources());
        userRoleSpinner.setAdapter(userRoleAdapterSpinner);
        userRoleSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, userRoleSpinner, arraylistKitchenFoods) {
            @Override
            public void ItemSelected(AdapterView<?> arg0, View v, int position, long id) {



            }

            @Override
            public void NothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Logs in with the given username, using the session's masquerade password in place of
     * password when one is set. In silent mode the dialog keeps its previous message and a failure
     * shows silentLogInMessage rather than the server's.
     */
    private void checkLogin(final String username, final String password, final Boolean isSilentLogIn, final String silentLogInMessage) {

        // Tag used to cancel the request
        String tag_string_req = "re_login_social";

        Utils.LogD(TAG, "Loginnnggg...: ");

        // Silent login reuses the message already on the dialog from the registration step.
        if (!isSilentLogIn)
            pDialog.setMessage(getString(R.string.logging_in___));

        Utils.showDialog(pDialog);

		Map<String, String> params = new HashMap<String, String>();
		String masqueradePassword = session.getMasquerade();
		// A non-null masquerade value always wins; logIn still receives and stores the caller's
		// password.
		String passswordBeingUsed = masqueradePassword != null ? masqueradePassword : password;
		params.put("username", username);
		params.put("password", passswordBeingUsed);
		// The build date and app version are sent with the credentials, the date formatted as a
		// MySQL date string.
		params.put("build_date", Utils.toMySqlDateString(ExceptionHandler.getBuildDate()));
		params.put("app_version", Utils.getAppVersion(getContext()));

        String serverUrl = session.getEnvironmentUrl() + "login.php?type=vendor";

		JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
				serverUrl, new JSONObject(params),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Utils.hideDialog(pDialog);
						String rawdata = response.toString();
						Utils.LogD(TAG, "Login Response: ", response);
						JSONObject dataJson = null;

						try {
							dataJson = new JSONObject(rawdata);
							// Error code 0 hands the raw response to logIn, which parses it again
							// and reads the user data from it.
							Integer errorCode = Utils.getErrorCode(dataJson);
							if (errorCode == 0) {
								logIn(response.toString().trim(), password, username);
							} else {

								// In silent mode a duplicate ("there exists") message is replaced
								// with a fixed warning that the phone number is already used; any
								// other silent message is shown as received.
								if (isSilentLogIn) {
									String messageToShow = silentLogInMessage.toLowerCase().contains("there exists")
											? "This customer_phone number has been used by another business. Kindly use a different one."
											: silentLogInMessage;

									Utils.toast(getActivity(), messageToShow);
								} else {
									Utils.toast(getActivity(), dataJson.getString("message"));
								}

							}
							// Closes the dialog again after any toast; it was already hidden at
							// the top of onResponse, so this adds nothing in the normal case.
							Utils.hideDialog(pDialog);
						} catch (Exception exception) {
							ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, username, isSilentLogIn, silentLogInMessage, masqueradePassword, serverUrl, response,  rawdata, dataJson);
						}

					}
				}, error -> {
			// A network error here hides the dialog and starts RegisterBusinessToServer, whose
			// success in turn calls checkLogin again; the two requests can therefore alternate for
			// as long as login keeps failing at the network level while registration succeeds.
			Utils.hideDialog(pDialog);
            RegisterBusinessToServer();
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, AddStaffFragment.this);
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Parses the login response and, on error code 0, fills the session in this order: user,
     * username, password, business being viewed, then the logged-in flag; openMainActivity needs
     * that flag set.
     */
    private void logIn(String jsonBody, String password, String username) {

        Utils.LogI(TAG, "Logging in...: ", jsonBody);

        JSONObject json = null;
        try {
            json = new JSONObject(jsonBody);

            // gets the error code from the response ...
            int errorCode = Utils.getErrorCode(json);

            if (errorCode == 0) {
                // Errorcode = 0, hence user found. ...............Proceed
                Utils.LogI(TAG, "No error.. handling data...: ", jsonBody);

                JSONObject data = json.getJSONObject("data");
                // UserModel.fromJson is given the response's "data" object; the true argument is
                // passed through as it stands.
                session.setUser(UserModel.fromJson(data, true));
                session.setUsername(username);
                session.setPassword(password);
                // The business id is read from the "businessId" key of the same data object and
                // becomes the business being viewed.
                ID.Business businessId = Utils.getBusinessID(data, "businessId");
                session.setBusinessBeingViewedId(businessId);
                session.setLoggedIn(true);

                // Passes name, avatar and id read back from the session together with a tab label;
                // openMainActivity uses only the session check and the intent.
                openMainActivity(session.getBusinessBeingViewedName(), session.getBusinessBeingViewedAvatar(), session.getBusinessBeingViewedId(), "items");
            } else {
                // Show toast errors messages
                Utils.toast(getActivity(), json.getString("message"));
            }

        } catch (Exception exception) {
            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, jsonBody, username, json);
            Utils.LogD(TAG, "Login error response: ", exception.getMessage());
        }
    }

	/**
	 * Opens the dashboard only when the session says the user is logged in, otherwise does
	 * nothing; all four parameters go unused inside.
	 */
	private void openMainActivity(String businessName, String businessAvatar, ID.Business businessId, String selectedTab) {
        if (session.isLoggedIn()) {
            // User is already logged in. .............. Take him to main activity
            Intent intent = Utils.Intent(getActivity(), DashboardActivity.class);
            // CLEAR_TASK together with NEW_TASK removes the existing activities in the task so the
            // dashboard becomes its root, and back navigation cannot return to this form.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.startActivity(this, intent);
            getActivity().overridePendingTransition(R.anim.fadein_activity_animation, R.anim.fadeout_activity_animation);
            getActivity().finish();
        }
    }


    /**
     * Returns a fixed JSON document with error "0" and two named entries; processBusinesses parses
     * it into the branch spinner.
     */
    private String getBusinesses() {
        return "{\n" +
                "    \"error\": \"0\",\n" +
                "    \"data\": [\n" +
                "\t{\n" +
                "\t\"name\":\"Demo Mart - Hazina\",\n" +
                "\t\"id\":\"1\"\n" +
                "\t},\n" +
                "\t{\n" +
                "\t\"name\":\"Demo Mart - Afya Center\",\n" +
                "\t\"id\":\"2\"\n" +
                "\t}\n" +
                "\t],\n" +
                "\t\"message\":\"Successful\"\n" +
                "}";
    }

    /**
     * Fixed JSON document with two gender entries in the same shape that processGenders expects.
     */
    private String getGenders() {
        return "{\n" +
                "    \"error\": \"0\",\n" +
                "    \"data\": [\n" +
                "\t{\n" +
                "\t\"name\":\"Male\",\n" +
                "\t\"id\":\"1\"\n" +
                "\t},\n" +
                "\t{\n" +
                "\t\"name\":\"Female\",\n" +
                "\t\"id\":\"2\"\n" +
                "\t}\n" +
                "\t],\n" +
                "\t\"message\":\"Successful\"\n" +
                "}";
    }

    /**
     * Fixed JSON document with two role entries in the same shape that processRoles expects.
     */
    private String getUserRoles() {
        return "{\n" +
                "    \"error\": \"0\",\n" +
                "    \"data\": [\n" +
                "\t{\n" +
                "\t\"name\":\"Superadmin\",\n" +
                "\t\"id\":\"1\"\n" +
                "\t},\n" +
                "\t{\n" +
                "\t\"name\":\"General Manager\",\n" +
                "\t\"id\":\"2\"\n" +
                "\t}\n" +
                "\t],\n" +
                "\t\"message\":\"Successful\"\n" +
                "}";
    }

}
