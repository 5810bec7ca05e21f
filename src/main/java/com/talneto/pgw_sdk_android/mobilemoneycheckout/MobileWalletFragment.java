/*
 * Shows the wallet amount screen: it inflates its layout, finds the subtotal, fee and total text
 * views and the profile image, and sets all three texts to empty. It reads no arguments and adds
 * no listeners. Its other overrides only call through to the superclass.
 */
package com.talneto.pgw_sdk_android.mobilemoneycheckout;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talneto.pgw_sdk_android.R;

public class MobileWalletFragment extends Fragment {
    public TextView subtotalAmount, transactionFee, totalAmount;
    public ImageView profileImage;
    public String imageText;

    public MobileWalletFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mobile_wallet, container, false);
        subtotalAmount = (TextView) v.findViewById(R.id.subtotal_amount);
        transactionFee = (TextView) v.findViewById(R.id.transaction_fee);
        totalAmount = (TextView) v.findViewById(R.id.total_amount);
        profileImage = (ImageView) v.findViewById(R.id.profile_image);


        // The amount fields start blank; nothing in this class writes other values to them.
        subtotalAmount.setText("");
        transactionFee.setText("");
        totalAmount.setText("");
        return v;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

}
