/*
 * Shows one contractor's expression of interest in a customer's quotation request and lets the
 * customer approve or reject it. open() passes the ids as extras but hands the contractor model
 * over through a static field, which onCreate reads to fill the profile views; a JSON model in the
 * extras replaces it. The confirm and reject buttons both go through initiateConfirmationDialog,
 * whose positive button calls sendExpressionRequest with the matching status key. A successful
 * PATCH leads to successEOI, which reports the outcome and hides both buttons.
 */
package global.ibuild.modules.projects_module.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModelInSitu;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewCustomerInterestActivity extends IbuildAppCompatActivity {
    RatingBar ratingBar;
    RelativeLayout verified_layout;
    iBUILDTextView itemTitle,item_nca_reg,item_nca_category,item_contrator_type,itemRating,item_expereience,item_membership,success_message;
    /**
     * Static, so it is shared by every instance of this screen and outlives it. It is set by
     * open() and may be replaced in onCreate from the modelIncoming extra. The click handlers
     * dereference it without a null check, so they rely on it being set.
     */
    private static ProjectQuotationRequestModelInSitu currentlySelectedItem;
    iBUILDButton view_contractor,confirm_request,reject_request;
    SweetAlertDialog pDialog;
    private SessionManager session;
    LinearLayout layout_for_message_interest;
    iBUILDButton okay;
    ID.Project projectId;
    private ID.QuotationRequest quotationRequestId;

    /**
     * Both ids are stored as long extras through val(), so neither id may be null. The model is
     * not put in the intent; it only reaches the new screen through the static field assigned on
     * the last line.
     */
    public static void open(final Context ctx, ProjectQuotationRequestModelInSitu x, ID.Project project, ID.QuotationRequest quotationRequestId){
        Intent intent = Utils.Intent(ctx,ViewCustomerInterestActivity.class);
        intent.putExtra("projectId",project.val());
        intent.putExtra("quotationRequestId",quotationRequestId.val());
        Utils.startActivity(ctx, intent);
        currentlySelectedItem = x;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added to the window, so this
        // call stays ahead of setContentView.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contractor_request);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        session = SessionManager.session();

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if(extras != null){
            // Bundle.getLong returns 0 for a missing key. An id of 0 or below becomes null, so for
            // example an absent key leaves this.projectId null rather than wrapping 0.
            long projectId = extras.getLong("project");
            this.projectId = projectId > 0 ? ID.Project.wrap(projectId) : null;
            long quotationRequestId = extras.getLong("quotationRequestId");
            this.quotationRequestId = quotationRequestId > 0 ? ID.QuotationRequest.wrap(quotationRequestId) : null;
        }
        // When a JSON model is supplied it replaces the static model and is built with the ids
        // read above. If parsing throws, the error is reported and the model already in the static
        // field is kept.
        String info = extras != null ? extras.getString("modelIncoming") : null;
        if(info != null) {
            try {
                currentlySelectedItem = ProjectQuotationRequestModelInSitu.fromJson(new JSONObject(info),this.projectId,this.quotationRequestId);
            } catch (JSONException ex) {
                ExceptionHandler.handleAndContinue(ex, info);
            }

        }
        // Enable the Up button
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The toolbar's own title is hidden above, and this custom title view shows the
            // heading instead; the subtitle view is hidden.
            iBUILDTextView tv = toolbar.findViewById(R.id.toolbar_custom_title);
            iBUILDTextView tv2 = toolbar.findViewById(R.id.toolbar_custom_subtitle);
            tv.setText(R.string.contractor);
            tv.setMaxLines(2);
            tv.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
            tv2.setVisibility(View.GONE);
        }
        AppConfig.getAppFont(this);
        // One progress dialog is created here and reused by sendExpressionRequest, which sets its
        // title for each request and dismisses it on success and on error.
        pDialog = new SweetAlertDialog(ViewCustomerInterestActivity.this,
                SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorAccent));
        pDialog.setCancelable(true);

        itemTitle = (iBUILDTextView) findViewById(R.id.item_title);
        item_nca_reg = (iBUILDTextView) findViewById(R.id.item_nca_reg);
        item_nca_category = (iBUILDTextView) findViewById(R.id.item_nca_category);
        item_contrator_type = (iBUILDTextView) findViewById(R.id.item_contrator_type);
        view_contractor = findViewById(R.id.view_contractor);

        confirm_request = findViewById(R.id.confirm_request);
        reject_request = findViewById(R.id.reject_request);
        verified_layout = (RelativeLayout) findViewById(R.id.activity_contractor_profile_verifited_layout);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        itemRating = (iBUILDTextView) findViewById(R.id.item_rating);
        item_expereience = (iBUILDTextView) findViewById(R.id.item_expereience);
        item_membership = (iBUILDTextView) findViewById(R.id.item_membership);
        success_message = (iBUILDTextView) findViewById(R.id.success_message);
        layout_for_message_interest = (LinearLayout) findViewById(R.id.layout_for_message_interest);
        okay = (iBUILDButton) findViewById(R.id.okay);



        // Selected contractor's details
        if(currentlySelectedItem !=null){
            itemTitle.setText(currentlySelectedItem.getName());
            item_nca_reg.setText("NCA Reg: 1234/B/2019");
            item_nca_category.setText("NCA Category: 8");
            item_contrator_type.setText("Contractor Type: Building works");

            if(currentlySelectedItem.isNca_verified()){
                verified_layout.setVisibility(View.VISIBLE);
            }else{
                verified_layout.setVisibility(View.GONE);
            }

            // The stars show the average rating (ratings sum over count, none while unrated); the
            // rating text shows the count.
            ratingBar.setRating(currentlySelectedItem.getRatings_count() == 0 ? 0f : (float) (currentlySelectedItem.getBusiness().getRatings_sum() / currentlySelectedItem.getRatings_count()));
            itemRating.setText(String.valueOf(currentlySelectedItem.getRatings_count()));

            item_expereience.setText(getString(R.string.experience_level_with_arg,"2 years"));
            item_membership.setText(getString(R.string.membership,"N/A"));

            // The status is looked up by the quotation request id and may come back null, in which
            // case both action buttons stay visible.
            ExpressionOfInterestStatus eoi_status=currentlySelectedItem.getExpression_of_interest_status( this.quotationRequestId);

            Log.e("here status",""+(this.projectId!=null?currentlySelectedItem.getExpression_of_interest_status(this.projectId):
                    quotationRequestId!=null?eoi_status:""));
            // Only APPROVED and QUOTED hide the buttons, so that no further decision can be sent
            // from this screen. Any other status leaves them as the layout defines them.
            if(eoi_status!=null){
                if(eoi_status.equals(eoi_status.APPROVED)||eoi_status.equals(eoi_status.QUOTED)){
                    confirm_request.setVisibility(View.INVISIBLE);
                    reject_request.setVisibility(View.INVISIBLE);
                }
            }

        }


        view_contractor.setOnClickListener(new IbuildClickListener(this) {
            @Override
            protected void Click(View view) {
                // The business id and the quotation request id are stored in the session and also
                // passed as extras, so the profile screen can read them from either place.
                session.setBusinessBeingViewedId(currentlySelectedItem.getId());
                session.setQuotationRequestbeingViewedID(quotationRequestId);
                Intent inte = Utils.Intent(ViewCustomerInterestActivity.this, ContractorProfileActivity.class);
                Utils.putIntentExtra(inte, ExtrasTag.business_id, currentlySelectedItem.getId().val());
                Utils.putIntentExtra(inte, ExtrasTag.business_name,currentlySelectedItem.getName());
                Utils.startActivity(ViewCustomerInterestActivity.this,inte);

            }
        });

        confirm_request.setOnClickListener(new IbuildClickListener(this) {
            @Override
            protected void Click(View view) {
              // The dialog title passed here also chooses the status to send, because
              // initiateConfirmationDialog compares the title with the confirm_application string.
              initiateConfirmationDialog(getString(R.string.confirm_application),getString(R.string.allow_access_to_plans,currentlySelectedItem.getName()),getString(R.string.deny), getString(R.string.grant));
            }
        });
        reject_request.setOnClickListener(new IbuildClickListener(this) {
            @Override
            protected void Click(View view) {
                // This title differs from confirm_application, so the positive button of this
                // dialog sends REJECTED.
                initiateConfirmationDialog(getString(R.string.reject_application),getString(R.string.are_you_sure_you_want_to_reject_application_with_arg,currentlySelectedItem.getName()),getString(R.string.cancel), getString(R.string.proceed));
            }
        });

        okay.setOnClickListener(new IbuildClickListener(this) {
            @Override
            protected void Click(View view) {
                finish();

            }
        });



    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Any key other than the APPROVED key, compared ignoring case, gets the rejecting title. The
     * body carries three string fields: the quotation request id, the contractor's business id and
     * the new status. quotationRequestId must be non-null, because val() is called on it.
     */
    private void sendExpressionRequest(String new_status){
        if(new_status.equalsIgnoreCase(ExpressionOfInterestStatus.APPROVED.toKey())){
            pDialog.setTitleText( getString(R.string.accepting_application___));
        }else{
            pDialog.setTitleText(getString(R.string.rejecting_application___));
        }

        pDialog.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("project_quotation_request_id", String.valueOf(quotationRequestId.val()));
        params.put("business_id", String.valueOf(currentlySelectedItem.getId().val()));
        params.put("new_status",new_status);


        String url = AppConfig.UPDATE_EXPRESSION_INTEREST_URL();

        // The response body is not read. Success only calls successEOI, with true for an approval
        // and false otherwise. On error the dialog is dismissed and the buttons stay visible, so
        // the user can try again.
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.PATCH, url, new JSONObject(params), (JSONObject response) -> {

            if(new_status.equalsIgnoreCase(ExpressionOfInterestStatus.APPROVED.toKey())){
                successEOI(true);
            }else{
                successEOI(false);
            }

            pDialog.dismiss();
        },(VolleyError error) -> {

            pDialog.dismiss();

        }){

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session,ViewCustomerInterestActivity.this);
            }

        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request goes on the app-wide queue under this tag. Volley uses the tag to cancel
        // requests as a group.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
    }


    /**
     * Builds a new dialog in a local variable that hides the progress-dialog field. An approval
     * gets the success type and the success button text; a rejection gets the normal type and the
     * done text. Both outcomes hide the confirm and reject buttons, so the decision cannot be sent
     * a second time.
     */
    private void successEOI(boolean confirmed){
        SweetAlertDialog pDialog = new SweetAlertDialog(ViewCustomerInterestActivity.this);
       if(confirmed){
           pDialog.setContentText( getString(R.string.granted_access_to_plans,currentlySelectedItem.getName()));
       }else{
           pDialog.setContentText(getString(R.string.reject_access_to_plans,currentlySelectedItem.getName()));
       }

        if(confirmed)
            pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        else
            pDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE);

        if(confirmed)
         pDialog.setConfirmText(getString(R.string.success));
        else
         pDialog.setConfirmText(getString(R.string.done));

        confirm_request.setVisibility(View.INVISIBLE);
        reject_request.setVisibility(View.INVISIBLE);


        pDialog.show();

    }

    /**
     * The negative button only dismisses the dialog. The positive button picks the status by
     * comparing the title with confirm_application, ignoring case: a match sends APPROVED and
     * anything else sends REJECTED. Any new caller therefore has to pass a title that follows this
     * rule.
     */
    private void initiateConfirmationDialog(String title,String message,String negative, String positive){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(negative, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(positive, (dialog, which) -> {
                    if(title.equalsIgnoreCase(getString(R.string.confirm_application))){
                        sendExpressionRequest(ExpressionOfInterestStatus.APPROVED.toKey());
                    }else{
                        sendExpressionRequest(ExpressionOfInterestStatus.REJECTED.toKey());
                    }
                    dialog.dismiss();
                })
                .create().show();
    }



    /**
     * The Up/home item closes the screen and reports the event as handled. Every other item is
     * passed to the superclass.
     */
    @Override
    public boolean OptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.OptionsItemSelected(item);
        }
    }
}
