/*
 * Binds job postings into a RecyclerView as one delegate of a delegating adapter. isForViewType
 * claims Jobs_Model items, onCreateViewHolder inflates a job row, and bindData fills it with
 * colour-highlighted HTML labels and sets visibility and button labels by the logged-in user type.
 * jobClick then wires the row and its buttons. Each handler first writes the job's id and title
 * into the shared SessionManager, then opens a screen through SharedMainActivity, the contractor
 * profile or group check-in. When the hosting Context is an ItemPicker, a row tap returns the job
 * to the picker and the action buttons are hidden. A contractor's recall goes through a
 * confirmation dialog and then a Volley DELETE request, with a progress dialog owned by the row's
 * holder.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.JobApplicationType;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.modules.jobs_module.activities.GroupCheckInActivity;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.A_Contractors_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.chats.ItemPicker;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JobsListAdapter implements AdapterDelegate<List<DisplayableItem>> {
    /**
     * Used as the log tag for the response and error logs of the two network requests.
     */
    private static String TAG = "JobsListAdapter";
    /**
     * Context the adapter was built with. It resolves strings, builds dialogs and intents, and
     * loads fonts in the holder, so it must be able to show dialogs and start activities.
     */
    private Context mContext;
    /**
     * Session singleton read for the logged-in user type on every bind and click. Each handler
     * writes the selected job into it before navigating, because the intents opened from the row
     * carry only the screen name.
     */
    private SessionManager session;
    /**
     * Non-null only when the constructor's context implements ItemPicker. That switches the
     * delegate into picking mode: bindData hides the action buttons, and a row tap hands the job
     * to onJobSelected instead of opening its details.
     */
    private ItemPicker itemPicker;

    public JobsListAdapter(ProjectsAppAdapter UserprojectsAppAdapter,
                           Context mycontext) {
        mContext = mycontext;
        session = SessionManager.session();
        // The instanceof check keeps itemPicker null for ordinary hosts, which is what every later
        // null test relies on.
        if (mycontext instanceof ItemPicker) {
            itemPicker = (ItemPicker) mycontext;
        }
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // onBindViewHolder casts the item to Jobs_Model without checking, so it relies on this
        // test having claimed the position.
        return items.get(position) instanceof Jobs_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        // Always builds the same job row holder, since this delegate has only one row layout.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items,
                                 int position, @NonNull RecyclerView.ViewHolder holder) {
        // Both casts are safe only because onCreateViewHolder produces itemViewHolder and
        // isForViewType accepted only Jobs_Model at this position.
        bindData((itemViewHolder) holder, (Jobs_Model) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_jobs, parent, false);
        // The view is inflated with attachToRoot false, because RecyclerView attaches the row
        // itself.
        return new itemViewHolder(v1);
    }

    private void bindData(RecyclerView.ViewHolder genericHolder,
                          final Jobs_Model currentlySelectedItem, int position) {
        // Holders are recycled between jobs, so every text and visibility below is set again on
        // each bind and no value from a previous job survives.
        final itemViewHolder holder = (itemViewHolder) genericHolder;
        // project_with_arg is filled even when the project name is null. The name check further
        // down only decides visibility.
        holder.projectName.setText(mContext.getString(R.string.project_with_arg, currentlySelectedItem.getProjectName()));
        holder.projectDescription.setText("");
        holder.projectProposedStartDate.setText("");
        holder.projectLocation.setText("");
        holder.projectProposedEndDate.setText("");
        holder.jobPayRate.setVisibility(View.GONE);
        holder.projectDescription.setVisibility(View.GONE);
        holder.projectProposedStartDate.setVisibility(View.GONE);
        holder.projectLocation.setVisibility(View.GONE);
        holder.projectProposedEndDate.setVisibility(View.GONE);

        //BIND DATA
        holder.jobTitle.setText(currentlySelectedItem.getTitle());
        holder.jobDescription.setText(currentlySelectedItem.getDescription());

        // Each value is wrapped in a purple font tag and passed through Html.fromHtml, so the
        // label from the string resource stays plain and only the value is coloured. This row
        // shows the start date in medium format, though the visibility pass later hides it.
        String startColoredApplicationDeadline = "<font color='#9B26AF'>" +
                Utils.mediumDateFormattedString(currentlySelectedItem.getStartDate()) + "</font>";
        holder.jobApplicationDeadline.setText(Html.fromHtml(mContext.getString(
                R.string.application_deadline_with_date_arg, startColoredApplicationDeadline)));

        holder.jobBusinessName.setText(Html.fromHtml(mContext.getString(
                R.string.employer_name_with_arg, "<font color='#9B26AF'>" + currentlySelectedItem.getBusinessName() + "</font>")));
        // This changes the model itself. When no lump-sum amount is present, the hourly rate is
        // copied into the interval amount, so colorPayRate has a value and later binds of the same
        // item see the copied amount.
        if (currentlySelectedItem.getLumpsum_amount() == null) {
            currentlySelectedItem.setPayment_interval_amount(currentlySelectedItem.getPaymentRatePerHour());
        }
        String colorStartDate = "<font color='#9B26AF'>" + Utils.shortDateFormattedString(currentlySelectedItem.getStartDate()) + "</font>";
        String colorEndDate = "<font color='#9B26AF'>" + Utils.shortDateFormattedString(currentlySelectedItem.getEndDate()) + "</font>";
        String colorPostedOn = "<font color='#9B26AF'>" + Utils.shortDateFormattedString(currentlySelectedItem.getCreatedAt()) + "</font>";
        String colorSkills = "<font color='#9B26AF'>" + currentlySelectedItem.getSkills() + "</font>";
        String colorExp = "<font color='#9B26AF'>" + currentlySelectedItem.getExperience() + "</font>";
        // CurrencyQuantity.prettyString formats the amount quantities for display. Which amount is
        // shown is chosen at the payment scheme check below.
        String colorPayRate = "<font color='#9B26AF'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getPayment_interval_amount_quantity()) + "</font>";
        String colorLumpsum = "<font color='#9B26AF'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getLumpsum_amount_quantity()) + "</font>";
        String colorLocation = "<font color='#9B26AF'>" + currentlySelectedItem.getLocationDescription() + "</font>";
        // A missing payment scheme is saved on the model as lumpsum. It is then both displayed as
        // lumpsum and sends the pay row to the one-time amount label.
        if (currentlySelectedItem.getPayment_scheme() == null) {
            currentlySelectedItem.setPayment_scheme(PaymentScheme.lumpsum);
        }
        String colorPaymentMethod = "<font color='#9B26AF'>" + currentlySelectedItem.getPayment_scheme() + "</font>";
        String colorNumberOfDays = "<font color='#9B26AF'>" + currentlySelectedItem.getNumber_of_days() + "</font>";
        String colorHoursPerDay = "<font color='#9B26AF'>" + currentlySelectedItem.getHours_per_day() + "</font>";
        // Defaulting a null applicant count to 0 on the model keeps the contractor check
        // getNumberOfApplicants() > 0 from unboxing null.
        if (currentlySelectedItem.getNumberOfApplicants() == null) {
            currentlySelectedItem.setNumberOfApplicants((long) 0);
        }
        String colorNumberOfApplicants = "<font color='#9B26AF'>" + currentlySelectedItem.getNumberOfApplicants() + "</font>";

        String colorjobId = "<font color='#9B26AF'>" + currentlySelectedItem.getId() + "</font>";

        holder.jobStartDate.setText(Html.fromHtml(mContext.getString(R.string.start_date_with_arg, colorStartDate)));
        holder.jobEndDate.setText(Html.fromHtml(mContext.getString(R.string.end_date_with_arg, colorEndDate)));
        holder.jobSkills.setText(Html.fromHtml(mContext.getString(R.string.skills_required_with_arg, colorSkills)));
        // The view held in jobExperienceLevel is given the posted-on date, and the visibility pass
        // keeps it shown.
        holder.jobExperienceLevel.setText(Html.fromHtml(mContext.getString(R.string.posted_on_with_arg, colorPostedOn)));
        // Example: payment scheme lumpsum gives "one time pay amount" with the lump-sum quantity.
        // Any other scheme uses the pay rate label with the interval amount set above.
        if (currentlySelectedItem.getPayment_scheme() == PaymentScheme.lumpsum)
            holder.jobPayRate.setText(Html.fromHtml(mContext.getString(R.string.one_time_pay_amount_with_arg, colorLumpsum)));
        else
            holder.jobPayRate.setText(Html.fromHtml(mContext.getString(R.string.pay_rate_with_arg, colorPayRate)));
        holder.jobLocation.setText(Html.fromHtml(mContext.getString(R.string.location_with_arg, colorLocation)));
        holder.jobPaymentScheme.setText(Html.fromHtml(mContext.getString(R.string.payment_scheme_with_arg, colorPaymentMethod)));
        holder.jobNumberOfDays.setText(Html.fromHtml(mContext.getString(R.string.job_number_of_days_with_arg, colorNumberOfDays)));
        holder.jobHoursPerDay.setText(Html.fromHtml(mContext.getString(R.string.hours_per_day_with_arg, colorHoursPerDay)));
        holder.numberOfApplicants.setText(Html.fromHtml(mContext.getString(R.string.applicants_so_far_with_arg, colorNumberOfApplicants)));
        // Hidden first, then shown for every user type except worker, so recycled rows never keep
        // a previous visibility.
        holder.numberOfApplicants.setVisibility(View.GONE);
        if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.worker) {
            holder.numberOfApplicants.setVisibility(View.VISIBLE);
        }

        holder.jobId.setText(Html.fromHtml(mContext.getString(R.string.job_id_with_arg, colorjobId)));

        // Null and empty names are both hidden here. The visibility pass further down sets
        // projectName to GONE in every case anyway.
        if (currentlySelectedItem.getProjectName() != null) {
            if (currentlySelectedItem.getProjectName().equals("")) {
                holder.projectName.setVisibility(View.GONE);
            } else {
                holder.projectName.setVisibility(View.VISIBLE);
            }
        } else {
            holder.projectName.setVisibility(View.GONE);
        }

        holder.viewProjectDetailsButton.setVisibility(View.VISIBLE);
        holder.applyJobButton.setVisibility(View.VISIBLE);
        // Button labels depend on the role. A worker gets view contractor and view details. A
        // contractor gets recall plus, for example, view applications when the count is 3 or no
        // applications found when it is 0. Any other type has both buttons hidden.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
            holder.viewProjectDetailsButton.setText(R.string.view_contractor);
            holder.applyJobButton.setText(R.string.view_details);

        } else if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            holder.viewProjectDetailsButton.setText(R.string.recall);
            if (currentlySelectedItem.getNumberOfApplicants() > 0) {
                holder.applyJobButton.setText(R.string.view_applications);
            } else {
                holder.applyJobButton.setText(R.string.no_applications_found);
            }

        } else {
            holder.viewProjectDetailsButton.setVisibility(View.GONE);
            holder.applyJobButton.setVisibility(View.GONE);
        }
        // Call, message and their container start hidden on every bind. Non-workers then get the
        // call button, relabelled to view workers, and its container, while the message button
        // stays hidden.
        holder.callButton.setVisibility(View.GONE);
        holder.messageButton.setVisibility(View.GONE);
        holder.callMessageLayout.setVisibility(View.GONE);
        if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.worker) {
            holder.callButton.setText(R.string.view_workers);
            holder.callButton.setVisibility(View.VISIBLE);
            holder.callMessageLayout.setVisibility(View.VISIBLE);
        }


        //SET VISIBILITY
        holder.jobTitle.setVisibility(View.VISIBLE);
        holder.jobBusinessName.setVisibility(View.VISIBLE);
        holder.jobStartDate.setVisibility(View.VISIBLE);
        holder.jobEndDate.setVisibility(View.VISIBLE);
        holder.jobPayRate.setVisibility(View.VISIBLE);
        holder.jobSkills.setVisibility(View.VISIBLE);
        // Skills are hidden when the string is empty. The call is made on the model value
        // directly, so a null skills value reaches equals.
        if (currentlySelectedItem.getSkills().equals(""))
            holder.jobSkills.setVisibility(View.GONE);
        holder.projectProposedStartDate.setVisibility(View.VISIBLE);
        holder.projectProposedEndDate.setVisibility(View.VISIBLE);
        holder.jobPaymentScheme.setVisibility(View.VISIBLE);
        holder.jobNumberOfDays.setVisibility(View.GONE);
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor)
            holder.jobNumberOfDays.setVisibility(View.VISIBLE);
        holder.jobHoursPerDay.setVisibility(View.GONE);
        holder.projectDescription.setVisibility(View.GONE);
        holder.projectName.setVisibility(View.GONE);
        holder.projectLocation.setVisibility(View.GONE);
        holder.jobExperienceLevel.setVisibility(View.VISIBLE);
        holder.jobDescription.setVisibility(View.GONE);
        holder.jobApplicationDeadline.setVisibility(View.GONE);
        holder.jobPayRate.setVisibility(View.GONE);


        // Picking mode hides the action buttons after the role logic has run, so the row can only
        // be tapped to choose the job.
        if (itemPicker != null) {
            holder.callButton.setVisibility(View.GONE);
            holder.applyJobButton.setVisibility(View.GONE);
            holder.viewProjectDetailsButton.setVisibility(View.GONE);
            holder.viewProjectDetailsButton.setVisibility(View.GONE);
        }
        // Listeners are attached again on every bind so that each closure captures the job now
        // bound to this recycled holder.
        jobClick(holder, currentlySelectedItem);
    }

    private void jobClick(final itemViewHolder holder,
                          final Jobs_Model currentlySelectedItem) {

        // Row tap: when no picker is present, it stores the job in the session and opens
        // SharedMainActivity on the job-specific view; otherwise it only reports the job to the
        // picker.
        holder.GeneralLayout.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                if (itemPicker == null) {
                    session.setJobBeingViewed_ID(currentlySelectedItem.getId());
                    session.setJobBeingViewed_NAME(currentlySelectedItem.getTitle());
                    Intent mainIntent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(mainIntent, ExtrasTag.name, ActivityName.JOB_SPECIFIC_VIEW_ACTIVITY_NAME_ALL);
                    Utils.startActivity(mContext, mainIntent);
                } else {
                    itemPicker.onJobSelected(currentlySelectedItem);
                }
            }
        });

        // The branch is chosen from the label bindData set. Only a label equal to the literal
        // "View Details" opens the job view. Any other label, including both contractor labels,
        // sets the applications list to BYJOB and opens the job applications screen.
        holder.applyJobButton.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                // The session is written before the label test, so both branches open their
                // screens with this job as the current one.
                session.setJobBeingViewed_ID(currentlySelectedItem.getId());
                session.setJobBeingViewed_NAME(currentlySelectedItem.getTitle());

                if (holder.applyJobButton.getText().equals("View Details")) {
                    session.setJobBeingViewed_ID(currentlySelectedItem.getId());
                    session.setJobBeingViewed_NAME(currentlySelectedItem.getTitle());
                    Intent mainIntent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(mainIntent, ExtrasTag.name, ActivityName.JOB_SPECIFIC_VIEW_ACTIVITY_NAME_ALL);
                    Utils.startActivity(mContext, mainIntent);
                    return;
                } else {
                    session.setTypeOfJobApplicationsListToShow(JobApplicationType.BYJOB);
                    Intent mainIntent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(mainIntent, ExtrasTag.name, ActivityName.JOB_APPLICATIONS_VIEW_ACTIVITY_NAME);
                    Utils.startActivity(mContext, mainIntent);

                }
            }
        });

        // Contractors whose label contains "recall" in any letter case get a confirmation dialog
        // first. Other contractor labels open this job's applications. For every other user type,
        // the button opens the contractor profile with the business id and name as extras, and the
        // business id is also stored in the session.
        holder.viewProjectDetailsButton.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                session.setJobBeingViewed_ID(currentlySelectedItem.getId());
                session.setJobBeingViewed_NAME(currentlySelectedItem.getTitle());
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
                    if (holder
                            .viewProjectDetailsButton.getText()
                            .toString().toLowerCase().contains("recall")) {
                        initiateConfirmationDialog(mContext.getString(R.string.recall_job),
                                mContext.getString(R.string.are_you_sure_you_want_to_recall_job_with_arg,
                                        currentlySelectedItem.getTitle())
                                , holder, currentlySelectedItem);
                    } else {
                        session.setTypeOfJobApplicationsListToShow(JobApplicationType.BYJOB);
                        Intent mainIntent = Utils.Intent(mContext, SharedMainActivity.class);
                        Utils.putIntentExtra(mainIntent, ExtrasTag.name, ActivityName.JOB_APPLICATIONS_VIEW_ACTIVITY_NAME);
                        Utils.startActivity(mContext, mainIntent);
                    }
                } else {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                    Intent mainIntent = Utils.Intent(mContext, ContractorProfileActivity.class);
                    Utils.putIntentExtra(mainIntent, ExtrasTag.business_id, Long.valueOf(currentlySelectedItem.getBusinessId().val()));
                    Utils.putIntentExtra(mainIntent, ExtrasTag.business_name, currentlySelectedItem.getBusinessName());
                    Utils.startActivity(mContext, mainIntent);
                }
            }
        });

        // Shown only to non-workers, labelled view workers. It sets the BYJOB list type and opens
        // GroupCheckInActivity with the job id and skill id as Long extras alongside the session
        // values.
        holder.callButton.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                session.setJobBeingViewed_ID(currentlySelectedItem.getId());
                session.setJobBeingViewed_NAME(currentlySelectedItem.getTitle());
                session.setTypeOfJobApplicationsListToShow(JobApplicationType.BYJOB);
                Intent mainIntent = Utils.Intent(mContext, GroupCheckInActivity.class);
                Utils.putIntentExtra(mainIntent, ExtrasTag.job_id, Long.valueOf(currentlySelectedItem.getId().val()));
                Utils.putIntentExtra(mainIntent, ExtrasTag.skill_id, Long.valueOf(currentlySelectedItem.getSkillId().val()));
                Utils.startActivity(mContext, mainIntent);
            }

        });
    }

    /**
     * Positive and negative actions share one builder. Cancel does nothing, and because the dialog
     * is cancelable, back or an outside tap dismisses it in the same way.
     */
    private void initiateConfirmationDialog(String dialogTitle, String dialogMessage, final itemViewHolder genericHolder, final Jobs_Model currentlySelectedItem) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                })
                .setPositiveButton(R.string.proceed, (dialog, id) -> {
                    // The user type is read again at the moment Proceed is pressed: contractors
                    // get the recall request, and any other type gets the application request.
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
                        recallJob(genericHolder, currentlySelectedItem);
                    } else {
                        ApplyJob(genericHolder, currentlySelectedItem);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts a job application with the body {"job_id": "<id>"} and shows the holder's progress
     * dialog until Volley returns either a response or an error.
     */
    private void ApplyJob(final itemViewHolder holder, final Jobs_Model currentlySelectedItem) {
        holder.pDialog.setTitleText(mContext.getString(R.string.sending_your_application___));
        holder.pDialog.show();

        HashMap<String, String> map = new HashMap<>();
        // The id is sent as its toString text, because the map holds only strings before it
        // becomes the JSON body.
        map.put("job_id", currentlySelectedItem.getId().toString());
        String url = AppConfig.JOB_APPLICATIONS();
        JsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.POST, url,
                new JSONObject(map), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "JOB APP REPONSE: ", response);
                holder.pDialog.hide();
                try {
                    // Both server messages are toasted whatever the status code. If status_message
                    // or message is missing, getString throws and the catch passes the exception
                    // to ExceptionHandler with the request context.
                    int statusCode = Utils.getStatusCode(response);

                    Utils.toast(mContext, response.getString("status_message"));
                    Utils.toast(mContext, response.getString("message"));


                    // Both branches call Utils.doNothing, so success and failure codes leave the
                    // row unchanged.
                    if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                        Utils.doNothing();
                    } else {
                        Utils.doNothing();
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, url, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is hidden before the toast so a failed request does not
                // leave the spinner on screen.
                holder.pDialog.hide();
                Utils.toastException(mContext, error);
            }
        }) {


            @Override
            public Map<String, String> getHeaders() {
                // The user headers come from AppConfig, built from the session and this adapter.
                return AppConfig.getHeadersForJsonUSER(session, JobsListAdapter.this);
            }

        };

        // DefaultRetryPolicy takes an initial timeout of 0 ms, one retry and a backoff multiplier
        // of 1.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));

        // The request goes to the app-wide Volley queue under the tag "re_login_social", shared
        // with recallJob.
        AppController.getInstance().addToRequestQueue(jsonReq, "re_login_social");
    }


    /**
     * Sends DELETE to the jobs URL with the job id appended, for example JOBS() plus "/42" for id
     * 42, with an empty JSON object as the body.
     */
    private void recallJob(final itemViewHolder holder, final Jobs_Model currentlySelectedItem) {
        holder.pDialog.setTitleText(mContext.getString(R.string.recalling_job___));
        holder.pDialog.show();

        HashMap<String, String> map = new HashMap<>();
        String url = AppConfig.JOBS() + "/" + currentlySelectedItem.getId();
        JsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.DELETE, url,
                new JSONObject(map), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                holder.pDialog.hide();
                // Success shows the recalled toast without checking the response body.
                Utils.toast(mContext, R.string.job_successfuly_recalled);

                // Only this holder's views are hidden. The model is not changed, so a later bind
                // of the same job makes the contractor buttons visible again.
                holder.callMessageLayout.setVisibility(View.GONE);
                holder.viewProjectDetailsButton.setVisibility(View.GONE);
                holder.applyJobButton.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.pDialog.hide();


                // The error message is logged before the toast, and the progress dialog was hidden
                // first.
                Utils.LogD(TAG, "Error: " + error.getMessage());
                Utils.toastException(mContext, error);
            }
        }) {


            @Override
            public Map<String, String> getHeaders() {
                // Same user headers as the application request.
                return AppConfig.getHeadersForJsonUSER(session, JobsListAdapter.this);
            }

        };

        // Same retry settings as ApplyJob: 0 ms initial timeout, one retry, multiplier 1.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));

        AppController.getInstance().addToRequestQueue(jsonReq, "re_login_social");
    }


    public void resetItems(List<Jobs_Model> newDataSet) {
    }

    /**
     * Holds the job row's views, one progress dialog and its fonts. It is an inner class because
     * its constructor reads mContext from the adapter.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout customerImageLayout;
        CircularImageView customerImageView;
        iBUILDTextView jobTitle, jobPayRate, jobLocation, jobBusinessName, jobApplicationDeadline, jobSkills, jobStartDate
                , jobExperienceLevel, jobPaymentScheme, jobNumberOfDays, jobHoursPerDay, jobId, numberOfApplicants
                , jobEndDate
                , jobDescription;
        iBUILDButton viewProjectDetailsButton, applyJobButton, callButton, messageButton;
        LinearLayout callMessageLayout;
        /**
         * Each holder has its own progress dialog, so the request callbacks hide the dialog of the
         * row that started them.
         */
        SweetAlertDialog pDialog;
        ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<A_Contractors_Model>();

        /**
         * A field initializer may use itemView because Java runs field initializers after
         * super(itemView) returns and before the rest of the constructor.
         */
        LinearLayout GeneralLayout = itemView.findViewById(R.id.general_todo_linear_layout);
        private iBUILDTextView projectName, projectProposedStartDate, projectProposedEndDate, projectLocation
                , projectDescription;
        itemViewHolder(View itemView) {
            super(itemView);
            callMessageLayout = itemView.findViewById(R.id.call_message_layout);
            // The call and message row starts hidden. bindData shows it only for non-worker
            // sessions.
            callMessageLayout.setVisibility(View.GONE);
            customerImageLayout = itemView.findViewById(R.id.customer_image_layout);
            customerImageView = itemView.findViewById(R.id.customer_image);
            // Holder field names differ from the layout ids they bind to, for example jobTitle
            // comes from customer_name. Go by the id when changing the layout.
            jobTitle = itemView.findViewById(R.id.customer_name);
            jobPayRate = itemView.findViewById(R.id.quote);
            jobLocation = itemView.findViewById(R.id.job_location);
            jobBusinessName = itemView.findViewById(R.id.artist_name);
            jobApplicationDeadline = itemView.findViewById(R.id.artist_note);
            jobSkills = itemView.findViewById(R.id.customer_email);
            jobStartDate = itemView.findViewById(R.id.customer_phone);
            jobExperienceLevel = itemView.findViewById(R.id.artist_email);
            jobPaymentScheme = itemView.findViewById(R.id.job_payment_scheme);
            jobNumberOfDays = itemView.findViewById(R.id.job_number_of_days);
            jobHoursPerDay = itemView.findViewById(R.id.job_number_of_hours_per_day);
            jobId = itemView.findViewById(R.id.job_id);
            numberOfApplicants = itemView.findViewById(R.id.number_of_job_applicants);
            jobEndDate = itemView.findViewById(R.id.artist_phone);
            jobDescription = itemView.findViewById(R.id.customer_note);
            viewProjectDetailsButton = itemView.findViewById(R.id.call_customer);
            applyJobButton = itemView.findViewById(R.id.confirm_order);
            callButton = itemView.findViewById(R.id.call);
            messageButton = itemView.findViewById(R.id.message);
            projectName = itemView.findViewById(R.id.category_title);
            projectProposedStartDate = itemView.findViewById(R.id.event_time);
            projectProposedEndDate = itemView.findViewById(R.id.event_date);
            projectLocation = itemView.findViewById(R.id.event_location);
            projectDescription = itemView.findViewById(R.id.category_sub_title);

            // Fonts are applied once when the holder is created, not on each bind, so recycled
            // rows keep them.
            Typeface iBUILDtypeface = AppConfig.getAppFont(mContext);
            jobTitle.setTypeface(AppConfig.getAppFontBold(mContext));
            projectLocation.setTypeface(iBUILDtypeface);
            projectProposedEndDate.setTypeface(iBUILDtypeface);
            jobLocation.setTypeface(iBUILDtypeface);
            projectProposedEndDate.setTypeface(iBUILDtypeface);
            applyJobButton.setTypeface(iBUILDtypeface);
            viewProjectDetailsButton.setTypeface(iBUILDtypeface);
            projectName.setTypeface(AppConfig.getAppFontBold(mContext));
            projectDescription.setTypeface(iBUILDtypeface);
            jobDescription.setTypeface(iBUILDtypeface);
            jobBusinessName.setTypeface(AppConfig.getAppFontBold(mContext));
            jobApplicationDeadline.setTypeface(iBUILDtypeface);
            jobSkills.setTypeface(iBUILDtypeface);
            jobStartDate.setTypeface(iBUILDtypeface);
            jobExperienceLevel.setTypeface(iBUILDtypeface);
            jobEndDate.setTypeface(iBUILDtypeface);
            callButton.setTypeface(iBUILDtypeface);
            messageButton.setTypeface(iBUILDtypeface);
            jobPayRate.setTypeface(iBUILDtypeface);
            jobPaymentScheme.setTypeface(iBUILDtypeface);
            jobNumberOfDays.setTypeface(iBUILDtypeface);
            jobHoursPerDay.setTypeface(iBUILDtypeface);
            jobId.setTypeface(iBUILDtypeface);
            numberOfApplicants.setTypeface(iBUILDtypeface);


            // These starting labels last only until bindData runs, which relabels both buttons for
            // workers and contractors and hides them for every other type.
            viewProjectDetailsButton.setText(R.string.reject);
            applyJobButton.setText(R.string.approve);
            // PROGRESS_TYPE shows a spinner. Its colour comes from colorAccent, and the dialog is
            // cancelable so the user can dismiss it while a request is running.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            pDialog.setCancelable(true);

        }
    }

    /**
     * Holds a single ProgressBar looked up by the id progressBar. Being static, it needs no
     * adapter state.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
