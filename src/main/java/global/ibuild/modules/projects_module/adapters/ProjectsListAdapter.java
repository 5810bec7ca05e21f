/*
 * Supplies the project rows for a RecyclerView whose list mixes several DisplayableItem kinds,
 * claiming only the Projects_Model entries. A created holder is filled by bindData, which writes
 * the project's fields and picks button labels from the logged-in role and the project status. It
 * then attaches click handlers that record the chosen project in the shared SessionManager before
 * opening a details, development, bids, quote or workers screen. The quotations button decides
 * what to do by reading back its own label, so labels and handlers must stay in step. Deletion
 * asks for confirmation, sends an HTTP DELETE through Volley and, on error code 0, removes the row
 * via the parent ProjectsAppAdapter.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import global.ibuild.modules.projects_module.activities.DevelopmentWorksActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.chats.ItemPicker;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProjectsListAdapter implements AdapterDelegate<List<DisplayableItem>> {
    /**
     * Log tag for the delete response and the circle progress listener.
     */
    private static String TAG = ProjectsListAdapter.class.getSimpleName();
    private final Context mContext;
    /**
     * Parent adapter that owns the list; deleteProject calls its removeItem once the server
     * confirms the deletion.
     */
    private final ProjectsAppAdapter ProjectCategoriesAppAdapter;
    private DAO dao;
    /**
     * Set only when the hosting context implements ItemPicker; when non-null, rows work as a
     * picker instead of opening screens.
     */
    private ItemPicker itemPicker;
    /**
     * Shared session that holds the logged-in role, user and business ids and the project
     * currently being viewed.
     */
    private SessionManager session;

    /**
     * Keeps the context for resources, dialogs and intents, and switches the adapter into picker
     * mode when that context is an ItemPicker.
     */
    ProjectsListAdapter(@NonNull ProjectsAppAdapter ProjectCategoriesAppAdapter, Context mycontext) {
        this.mContext = mycontext;
        this.ProjectCategoriesAppAdapter = ProjectCategoriesAppAdapter;
        this.session = SessionManager.session();
        if (mContext instanceof ItemPicker) {
            this.itemPicker = (ItemPicker) mContext;
        }
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Claims a position only when its item is a Projects_Model, so the cast in
        // onBindViewHolder cannot fail for positions this delegate accepted.
        return (items.get(position) instanceof Projects_Model);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);

    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // Both casts rely on isForViewType having accepted this position and on onCreateViewHolder
        // having produced an itemViewHolder.
        bindData((itemViewHolder) holder, (Projects_Model) items.get(position), position);
    }

    public void resetItems(List<Projects_Model> newDataSet) {
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_projects, parent, false);
        return new itemViewHolder(view);
    }

    /**
     * Fills one row and wires its three click targets; each listener captures this row's project,
     * so a recycled holder gets fresh listeners on every bind.
     */
    private void bindData(@NonNull final RecyclerView.ViewHolder genericHolder, @NonNull final Projects_Model currentlySelectedItem, final int position) {
        itemViewHolder holder = (itemViewHolder) genericHolder;
        if (!currentlySelectedItem.getProjectName().equals("")) {
            holder.projectName.setText((currentlySelectedItem.getProjectName()));

        }

        if (!currentlySelectedItem.getProjectDescription().equals("")) {
            holder.projectDescription.setText((currentlySelectedItem.getProjectDescription()));

        }
        // The description is written but the view is hidden for every row.
        holder.projectDescription.setVisibility(View.GONE);

        if (currentlySelectedItem.getProjectStatus() != null) {
            // The status is localized and wrapped in a font tag so Html.fromHtml shows it in that
            // colour.
            String status = "<font color='#10345C'>" + currentlySelectedItem.getProjectStatus().localize(mContext) + "</font>";
            holder.projectCurrentStatus.setText(Html.fromHtml(status));
        }

        if (!currentlySelectedItem.getProjectLocation().equals("")) {
            String location = "<font color='#10345C'>" + currentlySelectedItem.getProjectLocation() + "</font>";
            holder.projectLocation.setText(Html.fromHtml(location));
        }

        // Tints the location icon's drawable with the accent colour on every bind.
        holder.locationIconImage.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);


        // Prefers the actual start date and falls back to the proposed one; the view is hidden
        // just below, so only its text changes.
        if (currentlySelectedItem.getProjectAStartDate() != null) {
            holder.projectProposedDate.setText(Utils.prettyPrintDateTime(currentlySelectedItem.getProjectAStartDate(), Utils.PrettyDateType.COZY));
        } else {
            holder.projectProposedDate.setText(Utils.prettyPrintDateTime(currentlySelectedItem.getProjectPStartDate(), Utils.PrettyDateType.COZY));
        }
        String creationDate = "<font color='#666666'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getProjectCreationDate(), Utils.PrettyDateType.COZY) + "</font>";
        holder.projectCreationDate.setText(Html.fromHtml(creationDate));
        holder.projectProposedDate.setVisibility(View.GONE);

        if (currentlySelectedItem.getProjectType() != null) {
            // The localized type name is coloured, then substituted into the type_with_arg string
            // before the whole thing is parsed as HTML.
            String projectType = "<font color='#10345C'>" + currentlySelectedItem.getProjectType().localize(AppController.getAppContext()) + "</font>";
            holder.projectType.setText(Html.fromHtml(mContext.getString(R.string.type_with_arg, projectType)));
        }
        holder.projectImage.setVisibility(View.VISIBLE);

        // A non-empty image URL that does not contain "default" is loaded through Picasso with
        // ibuild_default as the error image; anything else shows ibuild_default directly.
        if (currentlySelectedItem.getProjectImage().length() > 0 && !currentlySelectedItem.getProjectImage().contains("default")) {
            Utils.getPicasso(mContext).load(currentlySelectedItem.getProjectImage()).error(R.drawable.ibuild_default).into(holder.projectImage);
        } else {
            holder.projectImage.setImageResource(R.drawable.ibuild_default);
        }
        Utils.LogD("projectimages", currentlySelectedItem.getProjectImage());
        // For repair, continuing and new projects this replaces the image with a type icon; other
        // types keep the picture set above.
        showProjectTypeIcon(currentlySelectedItem, genericHolder);
        // Default labels, overridden below by role and status; the quotations click handler reads
        // these labels back to choose its action.
        holder.requestQuotations.setText(R.string.works);
        holder.viewProject.setText(R.string.view_project);

        UserRoleModel currentUserRole = session.getUserTypeCurrentlyLoggedIn();
        // Roles are compared by reference with the AppConfig role constants. A customer who owns
        // the project or a contractor keeps works/view project; a customer viewing someone else's
        // project keeps the defaults; any other role gets a single view project button.
        if (currentUserRole == AppConfig.customer) {
            if (currentlySelectedItem.getUid().equals(session.getUserId())) {
                holder.requestQuotations.setText(R.string.works);
                holder.viewProject.setText(R.string.view_project);

            } else {
                Utils.doNothing();
            }
        } else {
            if (currentUserRole == AppConfig.contractor) {
                holder.requestQuotations.setText(R.string.works);
                holder.viewProject.setText(R.string.view_project);

            } else {
                holder.requestQuotations.setText(R.string.view_project);
                holder.viewProject.setVisibility(View.GONE);

            }
        }

        // Runs after the role block so status wins for customers: DRAFTS becomes post bid / view
        // draft and BID becomes view bids / view project; other statuses keep the role labels.
        if ((session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer)) {
            if (currentlySelectedItem.getProjectStatus() == ProjectStatus.DRAFTS) {
                holder.requestQuotations.setText(R.string.post_bid);
                holder.viewProject.setText(R.string.view_draft);

            }
            if (currentlySelectedItem.getProjectStatus() == ProjectStatus.BID) {
                holder.requestQuotations.setText(R.string.view_bids);
                holder.viewProject.setText(R.string.view_project);

            }

        }

        // Sub-project markers start hidden and are shown only when the parent id is present and
        // not 0 and a business id exists; the same test drives the session flags in
        // setSessionData.
        holder.subProjectView.setVisibility(View.GONE);
        holder.subProjectTag.setVisibility(View.GONE);
        if (currentlySelectedItem.getParentId() != null) {
            if (!currentlySelectedItem.getParentId().is((long) 0)) {
                if (currentlySelectedItem.getBusinessId() != null) {
                    holder.subProjectView.setVisibility(View.VISIBLE);
                    holder.subProjectTag.setVisibility(View.VISIBLE);
                }
            }

        }


        // Tapping the card hands the project to the picker when there is one; otherwise it opens
        // the project like the view button does.
        holder.categoryCardview.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {
                if (itemPicker != null) {
                    itemPicker.onProjectSelected(currentlySelectedItem);
                } else {
                    openProjectsActivity(currentlySelectedItem);
                }
            }
        });

        holder.viewProject.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });

        holder.requestQuotations.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {
                // Session data is stored first so whichever screen opens below reads the selected
                // project and business ids.
                setSessionData(currentlySelectedItem);
                // The action is chosen by matching the current label against string resources, so
                // the label must equal one of these strings exactly; any other label falls through
                // to opening the project.
                String buttonText = holder.requestQuotations.getText().toString();
                if (buttonText.equals(mContext.getString(R.string.hire_workers))) {
                    Intent intent;
                    intent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.WORKERS_VIEW_ACTIVITY_NAME);

                    Utils.startActivity(mContext, intent);
                } else {
                    if (buttonText.equals(mContext.getString(R.string.delete_project))) {

                        // Asks for confirmation first; deletion starts only from the dialog's
                        // delete button.
                        initiateConfirmationDialog(mContext.getString(R.string.delete_project), mContext.getString(R.string.are_you_sure_you_want_to_delete_project_with_arg, currentlySelectedItem.getCustomerName()), holder, currentlySelectedItem);
                    } else if (buttonText.equals(mContext.getString(R.string.view_bids))) {
                        session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                        Intent intent;
                        intent = Utils.Intent(mContext, SharedMainActivity.class);
                        Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.BIDS_VIEW_ACTIVITY_NAME);

                        Utils.startActivity(mContext, intent);
                    } else if (buttonText.equals(mContext.getString(R.string.post_bid))) {
                        session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                        Intent intent;
                        intent = Utils.Intent(mContext, RequestQuoteActivity.class);
                        Utils.putIntentExtra(intent, ExtrasTag.item_type, RequestQuoteActivity.Type.GENERAL);
                        Utils.putIntentExtra(intent, ExtrasTag.requestType, RequestQuoteActivity.RequestType.BID);
                        // The quote screen receives the project id as a String, whereas
                        // openProjectsActivity passes the raw value.
                        Utils.putIntentExtra(intent, ExtrasTag.projectId, String.valueOf(currentlySelectedItem.getProjectId().val()));
                        Utils.startActivity(mContext, intent);
                    } else {
                        openProjectsActivity(currentlySelectedItem);

                    }
                }
            }
        });

        // In picker mode both buttons are hidden, leaving the card tap as the only action.
        if (itemPicker != null) {
            holder.viewProject.setVisibility(View.GONE);
            holder.requestQuotations.setVisibility(View.GONE);
        }
        // Drawn last so every bind restarts the bar's animation for this project's percentage.
        handleProgressIndicatorHorizontal(currentlySelectedItem.getCompletionPercentage(), holder);

    }

    /**
     * Picks the icon by comparing the localized type name with the localized labels, so the match
     * follows the current locale's strings rather than the enum value.
     */
    private void showProjectTypeIcon(@NonNull Projects_Model currentlySelectedItem, @NonNull RecyclerView.ViewHolder genericHolder) {
        if (currentlySelectedItem.getProjectType() != null) {
            itemViewHolder holder = (itemViewHolder) genericHolder;
            if (currentlySelectedItem.getProjectType().localize(AppController.getAppContext()).contentEquals(mContext.getString(R.string.project_type_repair))) {
                holder.projectImage.setImageResource(R.drawable.repair_color);
            } else if (currentlySelectedItem.getProjectType().localize(AppController.getAppContext()).contentEquals(mContext.getString(R.string.project_type_continuing))) {
                holder.projectImage.setImageResource(R.drawable.renovation_color);
            } else if (currentlySelectedItem.getProjectType().localize(AppController.getAppContext()).contentEquals(mContext.getString(R.string.project_type_new))) {
                holder.projectImage.setImageResource(R.drawable.new_home_color);
            }
        }
    }

    /**
     * Builds a cancelable two-button dialog; cancel only dismisses, and delete calls deleteProject
     * with the same holder and project.
     */
    private void initiateConfirmationDialog(String title, String message, itemViewHolder holder, Projects_Model currentlySelectedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // Do Nothing
                })
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    deleteProject(holder, currentlySelectedItem);
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteProject(itemViewHolder holder, Projects_Model currentlySelectedItem) {
        // Uses the row's own progress dialog, which is hidden again in both the success and the
        // error callback.
        holder.pDialog.setTitleText(mContext.getString(R.string.deleting_project___));
        holder.pDialog.show();

        Map<String, String> header = new HashMap<>();

        // The URL is the projects endpoint followed by "/" and the project id's string form.
        String url = AppConfig.PROJECTS_URL() + "/" + currentlySelectedItem.getProjectId();
        // The DELETE carries an empty JSON object as its body; the user headers come from
        // getHeadersForJsonUSER.
        final JsonObjectRequest stringreq = new IbuildJsonObjectRequest(Request.Method.DELETE, url, new JSONObject(header), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "PAYMENT REQUEST REPONSE: ", response);
                holder.pDialog.hide();
                try {

                    // The server message is shown whatever the result; only error code 0 removes
                    // the row from the parent adapter, and any other code leaves the list
                    // unchanged.
                    String message = response.getString("message");
                    int errorCode = Utils.getErrorCode(response);
                    Utils.toast(mContext, message);
                    if (errorCode == 0) {

                        ProjectCategoriesAppAdapter.removeItem(currentlySelectedItem);

                    } else {
                        Utils.doNothing();
                    }
                } catch (Exception e) {
                    // json error
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, url, response);
                }
            }
        }, volleyError -> {
            // Network or HTTP failures hide the dialog and show the error as a toast.
            holder.pDialog.hide();
            Utils.toastException(mContext, volleyError);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ProjectsListAdapter.this);
            }
        };
        // Adding request to request queue
        stringreq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue under the tag "re_login_social".
        AppController.getInstance().addToRequestQueue(stringreq, "re_login_social");

    }

    /**
     * Records the selected project in the session for the next screen. Both sub-project flags are
     * reset to false first, so values left by an earlier selection never carry over.
     */
    private void setSessionData(@NonNull Projects_Model currentlySelectedItem) {
        if (currentlySelectedItem.getProjectStatus() == ProjectStatus.DRAFTS) {
            UserRoleModel currentUserRole = session.getUserTypeCurrentlyLoggedIn();
            if (currentUserRole == AppConfig.customer) {
            }
        }
        // The project and business ids are stored unconditionally, even when the business id is
        // null.
        session.setProjectBeingViewedID(currentlySelectedItem.getProjectId());
        session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());

        session.setIsCurrentContractorOwnerOfThisSubProject(false);
        session.setIsProjectBeingViewedASubProject(false);

        // Example: parent id 12 with business id 7 marks a sub-project, and if the logged-in
        // business id is also 7 the current contractor is recorded as its owner; a parent id of 0
        // or null leaves both flags false.
        if (currentlySelectedItem.getParentId() != null) {
            if (!currentlySelectedItem.getParentId().is((long) 0)) {
                if (currentlySelectedItem.getBusinessId() != null) {
                    session.setIsProjectBeingViewedASubProject(true);
                    if (currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId())) {
                        session.setIsCurrentContractorOwnerOfThisSubProject(true);
                    }
                }
            }

        }
    }

    /**
     * Development projects go to the development works screen; every other type, including a null
     * type, goes to project details with the project id value.
     */
    private void openProjectsActivity(@NonNull Projects_Model currentlySelectedItem) {
        setSessionData(currentlySelectedItem);
        Intent intent;
        if (currentlySelectedItem.getProjectType() == ProjectType.DEVELOPMENT) {
            openDevelopmentActivity(currentlySelectedItem);
        } else {
            intent = Utils.Intent(mContext, ProjectDetailsActivity.class);
            Utils.putIntentExtra$(intent, ExtrasTag.projectId, currentlySelectedItem.getProjectId().val());
            Utils.startActivity(mContext, intent);

        }
    }

    /**
     * Besides the id, passes the project's name and location as extras for the development screen.
     */
    private void openDevelopmentActivity(@NonNull Projects_Model currentlySelectedItem) {
        setSessionData(currentlySelectedItem);
        Intent intent;
        intent = Utils.Intent(mContext, DevelopmentWorksActivity.class);
        Utils.putIntentExtra$(intent, ExtrasTag.projectId, currentlySelectedItem.getProjectId().val());
        Utils.putIntentExtra$(intent, ExtrasTag.name, currentlySelectedItem.getProjectName());
        Utils.putIntentExtra$(intent, ExtrasTag.location, currentlySelectedItem.getProjectLocation());
        Utils.startActivity(mContext, intent);

    }

    /**
     * Recolours the bar to a light grey track and accent fill, then animates from 0 to the
     * percentage with 1000 as the first argument. Rounding an int through float returns the same
     * number, so 45 becomes "45" in percent_with_arg.
     */
    private void handleProgressIndicatorHorizontal(int percent, @NonNull itemViewHolder holder) {
                    holder.mRoundedHorizontalProgressBar1.setProgressColors(ResourcesCompat.getColor(mContext.getResources(), R.color.color_grey_lighter, null),
                            ResourcesCompat.getColor(mContext.getResources(), R.color.colorAccent, null));
                    holder.mRoundedHorizontalProgressBar1.animateProgress(1000, 0,Math.round((float)percent));
                    holder.progressPercentageTV.setText(mContext.getString(R.string.percent_with_arg, Integer.toString(Math.round((float)percent))));

    }

    /**
     * Looks up one row's views once, applies the app typeface and creates the row's progress
     * dialog, so each bind and each delete reuses these objects.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {
        RoundedHorizontalProgressBar mRoundedHorizontalProgressBar1;

        private iBUILDTextView projectName;
        private iBUILDTextView projectCurrentStatus;
        private iBUILDTextView projectProposedDate;
        private iBUILDTextView projectCreationDate;
        private iBUILDTextView projectLocation;
        private iBUILDTextView projectDescription;
        private iBUILDTextView projectType;
        private ImageView projectImage;
        private LinearLayout categoryCardview;
        iBUILDButton viewProject;
        View subProjectView;
        TextView subProjectTag;
        iBUILDButton requestQuotations;
        iBUILDTextView progressPercentageTV;
        CircleProgressView mCircleView;
        ImageView locationIconImage;


        SweetAlertDialog pDialog;


        itemViewHolder(View itemView) {
            super(itemView);

            mRoundedHorizontalProgressBar1 = (RoundedHorizontalProgressBar) itemView.findViewById(R.id.progress_bar);
            projectName = (iBUILDTextView) itemView.findViewById(R.id.category_title);
            projectCurrentStatus = (iBUILDTextView) itemView.findViewById(R.id.event_time);
            projectProposedDate = (iBUILDTextView) itemView.findViewById(R.id.project_creation_date);
            projectCreationDate = (iBUILDTextView) itemView.findViewById(R.id.event_date);
            projectLocation = (iBUILDTextView) itemView.findViewById(R.id.event_location);
            projectDescription = (iBUILDTextView) itemView.findViewById(R.id.category_sub_title);
            projectType = (iBUILDTextView) itemView.findViewById(R.id.project_type);
            projectImage = (ImageView) itemView.findViewById(R.id.category_image);
            categoryCardview = (LinearLayout) itemView.findViewById(R.id.category_cardview_layout);
            viewProject = (iBUILDButton) itemView.findViewById(R.id.ibuild_status);
            subProjectView = (View) itemView.findViewById(R.id.sub_project_view);
            subProjectTag = (TextView) itemView.findViewById(R.id.project_sub_project_tag);
            requestQuotations = (iBUILDButton) itemView.findViewById(R.id.confirm_order);
            progressPercentageTV = (iBUILDTextView) itemView.findViewById(R.id.progress_percentage);
            mCircleView = (CircleProgressView) itemView.findViewById(R.id.circleView);
            locationIconImage=(ImageView) itemView.findViewById(R.id.location_image);
            // The circle view only logs progress changes; nothing in this adapter sets its value.
            mCircleView.setOnProgressChangedListener(progress -> Utils.LogD(TAG, "Progress Changed: ", progress));
            // The app font comes from AppConfig and is applied to the row's text views and
            // buttons.
            Typeface typeFace = AppConfig.getAppFont(mContext);
            projectName.setTypeface(typeFace);
            projectDescription.setTypeface(typeFace);
            viewProject.setTypeface(typeFace);
            projectLocation.setTypeface(typeFace);
            projectProposedDate.setTypeface(typeFace);
            projectCreationDate.setTypeface(typeFace);
            projectProposedDate.setTypeface(typeFace);
            requestQuotations.setTypeface(typeFace);
            projectType.setTypeface(typeFace);
            progressPercentageTV.setTypeface(typeFace);

            // One progress-style dialog per holder, tinted with the accent colour and cancelable;
            // deleteProject sets its title and shows it.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            pDialog.setCancelable(true);
        }

    }


    /**
     * Row holder with a single progress bar, found by an id from the googledirection library's
     * resources rather than the app's.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }

    }
}
