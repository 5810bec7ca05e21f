/*
 * Shows a list of mobile wallet choices in a RecyclerView and starts checkout for the one the user
 * taps. Most fields are checkout values handed in through the constructor and passed on unchanged.
 * On a tap, the listener set in onBindViewHolder switches on the wallet's sendTo code: it first
 * reports a label and the code to the TransactionActions callback, then opens a
 * MobileWalletSummaryFragment for that code in the host activity's contentView container and adds
 * it to the back stack. That step needs the context to be a MobileMoneyActivity, and codes outside
 * 3 to 9 do nothing.
 */
package com.talneto.pgw_sdk_android.mobilemoneycheckout;

import static android.content.ContentValues.TAG;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talneto.pgw_sdk_android.R;

import java.util.List;

/**
 * Each handled sendTo code opens the summary screen with that same code, so the code, not the
 * label, decides the flow.
 */
public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.MyViewHolder> {

    /**
     * Used for Glide and cast to MobileMoneyActivity on a tap, so it has to be that activity, not
     * an application context.
     */
    private Context mContext;
    /**
     * Kept by reference and read on every count, bind and tap, so it must not be null.
     */
    private List<WalletOption> walletList;
    /**
     * Most of these checkout values are forwarded to mobileWalletInstance on a tap; companyName,
     * companyEmail and the two amounts are also logged whenever a holder is created.
     */
    private String companyName;
    private String companyEmail;
    float subtotalAmount;
    private String reference;
    private String systemCode;
    boolean status;
    private String orderId;
    float feesCharge;
    private String channel;
    long serviceId;
    private String remarks;
    private String merchantCode, merchantCurrency;
    private int type;
    /**
     * Told which channel was chosen before the summary screen opens.
     */
    TransactionActions transactionActions;
    private String mobileNo;

    /**
     * Receives a channel label and the sendTo code; some codes share a label, so the code is what
     * tells them apart.
     */
    public interface TransactionActions{
        void createBill(String airtel254, int sendTo);
    }

    /**
     * Caches the title, subtitle and thumbnail views of a wallet_card row, found once by id.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, subtitle;
        public ImageView overflow;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            thumbnail = view.findViewById(R.id.thumbnail);

        }
    }


    /**
     * Stores everything by reference with no checks; the callback is called on every handled tap,
     * so it must be non-null.
     */
    public WalletAdapter(Context mContext,
                         List<WalletOption> walletList,
                         String companyName,
                         String companyEmail,
                         float subtotalAmount,
                         String reference,
                         String systemCode,
                         boolean status,
                         String orderId,
                         float feesCharge,
                         String channel,
                         long serviceId,
                         String remarks, String merchantCode, String merchantCurrency, String mobileNo,
                         TransactionActions transactionActions) {
        this.mContext = mContext;
        this.walletList = walletList;
        this.companyName = companyName;
        this.companyEmail = companyEmail;
        this.subtotalAmount = subtotalAmount;
        this.reference = reference;
        this.systemCode = systemCode;
        this.status = status;
        this.orderId = orderId;
        this.feesCharge = feesCharge;
        this.channel = channel;
        this.serviceId = serviceId;
        this.remarks = remarks;
        this.merchantCode = merchantCode;
        this.merchantCurrency = merchantCurrency;
        this.transactionActions = transactionActions;
        this.mobileNo = mobileNo;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without attaching to the parent, leaving RecyclerView to add the row itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wallet_card, viewGroup, false);



        // These log calls run only when RecyclerView needs a new holder, not each time a row is
        // rebound.
        Log.e(TAG, "companyName: " + companyName);
        Log.e(TAG, "companyEmail: " + companyEmail);
        Log.e(TAG, "subtotalAmount: " + subtotalAmount);
        Log.e(TAG, "feesCharge: " + feesCharge);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, @SuppressLint("RecyclerView") final int position) {
        // Name, sub-name and thumbnail come straight from the option; the int thumbnail is passed
        // to Glide as a drawable resource id.
        WalletOption wallet = walletList.get(position);
        myViewHolder.title.setText(wallet.getWalletName());
        myViewHolder.subtitle.setText(wallet.getWalletSubName());

        // loading wallet thumbnail using Glide library
        Glide.with(mContext).load(wallet.getWalletThumbnail()).into(myViewHolder.thumbnail);

        // The listener keeps the position it was bound at and reads the wallet at that position
        // from walletList when tapped.
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A code with no case leaves the screen as it is and sends no bill.
                switch (walletList.get(position).getSendTo()) {
                    // Codes 5 and 4 report the same label and differ only in the code passed to
                    // the callback and the fragment.
                    case 5:
                        // createBill runs before the fragment is built and committed, in every
                        // case.
                        transactionActions.createBill("MPESA", 5);
                        MobileWalletSummaryFragment mpesaFragment =
                                MobileWalletSummaryFragment.mobileWalletInstance(
                                        5,
                                        companyName,
                                        companyEmail,
                                        subtotalAmount,
                                        merchantCurrency,
                                        reference,
                                        systemCode,
                                        status,
                                        orderId, feesCharge, channel,
                                        serviceId,
                                        remarks, mobileNo);
                        ((MobileMoneyActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentView, mpesaFragment)
                                .addToBackStack("null")
                                .commit();
                        break;
                    case 4:
                        // Same flow as code 5, carrying code 4.
                        transactionActions.createBill("MPESA", 4);
                        MobileWalletSummaryFragment mpesaFragment1 =
                                MobileWalletSummaryFragment.mobileWalletInstance(
                                        4,
                                        companyName,
                                        companyEmail,
                                        subtotalAmount,
                                        merchantCurrency,
                                        reference,
                                        systemCode,
                                        status,
                                        orderId, feesCharge, channel,
                                        serviceId, remarks, mobileNo);
                        ((MobileMoneyActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentView, mpesaFragment1)
                                .addToBackStack("null")
                                .commit();
                        break;
                    case 3:
                        // Code 3 has its own label; the rest of the flow matches code 5.
                        transactionActions.createBill("AIRTEL254", 3);
                        MobileWalletSummaryFragment airtelFragment1 =
                                MobileWalletSummaryFragment.mobileWalletInstance(
                                        3,
                                        companyName,
                                        companyEmail,
                                        subtotalAmount,
                                        merchantCurrency,
                                        reference,
                                        systemCode,
                                        status,
                                        orderId, feesCharge, channel,
                                        serviceId, remarks, mobileNo);
                        ((MobileMoneyActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentView, airtelFragment1)
                                .addToBackStack("null")
                                .commit();
                        break;
                    case 6:
                        // Code 6: the same flow with a different label.
                        transactionActions.createBill("Tigo", 6);

                        MobileWalletSummaryFragment tigoFragment1 =
                                MobileWalletSummaryFragment.mobileWalletInstance(
                                        6,
                                        companyName,
                                        companyEmail,
                                        subtotalAmount,
                                        merchantCurrency,
                                        reference,
                                        systemCode,
                                        status,
                                        orderId, feesCharge, channel,
                                        serviceId, remarks, mobileNo);
                        ((MobileMoneyActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentView, tigoFragment1)
                                .addToBackStack("null")
                                .commit();
                        break;

                    case 7:
                        // Codes 7 and 8 share this label, so only the code tells them apart
                        // downstream.
                        transactionActions.createBill("EAZ", 7);
                        MobileWalletSummaryFragment myCoolWalletFragment1 =
                                MobileWalletSummaryFragment.mobileWalletInstance(
                                        7,
                                        companyName,
                                        companyEmail,
                                        subtotalAmount,
                                        merchantCurrency,
                                        reference,
                                        systemCode,
                                        status,
                                        orderId, feesCharge, channel,
                                        serviceId, remarks, mobileNo);
                        ((MobileMoneyActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentView, myCoolWalletFragment1)
                                .addToBackStack("null")
                                .commit();
                        break;
                    case 8:
                        // Same label as code 7; the fragment receives 8.
                        transactionActions.createBill("EAZ", 8);
                        MobileWalletSummaryFragment selcom1 =
                                MobileWalletSummaryFragment.mobileWalletInstance(
                                        8,
                                        companyName,
                                        companyEmail,
                                        subtotalAmount,
                                        merchantCurrency,
                                        reference,
                                        systemCode,
                                        status,
                                        orderId, feesCharge, channel,
                                        serviceId, remarks, mobileNo);
                        ((MobileMoneyActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentView, selcom1)
                                .addToBackStack("null")
                                .commit();
                        break;

                    case 9:
                        // Code 9 is the highest handled code; anything above it falls through.
                        transactionActions.createBill("Vodacom", 9);
                        MobileWalletSummaryFragment vodacomFragment =
                                MobileWalletSummaryFragment.mobileWalletInstance(
                                        9,
                                        companyName,
                                        companyEmail,
                                        subtotalAmount,
                                        merchantCurrency,
                                        reference,
                                        systemCode,
                                        status,
                                        orderId, feesCharge, channel,
                                        serviceId, remarks, mobileNo);
                        ((MobileMoneyActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentView, vodacomFragment)
                                .addToBackStack("null")
                                .commit();
                        break;

                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // Throws if walletList is null, since it is read with no null check.
        return walletList.size();
    }
}
