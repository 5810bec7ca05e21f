/*
 * Binds a list of payment options to RecyclerView cards and turns a tap on a card into a payment
 * action. Each row shows the option's name and thumbnail. On a tap, the holder reads the option's
 * sendTo code and asks the hosting PgwMainActivity to validate. Only if that passes does it call
 * TransactionActions: code 1 starts a card bill, code 3 starts mobile money and code 2 shows a
 * placeholder toast. The merchant and order details given to the constructor stay in fields for
 * the adapter's lifetime.
 */
package com.talneto.pgw_sdk_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.talneto.pgw_sdk_android.getstarted.PgwMainActivity;

import java.util.List;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.MyViewHolder> {

    private Context mContext;
    private List<PaymentOption> paymentOptionsList;

    private String merchantCode;
    private String companyName;
    private String companyEmail;
    private String[] channels;
    private String subtotalAmount;
    private String orderRef;
    private String outletCode;
    private String orderDesc;
    private String merchantCurrency;
    private Long expiryDate;
    /**
     * Package-private callback supplied by the host; it receives each action that a tapped card
     * triggers.
     */
    TransactionActions transactionActions;

    /**
     * Set from subtotalAmount only when a mobile-money card (sendTo 3) is tapped after validation
     * passes.
     */
    private float subtotal = 0.0f;

    public PaymentsAdapter(Context mContext, List<PaymentOption> paymentOptionsList, String companyName, String companyEmail, String[] channels, String subtotalAmount, String orderRef, String outletCode, String merchantCode, String merchantCurrency, Long expiryDate, String orderDesc, TransactionActions transactionActions) {
        this.mContext = mContext;
        this.companyName = companyName;
        this.companyEmail = companyEmail;
        this.channels = channels;
        this.subtotalAmount = subtotalAmount;
        this.orderRef = orderRef;
        this.outletCode = outletCode;
        this.merchantCode = merchantCode;
        this.merchantCurrency = merchantCurrency;
        this.expiryDate = expiryDate;
        this.orderDesc = orderDesc;
        this.paymentOptionsList = paymentOptionsList;
        this.transactionActions = transactionActions;
    }

    /**
     * A non-static inner class, so its click listener can reach the adapter's list, context and
     * callback.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.cards_info_text);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's position at click time, so the matched
                    // option is the one shown even after the list changes. It returns NO_POSITION
                    // (-1) while a layout update is pending.
                    int pos = getAdapterPosition();
                    int sendTo = paymentOptionsList.get(pos).getSendTo();
                    // mContext must be a PgwMainActivity or the cast throws ClassCastException.
                    // validate() runs on every tap, before sendTo is checked.
                    Boolean validated = ((PgwMainActivity) mContext).validate();

                    // sendTo codes other than 1, 2 and 3 match no case, so nothing happens.
                    switch (sendTo) {
                        case 1:
                            if (validated) {
                                transactionActions.createBill("CARD", 1);
                            }
                            break;
                        case 2:
                            if(validated)
                            Toast.makeText(view.getContext(), "There is still no flow for this character :-)", Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            if(validated) {

                                // parseFloat turns "150.50" into 150.5f. It throws
                                // NumberFormatException on text such as "" and
                                // NullPointerException on null.
                                subtotal = Float.parseFloat(subtotalAmount);
                                transactionActions.mobileMoney();

                            }
                            break;
                    }

                }
            });
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pgw_payment_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PaymentsAdapter.MyViewHolder holder, int position) {
        PaymentOption paymentOption = paymentOptionsList.get(position);
        holder.title.setText(paymentOption.getName());

        holder.thumbnail.setImageResource(paymentOption.getThumbnail());
    }

    @Override
    public int getItemCount() {
        return paymentOptionsList.size();
    }

    /**
     * Implemented by the host to carry out the chosen payment. createBill receives the channel
     * name and the sendTo code, for example "CARD" and 1.
     */
    public interface TransactionActions{
        void createBill(String channel, int sendTo);
        void mobileMoney();
    }
}
