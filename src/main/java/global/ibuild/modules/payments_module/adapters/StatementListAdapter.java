/*
 * Turns statement items into rows of the shared list adapter and draws each one from the model's
 * direction, status, transaction type, parties and date. MainAppAdapter asks isForViewType which
 * items this delegate owns, then calls onCreateViewHolder to inflate a row and onBindViewHolder,
 * which hands the row to bindData. bindData also changes the model: an SPR status becomes SUCCESS
 * and transfer types become PAYMENT, so later binds of the same item see the new values. The
 * PAYMENT description is read against the session's logged-in role and business id.
 */
package global.ibuild.modules.payments_module.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.enums.StatementDirection;
import global.ibuild.libraries.enums.TransactionStatus;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.modules.payments_module.models.Statement_List_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.adapters.MainAppAdapter;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class StatementListAdapter implements AdapterDelegate<List<DisplayableItem>> {

    /**
     * Kept from the constructor and used for string lookups, colours, localisation and the app
     * font in every holder.
     */
    private Context mContext;
    /**
     * Read only when a PAYMENT description is built, for the logged-in role and business id.
     */
    private SessionManager session;

    public StatementListAdapter(MainAppAdapter mainAppAdapter, Context mycontext) {
        mContext = mycontext;
        session = SessionManager.session();
    }

    /**
     * Confirm this class is at the right position in the list, in this case, it depends on the type of the item in the collection.
     *
     * @param items    The datasource of MainAppAdapter
     * @param position the position to check
     * @return true if this is the adapter for the item in the given position.
     */
    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Matching uses instanceof, so subclasses of Statement_List_Model also bind through this
        // delegate.
        return items.get(position) instanceof Statement_List_Model;
    }

    /**
     * Create your viewholder here, inflate your custom layout.
     *
     * @param parent ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        // Every holder this delegate makes uses the one list_row_statement layout, whatever the
        // item.
        return onCreateSpineViewHolder(parent, 1);
    }

    /**
     * Updates the MealcardsViewHolder.itemView to reflect the item's data.
     *
     * @param items    The datasource of MainAppAdapter
     * @param position The position to bind the data in the datasource
     * @param holder   the viewholder.
     */
    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // Both casts assume the holder came from onCreateViewHolder and the item passed
        // isForViewType; any other pairing throws ClassCastException.
        bindData((MealcardsViewHolder) holder, (Statement_List_Model) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, final int layoutId) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_statement, parent, false);
        return new MealcardsViewHolder(v);
    }

    /**
     * Holders are recycled, so each view set here must be set on every path or it keeps the last
     * item's state.
     */
    private void bindData(@NonNull RecyclerView.ViewHolder genericHolder, Statement_List_Model currentlySelectedItem, int position) {
        MealcardsViewHolder holder = (MealcardsViewHolder) genericHolder;

        // UNKNOWN hides the icon; IN shows the bottom arrow, OUT the top arrow, and any other
        // direction falls back to the bottom arrow.
        if (currentlySelectedItem.getDirection() != StatementDirection.UNKNOWN) {
            switch (currentlySelectedItem.getDirection()) {
                case IN:
                    holder.statementImageIcon.setImageResource(R.drawable.ic_action_arrow_right_bottom);
                    break;
                case OUT:
                    holder.statementImageIcon.setImageResource(R.drawable.ic_action_arrow_right_top);
                    break;
                default:
                    holder.statementImageIcon.setImageResource(R.drawable.ic_action_arrow_right_bottom);
                    break;
            }
            holder.statementImageIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statementImageIcon.setVisibility(View.GONE);
        }
        TransactionStatus status = currentlySelectedItem.getStatus();
        // SPR is shown as success, and the model is rewritten to SUCCESS so the status switch
        // below and any later bind treat it the same way.
        if (status == TransactionStatus.SPR) {
            holder.paymentStatus.setText(R.string.success);
            currentlySelectedItem.setStatus(TransactionStatus.SUCCESS);
        } else {
            // A null status leaves an empty label, and the status switch below is then skipped.
            holder.paymentStatus.setText(status == null ? "" : status.localize(mContext));
        }

        // Transfer types are folded into PAYMENT on the model, so the description switch below
        // takes the PAYMENT branch for them.
        if (currentlySelectedItem.getTransactionType().isTransferTransactionTrpe()) {
            currentlySelectedItem.setTransactionType(TransactionType.PAYMENT);
            currentlySelectedItem.setType("Payment");
        }

        holder.transactionCharges.setText(R.string.transaction_charges_);
        holder.paymentStatus.setVisibility(View.VISIBLE);
        String transactionType = "";
        String cost = "";
        String transaction_charges_html = "";

        // The icon must hold a drawable here, or setColorFilter fails on null; the tint starts
        // green and stays green when the status is null.
        Drawable d = holder.statementImageIcon.getDrawable();
        d.setColorFilter(mContext.getResources().getColor(R.color.greenDark), PorterDuff.Mode.SRC_ATOP);

        // Each status picks one colour for type, amount and charge text, the badge background, the
        // icon tint and whether the blur overlay shows. Success is green with no overlay, failed
        // is red on purple, and pending is amber with the overlay shown. With a null status all
        // three strings stay empty.
        if (currentlySelectedItem.getStatus() != null) switch (currentlySelectedItem.getStatus()) {
            case SUCCESS:
                transactionType = "<font color='#4a9656'>" + currentlySelectedItem.getTransactionType().localize(mContext) + "</font>";
                cost = "<font color='#4a9656'> " + CurrencyQuantity.prettyString(currentlySelectedItem.getAmount()) + "</font>";
                transaction_charges_html = "<font color='#4a9656'> " + AppConfig.getCommisionsWithCurrencyAdded(currentlySelectedItem.getTransactionCharge()) + "</font>";
                holder.paymentStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                holder.mLinearBlurLayout.setVisibility(View.GONE);
                d.setColorFilter(mContext.getResources().getColor(R.color.greenDark), PorterDuff.Mode.SRC_ATOP);
                break;
            case SPR:
                transactionType = "<font color='#4a9656'>" + currentlySelectedItem.getTransactionType().localize(mContext) + "</font>";
                cost = "<font color='#4a9656'> " + CurrencyQuantity.prettyString(currentlySelectedItem.getAmount()) + "</font>";
                transaction_charges_html = "<font color='#4a9656'> " + AppConfig.getCommisionsWithCurrencyAdded(currentlySelectedItem.getTransactionCharge()) + "</font>";
                holder.paymentStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                holder.mLinearBlurLayout.setVisibility(View.GONE);
                d.setColorFilter(mContext.getResources().getColor(R.color.greenDark), PorterDuff.Mode.SRC_ATOP);
                break;
            case FAILED:
                transactionType = "<font color='#cc002b'>" + currentlySelectedItem.getTransactionType().localize(mContext) + "</font>";
                cost = "<font color='#cc002b'> " + CurrencyQuantity.prettyString(currentlySelectedItem.getAmount()) + "</font>";
                transaction_charges_html = "<font color='#cc002b'> " + AppConfig.getCommisionsWithCurrencyAdded(currentlySelectedItem.getTransactionCharge()) + "</font>";
                holder.paymentStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                holder.mLinearBlurLayout.setVisibility(View.GONE);
                d.setColorFilter(mContext.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                break;
            case PENDING:
                transactionType = "<font color='#ffb300'>" + currentlySelectedItem.getTransactionType().localize(mContext) + "</font>";
                cost = "<font color='#ffb300'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getAmount()) + "</font>";
                transaction_charges_html = "<font color='#ffb300'> " + AppConfig.getCommisionsWithCurrencyAdded(currentlySelectedItem.getTransactionCharge()) + "</font>";
                holder.paymentStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_yellow);
                holder.mLinearBlurLayout.setVisibility(View.VISIBLE);
                d.setColorFilter(mContext.getResources().getColor(R.color.colorAccentYellow), PorterDuff.Mode.SRC_ATOP);
                break;
        }

        // Html.fromHtml reads the font tags, so the amount and charge keep the status colour; an
        // empty string gives empty text.
        holder.statementCost.setText(Html.fromHtml(cost));
        holder.transactionChargesText.setText(Html.fromHtml(transaction_charges_html));
        holder.statementCost.setVisibility(View.VISIBLE);
        holder.transactionChargesText.setVisibility(View.VISIBLE);
        holder.transactionCharges.setVisibility(View.VISIBLE);

        holder.statementTransactionType.setText(Html.fromHtml(transactionType));
        holder.statementTransactionType.setVisibility(View.VISIBLE);


        // Without a date the field is hidden, so a recycled row never shows the previous item's
        // date.
        if (currentlySelectedItem.getTransactionDate() != null) {
            holder.statementDate.setText(Utils.prettyPrintDateTime(currentlySelectedItem.getTransactionDate(), Utils.PrettyDateType.COZY));
            holder.statementDate.setVisibility(View.VISIBLE);
        } else {
            holder.statementDate.setVisibility(View.GONE);
        }

        holder.statementDescription.setVisibility(View.VISIBLE);
        String senderName, recipientName;

        // A user's three name parts are joined with spaces and each double space becomes one, e.g.
        // "Ann" + " " + "" + " " + "Lee" gives "Ann Lee"; a business uses its business name.
        if (currentlySelectedItem.getIsSenderTypeUser()) {
            senderName = (currentlySelectedItem.getSenderFirstName() + " " + currentlySelectedItem.getSenderMiddleName() + " " + currentlySelectedItem.getSenderLastName()).replace("  ", " ");
        } else {
            senderName = currentlySelectedItem.getSenderBusinessName();
        }

        if (currentlySelectedItem.getIsReceiverTypeUser()) {
            recipientName = (currentlySelectedItem.getReceiverFirstName() + " " + currentlySelectedItem.getReceiverMiddleName() + " " + currentlySelectedItem.getReceiverLastName()).replace("  ", " ");
        } else {
            recipientName = currentlySelectedItem.getReceiverBusinessName();
        }

        // A description from the model is shown as is. Only an empty one is replaced by wording
        // built from the transaction type, or stays empty where no wording fits.
        if (currentlySelectedItem.getDescription().equals("")) {
            // Cleared first, so types with no wording leave the recycled row empty rather than
            // showing the last text.
            holder.statementDescription.setText("");
            TransactionType type = currentlySelectedItem.getTransactionType();
            switch (type) {
                case DEPOSIT:
                    // Deposits and withdrawals put the payment gateway into their wording.
                    holder.statementDescription.setText(mContext.getString(R.string.cash_deposit_through_gateway_with_arg, currentlySelectedItem.getPaymentGateway()));
                    break;
                case WITHDRAWAL:
                    holder.statementDescription.setText(mContext.getString(R.string.cash_withdrawal_through_gateway_with_arg, currentlySelectedItem.getPaymentGateway()));
                    break;
                case PAYMENT:
                    // The wording depends on who is viewing. A worker sees who paid, a customer
                    // sees who was paid, and a business sees "to" or "from" depending on which
                    // side its id matches. If its id matches neither side, the text stays empty.
                    UserRoleModel userRole = session.getUserTypeCurrentlyLoggedIn();
                    if (userRole == AppConfig.worker) {
                        holder.statementDescription.setText(mContext.getString(R.string.cash_payment_for_work_done_by_with_arg, senderName));
                    } else if (userRole == AppConfig.customer) {
                        holder.statementDescription.setText(mContext.getString(R.string.cash_payment_for_milestone_to_with_arg, recipientName));
                    } else {
                        // The sender side is checked first, so if both ids match the logged-in
                        // business the "to" wording wins.
                        if (currentlySelectedItem.getSenderBusinessId().is(session.getBusinessLoggedInId())) {
                            holder.statementDescription.setText(mContext.getString(R.string.cash_payment_to_with_arg, recipientName));
                        } else if (currentlySelectedItem.getReceiverBusinessId().is(session.getBusinessLoggedInId())) {
                            holder.statementDescription.setText(mContext.getString(R.string.cash_payment_from_with_arg, senderName));
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            holder.statementDescription.setText(currentlySelectedItem.getDescription());
        }
        // The listener is set on every bind, so the recycled row always carries the current holder
        // and item.
        statementItemClick(holder, currentlySelectedItem);
    }


    private void statementItemClick(@NonNull final MealcardsViewHolder holder, @NonNull final Statement_List_Model statementItem) {
        // setOnClickListener replaces any earlier listener, and the new one gets this adapter plus
        // the holder and item.
        holder.statement_whole_layout.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, statementItem}) {
            @Override
                        /*
                          Method to handle clicks on the child views.
                         *
                         * @param v view that is clicked */
            public void Click(View v) {

            }
        });

    }

    /**
     * Inner rather than static, so it can read mContext for the font; it holds every view once, so
     * binds skip findViewById.
     */
    class MealcardsViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout statement_whole_layout;
        LinearLayout mLinearBlurLayout;
        ImageView statementImageIcon;
        iBUILDTextView statementCost, statementDescription, statementTransactionType, statementDate, paymentStatus, transactionCharges, transactionChargesText;

        MealcardsViewHolder(View v) {
            super(v);
            statement_whole_layout = v.findViewById(R.id.statement_general_layout);
            mLinearBlurLayout = v.findViewById(R.id.blur_top_layout);
            statementImageIcon = v.findViewById(R.id.statement_icon);
            statementCost = v.findViewById(R.id.statement_cost);
            statementDescription = v.findViewById(R.id.statement_description);
            // The transaction type text is shown in the view with id statement_balance.
            statementTransactionType = v.findViewById(R.id.statement_balance);
            statementDate = v.findViewById(R.id.statement_date);
            paymentStatus = v.findViewById(R.id.payment_status);
            transactionCharges = v.findViewById(R.id.statement_charges);
            transactionChargesText = v.findViewById(R.id.statement_charges_value);

            // The font is applied once when the holder is made, not on each bind, and it stays as
            // the row is recycled.
            Typeface mTypeface = AppConfig.getAppFont(mContext);
            statementCost.setTypeface(mTypeface);
            statementDescription.setTypeface(mTypeface);
            statementTransactionType.setTypeface(mTypeface);
            statementDate.setTypeface(mTypeface);
            paymentStatus.setTypeface(mTypeface);
            transactionCharges.setTypeface(mTypeface);
            transactionChargesText.setTypeface(mTypeface);
        }
    }

    public void resetItems(List<Statement_List_Model> newDataSet) {

    }

}
