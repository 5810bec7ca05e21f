/*
 * Binds a list of payment statement records to rows of a RecyclerView. For each row,
 * onBindViewHolder first normalizes the record in place: an SPR status becomes SUCCESS and
 * transfer types become PAYMENT. It then fills the ID, date and description, and calls
 * setPaymentStatus to color the type, amount, charges, badge and icon by status. Because records
 * are rewritten during binding, later reads of the same list objects see the normalized status and
 * type. PaymentHolder looks up each row's views once and applies the app font to them.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.TransactionStatus;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.modules.payments_module.models.Statement_List_Model;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class PastPaymentAdapter extends RecyclerView.Adapter<PastPaymentAdapter.PaymentHolder> {

    private Context context;

    /**
     * Kept as the list passed in; the row count and every bound row are read straight from it.
     */
    private List<Statement_List_Model> statementlList;

    private LayoutInflater inflater;

    /**
     * Used to check whether a payment's sender is the business currently logged in.
     */
    private SessionManager session;

    public PastPaymentAdapter(Context context, List<Statement_List_Model> statementList) {

        this.context = context;
        this.statementlList = statementList;
        this.inflater = LayoutInflater.from(context);
        this.session = SessionManager.session();
    }

    @Override
    public PaymentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_row_worker_past_payments, parent, false);
        return new PaymentHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentHolder holder, final int position) {

        Statement_List_Model statement = statementlList.get(position);
        TransactionStatus transactionStatus = statement.getStatus();
        // SPR gets the success label, and the record itself is rewritten to SUCCESS, so
        // setPaymentStatus below and any later bind of this row take the SUCCESS branch.
        if (transactionStatus == TransactionStatus.SPR) {
            holder.paymentStatus.setText(R.string.success);
            statement.setStatus(TransactionStatus.SUCCESS);
        } else {
            // A null status shows an empty label rather than calling localize on null.
            holder.paymentStatus.setText(transactionStatus == null ? "" : transactionStatus.localize(context));
        }
        // Transfer-type records are relabelled as payments in the model before setPaymentStatus
        // reads the type for the row's title.
        if (statement.getTransactionType().isTransferTransactionTrpe()) {

            statement.setTransactionType(TransactionType.PAYMENT);

            statement.setType("Payment");
        }

        holder.transactionCharges.setText(R.string.transaction_charges_);

        // toString is called directly on the payment ID, so every record must carry one.
        holder.transactionID.setText(context.getString(R.string.transaction_id, statement.getPaymentId().toString()));

        setPaymentStatus(holder, statement);

        // Holders are recycled, so visibility is set in both branches; otherwise a row without a
        // date could show the date view left over from an earlier row.
        if (statement.getTransactionDate() != null) {
            holder.statementDate.setText(Utils.prettyPrintDateTime(statement.getTransactionDate(), Utils.PrettyDateType.COZY));
            holder.statementDate.setVisibility(View.VISIBLE);
        } else {
            holder.statementDate.setVisibility(View.GONE);
        }

        holder.statementDescription.setVisibility(View.VISIBLE);

        // For a user receiver the three name parts are joined with spaces and a double space is
        // collapsed: "X", an empty middle name and "Y" give "X  Y" and then "X Y". For a business
        // receiver, the business name is used.
        String transactionOwnerReceiver = statement.getIsReceiverTypeUser() ? (statement.getReceiverFirstName() + " " + statement.getReceiverMiddleName() + " " + statement.getReceiverLastName()).replace("  ", " ") : statement.getReceiverBusinessName();

        // With an empty description, text is set only for payments sent by the logged-in business.
        // Other rows get an empty description.
        if (statement.getDescription().equals("")) {
            if (statement.getTransactionType() == TransactionType.PAYMENT && statement.getSenderBusinessId().is(session.getBusinessLoggedInId())) {
                holder.statementDescription.setText(context.getString(R.string.cash_payment_to_with_arg, transactionOwnerReceiver));
            } else {
                holder.statementDescription.setText("");
            }
        } else {
            holder.statementDescription.setText(statement.getDescription());
        }
    }

    @Override
    public int getItemCount() {
        return statementlList.size();
    }

    /**
     * Inner, not static, so its constructor can read the adapter's context to load the app font.
     * Every text view except transactionID gets that font.
     */
    public class PaymentHolder extends RecyclerView.ViewHolder {

        RelativeLayout statement_whole_layout;
        ImageView statementImageIcon;
        iBUILDTextView statementCost;
        iBUILDTextView statementDescription;
        iBUILDTextView statementDate;
        iBUILDTextView statementTransactionType;
        iBUILDTextView paymentStatus;
        iBUILDTextView transactionCharges;
        iBUILDTextView transactionChargesText;

        iBUILDTextView transactionID;

        public PaymentHolder(View itemView) {

            super(itemView);

            statement_whole_layout = (RelativeLayout) itemView.findViewById(R.id.statement_general_layout);
            statementImageIcon = (ImageView) itemView.findViewById(R.id.statement_icon);
            statementCost = (iBUILDTextView) itemView.findViewById(R.id.statement_cost);
            statementDescription = (iBUILDTextView) itemView.findViewById(R.id.statement_description);
            statementTransactionType = (iBUILDTextView) itemView.findViewById(R.id.statement_balance);
            statementDate = (iBUILDTextView) itemView.findViewById(R.id.statement_date);
            paymentStatus = (iBUILDTextView) itemView.findViewById(R.id.paymentStatus);
            transactionCharges = (iBUILDTextView) itemView.findViewById(R.id.statement_charges);
            transactionChargesText = (iBUILDTextView) itemView.findViewById(R.id.statement_charges_value);

            transactionID = (iBUILDTextView) itemView.findViewById(R.id.transactionId);

            Typeface typeface = AppConfig.getAppFont(context);

            statementCost.setTypeface(typeface);
            statementDescription.setTypeface(typeface);
            statementTransactionType.setTypeface(typeface);
            statementDate.setTypeface(typeface);
            paymentStatus.setTypeface(typeface);
            transactionCharges.setTypeface(typeface);
            transactionChargesText.setTypeface(typeface);
        }
    }

    /**
     * Builds three HTML snippets (type name, amount, charges) in one font color chosen by status
     * and renders them through Html.fromHtml. The icon is tinted before the switch, so a null or
     * unlisted status keeps that default tint. In that case the three texts stay empty, but their
     * views are still made visible.
     */
    private void setPaymentStatus(PaymentHolder row_card_holder, Statement_List_Model statement) {

        row_card_holder.paymentStatus.setVisibility(View.VISIBLE);

        String paymentTagValue = "";
        String paymentStyledCost = "";
        String paymentStyledCharges = "";

        // The drawable is tinted in place on every bind, replacing whatever tint the recycled row
        // had before.
        Drawable iconDrawable = row_card_holder.statementImageIcon.getDrawable();
        iconDrawable.setColorFilter(context.getResources().getColor(R.color.greenDark), PorterDuff.Mode.SRC_ATOP);

        // Payments for completed jobs use their own title string; every other type uses its
        // localized name.
        String transactionName = statement.getTransactionType() == TransactionType.PAYMENT_FOR_COMPLETED_JOB ? context.getString(R.string.payment_for_completed_job) : statement.getTransactionType().localize(context);
        // SPR and SUCCESS produce identical styling; only PENDING and FAILED change the color,
        // badge and icon tint.
        if (statement.getStatus() != null) switch (statement.getStatus()) {
            case SPR:
                paymentTagValue = "<font color='#4a9656'>" + transactionName + "</font>";
                paymentStyledCost = "<font color='#4a9656'> " + CurrencyQuantity.prettyString(statement.getAmount()) + "</font>";
                paymentStyledCharges = "<font color='#4a9656'> " + AppConfig.getCommisionsWithCurrencyAdded(statement.getTransactionCharge()) + "</font>";
                row_card_holder.paymentStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                iconDrawable.setColorFilter(context.getResources().getColor(R.color.greenDark), PorterDuff.Mode.SRC_ATOP);
                break;

            case SUCCESS:
                paymentTagValue = "<font color='#4a9656'>" + transactionName + "</font>";
                paymentStyledCost = "<font color='#4a9656'> " + CurrencyQuantity.prettyString(statement.getAmount()) + "</font>";
                paymentStyledCharges = "<font color='#4a9656'> " + AppConfig.getCommisionsWithCurrencyAdded(statement.getTransactionCharge()) + "</font>";
                row_card_holder.paymentStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                iconDrawable.setColorFilter(context.getResources().getColor(R.color.greenDark), PorterDuff.Mode.SRC_ATOP);
                break;

            // Pending rows use the yellow badge and the yellow accent tint for the icon.
            case PENDING:
                paymentTagValue = "<font color='#ffb300'>" + transactionName + "</font>";
                paymentStyledCost = "<font color='#ffb300'>" + CurrencyQuantity.prettyString(statement.getAmount()) + "</font>";
                paymentStyledCharges = "<font color='#ffb300'> " + AppConfig.getCommisionsWithCurrencyAdded(statement.getTransactionCharge()) + "</font>";
                row_card_holder.paymentStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_yellow);
                iconDrawable.setColorFilter(context.getResources().getColor(R.color.colorAccentYellow), PorterDuff.Mode.SRC_ATOP);
                break;

            // Failed rows use the purple badge drawable and the colorAccent tint for the icon.
            case FAILED:
                paymentTagValue = "<font color='#cc002b'>" + transactionName + "</font>";
                paymentStyledCost = "<font color='#cc002b'> " + CurrencyQuantity.prettyString(statement.getAmount()) + "</font>";
                paymentStyledCharges = "<font color='#cc002b'> " + AppConfig.getCommisionsWithCurrencyAdded(statement.getTransactionCharge()) + "</font>";
                row_card_holder.paymentStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                iconDrawable.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                break;
        }

        // Html.fromHtml turns the font tags into colored text. Every view below is set visible on
        // each bind, whatever the status.
        row_card_holder.statementCost.setText(Html.fromHtml(paymentStyledCost));
        row_card_holder.transactionChargesText.setText(Html.fromHtml(paymentStyledCharges));
        row_card_holder.statementCost.setVisibility(View.VISIBLE);
        row_card_holder.transactionChargesText.setVisibility(View.VISIBLE);
        row_card_holder.transactionCharges.setVisibility(View.VISIBLE);
        row_card_holder.statementTransactionType.setText(Html.fromHtml(paymentTagValue));
        row_card_holder.statementTransactionType.setVisibility(View.VISIBLE);
    }
}
