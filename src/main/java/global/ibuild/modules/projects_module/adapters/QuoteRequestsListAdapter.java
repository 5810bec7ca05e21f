/*
 * Renders quotation-request rows for a RecyclerView that holds mixed DisplayableItem lists, and
 * routes taps on those rows to the next screens. isForViewType claims positions holding a
 * ProjectQuotationRequestModel. onCreateViewHolder inflates one row layout into an itemViewHolder,
 * and onBindViewHolder hands the item to bindData. bindData sets texts and visibilities according
 * to whether the logged-in user type equals AppConfig.customer, then attaches click listeners
 * through quoteClick. Every click handler first copies the item's ids and names into the shared
 * SessionManager through setSessionData, and only then starts an activity, so the opened screen
 * can read from the session what it should show.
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
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.projects_module.activities.ViewQuotationRequestActivity;
import global.ibuild.modules.projects_module.models.A_Contractors_Model;
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.CustomerProfileActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Delegate that keeps a Context for string lookups, fonts and starting activities, plus a
 * SessionManager that it reads for the user type and user id and writes before each navigation.
 */
public class QuoteRequestsListAdapter implements AdapterDelegate<List<DisplayableItem>> {

    static {
        // Assigning the static final from a static block placed above its declaration is legal,
        // because the name appears here only as the target of a simple assignment.
        TAG = QuoteRequestsListAdapter.class.getSimpleName();
    }

    /**
     * Log tag used by bindData for each bound row.
     */
    private static final String TAG;
    /**
     * Shared session obtained once in the constructor. bindData reads the user type from it on
     * every bind, and the click handlers write the ids of the item being opened into it.
     */
    private SessionManager session;
    /**
     * Context given to the constructor. It is also read by itemViewHolder's constructor for the
     * font and the ProgressDialog, so it must be set before any holder is created.
     */
    private Context mContext;
    private DAO dao;

    /**
     * Package-private, so only classes in this package can build the delegate. It stores the
     * context and fetches the session singleton.
     */
    QuoteRequestsListAdapter(ProjectsAppAdapter UserprojectsAppAdapter, Context mycontext) {
        mContext = mycontext;
        session = SessionManager.session();
    }

    public void resetItems(List<ProjectQuotationRequestModel> newDataSet) {
    }

