/*
 * Renders quotation rows inside a delegating RecyclerView adapter and lets the user act on each
 * quotation. The main adapter asks isForViewType whether an item is a Quotations_Model, then calls
 * onCreateViewHolder and onBindViewHolder. Binding fills the texts, sets the verification badges
 * and the button labels from the quotation status, and attaches the click listeners. A button's
 * current label picks the action in handleQuotationsButtonClick, which opens the quote screen,
 * shows a toast, or asks for confirmation before a Volley PUT that approves, rejects or recalls
 * the quotation. A successful response restyles the row's buttons in place, or for a recall
 * removes the item through the main adapter.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.QuotationStatus;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.projects_module.activities.ViewQuoteActivity;
import global.ibuild.modules.projects_module.models.A_Contractors_Model;
import global.ibuild.modules.projects_module.models.Quotations_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Delegate for a single row type: it keeps no list of its own and reads each item from the list
 * the main adapter passes to isForViewType and onBindViewHolder.
 */
public class QuotationsListAdapter implements AdapterDelegate<List<DisplayableItem>> {


    /**
     * Log tag passed to Utils.LogI with each response received by the three network calls.
     */
    private static String TAG = "QuotationsListAdapter";
    /**
     * Context used for strings, colors, the holder font, intents and both kinds of dialog, so it
     * has to be one that can host dialogs, such as an Activity.
     */
    private Context mContext;

    /**
     * Owning adapter, used here only to remove a row after a successful recall.
     */
    private ProjectsAppAdapter UserprojectsAppAdapter; // main adapter
    private DAO dao;
    /**
     * Taken once in the constructor and read on every request to build the user headers.
     */
    private SessionManager session;

    /**
     * Stores the owning adapter and context and fetches the shared session; no views or requests
     * are created until the adapter asks for holders.
     */
    public QuotationsListAdapter(ProjectsAppAdapter QuotationsPresenter, Context mycontext) {
        this.mContext = mycontext;
        this.UserprojectsAppAdapter = QuotationsPresenter;
        session = SessionManager.session();
    }

