/*
 * Shows the card summary layout. A caller builds it through newInstance, which packs card number,
 * expiry, first and last name, country and CVV into the fragment's argument bundle before
 * returning it.
 */
package com.talneto.pgw_sdk_android.cardcheckout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talneto.pgw_sdk_android.R;

public class CardSumarryFragment extends Fragment {

    /**
     * Bundle keys: each value newInstance stores is filed under one of these names, and the same
     * key must be used to read it back.
     */
    private static final String CARD_NUMBER = "CARD_NUMBER";
    private static final String EXP_DATE = "EXP_DATE";
    private static final String FIRST_NAME = "FIRST_NAME";
    private static final String LAST_NAME = "LAST_NAME";
    private static final String COUNTRY = "COUNTRY";
    private static final String CVV = "CVV";


    public static Fragment newInstance(String cardNumber, String expDate, String firstName, String lastName, String country, String cvv){

        CardSumarryFragment fragment = new CardSumarryFragment();
        Bundle bundle = new Bundle();

        bundle.putString(CARD_NUMBER, cardNumber);
        bundle.putString(EXP_DATE, expDate);
        bundle.putString(FIRST_NAME, firstName);
        bundle.putString(LAST_NAME, lastName);
        bundle.putString(CVV, cvv);
        bundle.putString(COUNTRY, country);

        // Arguments set before the fragment is attached are restored by the framework when it
        // recreates the fragment, unlike plain fields.
        fragment.setArguments(bundle);
        return fragment;

    }


    /**
     * The framework recreates fragments through this no-arg constructor, which is why data travels
     * in the arguments bundle rather than constructor parameters.
     */
    public CardSumarryFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_card_sumarry, container, false);
    }

}
