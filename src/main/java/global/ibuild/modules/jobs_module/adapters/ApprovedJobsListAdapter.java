/*
 * Renders approved-job entries in a delegated RecyclerView list and sends taps on a row to job
 * detail or timesheet screens. The delegate claims positions holding an Approved_Jobs_Model,
 * inflates a shared job row layout, and binds the model's fields into HTML-formatted labels whose
 * values appear in a fixed accent colour. Each bind reattaches click listeners that write the
 * chosen user and job into the SessionManager singleton and then start SharedMainActivity with an
 * extra naming the screen to show. Fonts and a progress dialog are set up once per view holder,
 * while text, visibility and listeners are reset on every bind.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.models.Approved_Jobs_Model;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

/**
 * Acts as one delegate among several: isForViewType decides which positions this class creates and
 * binds.
 */
public class ApprovedJobsListAdapter implements AdapterDelegate<List<DisplayableItem>> {
    /**
     * Used to format strings, load fonts and colours, build the progress dialog and start
     * activities; the inner view holder reads it too.
     */
    private Context mContext;


    /**
     * Fetched once at construction; bindData reads its hide-timesheet flag and the click handlers
     * write the selected user and job into it.
     */
    private SessionManager session;


    /**
     * Only the context is kept, and the session is looked up here so every bind and click shares
     * the same instance.
     */
    public ApprovedJobsListAdapter(ProjectsAppAdapter UserprojectsAppAdapter, Context mycontext) {
        mContext = mycontext;


        session = SessionManager.session();


    }

