/*
 * Renders each Approved_Workers_Model_Clocking row of a delegated RecyclerView list: isForViewType
 * claims those items, onCreateViewHolder inflates an itemViewHolder, and onBindViewHolder casts
 * and passes both to bindData. bindData first hides the row's fields, then shows the worker name,
 * job title, application time and status as purple HTML fragments and loads the avatar. It then
 * sets button labels and visibility, first by the logged-in user type and then by the item's
 * status, so the status rules win. Last, it builds a nested timesheet list from the job JSON held
 * in the session, so every row parses the same stored job and differs only in the worker id
 * attached to it.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.jobs_module.models.Approved_Workers_Model_Clocking;
import global.ibuild.modules.jobs_module.models.GeneralModel;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JobWorkerClockinListAdapter implements AdapterDelegate<List<DisplayableItem>> {
    private Context mContext;
    /**
     * Session from SessionManager.session(); bindData reads the logged-in user type from it, and
     * processJobData reads the current job JSON and clears the worker-profile id on it.
     */
    private SessionManager session;

    public JobWorkerClockinListAdapter(ProjectsAppAdapter UserprojectsAppAdapter, Context mycontext) {
        mContext = mycontext;
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // The casts in onBindViewHolder rely on this check having picked the item, so a row
        // reaches bindData only if it is an Approved_Workers_Model_Clocking.
        return items.get(position) instanceof Approved_Workers_Model_Clocking;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        Approved_Workers_Model_Clocking currentlySelectedItem = (Approved_Workers_Model_Clocking) items.get(position);
        // The holder cast holds because onCreateViewHolder goes through onCreateSpineViewHolder,
        // which returns an itemViewHolder in every case.
        bindData((itemViewHolder) holder, currentlySelectedItem, position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int SpanSize) {
        // The parent is passed so the row gets its layout params, with attachToRoot false because
        // RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_worker_clockin, parent, false);
        itemViewHolder vh = new itemViewHolder(v);
        return vh;

    }

    /**
     * Holders are recycled between items, so every field whose visibility varies is reset to GONE
     * here before the item's values decide what to show; skipping the reset would leak state from
     * the previous item.
     */
    private void bindData(RecyclerView.ViewHolder holder, final Approved_Workers_Model_Clocking currentlySelectedItem, int position) {
        itemViewHolder genericViewHolder = (itemViewHolder) holder;
        genericViewHolder.contractorName.setVisibility(View.GONE);
        genericViewHolder.workerName.setVisibility(View.GONE);
        genericViewHolder.customerMobile.setVisibility(View.GONE);
        genericViewHolder.workerMobile.setVisibility(View.GONE);
        genericViewHolder.jobApplicationStatus.setVisibility(View.GONE);
        genericViewHolder.workerEmail.setVisibility(View.GONE);
        genericViewHolder.applicationTime.setVisibility(View.GONE);
        genericViewHolder.workerSkillHours.setVisibility(View.GONE);
        genericViewHolder.quotationValue.setVisibility(View.GONE);

        genericViewHolder.projectProposedStartDate.setVisibility(View.GONE);
        genericViewHolder.projectLocation.setVisibility(View.GONE);
        genericViewHolder.projectProposedEndDate.setVisibility(View.GONE);

        // Joins first name, surname and last name with spaces, then collapses a double space left
        // by an empty middle part: "Ann" + " " + "" + " " + "Lee" gives "Ann  Lee", then "Ann
        // Lee". replace makes one pass, so two empty trailing parts still leave "Ann " with a
        // trailing space.
        genericViewHolder.workerName.setText(((currentlySelectedItem.getFirstName() + " " + currentlySelectedItem.getSurname() + " " + currentlySelectedItem.getLastName()).replace("  ", " ")));
        // The status variable is reused as a throwaway HTML fragment three times; each wraps one
        // value in a purple font tag and fills the argument of a format string, and Html.fromHtml
        // renders the colour.
        String status = "<font color='#9B26AF'>" + currentlySelectedItem.getJobTitle() + "</font>";

        genericViewHolder.jobTitle.setText(Html.fromHtml(mContext.getString(R.string.job_with_arg, status)));

        status = "<font color='#9B26AF'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getCreatedAt(), Utils.PrettyDateType.COZY) + "</font>";

        genericViewHolder.applicationTime.setText(Html.fromHtml(mContext.getString(R.string.applied_on_with_arg, status)));

        // The status enum supplies its own localized label through localize(mContext).
        status = "<font color='#9B26AF'>" + currentlySelectedItem.getStatus().localize(mContext) + "</font>";
        genericViewHolder.jobApplicationStatus.setText(Html.fromHtml(mContext.getString(R.string.status_with_arg, status)));
        // Re-shows the fields hidden above that every row uses; workerSkillHours stays hidden.
        genericViewHolder.jobApplicationStatus.setVisibility(View.VISIBLE);
        genericViewHolder.applicationTime.setVisibility(View.VISIBLE);
        genericViewHolder.workerName.setVisibility(View.VISIBLE);
        genericViewHolder.jobTitle.setVisibility(View.VISIBLE);
        genericViewHolder.workerSkillHours.setVisibility(View.GONE);

        genericViewHolder.customerImageLayout.setVisibility(View.VISIBLE);
        genericViewHolder.customerImageView.setVisibility(View.VISIBLE);

        // An empty avatar URL shows the default drawable straight away; otherwise initials are set
        // first, then Picasso loads the image, using the same default drawable as placeholder and
        // on error, so a failed load looks like no avatar.
        if (currentlySelectedItem.getAvatar_url().length() > 0) {
            Utils.maybeSetInitials(genericViewHolder.customerImageView, currentlySelectedItem);
            Utils.getPicasso(mContext)
                    .load(currentlySelectedItem.getAvatar_url())
                    .placeholder(R.drawable.ibuild_default)   // optional
                    .error(R.drawable.ibuild_default)      // optional
                    .into(genericViewHolder.customerImageView);

        } else
            genericViewHolder.customerImageView.setImageResource(R.drawable.ibuild_default);
        genericViewHolder.viewWorkerProfile.setVisibility(View.VISIBLE);
        genericViewHolder.callMessageLayout.setVisibility(View.GONE);
        genericViewHolder.messageButton.setVisibility(View.GONE);

        // Role pass: a worker gets "view job" and "cancel" with no profile button or call row,
        // while any other user type gets "reject" and "accept" plus the profile button and the
        // call row.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
            genericViewHolder.rejectApplicant.setText(R.string.view_job);
            genericViewHolder.hireApplicant.setText(R.string.cancel);
            genericViewHolder.rejectApplicant.setVisibility(View.VISIBLE);
            genericViewHolder.hireApplicant.setVisibility(View.VISIBLE);
            // workers don't get the profile button
            genericViewHolder.viewWorkerProfile.setVisibility(View.GONE);
            genericViewHolder.callMessageLayout.setVisibility(View.GONE);
        } else {
            genericViewHolder.rejectApplicant.setText(R.string.reject);
            genericViewHolder.hireApplicant.setText(R.string.accept);
            genericViewHolder.viewWorkerProfile.setVisibility(View.GONE);
            genericViewHolder.viewWorkerProfile.setText(R.string.view_worker_profile);
            genericViewHolder.rejectApplicant.setVisibility(View.VISIBLE);
            genericViewHolder.hireApplicant.setVisibility(View.VISIBLE);
            if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.worker)
                genericViewHolder.viewWorkerProfile.setVisibility(View.VISIBLE);
            genericViewHolder.callMessageLayout.setVisibility(View.VISIBLE);

        }

        // Status pass, run after the role pass so it overrides it; the enum is matched by its
        // name(). An accepted item hides both action buttons, relabels the profile button to "view
        // timesheet", and re-shows hireApplicant as "view worker profile" for non-workers.
        if (currentlySelectedItem.getStatus().name().equals("accepted")) {
            genericViewHolder.rejectApplicant.setVisibility(View.GONE);
            genericViewHolder.hireApplicant.setVisibility(View.GONE);
            genericViewHolder.viewWorkerProfile.setVisibility(View.VISIBLE);
            genericViewHolder.viewWorkerProfile.setText(R.string.view_timesheet);
            genericViewHolder.hireApplicant.setText(R.string.view_worker_profile);
            genericViewHolder.callMessageLayout.setVisibility(View.VISIBLE);
            if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.worker)
                genericViewHolder.hireApplicant.setVisibility(View.VISIBLE);

        }

        // A rejected item hides both action buttons and keeps one visible button whose label
        // depends on role: job details for a worker, the worker's profile for anyone else.
        if (currentlySelectedItem.getStatus().name().equals("rejected")) {

            genericViewHolder.rejectApplicant.setVisibility(View.GONE);
            genericViewHolder.hireApplicant.setVisibility(View.GONE);
            genericViewHolder.viewWorkerProfile.setVisibility(View.VISIBLE);
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
                genericViewHolder.viewWorkerProfile.setText(R.string.view_job_details);
            } else
                genericViewHolder.viewWorkerProfile.setText(R.string.view_worker_profile);
            genericViewHolder.callMessageLayout.setVisibility(View.VISIBLE);

        }
        genericViewHolder.callMessageLayout.setVisibility(View.GONE);
        // Fills the nested timesheet list for this row after all visibility has been set.
        processJobData(genericViewHolder, currentlySelectedItem);
        quoteClick(genericViewHolder, currentlySelectedItem);

    }

    public void resetItems(List<Approved_Workers_Model_Clocking> jobs_models) {
        // no-op
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

    /**
     * Inner, not static, so the constructor can read the adapter's mContext for the font and the
     * progress dialog.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {
        iBUILDTextView contractorName, quotationValue,
                workerName, applicationTime, jobApplicationStatus, customerMobile,
                workerEmail, workerMobile, workerSkillHours;

        iBUILDButton rejectApplicant, hireApplicant, viewWorkerProfile, messageButton;
        /**
         * Field initializers run after super(view), so itemView is already set when this lookup
         * runs.
         */
        LinearLayout GeneralLayout = itemView.findViewById(R.id.general_todo_linear_layout);
        private iBUILDTextView jobTitle, projectProposedStartDate, projectProposedEndDate, projectLocation,
                jobTitleOld;
        LinearLayout customerImageLayout, callMessageLayout;
        RecyclerView mRecyclerView;
        CircularImageView customerImageView;
        SweetAlertDialog pDialog;

        itemViewHolder(View view) {
            super(view);
            callMessageLayout = itemView.findViewById(R.id.call_message_layout);
            // The call/message row starts hidden; bindData decides it again on each bind.
            callMessageLayout.setVisibility(View.GONE);
            customerImageLayout = itemView.findViewById(R.id.customer_image_layout);
            mRecyclerView = itemView.findViewById(R.id.my_recycler_view);
            customerImageView = itemView.findViewById(R.id.customer_image);
            contractorName = itemView.findViewById(R.id.artist_name);
            quotationValue = itemView.findViewById(R.id.quote);
            workerName = itemView.findViewById(R.id.customer_name);
            applicationTime = itemView.findViewById(R.id.artist_note);
            jobApplicationStatus = itemView.findViewById(R.id.customer_email);
            customerMobile = itemView.findViewById(R.id.customer_phone);
            workerEmail = itemView.findViewById(R.id.artist_email);
            workerMobile = itemView.findViewById(R.id.artist_phone);
            workerSkillHours = itemView.findViewById(R.id.customer_note);
            rejectApplicant = itemView.findViewById(R.id.call_customer);
            hireApplicant = itemView.findViewById(R.id.confirm_order);
            viewWorkerProfile = itemView.findViewById(R.id.call);
            messageButton = itemView.findViewById(com.hbb20.R.id.message);
            jobTitle = itemView.findViewById(R.id.category_title);
            projectProposedStartDate = itemView.findViewById(R.id.event_time);
            projectProposedEndDate = itemView.findViewById(R.id.event_date);
            projectLocation = itemView.findViewById(R.id.event_location);
            jobTitleOld = itemView.findViewById(R.id.category_sub_title);

            // The app font is fetched once per holder and applied to each text view and button
            // that exists.
            Typeface primary_font = AppConfig.getAppFont(mContext);

            contractorName.setTypeface(primary_font);
            projectLocation.setTypeface(primary_font);
            projectProposedEndDate.setTypeface(primary_font);
            projectProposedEndDate.setTypeface(primary_font);
            hireApplicant.setTypeface(primary_font);
            rejectApplicant.setTypeface(primary_font);
            jobTitle.setTypeface(primary_font);
            jobTitleOld.setTypeface(primary_font);
            workerSkillHours.setTypeface(primary_font);
            workerName.setTypeface(primary_font);
            applicationTime.setTypeface(primary_font);
            jobApplicationStatus.setTypeface(primary_font);
            customerMobile.setTypeface(primary_font);
            workerEmail.setTypeface(primary_font);
            workerMobile.setTypeface(primary_font);
            viewWorkerProfile.setTypeface(primary_font);
            messageButton.setTypeface(primary_font);
            quotationValue.setTypeface(primary_font);
            // Default labels only; bindData sets both buttons' text again on every bind.
            rejectApplicant.setText(R.string.reject);
            hireApplicant.setText(R.string.approve);

            // A progress-style dialog per holder, tinted with the accent colour and dismissible by
            // the user.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            pDialog.setCancelable(true);

        }
    }

    /**
     * Builds a one-section list for the nested RecyclerView. If the session response fails its
     * check or parsing throws, the timesheet stays empty but the section is still added, so the
     * row shows the section title with no entries. Exceptions go to
     * ExceptionHandler.handleAndContinue with the objects in scope, and the method carries on.
     */
    private void processJobData(final itemViewHolder genericViewHolder, final Approved_Workers_Model_Clocking currentlySelectedItem) {
        List<TimeSheet> timesheet = new ArrayList<>();
        List<GeneralModel> timesheetGeneralData = new ArrayList<>();
        JSONObject job_object = null;
        // Clears the shared worker-profile id in the session on every bind.
        session.setWorkerProfileToViewId(null);
        try {
            JSONObject response = session.getCurrentJobbeingViewedData();
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                try {
                    job_object = response.getJSONObject("data");
                    Utils.LogI("Processing Job=> ", job_object.getString("title"));
                    Jobs_Model jobs_model = Jobs_Model.fromJson(job_object);
                    // Tags the parsed job with this row's worker id, which is what makes each
                    // row's timesheet entry differ.
                    jobs_model.setCurrentWorkerId(currentlySelectedItem.getUserId());
                    // Keys missing from the JSON default to zero: no_of_applicants as 0L, and
                    // positions_open as the string "0" before Utils.toInt converts it.
                    jobs_model.setNumberOfApplicants(AppConfig.getIntegerDataIfKeyExists(job_object, "no_of_applicants", 0L));
                    jobs_model.setPositionsOpen(Utils.toInt(AppConfig.getStringDataIfKeyExists(job_object, "positions_open", "0") ));
                    // One TimeSheet entry, dated from the job's created_at, with "0" as its second
                    // argument.
                    timesheet.add(new TimeSheet(Utils.getDate(job_object, "created_at"), "0", jobs_model));
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, genericViewHolder, currentlySelectedItem, response, job_object);
                }
            } else {
                Utils.doNothing();

            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, genericViewHolder, currentlySelectedItem);
        }
        timesheetGeneralData.add(new GeneralModel(mContext.getString(R.string.todays_job), timesheet));

        // A new layout manager and adapter are set on each bind, replacing whatever a recycled
        // holder showed before.
        genericViewHolder.mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        genericViewHolder.mRecyclerView.setAdapter(new TimesheetGeneralAdapter(mContext, timesheetGeneralData));
        genericViewHolder.mRecyclerView.setVisibility(View.VISIBLE);
    }

    private void quoteClick(final itemViewHolder genericViewHolder, final Approved_Workers_Model_Clocking currentlySelectedItem) {
    }

}
