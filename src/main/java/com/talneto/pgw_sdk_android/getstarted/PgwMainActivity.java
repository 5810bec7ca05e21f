/*
 * Shows the order summary for a payment checkout, lets the user pick a payment method, creates the
 * bill over the network and then opens the matching checkout screen. The static builders pack
 * merchant, order and customer values into intent extras under the key constants. onCreate reads
 * those extras back into fields, fills the summary views and builds the option list from the
 * merchant's channel strings. The adapter's createBill callback leads to createOrder, which posts
 * a network call and then, on the UI thread, starts the card or mobile money screen for a result.
 * When that screen returns, onActivityResult hands its result code and data to this activity's
 * caller and finishes. A mobile number accepted by validate is saved in the PhoneBook preferences
 * as mobileNoVal, and each launch of a checkout screen reads it back from there.
 */
package com.talneto.pgw_sdk_android.getstarted;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.talneto.pgw_sdk_android.ErrorActivity;
import com.talneto.pgw_sdk_android.PaymentOption;
import com.talneto.pgw_sdk_android.PaymentsAdapter;
import com.talneto.pgw_sdk_android.R;
import com.talneto.pgw_sdk_android.SessionManager;
import com.talneto.pgw_sdk_android.api.billCreation.BillCustomer;
import com.talneto.pgw_sdk_android.api.billCreation.CreateOrder;
import com.talneto.pgw_sdk_android.api.billCreation.Order;
import com.talneto.pgw_sdk_android.api.billCreation.OrderResponse;
import com.talneto.pgw_sdk_android.api.network.AppExecutors;
import com.talneto.pgw_sdk_android.api.network.PgwNetworkSource;
import com.talneto.pgw_sdk_android.cardcheckout.CardActivity;
import com.talneto.pgw_sdk_android.forpublic.PgwSdkException;
import com.talneto.pgw_sdk_android.forpublic.merchantdet.MerchantDetails;
import com.talneto.pgw_sdk_android.mobilemoneycheckout.MobileMoneyActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.hbb20.CountryCodePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PgwMainActivity extends AppCompatActivity {

    private static final String TAG = "TAG";
    private TextView cName, cEmail, oId, sAmount, currency;
    private RecyclerView recyclerView;
    private PaymentsAdapter adapter;
    private EditText mobileNo;
    /**
     * paybill is filled by preparePaymentList from the second colon-separated part of the first
     * channel entry, and is sent with every bill request and checkout screen.
     */
    private String orderRef, outletCode, countryCode, paybill,
            mobileNumber, customerFirstName, customerlastName, customerEmail,
            customerPostcodeZip, customerCity, customerAddress, customerSourceIP;
    /**
     * newCurrency holds the third colon-separated part of the first channel entry; createOrder
     * sends it as the bill currency, while the summary and checkout screens use merchantCurrency.
     */
    String orderDesc, newCurrency;
    public String merchantCode;
    String companyName;
    String companyWebSite;
    /**
     * This is the order amount as passed by the merchant. It is shown with two decimals but handed
     * to the adapter in its String.valueOf form, so 12.5f reaches the adapter as "12.5".
     */
    private float orderSubAmount;
    private SessionManager session;

    LinearLayout layout_bg_top;
    CountryCodePicker ccp;
    public String code;
    private Button countryCodeOne;

    private BottomSheetBehavior mBottomSheetBehavior;
    private LinearLayout bottomSheetTop;
    private RelativeLayout bottomSheet;
    private ImageButton closeBtn;
    /**
     * These values serve both as PaymentOption types and as startActivityForResult request codes;
     * SEND_TO_CARD and SEND_TO_MOBILE_MONEY are the ones createOrder acts on.
     */
    public static final int SEND_TO_CARD = 1;
    public static final int SEND_TO_EAZZY_APP = 2;
    public static final int SEND_TO_MOBILE_MONEY = 3;
    public static final int SEND_TO_EAZZY_PUSH = 4;
    public static final int SEND_TO_MOBILE_MONEY_AIRTEL_254 = 5;
    public static final int SEND_TO_MOBILE_MONEY_A_MONEY = 6;
    public static final int SEND_TO_MOBILE_MONEY_TIGO = 7;
    public static final int SEND_TO_MOBILE_MONEY_VODACOM = 8;
    /**
     * This is the request code for the mobile money screen opened straight from the adapter's
     * mobileMoney callback, with no bill created here. It is one of the three codes that make
     * onActivityResult finish.
     */
    public static final int MOBILE_MONEY = 9090;
    /**
     * Holds the order expiry in epoch milliseconds, as stored by the builders through
     * Date.getTime.
     */
    private long expiryDate;
    private FrameLayout progressBar;
    private String message;
    public ImageView profileImage;
    public String imageText;

    /**
     * These are the extra keys shared by the builders and onCreate. A value must be read back
     * under the same key and type it was put with, such as MERCHANT_AMOUNT as a float and
     * MERCHANT_ORDER_EXPIRY_DATE as a long.
     */
    public static final String MERCHANT_DETAILS = "MERCHANT_DETAILS";
    public static final String MERCHANT_NAME = "MERCHANT_NAME";
    public static final String MERCHANT_WEB_SITE = "MERCHANT_WEB_SITE";
    public static final String MERCHANT_STATUS = "MERCHANT_STATUS";
    public static final String MERCHANT_AMOUNT = "MERCHANT_AMOUNT";
    public static final String MERCHANT_CURRENCY = "MERCHANT_CURRENCY";
    public static final String MERCHANT_DESCRIPTION = "MERCHANT_DESCRIPTION";
    public static final String MERCHANT_ORDER_ID = "MERCHANT_ORDER_ID";
    public static final String MERCHANT_ORDER_EXPIRY_DATE = "MERCHANT_ORDER_EXPIRY_DATE";
    public static final String MERCHANT_CODE = "MERCHANT_CODE";
    public static final String MERCHANT_OUTLET_ID = "MERCHANT_OUTLET_ID";
    public static final String MERCHANT_CHANNELS = "MERCHANT_CHANNELS";
    public static final String CUSTOMER_FIRSTNAME = "CUSTOMER_FIRSTNAME";
    public static final String CUSTOMER_LASTNAME = "CUSTOMER_LASTNAME";
    public static final String CUSTOMER_EMAIL = "CUSTOMER_EMAIL";
    public static final String CUSTOMER_ZIPCODE = "CUSTOMER_ZIPCODE";
    public static final String CUSTOMER_CITY = "CUSTOMER_CITY";
    public static final String CUSTOMER_ADDRESS = "CUSTOMER_ADDRESS";
    public static final String CUSTOMER_IP = "CUSTOMER_IP";
    public static final String OUTLET_CODE = "OUTLET_CODE";

    /**
     * Holds the channel strings from the MERCHANT_CHANNELS extra; preparePaymentList looks for
     * markers inside each one and splits the first one on colons.
     */
    private String[] channels;
    private List<PaymentOption> paymentOptionsList;
    /**
     * createOrder assigns this on the network thread; the runnable it then posts to the UI thread
     * reads it, and that runnable is posted only after the assignment.
     */
    OrderResponse orderResponse;
    public String merchantCurrency;

    TextDrawable textDrawable;


    /**
     * Starts from the bundle supplied by the merchant details and adds the order, customer and
     * merchant values under the key constants, replacing any same-named keys already there. The
     * expiry is stored as epoch milliseconds, so expiryDate must be non-null. The channels go in
     * as a CharSequence array that onCreate turns back into strings.
     */
    public static Intent newInstance(Context context, MerchantDetails mDetails, float amount, String orderRef,
                                     String outletCode, String webSiteName, String serviceName, String oId,
                                     String currency, Date expiryDate, String description,String customerFirstName,
                                     String customerlastName, String customerEmail,String customerPostcode,
                                     String customerCity, String customerAddress, String customerSourceIP) {

        Intent intent = new Intent(context, PgwMainActivity.class);
        Bundle mBundle = mDetails.getBundle();
        mBundle.putFloat(MERCHANT_AMOUNT, amount);
        mBundle.putString(MERCHANT_ORDER_ID, orderRef);
        mBundle.putString(MERCHANT_CURRENCY, currency);
        mBundle.putString(MERCHANT_DESCRIPTION, description);
        mBundle.putString(CUSTOMER_FIRSTNAME, customerFirstName);
        mBundle.putString(CUSTOMER_LASTNAME, customerlastName);
        mBundle.putString(CUSTOMER_ZIPCODE, customerPostcode);
        mBundle.putString(CUSTOMER_CITY, customerCity);
        mBundle.putString(CUSTOMER_EMAIL, customerEmail);
        mBundle.putString(CUSTOMER_ADDRESS, customerAddress);
        mBundle.putString(CUSTOMER_IP, customerSourceIP);
        mBundle.putLong(MERCHANT_ORDER_EXPIRY_DATE, expiryDate.getTime());
        mBundle.putString(MERCHANT_WEB_SITE, webSiteName);
        mBundle.putString(OUTLET_CODE, outletCode);
        mBundle.putString(MERCHANT_CODE, mDetails.getMerchantCode());
        mBundle.putCharSequenceArray(MERCHANT_CHANNELS, mDetails.getChannels());
        mBundle.putString(MERCHANT_OUTLET_ID, oId);
        mBundle.putString(MERCHANT_NAME, serviceName);
        intent.putExtras(mBundle);

        return intent;
    }

    /**
     * Builds the same extras from a fresh bundle but with no customer values, so onCreate reads
     * null for every CUSTOMER_ key. The channels and merchant code are passed in directly rather
     * than taken from merchant details.
     */
    public static Intent newInstanceBack(Context context, String[] channels, float amount, String orderRef,
                                         String outletCode, String webSiteName, String serviceName, String oId,
                                         String currency, Date expiryDate, String description,String merchantCode) {

        Intent intent = new Intent(context, PgwMainActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putFloat(MERCHANT_AMOUNT, amount);
        mBundle.putString(MERCHANT_ORDER_ID, orderRef);
        mBundle.putString(MERCHANT_CURRENCY, currency);
        mBundle.putString(MERCHANT_DESCRIPTION, description);
        mBundle.putLong(MERCHANT_ORDER_EXPIRY_DATE, expiryDate.getTime());
        mBundle.putString(MERCHANT_WEB_SITE, webSiteName);
        mBundle.putString(OUTLET_CODE, outletCode);
        mBundle.putString(MERCHANT_CODE, merchantCode);
        mBundle.putCharSequenceArray(MERCHANT_CHANNELS, channels);
        mBundle.putString(MERCHANT_OUTLET_ID, oId);
        mBundle.putString(MERCHANT_NAME, serviceName);
        intent.putExtras(mBundle);

        return intent;
    }

    /**
     * Needs extras that contain MERCHANT_CHANNELS and a non-empty MERCHANT_NAME, because the
     * channel array's length and the name's first letter are read without checks.
     * preparePaymentList must run before the adapter is built and before any bill is created,
     * since it fills the option list and sets paybill and newCurrency.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pgw_main);

        cName = findViewById(R.id.company_name);
        cEmail = findViewById(R.id.company_email);
        oId = findViewById(R.id.order_id);
        sAmount = findViewById(R.id.subtotal_amount);
        currency = findViewById(R.id.currency);
        mobileNo = findViewById(R.id.mobile_number);
        progressBar = findViewById(R.id.progressBar);
        profileImage = findViewById(R.id.profile_image);

        //get data from sdk
        companyName = getIntent().getExtras().getString(MERCHANT_NAME, "");
        companyWebSite = getIntent().getExtras().getString(MERCHANT_WEB_SITE, "");
        // A missing amount, name, web site, order id or outlet code falls back to zero or an empty
        // string; the other string extras come back null when absent.
        orderSubAmount = getIntent().getExtras().getFloat(MERCHANT_AMOUNT, 00f);
        orderRef = getIntent().getExtras().getString(MERCHANT_ORDER_ID, "");
        outletCode = getIntent().getExtras().getString(OUTLET_CODE, "");
        merchantCurrency = getIntent().getExtras().getString(MERCHANT_CURRENCY);
        merchantCode = getIntent().getExtras().getString(MERCHANT_CODE);
        expiryDate = getIntent().getExtras().getLong(MERCHANT_ORDER_EXPIRY_DATE);
        CharSequence[] channelSeqs = getIntent().getExtras().getCharSequenceArray(MERCHANT_CHANNELS);
        // Copies each CharSequence into a String so the channel checks can use String.contains and
        // split.
        channels = new String[channelSeqs.length];
        for (int i = 0; i < channelSeqs.length; i++) {
            channels[i] = String.valueOf(channelSeqs[i]);
        }
        orderDesc = getIntent().getExtras().getString(MERCHANT_DESCRIPTION);
        customerFirstName = getIntent().getExtras().getString(CUSTOMER_FIRSTNAME);
        customerlastName = getIntent().getExtras().getString(CUSTOMER_LASTNAME);
        customerEmail = getIntent().getExtras().getString(CUSTOMER_EMAIL);
        customerPostcodeZip = getIntent().getExtras().getString(CUSTOMER_ZIPCODE);
        customerCity = getIntent().getExtras().getString(CUSTOMER_CITY);
        customerAddress = getIntent().getExtras().getString(CUSTOMER_ADDRESS);
        customerSourceIP = getIntent().getExtras().getString(CUSTOMER_IP);
        // Cleared before preparePaymentList runs; it stays empty only if no channel matches any of
        // that method's markers.
        newCurrency = "";

        //take first letter of company name
        imageText = companyName.substring(0,1);

        //set text in circle background
        TextDrawable textDrawable = TextDrawable.builder()
                .buildRound(imageText, Color.RED);

        profileImage.setImageDrawable(textDrawable);

        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        // Initial value; validate() refreshes it from the picker's current selection before the
        // number is stored.
        code = ccp.getSelectedCountryCode();

        //set all data in text fields
        cName.setText(companyName);
        cEmail.setText(companyWebSite);
        currency.setText(merchantCurrency);
        oId.setText(String.format("Order ID  # %s", orderRef));
        // Formats in English style with two decimals, so 1234.5f shows as 1234.50 with a dot
        // whatever the device locale.
        sAmount.setText(String.format(Locale.ENGLISH, "%.2f", orderSubAmount));
        closeBtn = findViewById(R.id.close_btn);
        bottomSheetTop = findViewById(R.id.bottom_sheet_top);

        recyclerView = findViewById(R.id.recycler_view);
        paymentOptionsList = new ArrayList<>();
        preparePaymentList();

        // The adapter receives the summary values and two callbacks: createBill for options that
        // need a bill first, and mobileMoney to open the mobile money screen directly.
        adapter = new PaymentsAdapter(this, paymentOptionsList,
                companyName, companyWebSite, channels, String.valueOf(orderSubAmount),
                orderRef, outletCode, merchantCode, merchantCurrency, expiryDate, getIntent().getExtras().getString(MERCHANT_DESCRIPTION),
                new PaymentsAdapter.TransactionActions() {
                    // Shows the progress overlay before the bill request; createOrder hides it
                    // again on each outcome it handles, including a failed phone check.
                    @Override
                    public void createBill(String oRef,int divSwitch) {
                        progressBar.setVisibility(View.VISIBLE);
                        createOrder(oRef,divSwitch);
                    }

                    // Reads the number validate saved (country code, dash, digits), or an empty
                    // string if none has been saved yet. It then starts the mobile money screen
                    // under MOBILE_MONEY, so that screen's result also closes this activity.
                    @Override
                    public void mobileMoney() {
                        SharedPreferences phoneBook =getApplication().getSharedPreferences("PhoneBook", Context.MODE_PRIVATE);
                        String mobilephone = phoneBook.getString("mobileNoVal", "");
                        startActivityForResult(MobileMoneyActivity.newInstanceMobile(PgwMainActivity.this, paybill,
                                companyName, companyWebSite, orderSubAmount, orderRef, outletCode, merchantCode,
                                merchantCurrency, channels, expiryDate, orderDesc, mobilephone), MOBILE_MONEY);
                    }
                });

        // The list is horizontal with reverseLayout set to true, so the first option sits at the
        // end where the layout ends, which is the right edge in left-to-right layouts.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        bottomSheetTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetTop.setVisibility(View.GONE);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Reports RESULT_CANCELED before finishing, so the caller can tell a user cancel from a
        // checkout result.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Runs on each start; setOnFocusChangeListener replaces any earlier listener, so only one is
     * ever attached.
     */
    @Override
    public void onStart() {
        super.onStart();

        mobileNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // mutate gives this view its own copy of the drawable, so the tint does not
                    // spread to other views that share the same background resource.
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ln_verify_btn_disabled), PorterDuff.Mode.SRC_ATOP);
                } else {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.equity_grey), PorterDuff.Mode.SRC_ATOP);
                }

            }
        });


    }

    /**
     * Each time the screen comes back, the number field loses focus and the keyboard starts
     * hidden, so the keyboard does not cover the summary after a checkout screen closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        mobileNo.clearFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * A negative flag id leaves the button's current drawable as it is. The country code is stored
     * without its plus sign, which is added only for display.
     */
    public void setCountyCode(String countryCode, @DrawableRes int countryFlag) {

        if (countryFlag > -1) {
            countryCodeOne.setCompoundDrawablesWithIntrinsicBounds(countryFlag, 0, 0, 0);
        }
        countryCodeOne.setText(String.format("+%s", countryCode));
        bottomSheetTop.setVisibility(View.GONE);
        this.countryCode = countryCode;
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void selectCountryCode() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetTop.setVisibility(View.VISIBLE);
    }


    //List of payment methods
    private void preparePaymentList() {
        // Drawable ids by option: index 0 is mobile money, 1 is card and 2 is the banking option.
        int[] payments = new int[]{R.drawable.mobile_money, R.drawable.card, R.drawable.eazzypay};
        boolean mobileMoneyAdded = false;

        //Extract available channels passed from merchant app and loop through them
        //and display to user
        for (String channel : channels) {
            // A channel holding any of these markers counts as mobile money. A channel with the
            // banking marker also contains the shorter marker tested last here, so it can add the
            // mobile money option as well as the banking one.
            if (channel.contains("MPESA")
                    || channel.contains("AIRTEL254")
                    || channel.contains("Tigo")
                    || channel.contains("AMONEYKENYA")
                    || channel.contains("Vodacom")
                    || channel.contains("EAZ")) {

                PaymentOption paymentOption = new PaymentOption("Mobile Money", payments[0], SEND_TO_MOBILE_MONEY);

                /*
                Mobile money is listed only once, however many mobile money
                channels the merchant has
                 */
                if (!mobileMoneyAdded) {
                    paymentOptionsList.add(paymentOption);
                    // Both values are read from channels[0], which must split into at least three
                    // colon-separated parts. For example, "CARD:555:USD" gives paybill "555" and
                    // currency "USD".
                    String split[] = channels[0].split(":");
                    paybill = split[1];
                    newCurrency = split[2];
                    mobileMoneyAdded = true;
                }
            }
            // Each channel that contains the card marker adds its own entry, so two card channels
            // list the card option twice.
            if (channel.contains("CARD")) {
                PaymentOption paymentOption = new PaymentOption("Cards", payments[1], SEND_TO_CARD);
                paymentOptionsList.add(paymentOption);
                String split[] = channels[0].split(":");
                paybill = split[1];
                newCurrency = split[2];
            }
            if (channel.contains("EAZB")) {
                PaymentOption paymentOption = new PaymentOption("Eazzy Banking", payments[2], SEND_TO_EAZZY_APP);
                paymentOptionsList.add(paymentOption);
                String split[] = channels[0].split(":");
                paybill = split[1];
                newCurrency = split[2];
            }
        }
    }

    /**
     * Checks the number field and, only when it passes, saves the picker's country code and the
     * number joined by a dash under mobileNoVal. For example, code 254 and number 12345678 are
     * stored as "254-12345678". An empty entry, or one shorter than eight characters, gets error
     * text and makes the method return false.
     */
    public boolean validate() {
        boolean valid = true;

        if (mobileNo.getText().toString().isEmpty()) {
            mobileNo.setError("Phone number is required");
            valid = false;
        } else if(mobileNo.length() < 8) {
            mobileNo.setError("Phone number is invalid");
            valid = false;
        } else {
            mobileNumber = mobileNo.getText().toString();
            code = ccp.getSelectedCountryCode();
            SharedPreferences phoneBook = getSharedPreferences("PhoneBook", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = phoneBook.edit();
            editor.putString("mobileNoVal", code + "-" + mobileNumber);
            // commit writes the value before returning, so the checkout screens started afterwards
            // read this number.
            editor.commit();
        }

        return valid;
    }

    /**
     * Creates the bill for this order and opens the checkout screen for the chosen payment option
     */
    private void createOrder(final String oRef, final int divSwitch) {

        // The order values come from the launching intent's extras, paybill and newCurrency come
        // from preparePaymentList, and outletCode is the field set in onCreate.
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();

        // Writes the expiry as GMT wall-clock time with no zone suffix or milliseconds, so the
        // text is the same whatever the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formattedExpiry = sdf.format(new Date(bundle.getLong(MERCHANT_ORDER_EXPIRY_DATE)));

        final Order order = new Order(paybill, bundle.getString(MERCHANT_ORDER_ID, ""),
                bundle.getFloat(MERCHANT_AMOUNT, 00f), newCurrency, formattedExpiry, bundle.getString(MERCHANT_DESCRIPTION),
                oRef, outletCode);

        final CreateOrder createOrder = new CreateOrder(new BillCustomer(bundle.getString(MERCHANT_NAME, ""),
                bundle.getString(MERCHANT_OUTLET_ID)), order);

        // Mobile money needs a valid phone number before any request is sent; if validate fails,
        // the overlay is hidden and no bill is created.
        if (divSwitch == SEND_TO_MOBILE_MONEY) {

            if(validate()) {
                // createBill returns the response directly, so it runs on the network executor,
                // and every view change after it is posted back with runOnUiThread.
                AppExecutors.getInstance().networkIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            orderResponse = PgwNetworkSource.getInstance().createBill(createOrder);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    // A remark of "Bill already cleared", in any letter case,
                                    // stops checkout: the error screen opens and a dialog with
                                    // that text is shown instead of the mobile money screen.
                                    if (orderResponse.getRemarks().equalsIgnoreCase("Bill already cleared")) {
                                        startNextActivity();
                                        showErrorFromThread("Bill already cleared");

                                    }
                                    else {

                                        SharedPreferences phoneBook = getApplication().getSharedPreferences("PhoneBook", Context.MODE_PRIVATE);
                                        String mobilephone = phoneBook.getString("mobileNoVal", "");
                                        // The mobile money screen receives the order details, the
                                        // bill response fields and the saved number; its
                                        // SEND_TO_MOBILE_MONEY result makes onActivityResult
                                        // finish this activity.
                                        startActivityForResult(MobileMoneyActivity.newInstance(PgwMainActivity.this,
                                                orderRef, channels, expiryDate, orderDesc, outletCode,
                                                merchantCode, merchantCurrency, paybill, companyName,
                                                companyWebSite, orderSubAmount,
                                                orderRef, orderResponse.getAmount(), orderResponse.getServiceId(),
                                                orderResponse.getChannel(), orderResponse.getReference(),
                                                orderResponse.getSystemCode(), orderResponse.getRemarks(),
                                                mobilephone, orderResponse.isStatus()), SEND_TO_MOBILE_MONEY);

                                    }

                                }
                            });


                        } catch (final PgwSdkException e) {

                            // On failure, control returns to the UI thread to hide the overlay and
                            // show the exception message in the dialog.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    showErrorFromThread(e.getMessage());

                                }
                            });
                        }
                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            // Every option other than mobile money creates the bill without a phone check.
            AppExecutors.getInstance().networkIO().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        orderResponse = PgwNetworkSource.getInstance().createBill(createOrder);


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                if (orderResponse.getRemarks().equalsIgnoreCase("Bill already cleared")) {
                                    showErrorFromThread("Bill already cleared");
                                }
                                else {
                                    // Only the card option opens a screen here. For any other
                                    // divSwitch the bill is created and the overlay hidden, and
                                    // the user stays on this screen.
                                    if (divSwitch == SEND_TO_CARD) {
                                        SharedPreferences phoneBook = getApplication().getSharedPreferences("PhoneBook", Context.MODE_PRIVATE);
                                        String mobilephone = phoneBook.getString("mobileNoVal", "");
                                        Log.e("retro", String.valueOf(orderResponse.getAmount()));

                                        // The card screen also receives the picker's country code
                                        // and the customer details, which are null when the
                                        // activity was started through newInstanceBack.
                                        startActivityForResult(CardActivity.newInstance(PgwMainActivity.this, expiryDate, orderDesc, outletCode, paybill, companyName, companyWebSite,
                                                orderSubAmount, orderRef, channels, merchantCode, orderResponse.getAmount(),
                                                merchantCurrency, orderResponse.getServiceId(), orderResponse.getChannel(),
                                                orderResponse.getReference(), orderResponse.getSystemCode(), orderResponse.getRemarks(),
                                                orderResponse.isStatus(), mobilephone, code, customerFirstName, customerlastName, customerEmail,
                                                customerPostcodeZip, customerCity, customerAddress, customerSourceIP), SEND_TO_CARD);

                                    }


                                    }


                            }
                        });


                    } catch (PgwSdkException e) {
                        // showErrorFromThread posts its own work to the UI thread, so it can be
                        // called straight from the network thread here.
                        showErrorFromThread(e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }

    }



    /**
     * Opens the error screen with the message field and the merchant's name and web site.
     */
    private void startNextActivity() {
        startActivity(ErrorActivity.newInstance(PgwMainActivity.this, message, companyName, companyWebSite));
    }
    /**
     * Passes the child screen's result code and data on as this activity's own result. For the
     * card request code and both mobile money request codes it then finishes; any other request
     * code leaves the activity open and goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);

        if (requestCode == SEND_TO_CARD || requestCode == SEND_TO_MOBILE_MONEY || requestCode == MOBILE_MONEY)
            finish();

        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Can be called from any thread because all of its work runs on the UI thread. It hides the
     * overlay and shows a dialog with a dismiss button; the text "Bad Request", in any letter
     * case, is replaced by a general message, and any other text is shown as it is.
     */
    private void showErrorFromThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);

                final Dialog dialog = new Dialog(PgwMainActivity.this);
                dialog.setContentView(R.layout.custom_dialog_layout);
                dialog.setTitle("OOPs");

                TextView message_text = (TextView) dialog.findViewById(R.id.textView);

                if (message.equalsIgnoreCase("Bad Request")){
                    message_text.setText("We encountered an error ");

                }
                else{
                    message_text.setText(message);

                }



                Button dismiss = (Button) dialog.findViewById(R.id.dismiss);

                dismiss.setOnClickListener(new View.OnClickListener() {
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
