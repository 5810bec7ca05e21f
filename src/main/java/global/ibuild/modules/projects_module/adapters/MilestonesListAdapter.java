/*
 * Draws each milestone row of a mixed RecyclerView list and turns taps on that row into milestone
 * actions. The delegating adapter asks isForViewType which positions are milestones, then creates
 * and binds rows here. bindData hides every optional view, fills the ones the milestone has data
 * for, picks status text and button labels from the status and the logged-in role, trims buttons
 * by permission, and finally calls categoryClick to attach listeners for that row's item. The
 * listeners share state through the SessionManager singleton: they store the selected milestone,
 * project and business there before opening another screen, or they ask for confirmation and send
 * a Volley DELETE or PUT whose reply updates the same row. Labels written during binding are read
 * back on click to decide what happens, so a row must be bound before any click on it.
 */
package global.ibuild.modules.projects_module.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.MilestoneStatus;
import global.ibuild.modules.projects_module.activities.CreatingMilestoneBOQActivity;
import global.ibuild.modules.projects_module.activities.MilestoneDetailActivity;
import global.ibuild.modules.projects_module.fragments.MilestonesFragment;
import global.ibuild.modules.projects_module.models.Milestone_Incoming_BOQ2;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.shared_files.ID;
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

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delegate for one row type inside a delegating adapter; it keeps no list of its own and works
 * only on the list and position passed into each call.
 */
