/*
 * Lets the user register an existing loan ID with a funder business. CreateView inflates the form
 * and picks the funder from the session's funder businesses. If that funder has a portal
 * configuration, its input type and regex patterns are applied to the ID field, and submit and
 * cancel are wired. Submit checks the ID against the whole-ID pattern when there is one and then
 * calls stubLoan. stubLoan POSTs the ID and business id in the URL path, and on success opens the
 * dashboard and closes the current activity. When no qualifying funder exists, only a toast is
 * shown and neither button gets a listener.
 */
package global.ibuild.modules.payments_module.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.TextValidator;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.FunderPortalConfiguration;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class ExistingLoanFragment extends IbuildFragment {
    /**
     * Kept across CreateView calls so an earlier view can be detached from its old parent before a
     * new one is inflated.
     */
    private View mView;
    private SessionManager session;
    private TextInput loanID;
    private iBUILDTextView submit;
    /**
     * Collects the loan ID validator; each CreateView that finds a whole-ID pattern appends
     * another one.
     */
    private List<TextValidator> textValidators = new Vector<>();


    @Override
    protected View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = SessionManager.session();

        // A view left from an earlier CreateView may still be attached to a parent, so it is
        // removed from that parent before a new view replaces mView.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();

            if (parent != null)
                parent.removeView(mView);
        }

        // An InflateException is ignored, so mView keeps whatever it held before.
        try {
            mView = inflater.inflate(R.layout.funder_loan_stub, container, false);

        } catch (InflateException e) {
            Utils.ignoreException(e);
        }

        loanID = mView.findViewById(R.id.funderLoanID);
        // Plain text is the default; a funder portal configuration replaces it further down.
        loanID.setInputType(InputType.TYPE_CLASS_TEXT);
        submit = mView.findViewById(R.id.funderLoanSubmit);
        iBUILDTextView cancel = mView.findViewById(R.id.funderLoanCancel);

        // If the layout lacks any of the three views, the form is returned with no listeners
        // attached.
        if ((loanID == null) || (submit == null) || (cancel == null)) {
            return mView;
        }

        // Any data entered into the ID field enables submit; the callback has no value to give
        // back, so it returns null.
        loanID.setOnData((s) -> {
            submit.setEnabled(true);
            return null;
        });

        // Stays null when no funder business has a monopoly-funder country, which leads to the
        // toast in the else branch.
        Businesses_Model funder = null;

        // Use the last funder business whose country is a monopoly funder
        for (Businesses_Model businessesModel : session.getFunderBusinessees()) {
            if (ClientCountry.get(businessesModel.getCountry_id()).isMonopolyFunder()) {
                funder = businessesModel;
            }
        }

        if (funder != null) {

            FunderPortalConfiguration portalConfiguration = funder.getFunder_portal_configuration();
            Pattern loanIdPattern = null;

            if (portalConfiguration != null) {
                loanID.setInputType(portalConfiguration.getExternal_id_validation_input_type());
                // A null transformation method makes the field show characters as typed, so a
                // password-like input type from the configuration does not mask the ID.
                loanID.setTransformationMethod(null);
                Pattern loanIdPatternLeft = portalConfiguration.getExternal_id_validation_regex_left_js();
                loanIdPattern = portalConfiguration.getExternal_id_validation_regex_js();

                // The validator needs the whole-ID pattern; a left pattern on its own is not used.
                if (loanIdPattern != null) {
                    TextValidator loanIDValidator = funderLoanIdValidator(loanID, loanIdPatternLeft, loanIdPattern);
                    textValidators.add(loanIDValidator);
                    loanID.setValidator(loanIDValidator);
                }
            }

            // Copied into effectively final locals so the anonymous click listener can capture
            // them.
            Pattern finalLoanIdPattern = loanIdPattern;
            Businesses_Model finalFunder = funder;
            submit.setOnClickListener(new IbuildClickListener(this) {
                @Override
                public void Click(View view) {
                    if (loanID.getInputView().getText() != null) {
                        String loan = loanID.getText();

                        // matches() must cover the whole text. For example, with a pattern of six
                        // digits, "12345" shows the invalid-ID toast and "123456" goes to
                        // stubLoan; with no pattern, any text is sent.
                        if (finalLoanIdPattern != null) {
                            if (finalLoanIdPattern.matcher(loan).matches()) {
                                stubLoan(loan, finalFunder.getId());
                            } else {
                                Utils.toast(getActivity(), R.string.invalid_funder_loan_id);
                            }
                        } else {
                            stubLoan(loan, finalFunder.getId());
                        }
                    }
                }
            });

            cancel.setOnClickListener(new IbuildClickListener(this) {
                @Override
                public void Click(View view) {
                    Activity activity = getActivity();

                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            });
        } else {
            Utils.toast(getActivity(), R.string.cannot_find_funding_business);
        }

        return mView;
    }

    /**
     * Wraps the input's inner view with the left and whole patterns and the invalid-ID message,
     * and upper-cases text through globalTransform.
     */
    private static TextValidator funderLoanIdValidator(final TextInput textInput, final Pattern left, final Pattern whole) {
        return new TextValidator(textInput.getInputView(), left, whole, R.string.invalid_funder_loan_id, true) {
            @Override
            public String globalTransform(String in) {
                return in.toUpperCase();
            }
        };
    }

    private void stubLoan(final String loan, final ID.Business businessId) {
        // The loan text goes into the path exactly as entered, followed by the business id, e.g.
        // ".../stubloan/AB12/" plus the id's string form.
        final String URL = AppConfig.FUNDER_URL() + "/stubloan/" + loan + "/" + businessId;

        IbuildJsonObjectRequest object_request = new IbuildJsonObjectRequest(Request.Method.POST,
                URL,
                false,
                null,
                false,
                null,
                response -> {
                    // The thanks toast appears for any valid JSON before the error code is read,
                    // so an error response shows a second toast with the server message.
                    if (Utils.isValidJSON(response)) {
                        Utils.toast(getActivity(), R.string.thanks_for_submitting_funding_id);

                        try {
                            int error_code = Utils.getErrorCode(response);

                            // A positive error code means failure; zero or a negative code counts
                            // as success.
                            if (error_code > 0) {
                                String message = Utils.getMessage(response);
                                Utils.toast(getActivity(), message);
                            } else {
                                Utils.toast(getActivity(), R.string.funding_stubbed_ok);

                                Activity activity = getActivity();

                                if (activity != null) {
                                    // The dashboard is started and then the hosting activity is
                                    // finished, so back navigation does not return to this form.
                                    Utils.startActivity(this, Utils.Intent(activity, DashboardActivity.class));
                                    activity.finish();
                                }
                            }
                        } catch (Exception e) {
                            // A failure while reading the response is logged with the URL and
                            // response, and the user sees the connection toast.
                            ExceptionHandler.handleAndContinue(e, this, URL, response);
                            Utils.toast(getActivity(), R.string.check_internet_connection);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors are only logged; no toast is shown to the user.
                        ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, URL);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ExistingLoanFragment.this);
            }
        };

        // Zero initial timeout, one retry, and a backoff multiplier of 1.0.
        object_request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // The tag is the key used to cancel requests in the shared queue.
        AppController.getInstance().addToRequestQueue(object_request, "re_login_social");
    }
}
