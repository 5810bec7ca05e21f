/*
 * Takes the payment details that WorkerPayments puts in the launching intent, shows the amount to
 * pay, and collects three smile ratings and a comment for the worker. Pressing the pay button
 * checks that all three ratings are set, then opens PayWorkerConfirmationFragment with the intent
 * data and a Rating built from the inputs. The fragment's onCompletePayRate callback ends the
 * activity with RESULT_OK, which WorkerPayments takes as a cue to reload.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.smilerating.SmileRating;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.attendance.PayRateListener;

import java.math.BigDecimal;

public class WorkerRatePayActivity extends IbuildAppCompatActivity implements View.OnClickListener, PayRateListener {


    TextView makePayment;
    EditText comment;
    TextView amountToPay;

    /**
     * These are static, so they are shared by every instance of this activity and overwritten on
     * each onCreate. The job id defaults to -1 when the extra is absent.
     */
    private static long jobID = -1;
    private static String hoursWorked = "";

    private SmileRating mSmileRatingSpeed;
    private SmileRating mSmileRatingProfessionalism;
    private SmileRating mSmileRatingQuality;
    double qualityRating;
    double professionalismRating;
    double speedRating;
    Intent intent;
    SessionManager session;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_rate_pay);
        session = SessionManager.session();

        intent = getIntent();

        jobID = Utils.getIntentLong(intent, ExtrasTag.job_id, -1);

        hoursWorked = Utils.getIntentString(intent, ExtrasTag.hours_worked);

        // Parsed from the amount string, which is the entered partial amount or the three-decimal
        // balance, and used only for display.
        BigDecimal totalAmount = Utils.newCurrencyDecimal(Utils.getIntentString(intent, ExtrasTag.amount) );

        setSupportActionBar(findViewById(R.id.toolbar));

        if (getSupportActionBar() != null){
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(Utils.getIntentString(intent, ExtrasTag.name));

            Utils.setNavigationOnClickListener(findViewById(R.id.toolbar), v -> finish());
        }

        initViews();

        // Formatted with the currency of the current session user.
        final String paidAmount = CurrencyQuantity.prettyString(totalAmount, session.getCurrentUserCurrency());
        amountToPay.setText(paidAmount);
    }

    private void initViews() {
        makePayment = findViewById(R.id.makePayment);
        makePayment.setOnClickListener(this);

        comment = findViewById(R.id.feedback_comment);

        amountToPay = findViewById(R.id.amountToPay);
        mSmileRatingProfessionalism = findViewById(R.id.pumanry_rating);
        mSmileRatingSpeed = findViewById(R.id.speed_rating);
        mSmileRatingQuality = findViewById(R.id.quality_rating);
        Typeface appFont = AppConfig.getAppFont(this);
        mSmileRatingSpeed.setTypeface(appFont);

        mSmileRatingProfessionalism.setTypeface(appFont);
        mSmileRatingQuality.setTypeface(appFont);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.makePayment:
                validateRatingInputSelected();
                break;
            default:
                break;
        }
    }


    /**
     * Ratings are checked in the order quality, speed, professionalism. A rating of 0 means
     * nothing was selected, and the first unset one shows a toast and stops. Only when all three
     * are set is a Rating built, carrying the free-text comment.
     */
    private void validateRatingInputSelected() {
        if (mSmileRatingQuality.getRating() == 0){
            Utils.toast(WorkerRatePayActivity.this, getString(R.string.select_a_rating_for_quality), Toast.LENGTH_LONG);
        }else if (mSmileRatingSpeed.getRating() == 0){
            Utils.toast(WorkerRatePayActivity.this, getString(R.string.select_a_rating_for_speed), Toast.LENGTH_LONG);
        }else if (mSmileRatingProfessionalism.getRating() == 0) {
            Utils.toast(WorkerRatePayActivity.this, getString(R.string.select_a_rating_for_professionalism), Toast.LENGTH_LONG);
        }else {
            professionalismRating = mSmileRatingProfessionalism.getRating();
            qualityRating = mSmileRatingQuality.getRating();
            speedRating = mSmileRatingSpeed.getRating();

            Rating workerRating = new Rating();
            workerRating.setSum_professionalism(professionalismRating);
            workerRating.setSum_quality(qualityRating);
            workerRating.setSum_speed(speedRating);
            workerRating.setReview(comment.getText().toString());

            startConfirmation(workerRating);
        }
    }


    private void startConfirmation( Rating workerRating) {
        FragmentManager fragmentMGR = getSupportFragmentManager();
        Double lotsDelivered;
        String[] segmentsIds;
        // Lots are read only when the jobType extra equals "piecework". For any other job type
        // null is passed to the confirmation fragment.
        if (Utils.getIntentString(intent, ExtrasTag.jobType).equals("piecework")) {
            lotsDelivered = Utils.getIntentDouble(intent, ExtrasTag.lotsDelivered);

        }else{
            lotsDelivered = null;
        }
        segmentsIds = Utils.getIntentStringArray(intent, ExtrasTag.timeSegments);

        // The amount is read again from the intent here, not from the value shown on screen. This
        // activity is passed as the listener that receives onCompletePayRate.
        PayWorkerConfirmationFragment payWorkerConfirmationFragment =  PayWorkerConfirmationFragment
                .newInstance( Utils.getIntentString(intent, ExtrasTag.name),
                        hoursWorked,
                        Utils.newCurrencyDecimal( Utils.getIntentString(intent, ExtrasTag.amount) ),
                        lotsDelivered,
                        jobID,
                        Utils.getIntentLong(intent, ExtrasTag.worker, -1) ,
                        segmentsIds,
                        workerRating,
                        this
                );

        payWorkerConfirmationFragment.show(fragmentMGR, "worker_pay_rate_confirmation" );
    }

    @Override
    public void onCompletePayRate() {
        // The caller checks only RESULT_OK. The "results" extra with value 200 goes back alongside
        // it.
        Intent intent = Utils.Intent();
        intent.putExtra("results", 200);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
