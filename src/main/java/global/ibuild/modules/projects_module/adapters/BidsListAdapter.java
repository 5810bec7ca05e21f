/*
 * Renders bid-request rows for a delegated RecyclerView list. It claims every list position that
 * holds a Bids_Model, inflates one row layout for each holder and fills the row from the model.
 * Binding writes the project details, bid title, description and deadline. The deadline and
 * contact values are wrapped in font-colour markup and rendered with Html.fromHtml, and the
 * contact, quote and call/message views are then hidden. Whether the session user owns the bid
 * decides the label of the second action button, and that button's click handler later reads the
 * label back to choose its action. The row and the view-project button open project details, while
 * call and message pick their number by whether the session user is the contractor.
 */
package global.ibuild.modules.projects_module.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.activities.TenderDetailsActivity;
import global.ibuild.modules.projects_module.models.A_Contractors_Model;
import global.ibuild.modules.projects_module.models.Bids_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as one delegate that the owning adapter picks per position through isForViewType. It
 * keeps the context used for strings, fonts and starting activities, and the session used to
 * compare user ids.
 */
public class BidsListAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private Context mContext;
    private SessionManager session;

    /**
     * The ProjectsAppAdapter argument is not kept. The session reference is fetched once here, so
     * every bind and click compares against that same reference.
     */
    BidsListAdapter(ProjectsAppAdapter UserprojectsAppAdapter, Context mycontext) {
        mContext = mycontext;
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // The match is by runtime type alone, so any Bids_Model at the position is claimed
        // whatever it contains. onBindViewHolder needs this match for its model cast to succeed.
        return items.get(position) instanceof Bids_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        RecyclerView.ViewHolder vh;

        // The view type is fixed at 1 and onCreateSpineViewHolder never reads it, so every holder
        // gets the same row layout.
        vh = onCreateSpineViewHolder(parent, 1);

        return vh;
    }


    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        // Both casts assume that this delegate created the holder and that isForViewType matched
        // this position.
        bindData((itemViewHolder) holder, (Bids_Model) items.get(position), position);
    }


    public void resetItems(List<Bids_Model> newDataSet) {
    }





    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {


        // Inflating with attachToRoot false takes layout params from parent but leaves attaching
        // the row to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_bid_requests, parent, false);

        return new itemViewHolder(view);
    }


    private void bindData(RecyclerView.ViewHolder genericHolder, Bids_Model currentlySelectedItem, final int position) {
        final itemViewHolder holder = (itemViewHolder) genericHolder;
        holder.quotationValue.setVisibility(View.GONE);
        holder.projectName.setText(currentlySelectedItem.getProjectName());
        holder.projectDescription.setText(currentlySelectedItem.getProjectDescription());
        // The start and end dates come from different getters, getProjectAStartDate and
        // getProjectPEndDate, and both are shown in Utils' short date format.
        holder.projectProposedStartDate.setText(Utils.shortDateFormattedString(currentlySelectedItem.getProjectAStartDate()));
        holder.projectLocation.setText(currentlySelectedItem.getProjectLocation());
        holder.projectProposedEndDate.setText(Utils.shortDateFormattedString(currentlySelectedItem.getProjectPEndDate()));

        holder.bidTitle.setText(currentlySelectedItem.getBidTitle());
        holder.bidDescription.setText(currentlySelectedItem.getBidDescription());
        // The deadline, formatted as a medium date-time, is wrapped in a font tag with a fixed
        // colour and passed as the argument of a string resource. The same wrapped string is
        // reused for the rendered version further down.
        String colourRooDeadline = "<font color='#9B26AF'>" + Utils.mediumDateTimeFormattedString(currentlySelectedItem.getBidDeadline()) + "</font>";
        holder.bidApplicationDeadline.setText(mContext.getString(R.string.submission_deadline_with_date_arg, colourRooDeadline));


        holder.contractorName.setText(currentlySelectedItem.getContractorName());

        String colourTitle = "<font color='#9B26AF'>" + currentlySelectedItem.getQuotationNote() + "</font>";
        // Each contact value is concatenated raw into the markup. By Java string concatenation, a
        // null from a getter becomes the text "null" inside the tag.
        String colourRoo = "<font color='#9B26AF'>" + currentlySelectedItem.getCustomerMobile() + "</font>";
        String colourRoos = "<font color='#9B26AF'>" + currentlySelectedItem.getContractorMobile() + "</font>";
        String colourrooo = "<font color='#9B26AF'>" + currentlySelectedItem.getCustomerEmail() + "</font>";
        String colourroo = "<font color='#9B26AF'>" + currentlySelectedItem.getContractorEmail() + "</font>";
        // CurrencyQuantity.prettyString formats the quotation quantity before it is wrapped in the
        // same colour tag as the other values.
        String colourQuote = "<font color='#9B26AF'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getQuotationValueQuantity()) + "</font>";
        // Html.fromHtml turns the font tag into a coloured span, so only the inserted value takes
        // the colour and the resource's surrounding text keeps the view's own colour.
        holder.customerMobile.setText(Html.fromHtml(mContext.getString(R.string.mobile_number_with_arg, colourRoo)));
        holder.contractorMobile.setText(Html.fromHtml(mContext.getString(R.string.mobile_number_with_arg, colourRoos)));
        holder.customerEmail.setText(Html.fromHtml(mContext.getString(R.string.email_with_arg, colourrooo)));
        holder.contractorEmail.setText(Html.fromHtml(mContext.getString(R.string.email_with_arg, colourroo)));
        holder.quotationValue.setText(Html.fromHtml(mContext.getString(R.string.quote_with_arg, colourQuote)));
        // This replaces the text set on the same view from the deadline above, so the view shows
        // the deadline with its colour markup rendered.
        holder.bidApplicationDeadline.setText(Html.fromHtml(mContext.getString(R.string.submission_deadline_with_date_arg, colourRooDeadline)));


        // The bid's uid is compared by equals with the session user id, so a null uid would throw
        // a NullPointerException here. The branches differ only in the second button's label: bid
        // for other users, recall for the owner. The click handler in quoteClick compares that
        // label to decide what to do.
        if (!currentlySelectedItem.getUid().equals(session.getUserId())) {
            holder.bidTitle.setVisibility(View.VISIBLE);
            holder.contractorName.setVisibility(View.GONE);
            holder.viewProjectButton.setText(R.string.view_project);
            holder.makeQuotationButton.setText(R.string.bid);
        } else {
            holder.bidTitle.setVisibility(View.VISIBLE);
            holder.contractorName.setVisibility(View.GONE);
            holder.viewProjectButton.setText(R.string.view_project);
            holder.makeQuotationButton.setText(R.string.recall_bids_request);
        }
        // These contact views received text above but stay hidden on every row. The quote, call
        // and message controls and their container are hidden too, whatever the branch above
        // chose.
        holder.customerMobile.setVisibility(View.GONE);
        holder.contractorMobile.setVisibility(View.GONE);
        holder.customerEmail.setVisibility(View.GONE);
        holder.contractorEmail.setVisibility(View.GONE);

        holder.bidDescription.setVisibility(View.VISIBLE);
        holder.bidTitle.setVisibility(View.VISIBLE);
        holder.bidApplicationDeadline.setVisibility(View.VISIBLE);
        holder.quotationValue.setVisibility(View.GONE);
        holder.callButton.setVisibility(View.GONE);
        holder.messageButton.setVisibility(View.GONE);
        holder.callMessageLayout.setVisibility(View.GONE);

        // Listeners are reattached on every bind and replace those from the holder's previous
        // item. This way each closure captures the model this recycled holder now shows.
        quoteClick(holder, currentlySelectedItem);
    }

    /**
     * the bid request view holder
     */
    class itemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initializers run after super(view) has set itemView, which is why GeneralLayout
         * can be looked up in its own declaration.
         */
        ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<>();
        /**
         * the linear layout for each item
         */
        LinearLayout GeneralLayout = (LinearLayout) itemView.findViewById(R.id.general_todo_linear_layout);
        LinearLayout callMessageLayout;
        /**
         * the other views
         */
        CircularImageView customerImageView;
        iBUILDTextView bidTitle;
        iBUILDTextView quotationValue;
        iBUILDTextView contractorName;
        iBUILDTextView bidApplicationDeadline;
        iBUILDTextView customerEmail;

        iBUILDTextView customerMobile;
        iBUILDTextView contractorEmail;
        iBUILDTextView contractorMobile;

        iBUILDTextView bidDescription;


        /**
         * the action buttons
         */
        iBUILDButton viewProjectButton, makeQuotationButton, callButton, messageButton;
        /**
         * the progress dialog
         */
        ProgressDialog pDialog;
        private iBUILDTextView projectName;
        private iBUILDTextView projectProposedStartDate;
        private iBUILDTextView projectProposedEndDate;
        private iBUILDTextView projectLocation;
        private iBUILDTextView projectDescription;

        /**
         * Every child view is looked up by id once per holder, so each bind only sets text,
         * visibility and listeners. The outer adapter's mContext supplies both the font and the
         * progress dialog's context.
         */
        itemViewHolder(View view) {
            super(view);

            callMessageLayout = (LinearLayout) itemView.findViewById(R.id.call_message_layout);
            customerImageView = (CircularImageView) itemView.findViewById(R.id.customer_image);
            bidTitle = (iBUILDTextView) itemView.findViewById(R.id.customer_name);
            quotationValue = (iBUILDTextView) itemView.findViewById(R.id.quote);
            contractorName = (iBUILDTextView) itemView.findViewById(R.id.artist_name);
            bidApplicationDeadline = (iBUILDTextView) itemView.findViewById(R.id.artist_note);
            customerEmail = (iBUILDTextView) itemView.findViewById(R.id.customer_email);
            customerMobile = (iBUILDTextView) itemView.findViewById(R.id.customer_phone);
            contractorEmail = (iBUILDTextView) itemView.findViewById(R.id.artist_email);
            contractorMobile = (iBUILDTextView) itemView.findViewById(R.id.artist_phone);
            bidDescription = (iBUILDTextView) itemView.findViewById(R.id.customer_note);
            viewProjectButton = (iBUILDButton) itemView.findViewById(R.id.call_customer);
            makeQuotationButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);
            callButton = (iBUILDButton) itemView.findViewById(R.id.call);
            // This id comes from the com.hbb20 library's R class, so the inflated row must contain
            // a view with that id or the cast target will be null.
            messageButton = (iBUILDButton) itemView.findViewById(com.hbb20.R.id.message);

            projectName = (iBUILDTextView) itemView.findViewById(R.id.category_title);
            projectProposedStartDate = (iBUILDTextView) itemView.findViewById(R.id.event_time);
            projectProposedEndDate = (iBUILDTextView) itemView.findViewById(R.id.event_date);
            projectLocation = (iBUILDTextView) itemView.findViewById(R.id.event_location);
            projectDescription = (iBUILDTextView) itemView.findViewById(R.id.category_sub_title);

            //setting font styles
            Typeface tf = AppConfig.getAppFont(mContext);

            bidTitle.setTypeface(tf);
            projectLocation.setTypeface(tf);
            projectProposedEndDate.setTypeface(tf);
            projectProposedEndDate.setTypeface(tf);
            makeQuotationButton.setTypeface(tf);
            viewProjectButton.setTypeface(tf);
            projectName.setTypeface(tf);
            projectDescription.setTypeface(tf);
            bidDescription.setTypeface(tf);
            contractorName.setTypeface(tf);
            bidApplicationDeadline.setTypeface(tf);
            customerEmail.setTypeface(tf);
            customerMobile.setTypeface(tf);
            contractorEmail.setTypeface(tf);
            contractorMobile.setTypeface(tf);
            callButton.setTypeface(tf);
            messageButton.setTypeface(tf);
            quotationValue.setTypeface(tf);
            callMessageLayout.setVisibility(View.GONE);

            // These default labels never survive a bind, because bindData always resets both
            // buttons to view-project and either bid or recall text.
            viewProjectButton.setText(R.string.reject);
            makeQuotationButton.setText(R.string.approve);
            pDialog = new ProgressDialog(mContext);
        }
    }

    private void quoteClick(final itemViewHolder holder, final Bids_Model currentlySelectedItem) {

        // A tap anywhere on the row container opens the project details screen, just as the
        // view-project button does.
        holder.GeneralLayout.setOnClickListener(
                new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
                    @Override
                    public void Click(View v) {
                        openprojectsActivity(currentlySelectedItem);
                    }
                });

        holder.makeQuotationButton.setOnClickListener(
                new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
                    @Override
                    public void Click(View v) {
                        // The label set in bindData decides the action. A row showing the bid
                        // string opens TenderDetailsActivity, passing the quotation id as the
                        // tender id. A row showing the recall text does nothing, and the
                        // comparison goes through the same resource string that set the label.
                        if (holder.makeQuotationButton.getText().toString().equals(mContext.getString(R.string.bid))) {
                            Intent i = Utils.Intent(mContext, TenderDetailsActivity.class);
                            Utils.putIntentExtra(i, ExtrasTag.tenderId, currentlySelectedItem.getQuotationId());
                            Utils.startActivity(mContext, i);
                        } else {
                            Utils.doNothing();
                        }
                    }
                });

        holder.viewProjectButton.setOnClickListener(
                new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
                    @Override
                    public void Click(View v) {

                        openprojectsActivity(currentlySelectedItem);
                    }
                });

        holder.messageButton.setOnClickListener(
                new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
                    @Override
                    public void Click(View v) {

                        // The SMS goes to the other party. If the session user is the contractor,
                        // the customer's mobile is used; otherwise the contractor's mobile is
                        // used. For example, when the contractor id equals the user id, the URI is
                        // sms: followed by the customer mobile.
                        if (currentlySelectedItem.getContractorId().equals(session.getUserId())) {
                            Intent sendIntent = Utils.Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse("sms:" + currentlySelectedItem.getCustomerMobile()));
                            Utils.startActivity(mContext, sendIntent);
                        } else {
                            Intent sendIntent = Utils.Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse("sms:" + currentlySelectedItem.getContractorMobile()));
                            Utils.startActivity(mContext, sendIntent);
                        }

                    }
                });

        holder.callButton.setOnClickListener(
                new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
                    @Override
                    public void Click(View v) {
                        // The same party rule as messaging applies. ACTION_DIAL with a tel: URI
                        // opens the dialer with the number filled in rather than placing the call.
                        if (currentlySelectedItem.getContractorId().equals(session.getUserId())) {
                            Intent callIntent = Utils.Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + currentlySelectedItem.getCustomerMobile()));
                            Utils.startActivity(mContext, callIntent);
                        } else {
                            Intent callIntent = Utils.Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + currentlySelectedItem.getContractorMobile()));
                            Utils.startActivity(mContext, callIntent);
                        }


                    }
                });
    }

    /**
     * Method to enable the user view the activity
     *
     * @param thisQuote the {@link Bids_Model}
     */
    private void openprojectsActivity(Bids_Model thisQuote) {
        // The project id value is written under projectId through putIntentExtra$ and under
        // event_id through putIntentExtra. The project name and the owner's uid value go along
        // with it, and the image extra is an empty string.
        Intent in = Utils.Intent(mContext, ProjectDetailsActivity.class);
        Utils.putIntentExtra$(in, ExtrasTag.projectId, thisQuote.getProjectId().val());
        Utils.putIntentExtra(in, ExtrasTag.event_id, thisQuote.getProjectId().val());
        Utils.putIntentExtra(in, ExtrasTag.event_name, thisQuote.getProjectName());
        Utils.putIntentExtra(in, ExtrasTag.uid, thisQuote.getUid().val());
        Utils.putIntentExtra(in, ExtrasTag.event_image, "");
        Utils.putIntentExtra(in, ExtrasTag.event_image, "");
        Utils.startActivity(mContext, in);
    }

    /**
     * Holder for a loading row. It finds its progress bar through an id from the googledirection
     * library's R class, so its layout must contain that id.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }
}