public class MilestonesListAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private static String TAG = "MilestonesListAdapter";
    /**
     * Context used to inflate dialogs, resolve strings and start activities; displayAlertDialogue
     * is the one place that builds on a different context.
     */
    private Context mContext;
    /**
     * Wallet id sent as the sender_wallet_id query parameter when a milestone is approved; nothing
     * else in this class reads it.
     */
    private ID.Wallet walletId;
    /**
     * Parent adapter asked to drop a milestone from the list after the server confirms a delete.
     */
    private ProjectsAppAdapter projectsAppAdapter;
    /**
     * Session singleton fetched once at construction; every role check and every hand-off of the
     * selected milestone to another screen goes through it.
     */
    private SessionManager session;


    /**
     * Only stores its arguments; no views or requests are created until the adapter asks for a
     * holder.
     */
    MilestonesListAdapter(ProjectsAppAdapter ProjectsAppAdapter, Context context, ID.Wallet walletId) {
        mContext = context;
        this.walletId = walletId;
        this.projectsAppAdapter = ProjectsAppAdapter;
        this.session = SessionManager.session();
    }

    /**
     * Claims a position by the runtime type of its item alone, so onBindViewHolder can cast
     * without a check; any other item type has to be matched by another delegate.
     */
    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items,
                                 int position) {
        return items.get(position) instanceof Milestones_Model;
    }

    /**
     * Every milestone row uses the same layout, so the view type value passed on is fixed and
     * never read.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);
    }

    /**
     * Both casts hold only because this delegate created the holder and isForViewType accepted the
     * item at this position.
     */
    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items,
                                 int position,
                                 RecyclerView.ViewHolder holder) {

        bindData(((ClientsViewHolder) holder), (Milestones_Model) items.get(position), position);
    }

    /**
     * Inflates with attachToRoot false, as RecyclerView requires, and hands the adapter's context
     * to the holder for loading typefaces.
     */
    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        View mainGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_milestones, parent, false);
        return new ClientsViewHolder(mainGroup, mContext);
    }

    /**
     * Rebuilds a recycled row from scratch for one milestone. Order matters: visibility resets
     * first, then field-by-field filling, then the cost override, the status switch, permission
     * trimming, the "null" text sweep, forced status visibility, the BOQ button, the contractor
     * name, and last the click listeners. Moving a step earlier would let a later step undo it.
     */
    @SuppressLint({"SetTextI18n", "StringFormatInvalid"})
    private void bindData(@NonNull final RecyclerView.ViewHolder genericHolder, final Milestones_Model currentlySelectedItem, final int position) {
        // A recycled holder still carries the views and labels of the item bound to it before;
        // hiding the optional views and resetting the complete button's label first keeps that
        // stale state out of the new row.
        final ClientsViewHolder holder = (ClientsViewHolder) genericHolder;
        holder.milestoneDescription.setVisibility(View.GONE);
        holder.userName.setVisibility(View.GONE);
        holder.userEmail.setVisibility(View.GONE);
        holder.userMobile.setVisibility(View.GONE);
        holder.expectedCompletionDate.setVisibility(View.GONE);
        holder.expectedStartDate.setVisibility(View.GONE);
        holder.milestoneStatus.setVisibility(View.GONE);

        holder.cancelRequestButton.setVisibility(View.GONE);
        holder.editRequestButton.setVisibility(View.GONE);
        holder.completeMilestoneButton.setVisibility(View.GONE);
        holder.completeMilestoneButton.setText(R.string.complete_milestone);

        // A null or empty name hides the title; otherwise the name is parsed as HTML, so any
        // markup inside it is rendered rather than shown as text.
        if (currentlySelectedItem.getMilestoneName() == null) {
            holder.milestoneTitle.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(currentlySelectedItem.getMilestoneName())) {
                holder.milestoneTitle.setText(Html.fromHtml(currentlySelectedItem.getMilestoneName()));
                holder.milestoneTitle.setVisibility(View.VISIBLE);
            } else {
                holder.milestoneTitle.setVisibility(View.GONE);
            }
        }
        holder.milestoneTitle.setTypeface(AppConfig.getAppFontBold(mContext));
        // Each optional field below follows one pattern: null hides the view, otherwise the value
        // is wrapped in a font tag with a fixed colour, dropped into a labelled format string,
        // parsed as HTML and shown.
        if (currentlySelectedItem.getDescription() == null) {
            holder.milestoneDescription.setVisibility(View.GONE);
        } else {
            String toUse = "<font color='#10345C'>" + currentlySelectedItem.getDescription() + "</font>";
            holder.milestoneDescription.setText(Html.fromHtml(mContext.getString(R.string.description_with_arg, toUse)));
            holder.milestoneDescription.setVisibility(View.VISIBLE);
        }
        if (currentlySelectedItem.getExpectedEndDate() == null) {
            holder.expectedCompletionDate.setVisibility(View.GONE);
        } else {
            String toUse = "<font color='#10345C'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getExpectedEndDate(), Utils.PrettyDateType.COZY) + "</font>";
            holder.expectedCompletionDate.setText(Html.fromHtml(mContext.getString(R.string.expected_completion_date_with_arg, toUse)));
            holder.expectedCompletionDate.setVisibility(View.VISIBLE);
        }
        if (currentlySelectedItem.getExpectedStartDate() == null) {
            holder.expectedStartDate.setVisibility(View.GONE);
        } else {
            String toUse = "<font color='#10345C'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getExpectedStartDate(), Utils.PrettyDateType.COZY) + "</font>";
            holder.expectedStartDate.setText(Html.fromHtml(mContext.getString(R.string.expected_start_date_with_arg, toUse)));
            holder.expectedStartDate.setVisibility(View.VISIBLE);
        }
        // The labor and material lines filled here are overridden a few lines below, where the
        // material view gets the total and the labor view is hidden.
        if (currentlySelectedItem.getLaborCostQuantity() == null) {
            holder.milestoneLaborCost.setVisibility(View.GONE);
        } else {
            String toUse = "<font color='#10345C'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getLaborCostQuantity()) + "</font>";
            holder.milestoneLaborCost.setText(Html.fromHtml(mContext.getString(R.string.labor_cost_with_arg, toUse)));
            holder.milestoneLaborCost.setVisibility(View.VISIBLE);
        }
        if (currentlySelectedItem.getMaterialCostQuantity() == null) {
            holder.milestoneMaterialsCost.setVisibility(View.GONE);
        } else {
            String toUse = "<font color='#10345C'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getMaterialCostQuantity()) + "</font>";
            holder.milestoneMaterialsCost.setText(Html.fromHtml(mContext.getString(R.string.materials_cost_with_arg, toUse)));
            holder.milestoneMaterialsCost.setVisibility(View.VISIBLE);
        }
        // This status text is only a first pass; the switch below sets the status view's text
        // again on every path, as plain text rather than HTML.
        if (currentlySelectedItem.getStatus() == null) {
            holder.milestoneStatus.setVisibility(View.GONE);
        } else {
            String toUse = "<font color='#10345C'>" + currentlySelectedItem.getStatus().localize(mContext) + "</font>";
            holder.milestoneStatus.setText(Html.fromHtml(mContext.getString(R.string.status_with_arg, toUse)));
            holder.milestoneStatus.setVisibility(View.VISIBLE);
        }
        // Shows one combined cost in the materials view. Example: labor 100 and materials 50 add
        // to 150, formatted by CurrencyQuantity. Any exception from adding or formatting replaces
        // the text with the error string instead of leaving the earlier material line.
        try {
            holder.milestoneMaterialsCost.setText(Html.fromHtml(mContext.getString(R.string.total_cost_with_arg, CurrencyQuantity.prettyString(Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity())))));
        } catch (Exception e) {
            holder.milestoneMaterialsCost.setText(R.string.error_getting_amount);
        }
        // Forced regardless of the null checks above: from here the materials view always shows
        // either a total or the error text, and the labor view is never shown.
        holder.milestoneMaterialsCost.setVisibility(View.VISIBLE);
        holder.milestoneLaborCost.setVisibility(View.GONE);
        // Sets the status label, its background and which action buttons show. A null status is
        // drawn exactly like APPROVED. Role checks compare the session's role object with the
        // AppConfig role objects by reference, so a role that is neither contractor nor customer
        // falls into the else branches.
        MilestoneStatus status = currentlySelectedItem.getStatus();
        if (status == null) {
            holder.milestoneStatus.setText(R.string.approved_1);
            holder.cancelRequestButton.setVisibility(View.GONE);
            holder.editRequestButton.setVisibility(View.GONE);
            holder.completeMilestoneButton.setVisibility(View.VISIBLE);
            // Only contractors keep the complete button here, labelled for confirming; for
            // customers the label is set to validation but the button is hidden anyway.
            UserRoleModel currentUserType = session.getUserTypeCurrentlyLoggedIn();
            if (currentUserType == AppConfig.contractor) {
                holder.completeMilestoneButton.setText(R.string.confirm_completion);
            } else if (currentUserType == AppConfig.customer) {
                holder.completeMilestoneButton.setText(R.string.validate_completion);
                holder.completeMilestoneButton.setVisibility(View.GONE);
            } else {
                holder.completeMilestoneButton.setVisibility(View.GONE);
            }
            holder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green); //change background
        } else {
            switch (status) {
                // Customers and everyone else get the same text; only a customer gets the complete
                // button, relabelled for validation, which the completion click handler then
                // routes to the validation process.
                case COMPLETED:
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        holder.milestoneStatus.setText(R.string.completed__pending_validation);
                    } else {
                        holder.milestoneStatus.setText(R.string.completed__pending_validation);
                    }
                    holder.cancelRequestButton.setVisibility(View.GONE);
                    holder.editRequestButton.setVisibility(View.GONE);
                    holder.completeMilestoneButton.setVisibility(View.GONE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        holder.completeMilestoneButton.setVisibility(View.VISIBLE);
                        holder.completeMilestoneButton.setText(R.string.validate_completion);
                    }
                    holder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_real); //change background
                    break;
                // Both branches hide the complete button and differ only in the label they leave
                // on it, which matters only if a later step shows the button again.
                case ONGOING:
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        holder.milestoneStatus.setText(R.string.ongoing__pending_completion);
                    } else {
                        holder.milestoneStatus.setText(R.string.ongoing__pending_completion);
                    }
                    holder.cancelRequestButton.setVisibility(View.GONE);
                    holder.editRequestButton.setVisibility(View.GONE);
                    holder.completeMilestoneButton.setVisibility(View.GONE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        holder.completeMilestoneButton.setVisibility(View.GONE);
                        holder.completeMilestoneButton.setText(R.string.validate_completion);
                    } else {
                        holder.completeMilestoneButton.setVisibility(View.GONE);
                        holder.completeMilestoneButton.setText(R.string.confirm_completion);
                    }
                    holder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green); //change background
                    break;
                // All three action buttons stay hidden whatever the role.
                case PENDING_REVIEW:
                    holder.milestoneStatus.setText(R.string.milestone_status_pending_review);
                    holder.cancelRequestButton.setVisibility(View.GONE);
                    holder.editRequestButton.setVisibility(View.GONE);
                    holder.completeMilestoneButton.setVisibility(View.GONE);
                    holder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green); //change background
                    break;
                // The same two buttons carry different actions by role. Non-customers get Edit on
                // the cancel-request button and Delete on the edit-request button; customers get
                // Reject and Approve. The complete button stays hidden from the reset at the top.
                case PENDING:
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        holder.milestoneStatus.setText(R.string.pending_your_approval);
                    } else {
                        holder.milestoneStatus.setText(R.string.pending_customer_approval);
                    }
                    if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.customer) {
                        holder.cancelRequestButton.setText(R.string.edit);
                        holder.editRequestButton.setText(R.string.delete);
                    } else {
                        holder.cancelRequestButton.setText(R.string.reject);
                        holder.editRequestButton.setText(R.string.approve);
                    }
                    holder.cancelRequestButton.setVisibility(View.VISIBLE);
                    holder.editRequestButton.setVisibility(View.VISIBLE);
                    holder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_real); //change background
                    break;
                // Same buttons, labels and background as the null-status branch above.
                case APPROVED:
                    holder.milestoneStatus.setText(R.string.approved_1);
                    holder.cancelRequestButton.setVisibility(View.GONE);
                    holder.editRequestButton.setVisibility(View.GONE);
                    holder.completeMilestoneButton.setVisibility(View.VISIBLE);
                    UserRoleModel currentUserType = session.getUserTypeCurrentlyLoggedIn();
                    if (currentUserType == AppConfig.contractor) {
                        holder.completeMilestoneButton.setText(R.string.confirm_completion);
                    } else if (currentUserType == AppConfig.customer) {
                        holder.completeMilestoneButton.setText(R.string.validate_completion);
                        holder.completeMilestoneButton.setVisibility(View.GONE);
                    } else {
                        holder.completeMilestoneButton.setVisibility(View.GONE);
                    }
                    holder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green); //change background
                    break;
                // No action can be taken on a rejected milestone from this row; all action buttons
                // stay hidden and the background switches to the inactive style.
                case REJECTED:
                    holder.milestoneStatus.setText(R.string.rejected_1);
                    holder.cancelRequestButton.setVisibility(View.GONE);
                    holder.editRequestButton.setVisibility(View.GONE);
                    holder.completeMilestoneButton.setVisibility(View.GONE);
                    holder.milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_inactive);//change background
                    break;
                // Any status not listed above shows its localized name with Edit and Delete, plus
                // the confirm-completion button for contractors only.
                default:
                    holder.milestoneStatus.setText(currentlySelectedItem.getStatus().localize(mContext));
                    holder.cancelRequestButton.setText(R.string.edit);
                    holder.editRequestButton.setText(R.string.delete);
                    holder.cancelRequestButton.setVisibility(View.VISIBLE);
                    holder.editRequestButton.setVisibility(View.VISIBLE);
                    holder.completeMilestoneButton.setVisibility(View.VISIBLE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
                        holder.completeMilestoneButton.setText(R.string.confirm_completion);
                    } else {
                        holder.completeMilestoneButton.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        // Permission gating runs after the status switch so it can only remove buttons the switch
        // showed, never add them. The cancel-request button carries Edit or Reject and the
        // complete button carries completion, both under update_milestone; the edit-request button
        // carries Delete, under delete_milestone, or Approve, under update_milestone. Keep this
        // block after the switch.
        if (holder.cancelRequestButton.getVisibility() == View.VISIBLE) {
            if (!AppConfig.isUserHavingPermissionTo("update_milestone")) {
                holder.cancelRequestButton.setVisibility(View.GONE);
            }
        }
        if (holder.editRequestButton.getVisibility() == View.VISIBLE) {
            // The permission needed follows the label: a label equal to the approve string needs
            // update_milestone, and any other label, Delete included, needs delete_milestone. For
            // example, a customer viewing a PENDING milestone holds Approve here and keeps it only
            // with update_milestone.
            if (!AppConfig.isUserHavingPermissionTo(holder.editRequestButton.getText().toString().equals(mContext.getString(R.string.approve)) ? "update_milestone" : "delete_milestone")) {
                holder.editRequestButton.setVisibility(View.GONE);
            }
        }
        if (holder.completeMilestoneButton.getVisibility() == View.VISIBLE) {
            if (!AppConfig.isUserHavingPermissionTo("update_milestone")) {
                holder.completeMilestoneButton.setVisibility(View.GONE);
            }
        }
        // Hides any listed view whose whole text equals the word null in any letter case.
        // therapistStatus is never filled in this method and is touched only by this sweep.
        iBUILDTextView[] textViewList =
                {holder.milestoneTitle, holder.milestoneDescription, holder.milestoneLaborCost, holder.milestoneMaterialsCost, holder.expectedCompletionDate, holder.milestoneStatus, holder.expectedStartDate,
                        holder.userMobile, holder.userEmail, holder.userName, holder.therapistStatus};
        for (iBUILDTextView editText : textViewList) {
            if (editText.getText().toString().toLowerCase().equals("null")) {
                editText.setVisibility(View.GONE);
            }
        }
        // The project name line appears only when the session's viewed-project name is exactly
        // "data"; both that session value and the milestone's project name must be non-null here,
        // since equals and toUpperCase are called on them.
        if (session.getProjectBeingViewedNAME().equals("data")) {
            holder.projectName.setText(currentlySelectedItem.getProjectName().toUpperCase());
            holder.projectName.setVisibility(View.VISIBLE);
        } else {
            holder.projectName.setVisibility(View.GONE);
        }
        // Status is forced visible at this point, whatever the null checks above decided. The
        // expected completion date is shown only when the milestone has one.
        holder.milestoneStatus.setVisibility(View.VISIBLE);
        holder.expectedCompletionDate.setVisibility(currentlySelectedItem.getExpectedEndDate() == null ? View.GONE : View.VISIBLE);
        // Contractors always see the BOQ button, labelled for adding when the milestone has no BOQ
        // entries and for viewing and editing otherwise; other roles see it, labelled for viewing,
        // only when entries exist. getBoq must not return null. The label chosen here decides edit
        // or read-only mode on click.
        holder.addMilestoneBOQ.setVisibility(View.GONE);
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            if (currentlySelectedItem.getBoq().size() == 0) {
                holder.addMilestoneBOQ.setText(R.string.add_boq);
            } else {
                holder.addMilestoneBOQ.setText(R.string.view___edit_boq);
            }
            holder.addMilestoneBOQ.setVisibility(View.VISIBLE);
        } else {
            if (currentlySelectedItem.getBoq().size() > 0) {
                holder.addMilestoneBOQ.setText(R.string.view_boq);
                holder.addMilestoneBOQ.setVisibility(View.VISIBLE);
            }
        }
        // An empty business name hides the contractor line the same way null does.
        if (currentlySelectedItem.getBusinessName() == null) {
            holder.contractorNameTV.setVisibility(View.GONE);
        } else {
            if (!currentlySelectedItem.getBusinessName().equals("")) {
                String toUse = "<font color='#10345C'>" + currentlySelectedItem.getBusinessName() + "</font>";
                holder.contractorNameTV.setText(Html.fromHtml(mContext.getString(R.string.contractor_with_arg, toUse)));
                holder.contractorNameTV.setVisibility(View.VISIBLE);
            } else {
                holder.contractorNameTV.setVisibility(View.GONE);
            }
        }
        // Called last so each listener captures this row's holder and item; listeners are replaced
        // on every bind, so a recycled row acts on its current milestone, not an earlier one.
        categoryClick(holder, currentlySelectedItem);
    }

    /**
     * Attaches five click listeners to the row, each a new IbuildClickListener bound to the
     * current holder and item. Every handler first records the milestone's business id in the
     * session when a customer is logged in, before any other session write or navigation.
     */
    private void categoryClick(final ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {
        holder.wholeLayoutSession.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {
                UserRoleModel currentUserType = session.getUserTypeCurrentlyLoggedIn();
                if (currentUserType == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }
                // The total is recomputed from the labor and material costs rather than read from
                // the view, so the error text a row may display does not reach the session.
                session.setMilestoneBeingViewed_TOTAL(Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity()));
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());
                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());
                session.setQuotationRequestbeingViewedID(currentlySelectedItem.getRequest_id());
                session.setProjectBeingViewedID(currentlySelectedItem.getProjectId());
                // The project type is stored only when the session's project map has an entry for
                // this milestone's project; otherwise the type left by an earlier selection
                // remains in the session.
                Projects_Model projectsModel = session.projectMapGet(currentlySelectedItem.getProjectId());
                if (projectsModel != null) {
                    session.setProjectBeingViewedTYPE(projectsModel.getProjectType());
                }
                // The detail screen receives the milestone id as an extra as well as through the
                // session, together with a fixed name extra.
                Intent intent = Utils.Intent(mContext, MilestoneDetailActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.milestoneId, currentlySelectedItem.getMilestoneId().val());
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.MILESTONE_SPECIFIC_VIEW_ACTIVITY_NAME_ALL);
                Utils.startActivity(mContext, intent);
            }
        });

        // The edit-request and cancel-request buttons share one dispatcher; the action is decided
        // by the text currently on the button, which bindData set from status and role.
        holder.editRequestButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {
                UserRoleModel currentUserType = session.getUserTypeCurrentlyLoggedIn();
                if (currentUserType == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }
                processOnClickFunctions(holder, currentlySelectedItem, holder.editRequestButton.getText().toString());
            }
        });

        holder.cancelRequestButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {
                UserRoleModel currentUserType = session.getUserTypeCurrentlyLoggedIn();
                if (currentUserType == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }
                processOnClickFunctions(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
            }
        });

        // Completion and validation open the same screen under the same name extra; only the
        // process string stored in the session differs.
        holder.completeMilestoneButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {
                UserRoleModel currentUserType = session.getUserTypeCurrentlyLoggedIn();
                if (currentUserType == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }
                // Same session writes as the row click, except that the project id and project
                // type are left untouched.
                session.setMilestoneBeingViewed_TOTAL(Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity()));
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());
                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());
                session.setQuotationRequestbeingViewedID(currentlySelectedItem.getRequest_id());
                // Lowercases the label and looks for the phrase validate completion, so the choice
                // depends on the validate_completion string resource containing that phrase; any
                // other label, the confirm label included, selects the completion process.
                if (holder.completeMilestoneButton.getText().toString().toLowerCase().contains("validate completion")) {
                    session.setMilestoneCurrentProcess("validation");
                    Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME);
                    Utils.startActivity(mContext, intent);
                } else {
                    session.setMilestoneCurrentProcess("completion");
                    Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME);
                    Utils.startActivity(mContext, intent);
                }
            }
        });

        // Prepares the BOQ screen: the session receives a freshly built JSON snapshot of this
        // milestone's BOQ, its id, name and request id, and a flag choosing edit mode or read-only
        // mode.
        holder.addMilestoneBOQ.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {
                UserRoleModel currentUserType = session.getUserTypeCurrentlyLoggedIn();
                if (currentUserType == AppConfig.customer) {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                }
                session.setDetailedMilestoneBOQ(null);
                // The snapshot builder returns whatever it managed to build even when it fails
                // partway, so the session can hold a partial object.
                session.setDetailedMilestoneBOQ(processMilestonesBoQData(currentlySelectedItem));
                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());
                session.setQuotationRequestbeingViewedID(currentlySelectedItem.getRequest_id());
                // A label containing add or edit in any case opens the BOQ screen with the viewing
                // flag false; any other label sets it true. Both paths start the same activity, so
                // the flag is the only difference.
                if (holder.addMilestoneBOQ.getText().toString().toLowerCase().contains("add") || holder.addMilestoneBOQ.getText().toString().toLowerCase().contains("edit")) {
                    session.setIsBOQCurrentlyBeingViewed(false);
                    Intent intent = Utils.Intent(mContext, CreatingMilestoneBOQActivity.class);
                    Utils.startActivity(mContext, intent);
                } else {
                    session.setIsBOQCurrentlyBeingViewed(true);
                    Intent intent = Utils.Intent(mContext, CreatingMilestoneBOQActivity.class);
                    Utils.startActivity(mContext, intent);
                }
            }
        });
    }

    /**
     * Turns the milestone's BOQ list into the JSON the BOQ screen reads from the session.
     * Top-level keys are milestone_name, milestone_id, total_cost, currency and either sections or
     * services; each entry carries its products with per-product and per-entry totals. Errors go
     * to the exception handler and the object built so far is still logged and returned.
     */
    private JSONObject processMilestonesBoQData(Milestones_Model currentlySelectedItem) {
        List<Milestone_Incoming_BOQ2> milestoneBoQList = currentlySelectedItem.getBoq();
        JSONObject toreturn = new JSONObject();
        JSONArray sectionServices = new JSONArray();
        JSONArray products;
        String sectionOrSection;
        // The array key follows the project's section type in the session: exactly "sections" or
        // null selects sections, any other value selects services, which also changes the id and
        // name fields each entry carries.
        if ("sections".equals(session.getTypeOfSectionsAProjectIsHaving())) {
            sectionOrSection = "sections";
        } else if (session.getTypeOfSectionsAProjectIsHaving() == null) {
            sectionOrSection = "sections";
        } else {
            sectionOrSection = "services";
        }
        try {
            toreturn.put("milestone_name", currentlySelectedItem.getMilestoneName());
            toreturn.put("milestone_id", currentlySelectedItem.getMilestoneId());

            // Running total over every product in every entry, stored as the milestone's
            // total_cost. Example: entry A holding 3 at 10 and entry B holding 2 at 5.5 give entry
            // totals 30 and 11 and a milestone total of 41.
            BigDecimal totalCostArrange = Utils.BD_ZERO;
            // Ends up as the currency of the last product visited across all entries; products in
            // other currencies are summed into the same totals without conversion.
            Currency newCurrency = null;
            for (int i = 0; i < milestoneBoQList.size(); i++) {
                Milestone_Incoming_BOQ2 milestones_incoming_boq2 = milestoneBoQList.get(i);
                JSONObject milestoneBoQ = new JSONObject();
                ///putting the name of the section in
                if (sectionOrSection.equals("sections")) {
                    milestoneBoQ.put("section_name", milestones_incoming_boq2.getProjectSectionName());
                    milestoneBoQ.put("section_id", milestones_incoming_boq2.getProjectSectionId());
                    milestoneBoQ.put("project_section_name", milestones_incoming_boq2.getProjectSectionName());
                    milestoneBoQ.put("project_section_id", milestones_incoming_boq2.getProjectSectionId());
                } else {
                    milestoneBoQ.put("section_name", milestones_incoming_boq2.getProjectServiceName());
                    milestoneBoQ.put("section_id", milestones_incoming_boq2.getProjectServiceId());
                    milestoneBoQ.put("project_service_name", milestones_incoming_boq2.getProjectServiceName());
                    milestoneBoQ.put("project_service_id", milestones_incoming_boq2.getProjectServiceId());
                }

                BigDecimal productsTotal;
                BigDecimal productTotalCost = Utils.BD_ZERO;
                products = new JSONArray();
                // For each product, total_cost is unit cost times quantity as BigDecimal; the same
                // product is computed again on the next lines to feed the entry and milestone
                // sums.
                for (int j = 0; j < milestones_incoming_boq2.getProducts().size(); j++) {
                    JSONObject oneInventory = new JSONObject();
                    oneInventory.put("product_name", milestones_incoming_boq2.getProducts().get(j).getName());
                    oneInventory.put("unit_of_measurement", milestones_incoming_boq2.getProducts().get(j).getUnitOfMeasurement());
                    oneInventory.put("product_id", milestones_incoming_boq2.getProducts().get(j).getId());
                    // A product whose currency is null makes getId throw, which ends the whole
                    // build through the catch below.
                    newCurrency = milestones_incoming_boq2.getProducts().get(j).getCurrency();
                    oneInventory.put("currency", newCurrency.getId());
                    oneInventory.put("quantity", milestones_incoming_boq2.getProducts().get(j).getQuantity());
                    oneInventory.put("unit_cost", milestones_incoming_boq2.getProducts().get(j).getUnitCost());
                    oneInventory.put("total_cost", Utils.toBigDecimal(milestones_incoming_boq2.getProducts().get(j).getUnitCost()).multiply(Utils.toBigDecimal(milestones_incoming_boq2.getProducts().get(j).getQuantity())));
                    productsTotal = Utils.toBigDecimal(milestones_incoming_boq2.getProducts().get(j).getUnitCost()).multiply(Utils.toBigDecimal(milestones_incoming_boq2.getProducts().get(j).getQuantity()));
                    productTotalCost = productTotalCost.add(productsTotal);///total section cost
                    totalCostArrange = totalCostArrange.add(productsTotal);////total milestone cost
                    products.put(oneInventory);

                }
                milestoneBoQ.put("products", products);
                milestoneBoQ.put("total_cost", productTotalCost);
                sectionServices.put(milestoneBoQ);
            }
            // With no products at all, the currency falls back to the logged-in user's currency
            // and total_cost stays zero.
            if (newCurrency == null) {
                newCurrency = session.getCurrentUserCurrency();
            }
            toreturn.put("total_cost", totalCostArrange);
            toreturn.put("currency", newCurrency.getId());
            toreturn.put(sectionOrSection, sectionServices);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, currentlySelectedItem, toreturn, sectionServices);
        }
        Utils.LogI("DETAILED BOQ", toreturn);
        return toreturn;
    }

    /**
     * Runs the action named by a button's label. The label is compared with fixed English words,
     * so an action runs only when the displayed string equals Edit, Delete, Approve or Reject, or
     * contains Confirm Completion. Every action except Edit asks for confirmation first, and only
     * the positive button starts the network call.
     */
    @SuppressLint("SetTextI18n")
    private void processOnClickFunctions(final ClientsViewHolder holder, final Milestones_Model currentlySelectedItem, String nameButton) {
        // Edit sends nothing to the server: it marks the session for editing this milestone and
        // writes its values into input fields that MilestonesFragment exposes statically, so that
        // fragment's views must already exist. The amount field receives the labor cost only.
        if (nameButton.equals("Edit")) {
            session.setStoreAction("editreference");
            session.setSettingsItemOnActiveEditingID(currentlySelectedItem.getMilestoneId().val());
            MilestonesFragment.milestoneTitleText.setText(currentlySelectedItem.getMilestoneName());
            MilestonesFragment.descriptionText.setText(currentlySelectedItem.getDescription());
            MilestonesFragment.expectedDateText.setText(AppConfig.formatYMD(currentlySelectedItem.getExpectedEndDate()));
            MilestonesFragment.amountText.setText(CurrencyQuantity.prettyString(currentlySelectedItem.getLaborCostQuantity()));
        }
        if (nameButton.equals("Delete")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.delete_milestone))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_delete_as_a_milestone_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.delete, (dialog, id) -> deleteMilestone(holder, currentlySelectedItem)
                    );
            AlertDialog alert = builder.create();
            alert.show();
        }

        if (nameButton.equals("Approve")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.approve_milestone))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_approve_as_a_milestone_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.approve, (dialog, id) -> {
                        // The funds check runs after the user confirms and compares against the
                        // labor cost alone; with too little, no request is sent and a dialog
                        // offers to open the wallet.
                        if (AppConfig.isUserHavingEnoughFunds(currentlySelectedItem.getLaborCostQuantity())) {
                            approveMilestone(holder, currentlySelectedItem);
                        } else {
                            displayAlertDialogue(mContext.getString(R.string.insufficient_funds), mContext.getString(R.string.you_do_not_have_at_least_funds_to_approve_milestone_with_currency_arg, CurrencyQuantity.prettyString(currentlySelectedItem.getLaborCostQuantity())));
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
        if (nameButton.contains("Confirm Completion")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.complete_milestone_1))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_mark_as_complete_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.complete, (dialog, id) -> completeMilestone(holder, currentlySelectedItem)
                    );
            AlertDialog alert = builder.create();
            alert.show();
        }
        if (nameButton.equals("Reject")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.reject_milestone))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_reject_as_a_milestone_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.reject, (dialog, id) -> rejectMilestone(holder, currentlySelectedItem)
                    );
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Creates a new progress dialog on every call and stores it on the holder, replacing any
     * earlier one; hideDialog later dismisses whichever is stored. The dialog is cancelable, and
     * cancelling it leaves the request running.
     */
    private void showPDialog(ClientsViewHolder holder, String message) {
        holder.pDialog = new ProgressDialog(mContext);
        holder.pDialog.setCancelable(true);
        holder.pDialog.setMessage(message);
        if (!holder.pDialog.isShowing()) {
            holder.pDialog.show();
        }
    }

    /**
     * Valid only after showPDialog on the same holder, since pDialog is set nowhere else; it
     * dismisses only a dialog that is still showing, so one the user already cancelled is left
     * alone.
     */
    private void hideDialog(ClientsViewHolder holder) {
        if (holder.pDialog.isShowing())
            holder.pDialog.dismiss();
    }

    /**
     * Sends a DELETE with an empty JSON body to the milestones URL followed by the milestone id in
     * its string form. On success the parent adapter removes the item; on a refused reply the
     * server's message is toasted; a network error is toasted through Utils.
     */
    private void deleteMilestone(final ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {
        showPDialog(holder, "Deleting Milestone...");
        Map<String, String> params = new HashMap<>();
        String post_url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId();
        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.DELETE, post_url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String response1 = response.toString();
                hideDialog(holder);

                try {
                    JSONObject jObj = new JSONObject(response1);
                    // A true result from this check takes the success path here and in the other
                    // three request methods, and a false one leads to reading the message field.
                    // The reply is parsed again from its text into a separate object before the
                    // check.
                    boolean error = AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj, AppController.getAppContext());
                    if (error) {
                        Utils.toast(mContext, R.string.milestone_successfully_deleted);
                        projectsAppAdapter.removeItem(currentlySelectedItem);
                    } else {
                        // getString throws when the reply has no message field; that exception
                        // lands in the catch and goes to the exception handler instead of
                        // producing a toast.
                        String message = jObj.getString("message");
                        Utils.toast(mContext, message);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, post_url, response);
                }
            }

        }, error -> Utils.toastException(mContext, error)) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from AppConfig using the session each time Volley asks for them.
                return AppConfig.getHeadersForJsonUSER(session, MilestonesListAdapter.this);
            }
        };
        // Zero initial timeout with Volley's default retry count and backoff multiplier; the same
        // policy and queue tag are used by all four requests in this class.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    /**
     * PUTs status completed to the same URL the delete uses. On success it hides the three action
     * buttons of this row but changes no status text, so the row shows its old status until it is
     * bound again.
     */
    private void completeMilestone(final ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {

        showPDialog(holder, "Completing Milestone..");
        Map<String, String> params = new HashMap<>();
        params.put("status", "completed");
        String post_url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId();
        JsonObjectRequest put = new IbuildJsonObjectRequest(Request.Method.PUT, post_url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String response1 = response.toString();
                hideDialog(holder);
                try {
                    JSONObject jObj = new JSONObject(response1);
                    boolean error = AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj, AppController.getAppContext());
                    if (error) {
                        Utils.toast(mContext, R.string.milestone_successfully_completed);
                        holder.cancelRequestButton.setVisibility(View.GONE);
                        holder.editRequestButton.setVisibility(View.GONE);
                        holder.completeMilestoneButton.setVisibility(View.GONE);
                    } else {
                        String message = jObj.getString("message");
                        Utils.toast(mContext, message);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, post_url, response);
                }
            }

        }, error -> Utils.toastException(mContext, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, MilestonesListAdapter.this);
            }
        };
        put.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(put, "re_login_social");
    }
    /**
     * Unlike the other status changes, approval goes to an approval sub-path and names the paying
     * wallet as a query parameter built from the walletId given to the constructor; the body still
     * carries status approved.
     */
    private void approveMilestone(final ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {
        showPDialog(holder, "Approving Milestone..");
        Map<String, String> params = new HashMap<>();
        params.put("status", "approved");
        String post_url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId() + "/approval?sender_wallet_id=" + this.walletId;
        JsonObjectRequest put = new IbuildJsonObjectRequest(Request.Method.PUT, post_url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String response1 = response.toString();
                hideDialog(holder);

                try {
                    JSONObject jObj = new JSONObject(response1);
                    boolean error = AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj, AppController.getAppContext());
                    // After approval the request buttons are relabelled Edit and Delete and then
                    // hidden, matching how an approved milestone is drawn on bind.
                    if (error) {
                        Utils.toast(mContext, R.string.milestone_successfully_approved);
                        holder.cancelRequestButton.setText(R.string.edit);
                        holder.editRequestButton.setText(R.string.delete);
                        holder.cancelRequestButton.setVisibility(View.GONE);
                        holder.editRequestButton.setVisibility(View.GONE);
                        holder.completeMilestoneButton.setVisibility(View.GONE);
                        holder.completeMilestoneButton.setText(R.string.validate_completion);
                    } else {
                        String message = jObj.getString("message");
                        Utils.toast(mContext, message);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, post_url, response);
                }
            }

        }, error -> Utils.toastException(mContext, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, MilestonesListAdapter.this);
            }
        };
        put.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(put, "re_login_social");
    }
    /**
     * PUTs status rejected; on success only the two request buttons are hidden, and the complete
     * button and status text stay as they were until the next bind.
     */
    private void rejectMilestone(final ClientsViewHolder holder, final Milestones_Model currentlySelectedItem) {

        showPDialog(holder, "Rejecting Milestone..");
        Map<String, String> params = new HashMap<>();
        params.put("status", "rejected");
        String post_url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId();
        JsonObjectRequest put = new IbuildJsonObjectRequest(Request.Method.PUT, post_url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String response1 = response.toString();
                hideDialog(holder);
                try {
                    JSONObject jObj = new JSONObject(response1);
                    boolean error = AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj, AppController.getAppContext());
                    if (error) {
                        Utils.toast(mContext, R.string.milestone_successfully_rejected);
                        holder.cancelRequestButton.setVisibility(View.GONE);
                        holder.editRequestButton.setVisibility(View.GONE);
                    } else {
                        String message = jObj.getString("message");
                        Utils.toast(mContext, message);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, post_url, response);
                }
            }

        }, error -> Utils.toastException(mContext, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, MilestonesListAdapter.this);
            }
        };
        put.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(put, "re_login_social");
    }

    public void resetItems(List<Milestones_Model> invoiceAppList) {
    }

    /**
     * Shows the insufficient-funds dialog from a custom layout with a title, an explanation and
     * two buttons. It is built on the context held statically by SharedMainActivity rather than
     * this adapter's context, so that field must be set. The submit button dismisses and opens the
     * wallet screen; cancel only dismisses.
     */
    private void displayAlertDialogue(String title, String explanation) {
        final Dialog dialog = new Dialog(SharedMainActivity.mContext);
        dialog.getWindow();
        // The no-title feature has to be requested before setContentView; Android rejects feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_wallet_check);
        iBUILDTextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        iBUILDTextView dialogExplanation = dialog.findViewById(R.id.explanation);
        dialogTitle.setText(title);
        dialogExplanation.setText(explanation);
        iBUILDButton submitDialogButton = dialog.findViewById(R.id.submit_dialog);
        iBUILDButton cancelDialog = dialog.findViewById(R.id.cancel_dialog);
        submitDialogButton.setText(R.string.load_wallet);
        cancelDialog.setText(R.string.cancel);
        submitDialogButton.setOnClickListener(new IbuildClickListener(this, submitDialogButton) {
            @Override
            public void Click(View v) {
                dialog.dismiss();
                Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.WALLET_ACTIVITY_NAME);
                Utils.startActivity(mContext, intent);

            }
        });


        cancelDialog.setOnClickListener(new IbuildClickListener(this, cancelDialog) {
            @Override
            public void Click(View v) {
                dialog.dismiss();
            }
        });
        // The app font is applied to all four dialog views just before the dialog is shown.
        Typeface typeface = AppConfig.getAppFont(mContext);
        cancelDialog.setTypeface(typeface);
        submitDialogButton.setTypeface(typeface);
        dialogExplanation.setTypeface(typeface);
        dialogTitle.setTypeface(typeface);
        dialog.show();
    }

    /**
     * Holder for a progress-bar row; it looks the bar up once and holds it.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

    /**
     * Caches every view of a milestone row once so that binding does no lookups. Several fields
     * are found under layout ids with different names, so a layout change must keep the id each
     * field reads. pDialog stays null until showPDialog sets it.
     */
    static class ClientsViewHolder extends RecyclerView.ViewHolder {
        ProgressDialog pDialog;
        LinearLayout wholeLayoutSession;
        iBUILDTextView milestoneTitle;
        iBUILDTextView projectName;
        iBUILDTextView contractorNameTV;
        iBUILDButton addMilestoneBOQ;
        iBUILDTextView milestoneDescription;
        iBUILDTextView milestoneLaborCost;
        iBUILDTextView milestoneMaterialsCost;
        iBUILDTextView expectedCompletionDate;
        iBUILDTextView milestoneStatus;
        iBUILDButton completeMilestoneButton;
        iBUILDTextView expectedStartDate;
        iBUILDTextView therapistStatus;
        iBUILDButton cancelRequestButton;
        iBUILDButton editRequestButton;
        iBUILDTextView userMobile;
        iBUILDTextView userName;
        iBUILDTextView userEmail;
        ImageView edit;
        ImageView delete;

        /**
         * Resolves all views and applies the app typeface once per holder; bindData reapplies only
         * the title's bold font on each bind, and the project name gets its bold font here.
         */
        ClientsViewHolder(View itemView, Context mContext) {
            super(itemView);
            this.wholeLayoutSession = (LinearLayout) itemView.findViewById(R.id.wholelayoutsession);
            this.milestoneTitle = (iBUILDTextView) itemView.findViewById(R.id.milestone_title);
            this.projectName = (iBUILDTextView) itemView.findViewById(R.id.project_name);
            this.contractorNameTV = (iBUILDTextView) itemView.findViewById(R.id.contractor_name);
            this.addMilestoneBOQ = (iBUILDButton) itemView.findViewById(R.id.add_milestone_boq);
            this.milestoneDescription = (iBUILDTextView) itemView.findViewById(R.id.therapy_preferences);
            this.milestoneLaborCost = (iBUILDTextView) itemView.findViewById(R.id.therapy_request_date);
            this.milestoneMaterialsCost = (iBUILDTextView) itemView.findViewById(R.id.therapy_preferred_date);
            this.expectedCompletionDate = (iBUILDTextView) itemView.findViewById(R.id.therapy_assigned_therapist_name);
            this.milestoneStatus = (iBUILDTextView) itemView.findViewById(R.id.therapist_mobile);
            this.completeMilestoneButton = (iBUILDButton) itemView.findViewById(R.id.complete_milestone);
            this.expectedStartDate = (iBUILDTextView) itemView.findViewById(R.id.therapist_email);
            this.therapistStatus = (iBUILDTextView) itemView.findViewById(R.id.therapy_status);
            this.cancelRequestButton = (iBUILDButton) itemView.findViewById(R.id.callbutton);
            this.editRequestButton = (iBUILDButton) itemView.findViewById(R.id.assignorderbtn);
            this.userMobile = (iBUILDTextView) itemView.findViewById(R.id.user_mobile);
            this.userName = (iBUILDTextView) itemView.findViewById(R.id.user_name);
            this.userEmail = (iBUILDTextView) itemView.findViewById(R.id.user_email);
            this.edit = (ImageView) itemView.findViewById(R.id.edit_button);
            this.delete = (ImageView) itemView.findViewById(R.id.delete_item);
            Typeface typeface = AppConfig.getAppFont(mContext);
            this.milestoneTitle.setTypeface(typeface);
            this.milestoneTitle.setTypeface(typeface);
            this.milestoneDescription.setTypeface(typeface);
            this.addMilestoneBOQ.setTypeface(typeface);
            this.milestoneLaborCost.setTypeface(typeface);
            this.milestoneMaterialsCost.setTypeface(typeface);
            this.expectedCompletionDate.setTypeface(typeface);
            this.milestoneStatus.setTypeface(typeface);
            this.expectedStartDate.setTypeface(typeface);
            this.therapistStatus.setTypeface(typeface);
            this.userMobile.setTypeface(typeface);
            this.userEmail.setTypeface(typeface);
            this.userName.setTypeface(typeface);
            this.cancelRequestButton.setTypeface(typeface);
            this.editRequestButton.setTypeface(typeface);
            this.completeMilestoneButton.setTypeface(typeface);
            this.contractorNameTV.setTypeface(typeface);
            this.projectName.setTypeface(AppConfig.getAppFontBold(mContext));
        }
    }
}
