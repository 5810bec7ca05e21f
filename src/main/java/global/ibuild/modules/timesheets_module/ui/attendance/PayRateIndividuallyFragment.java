/*
 * Walks through every worker attendance from the given jobs, one per screen, showing name, skill,
 * hours and pay, and collecting three smiley ratings for each worker. onCreateDialog binds the
 * views, flattens the jobs' workers into one list and shows index 0. The next button validates the
 * input, stores a Rating on the current worker and advances. On the last worker it opens
 * PayWorkersConfirmationFragment and dismisses itself. The back button steps one worker back and
 * restores that worker's stored rating. The shared state is position, plus three rating fields
 * that hold the values last read or restored.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.hdodenhof.circleimageview.CircleImageView;

import global.ibuild.R;
import global.ibuild.libraries.smilerating.SmileRating;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils;

import java.util.ArrayList;
import java.util.List;

public class PayRateIndividuallyFragment extends IbuildDialogFragment implements View.OnClickListener {


    /**
     * Set by newInstance through setJobsList, so it must be assigned before the dialog is created.
     */
    List<Jobs_Model> jobsList = new ArrayList<>();
    /**
     * Flattened workers of all jobs, in job order; filled once in onCreateDialog.
     */
    List<Worker_Attendance> workers = new ArrayList<>();
    /**
     * Index into workers of the worker on screen; only showNewPayRatingScreen and
     * showPreviousPayRatingScreen change it.
     */
    int position = 0;

    SessionManager session;

    /**
     * Filled from the widgets after validation, or from a stored Rating when going back;
     * savePayRateToList reads them.
     */
    double professionalismRating;
    double qualityRating;
    double speedRating;

    CircleImageView profile;
    TextView workersCount;
    TextView workerName;
    TextView jobName;
    TextView hoursClocked;
    TextView hoursValidated;
    EditText amountToPay;

    ImageView nextScreen;
    TextView back;
    ImageView goBack;

    private PayRateListener mCallback;

    TimeSheetUtils utils;

    private SmileRating mSmileRatingSpeed;
    private SmileRating mSmileRatingQuality;
    private SmileRating mSmileRatingProfessionalism;


    public PayRateIndividuallyFragment(){
        session = SessionManager.session();
        utils  = new TimeSheetUtils();

    }

    /**
     * Data is passed through setters rather than an arguments bundle, so both values are in place
     * before onCreateDialog runs.
     */
    public static PayRateIndividuallyFragment newInstance(List<Jobs_Model> jobsList, PayRateListener listener) {

        PayRateIndividuallyFragment fragment = new PayRateIndividuallyFragment();
        fragment.setJobsList(jobsList);
        fragment.setmCallback(listener);
        return fragment;
    }

    public void setJobsList(List<Jobs_Model> jobsList) {
        this.jobsList = jobsList;
    }

    public void setmCallback(PayRateListener mCallback) {
        this.mCallback = mCallback;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The view is inflated with a null parent because the AlertDialog supplies the container,
        // hence the lint suppression.
        View v = getActivity().getLayoutInflater().inflate(R.layout.pay_workers_individually,null,false);
        initViews(v);
        // Must run before showNewItem, which indexes workers; with no workers at all,
        // workers.get(0) throws IndexOutOfBoundsException.
        getJobWorkers();
        showNewItem(position);

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
    }

    /**
     * Appends each job's attendance list in order, e.g. jobs with 2 and 3 workers give indexes 0–1
     * from the first job and 2–4 from the second.
     */
    private void getJobWorkers() {

        for(Jobs_Model job : jobsList){
            workers.addAll(job.getWorkerAttendanceList());
        }
    }

    /**
     * Checks run in a fixed order (quality, speed, professionalism, amount), so only the first
     * missing input is toasted; a widget rating of 0 means nothing is selected.
     */
    private void validateRatingInputSelected() {

        if(mSmileRatingQuality.getRating() == 0){
            Utils.toast(getActivity(),getString(R.string.select_a_rating_for_quality),Toast.LENGTH_LONG);
        }else if(mSmileRatingSpeed.getRating() == 0 ){
            Utils.toast(getActivity(),getString(R.string.select_a_rating_for_speed),Toast.LENGTH_LONG);
        }else if(mSmileRatingProfessionalism.getRating() == 0){
            Utils.toast(getActivity(),getString( R.string.select_a_rating_for_professionalism),Toast.LENGTH_LONG);
        }else if(amountToPay.getText().toString().isEmpty()){
            Utils.toast(getActivity(),getActivity().getString(R.string.select_amount_to_pay),Toast.LENGTH_LONG);
        }
        else{
            // The fields are copied first because savePayRateToList builds the Rating from them
            // rather than from the widgets.
            professionalismRating = mSmileRatingProfessionalism.getRating();
            qualityRating = mSmileRatingQuality.getRating();
            speedRating = mSmileRatingSpeed.getRating();

            savePayRateToList(position);
            showNewPayRatingScreen();


        }

    }

    private void showNewItem(int position) {

        Worker_Attendance  worker = workers.get(position);
        // The job is looked up by the worker's job id, and its skill name is shown as the job
        // label.
        Jobs_Model job = utils.getWorkerJobModel(worker.getJob_id(), jobsList);
        workerName.setText(String.format("%s %s",worker.getFirst_name(),worker.getLast_name()));
        jobName.setText(job.getSkillName());
        hoursClocked.setText(getActivity().getString(R.string.hours_clocked, AppConfig.format("%.1f",worker.getHours_today())));
        // Both hour labels are filled from getHours_today, formatted to one decimal, e.g. 7.25
        // shows as 7.3.
        hoursValidated.setText(getActivity().getString(R.string.hours_validated,AppConfig.format("%.1f",worker.getHours_today())));
        // The amount field is prefilled with the worker's timesheet total pay, so the empty check
        // only fails if the user clears it.
        amountToPay.setText(worker.getTimeSheet().getTotalPay().prettyString());

        // Counter is 1-based, e.g. position 2 of 5 workers shows 3 and 5.
        workersCount.setText(getActivity().getString(R.string.workers_or_jobs_count,position + 1,workers.size()));

        // When there is no avatar URL, Picasso is not called and the profile image is left as it
        // was.
        if(Utils.present(worker.getAvatar_url())){
            Utils.getPicasso(getActivity())
                    .load(worker.getAvatar_url())
                    .placeholder(Constants.defaultAvatar())
                    .error(Constants.defaultAvatar())
                    .into(profile);
        }

    }
    /**
     * Same display as showNewItem, plus restoring the rating; it is reached only after moving
     * forward, so the worker here already had its Rating set by savePayRateToList.
     */
    private void showPreviousItem(int position) {
        Worker_Attendance  worker = workers.get(position);
        Jobs_Model job = utils.getWorkerJobModel(worker.getJob_id(), jobsList);
        workerName.setText(String.format("%s %s",worker.getFirst_name(),worker.getLast_name()));
        jobName.setText(job.getSkillName());
        hoursClocked.setText(getActivity().getString(R.string.hours_clocked, AppConfig.format("%.1f",worker.getHours_today())));
        hoursValidated.setText(getActivity().getString(R.string.hours_validated,AppConfig.format("%.1f",worker.getHours_today())));
        amountToPay.setText(worker.getTimeSheet().getTotalPay().prettyString());
        showRatingForPreviousItem(worker.getRating());

        workersCount.setText(getActivity().getString(R.string.workers_or_jobs_count,position + 1,workers.size()));

        if(Utils.present(worker.getAvatar_url())){
            Utils.getPicasso(getActivity())
                    .load(worker.getAvatar_url())
                    .placeholder(Constants.defaultAvatar())
                    .error(Constants.defaultAvatar())
                    .into(profile);
        }

    }

    /**
     * A fresh Rating is built each time, so revisiting a worker and pressing next replaces its
     * earlier rating.
     */
    private void savePayRateToList(int position) {

        Rating rating = new Rating();
        rating.setSum_professionalism(professionalismRating);
        rating.setSum_quality(qualityRating);
        rating.setSum_speed(speedRating);
        workers.get(position).setRating(rating);

    }


    private void showNewPayRatingScreen() {

        // position indexes the flattened workers list
        if(position < workers.size() - 1) {

            // The ratings are cleared before the next worker is shown, so every new worker starts
            // with no smiley selected.
            ++position;
            deselectRatings();
            showNewItem(position);
            // The back controls are needed from the second worker onward, e.g. with 3 workers,
            // positions 0 and 1 advance and position 2 goes to confirmation.
            showBackButton();

        }else{

            // The confirmation is shown before this dialog is dismissed; workers.size() is passed
            // as the time-card count.
            triggerPaymentConfirmation();
            dismiss();

        }
    }

    private void showPreviousPayRatingScreen() {

        // At the first worker a back press does nothing.
        if(position > 0) {

            --position;
            // Called after the decrement, so the controls are hidden only on arriving back at
            // position 0.
            hideBackButton();
            // The widgets are cleared first, so any stored value outside 1–5 leaves its widget
            // unselected.
            deselectRatings();
            showPreviousItem(position);
        }

    }

    private void hideBackButton() {

        if (position == 0) {

            back.setVisibility(View.GONE);
            goBack.setVisibility(View.GONE);

        }
    }
    private void showBackButton() {
        // isShown also takes ancestor visibility into account; both controls are made visible
        // together.
        if (!back.isShown() && !goBack.isShown()) {

            back.setVisibility(View.VISIBLE);
            goBack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the exact values 1 to 5 are mapped. Any other value leaves that widget cleared by
     * deselectRatings and keeps the field's previous value.
     */
    private void showRatingForPreviousItem(Rating rating) {


        // The smile index is the rating minus one, e.g. a stored quality of 3 selects smile 2.
        if(rating.getSum_quality() == 1){
            mSmileRatingQuality.setSelectedSmile(0);
            qualityRating = 1;
        }else if(rating.getSum_quality() == 2){
            mSmileRatingQuality.setSelectedSmile(1);
            qualityRating = 2;
        }else if(rating.getSum_quality() == 3){
            mSmileRatingQuality.setSelectedSmile(2);
            qualityRating = 3;
        }else if(rating.getSum_quality() == 4){
            mSmileRatingQuality.setSelectedSmile(3);
            qualityRating = 4;
        }else if(rating.getSum_quality() == 5){
            mSmileRatingQuality.setSelectedSmile(4);
            qualityRating = 5;
        }

        if(rating.getSum_speed() == 1){
            mSmileRatingSpeed.setSelectedSmile(0);
            speedRating = 1;
        }else if(rating.getSum_speed() == 2){
            mSmileRatingSpeed.setSelectedSmile(1);
            speedRating = 2;
        }else if(rating.getSum_speed() == 3){
            mSmileRatingSpeed.setSelectedSmile(2);
            speedRating = 3;
        }else if(rating.getSum_speed() == 4){
            mSmileRatingSpeed.setSelectedSmile(3);
            speedRating = 4;
        }else if(rating.getSum_speed() == 5){
            mSmileRatingSpeed.setSelectedSmile(4);
            speedRating = 5;
        }

        if(rating.getSum_professionalism() == 1){
            mSmileRatingProfessionalism.setSelectedSmile(0);
            professionalismRating = 1;
        }else if(rating.getSum_professionalism() == 2){
            mSmileRatingProfessionalism.setSelectedSmile(1);
            professionalismRating = 2;
        }else if(rating.getSum_professionalism() == 3){
            mSmileRatingProfessionalism.setSelectedSmile(2);
            professionalismRating = 3;
        }else if(rating.getSum_professionalism() == 4){
            mSmileRatingProfessionalism.setSelectedSmile(3);
            professionalismRating = 4;
        }else if(rating.getSum_professionalism() == 5){
            mSmileRatingProfessionalism.setSelectedSmile(4);
            professionalismRating = 5;
        }

    }

    private void triggerPaymentConfirmation() {

        FragmentManager fm = getFragmentManager();
        PayWorkersConfirmationFragment paymentConfirmation = PayWorkersConfirmationFragment.newInstance(jobsList,workers.size(),mCallback);
        // This fragment is set as target, and the same jobsList and callback are handed on.
        paymentConfirmation.setTargetFragment(this,0);
        paymentConfirmation.show(fm,"pay_rate_confirmation");

    }


    private void initViews(View v) {

        profile = v.findViewById(R.id.profile_avatar);
        workersCount = v.findViewById(R.id.individuals_count);
        workerName = v.findViewById(R.id.worker_name);
        jobName = v.findViewById(R.id.job_name);
        hoursClocked = v.findViewById(R.id.hours_clocked);
        hoursValidated = v.findViewById(R.id.hours_validated);
        amountToPay = v.findViewById(R.id.amount_to_pay);
        // Only nextScreen and goBack get click listeners; the back TextView is shown or hidden
        // together with goBack.
        nextScreen = v.findViewById(R.id.next_screen);
        nextScreen.setOnClickListener(this);
        back = v.findViewById(R.id.back);
        goBack = v.findViewById(R.id.goBack);
        goBack.setOnClickListener(this);

        mSmileRatingProfessionalism = v.findViewById(R.id.smile_rating_professionalism);
        mSmileRatingSpeed = v.findViewById(R.id.smile_rating_speed);
        mSmileRatingQuality = v.findViewById(R.id.smile_rating_quality);

        // The app font is applied to all three rating widgets.
        Typeface t = AppConfig.getAppFont(getActivity());
        mSmileRatingSpeed.setTypeface(t);
        mSmileRatingProfessionalism.setTypeface(t);
        mSmileRatingQuality.setTypeface(t);

    }

    private void deselectRatings() {

        // -1 clears the selection, so getRating() returns 0 and validation will ask for a rating
        // again.
        mSmileRatingQuality.setSelectedSmile(-1);
        mSmileRatingProfessionalism.setSelectedSmile(-1);
        mSmileRatingSpeed.setSelectedSmile(-1);

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.next_screen:
                validateRatingInputSelected();
                break;

            // Last case, so the missing break has no effect.
            case R.id.goBack:
                showPreviousPayRatingScreen();

        }

    }


}
