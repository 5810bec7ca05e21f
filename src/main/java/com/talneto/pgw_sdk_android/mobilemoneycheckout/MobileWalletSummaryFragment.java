/*
 * Shows the checkout summary for a mobile-wallet payment and guides the payer through it in one of
 * two ways: printed paybill steps followed by a manual status check, or a push request to the
 * payer's phone followed by timed status polling. mobileWalletInstance packs the order into
 * fragment arguments, onCreate unpacks them and derives rounded subtotal and total strings, and
 * onCreateView picks the layout for the option type and wires the buttons. Network calls run on
 * the AppExecutors network pool or on a java.util.Timer thread, and view changes from those
 * threads go back through runOnUiThread. The push flows share state through the "refData"
 * SharedPreferences file and through pushTimer, which onDestroy cancels. A confirmed payment
 * replaces this screen with MobileWalletConfirmationFragment.
 */
package com.talneto.pgw_sdk_android.mobilemoneycheckout;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.amulyakhare.textdrawable.TextDrawable;
import com.eralp.circleprogressview.CircleProgressView;
import com.talneto.pgw_sdk_android.R;
import com.talneto.pgw_sdk_android.api.eazzyPush.Customer;
import com.talneto.pgw_sdk_android.api.eazzyPush.EazzyPushPayments;
import com.talneto.pgw_sdk_android.api.eazzyPush.EazzyPushPaymentsResponse;
import com.talneto.pgw_sdk_android.api.mpesaPush.MpesaPushPayments;
import com.talneto.pgw_sdk_android.api.mpesaPush.MpesaPushPaymentsResponse;
import com.talneto.pgw_sdk_android.api.network.AppExecutors;
import com.talneto.pgw_sdk_android.api.network.PgwNetworkSource;
import com.talneto.pgw_sdk_android.api.paymentStatus.PaymentStatusResp;
import com.talneto.pgw_sdk_android.api.paymentUpdate.Payee;
import com.talneto.pgw_sdk_android.api.paymentUpdate.Payer;
import com.talneto.pgw_sdk_android.api.paymentUpdate.Payment;
import com.talneto.pgw_sdk_android.api.paymentUpdate.PaymentUpdate;
import com.talneto.pgw_sdk_android.api.paymentUpdate.PaymentUpdateResponse;
import com.talneto.pgw_sdk_android.api.paymentUpdate.Transaction;
import com.talneto.pgw_sdk_android.forpublic.PaymentQueryResp;
import com.talneto.pgw_sdk_android.forpublic.PgwSdkException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MobileWalletSummaryFragment extends Fragment {
    /**
     * Bundle keys shared by mobileWalletInstance and onCreate; a value comes back only when it is
     * read under the same key it was stored with. Bundle.getString returns null for a key that was
     * never stored, so EXTRA_COMPANY_IMAGE, which mobileWalletInstance does not store, yields null
     * for fragments built there.
     */
    private static final String EXTRA_TYPE = "EXTRA_TYPE";
    private static final String EXTRA_COMPANY_IMAGE = "EXTRA_COMPANY_IMAGE";
    private static final String EXTRA_COMPANY_EMAIL = "EXTRA_COMPANY_EMAIL";
    private static final String MOBILE_NO = "MOBILE_NO";
    private static final String ORDER_ID = "ORDER_ID";
    private static final String CHANNEL = "CHANNEL";
    private static final String COMPANY_NAME = "COMPANY_NAME";
    private static final String COMPANY_EMAIL = "COMPANY_EMAIL";
    private static final String EXTRA_AMOUNT = "EXTRA_AMOUNT";
    private static final String EXTRA_NAME = "EXTRA_NAME";
    private static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";
    private static final String SUBTOTAL_AMOUNT = "SUBTOTAL_AMOUNT";
    private static final String FEES_CHARGE = "FEES_CHARGE";
    private static final String REFERENCE = "REFERENCE";
    private static final String SYSTEM_CODE = "SYSTEM_CODE";
    private static final String STATUS = "STATUS";
    private static final String REMARKS = "REMARKS";
    private static final String CURRENCY = "CURRENCY";
    private static final String SERVICE_ID = "SERVICE_ID";





    /**
     * Row holding the phone-number field. It appears in push mode, is hidden while a push is
     * pending, and is shown again whenever a push, status or update call fails so the payer can
     * send again.
     */
    public LinearLayout pushNumberL;

    public String imageText;
    public String cImage;

    /**
     * Instruction texts. setData fills them in the order stepOne, stepTwoo, stepTwo, stepThree,
     * stepFour, stepFive, stepSix, so stepTwoo is displayed before stepTwo; setDataPush fills only
     * stepOne.
     */
    public TextView howToPayText;
    public TextView stepOne;
    public TextView stepTwoo;
    public TextView stepTwo;
    public TextView stepThree;
    public TextView stepFour;
    public TextView stepFive;
    /**
     * Number the push request is sent to. setDataPush prefills it from the mobileNo argument, and
     * submitDetails sends nothing unless it holds at least 9 characters.
     */
    private EditText pushNumber;
    public TextView stepSix;
    public TextView error;

    /**
     * Instruction rows. setData makes rows one to six and seven visible, while setDataPush shows
     * only row one, so push mode displays a single paragraph above the number field.
     */
    public LinearLayout one;
    public LinearLayout two;
    public LinearLayout three;
    public LinearLayout four;
    public LinearLayout five;
    public LinearLayout six;

    /**
     * Error row. The handlers hide it on success and on some failures; the messages themselves are
     * shown in a dialog by showErrorFromThread.
     */
    public LinearLayout linearLayouterror;

    public LinearLayout seven;

    /**
     * confirmPayment queries the order by cOrderId, eazzyconfirmPayment queries a push status by
     * the stored "transactionRef", and submitDetails sends the push request itself. Each handler
     * toggles the other buttons to move the screen between these steps.
     */
    public Button confirmPayment;
    public Button eazzyconfirmPayment;
    public Button submitDetails;

    /**
     * Overlay shown while a network call is pending. Every error path, and showErrorFromThread
     * itself, sets it back to GONE.
     */
    public FrameLayout progressBar;

    public TextView backBtn;
    public ImageButton closeBtn;

    /**
     * Copy of feesCharge taken in onCreate; it is the fee passed to
     * MobileWalletConfirmationFragment, together with subTAmountI + fee as the total.
     */
    public float fee;

/**
 * Holds the same ORDER_ID argument as cOrderId. It appears only in the account-number step of
 * option type 6.
 */
public String orderid;

    public String transactionRef;

    public float subAmountPass;

    /**
     * Raw subtotal from the SUBTOTAL_AMOUNT argument, 0 when absent. Push amounts, Payment amounts
     * and confirmation amounts all use this unrounded value plus the fee.
     */
    public float subTAmountI;
    /**
     * Subtotal rounded to two decimals and rendered with Float.toString, so 100 becomes "100.0".
     * setData and setDataPush parse it back to a float.
     */
    public String subTAmount;
    /**
     * Subtotal plus fee rounded to two decimals and rendered with Float.toString. It is printed in
     * the amount steps, and setData sizes its bold span from its length.
     */
    public String finalAmountString;

    public float tAmount;
    public String cName;
    public String cMail;
    public String cOrderId;

    /**
     * Empty until setDataPush stores "equitelpush" or "mpesapush". submitDetails branches on this
     * value, so with the empty default a valid number matches neither branch and no request is
     * sent.
     */
    public String paymentchannel ="";

    private String remarks;
    /**
     * Currency code from the CURRENCY argument. It is appended to the printed amount steps and
     * passed into the Payment built after a successful push status.
     */
    private String currency;
    private String mobileNo;

/**
 * Channel from the CHANNEL argument. It goes into the push Transaction for "equitelpush" and into
 * both the Payment and the update Transaction.
 */
private String channel;
    private String systemCode;
    /**
     * Reference from the REFERENCE argument. It is printed in the steps, sent with the "mpesapush"
     * request and placed in Payment. A successful order query in confirmPayment or in the
     * "mpesapush" polling overwrites it with the query's transaction id.
     */
    private String reference;
    /**
     * Service id from the SERVICE_ID argument, 0 when absent. A value of 0 makes onCreateView show
     * the progress overlay, and the value is printed in the steps of option types 6, 7, 8 and 9.
     */
    long serviceId;

    public String accountCode = "VPOGHY";

    /**
     * Fixed number printed in the steps of option types 3, 4 and 5 and sent as the service value
     * of the "mpesapush" Transaction.
     */
    long serviceIdMpesa =  174379;




    /**
     * Header text chosen by the option-type switch and passed to setData or setDataPush as
     * howToPayTxt.
     */
    public String howToHeader;
    public ImageView profileImage;
    public TextView companyName;
    public TextView companyMail;
    public TextView orderId;
    public TextView subtotalAmount;
    public TextView transactionFee;
    public TextView totalAmount;
    public CircleImageView walletImage;
    public CircleProgressView mCircleProgressView;
    /**
     * Flag from the STATUS argument, forwarded unchanged into every Payment this fragment builds.
     */
    boolean status;

    /**
     * Current polling timer of a push flow. It is written from the network or UI thread and read
     * by onDestroy on the UI thread, so it is volatile so that the cancel in onDestroy sees the
     * latest timer. A new push replaces the reference.
     */
    private volatile Timer pushTimer;

    private Intent mOnActivityResultIntent = null;

    /**
     * Creates the fragment with its order and wallet data stored as arguments, so that onCreate
     * can read them back after the system re-creates the fragment. Only the fee is derived here;
     * all other values are stored as they are given.
     */
    public static MobileWalletSummaryFragment mobileWalletInstance(int optionType, String companyName, String companyEmail, float amount, String currency, String reference, String systemCode, boolean status, String orderid, float totalAmount, String channel,  long serviceId, String remarks, String mobileNo) {
        MobileWalletSummaryFragment fragment = new MobileWalletSummaryFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, optionType);
        args.putString(COMPANY_NAME, companyName);
        args.putString(COMPANY_EMAIL, companyEmail);
        args.putFloat(SUBTOTAL_AMOUNT, amount);
        args.putString(REFERENCE, reference);
        args.putString(SYSTEM_CODE, systemCode);
        args.putBoolean(STATUS, status);
         args.putString(ORDER_ID, orderid);

        // The fee is stored as the difference between the total and the subtotal, for example 105
        // - 100 = 5. The total itself is not stored; onCreate rebuilds it as subtotal plus fee.
        args.putFloat(FEES_CHARGE, (totalAmount - amount));
        args.putString(CHANNEL, channel);
        args.putLong(SERVICE_ID, serviceId);
        args.putString(REMARKS, remarks);
        args.putString(CURRENCY, currency);
        args.putString(MOBILE_NO, mobileNo);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads every argument into fields before any view exists, then derives the display strings
     * subTAmount and finalAmountString. getArguments must be non-null, which holds for fragments
     * built by mobileWalletInstance.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cImage = getArguments().getString(EXTRA_COMPANY_IMAGE);
        cName = getArguments().getString(COMPANY_NAME);
        cMail =  getArguments().getString(COMPANY_EMAIL);
        cOrderId =  getArguments().getString(ORDER_ID);
        subTAmountI =  getArguments().getFloat(SUBTOTAL_AMOUNT, 0);
        reference =  getArguments().getString(REFERENCE);
        systemCode =  getArguments().getString(SYSTEM_CODE);
        status =  getArguments().getBoolean(STATUS);
        orderid =  getArguments().getString(ORDER_ID);
        // feesCharge is assigned here even though its declaration comes after this method; Java
        // field order does not matter inside a method body.
        feesCharge = getArguments().getFloat(FEES_CHARGE, 0);
        fee = feesCharge;
        channel = getArguments().getString(CHANNEL);
        currency = getArguments().getString(CURRENCY);
        serviceId = getArguments().getLong(SERVICE_ID);
        remarks = getArguments().getString(REMARKS);


        // Rounds by formatting to two decimals and parsing back. For example, a subtotal of
        // 100.456 with fee 2.5 gives "100.46" and "102.96", while a subtotal of 100 with fee 5
        // gives "100.0" and "105.0", because Float.toString drops trailing zeros after the first
        // decimal.
        float sST = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI));
        float tA = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI + feesCharge));

        subTAmount = Float.toString(sST);
        finalAmountString = Float.toString(tA);

        // mobileNo is read but only used by the push cases, where setDataPush splits it on '-' to
        // prefill the number field.
        mobileNo = getArguments().getString(MOBILE_NO);

    }

    /**
     * Fee read from FEES_CHARGE, 0 when absent. It is added to subTAmountI for every amount sent
     * to the server.
     */
    float feesCharge;

    /**
     * Inflates the summary layout, binds all views, fills them for the option type, and wires
     * confirmPayment, eazzyconfirmPayment and submitDetails. The listeners capture preferences and
     * the fields, so the handlers read whatever values those fields hold at click time, not at
     * creation.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mobile_wallet_summary, container, false);
        profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        companyName = (TextView) rootView.findViewById(R.id.company_name);
        companyMail = (TextView) rootView.findViewById(R.id.company_email);
        orderId = (TextView) rootView.findViewById(R.id.order_id);
        subtotalAmount = (TextView) rootView.findViewById(R.id.subtotal_amount_id);
        transactionFee = (TextView) rootView.findViewById(R.id.transaction_fee_id);
        totalAmount = (TextView) rootView.findViewById(R.id.total_amount_id);
        walletImage = (CircleImageView) rootView.findViewById(R.id.wallet_image);
        howToPayText = (TextView) rootView.findViewById(R.id.wallet_how_to_text);
        stepOne = (TextView) rootView.findViewById(R.id.stepOne);
        stepTwoo = (TextView) rootView.findViewById(R.id.stepTwoo);
        stepTwo = (TextView) rootView.findViewById(R.id.stepTwo);
        stepThree = (TextView) rootView.findViewById(R.id.stepThree);
        stepFour = (TextView) rootView.findViewById(R.id.stepFour);
        stepFive = (TextView) rootView.findViewById(R.id.stepFive);
        stepSix = (TextView) rootView.findViewById(R.id.stepSix);

        backBtn = (TextView) rootView.findViewById(R.id.back_btn);
        closeBtn = (ImageButton) rootView.findViewById(R.id.close_btn);
        progressBar = (FrameLayout) rootView.findViewById(R.id.progressBar);
        pushNumber = (EditText) rootView.findViewById(R.id.pushnumber);

        confirmPayment = (Button) rootView.findViewById(R.id.confirm_button);
        eazzyconfirmPayment = (Button) rootView.findViewById(R.id.eazzyconfirmPayment);
        submitDetails = (Button) rootView.findViewById(R.id.submit_details);
        error = (TextView) rootView.findViewById(R.id.error);;

        linearLayouterror = (LinearLayout) rootView.findViewById(R.id.error_layout);

        one = (LinearLayout) rootView.findViewById(R.id.one);
        seven = (LinearLayout) rootView.findViewById(R.id.seven);

        two = (LinearLayout) rootView.findViewById(R.id.two);
        three = (LinearLayout) rootView.findViewById(R.id.three);
        four = (LinearLayout) rootView.findViewById(R.id.four);
        five = (LinearLayout) rootView.findViewById(R.id.five);
        six = (LinearLayout) rootView.findViewById(R.id.six);



        pushNumberL = (LinearLayout) rootView.findViewById(R.id.pushnumberL);

        // Private preferences file shared by the push handlers. "transactionRef" is written when a
        // push is accepted and read by every status query and update. "ref" is set to "stkpush"
        // after an update succeeds. The values persist across fragment instances.
        final SharedPreferences preferences = getActivity().getSharedPreferences("refData", Context.MODE_PRIVATE);


        // The progress overlay is shown when there is no service id or no reference. reference
        // must be non-null here, since isEmpty is called on it directly.
        if (serviceId == 0 || reference.isEmpty() || reference.equals("")) {
            // onCreateView already runs on the UI thread, so Activity.runOnUiThread runs this
            // Runnable at once instead of queueing it.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        // Both buttons finish the host activity, which ends the whole checkout instead of popping
        // this fragment off the back stack.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });


        // Option types 3, 4, 6, 7 and 9 show printed steps with confirmPayment. Types 5 and 8
        // switch to push mode through setDataPush. Any other value matches no case, so the views
        // keep their layout defaults and paymentchannel stays empty.
        switch (getArguments().getInt(EXTRA_TYPE)) {
            case 3://Airtel Money
                // Fee and total are rounded to two decimals here and passed to setData as fees and
                // total. setData recomputes the displayed fee from total and subTAmount.
                float st = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", feesCharge));
                float tA = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI + st));


                // The two literal strings passed to setData fill stepOne and stepTwoo, so
                // stepOneTxt goes to stepTwo and the amount line goes to stepThree. setData bolds
                // the amount line from offset 12, which falls on the space just before the amount.
                String stepOneTxt = "Enter Business name "+serviceIdMpesa;
                String stepTwoo = "Enter amount "+finalAmountString+" "+currency;
                String stepTwo = " Enter " + reference + " as the Reference Number and complete the transaction";


                howToHeader = "How To pay with Airtel Money";
                String stepThreeTxt = "Enter your PIN";
                String stepFourTxt = stepTwo;
                String stepFiveTxt  = " Once you receive a confirmation SMS from Airtel Money, click on the Confirm Payment button below";

                confirmPayment.setVisibility(View.VISIBLE);

                setData(R.drawable.thor, cName, cMail, cOrderId, subTAmount, st, tA, R.drawable.airtel_money, howToHeader, "On your Airtel Money menu, select Make Payments", "Select Pay Bill option and select Others", stepOneTxt,stepTwoo,stepThreeTxt,stepFourTxt,stepFiveTxt);
                break;
            case 4://MPESA paybill
                float st1 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", feesCharge));
                float tA1 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI + st1));

                // The menu text stepThreeTxt1 is passed first and fills stepOne. The
                // account-number line then fills stepThree, which setData bolds from offset 12,
                // and the amount line fills stepFour.
                String stepOneTxt1 = "Enter Business number " + serviceIdMpesa;
                String stepTwoo1 = " Enter"+ reference + "as the Account Number";
                String stepTwo1 =  "Enter amount "+finalAmountString+" "+currency;

                howToHeader = "How To pay with MPESA paybill";
                String stepThreeTxt1 = "On your M-PESA menu, select Lipa na Mpesa";

                String stepFiveTxt1  = "Enter your MPESA PIN and complete the transaction on your phone";
                String stepSixTxt1  = "Once you receive a confirmation SMS from MPESA, click on the Confirm Payment button below";


                confirmPayment.setVisibility(View.VISIBLE);
                setData(R.drawable.thor, cName, cMail, cOrderId, subTAmount, st1, tA1, R.drawable.safaricom_mpesa, howToHeader, stepThreeTxt1, "Select Pay Bill option",stepOneTxt1,stepTwoo1,stepTwo1, stepFiveTxt1, stepSixTxt1);
                break;
            case 6://Tigo Pesa
                float st11 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", feesCharge));
                float tA11 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI + st11));


                // Steps come from string resources with format arguments, which keeps them
                // translatable. The account step uses orderid here, while option type 9 uses
                // reference.
                String stepOneTxt11 = getString(R.string.line_one_paybill, "Tigo");
                String stepTwoo11 = getString(R.string.paybill_number_code, serviceId);
                String stepTwo11 = getString(R.string.account_number_code, orderid);
                String stepFourTx11t = getString(R.string.total_amount, finalAmountString);
                String stepFiveTxt11  = getString(R.string.pin_entry, "Tigo");
                String stepSixTxt11  = getString(R.string.confirmation);
                String stepSevenTxt11  = getString(R.string.notification_text, "Tigo Pesa");


                howToHeader = "How To pay with Tigo Pesa";
                confirmPayment.setVisibility(View.VISIBLE);
                setData(R.drawable.thor, cName, cMail, cOrderId, subTAmount, st11, tA11, R.drawable.tigo_pesa, howToHeader,stepOneTxt11,stepTwoo11,stepTwo11,stepFourTx11t,stepFiveTxt11,stepSixTxt11,stepSevenTxt11 );
                break;
            case 9://Vodacom MPESA
                float st12 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", feesCharge));
                float tA12 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI + st12));


                String stepOneTxt12 = getString(R.string.line_one_paybill, "Vodacom");
                String stepTwoo12 = getString(R.string.paybill_number_code, serviceId);
                String stepTwo12 = getString(R.string.account_number_code, reference);
                String stepFourTx12t = getString(R.string.total_amount, finalAmountString);
                String stepFiveTxt12  = getString(R.string.pin_entry, "Vodacom");
                String stepSixTxt12  = getString(R.string.confirmation);
                String stepSevenTxt12  = getString(R.string.notification_text, "Vodacom MPESA");


                howToHeader = "How To pay with Vodacom MPESA";
                confirmPayment.setVisibility(View.VISIBLE);
                setData(R.drawable.thor, cName, cMail, cOrderId, subTAmount, st12, tA12, R.drawable.vodacom_mpesa_2, howToHeader,stepOneTxt12,stepTwoo12,stepTwo12,stepFourTx12t,stepFiveTxt12,stepSixTxt12,stepSevenTxt12 );
                break;
          // Push mode for "equitelpush". The paragraph names serviceId, and submitDetails later
          // sends the request to the number prefilled from mobileNo.
          case 8://Equitel Push
                float st8 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", feesCharge));
                float tA8 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI + st8));


                String stepOneTxt8 =  "We will send you a message which requires you to finalizing on the payment process by opening the STK and asking you to insert your PIN. You will be paying "+getArguments().getString(CURRENCY) +" "+finalAmountString +" to this paybill number "+serviceId;

                howToHeader = "How To pay using Equitel Push";
                setDataPush(R.drawable.thor, cName, cMail, cOrderId, subTAmount, st8, tA8, R.drawable.equitel,  howToHeader,stepOneTxt8, "        ",mobileNo,"equitelpush");
                break;
                // Steps shift one place when passed to setData: the menu paragraph fills stepOne,
                // the business and account lines fill stepTwoo and stepTwo, and the amount line
                // stepThree7 fills stepThree, where setData applies the bold span.
                case 7://Equitel
                    float st7 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", feesCharge));
                    float tA7 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI + st7));


                String stepOneTxt7 =  "Enter "+serviceId+" as the Business number";
                    String stepTwo7 =  "Enter "+reference+" as the Account Number";
                    String stepThree7 = " Enter amount "+finalAmountString+" "+currency;


                    howToHeader = "How To pay with EazzyPay paybill";
                    String stepThreeTxt7 =  "Enter your Equitel M-Banking PIN";
                    String stepFourTxt7 = " Confirm details and complete the transaction";

                    String stepFiveTxt7  = "Once you receive a confirmation SMS from Equitel, click on the Confirm Payment button below";

                    confirmPayment.setVisibility(View.VISIBLE);

                    setData(R.drawable.thor, cName, cMail, cOrderId, subTAmount, st7, tA7, R.drawable.eazzypay, howToHeader, "On your Equitel menu, select My Money and then select Eazzy Pay Select Pay bill and select account", stepOneTxt7,stepTwo7,stepThree7,stepThreeTxt7,stepFourTxt7,stepFiveTxt7);
                    break;

                // Push mode for "mpesapush". It has the same layout as option type 8, but the
                // paragraph names serviceIdMpesa, and the request sends serviceIdMpesa and
                // reference instead of channel and cOrderId.
                case 5://MPESA PUSH
                    float st5 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", feesCharge));
                    float tA5 = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", subTAmountI + st5));


                    String stepOneTxt5 =  "We will send you a message which requires you to finalizing on the payment process by opening the STK and asking you to insert your PIN. You will be paying "+getArguments().getString(CURRENCY) +" "+finalAmountString +" to this paybill number "+serviceIdMpesa;

                    howToHeader = "How To pay using M-Pesa Push";
                    // setDataPush does not display its stepOwo argument, so the blank string
                    // passed here has no visible effect.
                    setDataPush(R.drawable.thor, cName, cMail, cOrderId, subTAmount, st5, tA5, R.drawable.safaricom_mpesa, howToHeader ,stepOneTxt5, "                                                                                                                                                                                                                                                ",mobileNo,"mpesapush");
                    break;

        }


        // Manual check for the paybill options, and the fallback after "mpesapush" polling gives
        // up. It asks the server for the payment by cOrderId on the network pool and opens the
        // confirmation screen only when the status equals "true", ignoring case.
        this.confirmPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);


                AppExecutors.getInstance().networkIO().execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // queryPayment blocks, so it runs on the network pool. A
                            // PgwSdkException from it is handled in the catch below, which clears
                            // the overlay and shows the message.
                            final PaymentQueryResp queryPayResp = PgwNetworkSource.getInstance().queryPayment(cOrderId);
                            // The fragment may detach while the call blocks. getActivity then
                            // returns null, and the result is dropped without touching any view.
                            if (getActivity() == null) {
                                return;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (queryPayResp.getStatus().equalsIgnoreCase("true")) {
                                        progressBar.setVisibility(View.GONE);

                                        String refType = preferences.getString("ref", "");
                                        if (!refType.isEmpty() || refType != null) {
                                            // The transaction id from the query replaces
                                            // reference, so the confirmation screen shows the
                                            // server's transaction id rather than the reference
                                            // the payer entered.
                                            reference = queryPayResp.getTransactionId();
                                        }

                                        FragmentTransaction pushFragment = getActivity().getSupportFragmentManager().beginTransaction();
                                        // Replaces this fragment in R.id.contentView and adds the
                                        // change to the back stack, so Back returns to this
                                        // summary. The confirmation receives the unrounded
                                        // subtotal, the fee and their sum.
                                        pushFragment.replace(R.id.contentView, MobileWalletConfirmationFragment.newInstance(cName, cMail, cOrderId, subTAmountI, fee, subTAmountI + fee, reference)).addToBackStack("CardSummaryFragment").commit();

                                    } else {
                                        // This branch already runs on the UI thread, so the inner
                                        // runOnUiThread runs its Runnable at once.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                    showErrorFromThread("The Bill has not been cleared.");
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } catch (final PgwSdkException e) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                // showErrorFromThread posts its own work to the UI thread, so it
                                // can be called here on the network thread.
                                showErrorFromThread(e.getMessage());
                            }
                        }

                    }
                });


            }
        });

        // Manual status check for the "equitelpush" flow, shown when a poll finds the payment not
        // yet complete. It queries the status of the stored "transactionRef" and, on success,
        // reports the payment with updatePayment before opening the confirmation screen.
        this.eazzyconfirmPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                AppExecutors.getInstance().networkIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Falls back to "" when no push has been accepted yet; the query is
                            // then sent with an empty reference.
                            String transRef = preferences.getString("transactionRef", "");
                            final PaymentStatusResp transData = PgwNetworkSource.getInstance().queryPaymentStatus(transRef);

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Any of "0", "true" or "Success", ignoring case, counts
                                        // as paid. Any other status shows the server's message
                                        // from transData.
                                        if (transData.getStatus().equalsIgnoreCase("0") || transData.getStatus().equalsIgnoreCase("true") || transData.getStatus().equalsIgnoreCase("Success")) {
                                        Date date = new Date();
                                        // dateTimeNow is the current time in GMT as
                                        // yyyy-MM-dd'T'HH:mm:ss. nextYearDate is the date one year
                                        // ahead of now as yyyy-MM-dd, and it is used as the later
                                        // date in both Payment and Transaction.
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                        String dateTimeNow = dateFormat.format(date);
                                        SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                        calendar.add(Calendar.YEAR, 1);
                                        String nextYearDate = dateFormat3.format(calendar.getTime());
                                        // Amount is the unrounded subtotal plus the fee, for
                                        // example 100 + 5 = 105.0. Payer and payee are both built
                                        // from cName.
                                        Payment payment = new Payment(channel, serviceId, reference, (subTAmountI + feesCharge), nextYearDate, currency, status, "bill pay");
                                        Payee payee = new Payee(cName, cName);
                                        Payer payer = new Payer(cName, cName);
                                        String transType = preferences.getString("transactionRef", "");
                                        // The stored "transactionRef" is the first Transaction
                                        // value, so the update is tied to the push that was just
                                        // confirmed.
                                        Transaction transaction = new Transaction(transType, channel, dateTimeNow, nextYearDate, dateTimeNow);

                                        final PaymentUpdate sendBuy = new PaymentUpdate(payment, payer, payee, transaction);

                                        // The handler is on the UI thread at this point, so the
                                        // blocking updatePayment call is moved back onto the
                                        // network pool.
                                        AppExecutors.getInstance().networkIO().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    PaymentUpdateResponse buyResponse = PgwNetworkSource.getInstance().updatePayment(sendBuy);
                                                    // Only "Success" or "true", ignoring case, moves on
                                                    // to the confirmation. Any other update status
                                                    // leaves the screen as it is, with the progress
                                                    // overlay still shown.
                                                    if (buyResponse.getStatus().equalsIgnoreCase("Success")||buyResponse.getStatus().equalsIgnoreCase("true")) {

                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                progressBar.setVisibility(View.GONE);
                                                                submitDetails.setVisibility(View.GONE);
                                                                pushNumberL.setVisibility(View.GONE);
                                                                pushNumber.setVisibility(View.GONE);
                                                                linearLayouterror.setVisibility(View.GONE);
                                                                error.setVisibility(View.GONE);

                                                                // Setting "ref" to "stkpush" records that a push
                                                                // payment completed. SharedPreferences.commit writes
                                                                // synchronously, so the value is on disk before the
                                                                // screen changes.
                                                                final SharedPreferences.Editor editor1 = preferences.edit();
                                                                editor1.putString("ref", "stkpush");
                                                                editor1.commit();

                                                                String transType = preferences.getString("transactionRef", "");
                                                                try{
                                                                    // Any exception from the transaction is caught and
                                                                    // ignored, including the IllegalStateException that
                                                                    // commit throws after the activity has saved its
                                                                    // state; this screen then stays in place.
                                                                    FragmentTransaction pushFragment = getActivity().getSupportFragmentManager().beginTransaction();
                                                                    pushFragment.replace(R.id.contentView, MobileWalletConfirmationFragment.newInstance(cName, cMail, cOrderId, subTAmountI, fee, subTAmountI + fee, transType)).addToBackStack("CardSummaryFragment").commit();

                                                                }catch (Exception e){

                                                                }

                                                            }
                                                        });
                                                    }
                                                } catch (final PgwSdkException e) {
                                                    // A failed update brings back the number field and
                                                    // submitDetails so the payer can start a new push,
                                                    // and hides confirmPayment, which does not apply to
                                                    // this flow.
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                progressBar.setVisibility(View.GONE);
                                                                submitDetails.setVisibility(View.VISIBLE);
                                                                pushNumberL.setVisibility(View.VISIBLE);
                                                                pushNumber.setVisibility(View.VISIBLE);
                                                                confirmPayment.setVisibility(View.GONE);
                                                                showErrorFromThread(e.getMessage());
                                                                e.printStackTrace();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        progressBar.setVisibility(View.GONE);
                                        showErrorFromThread(transData.getMessage());
                                    }

                                    }
                                });
                            }
                        } catch (final PgwSdkException e) {
                            // A failed status query restores the number entry in the same way as a
                            // failed update, so a new push can be sent.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        submitDetails.setVisibility(View.VISIBLE);
                                        pushNumberL.setVisibility(View.VISIBLE);
                                        pushNumber.setVisibility(View.VISIBLE);
                                        confirmPayment.setVisibility(View.GONE);
                                        showErrorFromThread(e.getMessage());
                                        
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        // Sends the push request for whichever push option setDataPush stored in paymentchannel.
        // Both branches start polling after the server accepts the request, and both restore the
        // number entry on failure.
        submitDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A number shorter than 9 characters is refused with a dialog. For example,
                // "07001" (5 characters) is refused, while the prefilled "0" plus the part after
                // '-' usually passes.
                if (pushNumber.getText().length()<9) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        showErrorFromThread("Please enter your number");
                    }

                } else if(paymentchannel.equalsIgnoreCase("equitelpush")){
                    // The entered number and the fixed country value "KE" form the Customer. The
                    // number is sent as typed, without trimming.
                    Customer customer = new Customer(pushNumber.getText().toString(),"KE");
                    // Amount is sent as Float.toString of the unrounded subtotal plus fee, so 100
                    // + 5 is sent as "105.0". cOrderId travels with the request so the server can
                    // match it to the order.
                    com.talneto.pgw_sdk_android.api.eazzyPush.Transaction transaction = new com.talneto.pgw_sdk_android.api.eazzyPush.Transaction(Float.toString(subTAmountI + feesCharge), "bill  pay", channel,cOrderId );

                    final EazzyPushPayments EazzyPushPayments = new EazzyPushPayments(customer,transaction);
                    AppExecutors.getInstance().networkIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final EazzyPushPaymentsResponse stkPushResponse = PgwNetworkSource.getInstance().EazzyPushPayments(EazzyPushPayments);
                                // A null status counts as not accepted. Only "Success" or "true",
                                // ignoring case, starts polling; any other outcome goes to the
                                // code checks below.
                                if (stkPushResponse.getStatus()!= null && (stkPushResponse.getStatus().equalsIgnoreCase("Success") ||stkPushResponse.getStatus().equalsIgnoreCase("true"))) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                // The overlay stays visible while the first poll is
                                                // pending, and the number entry and both confirm
                                                // buttons are hidden so the push cannot be re-sent
                                                // in the meantime.
                                                progressBar.setVisibility(View.VISIBLE);
                                                submitDetails.setVisibility(View.GONE);
                                                pushNumberL.setVisibility(View.GONE);
                                                pushNumber.setVisibility(View.GONE);
                                                confirmPayment.setVisibility(View.GONE);


                                                // commit writes synchronously, so the
                                                // "transactionRef" is stored before the timer below
                                                // first reads it.
                                                final SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("transactionRef", stkPushResponse.gettransactionRef());
                                                editor.commit();

                                                // The Timer is created from a network-pool thread
                                                // but runs its task on its own background thread. It
                                                // is kept in pushTimer so onDestroy can stop it.
                                                AppExecutors.getInstance().networkIO().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final Timer timer = new Timer();
                                                        pushTimer = timer;
                                                        // Timer.schedule with these values runs the first
                                                        // query after 80 s and then every 40 s. Both
                                                        // outcomes of the status check cancel the timer, so
                                                        // the task repeats only when the query throws.
                                                        timer.schedule(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    String transRef = preferences.getString("transactionRef", "");
                                                                    // The status query blocks on the Timer's own thread,
                                                                    // not the network pool. Its result is handed to the
                                                                    // UI thread below.
                                                                    final PaymentStatusResp transData = PgwNetworkSource.getInstance().queryPaymentStatus(transRef);
                                                                    if (getActivity() != null) {
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (transData.getStatus().equalsIgnoreCase("0") || transData.getStatus().equalsIgnoreCase("true") || transData.getStatus().equalsIgnoreCase("Success")) {
                                                                                    timer.cancel();
                                                                                    // Builds the same Payment, Payee, Payer and
                                                                                    // Transaction as the eazzyconfirmPayment handler,
                                                                                    // from the same fields and the stored
                                                                                    // "transactionRef".
                                                                                    Date date = new Date();
                                                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                                                                                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                                                                    String dateTimeNow = dateFormat.format(date);
                                                                                    SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                                                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                                                                    calendar.add(Calendar.YEAR, 1);
                                                                                    String nextYearDate = dateFormat3.format(calendar.getTime());
                                                                                    Payment payment = new Payment(channel, serviceId, reference, (subTAmountI + feesCharge), nextYearDate, currency, status, "bill pay");
                                                                                    Payee payee = new Payee(cName, cName);
                                                                                    Payer payer = new Payer(cName, cName);
                                                                                    String transType = preferences.getString("transactionRef", "");
                                                                                    Transaction transaction = new Transaction(transType, channel, dateTimeNow, nextYearDate, dateTimeNow);

                                                                                    final PaymentUpdate sendBuy = new PaymentUpdate(payment, payer, payee, transaction);

                                                                                    AppExecutors.getInstance().networkIO().execute(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            try {
                                                                                                PaymentUpdateResponse buyResponse = PgwNetworkSource.getInstance().updatePayment(sendBuy);
                                                                                                if (buyResponse.getStatus().equalsIgnoreCase("Success")||buyResponse.getStatus().equalsIgnoreCase("true")) {

                                                                                                    // Reached only after the update status matched. The
                                                                                                    // views are hidden and "ref" is stored exactly as in
                                                                                                    // the eazzyconfirmPayment handler before the
                                                                                                    // confirmation replaces this fragment.
                                                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                                                        public void run() {
                                                                                                            progressBar.setVisibility(View.GONE);
                                                                                                            submitDetails.setVisibility(View.GONE);
                                                                                                            pushNumberL.setVisibility(View.GONE);
                                                                                                            pushNumber.setVisibility(View.GONE);
                                                                                                            linearLayouterror.setVisibility(View.GONE);
                                                                                                            error.setVisibility(View.GONE);

                                                                                                            final SharedPreferences.Editor editor1 = preferences.edit();
                                                                                                            editor1.putString("ref", "stkpush");
                                                                                                            editor1.commit();

                                                                                                            String transType = preferences.getString("transactionRef", "");
                                                                                                            try{
                                                                                                            FragmentTransaction pushFragment = getActivity().getSupportFragmentManager().beginTransaction();
                                                                                                            pushFragment.replace(R.id.contentView, MobileWalletConfirmationFragment.newInstance(cName, cMail, cOrderId, subTAmountI, fee, subTAmountI + fee, transType)).addToBackStack("CardSummaryFragment").commit();

                                                                                                            }catch (Exception e){

                                                                                                            }

                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            } catch (final PgwSdkException e) {
                                                                                                // A failed update brings back the number entry so a
                                                                                                // new push can be sent; the timer was already
                                                                                                // cancelled before the update started.
                                                                                                if (getActivity() != null) {
                                                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                                                        public void run() {
                                                                                                            progressBar.setVisibility(View.GONE);
                                                                                                            submitDetails.setVisibility(View.VISIBLE);
                                                                                                            pushNumberL.setVisibility(View.VISIBLE);
                                                                                                            pushNumber.setVisibility(View.VISIBLE);
                                                                                                            confirmPayment.setVisibility(View.GONE);
                                                                                                            showErrorFromThread(e.getMessage());
                                                                                                            e.printStackTrace();
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                } else {
                                                                                    // The first unpaid result stops polling and shows
                                                                                    // eazzyconfirmPayment, so the payer can re-check by
                                                                                    // hand once the phone prompt is completed.
                                                                                    timer.cancel();

                                                                                    if (getActivity() != null) {
                                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                                            public void run() {
                                                                                                progressBar.setVisibility(View.GONE);
                                                                                                eazzyconfirmPayment.setVisibility(View.VISIBLE);
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                } catch (final PgwSdkException e) {
                                                                    // The timer is not cancelled on a query error, so
                                                                    // the next scheduled run retries after 40 s while
                                                                    // the number entry is shown again.
                                                                    if (getActivity() != null) {
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                progressBar.setVisibility(View.GONE);
                                                                                submitDetails.setVisibility(View.VISIBLE);
                                                                                pushNumberL.setVisibility(View.VISIBLE);
                                                                                pushNumber.setVisibility(View.VISIBLE);
                                                                                confirmPayment.setVisibility(View.GONE);
                                                                                showErrorFromThread(e.getMessage());
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }
                                                        }, 80000,40000 );
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                                else if ((stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("3"))|| (stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("4"))|| (stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("5"))|| (stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("6"))|| (stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("7"))|| (stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("501"))|| (stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("502"))|| (stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("506"))|| (stkPushResponse.getCode() != null && stkPushResponse.getCode().equalsIgnoreCase("999"))){
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                pushNumberL.setVisibility(View.VISIBLE);
                                                pushNumber.setVisibility(View.VISIBLE);
                                                submitDetails.setVisibility(View.VISIBLE);
                                                confirmPayment.setVisibility(View.GONE);
                                                progressBar.setVisibility(View.GONE);

                                                showErrorFromThread(stkPushResponse.getMessage());
                                            }
                                        });
                                    }
                                }else{
                                    // Any other unaccepted response also shows the server's
                                    // message and restores entry, but it additionally hides
                                    // eazzyconfirmPayment and the error row.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                linearLayouterror.setVisibility(View.GONE);
                                                submitDetails.setVisibility(View.VISIBLE);
                                                pushNumberL.setVisibility(View.VISIBLE);
                                                pushNumber.setVisibility(View.VISIBLE);
                                                eazzyconfirmPayment.setVisibility(View.GONE);
                                                confirmPayment.setVisibility(View.GONE);
                                                showErrorFromThread(stkPushResponse.getMessage());
                                            }
                                        });
                                    }
                                }

                            }    catch (final PgwSdkException e) {
                                // A PgwSdkException from the push call itself restores the number
                                // entry and shows the exception message.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            linearLayouterror.setVisibility(View.GONE);
                                            submitDetails.setVisibility(View.VISIBLE);
                                            pushNumberL.setVisibility(View.VISIBLE);
                                            pushNumber.setVisibility(View.VISIBLE);
                                            confirmPayment.setVisibility(View.GONE);
                                            confirmPayment.setVisibility(View.GONE);
                                            showErrorFromThread(e.getMessage());
                                        }
                                    });
                                }
                            }
                        }
                    });
                }else if(paymentchannel.equalsIgnoreCase("mpesapush")){
                    com.talneto.pgw_sdk_android.api.mpesaPush.Customer customer = new com.talneto.pgw_sdk_android.api.mpesaPush.Customer(pushNumber.getText().toString(),"KE");
                    // The request carries serviceIdMpesa and reference instead of channel and
                    // cOrderId. The amount string is built the same way, for example "105.0".
                    com.talneto.pgw_sdk_android.api.mpesaPush.Transaction transaction = new com.talneto.pgw_sdk_android.api.mpesaPush.Transaction(Float.toString(subTAmountI + feesCharge), "bill  pay", serviceIdMpesa,reference);

                    final MpesaPushPayments MpesaPushPayments = new MpesaPushPayments(customer,transaction);
                    AppExecutors.getInstance().networkIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final MpesaPushPaymentsResponse stkPushResponse = PgwNetworkSource.getInstance().MpesaPushPayments(MpesaPushPayments);
                                // The request counts as accepted only when the status equals this
                                // full sentence, ignoring case; a null status or any other wording
                                // is not treated as accepted.
                                if ((stkPushResponse.getStatus()!= null && stkPushResponse.getStatus().equalsIgnoreCase("Success. Request accepted for processing"))) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                // The overlay is hidden during this polling, unlike
                                                // the "equitelpush" flow; only the number entry and
                                                // submitDetails disappear.
                                                progressBar.setVisibility(View.GONE);
                                                submitDetails.setVisibility(View.GONE);
                                                pushNumberL.setVisibility(View.GONE);
                                                pushNumber.setVisibility(View.GONE);
                                                // This Timer is created on the UI thread and stored
                                                // in pushTimer so onDestroy can cancel it.
                                                final java.util.Timer timer = new java.util.Timer();
                                                pushTimer = timer;
                                                // The first check runs after 20 s and then every 10
                                                // s. Each tick hands the blocking query to the
                                                // network pool, so the Timer thread is free for the
                                                // next tick.
                                                timer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        AppExecutors.getInstance().networkIO().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {

                                                                    // The order is looked up by cOrderId, the same query
                                                                    // as the confirmPayment handler. A detached fragment
                                                                    // drops the result.
                                                                    final PaymentQueryResp queryPayResp = PgwNetworkSource.getInstance().queryPayment(cOrderId);
                                                                    if (getActivity() == null) {
                                                                        return;
                                                                    }
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // "true" or "success", ignoring case, counts as
                                                                            // paid. The timer is cancelled before the
                                                                            // confirmation replaces this fragment.
                                                                            if (queryPayResp.getStatus().equalsIgnoreCase("true") || queryPayResp.getStatus().equalsIgnoreCase("success")) {
                                                                                timer.cancel();
                                                                                progressBar.setVisibility(View.GONE);
                                                                                String refType = preferences.getString("ref", "");
                                                                                if (!refType.isEmpty() || refType != null) {
                                                                                    reference = queryPayResp.getTransactionId();
                                                                                }
                                                                                FragmentTransaction pushFragment = getActivity().getSupportFragmentManager().beginTransaction();
                                                                                pushFragment.replace(R.id.contentView, MobileWalletConfirmationFragment.newInstance(cName, cMail, cOrderId, subTAmountI, fee, subTAmountI + fee, reference)).addToBackStack("CardSummaryFragment").commit();

                                                                            } else {
                                                                                // The first unpaid result stops polling and reveals
                                                                                // confirmPayment so the payer can re-check manually
                                                                                // through that handler.
                                                                                timer.cancel();

                                                                                if (getActivity() != null) {
                                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                                        public void run() {
                                                                                            progressBar.setVisibility(View.GONE);
                                                                                            confirmPayment.setVisibility(View.VISIBLE);

                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                } catch (final PgwSdkException e) {
                                                                    // On a query error only the overlay is cleared. The
                                                                    // timer keeps running, so the next tick 10 s later
                                                                    // retries.
                                                                    if (getActivity() != null) {
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                progressBar.setVisibility(View.GONE);

                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }
                                                        });

                                                    }
                                                }, 20000,10000 );
                                            }
                                        });
                                    }
                                }
                                else if (stkPushResponse.getResponse_status()!= null && (stkPushResponse.getResponse_status().equalsIgnoreCase("error")|| stkPushResponse.getResponse_status().equalsIgnoreCase("failure") )) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                pushNumberL.setVisibility(View.VISIBLE);
                                                pushNumber.setVisibility(View.VISIBLE);
                                                submitDetails.setVisibility(View.VISIBLE);
                                                confirmPayment.setVisibility(View.GONE);
                                                progressBar.setVisibility(View.GONE);

                                                showErrorFromThread(stkPushResponse.getResponse_msg());
                                            }
                                        });
                                    }
                                }
                            }    catch (final PgwSdkException e) {
                                // A PgwSdkException from the push call restores the number entry
                                // and shows the exception message.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            linearLayouterror.setVisibility(View.GONE);
                                            submitDetails.setVisibility(View.VISIBLE);
                                            pushNumberL.setVisibility(View.VISIBLE);
                                            pushNumber.setVisibility(View.VISIBLE);
                                            confirmPayment.setVisibility(View.GONE);
                                            confirmPayment.setVisibility(View.GONE);
                                            showErrorFromThread(e.getMessage());
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });


        return rootView;
    }

    /**
     * Stops any pending polling so no query or fragment transaction fires after the fragment is
     * gone. The volatile field is read once into t, so the null check and the cancel apply to the
     * same timer.
     */
    @Override
    public void onDestroy() {
        Timer t = pushTimer;
        if (t != null) {
            t.cancel();
        }
        super.onDestroy();
    }
    /**
     * Shows message text in a dialog built from custom_dialog_layout, posted to the UI thread so
     * callers on any thread can use it. It also hides the progress overlay. When the fragment is
     * detached, getActivity is null and nothing is shown.
     */
    private void showErrorFromThread(final String error) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    final Dialog dialog = new Dialog(getContext());
                    dialog.setContentView(R.layout.custom_dialog_layout);
                    dialog.setTitle("OOPs");

                    // set the custom dialog components - text and button
                    TextView text = (TextView) dialog.findViewById(R.id.textView);
                    // The server text "Bad Request", ignoring case, is replaced with a generic
                    // sentence. Every other message is shown as received.
                    if("Bad Request".equalsIgnoreCase(error)){
                        text.setText("We encountered an error ");
                    }else{
                        text.setText(error);
                    }

                    Button dialogButton = (Button) dialog.findViewById(R.id.dismiss);
                    // if button is clicked, close the custom dialog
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
    /**
     * Fills the summary and all instruction rows for the paybill options, makes them and
     * confirmPayment visible, and bolds part of two steps. Callers decide which step text lands in
     * which view by argument position, so the bold offsets apply to whatever text is passed as
     * stepTwoTxt and stepThreeTxt.
     */
    public void setData(int imageId, String name, String mail, String orderIdTxt, String subTotalTxt, float fees, float total, int walletImageId, String howToPayTxt, String stepOneTxt, String stepTwooTxt, String stepTwoTxt, String stepThreeTxt, String stepFourTxt, String stepFiveTxt, String stepSixTxt ) {
        one.setVisibility(View.VISIBLE);
        two.setVisibility(View.VISIBLE);
        three.setVisibility(View.VISIBLE);
        four.setVisibility(View.VISIBLE);

        five.setVisibility(View.VISIBLE);

        six.setVisibility(View.VISIBLE);

        seven.setVisibility(View.VISIBLE);

        confirmPayment.setVisibility(View.VISIBLE);

        SpannableStringBuilder str = new SpannableStringBuilder(stepThreeTxt);
        // Bolds from offset 12 to finalAmountString length + 13, exclusive. For "Enter amount
        // 105.5 KES" with finalAmountString "105.5" (5 characters), the span covers offsets 12 to
        // 17: the space and "105.5". stepThreeTxt must be at least that long, or setSpan throws
        // IndexOutOfBoundsException.
        str.setSpan(new StyleSpan(Typeface.BOLD), 12, finalAmountString.toCharArray().length + 12 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableStringBuilder str11 = new SpannableStringBuilder(stepTwoTxt);
        // Bolds characters 6 up to cOrderId.length() + 2 of the text passed as stepTwoTxt, with
        // the end kept between 6 and the text length.
        // Example: cOrderId "ORD123" (6 characters) gives the span 6..8.
        str11.setSpan(new StyleSpan(Typeface.BOLD), 6, Math.min(Math.max(cOrderId.toCharArray().length + 2, 6), str11.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        // The avatar is a red round badge showing the first character of name. name must hold at
        // least one character, or substring throws.
        imageText = name.substring(0, 1);
        TextDrawable mDrawable = TextDrawable.builder().buildRound(imageText, Color.RED);
        profileImage.setImageDrawable(mDrawable);
        companyName.setText(name);
        companyMail.setText(mail);
        orderId.setText("Order ID # " + orderIdTxt);
        // Both values are truncated to whole numbers before subtracting. For example, total 105.5
        // and subtotal "100.0" give a fee of 5, so the fee shows "5.00" and the total shows
        // "105.00", not 105.50.
        float merchantFee = (int) total - (int) Float.parseFloat(subTotalTxt);
        subtotalAmount.setText(String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(subTotalTxt)));
        transactionFee.setText(String.format(Locale.ENGLISH, "%.2f", merchantFee));
        totalAmount.setText(String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(subTotalTxt) + merchantFee));
        walletImage.setImageResource(walletImageId);
        howToPayText.setText(howToPayTxt);

        stepOne.setText(stepOneTxt);
        stepTwoo.setText(stepTwooTxt);
        stepTwo.setText(str11);

        stepThree.setText(str);
        stepFour.setText(stepFourTxt);
        stepFive.setText(stepFiveTxt);
        stepSix.setText(stepSixTxt);

    }
    /**
     * Fills the summary for the push options, shows row one, the number field and submitDetails,
     * and stores channel in paymentchannel, which selects the submitDetails branch. The header,
     * avatar and amounts are computed the same way as in setData.
     */
    public void setDataPush(int imageId, String name, String mail, String orderIdTxt, String subTotalTxt, float fees, float total, int walletImageId, String howToPayTxt, String steOneTxt, String stepOwo, String mobileno,String channel) {
        one.setVisibility(View.VISIBLE);
        submitDetails.setVisibility(View.VISIBLE);
        paymentchannel =channel;
        pushNumber.setVisibility(View.VISIBLE);
        // Keeps the text after the first '-' and prefixes "0", so "254-7001" becomes "07001".
        // mobileno must contain a '-', or the index 1 lookup throws
        // ArrayIndexOutOfBoundsException.
        String number = mobileno.split("-")[1];
        String number1 = "0"+number;

        pushNumber.setText(number1);
        imageText = name.substring(0, 1);
        TextDrawable mDrawable = TextDrawable.builder().buildRound(imageText, Color.RED);
        profileImage.setImageDrawable(mDrawable);
        companyName.setText(name);
        companyMail.setText(mail);
        orderId.setText("Order ID # " + orderIdTxt);
        // Same truncating fee calculation as setData, so the total shown is the subtotal plus a
        // whole-number fee.
        float merchantFee = (int) total - (int) Float.parseFloat(subTotalTxt);
        subtotalAmount.setText(String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(subTotalTxt)));
        transactionFee.setText(String.format(Locale.ENGLISH, "%.2f", merchantFee));
        totalAmount.setText(String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(subTotalTxt) + merchantFee));
        walletImage.setImageResource(walletImageId);
        howToPayText.setText(howToPayTxt);

        stepOne.setText(steOneTxt);
    }

}
