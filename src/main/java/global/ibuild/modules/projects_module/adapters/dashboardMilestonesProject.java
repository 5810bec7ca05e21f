/*
 * Binds each milestone into a list_row_milestones row and turns taps on that row into navigation
 * or server calls. bindData fills the texts. It then picks which action buttons show from the
 * milestone's status and the logged-in user's role, hides any the user lacks permission for, and
 * calls categoryClick to attach listeners. The listeners write the chosen milestone into the
 * session before opening SharedMainActivity or CreatingMilestoneBOQActivity, or route through
 * processOnClickFunctions to a confirm dialog. A confirmed action sends a Volley request to the
 * milestones endpoint and shows a ProgressDialog stored on the holder, which the response listener
 * dismisses.
 */
package global.ibuild.modules.projects_module.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.MilestoneStatus;
import global.ibuild.modules.projects_module.activities.CreatingMilestoneBOQActivity;
import global.ibuild.modules.projects_module.fragments.MilestonesFragment;
import global.ibuild.modules.projects_module.models.Milestone_Incoming_BOQ2;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

    /**
     * Holders are MilestonesListAdapter.ClientsViewHolder, so the row views and the pDialog slot
     * come from that class; this adapter only fills and wires them.
     */
    class dashboardMilestonesProject extends RecyclerView.Adapter<MilestonesListAdapter.ClientsViewHolder> {

    /**
     * Used for string lookups, holder construction, intents and dialogs; row inflation uses the
     * parent's context instead.
     */
    private Context mContext;
    /**
     * Assigned straight from the constructor argument, so the caller's list is what every bind and
     * count reads.
     */
    private List<Milestones_Model> dataList;
    /**
     * Fetched once in the constructor; every role check and every value handed to the next screen
     * goes through this instance.
     */
    private SessionManager session;
    /**
     * Read only when building the approval URL, where its string form is appended as the
     * sender_wallet_id query value.
     */
    private ID.Wallet walletId;
    private static String TAG = "dashboardMilestonesProject";

    // Constructor
    dashboardMilestonesProject(Context context, ArrayList<Milestones_Model> cartegoryModels, Boolean notAD, ID.Wallet walletId) {

        this.dataList = cartegoryModels;
        this.mContext = context;
        this.session = SessionManager.session();
        this.walletId = walletId;
        // Build the image display options
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ibuild_default_bigger)
                .showImageForEmptyUri(R.drawable.ibuild_default_bigger).showImageOnFail(R.drawable.ibuild_default_bigger)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    @NonNull
    @Override
    public MilestonesListAdapter.ClientsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // No parent is passed to inflate, so the layout_ attributes on the row's root element are
        // not applied and RecyclerView supplies its own layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_milestones, null);

        // The holder receives the adapter's context, not the parent view's.
        return new MilestonesListAdapter.ClientsViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull final MilestonesListAdapter.ClientsViewHolder holder, int position) {
        // Position indexes dataList directly, so it must stay below getItemCount.
        Milestones_Model currentlySelectedItem = dataList.get(position);
        bindData(holder, currentlySelectedItem, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list shows no rows instead of throwing.
        return dataList != null ? dataList.size() : 0;
    }

    //****************************************************************************
    private void bindData(final MilestonesListAdapter.ClientsViewHolder genericHolder, final Milestones_Model currentlySelectedItem, final int position) {
        // Hide the optional views and buttons before binding
        genericHolder.milestoneDescription.setVisibility(View.GONE);
        // Holders are recycled, so any view a previous row left visible would carry into this one
        // unless it is reset here first.
        genericHolder.userName.setVisibility(View.GONE);
        genericHolder.userEmail.setVisibility(View.GONE);
        genericHolder.userMobile.setVisibility(View.GONE);
        genericHolder.expectedCompletionDate.setVisibility(View.GONE);
        genericHolder.expectedStartDate.setVisibility(View.GONE);
        genericHolder.milestoneStatus.setVisibility(View.GONE);
        genericHolder.cancelRequestButton.setVisibility(View.GONE);
        genericHolder.editRequestButton.setVisibility(View.GONE);
        genericHolder.completeMilestoneButton.setVisibility(View.GONE);

        // always reset the text/visibility
        genericHolder.completeMilestoneButton.setText(R.string.complete_milestone);

        // The title row needs a name that is both non-null and non-empty; if either test fails the
        // row is hidden. fromHtml renders any markup inside the name rather than showing it
        // literally.
        if (currentlySelectedItem.getMilestoneName() != null) {
            if (!TextUtils.isEmpty(currentlySelectedItem.getMilestoneName())) {
                genericHolder.milestoneTitle.setText(Html.fromHtml(currentlySelectedItem.getMilestoneName()));
                genericHolder.milestoneTitle.setVisibility(View.VISIBLE);
            } else
                genericHolder.milestoneTitle.setVisibility(View.GONE);

        } else genericHolder.milestoneTitle.setVisibility(View.GONE);
        // The bold font is applied even when the title is hidden, so it is already in place when a
        // later bind shows the title.
        genericHolder.milestoneTitle.setTypeface(AppConfig.getAppFontBold(mContext));

        if (currentlySelectedItem.getDescription() != null) {
            // Example: description "Roof repair" becomes <font color='#10345C'>Roof repair</font>,
            // which is inserted into description_with_arg and rendered so that only the value is
            // coloured. The same wrap-and-format pattern repeats for each labelled field below.
            String text = "<font color='#10345C'>" + currentlySelectedItem.getDescription() + "</font>";
            genericHolder.milestoneDescription.setText(Html.fromHtml(mContext.getString(R.string.description_with_arg, text)));
            genericHolder.milestoneDescription.setVisibility(View.VISIBLE);
        } else genericHolder.milestoneDescription.setVisibility(View.GONE);

        if (currentlySelectedItem.getExpectedEndDate() != null) {
            // Dates are formatted by Utils.prettyPrintDateTime in its COZY style before they are
            // wrapped.
            String text = "<font color='#10345C'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getExpectedEndDate(), Utils.PrettyDateType.COZY) + "</font>";
            genericHolder.expectedCompletionDate.setText(Html.fromHtml(mContext.getString(R.string.expected_completion_date_with_arg, text)));
            genericHolder.expectedCompletionDate.setVisibility(View.VISIBLE);
        } else genericHolder.expectedCompletionDate.setVisibility(View.GONE);

        if (currentlySelectedItem.getExpectedStartDate() != null) {
            String text = "<font color='#10345C'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getExpectedStartDate(), Utils.PrettyDateType.COZY) + "</font>";
            genericHolder.expectedStartDate.setText(Html.fromHtml(mContext.getString(R.string.expected_start_date_with_arg, text)));
            genericHolder.expectedStartDate.setVisibility(View.VISIBLE);
        } else genericHolder.expectedStartDate.setVisibility(View.GONE);

        if (currentlySelectedItem.getLaborCostQuantity() != null) {
            // Formatted with CurrencyQuantity.prettyString, though the lines after the status
            // block hide this row again.
            String text = "<font color='#10345C'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getLaborCostQuantity()) + "</font>";
            genericHolder.milestoneLaborCost.setText(Html.fromHtml(mContext.getString(R.string.labor_cost_with_arg, text)));
            genericHolder.milestoneLaborCost.setVisibility(View.VISIBLE);
        } else genericHolder.milestoneLaborCost.setVisibility(View.GONE);

        if (currentlySelectedItem.getMaterialCostQuantity() != null) {
            // This text is overwritten a few lines below by the total-cost text.
            String text = "<font color='#10345C'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getMaterialCostQuantity()) + "</font>";
            genericHolder.milestoneMaterialsCost.setText(Html.fromHtml(mContext.getString(R.string.materials_cost_with_arg, text)));
            genericHolder.milestoneMaterialsCost.setVisibility(View.VISIBLE);
        } else genericHolder.milestoneMaterialsCost.setVisibility(View.GONE);


        if (currentlySelectedItem.getStatus() != null) {
            // The status enum supplies its own localized label.
            String text = "<font color='#10345C'>" + currentlySelectedItem.getStatus().localize(mContext) + "</font>";
            genericHolder.milestoneStatus.setText(Html.fromHtml(mContext.getString(R.string.status_with_arg, text)));
            genericHolder.milestoneStatus.setVisibility(View.VISIBLE);
        } else
            genericHolder.milestoneStatus.setVisibility(View.GONE);

        // The materials row is reused to show the value Utils.add returns for labor and materials,
        // formatted and inserted into total_cost_with_arg. Any exception from adding or formatting
        // shows error_getting_amount instead.
        try {
            genericHolder.milestoneMaterialsCost.setText(Html.fromHtml(mContext.getString(R.string.total_cost_with_arg, CurrencyQuantity.prettyString(Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity())))));
        } catch (Exception e) {
            genericHolder.milestoneMaterialsCost.setText(R.string.error_getting_amount);
        }
        // Visibility is set after the try, so the total or its error text always shows, even when
        // both cost fields were null, while the separate labor row is always hidden.
        genericHolder.milestoneMaterialsCost.setVisibility(View.VISIBLE);
        genericHolder.milestoneLaborCost.setVisibility(View.GONE);


        MilestoneStatus statusToUse = currentlySelectedItem.getStatus();

        // A switch on a null enum throws NullPointerException, so a missing status is handled here
        // first and shown as approved.
        if (statusToUse == null) {
            // no status: shown as approved
            genericHolder.milestoneStatus.setText(R.string.approved_1);
            genericHolder.cancelRequestButton.setVisibility(View.GONE);
            genericHolder.editRequestButton.setVisibility(View.GONE);
            genericHolder.completeMilestoneButton.setVisibility(View.VISIBLE);

            // Roles are compared by reference against the AppConfig constants, so the session must
            // hand back those same instances for a match.
            UserRoleModel session_now = session.getUserTypeCurrentlyLoggedIn();

            // Only a contractor keeps the complete button, labelled confirm_completion; customers
            // and every other role have it hidden.
            if (session_now == AppConfig.contractor) {
                genericHolder.completeMilestoneButton.setText(R.string.confirm_completion);
            } else if (session_now == AppConfig.customer) {
                genericHolder.completeMilestoneButton.setText(R.string.validate_completion);
                genericHolder.completeMilestoneButton.setVisibility(View.GONE);
            } else genericHolder.completeMilestoneButton.setVisibility(View.GONE);


            // as approved! GREEN!!!
            genericHolder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
        } else {

            // Each case sets the status text, the three buttons and the badge background. The
            // permission checks after the switch can only hide what a case showed.
            switch (statusToUse) {
                case COMPLETED:
                    // Customers and other roles get the same status text here; only the button
                    // differs.
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        genericHolder.milestoneStatus.setText(R.string.completed__pending_validation);
                    } else {
                        genericHolder.milestoneStatus.setText(R.string.completed__pending_validation);
                    }
                    genericHolder.cancelRequestButton.setVisibility(View.GONE);
                    genericHolder.editRequestButton.setVisibility(View.GONE);
                    genericHolder.completeMilestoneButton.setVisibility(View.GONE);
                    // Only the customer sees the complete button on a completed milestone,
                    // relabelled validate_completion.
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        genericHolder.completeMilestoneButton.setVisibility(View.VISIBLE);
                        genericHolder.completeMilestoneButton.setText(R.string.validate_completion);
                    }
                    // as pending
                    genericHolder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_real);
                    break;
                case ONGOING:
                    // All three buttons end up hidden for every role. The label set below only
                    // prepares the button's text.
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        genericHolder.milestoneStatus.setText(R.string.ongoing__pending_completion);
                    } else {
                        genericHolder.milestoneStatus.setText(R.string.ongoing__pending_completion);
                    }
                    genericHolder.cancelRequestButton.setVisibility(View.GONE);
                    genericHolder.editRequestButton.setVisibility(View.GONE);
                    genericHolder.completeMilestoneButton.setVisibility(View.GONE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        genericHolder.completeMilestoneButton.setVisibility(View.GONE);
                        genericHolder.completeMilestoneButton.setText(R.string.validate_completion);
                    } else {
                        genericHolder.completeMilestoneButton.setVisibility(View.GONE);
                        genericHolder.completeMilestoneButton.setText(R.string.confirm_completion);
                    }
                    // as approved! GREEN!!!
                    genericHolder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                    break;
                case APPROVED:
                    // Mirrors the null-status branch: a contractor sees confirm_completion, and
                    // any other role sees no complete button.
                    genericHolder.milestoneStatus.setText(R.string.approved_1);
                    genericHolder.cancelRequestButton.setVisibility(View.GONE);
                    genericHolder.editRequestButton.setVisibility(View.GONE);


                    UserRoleModel session_now =
                            session.getUserTypeCurrentlyLoggedIn();
                    genericHolder.completeMilestoneButton.setVisibility(View.VISIBLE);

                    if (session_now == AppConfig.contractor) {
                        genericHolder.completeMilestoneButton.setText(R.string.confirm_completion);
                    } else if (session_now == AppConfig.customer) {
                        genericHolder.completeMilestoneButton.setText(R.string.validate_completion);
                        genericHolder.completeMilestoneButton.setVisibility(View.GONE);
                    } else
                        genericHolder.completeMilestoneButton.setVisibility(View.GONE);

                    // as approved! GREEN!!!
                    genericHolder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                    break;
                case REJECTED:
                    // A rejected milestone offers no actions to anyone.
                    genericHolder.milestoneStatus.setText(R.string.rejected_1);
                    genericHolder.cancelRequestButton.setVisibility(View.GONE);
                    genericHolder.editRequestButton.setVisibility(View.GONE);
                    genericHolder.completeMilestoneButton.setVisibility(View.GONE);
                    // as rejected
                    genericHolder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_inactive);
                    break;
                case PENDING:
                    // The status text names who must act: the customer reads
                    // pending_your_approval, everyone else pending_customer_approval.
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        genericHolder.milestoneStatus.setText(R.string.pending_your_approval);
                    } else {
                        genericHolder.milestoneStatus.setText(R.string.pending_customer_approval);
                    }

                    // The button fields carry labels unrelated to their names. For non-customers,
                    // cancelRequestButton shows Edit and editRequestButton shows Delete; for
                    // customers they show Reject and Approve. The click listeners pass this
                    // displayed text to processOnClickFunctions, which dispatches on it.
                    if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.customer) {
                        genericHolder.cancelRequestButton.setText(R.string.edit);
                        genericHolder.editRequestButton.setText(R.string.delete);
                    } else {// me is customer

                        genericHolder.cancelRequestButton.setText(R.string.reject);
                        genericHolder.editRequestButton.setText(R.string.approve);
                    }
                    genericHolder.cancelRequestButton.setVisibility(View.VISIBLE);
                    genericHolder.editRequestButton.setVisibility(View.VISIBLE);

                    genericHolder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_real);
                    break;
                default:
                    // Any other status shows its localized name plus Edit and Delete, and only
                    // contractors get the complete button.
                    genericHolder.milestoneStatus.setText(currentlySelectedItem.getStatus().localize(mContext));
                    genericHolder.cancelRequestButton.setText(R.string.edit);
                    genericHolder.editRequestButton.setText(R.string.delete);

                    genericHolder.cancelRequestButton.setVisibility(View.VISIBLE);
                    genericHolder.editRequestButton.setVisibility(View.VISIBLE);
                    genericHolder.completeMilestoneButton.setVisibility(View.VISIBLE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor)
                        genericHolder.completeMilestoneButton.setText(R.string.confirm_completion);
                    else genericHolder.completeMilestoneButton.setVisibility(View.GONE);
                    break;
            }
        }


        // Hide the buttons the user has no permission for
        if (genericHolder.cancelRequestButton.getVisibility() == View.VISIBLE && !AppConfig.isUserHavingPermissionTo("update_milestone")) {
            genericHolder.cancelRequestButton.setVisibility(View.GONE);
        }

        // The same button carries Approve for customers, which updates the milestone's status
        String editPermission = genericHolder.editRequestButton.getText().toString().equals(mContext.getString(R.string.approve)) ? "update_milestone" : "delete_milestone";
        // Example: a customer on a PENDING milestone has editRequestButton reading Approve, so
        // update_milestone is checked; a contractor's Delete label requires delete_milestone
        // instead.
        if (genericHolder.editRequestButton.getVisibility() == View.VISIBLE && !AppConfig.isUserHavingPermissionTo(editPermission)) {
            genericHolder.editRequestButton.setVisibility(View.GONE);
        }

        // Both completion and validation change the milestone, so the complete button requires
        // update_milestone.
        if (genericHolder.completeMilestoneButton.getVisibility() == View.VISIBLE && !AppConfig.isUserHavingPermissionTo("update_milestone")) {
            genericHolder.completeMilestoneButton.setVisibility(View.GONE);
        }

        // Check if something is not set yet, then totally remove from screen
        // Done to avoid leaving black empty holes space filled with no data
        iBUILDTextView temporaryHolder[] = new iBUILDTextView[]{
                genericHolder.milestoneTitle, genericHolder.milestoneDescription,
                genericHolder.milestoneLaborCost, genericHolder.milestoneMaterialsCost,
                genericHolder.expectedCompletionDate, genericHolder.milestoneStatus,
                genericHolder.expectedStartDate,
                genericHolder.userMobile, genericHolder.userEmail,
                genericHolder.userName, genericHolder.therapistStatus};
        // The comparison lowercases first, so text such as "NULL" or "Null" also hides the view;
        // views with any other text keep the visibility they already had.
        for (int i = 0; i < temporaryHolder.length; i++) {
            iBUILDTextView current = temporaryHolder[i];
            if (current.getText().toString().toLowerCase().equals("null")) {
                current.setVisibility(View.GONE);
            }
        }

        // The project name row appears only when the session's viewed-project name is exactly
        // "data"; the name is uppercased for display.
        if (session.getProjectBeingViewedNAME().equals("data")) {

            genericHolder.projectName.setText(currentlySelectedItem.getProjectName().toUpperCase());
            genericHolder.projectName.setVisibility(View.VISIBLE);
        } else {
            genericHolder.projectName.setVisibility(View.GONE);
        }

            // The status row is shown on every bind, overriding both the null check and the
            // "null" sweep above. The expected completion date is shown only when there is one.
            genericHolder.milestoneStatus.setVisibility(View.VISIBLE);
        genericHolder.expectedCompletionDate.setVisibility(currentlySelectedItem.getExpectedEndDate() == null ? View.GONE : View.VISIBLE);

        // Hidden first so that a recycled holder never keeps a BOQ button from an earlier row.
        genericHolder.addMilestoneBOQ.setVisibility(View.GONE);
        // Contractors always get the button, labelled add_boq when the milestone has no BOQ
        // entries and view___edit_boq otherwise. Other roles see view_boq only when entries exist.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            // if BOQ == 0
                if (currentlySelectedItem.getBoq().size() == 0)
                    genericHolder.addMilestoneBOQ.setText(R.string.add_boq);
                else
                    genericHolder.addMilestoneBOQ.setText(R.string.view___edit_boq);

            genericHolder.addMilestoneBOQ.setVisibility(View.VISIBLE);
        } else {
            if (currentlySelectedItem.getBoq().size() > 0) {
                // Button is VIEW BOQ AND VISIBLE
                genericHolder.addMilestoneBOQ.setText(R.string.view_boq);
                genericHolder.addMilestoneBOQ.setVisibility(View.VISIBLE);
            }
        }

        // The contractor line needs a business name that is both non-null and non-empty.
        if (currentlySelectedItem.getBusinessName() != null) {
            if (!currentlySelectedItem.getBusinessName().equals("")) {
                String text = "<font color='#10345C'>" + currentlySelectedItem.getBusinessName() + "</font>";
                genericHolder.contractorNameTV.setText(Html.fromHtml(mContext.getString(R.string.contractor_with_arg, text)));
                genericHolder.contractorNameTV.setVisibility(View.VISIBLE);
            } else {
                genericHolder.contractorNameTV.setVisibility(View.GONE);
            }
        } else genericHolder.contractorNameTV.setVisibility(View.GONE);

        // attach the click listeners
        categoryClick(genericHolder, currentlySelectedItem);
    }

    // Make whole layout a button
    private void categoryClick(final MilestonesListAdapter.ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {

        // Listeners are reattached on every bind, so each one refers to the holder and item of the
        // row currently shown, not an item a recycled holder showed earlier.
        holder.wholeLayoutSession.setOnClickListener(new IbuildClickListener(dashboardMilestonesProject.this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {

                // For a customer, the milestone's business becomes the business being viewed
                // before anything else happens; other roles keep their current value. Every
                // listener below opens with the same step.
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }

                // Total, name and id are written into the session before the activity starts, so
                // at launch they already describe the tapped milestone.
                session.setMilestoneBeingViewed_TOTAL(Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity()));
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());
                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());

                Intent queryIntent = Utils.Intent(mContext, SharedMainActivity.class);
                Utils.putIntentExtra(queryIntent, ExtrasTag.name, ActivityName.MILESTONE_SPECIFIC_VIEW_ACTIVITY_NAME_ALL);
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when mContext is not an Activity;
                // the other launches in this adapter don't add it.
                queryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Utils.startActivity(mContext, queryIntent);
            }
        });

        // Set the listener for the button
        holder.editRequestButton.setOnClickListener(new IbuildClickListener(dashboardMilestonesProject.this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {

                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }

                // The current label decides the action, so this same button means Delete or
                // Approve depending on how bindData labelled it.
                processOnClickFunctions(holder, currentlySelectedItem, holder.editRequestButton.getText().toString());
            }
        });

        holder.cancelRequestButton.setOnClickListener(new IbuildClickListener(dashboardMilestonesProject.this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {

                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }

                processOnClickFunctions(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
            }
        });

        holder.completeMilestoneButton.setOnClickListener(new IbuildClickListener(dashboardMilestonesProject.this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {

                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }

                // These are the same session writes as the row tap, so the validation screen gets
                // this milestone's total, name and id.
                session.setMilestoneBeingViewed_TOTAL(Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity()));
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());
                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());

                // The branch is chosen by lowercasing the displayed label and checking it for
                // "validate completion"; any other label selects completion. Both branches open
                // the same activity and differ only in the process value stored in the session.
                if (holder.completeMilestoneButton.getText().toString().toLowerCase().contains("validate completion")) {
                    session.setMilestoneCurrentProcess("validation");
                    Intent queryIntent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(queryIntent, ExtrasTag.name, ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME);
                    Utils.startActivity(mContext, queryIntent);
                } else {
                    session.setMilestoneCurrentProcess("completion");
                    Intent queryIntent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(queryIntent, ExtrasTag.name, ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME);
                    Utils.startActivity(mContext, queryIntent);
                }
            }
        });

        // Set the listener for the button
        holder.addMilestoneBOQ.setOnClickListener(new IbuildClickListener(dashboardMilestonesProject.this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }

                // Cleared, then replaced by the freshly built object. That object is stored even
                // when building stopped partway through an exception.
                session.setDetailedMilestoneBOQ(null);
                JSONObject boqDetailed = processMilestonesBoQData(currentlySelectedItem);
                session.setDetailedMilestoneBOQ(boqDetailed);

                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());

                // open the BOQ screen, editable unless the button only views it
                if (holder.addMilestoneBOQ.getText().toString().toLowerCase().contains("add") ||
                        holder.addMilestoneBOQ.getText().toString().toLowerCase().contains("edit")) {
                    // When the label contains "add" or "edit", the BOQ screen opens with the
                    // viewing flag FALSE; any other label sets the flag TRUE. Like the other
                    // dispatches, this reads the displayed text.
                    session.setIsBOQCurrentlyBeingViewed(Boolean.FALSE);
                    Intent queryIntent = Utils.Intent(mContext, CreatingMilestoneBOQActivity.class);
                    Utils.startActivity(mContext, queryIntent);
                } else {
                    session.setIsBOQCurrentlyBeingViewed(Boolean.TRUE);
                    Intent queryIntent = Utils.Intent(mContext, CreatingMilestoneBOQActivity.class);
                    Utils.startActivity(mContext, queryIntent);
                }
            }
        });
    }

    /**
     * Builds the BOQ JSON for one milestone: its name and id, one entry per BOQ item with that
     * item's products and total, a grand total and a currency id.
     */
    private JSONObject processMilestonesBoQData(Milestones_Model currentlySelectedItem) {

        ArrayList<Milestone_Incoming_BOQ2> currentItemsBoq =
                currentlySelectedItem.getBoq();
        JSONObject boqJsonObject = new JSONObject();
        JSONArray servicesOrSectionsArray = new JSONArray();
        // This value is both the mode and the key under which the entry array is stored. A session
        // type of "sections" or "data" keeps sections; any other value switches to services.
        String boqMethodINPUT = "sections";
        // type of section the project is having
        // (if service: services | if section: sections | or none)
        if (session.getTypeOfSectionsAProjectIsHaving().equals("sections") ||
                session.getTypeOfSectionsAProjectIsHaving().equals("data"))
            boqMethodINPUT = "sections";
        else boqMethodINPUT = "services";

        // Ends up holding the currency of the last product visited. It stays null when there are
        // no products and is then filled from the session below.
        Currency currencyUsed = null;
        BigDecimal grandTotalCost = Utils.BD_ZERO;
        try {

            boqJsonObject.put("milestone_name", currentlySelectedItem.getMilestoneName());
            boqJsonObject.put("milestone_id", currentlySelectedItem.getMilestoneId());

            // loop through all the items
            for (int i = 0; i < currentItemsBoq.size(); i++) {
                // Loop and get the data per service or section its currently having
                Milestone_Incoming_BOQ2 projectBoq = currentItemsBoq.get(i);

                JSONObject servicesOrSections = new JSONObject();
                // In sections mode, both section_* and project_section_* keys carry the section's
                // name and id. In services mode, section_* carries the service's values alongside
                // project_service_*, so section_name and section_id are present in either mode.
                if (boqMethodINPUT.contains("sections")) {
                    servicesOrSections.put("section_name", projectBoq.getProjectSectionName());
                    servicesOrSections.put("section_id", projectBoq.getProjectSectionId());

                    servicesOrSections.put("project_section_name", projectBoq.getProjectSectionName());
                    servicesOrSections.put("project_section_id", projectBoq.getProjectSectionId());
                } else {
                    servicesOrSections.put("section_name", projectBoq.getProjectServiceName());
                    servicesOrSections.put("section_id", projectBoq.getProjectServiceId());


                    servicesOrSections.put("project_service_name", projectBoq.getProjectServiceName());
                    servicesOrSections.put("project_service_id", projectBoq.getProjectServiceId());
                }

                // Running total for one BOQ item, reset for each item.
                BigDecimal totalCostAll = Utils.BD_ZERO;
                JSONArray productsJson = new JSONArray();
                for (int j = 0; j < projectBoq.getProducts().size(); j++) {

                    JSONObject productsObject = new JSONObject();
                    productsObject.put("product_name", projectBoq.getProducts().get(j).getName());
                    productsObject.put("unit_of_measurement", projectBoq.getProducts().get(j).getUnitOfMeasurement());
                    productsObject.put("product_id", projectBoq.getProducts().get(j).getId());

                    currencyUsed = projectBoq.getProducts().get(j).getCurrency();
                    // getCurrency() must be non-null here; a null throws, the catch below takes
                    // over, and the returned object is left only partly filled.
                    productsObject.put("currency", currencyUsed.getId());

                    productsObject.put("quantity", projectBoq.getProducts().get(j).getQuantity());
                    productsObject.put("unit_cost", projectBoq.getProducts().get(j).getUnitCost());
                    // The line total is unit cost times quantity after Utils.toBigDecimal.
                    // Example: unit cost 2.50 and quantity 4 give 10.00; a second product at 3 ×
                    // 1.5 adds 4.5, so the item total is 14.50 and the grand total grows by the
                    // same amount.
                    productsObject.put("total_cost", Utils.toBigDecimal(projectBoq.getProducts().get(j).getUnitCost()).multiply(Utils.toBigDecimal(projectBoq.getProducts().get(j).getQuantity())));

                    totalCostAll = totalCostAll.add(Utils.toBigDecimal(projectBoq.getProducts().get(j).getUnitCost()).multiply(Utils.toBigDecimal(projectBoq.getProducts().get(j).getQuantity())));
                    // Each product total is added to both the item total and the grand total, so
                    // the grand total equals the sum of every item's total_cost.
                    grandTotalCost = grandTotalCost.add(Utils.toBigDecimal(projectBoq.getProducts().get(j).getUnitCost()).multiply(Utils.toBigDecimal(projectBoq.getProducts().get(j).getQuantity())));

                    productsJson.put(productsObject);
                }
                servicesOrSections.put("products", productsJson);
                servicesOrSections.put("total_cost", totalCostAll);


                servicesOrSectionsArray.put(servicesOrSections);
            }
            // With no products at all, the user's session currency is used, so the currency key is
            // still written for an empty BOQ, whose total is zero and whose array is empty.
            if (currencyUsed == null)
                currencyUsed = session.getCurrentUserCurrency();
            // put the total amount
            boqJsonObject.put("total_cost", grandTotalCost);
            boqJsonObject.put("currency", currencyUsed.getId());
            boqJsonObject.put(boqMethodINPUT, servicesOrSectionsArray);


        } catch (Exception e) {
            // Failures are reported and swallowed; the method still returns whatever keys were put
            // before the exception.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, currentlySelectedItem, currentItemsBoq, boqJsonObject, servicesOrSectionsArray, boqMethodINPUT);
        }
        Utils.LogI("DETAILED BOQ", boqJsonObject);
        return boqJsonObject;
    }

    /**
     * Dispatches on a button's displayed label. Each test is independent and compares against
     * English literals, exact except for the contains test on Confirm Completion, so a label
     * matching none of them does nothing.
     */
    private void processOnClickFunctions(MilestonesListAdapter.ClientsViewHolder holder, Milestones_Model
            current_project, String nameButton) {

        if (nameButton.equals("Edit")) {
            // Edit sends no request. It marks the session as editing this milestone's id and fills
            // the static editor fields on MilestonesFragment.
            session.setStoreAction("editreference");
            // set the milestone ID
            session.setSettingsItemOnActiveEditingID(current_project.getMilestoneId().val());
            MilestonesFragment.milestoneTitleText.setText(current_project.getMilestoneName());
            MilestonesFragment.descriptionText.setText(current_project.getDescription());
            // The end date goes through AppConfig.formatYMD, and the amount field gets only the
            // labor cost's toString, not the total.
            MilestonesFragment.expectedDateText.setText(AppConfig.formatYMD(current_project.getExpectedEndDate()));
            MilestonesFragment.amountText.setText(current_project.getLaborCostQuantity().toString());
        }

        // Each action here runs only from the dialog's positive button; cancelling or dismissing
        // the dialog leaves the milestone untouched.
        if (nameButton.equals("Delete")) {
            //Prompt user before they confirm deletion
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.delete_milestone))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_delete_as_a_milestone_with_arg,
                            current_project.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    })
                    .setPositiveButton(R.string.delete, (dialog, which) ->
                            deleteMilestone(holder, current_project));
            AlertDialog alert = builder.create();
            alert.show();
        }

        if (nameButton.equals("Approve")) {
            //Prompt user before they confirm approval
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.approve_milestone))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_approve_as_a_milestone_with_arg,
                            current_project.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    }).setPositiveButton(R.string.approve, (dialog, which) -> {
                // The funds check uses the labor cost alone. With enough funds the approval
                // request is sent; otherwise a dialog shows the labor cost as the required amount
                // and offers to load the wallet.
                if (AppConfig.isUserHavingEnoughFunds(current_project.getLaborCostQuantity()))
                    approveMilestone(holder, current_project);
                else
                    displayAlertDialogue(mContext.getString(R.string.insufficient_funds),
                            mContext.getString(R.string.you_do_not_have_at_least_funds_to_approve_milestone_with_currency_arg,
                                    CurrencyQuantity.prettyString(current_project.getLaborCostQuantity())));
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Matched with contains rather than equals, so any label holding that phrase triggers the
        // completion prompt.
        if (nameButton.contains("Confirm Completion")) {
            //Prompt user before they confirm completion
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.complete_milestone_1))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_mark_as_complete_with_arg,
                            current_project.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    }).setPositiveButton(R.string.complete, (dialog, which) ->
                    completeMilestone(holder, current_project));
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Reject asks for confirmation, then sends the rejected status.
        if (nameButton.equals("Reject")) {
            //Prompt user before they confirm rejection
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.reject_milestone))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_reject_as_a_milestone_with_arg, current_project.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    }).setPositiveButton(R.string.reject, (dialog, which) ->
                    rejectMilestone(holder, current_project));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Each call replaces holder.pDialog with a new dialog, so hideDialog always targets the most
     * recent one for that row.
     */
    private void showPDialog(final MilestonesListAdapter.ClientsViewHolder holder, String message) {
        //create and set the progress dialog
        holder.pDialog = new ProgressDialog(mContext);
        // Cancelable, so the user can dismiss it while the request keeps running; hideDialog's
        // isShowing check then skips the dismiss.
        holder.pDialog.setCancelable(true);
        // Set progressdialog message
        holder.pDialog.setMessage(message);

        // Show progressdialog
        if (!holder.pDialog.isShowing())
            holder.pDialog.show();
    }


    //****************************************************************************
    private void hideDialog(MilestonesListAdapter.ClientsViewHolder holder) {
        // Requires showPDialog to have run on this holder first, since it reads holder.pDialog
        // directly.
        if (holder.pDialog.isShowing())
            holder.pDialog.dismiss();
    }


    //****************************************************************************

    private void deleteMilestone(final MilestonesListAdapter.ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {
        // The progress dialog is shown before queuing so it covers the whole round trip.
        showPDialog(holder, "Deleting Milestone...");

        // request body
        Map<String, String> params = new HashMap<String, String>();
        // The URL is the milestones base, a slash and the string form of the milestone id; the
        // request body is an empty JSON object.
        String url = AppConfig.MILESTONES_URL()
                + "/" + currentlySelectedItem.getMilestoneId();

        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.DELETE, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject JOResponse) {
                        // Hide the progress dialogue
                        hideDialog(holder);
                        try {
                            // Success is judged by AppConfig's response check; on failure the
                            // server's message field is toasted. A missing message key throws
                            // JSONException, which the catch reports.
                            boolean success = AppConfig.isResponseGoodToProceed_Without_Message_JSON(JOResponse, AppController.getAppContext());
                            // Check for error node in json
                            if (success) {
                                // Deletion only shows a toast; this method leaves dataList and the
                                // row unchanged.
                                Utils.toast(mContext, R.string.milestone_deleted_successfully);
                            } else {

                                String errorMsg = JOResponse.getString("message");
                                Utils.toast(mContext, errorMsg);
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, url, JOResponse);
                        }
                    }
                }, error -> Utils.toastException(mContext, error)) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session each time Volley asks for them.
                return AppConfig.getHeadersForJsonUSER(session, dashboardMilestonesProject.this);
            }
        };

        // Retry policy with a zero initial timeout, at most one retry and a backoff multiplier of
        // 1.0; each request method below uses the same policy.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    //****************************************************************************

    private void completeMilestone(final MilestonesListAdapter.ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {
        // Completion sends status completed as a PUT to the same per-milestone URL that delete
        // uses.
        showPDialog(holder, "Completing Milestone..");

        // request body
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", "completed");
        String url = AppConfig.MILESTONES_URL()
                + "/" + currentlySelectedItem.getMilestoneId();

        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject JOResponse) {
                        // Hide the progress dialogue
                        hideDialog(holder);
                        try {
                            boolean success = AppConfig.isResponseGoodToProceed_Without_Message_JSON(JOResponse, AppController.getAppContext());
                            // Check for error node in json
                            if (success) {
                                // On success, the three action buttons are hidden on this holder
                                // directly. The model's status is not changed, so a later rebind
                                // uses the old status.
                                Utils.toast(mContext, R.string.milestone_completed_successfully);
                                holder.cancelRequestButton.setVisibility(View.GONE);
                                holder.editRequestButton.setVisibility(View.GONE);
                                holder.completeMilestoneButton.setVisibility(View.GONE);
                            } else {
                                String errorMsg = JOResponse.getString("message");
                                Utils.toast(mContext, errorMsg);
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, url, JOResponse);
                        }
                    }
                }, error -> Utils.toastException(mContext, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, dashboardMilestonesProject.this);
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    //*****************************************************************************

    private void approveMilestone(final MilestonesListAdapter.ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {
        showPDialog(holder, "Approving Milestone..");

        // request body
        Map<String, String> params = new HashMap<String, String>();
        // Approval uses its own /approval path and passes walletId as sender_wallet_id in the
        // query string.
        params.put("status", "approved");
        String url = AppConfig.MILESTONES_URL()
                + "/" + currentlySelectedItem.getMilestoneId() + "/approval?sender_wallet_id=" + walletId;

        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject JOResponse) {
                        // Hide the progress dialogue
                        hideDialog(holder);
                        try {
                            boolean success = AppConfig.isResponseGoodToProceed_Without_Message_JSON(JOResponse, AppController.getAppContext());
                            // Check for error node in json
                            if (success) {
                                // After approval, the holder shows Edit and Delete and hides the
                                // complete button, whose label is set to validate_completion for
                                // any later reveal.
                                Utils.toast(mContext, R.string.milestone_approved_successfuly);
                                holder.cancelRequestButton.setText(R.string.edit);
                                holder.editRequestButton.setText(R.string.delete);

                                holder.cancelRequestButton.setVisibility(View.VISIBLE);
                                holder.editRequestButton.setVisibility(View.VISIBLE);
                                holder.completeMilestoneButton.setVisibility(View.GONE);
                                holder.completeMilestoneButton.setText(R.string.validate_completion);
                            } else {
                                String errorMsg = JOResponse.getString("message");
                                Utils.toast(mContext, errorMsg);
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, JOResponse);
                        }
                    }
                }, error -> Utils.toastException(mContext, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, dashboardMilestonesProject.this);
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    //*****************************************************************************

    private void rejectMilestone(final MilestonesListAdapter.ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {
        showPDialog(holder, "Rejecting Milestone..");

        // request body
        Map<String, String> params = new HashMap<String, String>();
        // Rejection reuses the plain per-milestone URL, sending status rejected.
        params.put("status", "rejected");
        String url = AppConfig.MILESTONES_URL()
                + "/" + currentlySelectedItem.getMilestoneId();

        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject JOResponse) {
                        // Hide the progress dialogue
                        hideDialog(holder);
                        try {
                            boolean success = AppConfig.isResponseGoodToProceed_Without_Message_JSON(JOResponse, AppController.getAppContext());
                            // Check for error node in json
                            if (success) {
                                // Only the two request buttons are hidden; the complete button
                                // keeps its current state.
                                Utils.toast(mContext, R.string.milestone_successfully_rejected);
                                holder.cancelRequestButton.setVisibility(View.GONE);
                                holder.editRequestButton.setVisibility(View.GONE);
                            } else {
                                String errorMsg = JOResponse.getString("message");
                                Utils.toast(mContext, errorMsg);
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, JOResponse);
                        }
                    }
                }, error -> Utils.toastException(mContext, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, dashboardMilestonesProject.this);
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    /**
     * display alert dialogue
     **/
    private void displayAlertDialogue(String title, String warningExplanation) {
        // The dialog is built on SharedMainActivity.mContext, while the wallet launch below uses
        // the adapter's mContext.
        final Dialog dialog = new Dialog(SharedMainActivity.mContext);
        Window window = dialog.getWindow();
        // requestWindowFeature must come before setContentView; Android throws if a feature is
        // requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_wallet_check);

        // The views are looked up after setContentView, from the custom_dialog_wallet_check
        // layout.
        iBUILDTextView dialogTitle = (iBUILDTextView) dialog.findViewById(R.id.dialog_title);
        iBUILDTextView warningExplanationTV = (iBUILDTextView) dialog.findViewById(R.id.explanation);

        dialogTitle.setText(title);
        warningExplanationTV.setText(warningExplanation);

        iBUILDButton submitButton = (iBUILDButton) dialog.findViewById(R.id.submit_dialog);
        iBUILDButton cancelButton = (iBUILDButton) dialog.findViewById(R.id.cancel_dialog);
        // The confirm button is labelled load_wallet; tapping it closes the dialog and opens the
        // wallet screen.
        submitButton.setText(R.string.load_wallet);
        cancelButton.setText(R.string.cancel);

        //if true button
        submitButton.setOnClickListener(new IbuildClickListener(dashboardMilestonesProject.this, submitButton) {
            @Override
            public void Click(View submitButton) {
                dialog.dismiss();

                Intent queryIntent = Utils.Intent(mContext, SharedMainActivity.class);
                Utils.putIntentExtra(queryIntent, ExtrasTag.name, ActivityName.WALLET_ACTIVITY_NAME);
                Utils.startActivity(mContext, queryIntent);
            }
        });

        //if false
        cancelButton.setOnClickListener(new IbuildClickListener(dashboardMilestonesProject.this, cancelButton) {
            @Override
            public void Click(View cancelButton) {
                dialog.dismiss();
            }
        });

        // The app font is set on all four views just before the dialog is shown.
        Typeface font = AppConfig.getAppFont(mContext);
        cancelButton.setTypeface(font);
        submitButton.setTypeface(font);
        warningExplanationTV.setTypeface(font);
        dialogTitle.setTypeface(font);
        dialog.show();
    }

}
