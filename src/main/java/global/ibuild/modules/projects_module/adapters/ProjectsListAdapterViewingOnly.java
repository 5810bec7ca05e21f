/*
 * Renders read-only project rows in a RecyclerView as one delegate of a delegating adapter.
 * isForViewType claims Projects_Model_Viewing items, onCreateViewHolder inflates the row layout,
 * and onBindViewHolder fills that row through bindData. Binding sets the text, the image and the
 * progress bar, then wires click listeners that store the project id in the shared SessionManager
 * before starting another screen. The action button's label decides where its click goes, so the
 * labels picked by role and status also act as routing keys. Deleting a project goes through a
 * confirmation dialog, then a Volley DELETE request, then removal of the row from the owning
 * ProjectsAppAdapter on success.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.at.grabner.circleprogress.CircleProgressView;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ProjectStatus;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.libraries.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.main_files.forms.request_quote.RequestQuoteActivity;
import global.ibuild.modules.projects_module.activities.DevelopmentDetailsActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.models.Projects_Model_Viewing;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProjectsListAdapterViewingOnly implements AdapterDelegate<List<DisplayableItem>> {
    /**
     * Log tag used by the delete response logging and by the circle-progress listener in each view
     * holder.
     */
    private static String TAG = ProjectsListAdapterViewingOnly.class.getSimpleName();
    private Context mContext;
    /**
     * Parent adapter that owns the item list; deleteProject calls its removeItem so a deleted
     * project disappears from the list.
     */
    private ProjectsAppAdapter ProjectCategoriesAppAdapter;
    /**
     * Process-wide session singleton, read for the user role and id, and written with the project
     * being viewed before any screen is opened.
     */
    private SessionManager session;

    private DAO dao;

    ProjectsListAdapterViewingOnly(ProjectsAppAdapter ProjectCategoriesAppAdapter,  Context mycontext) {
        this.mContext = mycontext;
        this.ProjectCategoriesAppAdapter = ProjectCategoriesAppAdapter;
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Only Projects_Model_Viewing items are claimed, which is what makes the unchecked casts
        // in onBindViewHolder and bindData hold.
        return items.get(position) instanceof Projects_Model_Viewing ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The view type argument is not used by onCreateSpineViewHolder; every row inflates the
        // same layout.
        return onCreateSpineViewHolder(parent,1);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
            bindData((itemViewHolder)holder,(Projects_Model_Viewing) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent,int viewType) {
        // Inflating with attachToRoot false lets the parent's layout params apply while
        // RecyclerView itself attaches the view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_projects, parent, false);
        return new itemViewHolder(view);
    }

    private void bindData(final RecyclerView.ViewHolder genericHolder, final Projects_Model_Viewing currentlySelectedItem, int position) {
        final itemViewHolder holder = (itemViewHolder) genericHolder;

        // Name and description are only written when non-empty; an empty value leaves whatever
        // text the view already holds.
        if (!currentlySelectedItem.getProjectName().equals("")) {
            holder.projectName.setText(currentlySelectedItem.getProjectName());
        }
        if (!currentlySelectedItem.getProjectDescription().equals("")) {
            holder.projectDescription.setText(currentlySelectedItem.getProjectDescription());
        }

        // The description is hidden regardless of the text set just above.
        holder.projectDescription.setVisibility(View.GONE);
        if (currentlySelectedItem.getProjectStatus() != null) {
            // The localized status is wrapped in a font tag so Html.fromHtml colours it; no text
            // is written when the status is null.
            String desc = "<font color='#10345C'>"+currentlySelectedItem.getProjectStatus().localize(mContext)+"</font>";
            holder.projectCurrentStatus.setText (Html.fromHtml(desc));
        }

        if (!currentlySelectedItem.getProjectLocation().equals("")) {
            String desc = "<font color='#10345C'>"+currentlySelectedItem.getProjectLocation()+"</font>";
            holder.projectLocation.setText (Html.fromHtml(desc));
        }
        // Tints the location icon's drawable with the accent colour using SRC_ATOP.
        holder.locationIconImage.getDrawable().setColorFilter( mContext.getResources().getColor(R.color.colorAccent) , PorterDuff.Mode.SRC_ATOP);

        // The actual start date takes priority; the proposed start date is shown only when no
        // actual date exists. The view is hidden further down.
        if (currentlySelectedItem.getProjectAStartDate() != null) {
            holder.projectProposedDate.setText(Utils.prettyPrintDateTime(currentlySelectedItem.getProjectAStartDate(), Utils.PrettyDateType.COMPACT));
        }
        else {
            holder.projectProposedDate.setText(Utils.prettyPrintDateTime(currentlySelectedItem.getProjectPStartDate(), Utils.PrettyDateType.COMPACT));
        }
        // The creation date uses the COZY format and grey markup, while the start date above uses
        // COMPACT.
        String color = "<font color='#666666'>"+Utils.prettyPrintDateTime(currentlySelectedItem.getProjectCreationDate(),Utils.PrettyDateType.COZY)+"</font>";
        holder.projectCreationDate.setText (Html.fromHtml(color));

        holder.projectProposedDate.setVisibility(View.GONE);

        if (currentlySelectedItem.getProjectType() != null) {
            String desc = "<font color='#10345C'>"+currentlySelectedItem.getProjectType().localize(mContext)+"</font>";
            // The coloured type markup is placed into the type_with_arg template before parsing,
            // so the template's own text stays uncoloured.
            holder.projectType.setText (Html.fromHtml(mContext.getString(R.string.type_with_arg,desc)));
        }

        holder.projectImage.setVisibility(View.VISIBLE);
        // A remote image is loaded only when the string is non-empty and does not contain
        // "ongoing"; load failures show ibuild_default.
        if (currentlySelectedItem.getProjectImage().length() > 0 && !currentlySelectedItem.getProjectImage().contains("ongoing")) {
            Utils.getPicasso(mContext)
                    .load(currentlySelectedItem.getProjectImage())
                    .error(R.drawable.ibuild_default)
                    .into(holder.projectImage);
        } else {

            final TypedArray iconsArray = mContext.getResources().obtainTypedArray(R.array.categories_images_partying);

            final double r = Math.random();
            final double max = iconsArray.length();
            // Math.random() is in [0, 1), so num falls in [0, length-1]. For example, r = 0.73
            // with 10 entries gives num 7.
            final int num = (int) (r * max);

            holder.projectImage.setImageResource(iconsArray.getResourceId(num, R.drawable.default_avatar));
            // The TypedArray must be recycled once the resource id has been read.
            iconsArray.recycle();
        }

        // Default labels are set here, then possibly changed by the role branch and by the status
        // checks that follow.
        holder.requestQuotations.setText( R.string.milestones);
        holder.viewProject.setText( R.string.view_project);

        UserRoleModel userTypeCurrentlyLoggedIn = session.getUserTypeCurrentlyLoggedIn();
        // A customer who is not the project's owner keeps the default labels; an owner has them
        // set again to the same values.
        if (userTypeCurrentlyLoggedIn == AppConfig.customer) {
            if (currentlySelectedItem.getUid().equals(session.getUserId())) {
                holder.requestQuotations.setText( R.string.milestones);
                holder.viewProject.setText( R.string.view_project);
            }
            else {
                Utils.doNothing();
            }
        }
        else if (userTypeCurrentlyLoggedIn == AppConfig.contractor){
            holder.requestQuotations.setText( R.string.milestones);
            holder.viewProject.setText( R.string.view_project);
        }
        else {
            // Roles other than customer and contractor get a single "view project" button. That
            // label still falls into the final else of the click handler and opens the milestones
            // screen.
            holder.requestQuotations.setText( R.string.view_project);
            holder.viewProject.setVisibility(View.GONE);
        }
        // Status checks run after the role branch, so DRAFTS and BID override any role-based
        // label.
        if (currentlySelectedItem.getProjectStatus() == ProjectStatus.DRAFTS) {
            holder.requestQuotations.setText( R.string.post_bid);
            holder.viewProject.setText( R.string.view_draft);
        }
        if (currentlySelectedItem.getProjectStatus() == ProjectStatus.BID) {
            holder.requestQuotations.setText( R.string.view_quotes);
            holder.viewProject.setText( R.string.view_project);
        }

        // The card and the viewProject button both route through openProjectsActivity, which sets
        // session data itself.
        holder.categoryCardview.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                ProjectsListAdapterViewingOnly.this.openProjectsActivity(currentlySelectedItem);
            }
        });
        holder.viewProject.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                ProjectsListAdapterViewingOnly.this.openProjectsActivity(currentlySelectedItem);
            }
        });
        holder.requestQuotations.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {

                // Session data is written first because the target screens started below get only
                // a name extra, or just quote extras, rather than the project id.
                setSessionData(currentlySelectedItem);

                // The button's current label is compared against localized strings, so changing
                // the labels set above or their string resources changes where this click goes.
                final String text = holder.requestQuotations.getText().toString();

                    if (text.equals(mContext.getString(R.string.hire_workers))) {
                        Intent i = Utils.Intent(mContext,SharedMainActivity.class);
                        Utils.putIntentExtra(i, ExtrasTag.name, ActivityName.WORKERS_VIEW_ACTIVITY_NAME);
                        Utils.startActivity(mContext, i);
                    }
                    else if (text.equals( mContext.getString(R.string.delete_project))) {
                        initiateConfirmationDialog(mContext.getString(R.string.delete_project),
                                mContext.getString(R.string.are_you_sure_you_want_to_delete_project_with_arg, currentlySelectedItem.getCustomerName()),
                                holder, currentlySelectedItem);
                    }
                    else if (text.equals( mContext.getString(R.string.view_quotes))) {
                        Intent i = Utils.Intent(mContext,SharedMainActivity.class);
                        Utils.putIntentExtra(i, ExtrasTag.name, ActivityName.BIDS_VIEW_ACTIVITY_NAME);
                        Utils.startActivity(mContext, i);
                    }
                    else if (text.equals( mContext.getString(R.string.post_bid))) {
                        Intent i = Utils.Intent(mContext, RequestQuoteActivity.class);
                        Utils.putIntentExtra(i, ExtrasTag.item_type, RequestQuoteActivity.Type.GENERAL);
                        Utils.putIntentExtra(i, ExtrasTag.requestType, RequestQuoteActivity.RequestType.BID);
                        // The project id is sent as a String extra here, while
                        // openProjectsActivity passes the raw val().
                        Utils.putIntentExtra(i, ExtrasTag.projectId, String.valueOf(currentlySelectedItem.getProjectId().val()));
                        Utils.startActivity(mContext, i);
                    }
                    else {
                        Intent i = Utils.Intent(mContext,SharedMainActivity.class);
                        Utils.putIntentExtra(i, ExtrasTag.name, ActivityName.MILESTONES_VIEW_ACTIVITY_NAME);
                        Utils.startActivity(mContext, i);
                }


            }
        });

        // The progress bar is animated on every bind, starting from 0.
        handleProgressIndicatorHorizontal(currentlySelectedItem.getCompletionPercentage(),holder);

        // Both action buttons end up GONE after each bind, whatever labels or visibility were set
        // earlier, so the card click is the visible way into a project.
        holder.requestQuotations.setVisibility(View.GONE);
        holder.viewProject.setVisibility(View.GONE);
    }


    /**
     * Cancel dismisses the dialog and does nothing else; only the positive button triggers the
     * network delete, using the same holder so that row's progress dialog is shown.
     */
    private void initiateConfirmationDialog (String Title, String message,final itemViewHolder genericHolder,final Projects_Model_Viewing currentlySelectedItem) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(Title).setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, id) -> { })
                .setPositiveButton(R.string.delete, (dialog, id) -> deleteProject(genericHolder, currentlySelectedItem));
        final AlertDialog alert11 = alert.create();
        alert11.show();




    }

    /**
     * Shows the holder's own progress dialog, sends the DELETE, and hides the dialog in both the
     * success and the error callbacks.
     */
    private void deleteProject(final itemViewHolder holder, final Projects_Model_Viewing currentlySelectedItem) {
        holder.pDialog.setTitleText(mContext.getString(R.string.deleting_project___));
        holder.pDialog.show();


        Map<String, String> params = new HashMap<>();

        // The project id object is appended through string concatenation, so the path segment is
        // whatever that object's toString gives.
        final String url = AppConfig.PROJECTS_URL()+"/"+currentlySelectedItem.getProjectId();
        // The request body is an empty JSON object; the URL alone identifies the project.
        JsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.DELETE, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.LogI(TAG, "PAYMENT REQUEST REPONSE: ", response);
                        holder.pDialog.hide();
                        try {
                            // A response without "message" throws here, and the exception handler
                            // catches it before any toast or removal happens.
                            final String msg = response.getString("message");
                            final int errorCode = Utils.getErrorCode(response);
                            Utils.toast(mContext, msg);
                            // Only error code 0 removes the row from the parent adapter; any other
                            // code shows the server message and keeps the row.
                            if (errorCode == 0) {
                                ProjectCategoriesAppAdapter.removeItem(currentlySelectedItem);
                            } else { Utils.doNothing(); }
                        } catch (final Exception e) { ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, url, response); }
                    }
                }, e -> { holder.pDialog.hide(); Utils.toastException(mContext, e); })
        {
            @Override
            public Map<String, String> getHeaders() { return AppConfig.getHeadersForJsonUSER(session, ProjectsListAdapterViewingOnly.this); }
        };
        // The first argument is Volley's initial timeout in milliseconds; the retry count and
        // backoff multiplier use Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request, "re_login_social");
    }

    private void setSessionData(Projects_Model_Viewing currentlySelectedItem) {
        session.setProjectBeingViewedID(currentlySelectedItem.getProjectId());
        // The business id is cleared so screens reading the session treat this as a project view
        // rather than a business view.
        session.setBusinessBeingViewedId(null);
    }

    private void openProjectsActivity(Projects_Model_Viewing currentlySelectedItem) {
        setSessionData(currentlySelectedItem);
        Intent intent = null;
        // Development projects open their own details screen with just the project id; every other
        // type gets the project details screen plus event-style extras.
        if (currentlySelectedItem.getProjectType() == ProjectType.DEVELOPMENT) {
            intent = Utils.Intent(mContext, DevelopmentDetailsActivity.class);
            Utils.putIntentExtra$(intent, ExtrasTag.projectId, currentlySelectedItem.getProjectId().val());
        }
        else {
            intent = Utils.Intent(mContext,ProjectDetailsActivity.class);
            Utils.putIntentExtra$(intent, ExtrasTag.projectId, currentlySelectedItem.getProjectId().val());

            // The project id is passed again under event_id, next to the name, the owner uid and
            // an empty image value.
            Utils.putIntentExtra(intent, ExtrasTag.event_id, currentlySelectedItem.getProjectId().val());
            Utils.putIntentExtra(intent, ExtrasTag.event_name, currentlySelectedItem.getProjectName());
            Utils.putIntentExtra(intent, ExtrasTag.uid, currentlySelectedItem.getUid().val());
            Utils.putIntentExtra(intent, ExtrasTag.event_image, "");
            Utils.putIntentExtra(intent, ExtrasTag.event_image, "");
        }
        Utils.startActivity(mContext,intent);
    }

    private void handleProgressIndicatorHorizontal(int progressValue, itemViewHolder holder) {

        // The two colours are resolved without a theme, which is why null is passed to
        // ResourcesCompat.getColor.
        holder.mRoundedHorizontalProgressBar1.setProgressColors(ResourcesCompat.getColor(mContext.getResources(), R.color.color_grey_lighter, null)
                ,ResourcesCompat.getColor(mContext.getResources(), R.color.colorAccent, null));

        // Animates over 1000 ms from 0 to the given value. Math.round on an int goes through the
        // float overload and returns the same number.
        holder.mRoundedHorizontalProgressBar1.animateProgress(1000, 0, Math.round(progressValue));
        float fNum = (float)progressValue;
        // The value becomes plain digits for percent_with_arg; for example, 45 becomes "45" in the
        // template.
        String percentText = Integer.toString(Math.round(fNum));
        holder.progressPercentageTV.setText(mContext.getString(R.string.percent_with_arg,percentText));
    }

    /**
     * Holder for a row that contains only a progress bar, looked up by the progressBar id.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * This is a non-static inner class so the constructor can reach mContext and TAG. Field
     * initializers run after super(view) has set itemView, so the findViewById calls below see the
     * inflated row.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {
        RoundedHorizontalProgressBar mRoundedHorizontalProgressBar1 = itemView.findViewById(R.id.progress_bar);
        private iBUILDTextView projectName = itemView.findViewById(R.id.category_title);
        private iBUILDTextView projectCurrentStatus = itemView.findViewById(R.id.event_time);
        /**
         * This field points at the project_creation_date view but holds the start date; the
         * creation date goes into event_date.
         */
        private iBUILDTextView projectProposedDate = itemView.findViewById(R.id.project_creation_date);

        private iBUILDTextView projectCreationDate = itemView.findViewById(R.id.event_date);
        private iBUILDTextView projectLocation = itemView.findViewById(R.id.event_location);
        private iBUILDTextView projectDescription = itemView.findViewById(R.id.category_sub_title);

        private iBUILDTextView projectType = itemView.findViewById(R.id.event_type);
        private ImageView projectImage = itemView.findViewById(R.id.category_image);
        private LinearLayout categoryCardview = itemView.findViewById(R.id.category_cardview_layout);

        iBUILDButton viewProject = itemView.findViewById(R.id.ibuild_status);
        iBUILDButton requestQuotations = itemView.findViewById(R.id.confirm_order);
        iBUILDTextView progressPercentageTV = itemView.findViewById(R.id.progress_percentage);

        CircleProgressView mCircleView = itemView.findViewById(R.id.circleView);

        /**
         * Each holder owns one progress dialog built from the adapter's context, and deleteProject
         * shows and hides it.
         */
        SweetAlertDialog pDialog;
        ImageView locationIconImage = itemView.findViewById(R.id.location_image);

        itemViewHolder(View view) {
            super(view);

            // The circle view's progress changes are only logged; binding never sets its value.
            mCircleView.setOnProgressChangedListener(value -> Utils.LogD(TAG, "Progress Changed: ", value));

            Typeface appFont = AppConfig.getAppFont(mContext);

            projectName.setTypeface(appFont);
            projectDescription.setTypeface(appFont);
            viewProject.setTypeface(appFont);
            projectLocation.setTypeface(appFont);
            projectProposedDate.setTypeface(appFont);

            projectCreationDate.setTypeface(appFont);
            projectProposedDate.setTypeface(appFont);


            requestQuotations.setTypeface(appFont);
            projectType.setTypeface(appFont);
            progressPercentageTV.setTypeface(appFont);

            // The dialog is created once per holder and reused across rebinds. setCancelable(true)
            // lets the user dismiss it while a delete is still running.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(mContext,R.color.colorAccent));
            pDialog.setCancelable(true);


        }
    }

    public void resetItems(List<Projects_Model_Viewing> newDataSet){
    }
}
