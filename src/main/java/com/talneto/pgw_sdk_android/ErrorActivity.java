/*
 * Shows an error screen with the merchant's name, email and a round red avatar made from the first
 * character of the name. Callers build the launching Intent with newInstance, which stores the
 * extras under the MESSAGE, COMPANY_NAME and COMPANY_EMAIL keys. onCreate reads the name and email
 * back under those same keys. The close and confirm buttons both finish with RESULT_CANCELED, so a
 * caller using startActivityForResult gets the same outcome from either one. showErrorFromThread
 * builds its dialog on the UI thread, so it can be called from worker threads.
 */
package com.talneto.pgw_sdk_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amulyakhare.textdrawable.TextDrawable;

public class ErrorActivity extends AppCompatActivity {

    /**
     * Extra keys shared by newInstance and onCreate. If the two sides disagree on a key, the field
     * reads back as null.
     */
    private static final String MESSAGE = "MESSAGE";
    private static final String COMPANY_NAME = "COMPANY_NAME";
    private static final String COMPANY_EMAIL = "COMPANY_EMAIL";
    private static final String REFERENCE = "REFERENCE";
    private static final String TRANS_FEE = "TRANS_FEE";
    private static final String SUBTOTAL_AMOUNT= "SUBTOTAL_AMOUNT";
    private static final String ORDER_ID= "ORDER_ID";



    public ImageView closeBtn;
    public Button ConfirmBtn;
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




    public static Intent newInstance(Context ctx, String errorMsg, String mcompanyName, String mcompanyEmail) {

        Intent intent = new Intent(ctx, ErrorActivity.class);
        Bundle args = new Bundle();
        args.putString(MESSAGE, errorMsg);
        args.putString(COMPANY_EMAIL, mcompanyEmail);
        args.putString(COMPANY_NAME, mcompanyName);
        intent.putExtras(args);

        // The profile image is derived from the initial letter of the company's name which is supplied in the data argument

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_error);

        // The view is cast to ImageButton, so close_btn in fragment_error must be an ImageButton
        // or a subclass of it, or onCreate throws ClassCastException.
        closeBtn = (ImageButton) findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_CANCELED tells a result-waiting caller that the flow did not complete.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Confirm behaves exactly like close: it sets the same result code and then finishes.
        ConfirmBtn = (Button) findViewById(R.id.confirm_button);
        ConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });


        Intent intent = getIntent();

        companyName = intent.getStringExtra(COMPANY_NAME);
        companyEmail = intent.getStringExtra(COMPANY_EMAIL);

        profileImage = (ImageView)findViewById(R.id.profile_image);
        cName = (TextView) findViewById(R.id.company_name);
        cEmail = (TextView)findViewById(R.id.company_email);
        stepSix = (TextView)findViewById(R.id.stepOne);

        cName.setText(companyName);
        cEmail.setText(companyEmail);

        // substring(0, 1) takes the first UTF-16 character, so the name extra must be non-null and
        // non-empty or onCreate throws.
        imageText = companyName.substring(0, 1);

        //IMAGE TEXT
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(imageText, Color.RED);

        profileImage.setImageDrawable(drawable);
    }



    private void showErrorFromThread(final String error) {

        // runOnUiThread runs the Runnable at once when already on the UI thread and posts it
        // otherwise. Either way, the Dialog is created on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(ErrorActivity.this);
                dialog.setContentView(R.layout.custom_dialog_layout);
                dialog.setTitle("OOPs");


                TextView textView = (TextView) dialog.findViewById(R.id.textView);
                // The text "Bad Request", in any letter case, is replaced by a generic message.
                // Any other text is shown as given, so error must be non-null.
                if(error.equalsIgnoreCase("Bad Request")){
                    textView.setText("We encountered an error ");
                }else{
                    textView.setText(error);
                }


                Button dismissButton = (Button) dialog.findViewById(R.id.dismiss);
                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss closes only the dialog; the activity stays open.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }
}
