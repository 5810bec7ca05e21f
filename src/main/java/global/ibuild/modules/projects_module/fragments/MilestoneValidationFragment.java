/*
 * Lets the user rate the other party on a milestone with three smiley ratings and a written
 * review, and then either complete or validate that milestone on the server. The milestone,
 * project, process type and wallet all come from the shared SessionManager, so the session must
 * already hold the milestone being viewed. A "data" or "completion" process goes from a
 * confirmation prompt to a project fetch, a rating submission and a PUT that marks the milestone
 * completed. Any other process goes from a confirmation prompt to a payment summary dialog, a
 * closure PUT, the success panel and a review POST. The rating and review strings are captured on
 * the button click and read later by the network callbacks.
 */
package global.ibuild.modules.projects_module.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.libraries.smilerating.SmileRating;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.adapters.ImagesSingleItemAdapterUploading;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.IbuildImageView;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself as the smiley and rating listener on all three rating widgets, but both
 * callbacks are empty; the ratings are read directly with getRating() when the button is pressed.
 */
public class MilestoneValidationFragment extends IbuildFragment
    implements SmileRating.OnSmileySelectionListener,
        SmileRating.OnRatingSelectedListener {
  private static final String TAG = "MilestoneValidationFragment";

  /**
   * Three rating widgets; their values are sent as the professionalism, speed and quality fields.
   * For the completion process, their labels read responsiveness, courtesy and reliability
   * instead.
   */
  private SmileRating mSmileRatingFragmentProfessionalism,
      mSmileRatingFragmentSpeed,
      mSmileRatingFragmentQuality;

  private iBUILDEditText notesET;
  /**
   * Static, so one list is shared by every instance of this fragment and outlives each of them.
   * The upload adapter is built over it in CreateView.
   */
  private static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
  private RecyclerView mRecyclerMediaItems;
  private LinearLayoutManager mLayoutManagerMediaItems;
  /**
   * Replaced by showPDialog on each request, so the response handlers hide whichever dialog was
   * shown last.
   */
  private ProgressDialog pDialog;
  private iBUILDTextView addPhotoTextView;
  private ImageView addPhotoImageButton;
  private SessionManager session;

  /**
   * Success panel widgets; onSuccess fills them in after a milestone is validated.
   */
  private ConstraintLayout successLayout;
  private iBUILDTextView success_message, prompt_text, goHome;
  private IbuildImageView icon;
  private iBUILDTextView successPrompt;
  private iBUILDButton successButton;
  /**
   * Filled from the widgets and the notes field when the validate button is clicked, and read
   * later by processProjectDetails, validateMilestone and submitRatingBUSINESS. Those requests
   * start only after that click, so the values are always set by then.
   */
  private String professionalismRatingString,
      qualityRatingString,
      speedRatingString,
      reviewString;

  /**
   * Binds every view, applies the app font, and switches labels when the session's milestone
   * process is "data" or "completion". Both photo controls end hidden whichever process is active.
   */
  @Override
  public View CreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_ratingreviews, container, false);
    // All milestone and project identifiers used later come from this session object, not from
    // fragment arguments.
    session = SessionManager.session();
    pDialog = new ProgressDialog(getActivity());

    addPhotoTextView = ((iBUILDTextView) rootView.findViewById(R.id.addphototext));
    addPhotoTextView.setVisibility(View.GONE);
    addPhotoImageButton = ((ImageView) rootView.findViewById(R.id.addphototextimage));
    addPhotoImageButton.setVisibility(View.VISIBLE);

    iBUILDTextView note_title = ((iBUILDTextView) rootView.findViewById(R.id.note_title));
    iBUILDTextView amount_title = ((iBUILDTextView) rootView.findViewById(R.id.amount_title));
    iBUILDTextView ratings_title = ((iBUILDTextView) rootView.findViewById(R.id.ratings_title));

    iBUILDTextView rating_quality = ((iBUILDTextView) rootView.findViewById(R.id.rating_quality));
    iBUILDTextView rating_speed = ((iBUILDTextView) rootView.findViewById(R.id.rating_speed));
    iBUILDTextView rating_professionalism =
        ((iBUILDTextView) rootView.findViewById(R.id.rating_professionalism));

    notesET = ((iBUILDEditText) rootView.findViewById(R.id.quotationedittext));
    // Both branches cap the review at 256 characters, so the limit is the same for contractors and
    // other users.
    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
      notesET.setMaxLength(256);
    } else {
      notesET.setMaxLength(256);
    }

    iBUILDTextView amount_text = ((iBUILDTextView) rootView.findViewById(R.id.amount_text));

    iBUILDButton valdiate_milestone;
    mRecyclerMediaItems = ((RecyclerView) rootView.findViewById(R.id.my_recycler_view_mealtypes));

    valdiate_milestone = ((iBUILDButton) rootView.findViewById(R.id.send_requests));

    mSmileRatingFragmentProfessionalism =
        ((SmileRating) rootView.findViewById(R.id.ratingView_onfragment_professionalism));
    mSmileRatingFragmentSpeed = ((SmileRating) rootView.findViewById(R.id.ratingView_onfragment_speed));
    mSmileRatingFragmentQuality = ((SmileRating) rootView.findViewById(R.id.ratingView_onfragment_quality));

    mSmileRatingFragmentSpeed.setOnSmileySelectionListener(this);
    mSmileRatingFragmentSpeed.setOnRatingSelectedListener(this);

    mSmileRatingFragmentQuality.setOnSmileySelectionListener(this);
    mSmileRatingFragmentQuality.setOnRatingSelectedListener(this);

    mSmileRatingFragmentProfessionalism.setOnSmileySelectionListener(this);
    mSmileRatingFragmentProfessionalism.setOnRatingSelectedListener(this);

    Typeface mFont = AppConfig.getAppFont(getActivity());
    mSmileRatingFragmentSpeed.setTypeface(mFont);
    mSmileRatingFragmentProfessionalism.setTypeface(mFont);
    mSmileRatingFragmentQuality.setTypeface(mFont);

    addPhotoTextView.setTypeface(mFont);
    note_title.setTypeface(mFont);
    amount_title.setTypeface(mFont);
    ratings_title.setTypeface(mFont);
    rating_quality.setTypeface(mFont);
    rating_speed.setTypeface(mFont);
    rating_professionalism.setTypeface(mFont);
    valdiate_milestone.setTypeface(mFont);
    amount_text.setTypeface(mFont);
    notesET.setTypeface(mFont);

    //success stuff
    successLayout = rootView.findViewById(R.id.success_layout);
    success_message = rootView.findViewById(R.id.success_message);
    prompt_text = rootView.findViewById(R.id.prompt_text);
    goHome = rootView.findViewById(R.id.go_home);
    icon = rootView.findViewById(com.hbb20.R.id.icon);
    successPrompt = rootView.findViewById(R.id.success_prompt);
    successButton = rootView.findViewById(R.id.success_button);


    // Shows the session milestone total, which is also the base amount for the payment dialog on
    // the validation path.
    amount_text.setText(
        CurrencyQuantity.prettyString(session.getMilestoneBeingViewed_TOTAL()));

    // The adapter is built over the static mediaItemsList with the activity passed as both context
    // arguments.
    ImagesSingleItemAdapterUploading ImagesSingleItemAdapter_ =
        new ImagesSingleItemAdapterUploading(getActivity(), mediaItemsList, getActivity());
    mRecyclerMediaItems.setHasFixedSize(true);
    mRecyclerMediaItems.setLayoutManager(mLayoutManagerMediaItems);
    mRecyclerMediaItems.setAdapter(ImagesSingleItemAdapter_);

    // Clears the picked-media preferences left from an earlier screen before the list is hidden,
    // so no old selection is shown.
    clearSharedPreferencesForMedias();
    mRecyclerMediaItems.setVisibility(View.GONE);

    // Both photo controls open the Gallery picker with mode 2 and a limit of 5 images, using
    // request code 7686, which onActivityResult switches on.
    addPhotoTextView.setOnClickListener(
        new IbuildClickListener(this, addPhotoTextView) {
          @Override
          public void Click(View v) {

            Intent intent = Utils.Intent(getActivity(), Gallery.class);
            Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");
            Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
            Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);
            Utils.startActivityForResult(MilestoneValidationFragment.this, intent, 7686);
          }
        });
    addPhotoImageButton.setOnClickListener(
        new IbuildClickListener(this, addPhotoImageButton) {
          @Override
          public void Click(View v) {

            Intent intent = Utils.Intent(getActivity(), Gallery.class);
            Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");
            Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
            Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);
            Utils.startActivityForResult(MilestoneValidationFragment.this, intent, 7686);
          }
        });

    valdiate_milestone.setOnClickListener(
        new IbuildClickListener(this, valdiate_milestone) {
          @Override
          public void Click(View v) {

            // Ratings are turned into strings by concatenation because the request bodies and
            // AppConfig.submitRating take them as strings.
            professionalismRatingString =
                "" + mSmileRatingFragmentProfessionalism.getRating();
            qualityRatingString = "" + mSmileRatingFragmentQuality.getRating();
            speedRatingString = "" + mSmileRatingFragmentSpeed.getRating();

            reviewString = notesET.getText().toString();


            // An empty review stops the flow with a toast. Ratings are not checked, so whatever
            // getRating() returns is sent.
            if (reviewString.equals("")) {

              Utils.toast(getActivity(), R.string.kindly_write_a_review);

            } else {
              // The same "data"/"completion" test picks the dialog wording here, the action in
              // initiateConfirmationDialog, and the labels below. Changing the process values
              // means changing every copy of the test.
              if (session.getMilestoneCurrentProcess().equals("data")
                  || session.getMilestoneCurrentProcess().equals("completion")) {

                initiateConfirmationDialog(
                    getString(R.string.complete_milestone),
                    getString(R.string.miletone_completion_confirmation_text));
              } else {

                initiateConfirmationDialog(
                    getString(R.string.validate_milestone),
                    getString(R.string.milestone_validation_confirmation_text));
              }
            }
          }
        });

    // Relabels the screen for rating the customer: the amount becomes the total to be paid and the
    // button reads complete milestone.
    if (session.getMilestoneCurrentProcess().equals("data")
        || session.getMilestoneCurrentProcess().equals("completion")) {

      addPhotoTextView.setVisibility(View.GONE);
      addPhotoImageButton.setVisibility(View.GONE);

      ratings_title.setText(R.string.rate_the_customer);
      amount_title.setText(R.string.total_amount_to_be_paid);
      valdiate_milestone.setText(R.string.complete_milestone);

      rating_professionalism.setText(R.string.responsiveness);
      rating_speed.setText(R.string.courtesy);
      rating_quality.setText(R.string.reliability);
    }

    // Runs after the branch above, so the photo controls are hidden for every process, not only
    // for completion.
    addPhotoImageButton.setVisibility(View.GONE);
    addPhotoTextView.setVisibility(View.GONE);

    return rootView;
  }

  /**
   * Shows a cancel/proceed prompt whose proceed action repeats the process test to choose between
   * completion and payment validation. Cancel does nothing beyond the dialog closing.
   */
  private void initiateConfirmationDialog(final String title, String message) {

    final Context mContext;
    // Builds the dialog on SharedMainActivity's static context only while that activity is
    // reported visible. Otherwise it returns without showing anything, so the click has no visible
    // effect.
    if (AppController.issharedActivityVisible()) {
      mContext = SharedMainActivity.mContext;
    } else {
      mContext = null;
    }
    if (mContext == null) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    builder.setTitle(title)
        .setMessage(message)
        .setCancelable(true)
        .setNegativeButton(
            R.string.cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

              }
            })
        .setPositiveButton(
            R.string.proceed,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

                if (session.getMilestoneCurrentProcess().equals("data")
                    || session.getMilestoneCurrentProcess().equals("completion")) {

                  // The completion path loads the project first, because the customer's user_id
                  // for the rating comes from that response.
                  getProjectData(AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID());
                } else {
                  // The validation path charges the milestone total as a payment for a completed
                  // milestone, and shows the charges before anything is sent.
                  displayDialogueForPaymentConfirmationFinal(session.getMilestoneBeingViewed_TOTAL(),
                      TransactionType.PAYMENT_FOR_COMPLETED_MILESTONE);
                }

              }
            });

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * GETs the project at the given URL and, on a response, runs processProjectDetails and then
   * completeMilestone in that order. On a network error it hides the progress dialog and shows the
   * error, and the milestone is not completed.
   */
  private void getProjectData(String url) {
    showPDialog("Completing Milestone..");
    Utils.LogI(TAG, "LOADING EVENT DATA: ", url);

    IbuildJsonObjectRequest jsonArrayRequest =
        new IbuildJsonObjectRequest(
            Request.Method.GET,
            url,
            Boolean.FALSE,
            null,
            Boolean.FALSE,
            null,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "Response: ", response);
                // Submits the customer rating before the completion PUT. completeMilestone still
                // runs when processProjectDetails skips the rating because of an error code or a
                // project mismatch.
                processProjectDetails(response);
                completeMilestone();
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                pDialog.hide();
                Utils.toastException(getActivity(), error);
              }
            }) {
          @Override
          public Map<String, String> getHeaders() {
            return AppConfig.getHeadersForJsonUSER(session, MilestoneValidationFragment.this);
          }
        };

    // Allows one retry with the default backoff multiplier; each request in this class sets the
    // same policy.
    jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    AppController.getInstance().addToRequestQueue(jsonArrayRequest);
  }

  /**
   * Reads the project from the response "data" object and, if it is the project in the session,
   * sends the milestone rating to the project's user_id through AppConfig.submitRating. An error
   * code of 1 skips it entirely.
   */
  private void processProjectDetails(JSONObject rawdata) {
    try {

      int errorCode = Utils.getErrorCode(rawdata);

      if (errorCode == 1) {

        Utils.doNothing();

      } else {

        JSONObject dataRecieved = null;
        try {
          dataRecieved = rawdata.getJSONObject("data");

          // Guards against a response for another project, for example when the session moved on
          // while the request was pending; a mismatch skips the rating silently.
          if ((session.getProjectBeingViewedID().is(Utils.getProjectID(dataRecieved, "project_id")))) {
            // The model is built and given the uid, but only the raw user_id is passed on to the
            // rating call.
            Projects_Model model = Projects_Model.fromJson(dataRecieved, session);
            model.setUid(Utils.getUserID(dataRecieved, "user_id"));
            AppConfig.submitRating(
                "milestone",
                session.getMilestoneBeingViewed_ID(),
                Utils.getUserID(dataRecieved, "user_id"),
                null,
                reviewString,
                qualityRatingString,
                professionalismRatingString,
                speedRatingString,
                getActivity());

          }
        } catch (Exception e) {

          // Parsing errors are reported with the raw data and error code, and the method returns
          // normally, so the caller goes on to completeMilestone.
          ExceptionHandler.handleAndContinue(
              e, AppController.getAppContext(), this, rawdata, errorCode, dataRecieved);
        }
      }

    } catch (Exception e) {
      ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
    }
  }

  /**
   * Shows the final payment check: the base amount, the transaction charge and the total with
   * charge. Only Proceed goes on to validateMilestone.
   */
  private void displayDialogueForPaymentConfirmationFinal(
      CurrencyQuantity amountToPay, TransactionType transType) {

    BigDecimal amountissueCommision = amountToPay.getQuantity();
    // The total comes from AppConfig for the transaction type and the MC_LIABILITIES setting. The
    // charge is derived by subtraction: a base of 100 with a total of 102 shows a charge of 2.
    CurrencyQuantity amountToPayIncludingCommision =
        AppConfig.getAmountPlusApplicableTransactionCharge(
            transType, amountToPay, Utils.MC_LIABILITIES);

    CurrencyQuantity transactionCharges =
        Utils.subtract(amountToPayIncludingCommision, amountissueCommision);

    // Built on SharedMainActivity's static context, like the confirmation dialog, and without a
    // title bar, since the layout supplies its own title view.
    final Dialog dialog = new Dialog(SharedMainActivity.mContext);
    dialog.getWindow();
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.custom_dialog_transaction_final_check);
    iBUILDTextView dialog_title = dialog.findViewById(R.id.dialog_title);
    iBUILDTextView amount_to_pay_text = dialog.findViewById(R.id.amount_to_pay_text);
    iBUILDTextView transaction_charge_text = dialog.findViewById(R.id.transaction_charge_text);

    iBUILDTextView total_amount_text = dialog.findViewById(R.id.total_amount_text);

    dialog_title.setText("Confirmation");
    amount_to_pay_text.setText(
        getString(
            R.string.amount_to_pay_with_currency_arg, CurrencyQuantity.prettyString(amountToPay)));
    // Rendered through Html.fromHtml because the formatted charge string may carry markup from
    // getCommisionsWithCurrencyAdded.
    transaction_charge_text.setText(
        Html.fromHtml(
            getString(
                R.string.transaction_charge_with_currency_arg,
                AppConfig.getCommisionsWithCurrencyAdded(transactionCharges))));
    total_amount_text.setText(
        getString(
            R.string.total_amount_with_currency_arg,
            CurrencyQuantity.prettyString(amountToPayIncludingCommision)));

    final iBUILDButton submitDialog = ((iBUILDButton) dialog.findViewById(R.id.submit_dialog));
    final iBUILDButton cancelDialog = ((iBUILDButton) dialog.findViewById(R.id.cancel_dialog));
    submitDialog.setText(R.string.proceed);
    cancelDialog.setText(R.string.cancel);

    submitDialog.setOnClickListener(
        new IbuildClickListener(this, submitDialog) {
          @Override
          public void Click(View v) {
            dialog.dismiss();

            // The dialog is dismissed before the request starts, so a second tap on Proceed cannot
            // send a second closure.
            validateMilestone();
          }
        });
    cancelDialog.setOnClickListener(
        new IbuildClickListener(this, cancelDialog) {
          @Override
          public void Click(View v) {
            dialog.dismiss();
          }
        });
    Typeface mFont = AppConfig.getAppFont(SharedMainActivity.mContext);
    cancelDialog.setTypeface(mFont);
    submitDialog.setTypeface(mFont);
    amount_to_pay_text.setTypeface(mFont);
    transaction_charge_text.setTypeface(mFont);
    total_amount_text.setTypeface(mFont);
    dialog_title.setTypeface(mFont);

    dialog.show();
  }
  /**
   * Handles the gallery result (request code 7686). Every branch is a no-op, so the selection is
   * not read here.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    switch (requestCode) {
      case 7686:
        if (resultCode == Activity.RESULT_OK) {
          if (intent == null) {
            Utils.doNothing();
          }
        } else {
          Utils.doNothing();
        }
        break;
    }
  }

  /**
   * Empties the "SelectedCategoriesNames" preferences. apply() writes to disk asynchronously, but
   * later reads in the same process already see the cleared values.
   */
  private void clearSharedPreferencesForMedias() {

    SharedPreferences mPreferences =
        getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
    SharedPreferences.Editor mEditor = mPreferences.edit();
    mEditor.clear();
    mEditor.apply();
  }

  @Override
  public void onSmileySelected(int smiley, boolean reselected) {
  }

  @Override
  public void onRatingSelected(int level, boolean reselected) {
  }

  /**
   * When the user is not returning from picking images, clears the media preferences and hides the
   * list again, so a resumed screen starts with no selection.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (session.IsUserFromPickingImages()) {
      Utils.doNothing();
    } else {
      clearSharedPreferencesForMedias();
      mRecyclerMediaItems.setVisibility(View.GONE);

      if (session.getMilestoneCurrentProcess().equals("data")
          || session.getMilestoneCurrentProcess().equals("completion")) {

        addPhotoTextView.setVisibility(View.GONE);
        addPhotoImageButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Dismisses any previous progress dialog and shows a new cancelable one with the message, so
   * only one is on screen. The new dialog is never showing yet, so the isShowing check always
   * passes.
   */
  private void showPDialog(String message) {
    if (pDialog != null) pDialog.dismiss();
    pDialog = new ProgressDialog(getActivity());
    pDialog.setCancelable(true);
    pDialog.setMessage(message);

    // Check if the progress dialog is already showing
    if (!pDialog.isShowing())
      pDialog.show();
  }

  /**
   * PUTs status "completed" to the session milestone. On success it shows a toast and finishes the
   * host activity; otherwise it shows the server's "message".
   */
  private void completeMilestone() {
    showPDialog("Completing Milestone..");
    Map<String, String> params = new HashMap<>();


    params.put("status", "completed");
    String urll = AppConfig.MILESTONES_URL() + "/" + session.getMilestoneBeingViewed_ID();

    final JsonObjectRequest strReq =
        new IbuildJsonObjectRequest(
            Request.Method.PUT,
            urll,
            new JSONObject(params),
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {

                JSONObject dataRecieved = null;

                // The response is turned back into a fresh JSONObject through its string form
                // before it is checked.
                String resp = response.toString();
                pDialog.hide();

                try {
                  dataRecieved = new JSONObject(resp);

                  String message;
                  Context mContext = getActivity();
                  boolean isSuccessful =
                      AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                          dataRecieved, AppController.getAppContext());

                  // The success check uses the application context, so any message it produces
                  // does not depend on this fragment still being attached.
                  if (isSuccessful) {

                    Utils.toast(mContext, R.string.milestone_completed);

                    // getActivity() is null once the fragment is detached; the check keeps a late
                    // response from casting null before finish().
                    if (mContext != null) {

                      ((Activity) mContext).finish();
                    }

                  } else {
                    // getString throws if "message" is missing; the catch below then reports the
                    // error and no toast is shown.
                    message = dataRecieved.getString("message");

                    Utils.toast(mContext, message);
                  }
                } catch (Exception e) {
                  ExceptionHandler.handleAndContinue(
                      e, AppController.getAppContext(), this, urll, response, dataRecieved);
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                Utils.toastException(getActivity(), error);
              }
            }) {
          @Override
          public Map<String, String> getHeaders() {
            return AppConfig.getHeadersForJsonUSER(session, MilestoneValidationFragment.this);
          }
        };
    strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
  }

  /**
   * PUTs status "validated" to the milestone closure endpoint, paying from the wallet chosen for
   * this context. On success it shows the success panel and then posts the business review; on
   * failure it toasts the server message.
   */
  private void validateMilestone() {
    showPDialog("Validating Milestone..");
    // The sender wallet is a query parameter rather than a body field; the body carries only the
    // status.
    String url = AppConfig.MILESTONES_URL() + "/" + session.getMilestoneBeingViewed_ID() + "/closure?sender_wallet_id="
            + Utils.selectedWalletForContext(session, myActivity());
    Map<String, String> params = new HashMap<>();

    params.put("status", "validated");

    final JsonObjectRequest strReq =
        new IbuildJsonObjectRequest(
            Request.Method.PUT,
            url,
            new JSONObject(params),
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {

                pDialog.hide();


                try {

                  if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                      response, AppController.getAppContext())) {

                      // The success text is filled with the milestone name, the formatted total
                      // and the business name from the session.
                      onSuccess(getString(R.string.milestone_approved_successfuly, session.getMilestoneBeingViewed_NAME(), CurrencyQuantity.prettyString(session.getMilestoneBeingViewed_TOTAL()),
                              session.getMilestoneBeingViewed_BUSSINESS_NAME()));

                    // The review goes to the milestone's business, unlike the completion path,
                    // which rates the project's user through AppConfig.submitRating.
                    submitRatingBUSINESS(
                        "milestone",
                        session.getMilestoneBeingViewed_ID(),
                        session.getMilestoneBeingViewed_Business_ID(),
                        reviewString,
                        qualityRatingString,
                        professionalismRatingString,
                        speedRatingString,
                        getActivity());

                  } else {
                    Utils.toast(getActivity(), response.getString("message"));
                  }
                } catch (Exception e) {
                  ExceptionHandler.handleAndContinue(
                      e, AppController.getAppContext(), this, url, response, response);
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                Utils.toastException(getActivity(), error);
              }
            }) {
          @Override
          public Map<String, String> getHeaders() {
            return AppConfig.getHeadersForJsonUSER(session, MilestoneValidationFragment.this);
          }
        };
    strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
  }

  /**
   * Builds the review body and POSTs it to the reviews endpoint. On any successful response the
   * host activity finishes, closing the success panel shown just before. On error it toasts the
   * Volley error message.
   */
  private void submitRatingBUSINESS(
      String type,
      ID typeId,
      ID.Business idOfReceiver,
      String review,
      String quality,
      String professionalism,
      String speed,
      final Context mContext) {

    JSONObject dataRecieved = new JSONObject();

    try {

      // If a put fails, the error is reported and the request is still sent with whatever fields
      // were added before the failure.
      dataRecieved.put("business_id", idOfReceiver);
      dataRecieved.put("type", type);
      // The milestone id is sent as its raw val(), while business_id is put as the ID.Business
      // object itself.
      dataRecieved.put("type_id", typeId.val());
      dataRecieved.put("professionalism", professionalism);
      dataRecieved.put("speed", speed);
      dataRecieved.put("quality", quality);
      dataRecieved.put("review", review);

    } catch (Exception e) {
      ExceptionHandler.handleAndContinue(
          e,
          AppController.getAppContext(),
          this,
          type,
          typeId,
          idOfReceiver,
          review,
          quality,
          professionalism,
          speed,
          mContext,
          dataRecieved);
    }
    String url = AppConfig.REVIEWS_URL();


    final JsonObjectRequest strReq =
        new IbuildJsonObjectRequest(
            Request.Method.POST,
            url,
            dataRecieved,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {

                // Finishes on any reply without checking its content, so a review rejected by the
                // server still closes the screen.
                getActivity().finish();
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                Utils.toast(mContext, AppConfig.getVolleyErrorMessageToDisplay(error));
              }
            }) {

          @Override
          public Map<String, String> getHeaders() {
            return AppConfig.getHeadersForJsonUSER(session, MilestoneValidationFragment.this);
          }
        };
    strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
  }

  /**
   * Turns the screen into the validation success panel. Chat opens a conversation with the
   * milestone's business, and the other button opens the dashboard on the milestones section;
   * either one finishes this activity after starting the next.
   */
  private void onSuccess(String msg) {

    successLayout.setVisibility(View.VISIBLE);
    success_message.setText(getString(R.string.milestone_validated));
    prompt_text.setText(msg);
    icon.setImageResource(R.drawable.icon_milestone_approved);
    successPrompt.setText(getString(R.string.message_customer_coordinate_on_site));
    successButton.setText(getString(R.string.chat_with_contractor));
    goHome.setText(getString(R.string.view_milestone));
    successButton.setOnClickListener(new IbuildClickListener(this) {
      @Override
      protected void Click(View view) {

        //chat with contractor
        Intent intent = Utils.Intent(getActivity(), ChatActivity.class);
        // The business id goes in as the chat user_id, and the business name is shown as the other
        // person in the chat.
        Utils.putIntentExtra(intent, ExtrasTag.user_id, session.getMilestoneBeingViewed_Business_ID());
        Utils.putIntentExtra(intent, ExtrasTag.username, session.getMilestoneBeingViewed_BUSSINESS_NAME());//name of the other person in the chat
        Utils.startActivity(MilestoneValidationFragment.this, intent);
        myActivity().finish();

      }
    });
    //view milestone
    goHome.setOnClickListener(new IbuildClickListener(this) {
      @Override
      protected void Click(View view) {

        Intent intent = Utils.Intent(getActivity(), DashboardActivity.class);
        // The direction extra is the openMilestones view id, which the dashboard reads to choose
        // the section to open.
        Utils.putIntentExtra(intent, ExtrasTag.direction, R.id.openMilestones);

        Utils.startActivity(MilestoneValidationFragment.this, intent);
        // Finishing after the start removes this screen from the back stack, so Back does not
        // return to a milestone that is already validated.
        myActivity().finish();

      }
    });


  }


}
