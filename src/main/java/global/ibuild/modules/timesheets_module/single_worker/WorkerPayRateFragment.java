/*
 * Collects three smile ratings and a comment for a worker before payment, then opens a
 * confirmation dialog carrying the payment details. ViewCreated reads the job ID, hours worked and
 * amount from the arguments, shows the amount formatted in the user's currency and sets up a
 * toolbar that navigates up. Pressing the pay button checks that each rating is set, builds a
 * Rating and passes it, along with the argument values, to PayWorkerConfirmationFragment, with
 * this fragment registered as its PayRateListener. onCompletePayRate then navigates to the
 * viewWorkers destination.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigation;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.smilerating.SmileRating;
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.attendance.PayRateListener;

import java.math.BigDecimal;

public class WorkerPayRateFragment extends BaseFragment implements View.OnClickListener, PayRateListener {

    TextView makePayment;
    private SmileRating mSmileRatingProfessionalism;
    private SmileRating mSmileRatingSpeed;
    private SmileRating mSmileRatingQuality;
    /**
     * Static, so all instances of this class share it, and each ViewCreated overwrites it from the
     * arguments.
     */
    private static String hoursWorked = "";

    /**
     * Static like hoursWorked; it holds -1 until the arguments are first read.
     */
    private static long jobID = -1;
    double professionalismRating;
    double qualityRating;
    double speedRating;
    EditText comment;
    TextView amountToPay;

    Intent intent;

    SessionManager session;

    @Override
    protected View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_worker_rate_pay, container, false);
    }

    @Override
    protected void ViewCreated(View view, Bundle savedInstanceState) {
        super.ViewCreated(view, savedInstanceState);
        session = SessionManager.session();
        initViews(view);
        // The arguments are read here before any null check, so this fragment must be created with
        // a Bundle holding job_id, hours_worked and amount.
        jobID = getArguments().getLong(ExtrasTag.job_id.name());
        hoursWorked = getArguments().getString(ExtrasTag.hours_worked.name());
        String amounTotPay = getArguments().getString(ExtrasTag.amount.name());
        // The amount arrives as a string and is turned into a BigDecimal for currency formatting.
        BigDecimal queryAmount = Utils.newCurrencyDecimal(amounTotPay);

        if (getArguments() != null) {
            // This toolbar ID is taken from the com.ipay.iPaycheckout R class, not from this app's
            // R.
            Toolbar toolbar = view.findViewById(com.ipay.iPaycheckout.R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setTitle(getArguments().getString("name"));
            Utils.setNavigationOnClickListener(toolbar, v -> Navigation.findNavController(v).navigateUp());
            initHomeActionBar(toolbar);
        }

        initViews(view);
        // Formatted in the currency the session holds for the current user.
        String total = CurrencyQuantity.prettyString(queryAmount, session.getCurrentUserCurrency());
        amountToPay.setText(total);

    }

    private void initViews(View view) {

        makePayment = view.findViewById(R.id.makePayment);
        makePayment.setOnClickListener(this);
        comment = view.findViewById(R.id.feedback_comment);
        amountToPay = view.findViewById(R.id.amountToPay);
        mSmileRatingProfessionalism = view.findViewById(R.id.smile_rating_prof);
        mSmileRatingSpeed = view.findViewById(R.id.smile_rating_speed);
        mSmileRatingQuality = view.findViewById(R.id.smile_rating_qty);
        // All three rating widgets share the app font.
        Typeface face = AppConfig.getAppFont(myActivity());
        mSmileRatingSpeed.setTypeface(face);
        mSmileRatingProfessionalism.setTypeface(face);
        mSmileRatingQuality.setTypeface(face);
    }

    @Override
    public void onClick(View v) {
        // Only the pay button is handled; any other view ID falls through with no action.
        switch (v.getId()) {
            case R.id.makePayment:
                validateRatingInputSelected();
                break;
        }
    }

    private void validateRatingInputSelected() {
        // A zero rating means none was selected. Ratings are checked in the order quality, speed,
        // professionalism, and only the first zero gets a toast; for example, quality 4, speed 0
        // and professionalism 0 shows only the speed message.
        if (mSmileRatingQuality.getRating() == 0) {
            Utils.toast(myActivity(), getString(R.string.select_a_rating_for_quality), Toast.LENGTH_LONG);
        } else if (mSmileRatingSpeed.getRating() == 0) {
            Utils.toast(myActivity(), getString(R.string.select_a_rating_for_speed), Toast.LENGTH_LONG);
        } else if (mSmileRatingProfessionalism.getRating() == 0) {
            Utils.toast(myActivity(), getString(R.string.select_a_rating_for_professionalism), Toast.LENGTH_LONG);
        } else {
            // Each rating goes into its own sum field of the Rating, and the comment text becomes
            // the review.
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

    private void startConfirmation(Rating workerRating) {
        FragmentManager fm = myActivity().getSupportFragmentManager();

        String jobType = getArguments().getString(ExtrasTag.jobType.name());
        Double lotsDelivered = null;
        // Lots delivered is sent only when the job type is exactly piecework, read as an int and
        // widened to Double; every other type passes null.
        if (jobType.equals("piecework")){
            lotsDelivered = Double.valueOf(getArguments().getInt(ExtrasTag.lotsDelivered.name()));
        }
        String[] timeSheets = getArguments().getStringArray(ExtrasTag.timeSegments.name());
        // The amount is parsed again from the amount argument, the worker ID is read from the
        // worker key, and this fragment is passed in as the PayRateListener.
        PayWorkerConfirmationFragment payWorkerConfirmationFragment = PayWorkerConfirmationFragment.newInstance(  getArguments().getString(ExtrasTag.name.name()),
                                                                                                                hoursWorked,
                                                                                                                Utils.newCurrencyDecimal(getArguments().getString(ExtrasTag.amount.name())),
                                                                                                                lotsDelivered,
                                                                                                                jobID,
                                                                                    getArguments().getLong(ExtrasTag.worker.name()),
                                                                                                                timeSheets,
                                                                                                                workerRating,
                                                                                                                this);
        payWorkerConfirmationFragment.show(fm, "worker_pay_rate_confirmation");
    }

    @Override
    public void onCompletePayRate() {
        // Puts a results value of 200 on the intent returned by Utils.Intent(), then navigates to
        // the viewWorkers destination through the navHostFragment controller.
        Utils.Intent().putExtra("results", 200);
        Navigation.findNavController(myActivity(), R.id.navHostFragment)
                .navigate(R.id.viewWorkers);
    }

}
