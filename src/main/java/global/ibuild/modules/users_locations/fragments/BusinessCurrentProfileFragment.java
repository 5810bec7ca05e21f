/*
 * Shows and edits the logged-in business's profile: name, description, email, phone, physical
 * address, and NCA and KFMB registration numbers. CreateView inflates and styles the form, fills
 * it from the SessionManager through setUpDetails, and wires the save button. A save runs Click,
 * then submitForm, which may ask about changed registration numbers, then submitProfileData, which
 * PUTs to the business URL. On success it updates the session and either reloads the form or
 * chains verifyNCAID and then verifyKFMBID, each ending in setUpDetails. The session, the static
 * progress dialog and the save button's look are shared by all these steps.
 */
package global.ibuild.modules.users_locations.fragments;

import androidx.appcompat.app.AlertDialog;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import global.ibuild.R;
import global.ibuild.libraries.TextValidator;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;

public class BusinessCurrentProfileFragment extends IbuildFragment {
    /**
     * Log tag passed to Utils.LogI and Utils.LogD in the response and error callbacks.
     */
    private static String TAG = "BusinessCurrentProfileFragment";
    /**
     * Root of the inflated layout; every findViewById in CreateView reads from it, so it must be
     * set before those lookups run.
     */
    private android.view.View mView;
    private global.ibuild.modules.shared_files.iBUILDButton btnSaveProfileDetails;
    private global.ibuild.modules.shared_files.iBUILDEditText businessNameInput;
    private global.ibuild.modules.shared_files.iBUILDEditText businessDescriptionInput;
    private global.ibuild.modules.shared_files.iBUILDEditText emailInput;
    private global.ibuild.modules.shared_files.iBUILDEditText mobileNumberInput;
    private global.ibuild.modules.shared_files.iBUILDEditText physicalAddressMainText;
    private global.ibuild.modules.shared_files.iBUILDEditText phone_country_code;
    private global.ibuild.modules.shared_files.iBUILDTextView physicalAddressTag;
    private global.ibuild.modules.shared_files.iBUILDEditText NCANumberEditText;
    private global.ibuild.modules.shared_files.iBUILDEditText KFMBNumberEditText;
    private global.ibuild.modules.support_modules.helpers.SessionManager session;
    /**
     * Static, so it is shared by every instance of this fragment. Each CreateView replaces it with
     * a dialog bound to the current activity. Every request method shows it before queuing, and
     * both the response and error callbacks hide it.
     */
    private static android.app.ProgressDialog pDialog;
    /**
     * Validators that Click runs in order before any save. setUpDetails adds the NCA-number
     * validator here, and the same object also watches the NCA field as the user types.
     */
    private java.util.List<TextValidator> textValidators = new java.util.Vector<>();

