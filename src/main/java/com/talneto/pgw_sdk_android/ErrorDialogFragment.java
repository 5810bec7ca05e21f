/*
 * Fragment version of the error screen, inflating the same fragment_error layout. newInstance
 * stores its single argument under COMPANY_NAME. onCreateView reads that back as the displayed
 * name and the source of the avatar letter. It also reads email, fee, subtotal, reference and
 * order id from the same arguments Bundle. The confirm button finishes the hosting activity rather
 * than just removing the fragment.
 */
package com.talneto.pgw_sdk_android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;

public class ErrorDialogFragment extends Fragment {

    private static final String COMPANY_NAME = "COMPANY_NAME";
    private static final String COMPANY_EMAIL = "COMPANY_EMAIL";
    private static final String REFERENCE = "REFERENCE";
    private static final String TRANS_FEE = "TRANS_FEE";
    private static final String SUBTOTAL_AMOUNT= "SUBTOTAL_AMOUNT";
    private static final String ORDER_ID= "ORDER_ID";



    public Button closeBtn;
    public FrameLayout frame;
    public ImageView profileImage;
    public TextView cName;
    public TextView cId;
    public TextView cEmail;
    public TextView stepSix;

    public String companyEmail;
    public String companyName;
    public String referenceOne;
    public String imageText;
    public float fee;
    public float subTamount;
    public String ORDER;




    public static Fragment newInstance(String message) {

        Fragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();

        // The message becomes the displayed company name, and its first character becomes the
        // avatar letter.
        args.putString(COMPANY_NAME, message);


        fragment.setArguments(args);

        // The profile image is derived from the initial letter of the company's name which is supplied in the data argument

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_error, container, false);

        closeBtn = (Button) rootView.findViewById(R.id.confirm_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the whole host activity. getActivity() returns null once the fragment
                // is detached.
                getActivity().finish();

            }
        });
        profileImage = (ImageView)rootView.findViewById(R.id.profile_image);
        cName = (TextView) rootView.findViewById(R.id.company_name);
        cEmail = (TextView)rootView.findViewById(R.id.company_email);
        stepSix = (TextView)rootView.findViewById(R.id.stepSix);
        frame = (FrameLayout)rootView.findViewById(R.id.contentView);

        // Keys that newInstance never sets come back as null for strings and 0.0f for floats.
        // Example: with only COMPANY_NAME set, email is null, fee is 0.0 and the reference is
        // null.
        companyName = getArguments().getString(COMPANY_NAME);
        companyEmail = getArguments().getString(COMPANY_EMAIL);
        fee = getArguments().getFloat(TRANS_FEE);
        subTamount = getArguments().getFloat(SUBTOTAL_AMOUNT);
        referenceOne = getArguments().getString(REFERENCE);
        ORDER = getArguments().getString(ORDER_ID);


        cName.setText(companyName);
        cEmail.setText(companyEmail);

        // The message must be non-empty here, or substring throws.
        imageText = companyName.substring(0, 1);
        // With no REFERENCE argument this shows "Expiry Ref : null", because string concatenation
        // renders null as "null".
        stepSix.setText("Expiry Ref : " + referenceOne);


        //IMAGE TEXT
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(imageText, Color.RED);

        profileImage.setImageDrawable(drawable);

        return rootView;
    }
}
