package com.talneto.pgw_sdk_android.cardcheckout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.amulyakhare.textdrawable.TextDrawable;
import com.eralp.circleprogressview.CircleProgressView;
import com.talneto.pgw_sdk_android.R;
import com.talneto.pgw_sdk_android.api.cardQuery.Card;
import com.talneto.pgw_sdk_android.api.cardQuery.Customer;
import com.talneto.pgw_sdk_android.api.cardQuery.Expiry;
import com.talneto.pgw_sdk_android.api.cardQuery.Order;
import com.talneto.pgw_sdk_android.api.cardQuery.QueryCardRequest;
import com.talneto.pgw_sdk_android.api.cardQuery.QueryCardResponse;
import com.talneto.pgw_sdk_android.api.network.AppExecutors;
import com.talneto.pgw_sdk_android.api.network.PgwNetworkSource;
import com.talneto.pgw_sdk_android.forpublic.PaymentQueryResp;
import com.talneto.pgw_sdk_android.forpublic.PgwSdkException;
import com.talneto.pgw_sdk_android.forpublic.merchantdet.MerchantDetails;
import com.talneto.pgw_sdk_android.mobilemoneycheckout.MobileWalletConfirmationFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CardActivity extends AppCompatActivity {


    static final int DATE_DIALOG_ID = 0;
    private static final String TAG = "SUBTOTAL_AMOUNT";
    /**
     * Keys under which newInstance stores each argument as an intent extra. onCreate looks values
     * up by the same keys, so a renamed key must change in both places.
     */
    private static final String SUBTOTAL_AMOUNT = "SUBTOTAL_AMOUNT";
    private static final String COMPANY_NAME = "COMPANY_NAME";
    private static final String COMPANY_EMAIL = "COMPANY_EMAIL";
    private static final String FEES_CHARGES = "FEES_CHARGES";
    private static final String ORDER_ID = "ORDER_ID";
    private static final String CURRENCY = "CURRENCY";
    private static final String CHANNEL = "CHANNEL";
    private static final String SERVICE_ID = "SERVICE_ID";
    private static final String REFERENCE = "REFERENCE";
    private static final String SYSTEM_CODE = "SYSTEM_CODE";
    private static final String REMARKS = "REMARKS";
    private static final String STATUS = "STATUS";
    private static final String MOBILE_NO = "MOBILE_NO";
    private static final String OUTLET_CODE = "OUTLET_CODE";
    private static final String MERCHANT_CODE = "MERCHANT_CODE";
    private static final String MERCHANT_CURRENCY = "MERCHANT_CURRENCY";
    private static final String MERCHANT_DESCRIPTION = "MERCHANT_DESCRIPTION";
    private static final String EXPIRY_DATE = "EXPIRY_DATE";
    private static final String MERCHANT_CHANNELS = "MERCHANT_CHANNELS";
    private static final String PAYBILL = "PAYBILL";

    private static final String ORDER_REF = "ORDER_REF";

    /**
     * The customer keys are public, unlike the others, so code outside this class can name the
     * same extras.
     */
    public static final String CUSTOMER_IP = "CUSTOMER_IP";

    public static final String CUSTOMER_COUNTRYCODE = "CUSTOMER_COUNTRYCODE";

    public static final String CUSTOMER_ADDRESS = "CUSTOMER_ADDRESS";

    public static final String CUSTOMER_CITY = "CUSTOMER_CITY";

    public static final String CUSTOMER_EMAIL = "CUSTOMER_EMAIL";

    public static final String CUSTOMER_LASTNAME = "CUSTOMER_LASTNAME";

    public static final String CUSTOMER_FIRSTNAME = "CUSTOMER_FIRSTNAME";

    public static final String CUSTOMER_ZIPCODE = "CUSTOMER_ZIPCODE";

    private Date orderExpiryDate;
    private String orderDesc;
    private String orderRef;
    private Float orderSubAmount;
    /**
     * merchantCode and outletCode come from the extras and identify the merchant in the
     * QueryCardRequest built on confirm.
     */
    private String merchantCode;
    private String merchantCurrency;
    private String outletCode;
    public TextView backBtn;
    public ImageButton closeBtn;
    public TextView coName;
    public TextView coMail;
    public TextView orId;
    public TextView subAmount;
    public TextView tranFee;
    public TextView tAmount;
    public TextView currency;
    public TextView currencyOne;
    public TextView currencyTwo;
    public Date dateVal;
    public TextView error;
    public EditText firstName;
    public EditText lastName;
    public EditText cardNo;
    public EditText expiryDate;
    public EditText cvv;
    /**
     * Overlay shown once confirm passes validation. It is hidden again before the confirmation, an
     * error dialog or the 3-D Secure dialog appears.
     */
    public FrameLayout progressBar;
    public CircleProgressView mCircleProgressView;
    public LinearLayout progress;
    public LinearLayout linearLayouterror;
    public ImageView profileImage;
    @SuppressLint("SimpleDateFormat")
    public Date expiryDatePicked;
    public String imageText;
    public String paybill;
    public Button confirmPayment;


    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat CREDIT_CARD_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    String mobileNumber;
    String systemCode;
    String remarks;
    /**
     * Captured when the activity object is constructed. The confirm handler formats this value as
     * the request date, so it is not refreshed on each tap.
     */
    Date date = new Date();
    String orderId;
    String channel;
    String reference;
    /**
     * Subtotal and fee from the extras. Their sum is shown as the total and passed to the
     * confirmation fragment.
     */
    float subtotalAmount;
    float fee;
    String companyName;
    String companyEmail;
    public long serviceId;
    boolean status;
    String fName, lName;
    String expDate, cardNumber, CVV;
    /**
     * Holds the 3-D Secure WebView dialog so MyWebViewClient can dismiss it once the redirect
     * arrives. Each mpgsWebview call replaces it.
     */
    Dialog dialog;

    private String[] channels;
    private String current = "";
    private String ddmmyyyy = "DDMMYYYY";
    private Calendar cal = Calendar.getInstance();
    private int mYear;
    private int mMonth;
    private int mDay;
    private String companyWebSite;

    private String currencyTwoV;
    private String currencyThreeV;
    private String currencyOneV;
    private String customerFirstName;
    private String customerlastName;
    private String customerEmail;
    private String customerPostcodeZip;
    private String customerCity;
    private String customerAddress;
    private String customerSourceIP;
    private String countryCode;
    private Long expiryDates;
    private String companyNames;
    private MerchantDetails MerchantDetailss;

    public CardActivity() throws ParseException {
    }

    /**
     * Builds the intent that starts this activity, storing every argument as an extra under the
     * key constants above.
     */
    public static Intent newInstance(Context context,
                                     Long expiryDate,
                                     String description,
                                     String outletCode,
                                     String paybill,
                                     String companyName,
                                     String companyEmail,
                                     float subtotal,
                                     String orderId,
                                     String[] channels,
                                     String merchantCode,
                                     float totalAmount,
                                     String currency,
                                     long serviceId,
                                     String channel,
                                     String reference,
                                     String systemCode,
                                     String remarks,
                                     boolean status,
                                     String mobileNumber,
                                     String countryCode,
                                     String firstName,
                                     String lastName,
                                     String email,
                                     String zip,
                                     String city,
                                     String address,
                                     String customerSourceIP) {

        Bundle args = new Bundle();
        args.putString(COMPANY_NAME, companyName);
        args.putString(COMPANY_EMAIL, companyEmail);
        args.putFloat(SUBTOTAL_AMOUNT, subtotal);
        // The fee is not passed in but derived as totalAmount minus subtotal. For example, 105.50
        // minus 100.00 stores 5.50, and onCreate later adds it back to show 105.50 as the total.
        args.putFloat(FEES_CHARGES, totalAmount - subtotal);
        args.putString(ORDER_ID, orderId);
        args.putString(CURRENCY, currency);
        args.putString(CHANNEL, channel);
        args.putLong(SERVICE_ID, serviceId);
        args.putString(REFERENCE, reference);
        args.putString(SYSTEM_CODE, systemCode);
        args.putString(REMARKS, remarks);
        args.putBoolean(STATUS, status);
        args.putString(MOBILE_NO, mobileNumber);
        args.putString(PAYBILL, paybill);
        args.putString(OUTLET_CODE, outletCode);
        args.putString(MERCHANT_CODE, merchantCode);
        args.putString(MERCHANT_CURRENCY, currency);
        args.putString(MERCHANT_DESCRIPTION, description);
        args.putLong(EXPIRY_DATE, expiryDate);
        args.putCharSequenceArray(MERCHANT_CHANNELS, channels);
        args.putString(CUSTOMER_FIRSTNAME, firstName);
        args.putString(CUSTOMER_LASTNAME, lastName);
        args.putString(CUSTOMER_ZIPCODE, zip);
        args.putString(CUSTOMER_CITY, city);
        args.putString(CUSTOMER_EMAIL, email);
        args.putString(CUSTOMER_ADDRESS, address);
        args.putString(CUSTOMER_IP, customerSourceIP);
        args.putString(CUSTOMER_COUNTRYCODE, countryCode);

        Intent intent = new Intent(context, CardActivity.class);
        intent.putExtras(args);

        return intent;
    }


    /**
     * Binds the views, installs the input watchers, copies the intent extras into fields, wires
     * the buttons and finally fills the order summary. The summary has to be written here because
     * the confirm handler later parses the total back out of tAmount.
     */
    @SuppressLint({"WrongViewCast", "SimpleDateFormat", "UseCompatLoadingForDrawables"})
    @SuppressWarnings({"deprecation", "UseCompatLoadingForDrawables"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_card_details_activity);
        // Acts only when some view already has focus.
        hideSoftKeyboard();

        closeBtn = (ImageButton) findViewById(R.id.close_btn);
        backBtn = (TextView) findViewById(R.id.back_btn);
        coName = (TextView) findViewById(R.id.company_name);
        currency = (TextView) findViewById(R.id.currency);
        currencyOne = (TextView) findViewById(R.id.currency_one);
        currencyTwo = (TextView) findViewById(R.id.currency_two);
        coMail = (TextView) findViewById(R.id.company_email);
        orId = (TextView) findViewById(R.id.order_id);
        subAmount = (TextView) findViewById(R.id.subtotal_amount);
        tranFee = (TextView) findViewById(R.id.transaction_fee);
        tAmount = (TextView) findViewById(R.id.total_amount);
        progressBar = (FrameLayout) findViewById(R.id.progressBar);
        profileImage = (ImageView) findViewById(R.id.profile_image);
        error = (TextView) findViewById(R.id.error);
        linearLayouterror = (LinearLayout) findViewById(R.id.error_layout);

        cardNo = findViewById(R.id.card_number);
        // Two watchers share this field and run in the order they are added.
        // FourDigitCardFormatWatcher inserts a dash as each group of four fills, then the
        // anonymous watcher rebuilds the whole text whenever it still breaks the pattern, for
        // example after a paste.
        cardNo.addTextChangedListener(new FourDigitCardFormatWatcher());

        cardNo.addTextChangedListener(new TextWatcher() {
            private static final char DIVIDER = '-';
            private static final int TOTAL_SYMBOLS = 19; // size of pattern 0000-0000-0000-0000
            private static final int TOTAL_DIGITS = 16; // max numbers of digits in pattern: 0000 x 4
            private static final int DIVIDER_MODULO = 5; // means divider position is every 5th symbol beginning with 1
            private static final int DIVIDER_POSITION = DIVIDER_MODULO - 1; // means divider position is every 4th symbol beginning with 0

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // noop
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // noop
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing s inside afterTextChanged triggers the watchers again. The rebuilt text
                // always has dashes only at indexes 4, 9 and 14, so it passes isInputCorrect on
                // that second pass and the replacement happens once.
                if (!isInputCorrect(s, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
                    s.replace(0, s.length(), buildCorrectString(getDigitArray(s, TOTAL_DIGITS), DIVIDER_POSITION, DIVIDER));
                }
            }

            // Accepts text only if it is at most 19 characters, has a dash at indexes 4, 9 and 14
            // and digits everywhere else. An empty field counts as correct, and so does a partial
            // value such as "1234-56".
            private boolean isInputCorrect(Editable s, int totalSymbols, int dividerModulo, char divider) {
                boolean isCorrect = s.length() <= totalSymbols; // check size of entered string
                for (int i = 0; i < s.length(); i++) { // check that every element is right
                    if (i > 0 && (i + 1) % dividerModulo == 0) {
                        isCorrect &= divider == s.charAt(i);
                    } else {
                        isCorrect &= Character.isDigit(s.charAt(i));
                    }
                }
                return isCorrect;
            }

            // Appends the collected digits, skipping unfilled zero slots, and adds a dash after
            // the 4th, 8th and 12th digit. The i < 15 check keeps a dash from following the 16th.
            // For 12345678 the result is "1234-5678-", which still passes isInputCorrect.
            private String buildCorrectString(char[] digits, int dividerPosition, char divider) {
                final StringBuilder formatted = new StringBuilder();

                for (int i = 0; i < digits.length; i++) {
                    if (digits[i] != 0) {
                        formatted.append(digits[i]);
                        if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                            formatted.append(divider);
                        }
                    }
                }

                return formatted.toString();
            }

            // Copies at most size digits from s in order and drops dashes and any other
            // characters, so a 20-digit paste keeps only its first 16. Unused slots stay as the
            // zero char, which buildCorrectString skips.
            private char[] getDigitArray(final Editable s, final int size) {
                char[] digits = new char[size];
                int index = 0;
                for (int i = 0; i < s.length() && index < size; i++) {
                    char current = s.charAt(i);
                    if (Character.isDigit(current)) {
                        digits[index++] = current;
                    }
                }
                return digits;
            }
        });


        expiryDate = (EditText) findViewById(R.id.expiry_date);
        // mDateEntryWatcher is a field initialised at construction, so it already exists when
        // onCreate attaches it here.
        expiryDate.addTextChangedListener(mDateEntryWatcher);
        cvv = (EditText) findViewById(R.id.cvv);
        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);


        // Order and customer values are read once here. Missing extras fall back to 0 for the
        // amounts and service id, and to true for status.
        mobileNumber = getIntent().getStringExtra(MOBILE_NO);

        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.DATE, 2);

        Date addedDate = instance.getTime();
        companyName = getIntent().getStringExtra(COMPANY_NAME);
        companyEmail = getIntent().getStringExtra(COMPANY_EMAIL);
        subtotalAmount = getIntent().getFloatExtra(SUBTOTAL_AMOUNT, 0);
        fee = getIntent().getFloatExtra(FEES_CHARGES, 0);
        orderId = getIntent().getStringExtra(ORDER_ID);
        channel = getIntent().getStringExtra(CHANNEL);
        outletCode = getIntent().getStringExtra(OUTLET_CODE);
        merchantCode = getIntent().getStringExtra(MERCHANT_CODE);
        systemCode = getIntent().getStringExtra(SYSTEM_CODE);
        serviceId = getIntent().getLongExtra(SERVICE_ID, 0);
        reference = getIntent().getStringExtra(REFERENCE);
        remarks = getIntent().getStringExtra(REMARKS);
        status = getIntent().getBooleanExtra(STATUS, true);
        imageText = companyName.substring(0, 1);

        customerFirstName = getIntent().getStringExtra(CUSTOMER_FIRSTNAME);
        customerlastName = getIntent().getStringExtra(CUSTOMER_LASTNAME);
        customerEmail = getIntent().getStringExtra(CUSTOMER_EMAIL);
        customerPostcodeZip = getIntent().getStringExtra(CUSTOMER_ZIPCODE);
        customerCity = getIntent().getStringExtra(CUSTOMER_CITY);
        customerAddress = getIntent().getStringExtra(CUSTOMER_ADDRESS);
        customerSourceIP = getIntent().getStringExtra(CUSTOMER_IP);
        countryCode = getIntent().getStringExtra(CUSTOMER_COUNTRYCODE);

        // The first character of the company name is drawn as a round red TextDrawable in the
        // profile image.
        imageText = companyName.substring(0,1);
        TextDrawable drawable1 = TextDrawable.builder()
                .buildRound(imageText, Color.RED);

        profileImage.setImageDrawable(drawable1);

        // currencyOneV is the value shown in the three currency labels and sent in the order.
        currencyOneV = getIntent().getStringExtra(CURRENCY);
        currencyTwoV = getIntent().getStringExtra(CURRENCY);
        currencyThreeV = getIntent().getStringExtra(CURRENCY);

        paybill = getIntent().getStringExtra(PAYBILL);
        Log.e("Card onCreate: ", paybill);


        // Closing returns result code 0, which is Activity.RESULT_CANCELED, to the caller and ends
        // only this activity.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                setResult(0);
                finish();
            }
        });

        // The back text button behaves exactly like the close button.
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                setResult(0);
                finish();
            }
        });


        confirmPayment = (Button) findViewById(R.id.confirm_button);

        // Nothing is sent until validate passes. The handler then builds the request from the
        // typed card fields and the stored extras, and posts the gateway call to the network
        // executor so the UI thread does not block.
        confirmPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {

                    progressBar.setVisibility(View.VISIBLE);
                    cardNumber = cardNo.getText().toString();
                    expDate = expiryDate.getText().toString();
                    CVV = cvv.getText().toString();
                    // Gateway values drop the formatting: "1234-5678-9012-3456" becomes
                    // "1234567890123456", and "05/27" becomes "0527", which is split into month
                    // "05" and year "27". validate has already checked the MM/yy shape, so both
                    // substrings exist.
                    String CardNo = cardNo.getText().toString().replace("-", "");
                    String EXPIRY = expiryDate.getText().toString().replace("/", "");
                    String expMonth = EXPIRY.substring(0, 2);
                    String expYear = EXPIRY.substring(2, 4);

                    // The request date is the activity's creation time formatted in GMT as
                    // yyyy-MM-dd, so near midnight it can differ from the local calendar day.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String reqDate = sdf.format(date);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-ddZ", Locale.ENGLISH);
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    calendar.add(Calendar.YEAR, 1);
                    Date expiryDate = calendar.getTime();
                    String sDate = simpleDateFormat.format(expiryDate).split("00")[0];
                    // The name on the card is the two typed fields joined by one space. The
                    // customer block instead uses the names passed in the extras.
                    String fullName = firstName.getText().toString() + " " + lastName.getText().toString();
                    Expiry expiry = new Expiry(expMonth, expYear);
                    Card card = new Card(CardNo, expiry, fullName, CVV);
                    Customer customer = new Customer(customerFirstName, customerlastName, countryCode,
                            mobileNumber, customerEmail, customerPostcodeZip, customerCity, customerAddress, customerSourceIP);
                    // The amount comes from the displayed total, which onCreate wrote with two
                    // decimals. It is formatted back with Locale.ENGLISH so the decimal separator
                    // is a dot, for example "105.50".
                    float totalAmount = Float.parseFloat(tAmount.getText().toString());
                    String amount = String.format(Locale.ENGLISH, "%.2f", totalAmount);
                    Order order = new Order(amount, currencyOneV, reference, "Card ", reqDate, orderId, String.valueOf(serviceId));
                    QueryCardRequest request = new QueryCardRequest(merchantCode, outletCode, "Card", customer, card, order, "pgwsdk://3dsecure");

                    AppExecutors.getInstance().networkIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This runs on the network thread. View changes below are posted
                                // with runOnUiThread or go through showErrorFromThread, which
                                // posts its own work.
                                QueryCardResponse response = PgwNetworkSource.getInstance().queryCard(request);


                                // A CARD_ENROLLED 3-D Secure summary means the card takes part in
                                // 3-D Secure: the returned HTML is shown in a WebView dialog, and
                                // the outcome arrives later through the redirect. Otherwise the
                                // order status in this response decides the result directly.
                                if ((response.get3DsecureID() != null && (response.get3DsecureID().getSummaryStatus().equalsIgnoreCase("CARD_ENROLLED")))) {
                                    if (response.get3DsecureID().getAuthenticationRedirect().getSimple().getHtmlBodyContent() != null || response.get3DsecureID().getAuthenticationRedirect().getSimple().getHtmlBodyContent() != "")
                                        mpgsWebview(response.get3DsecureID().getAuthenticationRedirect().getSimple().getHtmlBodyContent());
                                } else {

                                    Log.e("retro status", String.valueOf(response.getOrderStatus()));
                                    Log.e("retro order desc", String.valueOf(response.getOrderDesc()));

                                    // "success" in any letter case leads to the confirmation
                                    // fragment, which shows the gateway's transaction reference
                                    // from this response.
                                    if(response.getOrderStatus().equalsIgnoreCase("success")){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        progressBar.setVisibility(View.GONE);

                                                    }
                                                });

                                                try {
                                                    // Replaces the card form area with the confirmation,
                                                    // whose total is subtotal plus fee. A failed commit
                                                    // is shown in the error dialog instead of
                                                    // propagating.
                                                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();


                                                    (fragmentTransaction.replace(R.id.contentView,
                                                            MobileWalletConfirmationFragment.newInstance(companyName, companyEmail, orderId, subtotalAmount, fee,
                                                                    subtotalAmount + fee, response.getTransactionReference()))
                                                            .addToBackStack("CardSummaryFragment")).
                                                            commit();

                                                } catch (Exception e) {
                                                    // a failed fragment transaction is reported in the error dialog
                                                    showErrorFromThread(e.getMessage() != null ? e.getMessage() : "");
                                                }
                                            }
                                        });
                                    }

                                    else if (response.getOrderStatus().equalsIgnoreCase("Failure") || response.getOrderStatus().equalsIgnoreCase("error")) {
                                        // Failure, error and any other status all show the
                                        // gateway's order description in the error dialog and hide
                                        // the overlay.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showErrorFromThread(response.getOrderDesc());
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showErrorFromThread(response.getOrderDesc());
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            } catch (PgwSdkException e) {


                                // For a "Bad Request" failure, the payment is queried by reference
                                // on a second network task, and that result decides between
                                // confirmation and error. Any other failure message is shown
                                // directly.
                                if (e.getMessage().equalsIgnoreCase("Bad Request")) {
                                    AppExecutors.getInstance().networkIO().execute(new Runnable() {
                                        @Override
                                        public void run() {


                                            try {
                                                PaymentQueryResp response = PgwNetworkSource.getInstance().queryPayment(reference);

                                                // The query result is handled on the UI thread
                                                // because it may open the confirmation fragment.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The query reports success as the string "true".
                                                        // The confirmation then uses the query's transaction
                                                        // id rather than a card response reference.
                                                        if (response.getStatus().equalsIgnoreCase("true")) {

                                                            try {
                                                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                                                                (fragmentTransaction.replace(R.id.contentView, MobileWalletConfirmationFragment.newInstance(companyName, companyEmail, orderId,
                                                                        subtotalAmount, fee, subtotalAmount + fee, response.getTransactionId()))
                                                                        .addToBackStack("CardSummaryFragment")).
                                                                        commit();

                                                            } catch (Exception e) {
                                                                // a failed fragment transaction is reported in the error dialog
                                                                showErrorFromThread(e.getMessage() != null ? e.getMessage() : "");
                                                            }
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressBar.setVisibility(View.GONE);

                                                                }
                                                            });

                                                            // A missing narration becomes an empty string, which
                                                            // showErrorFromThread replaces with its generic
                                                            // message.
                                                            showErrorFromThread(response.getNarration() != null ? response.getNarration() : "");
                                                        }
                                                    }
                                                });
                                            } catch (PgwSdkException e) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                });
                                                showErrorFromThread(e.getMessage());
                                            }
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    showErrorFromThread(e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });

        // Summary values are filled last. Each amount uses two decimals with Locale.ENGLISH, so a
        // subtotal of 100 and a fee of 5.5 show 100.00, 5.50 and a total of 105.50.
        coName.setText(companyName);
        coMail.setText(companyEmail);
        orId.setText("Order ID  # " + orderId);
        currency.setText(currencyOneV);
        currencyOne.setText(currencyOneV);
        currencyTwo.setText(currencyOneV);

        subAmount.setText(String.format(Locale.ENGLISH, "%.2f", subtotalAmount));
        tranFee.setText(String.format(Locale.ENGLISH, "%.2f", fee));
        tAmount.setText(String.format(Locale.ENGLISH, "%.2f", fee + subtotalAmount));


    }

    /**
     * Each input field shows one tint while focused and another when it loses focus. mutate()
     * gives the view its own copy of the background drawable, so the filter does not spread to
     * other views sharing that drawable. Setting the listener again on every start replaces the
     * previous one instead of adding a second.
     */
    @Override
    public void onStart() {
        super.onStart();

        cardNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ln_verify_btn_disabled), PorterDuff.Mode.SRC_ATOP);
                } else {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.equity_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        cvv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ln_verify_btn_disabled), PorterDuff.Mode.SRC_ATOP);
                } else {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.equity_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        firstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ln_verify_btn_disabled), PorterDuff.Mode.SRC_ATOP);
                } else {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.equity_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        lastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ln_verify_btn_disabled), PorterDuff.Mode.SRC_ATOP);
                } else {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.equity_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        expiryDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ln_verify_btn_disabled), PorterDuff.Mode.SRC_ATOP);
                } else {
                    v.getBackground().mutate().setColorFilter(getResources().getColor(R.color.equity_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

    }


    /**
     * Shapes the expiry field into an MM/ prefix as the user types. It edits the field from
     * onTextChanged, and each setText call runs this watcher again on the new text before the
     * outer call continues.
     */
    private TextWatcher mDateEntryWatcher = new TextWatcher() {


        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String working = s.toString();

            // Two characters that were typed, not deleted (before is 0), and form a month from 01
            // to 12 get a slash, with the cursor moved to the end. "11" becomes "11/", while "13"
            // is left as it is.
            if (working.length() == 2 && before == 0) {
                // append the separator once a valid month has been typed
                if (Integer.parseInt(working) >= 1 && Integer.parseInt(working) <= 12) {
                    working = working + "/";
                    expiryDate.setText(working);
                    expiryDate.setSelection(working.length());
                }
            } else if (working.length() == 7 && before == 0) {
                String enteredYear = working.substring(3);
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                int year = Integer.parseInt(enteredYear);
            } else if (working.length() == 1) {

                // A single digit from 2 to 9 can only be a one-digit month, so it is padded: "5"
                // becomes "05/". "1" is left for a second digit, and "0" clears the field. This
                // branch also runs on deletion, so backspacing "05/" down to "0" empties the
                // field.
                if(Integer.parseInt(working) > 1 && Integer.parseInt(working) < 13 ) {
                    working = "0" + working + "/";
                    expiryDate.setText(working);
                    expiryDate.setSelection(working.length());
                }else if(Integer.parseInt(working) == 0){
                    working = "";
                    expiryDate.setText(working);
                    expiryDate.setSelection(0);
                }
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Checks card number, CVV, first name and last name in that order and marks only the first
     * invalid one. The expiry is checked separately afterwards. Returns true only when those four
     * checks pass and the expiry is a well-formed MM/yy that is not in the past.
     */
    public boolean validate() {
        boolean valid = true;

        cardNumber = cardNo.getText().toString();
        expDate = expiryDate.getText().toString();
        CVV = cvv.getText().toString();
        fName = firstName.getText().toString();
        fName = firstName.getText().toString();
        lName = lastName.getText().toString();

        // Lengths are measured on the text as displayed, so the card number count includes the
        // dashes the watchers insert. The CVV needs at least three characters.
        if (cardNumber.length() < 16) {
            cardNo.setError("Invalid Card Number");
            valid = false;
        } else if (CVV.length() < 3) {
            cvv.setError("Invalid CVV");
            valid = false;
        } else if (fName.isEmpty()) {
            firstName.setError("First name cannot be empty");
            valid = false;
        } else if (lName.isEmpty()) {
            lastName.setError("Last name cannot be empty");
            valid = false;
        }

        // the result stays false unless the expiry date is well-formed and not in the past
        boolean result = false;

        if (!TextUtils.isEmpty(expDate)) {

            // Non-lenient parsing rejects impossible values, and the regex below already limits
            // the month to 01-12 and the year to two digits. With yy, SimpleDateFormat places the
            // year within 80 years before and 20 years after the current date.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/yy");
            simpleDateFormat.setLenient(false);
            if (!expDate.matches("(?:0[1-9]|1[0-2])/[0-9]{2}")) {
                expiryDate.setError("Wrong Date Format");

            } else {
                Date expiry = null;
                try {
                    expiry = simpleDateFormat.parse(expDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    valid = false;
                }
                // A card stays valid through its expiry month. "05/27" parses to day 1 of month
                // 05, one month is added, and the card passes while day 1 of month 06 is still in
                // the future.
                Calendar endOfMonth = Calendar.getInstance();
                endOfMonth.setTime(expiry);
                endOfMonth.add(Calendar.MONTH, 1);
                if (!endOfMonth.getTime().after(new Date())) {
                    expiryDate.setError("Please enter a valid date");
                } else {
                    result = valid;
                }
            }
        } else {
            expiryDate.setError("Invalid Date");
        }

        return result;

    }

    /**
     * Hides the keyboard for the given view's window. Any exception is caught and printed, so a
     * failure never reaches the caller.
     */
    protected void hideKeyBoard(View v) {
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps dashes between groups of four as the user types or deletes, looking only at the last
     * character. When the length is a multiple of 5 and the text ends in a dash, that dash is
     * removed, so backspacing "1234-5" to "1234-" leaves "1234".
     */
    private static class FourDigitCardFormatWatcher implements TextWatcher {
        private static final char space = '-';

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remove spacing char
            if (s.length() > 0 && (s.length() % 5) == 0) {
                final char c = s.charAt(s.length() - 1);
                if (space == c) {
                    s.delete(s.length() - 1, s.length());
                }
            }
            // Insert char where needed.
            if (s.length() > 0 && (s.length() % 5) == 0) {
                char c = s.charAt(s.length() - 1);
                // Only if its a digit where there should be a space we insert a space
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(space));
                }
            }
        }
    }

    /**
     * Can be called from any thread because it posts its work with runOnUiThread. It hides the
     * progress overlay and opens a dialog with a dismiss button. "Bad Request" and an empty
     * message both become the generic text; any other message is shown as is.
     */
    private void showErrorFromThread(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                final Dialog dialog = new Dialog(CardActivity.this);
                dialog.setContentView(R.layout.custom_dialog_layout);
                dialog.setTitle("OOPs");
                TextView textView = (TextView) dialog.findViewById(R.id.textView);
                if (error.equalsIgnoreCase("Bad Request")) {
                    textView.setText("We encountered an error ");
                } else if (!error.isEmpty() && error != "") {
                    textView.setText(error);
                } else {
                    textView.setText("We encountered an error ");
                }
                Button button = (Button) dialog.findViewById(R.id.dismiss);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });
    }


    /**
     * Hides the keyboard only when a view has focus, using that view's window token.
     */
    @SuppressLint("ClickableViewAccessibility")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)

    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Requests focus for the view first, then asks the input method to show the keyboard for it.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Finishes with RESULT_CANCELED, ending only this activity.
     */
    @Override
    public void onBackPressed() {
        setResult(0);
        finish();
    }


    private void mpgsWebview(final String mpgshtml) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                dialog = new Dialog(CardActivity.this);
                dialog.setContentView(R.layout.webview_layout);
                WebView myWebView = dialog.findViewById(R.id.myWebView);
                if (mpgshtml!="") {
                    myWebView.setWebChromeClient(new WebChromeClient());
                    MyWebViewClient webViewClient = new MyWebViewClient();
                    myWebView.setWebViewClient(webViewClient);
                    WebSettings settings = myWebView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setUseWideViewPort(true);
                    settings.setLoadWithOverviewMode(true);
                    myWebView.clearCache(true);
                    myWebView.loadDataWithBaseURL(null, mpgshtml, "text/html", "utf-8", null);
                    dialog.show();
                }

            }
        });

    }

    /**
     * Follows the pages shown in the 3-D Secure dialog and reacts when a finished page's URL
     * starts with the return address set in the card request.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e("url", url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            Log.e("url2", url);

            // about:blank and empty URLs are only logged.
            if ("about:blank".equals(url) || url == "") {
                Log.e("url3", url);
            } else if (url.startsWith("pgwsdk://3dsecure")) {

                Log.e("url4", url);
                String transaction = url.split("3dsecure")[1];
                String[] result = transaction.split("&");

                // the 3-D Secure callback carries its results as key=value pairs in a fixed order
                String orderStatus = result[0].split("=")[1];
                String statusDesc = result[1].split("=")[1];
                String transactionState = result[2].split("=")[1];
                String orderRef = result[3].split("=")[1];
                String transactionRef = result[4].split("=")[1];
                String orderDesc = result[5].split("=")[1].replace("%22", "").replace("%20", "");

                Log.e(SUBTOTAL_AMOUNT, "onPageFinished: " + orderStatus);
                Log.e(SUBTOTAL_AMOUNT, "onPageFinished: " + statusDesc);
                Log.e(SUBTOTAL_AMOUNT, "onPageFinished: " + transactionState);
                Log.e(SUBTOTAL_AMOUNT, "onPageFinished: " + orderRef);
                Log.e(SUBTOTAL_AMOUNT, "onPageFinished: " + transactionRef);
                Log.e(SUBTOTAL_AMOUNT, "onPageFinished: " + orderDesc);


                // FAILURE or ERROR in any letter case dismisses the dialog and shows the
                // description from the redirect. onPageFinished already runs on the UI thread, so
                // runOnUiThread here executes at once.
                if (transactionState.equalsIgnoreCase("failure") || transactionState.equalsIgnoreCase("error")) {
                    final String finalOrderDesc = orderDesc;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            view.clearCache(true);
                            view.clearHistory();

                            dialog.dismiss();
                            showErrorFromThread(finalOrderDesc);
                        }
                    });
                }

                // For SUCCESS the dialog closes first, then the payment is looked up by the
                // reference from the extras. The confirmation shows the transaction reference from
                // the redirect, not one from the query.
                if (transactionState.equalsIgnoreCase("SUCCESS")) {
                    final String finalTransactionRef = transactionRef;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.clearCache(true);
                            view.clearHistory();
                            dialog.dismiss();
                        }
                    });

                    // the outcome reported by the redirect is confirmed with the gateway before it is shown
                    AppExecutors.getInstance().networkIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final PaymentQueryResp response = PgwNetworkSource.getInstance().queryPayment(reference);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The status must be non-null and equal "true". Anything
                                        // else shows the query's narration, or the generic message
                                        // when the narration is null.
                                        if (response.getStatus() != null && response.getStatus().equalsIgnoreCase("true")) {
                                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                            (fragmentTransaction.replace(R.id.contentView,
                                                    MobileWalletConfirmationFragment.newInstance(companyName, companyEmail, orderId,
                                                            subtotalAmount, fee, subtotalAmount + fee, finalTransactionRef))
                                                    .addToBackStack(null)).commit();
                                        } else {
                                            showErrorFromThread(response.getNarration() != null ? response.getNarration() : "");
                                        }
                                    }
                                });
                            } catch (PgwSdkException e) {
                                showErrorFromThread(e.getMessage() != null ? e.getMessage() : "");
                            }
                        }
                    });
                }
            } else {
                // Any other finished page has its history, cache and find-in-page highlights
                // cleared.
                Log.e("url5", url);
                view.clearHistory();
                view.clearCache(true);
                view.clearMatches();

            }
        }

        /**
         * Load errors are only logged. The dialog stays open and no error dialog is shown.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.e("url error", String.valueOf(errorCode));
        }

        /**
         * Returning false lets the WebView load each URL itself, so redirects are followed inside
         * the dialog and the outcome is read in onPageFinished.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return false;
        }
    }

}