    public void resetItems(List<Quotations_Model> data) {
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // Claims an item purely by runtime type, so any Quotations_Model subclass is drawn by this
        // delegate too; position must be inside the list or get throws.
        return (items.get(position) instanceof Quotations_Model);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Every holder from this delegate uses the same row layout, and the view type value passed
        // along is not read.
        return onCreateSpineViewHolder(parent, 1);

    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        // The cast relies on the main adapter only routing positions for which isForViewType
        // returned true; any other item type throws ClassCastException here.
        Quotations_Model currentlySelectedItem = (Quotations_Model) items.get(position);
        bindData((itemViewHolder) holder, currentlySelectedItem, position);
    }


    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params are resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_quote_requets, parent, false);


        return new itemViewHolder(v);
    }

    /**
     * Holders are recycled, so this method sets every text and most visibilities on each call.
     * Where a view is set more than once, the last assignment in the method is the one that shows.
     */
    private void bindData(RecyclerView.ViewHolder holder, Quotations_Model currentlySelectedItem, final int position) {
        final itemViewHolder viewHolder = (itemViewHolder) holder;
        // Hidden at the start and made visible again further down, once its final label is in
        // place.
        viewHolder.quotationValue.setVisibility(View.GONE);

        viewHolder.projectName.setText(mContext.getString(R.string.project_name_with_arg, currentlySelectedItem.getProjectName()));
        viewHolder.projectDescription.setText(currentlySelectedItem.getProjectDescription());
        viewHolder.projectProposedStartDate.setText(AppConfig.formatYMD(currentlySelectedItem.getProjectAStartDate()));
        viewHolder.projectLocation.setText(currentlySelectedItem.getProjectLocation());
        viewHolder.projectProposedEndDate.setText(AppConfig.formatYMD(currentlySelectedItem.getProjectPEndDate()));

        // Each value is wrapped in a font tag so that Html.fromHtml colors only the inserted value
        // and leaves the label from the string resource unstyled.
        String customerNote = "<font color='#10345C'>" + currentlySelectedItem.getCustomerNote() + "</font>";
        String contractorNote = currentlySelectedItem.getQuotationNote();
        // A null contractor note falls back to the localized no-extra-details text, so the note
        // line always has something to show.
        String quotationNote = "<font color='#10345C'>" + (contractorNote == null ? mContext.getString(R.string.no_extra_details) : contractorNote )+ "</font>";
        String contractor_number_of_projects = "<font color='#cc002b\'>" + currentlySelectedItem.getContractorNumberOfProjects() + "</font>";
        String contractorRating = "<font color='#cc002b\'>" + currentlySelectedItem.getContractorRating() + "</font>";
        String customerEmail = "<font color='#cc002b\'>" + currentlySelectedItem.getCustomerEmail() + "</font>";
        String contractorEmail = "<font color='#cc002b\'>" + currentlySelectedItem.getContractorEmail() + "</font>";
        // The amount is turned into display text by CurrencyQuantity.prettyString before it is
        // wrapped, so the row shows formatted currency rather than a raw number.
        String quotationValue = "<font color='#cc002b\'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getQuotationValueQuantity()) + "</font>";


        // Each resource is a format string with one argument; the colored HTML is substituted
        // first and the whole result is parsed into styled text.
        viewHolder.contractorNumberOfProjects.setText(android.text.Html.fromHtml(mContext.getString(R.string.projects_done_with_arg, contractor_number_of_projects)));
        viewHolder.contractorRating.setText(android.text.Html.fromHtml(mContext.getString(R.string.contractor_name_with_arg, contractorRating)));
        viewHolder.customerEmail.setText(android.text.Html.fromHtml(mContext.getString(R.string.email_with_arg, customerEmail)));
        viewHolder.contractorEmail.setText(android.text.Html.fromHtml(mContext.getString(R.string.email_with_arg, contractorEmail)));
        viewHolder.quotationValue.setText(android.text.Html.fromHtml(mContext.getString(R.string.quote_with_arg, quotationValue)));


        viewHolder.customerNote.setText(android.text.Html.fromHtml(mContext.getString(R.string.client_note_with_arg, customerNote)));
        viewHolder.ContratorNote.setText(android.text.Html.fromHtml(mContext.getString(R.string.contractor_note_with_arg, quotationNote)));

        // Creation time is formatted by Utils in the medium date-time style, wrapped in the same
        // font tag as the notes, and always shown.
        String creationAt = "<font color='#10345C'>" + Utils.mediumDateTimeFormattedString(currentlySelectedItem.getCreatedAt()) + "</font>";
        viewHolder.quoteDate.setText(android.text.Html.fromHtml(mContext.getString(R.string.time_with_arg, creationAt)));
        viewHolder.quoteDate.setVisibility(View.VISIBLE);

        // An empty name shows a placeholder instead of a blank line; equals is called on the
        // value, so the model must return a non-null name.
        if (currentlySelectedItem.getContractorName().equals("")) {
            viewHolder.contractorName.setText(R.string.incoming_from_contractor);
        } else {
            viewHolder.contractorName.setText(currentlySelectedItem.getContractorName());
        }

        if (currentlySelectedItem.getCustomerName().equals("")) {
            viewHolder.customerName.setText(R.string.incoming_from_client);
        } else {
            viewHolder.customerName.setText(currentlySelectedItem.getCustomerName());

        }

        // Sets the contractor note and name again with the same values as above, so the result is
        // unchanged.
        viewHolder.ContratorNote.setText(android.text.Html.fromHtml(mContext.getString(R.string.contractor_note_with_arg, quotationNote)));

        if (currentlySelectedItem.getContractorName().equals("")) {
            viewHolder.contractorName.setText(R.string.incoming_from_contractor);
        } else {
            viewHolder.contractorName.setText(currentlySelectedItem.getContractorName());
        }
        // Replaces the quote label set earlier with the total-quote wording, which is the one the
        // user sees.
        viewHolder.quotationValue.setText(android.text.Html.fromHtml(mContext.getString(R.string.total_quote_with_arg, quotationValue)));


        // Fixed layout for this list: contractor name and quote amount shown, both notes and the
        // customer name hidden, whatever the data holds.
        viewHolder.contractorName.setVisibility(View.VISIBLE);
        viewHolder.ContratorNote.setVisibility(View.GONE);
        viewHolder.quotationValue.setVisibility(View.VISIBLE);
        viewHolder.customerName.setVisibility(View.GONE);
        viewHolder.customerNote.setVisibility(View.GONE);

        // Both badges are hidden first so that a recycled row never keeps a badge from its
        // previous item.
        viewHolder.verificationBadge.setVisibility(View.GONE);
        viewHolder.verificationBadgeImageKFMB.setVisibility(View.GONE);
        // The flags are Boolean objects, and the null check comes first so that a missing flag
        // counts as not verified instead of failing on unboxing.
        if(currentlySelectedItem.getIs_nca_verified() != null && currentlySelectedItem.getIs_nca_verified()){
            viewHolder.verificationBadge.setVisibility(View.VISIBLE);

        }
        if(currentlySelectedItem.getIs_nca_verified() != null && currentlySelectedItem.getIs_nca_verified()){
            viewHolder.verificationBadge.setVisibility(View.VISIBLE);

        }
        // Switched on here when verified.
        if(currentlySelectedItem.getIs_rfmb_verified() != null && currentlySelectedItem.getIs_rfmb_verified()){
            viewHolder.verificationBadgeImageKFMB.setVisibility(View.VISIBLE);
        }
        // Gives an approved quotation's approve button the active label and style; the visibility
        // changes in this block are overridden later in the method.
        if (currentlySelectedItem.getQuotationStatus() == QuotationStatus.APPROVED) {
            viewHolder.approveQuoteButton.setText(R.string.approved);
            viewHolder.approveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_whitesmoke));
            viewHolder.approveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_orange_active);
            viewHolder.rejectapproveQuoteButton.setVisibility(View.GONE);
            viewHolder.callMessageLayout.setVisibility(View.VISIBLE);
            viewHolder.contractorEmail.setVisibility(View.VISIBLE);
            viewHolder.contractorNumberOfProjects.setVisibility(View.VISIBLE);

        }

        // Switching on the enum needs a non-null status, since a null value throws here. The
        // labels set below are also what handleQuotationsButtonClick compares when a button is
        // pressed, so a label change also changes what the button does. Neither button is made
        // visible in this method, so each keeps its current visibility unless a case hides it.
        switch (currentlySelectedItem.getQuotationStatus()) {
            // Approved: the second button reads "approved" in the blue-stroke style and the
            // approve button is hidden, so a tap only shows the approved toast.
            case APPROVED:
                viewHolder.rejectapproveQuoteButton.setText(R.string.approved);
                viewHolder.rejectapproveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre));
                viewHolder.rejectapproveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke);
                viewHolder.approveQuoteButton.setVisibility(View.GONE);
                break;
            // Rejected: the approve button shows "rejected" in the inactive style and the second
            // button is relabelled and then hidden, which leaves only the "rejected" button to
            // tap.
            case REJECTED:
                viewHolder.approveQuoteButton.setText(R.string.rejected);
                viewHolder.rejectapproveQuoteButton.setText(R.string.view_quote);
                viewHolder.approveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre_minor));
                viewHolder.approveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round_inactive);

                viewHolder.rejectapproveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre));
                viewHolder.rejectapproveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke);
                viewHolder.rejectapproveQuoteButton.setVisibility(View.GONE);
                break;
            // Any other status hides both buttons, so the row can only be opened by tapping it.
            default: {
                viewHolder.rejectapproveQuoteButton.setText(R.string.view_quote);
                viewHolder.rejectapproveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre));
                viewHolder.rejectapproveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke);
                viewHolder.approveQuoteButton.setVisibility(View.GONE);
                viewHolder.rejectapproveQuoteButton.setVisibility(View.GONE);
            }
        }

        // These run after the status block, so the call/message bar and the contractor email
        // always end up hidden after a bind, even for approved quotations.
        viewHolder.callMessageLayout.setVisibility(View.GONE);
        viewHolder.contractorEmail.setVisibility(View.GONE);
        viewHolder.contractorNumberOfProjects.setVisibility(View.GONE);

        // Fields checked as a group: each one is hidden when its text is empty and shown
        // otherwise.
        iBUILDTextView[] items2 = new iBUILDTextView[]{
                viewHolder.contractorRating, viewHolder.customerEmail,
                viewHolder.contractorNumberOfProjects, viewHolder.contractorEmail,
                viewHolder.projectName, viewHolder.projectDescription,
                viewHolder.projectProposedStartDate, viewHolder.projectProposedEndDate, viewHolder.projectLocation};

        // hide the text views that have nothing to show
        for (iBUILDTextView item : items2) {
            // Compares the displayed text, not the model value, so a label from a format resource
            // counts as content even when the inserted value is blank.
            if (item.getText().toString().equals("")) {
                item.setVisibility(View.GONE);
            } else {
                item.setVisibility(View.VISIBLE);
            }
        }
        // Override the loop for these four: rating and project count are always shown, and both
        // emails are always hidden.
        viewHolder.contractorRating.setVisibility(View.VISIBLE);
        viewHolder.contractorNumberOfProjects.setVisibility(View.VISIBLE);
        viewHolder.customerEmail.setVisibility(View.GONE);
        viewHolder.contractorEmail.setVisibility(View.GONE);


        // Listeners are attached on every bind; setOnClickListener replaces the previous one, so a
        // recycled holder never acts on its old item.
        quoteClick(viewHolder, currentlySelectedItem);


    }

    /**
     * Connects the row and its two status buttons to the actions for the quotation bound at this
     * moment.
     */
    private void quoteClick(final itemViewHolder holder, final Quotations_Model currentlySelectedItem) {
        holder.GeneralLayout.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View view) {
                    // Tapping anywhere on the row opens the full quotation screen, whatever the
                    // status.
                    viewQuotation(currentlySelectedItem.getQuotationId());


            }
        });
        holder.approveQuoteButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View view) {
                // The label is read when the button is tapped, not when it was bound, so a label
                // changed by an approve or reject response takes effect on the next tap.
                String buttonName = holder.approveQuoteButton.getText().toString();
                handleQuotationsButtonClick(holder, currentlySelectedItem, buttonName);


            }
        });
        holder.rejectapproveQuoteButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View view) {
                String buttonName = holder.rejectapproveQuoteButton.getText().toString();
                handleQuotationsButtonClick(holder, currentlySelectedItem, buttonName);


            }
        });
        holder.messageButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View view) {

            }
        });
        holder.callButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View view) {

            }
        });
    }

    /**
     * Holder that wraps a progress bar looked up by id in the given item view.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Not static, because its constructor needs the adapter's context for the font and the
     * progress dialog. Views are looked up once per inflated row and reused for every item bound
     * to it.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout GeneralLayout;
        iBUILDTextView customerName;
        iBUILDTextView projectName, projectProposedStartDate,
                projectProposedEndDate, projectLocation,
                customerNote, ContratorNote, customerEmail, contractorRating,
                contractorNumberOfProjects, contractorName, projectDescription, contractorEmail;

        iBUILDTextView quoteDate;
        iBUILDTextView quotationValue;
        LinearLayout callMessageLayout;
        LinearLayout customerImageLayout;
        iBUILDButton callButton;
        iBUILDButton messageButton;
        iBUILDButton approveQuoteButton, rejectapproveQuoteButton;
        CircularImageView customerImageView;
        ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<A_Contractors_Model>();

        ImageView verificationBadge;
        ImageView verificationBadgeImageKFMB;
        SweetAlertDialog pDialog;

        itemViewHolder(View view) {
            super(view);

            GeneralLayout = (LinearLayout) view.findViewById(R.id.general_todo_linear_layout);
            callMessageLayout = (LinearLayout) view.findViewById(R.id.call_message_layout);
            // Starts hidden; binding keeps it hidden, and only a successful approve response shows
            // it.
            callMessageLayout.setVisibility(View.GONE);
            customerImageLayout = (LinearLayout) view.findViewById(R.id.customer_image_layout);
            customerImageView = (CircularImageView) view.findViewById(R.id.customer_image);
            customerName = (iBUILDTextView) view.findViewById(R.id.customer_name);
            quotationValue = (iBUILDTextView) view.findViewById(R.id.quote);
            contractorName = (iBUILDTextView) view.findViewById(R.id.artist_name);
            ContratorNote = (iBUILDTextView) view.findViewById(R.id.artist_note);
            customerEmail = (iBUILDTextView) view.findViewById(R.id.customer_email);
            contractorRating = (iBUILDTextView) view.findViewById(R.id.customer_phone);
            contractorEmail = (iBUILDTextView) view.findViewById(R.id.artist_email);
            contractorNumberOfProjects = (iBUILDTextView) view.findViewById(R.id.artist_phone);
            quoteDate = (iBUILDTextView) view.findViewById(R.id.quote_date);
            customerNote = (iBUILDTextView) view.findViewById(R.id.customer_note);
            rejectapproveQuoteButton = (iBUILDButton) view.findViewById(R.id.call_customer);
            approveQuoteButton = (iBUILDButton) view.findViewById(R.id.confirm_order);
            callButton = (iBUILDButton) view.findViewById(R.id.call);
            messageButton = (iBUILDButton) view.findViewById(R.id.message);
            projectName = (iBUILDTextView) view.findViewById(R.id.category_title);
            projectProposedStartDate = (iBUILDTextView) view.findViewById(R.id.event_time);
            projectProposedEndDate = (iBUILDTextView) view.findViewById(R.id.event_date);
            projectLocation = (iBUILDTextView) view.findViewById(R.id.event_location);
            projectDescription = (iBUILDTextView) view.findViewById(R.id.category_sub_title);
            verificationBadge = (ImageView) view.findViewById(R.id.verification_badge_image);
            verificationBadgeImageKFMB = (ImageView) view.findViewById(R.id.verification_badge_image_rfmb);

            // The app font is applied once when the holder is created, and the same views get it
            // again for every item bound later.
            final Typeface appFont = AppConfig.getAppFont(mContext);
            customerName.setTypeface(appFont);
            projectLocation.setTypeface(appFont);
            projectProposedEndDate.setTypeface(appFont);
            projectProposedEndDate.setTypeface(appFont);
            approveQuoteButton.setTypeface(appFont);
            rejectapproveQuoteButton.setTypeface(appFont);
            projectName.setTypeface(appFont);
            projectDescription.setTypeface(appFont);
            customerNote.setTypeface(appFont);
            contractorName.setTypeface(appFont);
            ContratorNote.setTypeface(appFont);
            customerEmail.setTypeface(appFont);
            contractorRating.setTypeface(appFont);
            contractorEmail.setTypeface(appFont);
            contractorNumberOfProjects.setTypeface(appFont);
            callButton.setTypeface(appFont);
            messageButton.setTypeface(appFont);
            quotationValue.setTypeface(appFont);
            quoteDate.setTypeface(appFont);


            // Starting labels before the first bind; bindData and the response handlers overwrite
            // them according to the quotation status.
            rejectapproveQuoteButton.setText(R.string.reject);
            approveQuoteButton.setText(R.string.approve);

            // One progress dialog per holder, shared by the approve, reject and recall calls; each
            // call sets its own title and shows it, and the response or error handler hides it.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            pDialog.setCancelable(true);

        }
    }


    /**
     * Sends the quotation id's value to ViewQuoteActivity under the quoteId extra and starts it
     * through the adapter's context.
     */
    private void viewQuotation(ID.Quotation quoteId) {
        Intent intent = Utils.Intent(mContext, ViewQuoteActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.quoteId, quoteId.val());
        Utils.startActivity(mContext, intent);
    }


    /**
     * Dispatches on the button's visible text, compared with the same localized resources used to
     * set it, so it works in any language as long as labels come from those resources. The first
     * match wins, and text matching none of the branches does nothing. Example: after a successful
     * approval the approve button reads "approved", so a further tap only shows the approved
     * toast.
     */
    private void handleQuotationsButtonClick(final itemViewHolder holder, final Quotations_Model currentlySelectedItem, final String buttonName) {
        // Labels that describe a finished state ("submitted", "rejected", "approved") only show a
        // toast, while "view quote" opens the quotation screen.
        if (buttonName.equals(mContext.getString(R.string.submitted))) {
            Utils.toast(mContext, mContext.getString(R.string.quotation_submitted));

        } else if (buttonName.equals(mContext.getString(R.string.view_quote))) {
            viewQuotation(currentlySelectedItem.getQuotationId());

        } else if (buttonName.equals(mContext.getString(R.string.rejected))) {
            Utils.toast(mContext, mContext.getString(R.string.quotation_rejected));

        } else if (buttonName.equals(mContext.getString(R.string.approved))) {
            Utils.toast(mContext, mContext.getString(R.string.quotation_approved));

        } else if (buttonName.equals(mContext.getString(R.string.approve))) {
            // Approving changes the quotation on the server, so it waits for confirmation; cancel
            // just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder
                    .setTitle(mContext.getString(R.string.approve_quote_1))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_approve_this_quotation_))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel,
                            (dialog, id) -> {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            })
                    .setPositiveButton(R.string.approve,
                            (dialog, id) -> {
                                // Only the positive button sends the approval request, using the
                                // holder and item captured when the button was tapped.
                                approveQuotation(holder, currentlySelectedItem);
                            });


            AlertDialog alertDialog = builder.create();

            alertDialog.show();

        } else if (buttonName.equals(mContext.getString(R.string.reject))) {
            // Rejecting is confirmed the same way; the request goes out only from the positive
            // button.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder
                    .setTitle(mContext.getString(R.string.reject_quote))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_reject_this_quotation_))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel,
                            (dialog, id) -> {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            })
                    .setPositiveButton(R.string.reject,
                            (dialog, id) -> {
                                rejectingQuotation(holder, currentlySelectedItem);
                            });


            AlertDialog alertDialog = builder.create();

            alertDialog.show();

        } else if (buttonName.equals(mContext.getString(R.string.recall))) {
            // Recall is confirmed the same way before the recall request is sent.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder
                    .setTitle(mContext.getString(R.string.recall_quote))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_recall_this_quotation_))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel,
                            (dialog, id) -> {
                            })
                    .setPositiveButton(R.string.recall,
                            (dialog, id) -> {
                                recallQuotation(holder, currentlySelectedItem);
                            });


            AlertDialog alertDialog = builder.create();

            alertDialog.show();


        }
    }


    /**
     * Shows the holder's progress dialog, then sends a PUT to the quotation's approval endpoint.
     * On success it restyles the row's buttons in place instead of rebinding; the model's status
     * is not changed here, so a later rebind draws the row from whatever status the model still
     * holds.
     */
    private void approveQuotation(final itemViewHolder holder, final Quotations_Model currentlySelectedItem) {
        holder.pDialog.setTitleText(mContext.getString(R.string.approving_quotation___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        final Map<String, String> params = new HashMap<>();

        // The path is the quotations URL, the quotation id's string form and the approval suffix,
        // for example ".../quotations/42/boqapproval" if the id prints as 42.
        final String url = AppConfig.QUOTATIONS_URL() + "/" + currentlySelectedItem.getQuotationId() + "/boqapproval";

        // The body is an empty JSON object, since the id and the action are carried entirely by
        // the URL.
        final JsonObjectRequest jsonArrReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // The dialog is hidden before parsing so that it closes on success, on
                        // failure and when parsing throws.
                        holder.pDialog.hide();
                        Utils.LogI(TAG, "Response: ", response);
                        try {


                            // Success is decided by the status code that Utils reads from the
                            // response, and the server's message is shown as a toast either way.
                            final int statusCode = Utils.getStatusCode(response);
                            if (statusCode == 200) {

                                Utils.toast(mContext, response.getString("message"));

                                // Relabels the buttons so the next taps give the approved toast
                                // and open the quote, and styles the approve button as active.
                                holder.approveQuoteButton.setText(R.string.approved);
                                holder.rejectapproveQuoteButton.setText(R.string.view_quote);
                                holder.approveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_whitesmoke));
                                holder.approveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_orange_active);

                                // Animates the visibility changes below only on devices AppConfig
                                // judges strong enough; on other devices they apply at once.
                                if (AppConfig.isDeviceStrongEnough()) {
                                    Utils.beginDelayedTransition(holder.GeneralLayout);
                                }
                                holder.rejectapproveQuoteButton.setVisibility(View.VISIBLE);
                                holder.callMessageLayout.setVisibility(View.VISIBLE);
                                holder.contractorEmail.setVisibility(View.VISIBLE);
                                holder.contractorNumberOfProjects.setVisibility(View.VISIBLE);


                            } else {
                                Utils.toast(mContext, response.getString("message"));

                            }

                        } catch (final Exception e) {
                            // A parsing failure, such as a missing "message" field, is passed to
                            // ExceptionHandler together with the request and response, and the
                            // screen keeps running.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, url, params, response);
                        }
                    }

                }, e -> { holder.pDialog.hide(); Utils.toastException(mContext, e); }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built fresh on each request from the current session.
                return AppConfig.getHeadersForJsonUSER(session, QuotationsListAdapter.this);

            }

        };

        // Volley's retry policy takes the initial timeout in milliseconds (0 here), the maximum
        // retry count and the backoff multiplier, here Volley's defaults for the last two.
        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Requests go onto the app-wide Volley queue from AppController, tagged with the string
        // given here.
        AppController.getInstance().addToRequestQueue(jsonArrReq, "re_login_social");

    }

    /**
     * Sends a PUT to the quotation's own URL with its status and id in the body. On success the
     * item is removed from the main adapter, so its row leaves the list instead of being restyled.
     */
    private void recallQuotation(final itemViewHolder holder, final Quotations_Model currentlySelectedItem) {
        holder.pDialog.setTitleText(mContext.getString(R.string.recalling_quotation___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        final Map<String, String> params = new HashMap<>();

        // Unlike approve and reject, this call carries its data in the body: the status string
        // shown and the quotation id's string form.
        params.put("status", "Approved");

        params.put("id", currentlySelectedItem.getQuotationId().toString());
        final String url = AppConfig.QUOTATIONS_URL() + "/" + currentlySelectedItem.getQuotationId();

        final JsonObjectRequest jsonArrReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        holder.pDialog.hide();
                        Utils.LogI(TAG, "Response: ", response);
                        try {


                            final int statusCode = Utils.getStatusCode(response);
                            if (statusCode == 200) {

                                Utils.toast(mContext, response.getString("message"));

                                // Removal goes through the owning adapter, which holds the item
                                // list; this delegate keeps none.
                                UserprojectsAppAdapter.removeItem(currentlySelectedItem);

                            } else {
                                Utils.toast(mContext, response.getString("message"));

                            }

                        } catch (final Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, params, url, response);
                        }
                    }

                }, e -> { holder.pDialog.hide(); Utils.toastException(mContext, e); }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, QuotationsListAdapter.this);

            }

        };

        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonArrReq, "re_login_social");

    }

    /**
     * Same flow as approval against the rejection endpoint, with an empty body. On success the
     * second button is relabelled "rejected" and greyed out, so a later tap only shows the
     * rejected toast.
     */
    private void rejectingQuotation(final itemViewHolder holder, final Quotations_Model currentlySelectedItem) {
        holder.pDialog.setTitleText(mContext.getString(R.string.rejecting_quotation___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        final Map<String, String> params = new HashMap<>();


        // Built like the approval URL but with the rejection suffix, so both actions differ only
        // in the path.
        final String url = AppConfig.QUOTATIONS_URL() + "/" + currentlySelectedItem.getQuotationId() + "/boqrejection";

        final JsonObjectRequest jsonArrReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        holder.pDialog.hide();
                        Utils.LogI(TAG, "Response: ", response);
                        try {


                            final int statusCode = Utils.getStatusCode(response);
                            if (statusCode == 200) {

                                Utils.toast(mContext, response.getString("message"));

                                Utils.toast(mContext, response.getString("message"));


                                // Restyles the second button with the inactive rejected look that
                                // bindData gives the approve button for rejected quotations.
                                holder.rejectapproveQuoteButton.setText(R.string.rejected);
                                holder.rejectapproveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre_minor));
                                holder.rejectapproveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round_inactive);
                                if (AppConfig.isDeviceStrongEnough()) {
                                    Utils.beginDelayedTransition(holder.GeneralLayout);
                                }
                                // Hiding the approve button leaves only the rejected label, so the
                                // row can no longer be approved until it is bound again.
                                holder.approveQuoteButton.setVisibility(View.GONE);

                            } else {
                                Utils.toast(mContext, response.getString("message"));

                            }

                        } catch (final Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, params, url, response);
                        }
                    }

                }, e -> { holder.pDialog.hide(); Utils.toastException(mContext, e); }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, QuotationsListAdapter.this);

            }

        };

        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonArrReq, "re_login_social");

    }


}
