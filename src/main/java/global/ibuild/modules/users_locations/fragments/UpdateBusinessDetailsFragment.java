/*
 * Shows the logged-in business's stored profile in an editable form, saves the edits to the server
 * and can then run NCA and KFMB registration checks. CreateView binds the views, fills them from
 * SessionManager through setUpDetails and wires the save button. A click runs the text validators,
 * then submitForm decides whether the registration numbers changed and asks for confirmation if
 * so. submitProfileData sends a PUT to the business URL, and on success either redirects to
 * SharedMainActivity or chains verifyNCAID, which may chain verifyKFMBID. The static progress
 * dialog is shared by all three requests, and the session is both the source of the starting
 * values and the baseline that edits are compared against.
 */
package global.ibuild.modules.users_locations.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.TextValidator;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class UpdateBusinessDetailsFragment extends IbuildFragment {

    private static String TAG = "UpdateBusinessDetailsFragment";
    /**
     * Recreated for the current activity on every CreateView call. Each request method sets its
     * message and shows it before queueing, and hides it in both the response and the error
     * callback.
     */
    private static ProgressDialog pDialog;
    private iBUILDButton btnSaveProfileDetails;

    /**
     * Bound in CreateView. submitProfileData reads them again when the request is built, so the
     * body reflects the views at that moment.
     */
    private iBUILDEditText mobileNumberInput, emailInput, businessNameInput,
            businessDescriptionInput, KFMBNumberEditText, NCANumberEditText, physicalAddressMainText;
    private iBUILDTextView NCANumberTag, physicalAddressTag;

    String nca_reg_no_string;

    private SessionManager session;
    /**
     * Kept across CreateView calls so an earlier view can be detached from its old parent before a
     * new one is inflated.
     */
    private View mView;
    /**
     * Checked in insertion order by the save click, where the first failing validator stops the
     * save. Only the NCA validator is added in the code shown here.
     */
    private List<TextValidator> textValidators = new Vector<>();

    public UpdateBusinessDetailsFragment() {

    }

    /**
     * Builds the screen in a fixed order: it inflates and binds the views, attaches watchers,
     * applies fonts, fills the fields from the session, wires the save click and finally hides the
     * address and profession rows for customers.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (mView != null) {
            // A view from an earlier call may still be attached to a container, so it is removed
            // from that parent before mView is replaced.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }

        {
            try {
                // If inflation throws, the exception goes to Utils.ignoreException and mView keeps
                // whatever value it had before this call.
                mView = inflater.inflate(R.layout.fragment_business_main_profile, container, false);
            } catch (InflateException e) {
                Utils.ignoreException(e);
            }
        }

        session = SessionManager.session();
        // Replaces the shared static dialog with one bound to the current activity, so the request
        // methods show their progress on this screen.
        pDialog = new ProgressDialog(getActivity());

        ProgressBar listViewProgressBar = mView.findViewById(R.id.fragment_list_progressbar);
        // The layout's list progress bar is hidden because this screen starts with everything it
        // needs from the session.
        listViewProgressBar.setVisibility(View.GONE);

        NestedScrollView nestedScrollView = mView.findViewById(R.id.nestedview);

        btnSaveProfileDetails = mView.findViewById(R.id.saveprofiledetails);

        iBUILDTextView businessName_Tag = mView.findViewById(R.id.firstnametag);
        // The layout ids firstname and secondname hold the business name and description.
        // MyTextWatcher's switch matches these same ids.
        businessNameInput = mView.findViewById(R.id.firstname);

        iBUILDTextView businessDescription_Tag = mView.findViewById(R.id.secondnametag);
        businessDescriptionInput = mView.findViewById(R.id.secondname);

        //NOTE: MOBILE AND BUSINESS EMAIL
        iBUILDTextView businessEmail_Tag = mView.findViewById(R.id.emailaddress_tag);
        emailInput = mView.findViewById(R.id.emailaddress);

        iBUILDTextView mobileNumber_Tag = mView.findViewById(R.id.phone_number_tag);
        mobileNumberInput = mView.findViewById(R.id.phone_number);

        NCANumberTag = mView.findViewById(R.id.ncaverificationtag);
        NCANumberEditText = mView.findViewById(R.id.ncaverification_edittext);
        // One validator object does two jobs. It listens to edits on the NCA field, and it sits in
        // textValidators so the save click can call validates() and read its failure message.
        TextValidator ncaValidator = Utils.makeNcaIdValidator(NCANumberEditText);
        textValidators.add(ncaValidator);
        NCANumberEditText.addTextChangedListener(ncaValidator);

        //KFMB entity
        iBUILDTextView KFMBNumberTag = mView.findViewById(R.id.rfmb_verificationtag);
        KFMBNumberEditText = mView.findViewById(R.id.rfmb_verification_edittext);

        //BIO entity
        physicalAddressMainText = mView.findViewById(R.id.bio);
        iBUILDEditText professionInput = mView.findViewById(R.id.profession);
        physicalAddressTag = mView.findViewById(R.id.bio_tag);
        iBUILDTextView professionTag = mView.findViewById(R.id.skills_tag);

        //TEXTWATCHERS
        businessNameInput.addTextChangedListener(new MyTextWatcher(businessNameInput));
        // Only four fields receive a MyTextWatcher: name, description, email and mobile. Edits to
        // the registration numbers or the address therefore leave the button style set by
        // setUpDetails unchanged.
        businessDescriptionInput.addTextChangedListener(new MyTextWatcher(businessDescriptionInput));
        emailInput.addTextChangedListener(new MyTextWatcher(emailInput));
        mobileNumberInput.addTextChangedListener(new MyTextWatcher(mobileNumberInput));

        // The white-on-purple style set here does not last. setUpDetails ends by setting black on
        // light red, so that is the style the screen opens with.
        btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
        btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);

        Typeface macondoFont = AppConfig.getAppFont(getActivity());
        btnSaveProfileDetails.setTypeface(macondoFont);
        businessName_Tag.setTypeface(macondoFont);
        businessNameInput.setTypeface(macondoFont);
        businessDescription_Tag.setTypeface(macondoFont);
        businessDescriptionInput.setTypeface(macondoFont);
        businessEmail_Tag.setTypeface(macondoFont);
        emailInput.setTypeface(macondoFont);
        mobileNumber_Tag.setTypeface(macondoFont);
        mobileNumberInput.setTypeface(macondoFont);
        physicalAddressTag.setTypeface(macondoFont);
        professionTag.setTypeface(macondoFont);

        physicalAddressMainText.setTypeface(macondoFont);
        professionInput.setTypeface(macondoFont);

        // The order matters. setUpDetails calls setText on watched fields, which fires the
        // watchers and turns the button purple, and then restyles the button as its last step.
        // Running it before the watchers were attached would give the same end state, but moving
        // the restyle earlier would leave the button purple on open.
        setUpDetails();
        setUpOnClickListener();

        // The role is compared with AppConfig.customer using ==, which tests object identity, not
        // equals.
        global.ibuild.modules.shared_files.models.UserRoleModel userLoggedIn = session.getUserTypeCurrentlyLoggedIn();

        // The four views are only hidden for customers. submitProfileData still reads the hidden
        // address field and sends its text.
        if (userLoggedIn == AppConfig.customer) {
            physicalAddressTag.setVisibility(View.GONE);
            physicalAddressMainText.setVisibility(View.GONE);
            professionTag.setVisibility(View.GONE);
            professionInput.setVisibility(View.GONE);
        }
        return mView;
    }

    /**
     * Copies the stored business values into the form. Name, email, mobile and address are copied
     * only when the stored string differs from the literal "data", and the description only when
     * it is not null. Fields that are skipped keep their layout text.
     */
    private void setUpDetails() {

        if (!(session.getBusinessCurrentlyLoggedIn_NAME().equals("data"))) {
            businessNameInput.setText(session.getBusinessCurrentlyLoggedIn_NAME());
        }

        if (!(session.getBusinessCurrentlyLoggedIn_DESCRIPTION() == null)) {
            businessDescriptionInput.setText(session.getBusinessCurrentlyLoggedIn_DESCRIPTION());
        }

        if (!(session.getBusinessCurrentlyLoggedIn_EMAIL().equals("data"))) {
            emailInput.setText(session.getBusinessCurrentlyLoggedIn_EMAIL());
        }

        if (!(session.getBusinessCurrentlyLoggedIn_MOBILE().equals("data"))) {
            mobileNumberInput.setText(session.getBusinessCurrentlyLoggedIn_MOBILE());
        }

        if (!(session.getBusinessCurrentlyLoggedIn_ADDRESS().equals("data"))) {
            physicalAddressMainText.setText(session.getBusinessCurrentlyLoggedIn_ADDRESS());
        }

        // The tag changes to the not-verified text only when the flag is false. Otherwise the tag
        // keeps its text from the layout.
        if (session.isCurrentBusinessLoggedInNCAVerified() == false) {
            NCANumberTag.setText(R.string.nca_number____not_verified__);
        }

        // Both registration numbers are copied with no check, unlike the fields above.
        KFMBNumberEditText.setText(session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER());
        NCANumberEditText.setText(session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER());

        // This runs after all the setText calls above, so it overrides the purple style that the
        // watchers applied while the fields were being filled.
        btnSaveProfileDetails.setText(R.string.save_details);
        btnSaveProfileDetails.setTextColor(Color.parseColor("#000000"));
        btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_red_light);
    }

    private void setUpOnClickListener() {
        btnSaveProfileDetails.setOnClickListener(new IbuildClickListener(this, btnSaveProfileDetails) {
            @Override
            public void Click(View v) {
                // Validation happens before anything else in the save path. A failure shows that
                // validator's message as a toast and returns without calling submitForm.
                for (TextValidator textValidator : textValidators)
                    if (!textValidator.validates()) {
                        Utils.toast(getActivity(), textValidator.getValidationFailureMessage());
                        return;//do not proceed
                    }
                submitForm();
            }
        });
    }

    /**
     * Captures every field as a final local so the dialog callbacks below can use them. Only the
     * NCA number decides the path: if it equals the stored one, the data is saved at once without
     * verification; otherwise a confirmation dialog comes first.
     */
    private void submitForm() {
        final String name = businessNameInput.getText().toString();
        final String description = businessDescriptionInput.getText().toString();
        final String EMAIL = emailInput.getText().toString();
        final String PHONENUMBER = mobileNumberInput.getText().toString();
        final String physical_address = physicalAddressMainText.getText().toString();

        final String KFMB_NO = KFMBNumberEditText.getText().toString();
        final String NCA_NO = NCANumberEditText.getText().toString();



        //STEP 2)....
        if (NCA_NO.equalsIgnoreCase(session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER())) {
            submitProfileData(name, description, PHONENUMBER, EMAIL, KFMB_NO, NCA_NO, false, physical_address);
        } else {
            // These are the defaults. The branches below overwrite the message, and the KFMB-only
            // branch also changes the title.
            String kfmb_title = "NCA Registration Number";
            String alert_message = "";

            if (NCA_NO.length() > 0) {
                // Adding an NCA number where none was stored. If a KFMB number is also typed and
                // none was stored, both are named; for example, stored "" and "", typed "N9" and
                // "K4" gives the title "NCA & KFMB Reg. Numbers".
                if (session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER().equals("")) {

                    if (KFMB_NO.length() > 0 && session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER().equals("")) {
                        kfmb_title = "NCA & KFMB Reg. Numbers";
                        alert_message = "Are you sure you want to add your NCA & KFMB Reg. Numbers?\nNote that both will require verification first.";
                    } else {
                        alert_message = "Are you sure you want to add your NCA Reg. Number?\nNote that it will require verification first.";
                    }

                } else {
                    // An NCA number was stored and a different non-empty one was typed.
                    alert_message = "Are you sure you want to modify your NCA Reg. Number?\nNote that it will require verification first.";
                }
            } else {
                // The NCA field is empty but differs from the stored value, or the stored value is
                // non-empty. The KFMB field then picks the wording.
                if (KFMB_NO.length() > 0) {

                    if (session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER().equals("")) {
                        alert_message = "Are you sure you want to add your NCA & KFMB Reg. Number?\nNote that both will require verification first.";
                    } else {
                        alert_message = "Are you sure you want to modify your KFMB Reg. Number?\nNote that it will require verification first.";
                    }
                    // The title switches to KFMB only in this branch. Every other branch keeps the
                    // NCA title.
                    kfmb_title = "KFMB Registration Number";

                } else {
                    // Both fields are empty while an NCA number was stored, for example stored
                    // "N9" and typed "". The message still says modify NCA.
                    alert_message = "Are you sure you want to modify your NCA Reg. Number?\nNote that it will require verification first.";
                }
            }

            AlertDialog.Builder alertDialogBuilder;
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // The dialog is cancelable, so dismissing it with back or an outside tap calls neither
            // button and nothing is saved. "No" puts the stored numbers back into both fields and
            // saves with verifyNCA false. The request carries the stored numbers, not the ones
            // typed. "Yes" saves and then starts NCA verification.
            alertDialogBuilder.setTitle(kfmb_title).setMessage(alert_message).setCancelable(true).setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NCANumberEditText.setText(session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER());
                            KFMBNumberEditText.setText(session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER());
                            submitProfileData(name, description, PHONENUMBER, EMAIL, session.getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER(),
                                    session.getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER(), false, physical_address);
                        }
                    }).setPositiveButton(R.string.yes_1,
                    (dialog, id) -> submitProfileData(name, description, PHONENUMBER, EMAIL, KFMB_NO, NCA_NO, true, physical_address));
            // submitForm ends here once the dialog is shown. Saving happens only inside the button
            // callbacks.
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    /**
     * The "Yes" action of submitForm's registration-number prompt, in the form
     * UpdateBusinessDetailsSubmitListener calls: saves and then starts NCA verification.
     */
    void onRegistrationNumberConfirmed(String name, String description, String PHONENUMBER, String EMAIL, String KFMB_NO, String NCA_NO, String physical_address, DialogInterface dialog, int id) {
        // Passing true makes the success handler of submitProfileData call verifyNCAID instead of
        // redirecting.
        submitProfileData(name, description, PHONENUMBER, EMAIL, KFMB_NO, NCA_NO, true, physical_address);
    }

    /**
     * Builds a partial update and sends it as a PUT to BUSINESSES_URL/<business id>. On a good
     * response it either starts NCA verification or returns the user to SharedMainActivity. The
     * caller decides which by passing verifyNCA.
     */
    private void submitProfileData(final String name, final String description, final String PHONENUMBER, final String EMAIL, final String KFMB_NO, final String NCA_NO,
                                   final Boolean verifyNCA, String physical_address) {
        pDialog.setMessage(getString(R.string.saving_details___));
        Utils.showDialog(pDialog);

        // Volley's json object request
        JSONObject userDetailsToken = new JSONObject();

        try {
            // Each field is compared with its session value using equals and added only when
            // different. The text comes from the views, not from the name, description, phone and
            // email arguments.
            if (!businessNameInput.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_NAME())) {
                userDetailsToken.put("name", businessNameInput.getText().toString());
            }
            // If the stored description is null, equals(null) is false, so the description is
            // always sent in that case, even when empty.
            if (!businessDescriptionInput.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_DESCRIPTION())) {
                userDetailsToken.put("description", businessDescriptionInput.getText().toString());
            }
            if (!mobileNumberInput.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_MOBILE())) {
                userDetailsToken.put("phone_no", mobileNumberInput.getText().toString());
            }
            if (!emailInput.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_EMAIL())) {
                userDetailsToken.put("email_address", emailInput.getText().toString());
            }
            if (!physicalAddressMainText.getText().toString().equals(session.getBusinessCurrentlyLoggedIn_ADDRESS())) {
                userDetailsToken.put("physical_address", physicalAddressMainText.getText().toString());
            }

            // These three keys are put on every request regardless of changes. The
            // physical_address put on the last line uses the argument captured in submitForm and
            // replaces any value the conditional block put under that key.
            userDetailsToken.put("rfmb_reg_no", KFMB_NO);
            userDetailsToken.put("nca_reg_no", NCA_NO);
            userDetailsToken.put("physical_address", physical_address);

        } catch (Exception e) {
            // The exception is reported and the method carries on, so the request still goes out
            // with whatever keys were added before the failure.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
        }

        // Held in a final local so the response lambda can store the same id back into the
        // session.
        final ID.Business BUSINESS_ID = session.getBusinessLoggedInId();
        String UPDATE_URL = AppConfig.BUSINESSES_URL() + "/" + BUSINESS_ID;

        Utils.LogI("URL", UPDATE_URL);
        Utils.LogI("BIZ DATA", userDetailsToken);

        JsonObjectRequest jsObjRequest = new IbuildJsonObjectRequest(Request.Method.PUT, UPDATE_URL, userDetailsToken,
                response -> {
                    //called on response...
                    Utils.hideDialog(pDialog);
                    // The response is turned into a string and parsed again to read "message". A
                    // missing key throws, which lands in the catch below and shows the exception
                    // text.
                    String theServerResponse = response.toString();
                    Utils.LogI(TAG, "REGISTRATION Response: ", response);

                    try {
                        JSONObject resp_obj = new JSONObject(theServerResponse);
                        String server_message = resp_obj.getString("message");
                        // The server message is shown before the success check, so it appears
                        // whether or not the response passes isResponseGoodToProceed.
                        Utils.toast(getActivity(), server_message);

                        if (!AppConfig.isResponseGoodToProceed(theServerResponse, getActivity())) {
                            return;
                        }

                        //TODO: update the session details
                        session.setBusinessLoggedInId(BUSINESS_ID);

                        Intent mScreenToRedirect;

                         if (verifyNCA) {
                             // The numbers passed here are the ones this request carried, so
                             // verification runs on the values just saved.
                             verifyNCAID(NCA_NO, KFMB_NO);
                        } else {
                            // Leaves the screen. It opens SharedMainActivity with an extra naming
                            // SWITCH_USER_ACCOUNTS_ACTIVITY_NAME, then finishes the hosting
                            // activity.
                            mScreenToRedirect = Utils.Intent(getActivity(), SharedMainActivity.class);
                    /*keeps track on which module was initiated*/
                    Utils.putIntentExtra(mScreenToRedirect, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                             Utils.startActivity(this, mScreenToRedirect);
                             getActivity().finish();
                        }

                    } catch (Exception e) {
                        // JSON error
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
                        Utils.toast(getActivity(), e.toString());
                    }

                }, error -> {
            //ON error...
            Utils.hideDialog(pDialog);
            // On a network or HTTP error only the toast is shown. The user stays on the form and
            // can press save again.
            Utils.toastException(getActivity(), error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session each time Volley asks for them, which is the
                // same for all three requests.
                return AppConfig.getHeadersForJsonUSER(session, UpdateBusinessDetailsFragment.this);
            }

        };

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        // The retry policy set just above passes a 0 ms initial timeout, 1 retry and a backoff
        // multiplier of 1. The request is queued under the tag re_login_social, the same tag both
        // verification requests use.
        AppController.getInstance().addToRequestQueue(jsObjRequest, "re_login_social");

    }

    /**
     * Sends a PUT to BUSINESSES_URL/<id>/ncaverification. The body carries only the current
     * business name, and nca_no itself is not sent. The result then decides whether to go on to
     * KFMB verification or redirect.
     */
    private void verifyNCAID(final String nca_no, final String rfmb_no) {
        pDialog.setMessage(getString(R.string.verifying_nca_number___));
        Utils.showDialog(pDialog);

        // Volley's json object request
        JSONObject userDetailsToken = new JSONObject();

        try {
            // The name is read from the view when this call runs, after the save request has
            // already succeeded.
            userDetailsToken.put("name", businessNameInput.getText().toString());
        } catch (Exception e) {

            ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
        }

        /*MAIN VERIFICATION MODULE_ID PAYLOAD*/
        String VERIFY_URL = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId() + "/ncaverification";
        Utils.LogI("URL", VERIFY_URL);
        Utils.LogI("BIZ DATA", userDetailsToken);


        JsonObjectRequest jsObjRequest = new IbuildJsonObjectRequest(Request.Method.PUT, VERIFY_URL, userDetailsToken,
                response -> {
                    //called on response...
                    Utils.hideDialog(pDialog);
                    Utils.LogI(TAG, "VERIFICATION Response: ", response);

                    try {
                        // On success the session is marked NCA-verified, so the next setUpDetails
                        // leaves the NCA tag with its layout text.
                        if (AppConfig.isResponseGoodToProceed_THOROUGH(response, getActivity())) {
                            //TODO: MARK ID AS VERIFIED FOREVER...
                            session.setIsCurrentBusinessLoggedInNCAVerified(true);
                            // A non-empty KFMB number continues the chain. An empty one ends it
                            // with the redirect.
                            if (rfmb_no.length() > 0) {
                                verifyKFMBID(rfmb_no);
                            } else {
                                Intent mScreenToRedirect;
                                mScreenToRedirect = Utils.Intent(getActivity(), SharedMainActivity.class);
                    /*keeps track on which module was initiated*/
                                Utils.putIntentExtra(mScreenToRedirect, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                                Utils.startActivity(this, mScreenToRedirect);
                                getActivity().finish();
                            }

                        } else {
                            AlertDialog.Builder alertDialogBuilder;
                            alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            // A failed check offers two choices. Try again only closes the dialog
                            // and leaves the user on the form. Verify later continues exactly as
                            // success would, but without setting the verified flag.
                            alertDialogBuilder.setTitle(getString(R.string.nca_verification_failed)).setMessage(getString(R.string.sorry__your_nca_verification_has_failed__kindly_check_your_contractor_business_name_and_the_entered_nca_id_)).setCancelable(true).setNegativeButton(getString(R.string.try_again),
                                    (dialog, id) -> {
                                    }).setPositiveButton(R.string.verify_later,
                                    (dialog, id) -> {
                                if (rfmb_no.length() > 0) {
                                    verifyKFMBID(rfmb_no);
                                } else {
                                    Intent mScreenToRedirect;
                                    mScreenToRedirect = Utils.Intent(getActivity(), SharedMainActivity.class);
                            /*keeps track on which module was initiated*/
                                    Utils.putIntentExtra(mScreenToRedirect, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                                    Utils.startActivity(this, mScreenToRedirect);
                                    getActivity().finish();
                                }

                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }

                    } catch (Exception e) {
                        // JSON error
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
                        Utils.toast(getActivity(), e.toString());
                    }

                }, error -> {
            //ON error...
            Utils.hideDialog(pDialog);
            // The error is logged with its message and shown as a toast. There is no redirect, so
            // the form stays open.
            Utils.LogD(TAG, "Error: " + error.getMessage());
            Utils.toast(getActivity(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, UpdateBusinessDetailsFragment.this);
            }

        };

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(jsObjRequest, "re_login_social");
    }

    /**
     * Sends a PUT to BUSINESSES_URL/<id>/rfmbverification with only the business name. Unlike the
     * NCA check, success here changes no session flag before redirecting.
     */
    private void verifyKFMBID(final String rfmb_no) {
        pDialog.setMessage(getString(R.string.verifying_kfmb_reg__number___));
        Utils.showDialog(pDialog);

        // Volley's json object request
        JSONObject userDetailsToken = new JSONObject();
        try {
            userDetailsToken.put("name", businessNameInput.getText().toString());
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
        }

        /*MAIN VERIFICATION MODULE_ID PAYLOAD*/
        String VERIFY_URL = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId() + "/rfmbverification";
        Utils.LogI("URL", VERIFY_URL);
        Utils.LogI("BIZ DATA", userDetailsToken);


        JsonObjectRequest jsObjRequest = new IbuildJsonObjectRequest(Request.Method.PUT, VERIFY_URL, userDetailsToken,
                response -> {
                    //called on response...
                    Utils.hideDialog(pDialog);
                    Utils.LogI(TAG, "VERIFICATION Response: ", response);

                    try {
                        // Both success and Verify later end at the same redirect to
                        // SharedMainActivity.
                        if (AppConfig.isResponseGoodToProceed_THOROUGH(response, getActivity())) {
                            //TODO: MARK ID AS VERIFIED FOREVER...

                            Intent mScreenToRedirect;
                            mScreenToRedirect = Utils.Intent(getActivity(), SharedMainActivity.class);
                    /*keeps track on which module was initiated*/
                            Utils.putIntentExtra(mScreenToRedirect, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                            Utils.startActivity(this, mScreenToRedirect);
                            getActivity().finish();

                        } else {
                            AlertDialog.Builder alertDialogBuilder;
                            alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            // Try again only closes the dialog. The user stays on the form with
                            // the saved values and can press save again to retry.
                            alertDialogBuilder.setTitle(getString(R.string.kfmb_verification_failed)).setMessage(getString(R.string.sorry__your_kfmb_verification_has_failed__kindly_check_your_contractor_business_name_and_the_entered_kfmb_id_)).setCancelable(true).setNegativeButton(getString(R.string.try_again),
                                    (dialog, id) -> {
                                    }).setPositiveButton(R.string.verify_later,
                                    (dialog, id) -> {
                                Intent mScreenToRedirect;
                                mScreenToRedirect = Utils.Intent(getActivity(), SharedMainActivity.class);
                            /*keeps track on which module was initiated*/
                                Utils.putIntentExtra(mScreenToRedirect, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                                Utils.startActivity(this, mScreenToRedirect);
                                getActivity().finish();
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }

                    } catch (Exception e) {
                        // JSON error
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
                        Utils.toast(getActivity(), e.toString());
                    }

                }, error -> {
            //ON error...
            Utils.hideDialog(pDialog);
            Utils.LogD(TAG, "Error: " + error.getMessage());
            // The error is shown and the form stays open. Nothing from the earlier save is undone.
            Utils.toast(getActivity(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, UpdateBusinessDetailsFragment.this);
            }

        };

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(jsObjRequest, "re_login_social");
    }


    /**
     * Remembers which view it watches. After each change it restyles the save button as white on
     * purple, which marks the form as edited, while the two other callbacks do nothing.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // Every listed id gets the same style. A view whose id is not listed leaves the button
            // as it is.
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
                case R.id.ncaverification_edittext:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.rfmb_verification_edittext:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.phone_number:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                case R.id.bio:
                    btnSaveProfileDetails.setTextColor(Color.parseColor("#ffffff"));
                    btnSaveProfileDetails.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                    break;
                default:
                    break;
            }
        }
    }

}
