/*
 * Runs the mobile money checkout: an Intent built by one of the two factories carries merchant,
 * order and channel data, and onCreate unpacks it and shows the merchant header and subtotal. The
 * allowed channel strings become a horizontal list of wallet options. When the adapter reports a
 * choice through its callback, createOrder builds a bill from the activity's fields and sends it
 * on the network executor. A successful reply swaps in the summary fragment on the UI thread, and
 * an exception shows an error dialog instead. Closing, going back or pressing the device back key
 * finish the activity with result code 0.
 */
package com.talneto.pgw_sdk_android.mobilemoneycheckout;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.talneto.pgw_sdk_android.R;
import com.talneto.pgw_sdk_android.api.billCreation.BillCustomer;
import com.talneto.pgw_sdk_android.api.billCreation.CreateOrder;
import com.talneto.pgw_sdk_android.api.billCreation.Order;
import com.talneto.pgw_sdk_android.api.billCreation.OrderResponse;
import com.talneto.pgw_sdk_android.api.network.AppExecutors;
import com.talneto.pgw_sdk_android.api.network.PgwNetworkSource;
import com.talneto.pgw_sdk_android.forpublic.PgwSdkException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MobileMoneyActivity extends AppCompatActivity {

    private List<WalletOption> walletList;
    private RecyclerView recyclerView;
    private WalletAdapter adapter;
    public TextView cName, cEmail, oId, sTotal,cCurrency;
    public ImageView profileImage;
    public ImageButton closeBtn;
    /**
     * Filled in onCreate from the extras. The name's first character also becomes the round
     * profile image.
     */
    String companyName, companyEmail, orderId;
    public long serviceId;
    public Float feesCharge;
    public String channel, reference, systemCode, imageText, remarks, mobileNo;
    public TextView coName, backBtn;
    public Boolean status;
    /**
     * Option codes stored in each WalletOption and later passed to the summary fragment as
     * aOption. Two channel kinds share SEND_TO_AIRTEL.
     */
    public static final int SEND_TO_SAF = 4;
    public static final int SEND_TO_AIRTEL = 3;
    public static final int MPESA_PUSH = 5;
    public static final int SEND_TO_TIGO = 6;
    public static final int SEND_TO_EAZ = 7;
    public static final int EAZ_PUSH = 8;
    public static final int SEND_TO_VODACOM = 9;

    private String orderDesc;
    private String[] channels;


    /**
     * Extra keys shared by both factories and onCreate. A factory and onCreate must use the same
     * constant or the value reads back as its default.
     */
    private static final String COMPANY_NAME = "COMPANY_NAME";
    private static final String COMPANY_EMAIL = "COMPANY_EMAIL";
    private static final String SUBTOTAL_AMOUNT = "SUBTOTAL_AMOUNT";
    private static final String ORDER_ID = "ORDER_ID";
    private static final String CHANNEL = "CHANNEL";
    private static final String SERVICE_ID = "SERVICE_ID";
    private static final String TAG = "SUBTOTAL_AMOUNT";
    private static final String FEES_CHARGES = "FEES_CHARGES";
    private static final String REFERENCE = "REFERENCE";
    private static final String SYSTEM_CODE = "SYSTEM_CODE";
    private static final String REMARKS = "REMARKS";
    private static final String STATUS = "STATUS";
    private static final String MOBILENO = "MOBILENO";
    private static final String OUTLET_CODE = "OUTLET_CODE";
    private static final String MERCHANT_CODE = "MERCHANT_CODE";
    private static final String ORDER_REF = "ORDER_REF";
    private static final String CURRENCY = "CURRENCY";
    private static final String EXPIRY_DATE = "EXPIRY_DATE";
    private static final String MERCHANT_CURRENCY = "MERCHANT_CURRENCY";
    private static final String MERCHANT_DESCRIPTION = "MERCHANT_DESCRIPTION";
    private static final String MERCHANT_CHANNELS = "MERCHANT_CHANNELS";
    private static final String PAYBILL = "PAYBILL";
    private static final String MOBILE_NO = "MOBILE_NO";

    private String paybill;
    private String orderRef,outletCode,merchantCode, merchantCurrency; private Long expiryDate;
    float subtotalAmount;
    OrderResponse orderResponse;


    /**
     * Packs every argument into one Bundle under the keys above. The fee is derived as totalAmount
     * minus subtotal, for example 105.5 - 100 = 5.5.
     */
    public static Intent newInstance(
            Context context, String orderRef,
            String[] aChannels,
            Long aExpiryDate,
            String aOrderDesc,
            String outletCode,
            String merchantCode,
            String merchantCurrency,
            String paybill,
            String outletName,
            String serviceName,
            float subtotal,
            String orderId,
            float totalAmount,
            long serviceId,
            String channel,
            String reference,
            String systemCode,
            String remarks,
            String mobileNo,
            boolean status){

        Bundle bundle = new Bundle();
        bundle.putString(COMPANY_NAME, outletName);
        bundle.putString(COMPANY_EMAIL, serviceName);
        bundle.putFloat(SUBTOTAL_AMOUNT, subtotal);
        bundle.putFloat(FEES_CHARGES, totalAmount - subtotal);
        bundle.putString(ORDER_ID, orderId);
        bundle.putString(CHANNEL, channel);
        bundle.putLong(SERVICE_ID, serviceId);
        bundle.putString(REFERENCE, reference);
        bundle.putString(SYSTEM_CODE, systemCode);
        bundle.putString(REMARKS, remarks);
        bundle.putString(MOBILENO, mobileNo);
        bundle.putString(PAYBILL, paybill);
        bundle.putBoolean(STATUS, status);
        bundle.putString(ORDER_REF, orderRef);
        bundle.putString(OUTLET_CODE, outletCode);
        bundle.putString(MERCHANT_CODE, merchantCode);
        bundle.putString(MERCHANT_CURRENCY, merchantCurrency);
        bundle.putString(MERCHANT_DESCRIPTION, aOrderDesc);
        bundle.putLong(EXPIRY_DATE, aExpiryDate);
        bundle.putCharSequenceArray(MERCHANT_CHANNELS, aChannels);


        Intent intent = new Intent(context, MobileMoneyActivity.class);
        intent.putExtras(bundle);
        return intent;

    }

    /**
     * Shorter factory that writes no ORDER_ID, CHANNEL, SERVICE_ID, REFERENCE, SYSTEM_CODE,
     * REMARKS or STATUS. For those keys onCreate falls back to null, 0, true or "" as its reads
     * specify.
     */
    public static Intent newInstanceMobile(Context context,
                                           String paybill,
                                           String outletName,
                                           String serviceName,
                                           float subtotal,
                                           String orderRef,
                                           String outletCode,
                                           String merchantCode,
                                           String merchantCurrency,
                                           String[] aChannels,
                                           Long aExpiryDate,
                                           String aOrderDesc,
                                            String mNo
                                           ) {


        Bundle bundle = new Bundle();
        bundle.putString(COMPANY_NAME, outletName);
        bundle.putString(COMPANY_EMAIL, serviceName);
        bundle.putFloat(SUBTOTAL_AMOUNT, subtotal);
        // Stores the subtotal itself under FEES_CHARGES, so feesCharge equals the subtotal for
        // Intents from this factory.
        bundle.putFloat(FEES_CHARGES,subtotal);
        bundle.putString(ORDER_REF, orderRef);
        bundle.putString(OUTLET_CODE, outletCode);
        bundle.putString(MERCHANT_CODE, merchantCode);
        bundle.putString(MERCHANT_CURRENCY, merchantCurrency);
        bundle.putString(MERCHANT_DESCRIPTION, aOrderDesc);
        bundle.putLong(EXPIRY_DATE, aExpiryDate);
        bundle.putCharSequenceArray(MERCHANT_CHANNELS, aChannels);
        bundle.putString(MOBILENO,mNo);
        bundle.putString(PAYBILL, paybill);

        Intent intent = new Intent(context, MobileMoneyActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_money);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        cName = (TextView) findViewById(R.id.company_name);
        cEmail = (TextView) findViewById(R.id.company_email);
        oId = (TextView) findViewById(R.id.order_id);
        sTotal = (TextView) findViewById(R.id.subtotal_amount);
        profileImage = (ImageView) findViewById(R.id.profile_image);

        // String extras read here are null when absent; SERVICE_ID and EXPIRY_DATE default to 0
        // and STATUS to true.
        companyName = getIntent().getStringExtra(COMPANY_NAME);
        companyEmail = getIntent().getStringExtra(COMPANY_EMAIL);
        subtotalAmount = getIntent().getFloatExtra(SUBTOTAL_AMOUNT, 0);
        feesCharge = getIntent().getFloatExtra(FEES_CHARGES, 0);
        orderId = getIntent().getStringExtra(ORDER_ID);
        channel = getIntent().getStringExtra(CHANNEL);
        serviceId = getIntent().getLongExtra(SERVICE_ID, 0);
        reference = getIntent().getStringExtra(REFERENCE);
        systemCode = getIntent().getStringExtra(SYSTEM_CODE);
        remarks = getIntent().getStringExtra(REMARKS);
        status = getIntent().getBooleanExtra(STATUS, true);
        orderRef = getIntent().getStringExtra(ORDER_REF);
        outletCode = getIntent().getStringExtra(OUTLET_CODE);
        merchantCode = getIntent().getStringExtra(MERCHANT_CODE);
        merchantCurrency = getIntent().getStringExtra(MERCHANT_CURRENCY);
        expiryDate = getIntent().getLongExtra(EXPIRY_DATE,0);
        orderDesc = getIntent().getStringExtra(MERCHANT_DESCRIPTION);
        mobileNo = getIntent().getStringExtra(MOBILENO);
        paybill = getIntent().getStringExtra(PAYBILL);


        // Re-reads some keys with "" defaults, overwriting the nulls above. A missing COMPANY_NAME
        // becomes "" here, not null.
        Bundle bundle = getIntent().getExtras();

        companyName = bundle.getString(COMPANY_NAME,"");
        companyEmail = bundle.getString(COMPANY_EMAIL,"");
        subtotalAmount = bundle.getFloat(SUBTOTAL_AMOUNT,0);
        orderId = bundle.getString(ORDER_ID,"");
        outletCode = bundle.getString(OUTLET_CODE,"");
        // Both factories store MERCHANT_CHANNELS, and the copy loop dereferences the array, so it
        // must be present. Each CharSequence is turned into a String for the substring tests in
        // prepareWalletServices.
        CharSequence[] channelSeqs = bundle.getCharSequenceArray(MERCHANT_CHANNELS);
        channels = new String[channelSeqs.length];
        for (int i = 0; i < channelSeqs.length; i++) {
            channels[i] = String.valueOf(channelSeqs[i]);
        }

        // Requires a non-empty company name; substring(0,1) of "" throws.
        imageText =  companyName.substring(0,1);

        TextDrawable drawable = TextDrawable.builder()
                .buildRound(imageText, Color.RED);
        profileImage.setImageDrawable(drawable);
        cName.setText(companyName);
        cEmail.setText(companyEmail);
        oId.setText("Order ID  # "+orderRef);
        // The fixed English locale always gives a dot decimal with two places, for example 1234.5
        // shows as "1234.50".
        sTotal.setText(String.format(Locale.ENGLISH,"%.2f",subtotalAmount));


        walletList = new ArrayList<>();
        // The channels array must already be filled from the extras, because prepareWalletServices
        // iterates over it.
        prepareWalletServices();

        // The adapter receives a snapshot of the activity's values. Its createBill callback
        // forwards the chosen paybill string as createOrder's channel argument, together with the
        // option code.
        adapter = new WalletAdapter(this, walletList, companyName, companyEmail, subtotalAmount,outletCode,systemCode,status,orderRef,feesCharge,channel,serviceId,remarks,merchantCode,merchantCurrency,mobileNo,
                new WalletAdapter.TransactionActions() {

                    @Override
                    public void createBill(String aPaybill, int serviceId) {
                        createOrder(aPaybill,serviceId);
                    }
                });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        int width = recyclerView.getChildCount();
        float screeWidth = mLayoutManager.getWidth();
        // Left padding is half the width minus the child count times 95, halved; for a width of
        // 1080 and 4 children that is 540 - 190 = 350.
        int center = Math.round((screeWidth/2) - ((width*95)/2f));
        recyclerView.setPadding(center,0,0,0);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        closeBtn = (ImageButton) findViewById(R.id.close_btn);
        backBtn = (TextView) findViewById(R.id.back_btn) ;
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 is the value of Activity.RESULT_CANCELED, so the caller sees a cancelled
                // checkout from every exit path in this class.
                setResult(0);
                finish();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(0);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(0);
        finish();
    }

    private void prepareWalletServices(){

        // Drawables indexed by position below; indexes 1 and 4 refer to the same image.
        int[] covers = new int[]{
                R.drawable.safaricom_mpesa,
                R.drawable.airtel_money,
                R.drawable.vodacom_mpesa_2,
                R.drawable.tigo_pesa,
                R.drawable.airtel_money,
                R.drawable.eazzypay,
                R.drawable.equitel};

        // Each test is an independent case-sensitive contains, so one channel string can add
        // several options. Two channels matching the same substring add it twice.
        for (String channel : channels){
            // This match and the EAZ match each add two options with different codes that share a
            // drawable index or sit next to each other.
            if(channel.contains("MPESA")) {
                WalletOption walletOption = new WalletOption("Safaricom", " ", covers[0], SEND_TO_SAF);
                walletList.add(walletOption);
                WalletOption walletOption1 = new WalletOption("M-PESA", "Push", covers[0], MPESA_PUSH);
                walletList.add(walletOption1);
            }
            if(channel.contains("AIRTEL254")){
                WalletOption walletOption = new WalletOption("Airtel", "Money ", covers[1], SEND_TO_AIRTEL);
                walletList.add(walletOption);
            }
            if(channel.contains("Vodacom")){
                WalletOption walletOption = new WalletOption("Vodacom", "", covers[2], SEND_TO_VODACOM);
                walletList.add(walletOption);
            }
            if(channel.contains("Tigo")){
                WalletOption walletOption = new WalletOption("Tigo", "Pesa", covers[3], SEND_TO_TIGO);
                walletList.add(walletOption);
            }
            if(channel.contains("AMONEYKENYA")){
                WalletOption walletOption = new WalletOption("Airtel", "Money", covers[4], SEND_TO_AIRTEL);
                walletList.add(walletOption);
            }
            if(channel.contains("EAZ")){
                WalletOption walletOption = new WalletOption("EazzyPay", "", covers[5], SEND_TO_EAZ);
                walletList.add(walletOption);
                WalletOption walletOption1 = new WalletOption("Equitel", "Push", covers[6], EAZ_PUSH);
                walletList.add(walletOption1);
            }
        }
    }

    /**
     * Builds and sends one bill per call. The channel and option come from the adapter callback,
     * and everything else comes from fields set in onCreate.
     */
    private void createOrder(final String channel,final int aOption){


        // Formats the expiry in GMT with no zone suffix. A missing expiry of 0 gives
        // "1970-01-01T00:00:00".
        final SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        sdfTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        // expiry date formatted in GMT
        String dateInGMTString = sdfTime.format(new Date(expiryDate));


        // Amount is the subtotal, not subtotal plus fees; channel is the string the adapter passed
        // in.
        Order order = new Order(paybill,orderRef,subtotalAmount,merchantCurrency,dateInGMTString,orderDesc,channel,outletCode);
        final CreateOrder createOrder = new CreateOrder(new BillCustomer(companyName,outletCode), order);

        // Runs on the network executor, so the blocking createBill stays off the main thread.
        // Every view or fragment change from here goes through runOnUiThread.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    orderResponse = PgwNetworkSource.getInstance().createBill(createOrder);

                    // Only remarks equal to this literal, ignoring case, lead to the summary
                    // screen.
                    if (orderResponse.getRemarks().equalsIgnoreCase("Invoice created successfully")) {

                        // Built on the background thread. Reference, system code, order ref,
                        // amount and service id come from the response, and the other values come
                        // from this activity's fields.
                        final MobileWalletSummaryFragment mobileWallet = MobileWalletSummaryFragment.mobileWalletInstance(
                                aOption,companyName, companyEmail, subtotalAmount, merchantCurrency,
                                orderResponse.getReference(),orderResponse.getSystemCode(),status, orderResponse.getOrderRef(),orderResponse.getAmount(),channel,orderResponse.getServiceId(),remarks,mobileNo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replaces the view in contentView and adds the change to the back
                                // stack under the name "null". commitAllowingStateLoss lets the
                                // commit go through even after the activity's state has been
                                // saved.
                                getSupportFragmentManager().beginTransaction().replace(R.id.contentView, mobileWallet).addToBackStack("null").commitAllowingStateLoss();
                            }
                        });

                    }

                } catch (PgwSdkException e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    // showErrorFromThread posts to the UI thread itself, so it can be called here
                    // on the executor thread.
                    showErrorFromThread(e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows a one-button dialog with the message; the button only dismisses it.
     */
    private void showErrorFromThread(final String error){
        MobileMoneyActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(MobileMoneyActivity.this);
                dialog.setContentView(R.layout.custom_dialog_layout);
                dialog.setTitle("OOPs");
                TextView text = (TextView) dialog.findViewById(R.id.textView);
                // "Bad Request" (any case) and empty messages both show the same generic text; any
                // other message is shown as received.
                if (error.equalsIgnoreCase("Bad Request")){
                    text.setText("We encountered an error ");
                } else if (!error.isEmpty() && error !=""){
                    text.setText(error);
                } else {
                    text.setText("We encountered an error ");
                }
                Button dialogButton = (Button) dialog.findViewById(R.id.dismiss);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
}