    /**
     * Claims a position only when its item is a ProjectQuotationRequestModel. The position must
     * lie inside items, or List.get throws IndexOutOfBoundsException.
     */
    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        return (items.get(position) instanceof ProjectQuotationRequestModel);
    }

    /**
     * Every holder comes from the same row layout, whatever viewType value is passed along.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);
    }

    /**
     * Both casts rely on the adapter pairing this delegate's holders with positions that
     * isForViewType accepted. A holder or item of another type would throw ClassCastException
     * here.
     */
    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        this.bindData((itemViewHolder) holder, (ProjectQuotationRequestModel) items.get(position), position);
    }


    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_quote_requets, parent, false);
        itemViewHolder vh = new itemViewHolder(v);
        return vh;
    }

    /**
     * Runs in fixed stages: reset visibilities, fill the project fields, apply the role branch,
     * hide contact views, wire clicks, sweep empty texts, set the customer line and timelines,
     * then set button visibility by role. Later stages override what earlier ones set on the same
     * view, so the last block that touches a view decides its final state.
     */
    private void bindData(RecyclerView.ViewHolder genericHolder, ProjectQuotationRequestModel currentlySelectedItem, int position) {
        Utils.LogI(TAG, "bindData for " + this + " for " + currentlySelectedItem + " in position " + position);
        itemViewHolder holder = (itemViewHolder) genericHolder;

        // Recycled holders keep the visibility from their previous item, so these views start
        // hidden and are shown again only where later code decides to.
        holder.quotationValue.setVisibility(View.GONE);
        holder.projectDescription.setVisibility(View.GONE);
        holder.projectProposedStartDate.setVisibility(View.GONE);
        holder.projectLocation.setVisibility(View.GONE);
        holder.projectProposedEndDate.setVisibility(View.GONE);
        holder.customerName.setVisibility(View.GONE);

        // The name sits inside a font tag and goes in as the format argument. Html.fromHtml then
        // parses the whole string, so the name appears in the tag's color.
        String text_project_name = "<font color='#10345C'>" + currentlySelectedItem.getProjectName() + "</font>";
        holder.projectName.setText(Html.fromHtml(this.mContext.getString(R.string.project_name_with_arg, text_project_name)));


        // The description getter must not return null, because equals is called on it. An empty
        // string keeps the view hidden.
        if (!currentlySelectedItem.getProjectDescription().equals("")) {
            holder.projectDescription.setText(currentlySelectedItem.getProjectDescription());
        } else {
            holder.projectDescription.setVisibility(View.GONE);
        }

        // Dates are checked for null rather than for emptiness, and AppConfig.formatYMD formats
        // them.
        if (!(currentlySelectedItem.getProjectAStartDate() == null)) {
            holder.projectProposedStartDate.setText(AppConfig.formatYMD(currentlySelectedItem.getProjectAStartDate()));
        } else {
            holder.projectProposedStartDate.setVisibility(View.GONE);
        }

        if (!currentlySelectedItem.getProjectLocation().equals("")) {
            holder.projectLocation.setText(currentlySelectedItem.getProjectLocation());
        } else {
            holder.projectLocation.setVisibility(View.GONE);
        }

        if (!(currentlySelectedItem.getProjectPEndDate() == null)) {
            holder.projectProposedEndDate.setText(AppConfig.formatYMD(currentlySelectedItem.getProjectPEndDate()));
        } else {
            holder.projectProposedEndDate.setVisibility(View.GONE);
        }


        // Built once here, but read only inside the two role branches below, where it becomes the
        // argument to a different label string in each branch.
        String text_customer_note = "<font color='#10345C'>" + currentlySelectedItem.getCustomerNote() + "</font>";
        // The creation time is formatted by Utils.longTimeFormattedString and wrapped in a font
        // tag before it is inserted into the time label.
        String text_sent_time = "<font color='#cc002b'>" + Utils.longTimeFormattedString(currentlySelectedItem.getCreatedAt()) + "</font>";
        holder.quoteDate.setText(Html.fromHtml(this.mContext.getString(R.string.time_with_arg, text_sent_time)));
        holder.quoteDate.setVisibility(View.VISIBLE);

        // Branch for any user type other than AppConfig.customer.
        if (!(this.session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer)) {

            // The text chosen here is later replaced by the customer line built after the sweep,
            // so this text does not last to the end of bindData.
            holder.customerName.setText(R.string.customer_name);
            if (!currentlySelectedItem.getCustomerName().equals("")) {
                holder.customerName.setText(currentlySelectedItem.getCustomerName());
                holder.customerName.setVisibility(View.VISIBLE);
            } else {
                holder.customerName.setVisibility(View.GONE);
            }

            holder.customerName.setVisibility(View.VISIBLE);
            // Title fallback: an empty request title gives way to the note's first sentence, and
            // if the note is also empty the title view is hidden. Example: the note "Fix roof.
            // Urgent." produces the title "Fix roof".
            if (currentlySelectedItem.getQuoteRequestTitle().equals("")) {
                if (!currentlySelectedItem.getCustomerNote().equals("")) {
                    String text_customer_note1 = "<font color='#9B26AF'>" + getFirstSentence(currentlySelectedItem.getCustomerNote()) + "</font>";
                    holder.contractorName.setText(Html.fromHtml(this.mContext.getString(R.string.title_with_arg, text_customer_note1)));
                    holder.contractorName.setVisibility(View.VISIBLE);
                } else {
                    holder.contractorName.setVisibility(View.GONE);
                }
            } else {
                String text_customer_note1 = "<font color='#9B26AF'>" + currentlySelectedItem.getQuoteRequestTitle() + "</font>";
                holder.contractorName.setText(Html.fromHtml(this.mContext.getString(R.string.title_with_arg, text_customer_note1)));
                holder.contractorName.setVisibility(View.VISIBLE);
            }


            holder.customerName.setTypeface(AppConfig.getAppFontBold(mContext));

            // Besides setting the labels, this text steers the button click handlers, which branch
            // on the button's current text.
            holder.viewProjectButton.setText(R.string.view_project);
            holder.makeQuotationButton.setText(R.string.view_customer);

            // Non-customers see the note under the client_note_with_arg label, while customers get
            // my_note_with_arg in the other branch.
            holder.customerNote.setText(Html.fromHtml(this.mContext.getString(R.string.client_note_with_arg, text_customer_note)));

            holder.contractorNote.setVisibility(View.GONE);
            holder.customerNote.setVisibility(View.VISIBLE);
        } else {

            // Customer branch. It differs from the other branch in that an empty title and an
            // empty note show a fixed "Quotation Request" title instead of hiding the view.
            holder.customerName.setVisibility(View.VISIBLE);
            holder.customerName.setTypeface(AppConfig.getAppFontBold(mContext));
            if (currentlySelectedItem.getQuoteRequestTitle().equals("")) {
                if (!currentlySelectedItem.getCustomerNote().equals("")) {
                    String text_customer_note1 = "<font color='#9B26AF'>" + getFirstSentence(currentlySelectedItem.getCustomerNote()) + "</font>";
                    holder.contractorName.setText(Html.fromHtml(mContext.getString(R.string.title_with_arg, text_customer_note1)));
                    holder.contractorName.setVisibility(View.VISIBLE);
                } else {
                    holder.contractorName.setText(Html.fromHtml("<font color='#9B26AF'>Quotation Request</font>"));
                    holder.contractorName.setVisibility(View.VISIBLE);
                }
            } else {
                String text_customer_note1 = "<font color='#9B26AF'>" + currentlySelectedItem.getQuoteRequestTitle() + "</font>";
                holder.contractorName.setText(Html.fromHtml(mContext.getString(R.string.title_with_arg, text_customer_note1)));
                holder.contractorName.setVisibility(View.VISIBLE);
            }

            holder.customerName.setTypeface(AppConfig.getAppFontBold(mContext));
            // These labels are replaced at the end of bindData, where customers get view_details_1
            // and view_quotations.
            holder.viewProjectButton.setText(R.string.recall_request);
            holder.makeQuotationButton.setText(R.string.view_quotations);

            holder.customerNote.setText(Html.fromHtml(this.mContext.getString(R.string.my_note_with_arg, text_customer_note)));
            holder.contractorNote.setVisibility(View.GONE);
            holder.customerNote.setVisibility(View.VISIBLE);

        }

        String RFQ_target = "<font color='#9B26AF'>Contractors</font>";

        holder.RFQTarget.setText(this.mContext.getString(R.string.target_with_arg, RFQ_target));
        holder.RFQTarget.setVisibility(View.VISIBLE);


        // Settles the final visibility of the contact, target, image, quote and call/message views
        // after both role branches. Any VISIBLE set on them earlier is overridden here, while the
        // customer note stays shown.
        holder.customerMobile.setVisibility(View.GONE);
        holder.contractorMobile.setVisibility(View.GONE);
        holder.RFQTarget.setVisibility(View.GONE);
        holder.contractorEmail.setVisibility(View.GONE);
        holder.customerNote.setVisibility(View.VISIBLE);
        holder.quotationValue.setVisibility(View.GONE);
        holder.customerImageLayout.setVisibility(View.GONE);
        holder.quotationValue.setVisibility(View.GONE);
        holder.callButton.setVisibility(View.GONE);
        holder.messageButton.setVisibility(View.GONE);
        holder.callMessageLayout.setVisibility(View.GONE);


        // Listeners are attached again on every bind, so the captured item is the current one and
        // not one from an earlier binding of this recycled holder.
        quoteClick(holder, currentlySelectedItem);

        //avoid unused text fields
        iBUILDTextView[] iBUILDTextViews = new iBUILDTextView[]{
                holder.contractorName,
                holder.customerMobile,
                holder.contractorMobile,
                holder.contractorEmail,

                holder.projectName,
                holder.projectDescription,
                holder.projectProposedStartDate,
                holder.projectProposedEndDate,
                holder.projectLocation
        };

        // Each listed view with empty text becomes GONE and every other one becomes VISIBLE, even
        // if an earlier step hid it. That is why the contact views are hidden again right after
        // this loop.
        for (iBUILDTextView temp : iBUILDTextViews) {
            if (temp.getText().toString().equals("")) {
                temp.setVisibility(View.GONE);
            } else {
                temp.setVisibility(View.VISIBLE);
            }
        }

        Utils.makePlaceholdersInvidible(holder.contractorName);


        //hide all contacts in this view.
        holder.customerMobile.setVisibility(View.GONE);
        // Run again after the sweep, because the sweep may have made these views visible if they
        // held text.
        holder.contractorMobile.setVisibility(View.GONE);
        holder.contractorEmail.setVisibility(View.GONE);

        // Final text of the customer line: customer_with_arg filled with the name, or
        // from_customer when the name is empty. This replaces whatever the role branch set.
        if (!currentlySelectedItem.getCustomerName().equals("")) {
            holder.customerName.setText(mContext.getString(R.string.customer_with_arg, currentlySelectedItem.getCustomerName()));
            holder.customerName.setVisibility(View.VISIBLE);
        } else {
            holder.customerName.setText(R.string.from_customer);
            holder.customerName.setVisibility(View.VISIBLE);
        }

        holder.customerName.setVisibility(View.VISIBLE);
        // Customers never see the customer line, whatever text it holds.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            holder.customerName.setVisibility(View.GONE);

        }


        // Both dates are formatted before any check. Only the start date decides whether the
        // timeline row is shown.
        String expected_timeline_start_date = "<font color='#9B26AF'>" + AppConfig.formatYMD(currentlySelectedItem.getExpectedStartDate()) + "</font>";
        String expected_timeline_end_date = "<font color='#9B26AF'>" + AppConfig.formatYMD(currentlySelectedItem.getExpectedEndDate()) + "</font>";

        if (!(currentlySelectedItem.getExpectedStartDate() == null)) {
            holder.expectedTimelines.setText(Html.fromHtml(this.mContext.getString(R.string.expected_timelines_with_args, expected_timeline_start_date, expected_timeline_end_date)));
            holder.expectedTimelines.setVisibility(View.VISIBLE);
        } else {
            holder.expectedTimelines.setVisibility(View.GONE);
        }


        // Final button state: non-customers get both buttons hidden, and customers get both shown
        // with labels that replace the ones set earlier in the role branch.
        if (!(this.session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer)) {

            holder.viewProjectButton.setVisibility(View.GONE);

            holder.makeQuotationButton.setVisibility(View.GONE);

        } else {


            holder.viewProjectButton.setVisibility(View.VISIBLE);

            holder.makeQuotationButton.setVisibility(View.VISIBLE);


            holder.viewProjectButton.setText(R.string.view_details_1);
            holder.makeQuotationButton.setText(R.string.view_quotations);

        }

    }

    /**
     * Splits on a literal dot (escaped, since split takes a regex) and returns the text before the
     * first dot, or the whole string when it has no dot. Examples: "Paint walls. Two rooms" gives
     * "Paint walls", ".x" gives "", and "abc" gives "abc". An empty string gives "", and null
     * throws NullPointerException.
     */
    private String getFirstSentence(String getCustomerNote) {

        String[] arrOfStr = getCustomerNote.split("\\.", -1);

        return arrOfStr[0];
    }


    /**
     * Attaches five listeners. Each IbuildClickListener receives this delegate and an array
     * holding the holder and the item, and each handler writes the session through setSessionData
     * before acting.
     */
    private void quoteClick(final itemViewHolder holder, final ProjectQuotationRequestModel currentlySelectedItem) {

        // Row tap: customers go to SharedMainActivity with an extra that names the
        // quotations-for-request screen, and everyone else opens ViewQuotationRequestActivity.
        holder.GeneralLayout.setOnClickListener(new IbuildClickListener(this, (Object[]) new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                setSessionData(currentlySelectedItem);
                if (QuoteRequestsListAdapter.this.session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    Intent next_activity = Utils.Intent(QuoteRequestsListAdapter.this.mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(next_activity, ExtrasTag.name, ActivityName.QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC);
                    Utils.startActivity(QuoteRequestsListAdapter.this.mContext, next_activity);
                } else {
                    openDetailedViewActivity(currentlySelectedItem);
                }

            }

        });

        // When the button's text equals "View Customer", it writes the profile and business fields
        // (the same values setSessionData just wrote) and opens CustomerProfileActivity. Otherwise
        // the target depends on the user type, as with a row tap.
        holder.makeQuotationButton.setOnClickListener(new IbuildClickListener(this, (Object[]) new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                setSessionData(currentlySelectedItem);
                Intent next_activity;
                if (holder.makeQuotationButton.getText().equals("View Customer")) {
                    QuoteRequestsListAdapter.this.session.setUserProfileToViewId(currentlySelectedItem.getUser_id());
                    QuoteRequestsListAdapter.this.session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
                    QuoteRequestsListAdapter.this.session.setUserProfileToViewName(currentlySelectedItem.getCustomerName());
                    QuoteRequestsListAdapter.this.session.setBusinessBeingViewedName(currentlySelectedItem.getCustomerName());
                    next_activity = Utils.Intent(QuoteRequestsListAdapter.this.mContext, CustomerProfileActivity.class);
                    Utils.startActivity(QuoteRequestsListAdapter.this.mContext, next_activity);
                } else if (QuoteRequestsListAdapter.this.session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    next_activity = Utils.Intent(QuoteRequestsListAdapter.this.mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(next_activity, ExtrasTag.name, ActivityName.QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC);
                    Utils.startActivity(QuoteRequestsListAdapter.this.mContext, next_activity);
                } else {
                    openDetailedViewActivity(currentlySelectedItem);
                }
            }
        });
        // Either text leads to openDetailedViewActivity, so the label does not change where this
        // button goes.
        holder.viewProjectButton.setOnClickListener(new IbuildClickListener(this, (Object[]) new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                setSessionData(currentlySelectedItem);
                if (holder.viewProjectButton.getText().toString().contains("View Project")) {
                    openDetailedViewActivity(currentlySelectedItem);
                } else {
                    openDetailedViewActivity(currentlySelectedItem);
                }

            }

        });

        // If the item's contractor id equals the logged-in user id, the SMS goes to the customer's
        // mobile, and otherwise to the contractor's. getContractorId must not return null here.
        holder.messageButton.setOnClickListener(new IbuildClickListener(this, (Object[]) new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                setSessionData(currentlySelectedItem);
                Intent Message_intent;
                if (currentlySelectedItem.getContractorId().equals(session.getUserId())) {
                    Message_intent = Utils.Intent(Intent.ACTION_VIEW);
                    Message_intent.setData(Uri.parse("sms:" + currentlySelectedItem.getCustomerMobile()));
                    Utils.startActivity(mContext, Message_intent);
                } else {
                    Message_intent = Utils.Intent(Intent.ACTION_VIEW);
                    Message_intent.setData(Uri.parse("sms:" + currentlySelectedItem.getContractorMobile()));
                    Utils.startActivity(mContext, Message_intent);
                }
            }

        });
        // ACTION_DIAL only opens the dialer with the number filled in, so placing the call is left
        // to the user. The number is chosen the same way as for messages.
        holder.callButton.setOnClickListener(new IbuildClickListener(this, (Object[]) new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                setSessionData(currentlySelectedItem);
                Intent dialNumber;
                if (currentlySelectedItem.getContractorId().equals(session.getUserId())) {
                    dialNumber = Utils.Intent(Intent.ACTION_DIAL);
                    dialNumber.setData(Uri.parse("tel:" + currentlySelectedItem.getCustomerMobile()));
                    Utils.startActivity(mContext, dialNumber);

                } else {
                    dialNumber = Utils.Intent(Intent.ACTION_DIAL);
                    dialNumber.setData(Uri.parse("tel:" + currentlySelectedItem.getContractorMobile()));
                    Utils.startActivity(mContext, dialNumber);
                }
            }

        });


    }

    /**
     * Writes the project id, the profile and business ids, both viewed names (each taken from the
     * customer name) and the request id. Screens opened after a click read these fields from the
     * session.
     */
    private void setSessionData(final ProjectQuotationRequestModel currentlySelectedItem) {

        session.setProjectBeingViewedID(currentlySelectedItem.getProjectId());

        session.setUserProfileToViewId(currentlySelectedItem.getUser_id());
        session.setBusinessBeingViewedId(currentlySelectedItem.getBusinessId());
        session.setUserProfileToViewName(currentlySelectedItem.getCustomerName());
        session.setBusinessBeingViewedName(currentlySelectedItem.getCustomerName());

        session.setQuotationRequestbeingViewedID(currentlySelectedItem.getRequest_id());

    }


    /**
     * Writes the session before opening the screen, because ViewQuotationRequestActivity.open is
     * given only the context and the item. Callers that already called setSessionData write the
     * same values again.
     */
    private void openDetailedViewActivity(ProjectQuotationRequestModel currentlySelectedItem) {

        setSessionData(currentlySelectedItem);

        ViewQuotationRequestActivity.open(mContext, currentlySelectedItem);
    }


    /**
     * Holder for a loading row whose progress bar id comes from an external library's R class.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            this.progressBar = (ProgressBar) view.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }


    /**
     * Declared non-static so its constructor can read the outer mContext. Several fields are bound
     * to ids with different names, for example contractorName to artist_name and RFQTarget to
     * customer_email.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {

        LinearLayout callMessageLayout;
        LinearLayout customerImageLayout;
        CircularImageView customerImageView;
        iBUILDTextView customerName;
        ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<>();
        private iBUILDTextView expectedTimelines;
        iBUILDTextView quotationValue;
        iBUILDTextView contractorName;
        iBUILDTextView quoteDate;
        iBUILDTextView contractorNote;
        iBUILDTextView RFQTarget;
        iBUILDTextView customerMobile;
        iBUILDTextView contractorEmail;
        iBUILDTextView contractorMobile;
        iBUILDTextView customerNote;
        /**
         * This field initializer runs after super(itemView) returns, so itemView is already set
         * when findViewById is called.
         */
        LinearLayout GeneralLayout = (LinearLayout) itemView.findViewById(R.id.general_todo_linear_layout);
        iBUILDButton viewProjectButton;
        iBUILDButton makeQuotationButton;

        iBUILDButton callButton;
        iBUILDButton messageButton;

        ProgressDialog pDialog;

        private iBUILDTextView projectName;
        private iBUILDTextView projectProposedStartDate;

        private iBUILDTextView projectProposedEndDate;
        private iBUILDTextView projectLocation;
        private iBUILDTextView projectDescription;

        itemViewHolder(View itemView) {
            super(itemView);

            this.callMessageLayout = (LinearLayout) itemView.findViewById(R.id.call_message_layout);
            // Hidden once at creation, and bindData hides it again on every bind.
            this.callMessageLayout.setVisibility(View.GONE);

            this.customerImageLayout = (LinearLayout) itemView.findViewById(R.id.customer_image_layout);
            this.customerImageView = (CircularImageView) itemView.findViewById(R.id.customer_image);

            this.customerName = (iBUILDTextView) itemView.findViewById(R.id.customer_name);
            this.expectedTimelines = (iBUILDTextView) itemView.findViewById(R.id.expected_timelines);
            this.quotationValue = (iBUILDTextView) itemView.findViewById(R.id.quote);
            this.contractorName = (iBUILDTextView) itemView.findViewById(R.id.artist_name);
            this.quoteDate = (iBUILDTextView) itemView.findViewById(R.id.quote_date);
            this.contractorNote = (iBUILDTextView) itemView.findViewById(R.id.artist_note);
            this.RFQTarget = (iBUILDTextView) itemView.findViewById(R.id.customer_email);
            this.customerMobile = (iBUILDTextView) itemView.findViewById(R.id.customer_phone);
            this.contractorEmail = (iBUILDTextView) itemView.findViewById(R.id.artist_email);
            this.contractorMobile = (iBUILDTextView) itemView.findViewById(R.id.artist_phone);
            this.customerNote = (iBUILDTextView) itemView.findViewById(R.id.customer_note);

            this.viewProjectButton = (iBUILDButton) itemView.findViewById(R.id.call_customer);
            this.makeQuotationButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);

            this.callButton = (iBUILDButton) itemView.findViewById(R.id.call);
            // The message button's id comes from another library's R class, unlike the other ids
            // here.
            this.messageButton = (iBUILDButton) itemView.findViewById(com.hbb20.R.id.message);

            this.projectName = (iBUILDTextView) itemView.findViewById(R.id.category_title);
            this.projectProposedStartDate = (iBUILDTextView) itemView.findViewById(R.id.event_time);
            this.projectProposedEndDate = (iBUILDTextView) itemView.findViewById(R.id.event_date);
            this.projectLocation = (iBUILDTextView) itemView.findViewById(R.id.event_location);
            this.projectDescription = (iBUILDTextView) itemView.findViewById(R.id.category_sub_title);


            // The regular font is applied once per holder at creation, not on each bind. bindData
            // later switches customerName to the bold font.
            Typeface app_font = AppConfig.getAppFont(mContext);

            this.customerName.setTypeface(app_font);
            this.projectLocation.setTypeface(app_font);
            this.projectProposedEndDate.setTypeface(app_font);
            this.projectProposedEndDate.setTypeface(app_font);
            this.makeQuotationButton.setTypeface(app_font);
            this.viewProjectButton.setTypeface(app_font);
            this.projectName.setTypeface(app_font);
            this.projectDescription.setTypeface(app_font);
            this.customerNote.setTypeface(app_font);
            this.contractorName.setTypeface(app_font);
            this.contractorNote.setTypeface(app_font);
            this.RFQTarget.setTypeface(app_font);
            this.customerMobile.setTypeface(app_font);
            this.contractorEmail.setTypeface(app_font);
            this.contractorMobile.setTypeface(app_font);
            this.callButton.setTypeface(app_font);
            this.messageButton.setTypeface(app_font);
            this.quotationValue.setTypeface(app_font);
            this.expectedTimelines.setTypeface(app_font);
            this.quoteDate.setTypeface(app_font);

            // These starting labels last only until the first bind, where the role branch and the
            // final button block replace them.
            viewProjectButton.setText(R.string.reject);
            makeQuotationButton.setText(R.string.approve);
            // A ProgressDialog is created per holder with the outer context, so creating a holder
            // requires mContext to be set.
            pDialog = new ProgressDialog(mContext);


        }
    }

}
