/*
 * Shows the final confirmation for a wallet payment: the merchant name, order id and transaction
 * reference taken from the fragment arguments. It then ends the host activity with RESULT_OK and
 * an Intent holding "transactionRef" and "billReference". That result is sent by the confirm
 * button, the close button or the one-second timer, whichever fires first. While the root view has
 * focus, back-key presses are consumed, so the user cannot leave with back.
 */
package com.talneto.pgw_sdk_android.mobilemoneycheckout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.talneto.pgw_sdk_android.R;

/**
 * Reads its arguments in onCreateView. The ones newInstance writes are the only ones it reads.
 */
public class MobileWalletConfirmationFragment extends Fragment {

    public TextView cName, cEmail, orId, stepSix;
    public ImageView profileImage;
    public Button confirmButton;
    public ImageButton closeBtn;
    public String imageText,ORDER,reference,referenceOne;
    public String companyName, companyEmail;
    public float fee,subTamount;
    private Handler handler;

    private static final String COMPANY_NAME = "COMPANY_NAME";
    private static final String COMPANY_EMAIL = "COMPANY_EMAIL";
    private static final String SUBTOTAL_AMOUNT = "SUBTOTAL_AMOUNT";
    private static final String TRANS_FEE = "TRANS_FEE";
    private static final String REFERENCE = "REFERENCE";
    private static final String ORDER_ID = "ORDER_ID";



    public MobileWalletConfirmationFragment() {
        // Required empty public constructor
    }


    /**
     * Arguments go into a Bundle so they survive fragment re-creation; totalAmount is not stored.
     */
    public static Fragment newInstance(String name, String email, String orderId, float subtotal,float tranFee, float totalAmount, String mReference) {
        MobileWalletConfirmationFragment mobileWalletFragment = new MobileWalletConfirmationFragment();
        Bundle args=new Bundle();
        args.putString(COMPANY_NAME,name);
        args.putString(REFERENCE, mReference);
        args.putString(COMPANY_EMAIL,email);
        args.putString(ORDER_ID,orderId);
        args.putFloat(SUBTOTAL_AMOUNT, subtotal);
        args.putFloat(TRANS_FEE, tranFee);
        mobileWalletFragment.setArguments(args);
        return mobileWalletFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads REFERENCE from the host activity's Intent, not from the fragment arguments.
        reference = getActivity().getIntent().getStringExtra(REFERENCE);

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return false;

    }

    public void onBackPressed() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mobile_wallet_confirmation, container, false);
        // The view must be focusable and hold focus, or it receives no key events and the back key
        // is not intercepted.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        // Returns true for the back key's ACTION_DOWN, consuming it. All other keys and all
        // ACTION_UP events return false and continue normally.
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        confirmButton = (Button) v.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Result keys the caller reads: transactionRef holds the REFERENCE argument and
                // billReference holds the ORDER_ID argument.
                Intent data = new Intent();
                data.putExtra("transactionRef", referenceOne);
                data.putExtra("billReference", ORDER);

                getActivity().setResult(Activity.RESULT_OK,data);
                getActivity().finish();

            }
        });
        // Despite being a close button, it sends the same RESULT_OK payload as confirm.
        closeBtn = (ImageButton) v.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent data = new Intent();
                data.putExtra("transactionRef", referenceOne);
                data.putExtra("billReference", ORDER);

                getActivity().setResult(Activity.RESULT_OK,data);
                getActivity().finish();

            }
        });
        profileImage = (ImageView) v.findViewById(R.id.profile_image);
        cName = (TextView) v.findViewById(R.id.company_name);
        cEmail = (TextView) v.findViewById(R.id.company_email);
        orId = (TextView) v.findViewById(R.id.order_id);
        stepSix = (TextView) v.findViewById(R.id.stepSix);
        // newInstance must have supplied COMPANY_NAME, because the name is shown and its first
        // character feeds the drawable.
        companyName  = getArguments().getString(COMPANY_NAME);
        companyEmail = getArguments().getString(COMPANY_EMAIL);
        fee = getArguments().getFloat(TRANS_FEE);
        subTamount = getArguments().getFloat(SUBTOTAL_AMOUNT);
        referenceOne = getArguments().getString(REFERENCE);
        ORDER = getArguments().getString(ORDER_ID);

        cName.setText(companyName);
        cEmail.setText(companyEmail);
        orId.setText("Order ID  # "+ORDER);
        // Needs a non-empty company name; substring(0,1) of "" throws.
        imageText =  companyName.substring(0,1);
        stepSix.setText("Transaction Ref : "+referenceOne);
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(imageText, Color.RED);
        profileImage.setImageDrawable(drawable);

        // The Handler is created on the main thread, so the runnable runs there. After 1000 ms it
        // finishes the activity with the same result as the buttons, even if the user has not
        // tapped anything. The timer is cancelled when the view is destroyed.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent data = new Intent();
                data.putExtra("transactionRef", referenceOne);
                data.putExtra("billReference", ORDER);

                getActivity().setResult(Activity.RESULT_OK,data);
                getActivity().finish();

            }
        }, 1000);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message on this handler, including the
        // delayed finish.
        handler.removeCallbacksAndMessages(null);
    }

}