    @Override
    public android.view.View CreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // A retained view may still be attached to an earlier container; it is detached here
        // before a new layout is inflated over it.
        if (mView != null) {
            android.view.ViewGroup parent = (android.view.ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        // An InflateException is passed to Utils.ignoreException rather than rethrown, so the
        // lookups below run against whatever mView then holds.
        try {
            mView = inflater.inflate(R.layout.fragment_business_main_profile, container, false);
        } catch (android.view.InflateException e) {
            global.ibuild.modules.shared_files.Utils.ignoreException(e);
        }


        // The session is the source for the values shown in the form and the copy that
        // submitProfileData compares against to decide which fields to send.
        session = global.ibuild.modules.support_modules.helpers.SessionManager.session();
        // Bound to getActivity(), so it belongs to whichever activity this CreateView runs in.
        pDialog = new android.app.ProgressDialog(getActivity());
        ((android.widget.ProgressBar) mView.findViewById(R.id.fragment_list_progressbar)).setVisibility(android.view.View.GONE);

        btnSaveProfileDetails = (global.ibuild.modules.shared_files.iBUILDButton) mView.findViewById(R.id.saveprofiledetails);
        global.ibuild.modules.shared_files.iBUILDTextView firstNameTag = (global.ibuild.modules.shared_files.iBUILDTextView) mView.findViewById(R.id.firstnametag);
        businessNameInput = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.firstname);
        global.ibuild.modules.shared_files.iBUILDTextView secondNameTag = (global.ibuild.modules.shared_files.iBUILDTextView) mView.findViewById(R.id.secondnametag);
        businessDescriptionInput = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.secondname);
        global.ibuild.modules.shared_files.iBUILDTextView emailaddress_tag = (global.ibuild.modules.shared_files.iBUILDTextView) mView.findViewById(R.id.emailaddress_tag);
        emailInput = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.emailaddress);
        global.ibuild.modules.shared_files.iBUILDTextView phone_number_tag = (global.ibuild.modules.shared_files.iBUILDTextView) mView.findViewById(R.id.phone_number_tag);
        mobileNumberInput = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.phone_number);
        phone_country_code = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.phone_country_code);
        NCANumberEditText = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.ncaverification_edittext);
        KFMBNumberEditText = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.rfmb_verification_edittext);
        physicalAddressMainText = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.bio);
        global.ibuild.modules.shared_files.iBUILDEditText physicalAddressMainTextSecond = (global.ibuild.modules.shared_files.iBUILDEditText) mView.findViewById(R.id.physical_address_maintext_second);
        physicalAddressTag = (global.ibuild.modules.shared_files.iBUILDTextView) mView.findViewById(R.id.bio_tag);
        global.ibuild.modules.shared_files.iBUILDTextView skills_tag = (global.ibuild.modules.shared_files.iBUILDTextView) mView.findViewById(R.id.skills_tag);
        // Four fields get a MyTextWatcher, which turns the save button purple on any edit. They
        // are attached before setUpDetails, so its setText calls also fire them.
        businessNameInput.addTextChangedListener(new MyTextWatcher(businessNameInput));
        businessDescriptionInput.addTextChangedListener(new MyTextWatcher(businessDescriptionInput));
        emailInput.addTextChangedListener(new MyTextWatcher(emailInput));
        mobileNumberInput.addTextChangedListener(new MyTextWatcher(mobileNumberInput));

        // Initial "changed" look; setUpDetails overrides it with the "saved" look once it has
        // loaded session data.
        btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#ffffff"));
        btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);

        android.graphics.Typeface type = global.ibuild.modules.support_modules.helpers.AppConfig.getAppFont(getActivity());
        btnSaveProfileDetails.setTypeface(type);
        firstNameTag.setTypeface(type);
        businessNameInput.setTypeface(type);
        secondNameTag.setTypeface(type);
        businessDescriptionInput.setTypeface(type);
        emailaddress_tag.setTypeface(type);
        emailInput.setTypeface(type);
        phone_number_tag.setTypeface(type);
        mobileNumberInput.setTypeface(type);
        physicalAddressTag.setTypeface(type);
        skills_tag.setTypeface(type);
        physicalAddressMainText.setTypeface(type);
        physicalAddressMainTextSecond.setTypeface(type);
        phone_country_code.setTypeface(type);

        // Fills the fields before the click listener is attached, so the first Click sees session
        // values rather than empty fields.
        setUpDetails();
        setUpOnClickListener();
        // For a customer account the address label, both address fields and the skills label are
        // hidden. Their text is still read and sent by submitProfileData.
        if(session.getUserTypeCurrentlyLoggedIn() == global.ibuild.modules.support_modules.helpers.AppConfig.customer){
            physicalAddressTag.setVisibility(android.view.View.GONE);
            physicalAddressMainText.setVisibility(android.view.View.GONE);
            skills_tag.setVisibility(android.view.View.GONE);
            physicalAddressMainTextSecond.setVisibility(android.view.View.GONE);
        }
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Copies the logged-in business's stored values into the form. It is called from CreateView
     * and again after each save or verification step, so the form always ends showing what the
     * session holds.
     */
    private void setUpDetails() {
        // Nothing is filled, and no NCA validator is added, while the session has no business
        // name. Once the name is non-null, the other session getters below are called without a
        // null check.
        if (session.getBusinessCurrentlyLoggedIn_NAME() != null) {
            // A session value of "data" is treated as not set and leaves that field as it was.
            if (!session.getBusinessCurrentlyLoggedIn_NAME().equals("data")) {
                businessNameInput.setText(session.getBusinessCurrentlyLoggedIn_NAME());
            }
            if (!session.getBusinessCurrentlyLoggedIn_DESCRIPTION().equals("data")) {
                businessDescriptionInput.setText(session.getBusinessCurrentlyLoggedIn_DESCRIPTION());
            }
            if (!session.getBusinessCurrentlyLoggedIn_EMAIL().equals("data")) {
                emailInput.setText(session.getBusinessCurrentlyLoggedIn_EMAIL());
            }
            if (!session.getBusinessCurrentlyLoggedIn_MOBILE().equals("data")) {
                // The stored phone is split into a country-code field and a national-number field,
                // so submitForm can join them back together.
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // With an empty default region, libphonenumber parses only numbers written in
                    // international form with a leading "+". Anything else throws and falls to the
                    // catch below.
                    Phonenumber.PhoneNumber phone = phoneUtil.parse(session.getBusinessCurrentlyLoggedIn_MOBILE(), "");
                    // Example: "+447700900123" gives country code 44 and national number
                    // 7700900123. Formatting the long with %d drops any leading zero of the
                    // national part.
                    phone_country_code.setText(String.format(global.ibuild.modules.support_modules.helpers.AppConfig.locale(), "%d", phone.getCountryCode()));
                    mobileNumberInput.setText(String.format(global.ibuild.modules.support_modules.helpers.AppConfig.locale(), "%d", phone.getNationalNumber()));
                } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                    // When parsing fails, the raw stored string goes into the number field and the
                    // country-code field is left as it was.
                    mobileNumberInput.setText(session.getBusinessCurrentlyLoggedIn_MOBILE());
                }
            }
            if (!session.getBusinessCurrentlyLoggedIn_ADDRESS().equals("data")) {
                physicalAddressMainText.setText(session.getBusinessCurrentlyLoggedIn_ADDRESS());
            }

            // The registration numbers are copied even when they are empty; there is no "data"
            // check for them.
            KFMBNumberEditText.setText(session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER());
            NCANumberEditText.setText(session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER());


            // The validator is added both to textValidators, so Click checks it, and as a text
            // watcher on the NCA field.
            TextValidator ncaIdValidator = Utils.makeNcaIdValidator(NCANumberEditText);
            textValidators.add(ncaIdValidator);
            NCANumberEditText.addTextChangedListener(ncaIdValidator);

            // Sets the "saved" look. It must come after the setText calls above, because each of
            // those fires a MyTextWatcher that turns the button purple.
            btnSaveProfileDetails.setText(R.string.save_details);
            btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#000000"));
            btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_red_light);
        }
    }

    private void setUpOnClickListener() {

        // IbuildClickListener receives this fragment and the button; Click holds the save action.
        btnSaveProfileDetails.setOnClickListener(new IbuildClickListener(this, btnSaveProfileDetails) {
            @Override
            public void Click(android.view.View v) {
                // Email is checked first. A failure shows a toast and stops the save before any
                // validator runs.
                if (!Utils.isValidEmail(emailInput.getText().toString())) {
                    Utils.toast(BusinessCurrentProfileFragment.this.getActivity(), BusinessCurrentProfileFragment.this.getString(R.string.please_enter_valid_email_address_));
                    return;
                }
                // Validators run in insertion order; the first one that fails shows its own
                // message, and nothing is submitted.
                for (TextValidator v1 : textValidators)
                    if (!v1.validates()) {
                        Utils.toast(BusinessCurrentProfileFragment.this.getActivity(), v1.getValidationFailureMessage());
                        return;
                    }
                // Reached only when the email and every validator pass.
                submitForm();

            }
        });
    }

    /**
     * Reads every field once. If the NCA number matches the session's stored number, ignoring
     * case, it saves straight away without verification. Otherwise it shows a yes/no dialog whose
     * answer decides which numbers are saved and whether verification follows.
     */
    private void submitForm() {
        String firstNameInputToSubmit = businessNameInput.getText().toString();
        String secondNameInputToSubmit = businessDescriptionInput.getText().toString();
        String emailToSubmit = emailInput.getText().toString();
        // Example: code "44" and number "7700900123" give "+447700900123". An empty code field
        // sends the number field's text as it is.
        String phoneToSubmit = phone_country_code.getText().length() > 0 ?
                String.format("+%s%s", phone_country_code.getText().toString(), mobileNumberInput.getText().toString()) :
                mobileNumberInput.getText().toString();
        String address = physicalAddressMainText.getText().toString();
        String KFMBNo = KFMBNumberEditText.getText().toString();
        String NCANo = NCANumberEditText.getText().toString();

        // Equal NCA numbers skip the dialog even when the KFMB number was changed. The new KFMB
        // number is then saved with verifyNCA false.
        if (NCANo.equalsIgnoreCase(session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER())) {
            submitProfileData(firstNameInputToSubmit, secondNameInputToSubmit, phoneToSubmit, emailToSubmit, KFMBNo, NCANo, false, address);
        } else {
            // Defaults to the "modify NCA number" wording; the branches below change it for adding
            // numbers where none were stored.
            String title = getString(R.string.nca_registration_number);
            String message = getString(R.string.are_you_sure_you_want_to_modify_nca_registration_number);
            // A non-empty entered NCA number over an empty stored one counts as adding. If a new
            // KFMB number is also entered where none was stored, the title and message cover both
            // numbers.
            if (NCANo.length() > 0) {
                if (session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER().equals("")) {
                    message = getString(R.string.are_you_sure_you_want_to_add_nca_registration_number);
                    if (KFMBNo.length() > 0 && session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER().equals("")) {
                        title = getString(R.string.nca_and_kfmb_reg_numbers);
                        message = getString(R.string.are_you_sure_you_want_to_add_nca_and_kfmb_registration_numbers);
                    }
                }
            } else {
                // An empty NCA entry can only differ from a non-empty stored one. Here the wording
                // turns to the KFMB number when one is entered, and to adding both when no KFMB
                // number was stored.
                if (KFMBNo.length() > 0) {
                    title = getString(R.string.kfmb_registration_number);
                    message = getString(R.string.are_you_sure_you_want_to_add_kfmb_registration_number);
                    if (session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER().equals("")) {
                        message = getString(R.string.are_you_sure_you_want_to_add_nca_and_kfmb_registration_numbers);
                    }
                }
            }
            // The dialog can be cancelled, and cancelling saves nothing. Only the two buttons lead
            // to submitProfileData.
            AlertDialog.Builder builder = new AlertDialog.Builder((getActivity()));
            builder
                    .setTitle(title)
                    .setMessage(message)

                    .setCancelable(true)

                    .setNegativeButton(getString(R.string.no), (dialog, id) -> {
                        // "No" puts the stored registration numbers back into both fields. It then
                        // saves the other values together with those stored numbers and does not
                        // verify.
                        NCANumberEditText.setText(session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER());
                        KFMBNumberEditText.setText(session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER());
                        submitProfileData(
                                firstNameInputToSubmit, secondNameInputToSubmit, phoneToSubmit, emailToSubmit,
                                session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER(), session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER(), false, address);
                    })
                    .setPositiveButton(R.string.yes_1, (dialog, id) -> submitProfileData(
                            firstNameInputToSubmit, secondNameInputToSubmit, phoneToSubmit, emailToSubmit, KFMBNo, NCANo, true, address));

            // The lambdas capture the values read above, so edits made while the dialog is open
            // are not part of the save those buttons start.
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The "Yes" action of submitForm's registration-number prompt, in the form
     * BusinessCurrentProfileSubmitListener calls (name, description, phone, email, NCA number):
     * the KFMB number and address are read from their fields, and NCA verification follows.
     */
    void onRegistrationNumberConfirmed(String businessName, String businessDescription, String PHONENUMBER, String EMAIL, String NCA_NO, android.content.DialogInterface dialog, int id) {
        submitProfileData(businessName, businessDescription, PHONENUMBER, EMAIL, KFMBNumberEditText.getText().toString(), NCA_NO, true, physicalAddressMainText.getText().toString());
    }

    /**
     * Sends a JSON PUT for the business in the session. Registration numbers and the address come
     * from the parameters; the other fields come from the views. verifyNCA decides whether a
     * successful save goes on to verifyNCAID or straight back to setUpDetails.
     */
    private void submitProfileData(final String businessName, final String businessDescription, final String PHONENUMBER,
                                   final String EMAIL, final String KFMB_NO, final String NCA_NO, final Boolean verifyNCA, String physicalAddress) {
        // The dialog shown here is hidden by the Volley response or error callback below.
        pDialog.setMessage(getString(R.string.saving_details___));
        Utils.showDialog(pDialog);

        org.json.JSONObject params = new org.json.JSONObject();
        try {


            // Only fields that differ from the session copy are added, so an unchanged value is
            // left out of the PUT body. The values come from the views. The name, description,
            // phone and email parameters, read from the same views, go to the exception report
            // and, once the save succeeds, to the session.
            if (!businessNameInput.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_NAME())) {
                params.put("name", businessNameInput.getText().toString());

            }

            if (!businessDescriptionInput.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_DESCRIPTION())) {
                params.put("description", businessDescriptionInput.getText().toString());
            }
            // Rebuilt the same way as in submitForm, so that the comparison uses the "+code"
            // format the session stores.
            String phoneToSubmit = phone_country_code.getText().length() > 0 ?
                    String.format("+%s%s", phone_country_code.getText().toString(), mobileNumberInput.getText().toString()) :
                    mobileNumberInput.getText().toString();
            if (!phoneToSubmit.equals(session.getBusinessCurrentlyLoggedIn_MOBILE())) {
                params.put("phone_no", phoneToSubmit);
            }
            if (!emailInput.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_EMAIL())) {
                params.put("email_address", emailInput.getText().toString());
            }
            if (!physicalAddressMainText.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_ADDRESS())) {
                params.put("physical_address", physicalAddressMainText.getText().toString());
            }
            // Both registration numbers are always in the body, even when they are unchanged.
            params.put("rfmb_reg_no", KFMB_NO);
            params.put("nca_reg_no", NCA_NO);
            // Put unconditionally, so it replaces any value set by the comparison above. The
            // address parameter is therefore sent on every save.
            params.put("physical_address", physicalAddress);

        } catch (Exception e) {
            // A JSON failure is reported with the inputs and the partly built params; execution
            // goes on and the request is still sent.
            ExceptionHandler.handleAndContinue(e, global.ibuild.modules.support_modules.helpers.AppController.getAppContext(),
                    this, businessName, businessDescription, PHONENUMBER,
                    EMAIL, params);
        }

        // The PUT is sent only when the session holds a business id; the URL is the businesses
        // endpoint with that id appended.
        global.ibuild.modules.shared_files.ID.Business bizId = session.getBusinessLoggedInId();
        if (bizId != null) {

            String url = AppConfig.BUSINESSES_URL() + "/" + bizId;

            Utils.LogI("URL", url);
            Utils.LogI("BIZ DATA", params);

            com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new global.ibuild.libraries.IbuildJsonObjectRequest(
                    com.android.volley.Request.Method.PUT, url, params,
                    new com.android.volley.Response.Listener<org.json.JSONObject>() {

                        @Override
                        public void onResponse(org.json.JSONObject response) {
                            // The progress dialog is hidden before the response is checked, so it
                            // closes whether the check passes or not.
                            Utils.hideDialog(pDialog);

                            Utils.LogI(TAG, "REGISTRATION Response: ", response);
                            try {

                                // AppConfig.isResponseGoodToProceed decides success; when it
                                // fails, neither the session nor the form is touched here.
                                if (AppConfig.isResponseGoodToProceed(response, getActivity())) {
                                    session.setBusinessLoggedInId(bizId);
                                    // The session takes what was saved, so the form reloaded from
                                    // it shows the saved values and the next save compares with them.
                                    global.ibuild.modules.shared_files.models.Businesses_Model business = session.businessMapGet(bizId);
                                    // When the session map has no entry for this id, only the
                                    // registration numbers below are stored.
                                    if (business != null) {
                                        business.setName(businessName);
                                        business.setDescription(businessDescription);
                                        business.setPhone_no(PHONENUMBER);
                                        business.setEmail_address(EMAIL);
                                        business.setPhysical_address(physicalAddress);
                                    }
                                    // The registration numbers are stored even when verification
                                    // is requested and later fails, so the next submitForm
                                    // compares against these new values.
                                    session.setBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER(NCA_NO);
                                    session.setBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER(KFMB_NO);
                                    // With verification requested, the form is reloaded at the end
                                    // of the verification chain rather than here.
                                    if (verifyNCA) {
                                        verifyNCAID(NCA_NO, KFMB_NO);
                                    } else
                                        setUpDetails();
                                }

                            } catch (Exception e) {
                                // A failure while applying the response is reported with the
                                // response and also shown as a toast.
                                ExceptionHandler.handleAndContinue(e, global.ibuild.modules.support_modules.helpers.AppController.getAppContext(), this, businessName, businessDescription, PHONENUMBER,
                                        EMAIL, params, response);
                                Utils.toast(getActivity(), e.toString());
                            }
                        }
                    }, error -> {
                // A network or server error only closes the dialog and shows a toast; the session
                // is left unchanged.
                Utils.hideDialog(pDialog);
                Utils.toastException(getActivity(), error);
            }) {
                @Override
                public java.util.Map<String, String> getHeaders() {
                    // Headers come from AppConfig.getHeadersForJsonUSER with the session and this
                    // fragment.
                    return global.ibuild.modules.support_modules.helpers.AppConfig.getHeadersForJsonUSER(session, BusinessCurrentProfileFragment.this);
                }

            };
            // Adding request to request queue
            jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
            // All three requests in this class use the same retry policy (zero timeout, one retry,
            // backoff multiplier 1) and the same queue tag.
            global.ibuild.modules.support_modules.helpers.AppController.getInstance().addToRequestQueue(jsonObjectRequest, "re_login_social");

        }
    }

    /**
     * PUTs the business name to the NCA verification endpoint for the session's business. nca_no
     * is used only in exception reports; rfmb_no decides whether KFMB verification follows.
     */
    private void verifyNCAID(final String nca_no, final String rfmb_no) {
        pDialog.setMessage(getString(R.string.verifying_nca_number___));
        Utils.showDialog(pDialog);

        org.json.JSONObject params = new org.json.JSONObject();
        try {
            // The body carries only the name currently in the form. No registration number is sent
            // from here.
            params.put("name", businessNameInput.getText().toString());
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, global.ibuild.modules.support_modules.helpers.AppController.getAppContext(), this, nca_no,
                    rfmb_no, params);
        }

        // The id is read from the session at call time and joined into the URL as it is.
        String url = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId() + "/ncaverification";

        Utils.LogI("URL", url);
        Utils.LogI("BIZ DATA", params);

        com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new global.ibuild.libraries.IbuildJsonObjectRequest(
                com.android.volley.Request.Method.PUT, url, params,
                new com.android.volley.Response.Listener<org.json.JSONObject>() {

                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Utils.hideDialog(pDialog);

                        Utils.LogI(TAG, "VERIFICATION Response: ", response);
                        try {
                            // This step uses the stricter check, isResponseGoodToProceed_THOROUGH,
                            // instead of the one used for the profile save.
                            if (global.ibuild.modules.support_modules.helpers.AppConfig.isResponseGoodToProceed_THOROUGH(response, getActivity())) {
                                // A KFMB number chains into its own verification.
                                session.setIsCurrentBusinessLoggedInNCAVerified(true);
                                if (rfmb_no.length() > 0)
                                    verifyKFMBID(rfmb_no);
                                else {
                                    setUpDetails();
                                }
                            } else {
                                // The failure dialog offers two ways on. "Try again" only closes
                                // it, leaving the form as it is for another save. "Verify later"
                                // carries on as if the check had passed, but without setting the
                                // verified flag.
                                AlertDialog.Builder builder = new AlertDialog.Builder((getActivity()));
                                builder
                                        .setTitle(getString(R.string.nca_verification_failed))
                                        .setMessage(getString(R.string.sorry__your_nca_verification_has_failed__kindly_check_your_contractor_business_name_and_the_entered_nca_id_))

                                        .setCancelable(true)

                                        .setNegativeButton(getString(R.string.try_again), (dialog, id) -> {
                                        })

                                        .setPositiveButton(R.string.verify_later, (dialog, id) -> {
                                            // A non-empty KFMB number still goes to verifyKFMBID;
                                            // otherwise the form is reloaded from the session.
                                            if (rfmb_no.length() > 0)
                                                verifyKFMBID(rfmb_no);
                                            else {
                                                setUpDetails();
                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }

                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, global.ibuild.modules.support_modules.helpers.AppController.getAppContext(), this, nca_no,
                                    rfmb_no, params, response);

                            Utils.toast(getActivity(), e.toString());
                        }
                    }
                }, error -> {
            // An error closes the dialog, logs the message and shows AppConfig's display text. The
            // KFMB step and the form reload do not happen.
            Utils.hideDialog(pDialog);
            Utils.LogD(TAG, "Error: " + error.getMessage());
            Utils.toast(getActivity(),
                    global.ibuild.modules.support_modules.helpers.AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            @Override
            public java.util.Map<String, String> getHeaders() {
                return global.ibuild.modules.support_modules.helpers.AppConfig.getHeadersForJsonUSER(session, BusinessCurrentProfileFragment.this);
            }

        };
        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
        global.ibuild.modules.support_modules.helpers.AppController.getInstance().addToRequestQueue(jsonObjectRequest, "re_login_social");
    }

    /**
     * Last step of the verification chain. It PUTs the business name to the KFMB verification
     * endpoint, and success only reloads the form; no session flag is set here.
     */
    private void verifyKFMBID(final String rfmb_no) {
        pDialog.setMessage(getString(R.string.verifying_kfmb_reg__number___));
        Utils.showDialog(pDialog);

        org.json.JSONObject params = new org.json.JSONObject();
        try {
            // As in verifyNCAID, the body holds only the name from the form, and rfmb_no appears
            // only in exception reports.
            params.put("name", businessNameInput.getText().toString());
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rfmb_no, params);
        }

        // Same base URL and session id as the other requests, with the KFMB verification path
        // added.
        String url = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId() + "/rfmbverification";

        Utils.LogI("URL", url);
        Utils.LogI("BIZ DATA", params);

        com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new global.ibuild.libraries.IbuildJsonObjectRequest(
                com.android.volley.Request.Method.PUT, url, params,
                new com.android.volley.Response.Listener<org.json.JSONObject>() {

                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        Utils.hideDialog(pDialog);

                        Utils.LogI(TAG, "VERIFICATION Response: ", response);
                        try {
                            // Success returns the form to its saved state through setUpDetails.
                            if (AppConfig.isResponseGoodToProceed_THOROUGH(response, getActivity())) {
                                setUpDetails();
                            } else {
                                // "Try again" only closes the dialog. "Verify later" reloads the
                                // form, the same as success.
                                AlertDialog.Builder builder = new AlertDialog.Builder((getActivity()));
                                builder
                                        .setTitle(getString(R.string.kfmb_verification_failed))
                                        .setMessage(getString(R.string.sorry__your_kfmb_verification_has_failed__kindly_check_your_contractor_business_name_and_the_entered_kfmb_id_))

                                        .setCancelable(true)

                                        .setNegativeButton(getString(R.string.try_again), (dialog, id) -> {
                                        })

                                        .setPositiveButton(R.string.verify_later, (dialog, id) -> setUpDetails());

                                AlertDialog alert = builder.create();
                                alert.show();
                            }

                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rfmb_no, params, response);

                            Utils.toast(getActivity(), e.toString());
                        }
                    }
                }, error -> {
            // On error the form is not reloaded, so the save button keeps whatever look it had.
            Utils.hideDialog(pDialog);
            Utils.LogD(TAG, "Error: " + error.getMessage());
            Utils.toast(getActivity(),
                    AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            @Override
            public java.util.Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, BusinessCurrentProfileFragment.this);
            }

        };
        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "re_login_social");
    }

    /**
     * Gives the save button its "changed" look whenever a watched field is edited. setUpDetails
     * later resets it to the "saved" look.
     */
    private class MyTextWatcher implements android.text.TextWatcher {

        /**
         * The field this watcher was created for; its id selects the case below.
         */
        private android.view.View view;

        private MyTextWatcher(android.view.View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        /**
         * Only the final text state matters here; the two callbacks above do nothing.
         */
        public void afterTextChanged(android.text.Editable editable) {
            // Every listed case applies the same white-on-purple look. An id not listed leaves the
            // button as it is.
            switch (view.getId()) {
                case R.id.firstname:
                    btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.secondname:
                    btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.rfmb_verification_edittext:
                    btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.ncaverification_edittext:
                    btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.emailaddress:
                    btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.phone_number:
                    btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.bio:
                    btnSaveProfileDetails.setTextColor(android.graphics.Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;

            }
        }
    }
}