    /**
     * Claims a position only when the item there is an Approved_Jobs_Model, which is what lets
     * onBindViewHolder cast without a check.
     */
    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        return items.get(position) instanceof Approved_Jobs_Model;
    }

    /**
     * Every holder this delegate creates uses the same job row layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);
    }

    /**
     * Both casts depend on isForViewType having matched this position and on the holder having
     * come from onCreateViewHolder here.
     */
    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        bindData((itemViewHolder) holder, (Approved_Jobs_Model) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params declared in the row XML apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_jobs, parent, false);
        return new itemViewHolder(v);
    }

    /**
     * Resets every view the row uses because holders are recycled, and a row last bound to another
     * item would otherwise keep its old text and visibility. Later visibility calls override
     * earlier ones, so the net result is: title, business name, location, start and end dates, the
     * two empty proposed-date labels and both action buttons shown; pay rate, skills, experience,
     * deadline, description, project name, location and description, and the call and message
     * controls hidden. The job ID label's visibility is left as the layout set it.
     */
    private void bindData(final RecyclerView.ViewHolder genericHolder, final Approved_Jobs_Model currentlySelectedItem, final int position) {
        final itemViewHolder holder = (itemViewHolder) genericHolder;


        holder.jobPayRate.setVisibility(View.GONE);
        holder.projectName.setText(mContext.getString(R.string.project_with_arg, currentlySelectedItem.getProjectName()));
        holder.projectDescription.setText("");
        holder.projectProposedStartDate.setText("");
        holder.projectLocation.setText("");
        holder.projectProposedEndDate.setText("");
        holder.projectDescription.setVisibility(View.GONE);
        holder.projectProposedStartDate.setVisibility(View.GONE);
        holder.projectLocation.setVisibility(View.GONE);
        holder.projectProposedEndDate.setVisibility(View.GONE);
        holder.jobTitle.setText(currentlySelectedItem.getTitle());
        holder.jobDescription.setText(currentlySelectedItem.getDescription());
        // Each value is wrapped in a font tag before being passed as the format argument, so
        // Html.fromHtml colours only the value and leaves the surrounding label in the default
        // text colour.
        holder.jobApplicationDeadline.setText(Html.fromHtml(mContext.getString(R.string.application_deadline_with_date_arg, "<font color='#9B26AF'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getStartDate(), Utils.PrettyDateType.COZY) + "</font>")));
        holder.jobBusinessName.setText(Html.fromHtml(mContext.getString(R.string.employer_name_with_arg, "<font color='#9B26AF'>" + currentlySelectedItem.getBusinessName() + "</font>")));
        holder.jobId.setText(Html.fromHtml(mContext.getString(R.string.job_id_with_arg, "<font color='#9B26AF'>" + currentlySelectedItem.getJobId() + "</font>")));
        // These fragments follow the same wrap-then-format pattern as the three lines above, built
        // first and passed into the string resources below.
        String jobStartdate = "<font color='#9B26AF'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getStartDate(), Utils.PrettyDateType.COZY) + "</font>";
        String jobendDate = "<font color='#9B26AF'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getEndDate(), Utils.PrettyDateType.COZY) + "</font>";
        String skills = "<font color='#9B26AF'>" + currentlySelectedItem.getSkills() + "</font>";
        String experience = "<font color='#9B26AF'>" + currentlySelectedItem.getExperience() + "</font>";
        String location = "<font color='#9B26AF'>" + currentlySelectedItem.getLocationDescription() + "</font>";

        holder.jobStartDate.setText(Html.fromHtml(mContext.getString(R.string.start_date_with_arg, jobStartdate)));
        holder.jobEndDate.setText(Html.fromHtml(mContext.getString(R.string.end_date_with_arg, jobendDate)));
        holder.jobSkills.setText(Html.fromHtml(mContext.getString(R.string.skills_required_with_arg, skills)));
        holder.jobExperienceLevel.setText(Html.fromHtml(mContext.getString(R.string.experience_level_with_arg, experience)));
        // Pay rate gets a fixed label without a value; the view is hidden again further down, so
        // this text does not show on a bound row.
        holder.jobPayRate.setText(R.string.pay_rate_);
        holder.jobLocation.setText(Html.fromHtml(mContext.getString(R.string.location_with_arg, location)));
        holder.jobTitle.setVisibility(View.VISIBLE);
        holder.jobLocation.setVisibility(View.VISIBLE);
        holder.jobBusinessName.setVisibility(View.VISIBLE);

        // Null and empty project names are both treated as having no project and hide the label.
        if (currentlySelectedItem.getProjectName() != null) {
            if (currentlySelectedItem.getProjectName().equals("")) {
                holder.projectName.setVisibility(View.GONE);
            } else {
                holder.projectName.setVisibility(View.VISIBLE);
            }
        } else {
            holder.projectName.setVisibility(View.GONE);

        }


        // These labels replace the approve and reject text set in the holder constructor, so the
        // constructor text never shows on a bound row.
        holder.viewTimesheetsButton.setText(R.string.view_timesheet);
        holder.viewTimesheetsButton.setVisibility(View.VISIBLE);
        holder.viewProjectDetailsButton.setText(R.string.view_details);
        holder.viewProjectDetailsButton.setVisibility(View.VISIBLE);
        holder.callMessageLayout.setVisibility(View.GONE);

        holder.jobStartDate.setVisibility(View.VISIBLE);
        holder.jobEndDate.setVisibility(View.VISIBLE);
        holder.jobSkills.setVisibility(View.VISIBLE);
        holder.jobExperienceLevel.setVisibility(View.VISIBLE);
        holder.jobDescription.setVisibility(View.GONE);
        holder.jobTitle.setVisibility(View.VISIBLE);
        holder.jobApplicationDeadline.setVisibility(View.VISIBLE);
        holder.jobPayRate.setVisibility(View.VISIBLE);

        holder.callButton.setVisibility(View.GONE);
        holder.messageButton.setVisibility(View.GONE);

        holder.callMessageLayout.setVisibility(View.GONE);
        holder.jobApplicationDeadline.setVisibility(View.GONE);
        holder.jobSkills.setVisibility(View.GONE);
        holder.jobExperienceLevel.setVisibility(View.GONE);
        holder.jobTitle.setText(currentlySelectedItem.getTitle());
        holder.jobTitle.setVisibility(View.VISIBLE);
        holder.jobTitle.setVisibility(View.VISIBLE);
        holder.jobBusinessName.setVisibility(View.VISIBLE);

        holder.jobStartDate.setVisibility(View.VISIBLE);
        holder.jobEndDate.setVisibility(View.VISIBLE);
        holder.jobPayRate.setVisibility(View.VISIBLE);

        if (currentlySelectedItem.getSkills().equals("")) {
            holder.jobSkills.setVisibility(View.GONE);
        }

        // The proposed start and end date labels are made visible while holding the empty text set
        // near the top of this method.
        holder.projectProposedStartDate.setVisibility(View.VISIBLE);
        holder.projectProposedEndDate.setVisibility(View.VISIBLE);


        holder.projectDescription.setVisibility(View.GONE);
        holder.projectName.setVisibility(View.GONE);
        holder.projectLocation.setVisibility(View.GONE);
        holder.jobExperienceLevel.setVisibility(View.GONE);
        holder.jobDescription.setVisibility(View.GONE);


        holder.jobApplicationDeadline.setVisibility(View.GONE);
        holder.jobPayRate.setVisibility(View.GONE);

        // Runs after the timesheets button was made visible above, so the session flag takes
        // effect on each bind, including for recycled holders that showed the button before.
        if (session.isHideSensitiveWorkerTimesheetDetails()) {
            holder.viewTimesheetsButton.setVisibility(View.GONE);
        }


        // Listeners are attached on every bind so a recycled holder's row and buttons act on the
        // item now shown rather than the one bound earlier.
        quoteClick(holder, currentlySelectedItem);
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Non-static so its constructor can use the adapter's mContext for fonts and the dialog. View
     * lookups and font setup happen once per holder creation, not per bind.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {


        /**
         * Field initializers run after super(arg0) has stored itemView, so this lookup works here
         * even though it sits outside the constructor body.
         */
        LinearLayout GeneralLayout = (LinearLayout) itemView.findViewById(R.id.general_todo_linear_layout);
        LinearLayout callMessageLayout;
        CircularImageView customerImageView;
        iBUILDTextView jobTitle;
        iBUILDTextView jobPayRate;
        /**
         * Field names describe the job data they show, while the view IDs come from a row layout
         * named for other data; for example jobSkills reads customer_email and jobStartDate reads
         * customer_phone.
         */
        iBUILDTextView jobLocation, jobId, jobBusinessName, jobApplicationDeadline, jobSkills, jobStartDate, jobExperienceLevel, jobEndDate, jobDescription;
        iBUILDButton viewProjectDetailsButton, viewTimesheetsButton, callButton, messageButton;


        private iBUILDTextView projectName;
        private iBUILDTextView projectProposedStartDate, projectProposedEndDate, projectLocation, projectDescription;
        SweetAlertDialog pDialog;

        itemViewHolder(View arg0) {
            super(arg0);


            callMessageLayout = (LinearLayout) itemView.findViewById(R.id.call_message_layout);
            callMessageLayout.setVisibility(View.GONE);
            customerImageView = (CircularImageView) itemView.findViewById(R.id.customer_image);
            jobTitle = (iBUILDTextView) itemView.findViewById(R.id.customer_name);
            jobPayRate = (iBUILDTextView) itemView.findViewById(R.id.quote);
            jobLocation = (iBUILDTextView) itemView.findViewById(R.id.job_location);
            jobId = (iBUILDTextView) itemView.findViewById(R.id.job_id);
            jobBusinessName = (iBUILDTextView) itemView.findViewById(R.id.artist_name);
            jobApplicationDeadline = (iBUILDTextView) itemView.findViewById(R.id.artist_note);
            jobSkills = (iBUILDTextView) itemView.findViewById(R.id.customer_email);
            jobStartDate = (iBUILDTextView) itemView.findViewById(R.id.customer_phone);
            jobExperienceLevel = (iBUILDTextView) itemView.findViewById(R.id.artist_email);
            jobEndDate = (iBUILDTextView) itemView.findViewById(R.id.artist_phone);
            jobDescription = (iBUILDTextView) itemView.findViewById(R.id.customer_note);
            viewProjectDetailsButton = (iBUILDButton) itemView.findViewById(R.id.call_customer);
            viewTimesheetsButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);
            callButton = (iBUILDButton) itemView.findViewById(R.id.call);
            messageButton = (iBUILDButton) itemView.findViewById(R.id.message);

            projectName = (iBUILDTextView) itemView.findViewById(R.id.category_title);
            projectProposedStartDate = (iBUILDTextView) itemView.findViewById(R.id.event_time);
            projectProposedEndDate = (iBUILDTextView) itemView.findViewById(R.id.event_date);
            projectLocation = (iBUILDTextView) itemView.findViewById(R.id.event_location);
            projectDescription = (iBUILDTextView) itemView.findViewById(R.id.category_sub_title);


            // The bold font goes to the job title, project name and business name; the other
            // labels and buttons use the regular app font.
            Typeface defaultFont = AppConfig.getAppFont(mContext);
            jobTitle.setTypeface(AppConfig.getAppFontBold(mContext));
            projectLocation.setTypeface(defaultFont);
            projectProposedEndDate.setTypeface(defaultFont);
            jobId.setTypeface(defaultFont);
            jobLocation.setTypeface(defaultFont);
            projectProposedEndDate.setTypeface(defaultFont);
            viewTimesheetsButton.setTypeface(defaultFont);
            viewProjectDetailsButton.setTypeface(defaultFont);
            projectName.setTypeface(AppConfig.getAppFontBold(mContext));
            projectDescription.setTypeface(defaultFont);
            jobDescription.setTypeface(defaultFont);
            jobBusinessName.setTypeface(AppConfig.getAppFontBold(mContext));
            jobApplicationDeadline.setTypeface(defaultFont);
            jobSkills.setTypeface(defaultFont);
            jobStartDate.setTypeface(defaultFont);
            jobExperienceLevel.setTypeface(defaultFont);
            jobEndDate.setTypeface(defaultFont);
            callButton.setTypeface(defaultFont);
            messageButton.setTypeface(defaultFont);
            jobPayRate.setTypeface(defaultFont);

            viewProjectDetailsButton.setText(R.string.reject);
            viewTimesheetsButton.setText(R.string.approve);

            // A progress-style dialog is built once per holder, tinted with the accent colour and
            // cancellable by the user.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            pDialog.setCancelable(true);

        }

    }

    /**
     * Wires the row and its buttons for one bound item. Handlers capture the item and write into
     * the shared session before starting SharedMainActivity; the intent carries only the screen
     * name under ExtrasTag.name, so job and user identity are available only from the session
     * values set here.
     */
    private void quoteClick(final itemViewHolder holder, final Approved_Jobs_Model currentlySelectedItem) {
        holder.GeneralLayout.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {

                session.setUserProfileToViewId(currentlySelectedItem.getUserId());
                // The full name is joined with single spaces, then every double space is replaced
                // by one; for first name Ann, an empty last name and surname Lee, the joined text
                // Ann, two spaces, Lee becomes Ann Lee.
                session.setUserProfileToViewName((currentlySelectedItem.getFirstName() + " " + currentlySelectedItem.getLastName() + " " + currentlySelectedItem.getSurname()).replace("  ", " "));
                session.setJobBeingViewed_NAME(currentlySelectedItem.getTitle());
                session.setJobBeingViewed_ID(currentlySelectedItem.getJobId());
                Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.JOB_SPECIFIC_VIEW_ACTIVITY_NAME_ALL);
                Utils.startActivity(mContext, intent);
            }
        });

        // Sets the worker and user profile IDs to the same user and clears the business being
        // viewed before opening the timesheet screen.
        holder.viewTimesheetsButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {
                session.setWorkerProfileToViewId(currentlySelectedItem.getUserId());
                session.setUserProfileToViewId(currentlySelectedItem.getUserId());
                session.setUserProfileToViewName((currentlySelectedItem.getFirstName() + " " + currentlySelectedItem.getLastName() + " " + currentlySelectedItem.getSurname()).replace("  ", " "));
                session.setJobBeingViewed_ID(currentlySelectedItem.getJobId());
                session.setJobBeingViewed_NAME(currentlySelectedItem.getTitle());
                session.setBusinessBeingViewedId(null);


                session.setUserProfileToViewId(currentlySelectedItem.getUserId());
                session.setUserProfileToViewName((currentlySelectedItem.getFirstName() + " " + currentlySelectedItem.getLastName() + " " + currentlySelectedItem.getSurname()).replace("  ", " "));

                Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.JOB_TIMESHEETS_VIEW_ACTIVITY_NAME);
                Utils.startActivity(mContext, intent);
            }
        });

        // Opens the same job-specific screen as tapping the row, after recording the same user and
        // job in the session.
        holder.viewProjectDetailsButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {
                session.setUserProfileToViewId(currentlySelectedItem.getUserId());
                session.setUserProfileToViewName((currentlySelectedItem.getFirstName() + " " + currentlySelectedItem.getLastName() + " " + currentlySelectedItem.getSurname()).replace("  ", " "));

                session.setJobBeingViewed_NAME(currentlySelectedItem.getTitle());
                session.setJobBeingViewed_ID(currentlySelectedItem.getJobId());
                Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.JOB_SPECIFIC_VIEW_ACTIVITY_NAME_ALL);
                Utils.startActivity(mContext, intent);
            }
        });

        holder.messageButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {

            }
        });


    }

}
