/*
 * Screen where a contractor business enters an NCA and/or KFMB registration number and has them
 * verified through a chain of PUT requests. The verify button runs the text validators; submitForm
 * then requires at least one number and calls verifyBothIds, which saves both numbers on the
 * logged-in business. Only an accepted save leads to verifyNCAID, which may in turn call
 * verifyKFMBID; each step moves on, shows a failure dialog or opens the main activity. All steps
 * share the static progress dialog and the session, which gives the business id for every URL and
 * stores the saved numbers and the NCA-verified flag. The later button, the end of the chain and
 * onPause all go to the main activity.
 */
package global.ibuild.modules.users_locations.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.TextValidator;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class ContractorVerificationsFragment extends IbuildFragment {

    private static String TAG = "ContractorVerificationsFragment";
    /**
     * Static, so it is shared by every instance; each CreateView replaces it, and all three
     * request steps reuse it, setting their own message before showing it.
     */
    private static ProgressDialog pDialog;
    private View mView;
    private SessionManager session;
    /**
     * Checked in order on each verify click; the first one that fails blocks the submission.
     */
    private List<TextValidator> textValidators = new Vector<>();
    private iBUILDEditText NCANumberEditText, KFMBNumberEditText;
    private Button verifyButton,laterButton;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // A view kept from an earlier CreateView is detached from its old parent before a new one
        // is inflated.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        try {
            mView = inflater.inflate(R.layout.fragment_contractor_verifications, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }

        session = SessionManager.session();
        pDialog = new ProgressDialog(getActivity());
        // This screen shows progress through pDialog, so the list progress bar in the layout is
        // hidden.
        ProgressBar loadPB = (ProgressBar) mView.findViewById(R.id.fragment_list_progressbar);
        loadPB.setVisibility(View.GONE);

        NCANumberEditText = (iBUILDEditText) mView.findViewById(R.id.ncaverification_edittext);
        // The same validator object is kept in textValidators for the click check and also watches
        // the NCA field as the user types.
        TextValidator validator = Utils.makeNcaIdValidator(NCANumberEditText);

        textValidators.add(validator);
        NCANumberEditText.addTextChangedListener(validator);


        KFMBNumberEditText = (iBUILDEditText) mView.findViewById(R.id.rfmb_verification_edittext);


        verifyButton = (Button) mView.findViewById(R.id.verify_now);
        laterButton = (Button) mView.findViewById(R.id.verify_later);

        setUpOnClickListener();

        return mView;
    }

    private void setUpOnClickListener() {
        verifyButton.setOnClickListener(new IbuildClickListener(this, verifyButton) {
            @Override
            public void Click(View v) {

                // On the first failing validator, its message is toasted and the method returns,
                // so submitForm runs only when all of them pass.
                for (TextValidator textValidator : textValidators) {
                    if (!textValidator.validates()) {
                        Utils.toast(getActivity(), textValidator.getValidationFailureMessage());
                        return;
                    }
                }

                submitForm();
            }
        });

        laterButton.setOnClickListener(new IbuildClickListener(this,laterButton) {
            @Override
            public void Click(View v) {
                // Skips verification entirely: nothing is saved, and the user goes straight to the
                // main activity.
                Utils.navigateToMainActivity(session, getActivity());
            }
        });
    }

    private void submitForm() {

        String RFMD_number = KFMBNumberEditText.getText().toString();
        String NCA_registration_number = NCANumberEditText.getText().toString();

        // Only the case where both fields are empty is rejected. For example, KFMB "" with NCA
        // "A1" goes on, and the empty KFMB number is still sent as "".
        if (RFMD_number.length() == 0 && NCA_registration_number.length() == 0) {
            Utils.toast(getActivity(),R.string.kindly_enter_at_least_on_id_to_verify);

        } else {
            verifyBothIds(RFMD_number, NCA_registration_number);

        }

    }



    /***
     * Saves both registration numbers on the logged-in business, then starts NCA verification
     */
    private void verifyBothIds(final String RFMD_number, final String NCA_registration_number) {
        // First step of the chain; its response handler hides this dialog before the next step
        // shows it again.
        pDialog.setMessage(getString(R.string.saving_details___));
        Utils.showDialog(pDialog);

        JSONObject verifyJson = new JSONObject();
        try {
            verifyJson.put("rfmb_reg_no", RFMD_number);
            verifyJson.put("nca_reg_no", NCA_registration_number);
        } catch(Exception e){ ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, RFMD_number, NCA_registration_number, verifyJson);    }

        // The PUT goes to the logged-in business's own resource, so the session must already hold
        // a business id.
        String url =  AppConfig.BUSINESSES_URL()  +"/" + session.getBusinessLoggedInId() ;

        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.PUT, url ,verifyJson, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Utils.hideDialog(pDialog);

                // The response is turned into a string, because isResponseGoodToProceed takes
                // text; it is parsed again into jObj only to read "message".
                String returnResponse = response.toString();
                Utils.LogI(TAG, "REGISTRATION Response: ", response);

                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(returnResponse);
                    // The server message is shown before the result is checked, so it appears for
                    // success and failure alike. If "message" is missing, getString throws and the
                    // catch shows the exception text, skipping the save below.
                    Utils.toast(getActivity(), jObj.getString("message"));

                    if (AppConfig.isResponseGoodToProceed(returnResponse, getActivity())) {
                        // The numbers are stored in the session only after the server accepts
                        // them, and then NCA verification starts, even when the NCA number is
                        // empty.
                        session.setBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER(NCA_registration_number);
                        session.setBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER(RFMD_number);
                        verifyNCAID(NCA_registration_number,RFMD_number);
                    }
                } catch (Exception e) {    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, verifyJson, response, returnResponse, jObj);
                    Utils.toast(getActivity(), e.toString());
                }


            }
        }, error -> {
            // hide the progress dialog
            Utils.hideDialog(pDialog);
            // On a network or HTTP error the chain stops here and the user stays on the form.
            Utils.toastException(getActivity(),error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Each request gets its headers from AppConfig, built from the session for this
                // fragment.
                return AppConfig.getHeadersForJsonUSER(session,ContractorVerificationsFragment.this);
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1f));
        // The request is queued with a retry policy of 0 ms initial timeout, 1 retry and backoff
        // multiplier 1; all three steps use the same queue tag.
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }





    /***
     * Requests NCA verification for the logged-in business
     */
    private void verifyNCAID(final String NCA_registration_number ,final String RFMD_number) {
        pDialog.setMessage(getString(R.string.verifying_nca_number___));
        Utils.showDialog(pDialog);

        // The body is empty; the request carries no number and relies on the path and the business
        // id, and it runs only after verifyBothIds has saved the numbers.
        JSONObject verifyJson = new JSONObject();


        String url =  AppConfig.BUSINESSES_URL()  + "/" + session.getBusinessLoggedInId() + "/ncaverification";

        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, verifyJson, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {


                Utils.hideDialog(pDialog);
                Utils.LogI(TAG, "VERIFICATION Response: ", response);
                try {
                    // The _THOROUGH check takes the parsed JSONObject rather than a string.
                    if (AppConfig.isResponseGoodToProceed_THOROUGH(response, getActivity())) {

                        // The business is marked NCA-verified either way. A KFMB number moves on
                        // to KFMB verification. Without one, the chain ends.
                        if(RFMD_number.length() > 0) {
                            session.setIsCurrentBusinessLoggedInNCAVerified(true);
                            verifyKFMBID(RFMD_number);
                        } else {
                            // The verified flag is set on both branches.
                            session.setIsCurrentBusinessLoggedInNCAVerified(true);
                            Utils.navigateToMainActivity(session, getActivity());
                        }

                    } else {

                        // On a rejected verification, a dialog lets the user retry or continue
                        // without NCA verification.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                        alertDialog.setTitle(getString(R.string.nca_verification_failed))
                                .setMessage(
                                        getString(R.string.sorry__your_nca_verification_has_failed__kindly_check_your_contractor_business_name_and_the_entered_nca_id_))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.try_again),
                                        (dialog, id) -> {
                                            // Try again only closes the dialog, leaving the user
                                            // on the form to edit the numbers and press verify
                                            // again.
                                            return;
                                        })
                                .setPositiveButton(R.string.verify_later,
                                        (dialog, which) -> {
                                            // Verify later continues the chain the same way a
                                            // success would, but without setting the NCA-verified
                                            // flag.
                                            if(RFMD_number.length() > 0)
                                                verifyKFMBID(RFMD_number);
                                            else
                                                Utils.navigateToMainActivity(session, getActivity());
                                        });

                        // create alert dialog
                        final AlertDialog alertDialog1 = alertDialog.create();

                        // show it
                        alertDialog1.show();
                    }

                } catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, NCA_registration_number, RFMD_number, verifyJson, response);
                    Utils.toast(getActivity(), e.toString());
                }


            }
        }, error -> {// hide the progress dialog
            // A transport error hides the dialog, logs the error and toasts the message AppConfig
            // derives from it; no further step runs.
            Utils.hideDialog(pDialog);
            Utils.LogD(TAG, "Error: " + error.getMessage());
            Utils.toast(getActivity(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session,ContractorVerificationsFragment.this);
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1f));
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }




    /***
     * Requests KFMB verification for the logged-in business
     */
    private void verifyKFMBID(final String RFMD_number){

        pDialog.setMessage(getString(R.string.verifying_kfmb_reg__number___));
        Utils.showDialog(pDialog);

        JSONObject verifyJson = new JSONObject();

        // Last step of the chain, reached only when a KFMB number is non-empty; like the NCA step,
        // it sends an empty body to a path under the business id.
        String url =  AppConfig.BUSINESSES_URL()  + "/" + session.getBusinessLoggedInId() + "/rfmbverification";


        Utils.LogI("URL", url);


        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, verifyJson, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Utils.hideDialog(pDialog);
                Utils.LogI( TAG, "VERIFICATION Response: ", response);
                try {
                    if (AppConfig.isResponseGoodToProceed_THOROUGH(response,getActivity())) {
                        // A successful KFMB verification ends the chain at the main activity; no
                        // verified flag is stored in the session for KFMB.
                        Utils.navigateToMainActivity(session, getActivity());
                    } else {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                        alertDialog.setTitle(getString(R.string.kfmb_verification_failed))
                                .setMessage(
                                        getString(R.string.sorry__your_kfmb_verification_has_failed__kindly_check_your_contractor_business_name_and_the_entered_kfmb_id_))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.try_again),
                                        (dialog, id) -> {
                                        })
                                .setPositiveButton(R.string.verify_later,
                                        (dialog, which) -> Utils.navigateToMainActivity(session, getActivity()));

                        // create alert dialog
                        final AlertDialog alertDialog1 = alertDialog.create();

                        // show it
                        alertDialog1.show();
                    }

                } catch (Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, RFMD_number, verifyJson, response);
                    Utils.toast(getActivity(), e.toString());
                }

            }
        }, error -> {// hide the progress dialog
            Utils.hideDialog(pDialog);
            Utils.LogD( TAG, "Error: " + error.getMessage());
            Utils.toast(getActivity(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session,ContractorVerificationsFragment.this);
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1f));
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }


    @Override
    public void onPause() {
        super.onPause();
        // Whenever the fragment pauses, the user is sent to the main activity, so leaving this
        // screen in any way also leaves the verification flow.
        Utils.navigateToMainActivity(session,getActivity());
    }

}
