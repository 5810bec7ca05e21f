/*
 * Builds the launch intent for this screen in newInstance, carrying company name, email and
 * subtotal as string extras. onCreate only sets the activity layout.
 */
package com.talneto.pgw_sdk_android.eazzyappcheckout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talneto.pgw_sdk_android.R;

public class EazzyAppActivity extends AppCompatActivity {

    public static Intent newInstance(Context context, String companyName, String companyEmail, String subTotalAmou){

        Bundle bundle = new Bundle();
        bundle.putString("companyName", companyName);
        bundle.putString("companyEmail", companyEmail);
        // The key is spelled subtotalAmount with a lowercase t, and any reader of the extra must
        // use that exact spelling.
        bundle.putString("subtotalAmount", subTotalAmou);

        Intent intent = new Intent(context, EazzyAppActivity.class);
        intent.putExtras(bundle);


        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eazzy_app);
    }
}
