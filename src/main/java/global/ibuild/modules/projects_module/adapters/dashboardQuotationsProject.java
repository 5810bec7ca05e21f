/*
 * Fills RecyclerView rows with quotation cards for a project dashboard, and lets the user open,
 * approve or reject a quotation (with a recall path as well) against the quotations REST endpoint.
 * onBindViewHolder hands each Quotations_Model to bindData, which writes the texts, chooses what
 * to show from the quotation status and then calls quoteClick to attach the listeners. Button taps
 * go through handleQuotationsButtonClick, which acts on the button's current label, so the label
 * doubles as the row's state. Confirmed actions call approveQuotation, rejectingQuotation or
 * recallQuotation; each sends a Volley PUT, shows the holder's progress dialog while waiting and
 * may relabel the buttons on success, with headers built from the shared SessionManager.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.QuotationStatus;
import global.ibuild.modules.projects_module.activities.ViewQuoteActivity;
import global.ibuild.modules.projects_module.models.Quotations_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class dashboardQuotationsProject extends RecyclerView.Adapter<dashboardQuotationsProject.ItemViewHolder> {

    /**
     * Log tag passed to Utils.LogI in the three response handlers.
     */
    private static String TAG = dashboardQuotationsProject.class.getSimpleName();
    /**
     * Holds the caller's list itself, not a copy, so later changes by the caller show up only
     * after a RecyclerView notify call; a null list is allowed and gives zero rows.
     */
    private List<Quotations_Model> dataList = null;
    /**
     * Used to resolve strings, colours and drawables, to build the progress and confirmation
     * dialogs, and as the context that starts ViewQuoteActivity.
     */
    private Context mContext;

    /**
     * Fetched once when the adapter is built and read by every request's getHeaders, so all
     * requests from one adapter share the same session.
     */
    private SessionManager session;

    /**
     * Stores the list and context and looks up the session; the MultipleImageLoader flag is not
     * read anywhere in this constructor.
     */
    dashboardQuotationsProject(Context context, ArrayList<Quotations_Model> itemsList, Boolean MultipleImageLoader) {

        this.dataList = itemsList;
        this.mContext = context;

        session = SessionManager.session();

        // Universal Image Loader options: the default drawable is shown while loading, for an
        // empty URI and on failure; images are cached in memory and on disk, EXIF orientation is
        // honoured and bitmaps are decoded as RGB_565, which uses two bytes per pixel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ibuild_default_bigger) // resource or drawable
                .showImageForEmptyUri(R.drawable.ibuild_default_bigger) // resource or drawable
                .showImageOnFail(R.drawable.ibuild_default_bigger) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {

        View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_all_quote_requets, null);
        return new ItemViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int listPosition) {

        Quotations_Model currentlySelectedItem = dataList.get(listPosition);
        bindData(holder, currentlySelectedItem, listPosition);


    }

    @Override
    public int getItemCount() {
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * Caches every view of a row once and keeps a per-row progress dialog; bindData and the
     * request callbacks change these views directly through the holder.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        LinearLayout GeneralLayout;
        iBUILDButton rejectapproveQuoteButton, approveQuoteButton,
                callButton, messageButton;
        LinearLayout callMessageLayout;
        iBUILDTextView quotationValue, contractorName, ContratorNote,
                customerEmail, contractorRating, contractorEmail,
                customerName,
                contractorNumberOfProjects, quoteDate, customerNote;
        SweetAlertDialog pDialog;
        private iBUILDTextView projectName, projectProposedStartDate, projectProposedEndDate, projectLocation, projectDescription;
        ImageView verificationBadge;

        ItemViewHolder(View view) {
            // Views are found through itemView, so every id must exist in
            // list_row_all_quote_requets or the later setTypeface calls throw
            // NullPointerException.
            super(view);

            GeneralLayout = itemView.findViewById(R.id.general_todo_linear_layout);
            callMessageLayout = itemView.findViewById(R.id.call_message_layout);
            // Contact actions start hidden; bindData sets this layout's visibility again on every
            // bind.
            callMessageLayout.setVisibility(View.GONE);
            customerName = itemView.findViewById(R.id.customer_name);
            quotationValue = itemView.findViewById(R.id.quote);
            contractorName = itemView.findViewById(R.id.artist_name);
            ContratorNote = itemView.findViewById(R.id.artist_note);
            customerEmail = itemView.findViewById(R.id.customer_email);
            contractorRating = itemView.findViewById(R.id.customer_phone);
            contractorEmail = itemView.findViewById(R.id.artist_email);
            contractorNumberOfProjects = itemView.findViewById(R.id.artist_phone);
            quoteDate = itemView.findViewById(R.id.quote_date);
            customerNote = itemView.findViewById(R.id.customer_note);
            rejectapproveQuoteButton = itemView.findViewById(R.id.call_customer);
            approveQuoteButton = itemView.findViewById(R.id.confirm_order);
            callButton = itemView.findViewById(R.id.call);
            // This id is taken from the com.hbb20 library's R class, not the app's own R.
            messageButton = itemView.findViewById(com.hbb20.R.id.message);
            projectName = itemView.findViewById(R.id.category_title);
            projectProposedStartDate = itemView.findViewById(R.id.event_time);
            projectProposedEndDate = itemView.findViewById(R.id.event_date);
            projectLocation = itemView.findViewById(R.id.event_location);
            projectDescription = itemView.findViewById(R.id.category_sub_title);

            verificationBadge = itemView.findViewById(R.id.verification_badge_image);

            // One font from AppConfig is applied to the text views and buttons; the adapter's
            // context is used, not the parent's.
            Typeface tf = AppConfig.getAppFont(mContext);
            customerName.setTypeface(tf);
            projectLocation.setTypeface(tf);
            projectProposedEndDate.setTypeface(tf);
            projectProposedEndDate.setTypeface(tf);
            approveQuoteButton.setTypeface(tf);
            rejectapproveQuoteButton.setTypeface(tf);
            projectName.setTypeface(tf);
            projectDescription.setTypeface(tf);
            customerNote.setTypeface(tf);
            contractorName.setTypeface(tf);
            ContratorNote.setTypeface(tf);
            customerEmail.setTypeface(tf);
            contractorRating.setTypeface(tf);
            contractorEmail.setTypeface(tf);
            contractorNumberOfProjects.setTypeface(tf);
            callButton.setTypeface(tf);
            messageButton.setTypeface(tf);
            quotationValue.setTypeface(tf);
            quoteDate.setTypeface(tf);
            // These starting labels are the texts handleQuotationsButtonClick matches to open the
            // reject and approve confirmation dialogs.
            rejectapproveQuoteButton.setText(R.string.reject);
            approveQuoteButton.setText(R.string.approve);

            // One spinner dialog per holder, reused by all three request methods; it is
            // cancelable, so the user can dismiss it while a request is still running and the
            // response is still handled later.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            pDialog.setCancelable(true);

        }


    }

    /**
     * Writes one quotation into the row and then decides visibility. Later visibility calls
     * override earlier ones, so the final state comes from the status switch, the contact-field
     * hiding, the empty-text loop and the four fixed overrides that follow, in that order.
     */
    private void bindData(final RecyclerView.ViewHolder hld, final Quotations_Model currentlySelectedItem, int position) {

        final ItemViewHolder holder = (ItemViewHolder) hld;
        // Hidden first and made visible again further down, after its text has been replaced.
        holder.quotationValue.setVisibility(View.GONE);

        // Start and end dates pass through AppConfig.formatYMD before display.
        holder.projectName.setText(mContext.getString(R.string.project_name_with_arg, currentlySelectedItem.getProjectName()));
        holder.projectDescription.setText(currentlySelectedItem.getProjectDescription());
        holder.projectProposedStartDate.setText(AppConfig.formatYMD(currentlySelectedItem.getProjectAStartDate()));
        holder.projectLocation.setText(currentlySelectedItem.getProjectLocation());
        holder.projectProposedEndDate.setText(AppConfig.formatYMD(currentlySelectedItem.getProjectPEndDate()));

        // Values are wrapped in coloured font tags and then rendered through Html.fromHtml into
        // the format strings below.
        String myclientsNote = "<font color='#10345C'>" + currentlySelectedItem.getCustomerNote() + "</font>";
        // A null quotation note is replaced by the localized no_extra_details text before it is
        // wrapped.
        String clientsNote = !(currentlySelectedItem.getQuotationNote() == null) ? currentlySelectedItem.getQuotationNote() : mContext.getString(R.string.no_extra_details);
        String artistsNote = "<font color='#10345C'>" + clientsNote + "</font>";
        String initialCharge = "<font color='#cc002b'>" + currentlySelectedItem.getContractorRating() + "</font>";
        String quotesVendorStandingTxt = "<font color='#cc002b'>" + currentlySelectedItem.getContractorNumberOfProjects() + "</font>";
        String clientsemail = "<font color='#cc002b'>" + currentlySelectedItem.getCustomerEmail() + "</font>";
        String artistsemail = "<font color='#cc002b'>" + currentlySelectedItem.getContractorEmail() + "</font>";

        // The quotation quantity is formatted by CurrencyQuantity.prettyString and shown in the
        // same red as the other highlighted values.
        String quoteAmount = "<font color='#cc002b'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getQuotationValueQuantity()) + "</font>";

        // Each format string receives the HTML fragment as its argument, and Html.fromHtml turns
        // the result into styled text.
        holder.contractorNumberOfProjects.setText(Html.fromHtml(mContext.getString(R.string.projects_done_with_arg, quotesVendorStandingTxt)));
        holder.contractorRating.setText(Html.fromHtml(mContext.getString(R.string.contractor_name_with_arg, initialCharge)));
        holder.customerEmail.setText(Html.fromHtml(mContext.getString(R.string.email_with_arg, clientsemail)));
        holder.contractorEmail.setText(Html.fromHtml(mContext.getString(R.string.email_with_arg, artistsemail)));
        holder.quotationValue.setText(Html.fromHtml(mContext.getString(R.string.quote_with_arg, quoteAmount)));
        holder.customerNote.setText(Html.fromHtml(mContext.getString(R.string.client_note_with_arg, myclientsNote)));
        holder.ContratorNote.setText(Html.fromHtml(mContext.getString(R.string.contractor_note_with_arg, artistsNote)));


        // The creation timestamp uses the medium date-time format from Utils and is always made
        // visible.
        final String quoteDateString = "<font color='#10345C'>" + Utils.mediumDateTimeFormattedString(currentlySelectedItem.getCreatedAt()) + "</font>";
        holder.quoteDate.setText(Html.fromHtml(mContext.getString(R.string.time_with_arg, quoteDateString)));

        holder.quoteDate.setVisibility(View.VISIBLE);

        // An empty contractor name shows the incoming_from_contractor placeholder; the name must
        // not be null, or equals throws.
        if (currentlySelectedItem.getContractorName().equals(""))
            holder.contractorName.setText(R.string.incoming_from_contractor);
        else
            holder.contractorName.setText(currentlySelectedItem.getContractorName());


        // Signify if the user was verified on the server
        holder.verificationBadge.setVisibility(View.GONE);
        // The Boolean is checked for null before it is unboxed; null or false leaves the badge
        // hidden from the reset above.
        if (currentlySelectedItem.getIs_nca_verified() != null) { // if this field has been defined (to avoid any null pointers)...
            if (currentlySelectedItem.getIs_nca_verified()) // ... and the person is verified...
                holder.verificationBadge.setVisibility(View.VISIBLE); // ...then show the verification badge
        }

        // Customize the display here
        if (currentlySelectedItem.getCustomerName().equals(""))
            holder.customerName.setText(R.string.incoming_from_client);
        else
            holder.customerName.setText(currentlySelectedItem.getCustomerName());


        holder.ContratorNote.setText(Html.fromHtml(mContext.getString(R.string.contractor_note_with_arg, artistsNote)));

        if (currentlySelectedItem.getContractorName().equals(""))
            holder.contractorName.setText(R.string.incoming_from_contractor);
        else
            holder.contractorName.setText(currentlySelectedItem.getContractorName());


        // Replaces the quote_with_arg text set earlier with the total_quote_with_arg wording,
        // using the same amount.
        holder.quotationValue.setText(Html.fromHtml(mContext.getString(R.string.total_quote_with_arg, quoteAmount)));

        // Fixed layout for every status: contractor name and quote total shown; contractor note,
        // customer name and customer note hidden.
        holder.contractorName.setVisibility(View.VISIBLE);
        holder.ContratorNote.setVisibility(View.GONE);
        holder.quotationValue.setVisibility(View.VISIBLE);

        holder.customerName.setVisibility(View.GONE);
        holder.customerNote.setVisibility(View.GONE);


        // For APPROVED, this styles the approve button as active. The switch below then hides the
        // approve button as well, so both buttons end up hidden for an approved quote.
        if (currentlySelectedItem.getQuotationStatus() == QuotationStatus.APPROVED) {

            holder.approveQuoteButton.setText(R.string.approved);
            holder.approveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_whitesmoke));
            holder.approveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_orange_active);

            holder.rejectapproveQuoteButton.setVisibility(View.GONE);


            holder.callMessageLayout.setVisibility(View.VISIBLE);
            holder.contractorEmail.setVisibility(View.VISIBLE);
            holder.contractorNumberOfProjects.setVisibility(View.VISIBLE);

        }

        // Chooses button labels from the enum status; a null status throws NullPointerException
        // when the switch unboxes it.
        switch (currentlySelectedItem.getQuotationStatus()) {

            // Labels the approve button as rejected with the inactive style, and hides the other
            // button.
            case REJECTED:
                holder.approveQuoteButton.setText(R.string.rejected);
                holder.rejectapproveQuoteButton.setText(R.string.view_quote);

                holder.approveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre_minor));
                holder.approveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round_inactive);

                holder.rejectapproveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre));
                holder.rejectapproveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke);

                holder.rejectapproveQuoteButton.setVisibility(View.GONE);
                break;
            // The other button takes the approved label and the approve button is hidden.
            case APPROVED:
                holder.rejectapproveQuoteButton.setText(R.string.approved);
                holder.rejectapproveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre));
                holder.rejectapproveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke);

                holder.approveQuoteButton.setVisibility(View.GONE);
                break;
            // Any other status hides both action buttons; the row can still be opened through the
            // general layout click.
            default:
                holder.rejectapproveQuoteButton.setText(R.string.view_quote);
                holder.rejectapproveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre));
                holder.rejectapproveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke);

                holder.approveQuoteButton.setVisibility(View.GONE);
                holder.rejectapproveQuoteButton.setVisibility(View.GONE);
                break;
        }

        // Runs after the switch for every status, so the contact layout and these two fields end
        // up hidden even when the APPROVED branch just showed them.
        holder.callMessageLayout.setVisibility(View.GONE);
        holder.contractorEmail.setVisibility(View.GONE);
        holder.contractorNumberOfProjects.setVisibility(View.GONE);

        // The nine text views whose visibility depends on whether their text is empty.
        iBUILDTextView[] fieldsL = {holder.contractorRating, holder.customerEmail, holder.contractorNumberOfProjects, holder.contractorEmail,  // 0 - 3
                holder.projectName, holder.projectDescription, holder.projectProposedStartDate, holder.projectProposedEndDate, // 4 - 7
                holder.projectLocation}; // 8

        // Example: an empty project location gives "" and hides that view, while any non-empty
        // text shows it.
        for (iBUILDTextView textView : fieldsL) {
            if (textView.getText().toString().equals(""))
                textView.setVisibility(View.GONE); // ...then hide the text view
            else // ...otherwise...
                textView.setVisibility(View.VISIBLE); // ...show the text view
        }

        // Final overrides after the loop: rating and project count always shown, both emails
        // always hidden, whatever their text.
        holder.contractorRating.setVisibility(View.VISIBLE);
        holder.contractorNumberOfProjects.setVisibility(View.VISIBLE);
        holder.customerEmail.setVisibility(View.GONE);
        holder.contractorEmail.setVisibility(View.GONE);

        // Listeners are set on every bind so that they capture this row's current model, not the
        // one from a previous use of the recycled holder.
        quoteClick(holder, currentlySelectedItem);
    }

    /**
     * Each setOnClickListener replaces the holder's previous listener; the message and call
     * handlers have empty bodies.
     */
    private void quoteClick(final ItemViewHolder holder, final Quotations_Model currentlySelectedItem) {

        // Tapping anywhere on the card opens the quotation screen for this id.
        holder.GeneralLayout.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            public void Click(View v) {
                viewQuotation(currentlySelectedItem.getQuotationId());
            }
        });

        // The label is read at tap time, not at bind time, so a label changed later by a request
        // callback changes what the next tap does.
        holder.approveQuoteButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            public void Click(View v) {
                final String buttonText = holder.approveQuoteButton.getText().toString();
                handleQuotationsButtonClick(holder, currentlySelectedItem, buttonText);
            }
        });


        // Example: after a successful approval this button reads view_quote, so a tap opens
        // ViewQuoteActivity instead of the reject dialog.
        holder.rejectapproveQuoteButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            public void Click(View v) {
                final String buttonText = holder.rejectapproveQuoteButton.getText().toString();
                handleQuotationsButtonClick(holder, currentlySelectedItem, buttonText);
            }
        });

        holder.messageButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            public void Click(View v) {

            }
        });

        holder.callButton.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            public void Click(View v) {

            }
        });
    }

    /**
     * Compares the tapped button's label with localized strings; a label that matches none of them
     * does nothing. Final labels only show a toast, view_quote opens the quote, and approve,
     * reject and recall ask for confirmation first.
     */
    private void handleQuotationsButtonClick(final ItemViewHolder holder, final Quotations_Model currentlySelectedItem, String buttonText) {
        if (buttonText.equals(mContext.getString(R.string.submitted))) {
            Utils.toast(mContext, mContext.getString(R.string.quotation_submitted));
        } else if (buttonText.equals(mContext.getString(R.string.view_quote))) {
            viewQuotation(currentlySelectedItem.getQuotationId());
        } else if (buttonText.equals(mContext.getString(R.string.rejected))) {
            Utils.toast(mContext, mContext.getString(R.string.quotation_rejected));
        } else if (buttonText.equals(mContext.getString(R.string.approved))) {
            Utils.toast(mContext, mContext.getString(R.string.quotation_approved));
        } else if (buttonText.equals(mContext.getString(R.string.approve))) {
            // Approval runs only from the dialog's positive button; cancelling or dismissing
            // leaves the row unchanged.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.approve_quote_1))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_approve_this_quotation_))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.approve, (dialog, id) -> approveQuotation(holder, currentlySelectedItem));
            // Create the alert dialog and show it
            builder.create().show();

        } else if (buttonText.equals(mContext.getString(R.string.reject))) {
            // The reject confirmation follows the same pattern and calls rejectingQuotation on
            // confirm.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.reject_quote))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_reject_this_quotation_))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.reject, (dialog, id) -> rejectingQuotation(holder, currentlySelectedItem));
            // Create the alert dialog and show it
            builder.create().show();
        } else if (buttonText.equals(mContext.getString(R.string.recall))) {
            // The recall confirmation calls recallQuotation only when the user confirms.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.recall_quote))
                    .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_recall_this_quotation_))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.recall, (dialog, id) -> recallQuotation(holder, currentlySelectedItem));
            // Create the alert dialog and show it
            builder.create().show();
        }
    }

    /**
     * Starts ViewQuoteActivity with the quotation id stored as a Long extra under
     * ExtrasTag.quoteId.
     */
    private void viewQuotation(ID.Quotation quoteId) {


        // Initiate the intent...
        final Intent viewQuotationIntent = Utils.Intent(mContext, ViewQuoteActivity.class);
        // The value from quoteId.val() is boxed with Long.valueOf before it is stored in the
        // intent.
        Utils.putIntentExtra(viewQuotationIntent, ExtrasTag.quoteId, Long.valueOf(quoteId.val()));

        Utils.startActivity(mContext, viewQuotationIntent);


    }

    /**
     * Marks the quotation approved on the server with a PUT and, on status 200, relabels the row
     * without rebinding it.
     */
    private void approveQuotation(final ItemViewHolder holder, final Quotations_Model currentlySelectedItem) {
        // Pretty self-explanatory. We are simply updating the quotation status to 'Approved'

        holder.pDialog.setTitleText(mContext.getString(R.string.approving_quotation___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        // Empty map, so the PUT body is an empty JSON object; the id travels in the URL.
        Map<String, String> params = new HashMap<>();

        // The URL is the quotations base URL, a slash, the id's string form and /boqapproval.
        final String projectUrl =  AppConfig.QUOTATIONS_URL()+ '/' + currentlySelectedItem.getQuotationId()+"/boqapproval";

        JsonObjectRequest projectRequest = new IbuildJsonObjectRequest(Request.Method.PUT, projectUrl,
                new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) { // The standardized json response handler.
                // The dialog is hidden before parsing, so it closes even if the parsing below
                // throws.
                holder.pDialog.hide(); // hide the loading dialog
                final String jsonString = response.toString();
                Utils.LogI(TAG, "Response: ", response);

                JSONObject json = null;
                Integer statusCode = null;
                try {
                    json = new JSONObject(jsonString);
                    // If getStatusCode returns null, comparing it with 200 throws during unboxing;
                    // that exception goes to the catch below like any parsing error.
                    statusCode = Utils.getStatusCode(json);
                    if (statusCode == 200) {
                        // Both branches show the server's message; a missing message key throws
                        // JSONException, which also goes to the catch.
                        Utils.toast(mContext, json.getString("message"));
                        // Update the view to reflect the changes

                        holder.approveQuoteButton.setText(R.string.approved);
                        // After approval the second button opens the quote rather than rejecting
                        // it.
                        holder.rejectapproveQuoteButton.setText(R.string.view_quote);

                        holder.approveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_whitesmoke));
                        holder.approveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_orange_active);

                        // The layout change is animated only on devices that AppConfig reports as
                        // strong enough.
                        if (AppConfig.isDeviceStrongEnough()) {
                            Utils.beginDelayedTransition(holder.GeneralLayout);
                        }

                        // Shows the view_quote button along with the contact layout, email and
                        // project count for the approved quote.
                        holder.rejectapproveQuoteButton.setVisibility(View.VISIBLE);

                        holder.callMessageLayout.setVisibility(View.VISIBLE);
                        holder.contractorEmail.setVisibility(View.VISIBLE);
                        holder.contractorNumberOfProjects.setVisibility(View.VISIBLE);


                    } else {
                        Utils.toast(mContext, json.getString("message"));

                    }
                } catch (Exception e) {
                    // Errors are reported with their context and the app carries on; the row keeps
                    // its previous labels.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, projectUrl, response, json, statusCode);
                }
            }
        }, e -> {
            // Network and HTTP errors close the dialog and show a toast built from the Volley
            // error.
            holder.pDialog.hide(); // hide the loading dialog
            Utils.toastException(mContext, e);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are rebuilt from the shared session each time Volley asks for them.
                return AppConfig.getHeadersForJsonUSER(session, dashboardQuotationsProject.this);
            }
        };

        // Volley's DefaultRetryPolicy arguments are the initial timeout in milliseconds, the
        // maximum number of retries and the backoff multiplier.
        projectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(projectRequest, "re_login_social");
    }

    /**
     * Sends a PUT with a status and id body to the quotation's own URL; both outcomes only show
     * the server message and leave the row as it is.
     */
    private void recallQuotation(final ItemViewHolder holder, final Quotations_Model currentlySelectedItem) {
        // Pretty self-explanatory. We are simply updating the quotation status to 'Approved'

        holder.pDialog.setTitleText(mContext.getString(R.string.recalling_quotation___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        Map<String, String> params = new HashMap<>();

        // The body carries the literal status Approved and the id's string form.
        params.put("status", "Approved");
        params.put("id", currentlySelectedItem.getQuotationId().toString());

        final String projectUrl =  AppConfig.QUOTATIONS_URL() + '/' + currentlySelectedItem.getQuotationId();

        JsonObjectRequest projectRequest = new IbuildJsonObjectRequest(Request.Method.PUT, projectUrl,
                new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) { // The standardized json response handler.
                holder.pDialog.hide(); // hide the loading dialog
                final String jsonString = response.toString();
                Utils.LogI(TAG, "Response: ", response);

                JSONObject json = null;
                Integer statusCode = null;
                try {
                    json = new JSONObject(jsonString);
                    statusCode = Utils.getStatusCode(json);
                    // A 200 and any other code are handled the same way here; the row is not
                    // relabelled.
                    if (statusCode == 200) {
                        Utils.toast(mContext, json.getString("message"));
                    } else {
                        Utils.toast(mContext, json.getString("message"));
                    }
                } catch (Exception e) {
                    // A parsing failure or a missing message key goes to ExceptionHandler with the
                    // request URL and response.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, projectUrl, response, json, statusCode);
                }
            }
        }, e -> {
            // On transport failure the dialog is closed and the Volley error is shown as a toast.
            holder.pDialog.hide(); // hide the loading dialog
            Utils.toastException(mContext, e);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, dashboardQuotationsProject.this);
            }
        };

        projectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(projectRequest, "re_login_social");
    }

    /**
     * Rejects the quotation through the boqrejection endpoint and, on status 200, marks the row
     * rejected in place.
     */
    private void rejectingQuotation(final ItemViewHolder holder, final Quotations_Model currentlySelectedItem) {
        // Pretty self-explanatory. We are simply rejecting the quotation

        holder.pDialog.setTitleText(mContext.getString(R.string.rejecting_quotation___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        Map<String, String> params = new HashMap<>();

        // The URL is the quotations base URL, a slash, the id and /boqrejection, sent with an
        // empty JSON body.
        final String projectUrl =  AppConfig.QUOTATIONS_URL() + '/' + currentlySelectedItem.getQuotationId()+"/boqrejection";

        JsonObjectRequest projectRequest = new IbuildJsonObjectRequest(Request.Method.PUT, projectUrl,
                new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) { // The standardized json response handler.
                // The dialog closes as soon as any response arrives, before parsing.
                holder.pDialog.hide(); // hide the loading dialog
                final String jsonString = response.toString();
                Utils.LogI(TAG, "Response: ", response);

                JSONObject json = null;
                Integer statusCode = null;
                try {
                    json = new JSONObject(jsonString);
                    statusCode = Utils.getStatusCode(json);
                    if (statusCode == 200) {
                        Utils.toast(mContext, json.getString("message"));
                        Utils.toast(mContext, json.getString("message"));
                        // Update the view to reflect the changes

                        holder.rejectapproveQuoteButton.setText(R.string.rejected);

                        // Inactive style plus the rejected label means a later tap only shows the
                        // quotation_rejected toast.
                        holder.rejectapproveQuoteButton.setTextColor(mContext.getResources().getColor(R.color.color_genre_minor));
                        holder.rejectapproveQuoteButton.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round_inactive);

                        if (AppConfig.isDeviceStrongEnough()) {
                            Utils.beginDelayedTransition(holder.GeneralLayout);
                        }

                        // The approve button is hidden so a rejected quote cannot be approved from
                        // this row.
                        holder.approveQuoteButton.setVisibility(View.GONE);


                    } else {
                        Utils.toast(mContext, json.getString("message"));
                    }
                } catch (Exception e) {
                    // Exceptions from parsing or unboxing a null status are passed to
                    // ExceptionHandler with the row's context.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, currentlySelectedItem, projectUrl, response, json, statusCode);
                }
            }
        }, e -> {
            // Failed requests close the dialog and show the error toast.
            holder.pDialog.hide(); // hide the loading dialog
            Utils.toastException(mContext, e);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, dashboardQuotationsProject.this);
            }
        };

        // Same Volley retry settings as the other two requests: initial timeout argument, retry
        // count and default backoff multiplier.
        projectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(projectRequest, "re_login_social");
    }

}
