// Stand-in for the iPay88/iPay Africa checkout SDK (not served here: a local AAR with no Maven
// coordinates). The payment gateway can't be had, so no payment is ever made: this activity
// finishes at once with RESULT_CANCELED (not paid), whatever extras it was started with.
package com.ipay.iPaycheckout;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
