/*
 * Steps through a list of jobs one at a time in a dialog, asking for quality, speed and
 * professionalism ratings for each job before payment is confirmed. The position field is the
 * cursor that ties everything together: onClick moves it forward after validation or backward, and
 * each move redraws the job's title, counter, total pay and a skill icon fetched over the network.
 * Saving a job writes one shared Rating onto every worker of that job, which is what lets the Back
 * button restore the smiles later. After the last job is saved, a PayWorkersConfirmationFragment
 * is shown with the rated jobs and the callback, and this dialog dismisses itself.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.smilerating.SmileRating;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.Skills_Model;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayRateByJobFragment extends IbuildDialogFragment implements View.OnClickListener{

    /**
     * Views looked up in initViews; every display method assumes initViews has already run through
     * onCreateDialog.
     */
    TextView workersCount, jobName, amountToPay;
    ImageView jobIcon;
    Button goBack, next;
    /**
     * Set by newInstance before the dialog is built; it must hold at least one job because
     * showInitialItem reads index 0 straight away.
     */
    List<Jobs_Model> jobsList = new ArrayList<>();
    /**
     * Flattened list of all workers across all jobs, filled in getJobWorkers; only its size is
     * used, as the worker count passed to the confirmation dialog.
     */
    List<Worker_Attendance> workers = new ArrayList<>();
    /**
     * Index into jobsList of the job on screen; it stays within 0 and jobsList.size() - 1 because
     * it only moves after a bounds check.
     */
    int position = 0;
    private PayRateListener mCallback;
    private SmileRating mSmileRatingQuality, mSmileRatingSpeed, mSmileRatingProfessionalism;
    /**
     * Last values read from the smile widgets on Next, or restored by showRatingForPreviousJob;
     * savePayRateToList copies them into the Rating it creates.
     */
    double qualityRating, speedRating, professionalismRating;
    SessionManager session = SessionManager.session();


    /**
     * Fills the job list and callback through setters on the new instance rather than through a
     * Bundle of arguments.
     */
    public static PayRateByJobFragment newInstance(List<Jobs_Model> jobs, PayRateListener callback){
        PayRateByJobFragment payRateFragment = new PayRateByJobFragment();
        payRateFragment.setJobsList(jobs);
        payRateFragment.setmCallback(callback);

        return payRateFragment;
    }

    public void setJobsList(List<Jobs_Model> jobsList) {
        this.jobsList = jobsList;
    }

    public void setmCallback(PayRateListener mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with a null parent because AlertDialog.Builder.setView attaches
        // it to the dialog.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.pay_workers_by_job, null, false);
        initViews(view);
        // Draws the job at the current position, which is 0 on first creation.
        showInitialItem(position);
        getJobWorkers();
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    private void getJobWorkers(){
        // Concatenates each job's attendance list, so a worker who appears under two jobs is
        // counted twice.
        for (Jobs_Model jobs : jobsList){
            workers.addAll(jobs.getWorkerAttendanceList());
        }
    }

    /**
     * Checks quality, then speed, then professionalism, and reports only the first one that is
     * missing; a rating of 0 means no smile is selected. The job is saved and the screen advances
     * only when all three are set.
     */
    private void validateRatingInputSelected(){
        if(mSmileRatingQuality.getRating() == 0){
            Utils.toast(getActivity(), getString(R.string.select_a_rating_for_quality), Toast.LENGTH_LONG);
        }else if(mSmileRatingSpeed.getRating() == 0){
            Utils.toast(getActivity(), getString(R.string.select_a_rating_for_speed), Toast.LENGTH_LONG);
        }else if(mSmileRatingProfessionalism.getRating() == 0){
            Utils.toast(getActivity(), getString(R.string.select_a_rating_for_professionalism), Toast.LENGTH_LONG);
        }else{
            professionalismRating = mSmileRatingProfessionalism.getRating();
            qualityRating = mSmileRatingQuality.getRating();
            speedRating = mSmileRatingSpeed.getRating();
            savePayRateToList(position);
            showNewPayRatingScreen();

        }
    }

    private void showInitialItem(int position){
        Jobs_Model job = jobsList.get(position);
        String name = job.getSkillName()+ " ("+job.getNumberOfApplicants()+")";
        jobName.setText(name);
        getAmountToPayForJob(job);
        // Counter arguments are one-based; for example, position 0 with three jobs passes 1 and 3.
        String val = getActivity().getString(R.string.workers_or_jobs_count, (position + 1), jobsList.size());
        workersCount.setText(val);
        // The skill is requested by id, and the icon is filled in later when the response arrives,
        // so the dialog shows without waiting for it.
        String url = AppConfig.SKILLS() + "/" + job.getSkillId();
        JSONArray jsonArray = Utils.makeSimpleListQueryBody(session, url);
        Response.Listener<JSONObject> serviceListener = response -> {
            try {
                Utils.LogI("RESPONSE", response);
                JSONArray skillsArray = response.optJSONArray("data");
                if (skillsArray != null) {

                    // Uses the nested data object of the first element only; an empty array throws
                    // a JSONException, which the catch below handles.
                    Skills_Model skills = Skills_Model.fromJson(skillsArray.getJSONObject(0).getJSONObject("data"));
                    String imageUrl = skills.getFeatured_image_link();
                    // getActivity() can be null if the response arrives after the fragment has
                    // been detached, so the image is only loaded while it is still attached.
                    if (Utils.present(imageUrl) && getActivity() != null) {
                        Utils.getPicasso(getActivity())
                                .load(imageUrl)
                                .placeholder(R.drawable.services_icons_carpentry)
                                .error(R.drawable.services_icons_carpentry)
                                .into(jobIcon);
                    } else {
                        // A missing or blank image link falls back to the same carpentry icon used
                        // as the placeholder and error image.
                        jobIcon.setImageResource(R.drawable.services_icons_carpentry);
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, url);
            }
        };

        IbuildJsonArrayRequest servicesRequest = Utils.makeSimpleListQuery(session, this, serviceListener,
                error -> {
                    // If an error occurs
                    Utils.doNothing(error);
                }, jsonArray);
        servicesRequest.setRetryPolicy(
                new DefaultRetryPolicy(0, // 0 timeout
                        1, // maxNumRetries
                        1.0f)); // backoffMultiplier
        AppController.getInstance().addToRequestQueue(servicesRequest);
    }

    /**
     * Same display steps as showInitialItem, plus restoring the ratings already given to this job.
     */
    private void showPreviousJob(int position){
        Jobs_Model job = jobsList.get(position);
        String name = job.getSkillName()+ " ("+job.getNumberOfApplicants()+")";
        jobName.setText(name);
        getAmountToPayForJob(job);
        String val = getActivity().getString(R.string.workers_or_jobs_count, (position + 1), jobsList.size());
        workersCount.setText(val);
        String url = AppConfig.SKILLS() + "/" + job.getSkillId();
        JSONArray jsonArray = Utils.makeSimpleListQueryBody(session, url);

        // The first worker of a job always carries a Rating here, because the screen only advances
        // past a job after savePayRateToList has rated its workers; the job must still have at
        // least one worker.
        showRatingForPreviousJob(job.getWorkerAttendanceList().get(0).getRating());

        Response.Listener<JSONObject> serviceListener = response -> {
            try {
                Utils.LogI("RESPONSE", response);
                JSONArray skillsArray = response.optJSONArray("data");
                if (skillsArray != null) {

                    Skills_Model skills = Skills_Model.fromJson(skillsArray.getJSONObject(0).getJSONObject("data"));
                    String imageUrl = skills.getFeatured_image_link();
                    if (Utils.present(imageUrl) && getActivity() != null) {
                        Utils.getPicasso(getActivity())
                                .load(imageUrl)
                                .placeholder(R.drawable.services_icons_carpentry)
                                .error(R.drawable.services_icons_carpentry)
                                .into(jobIcon);
                    } else {
                        jobIcon.setImageResource(R.drawable.services_icons_carpentry);
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, url);
            }
        };

        IbuildJsonArrayRequest servicesRequest = Utils.makeSimpleListQuery(session, this, serviceListener,
                error -> {
                    // If an error occurs
                    Utils.doNothing(error);
                }, jsonArray);
        servicesRequest.setRetryPolicy(
                new DefaultRetryPolicy(0, // 0 timeout
                        1, // maxNumRetries
                        1.0f)); // backoffMultiplier
        AppController.getInstance().addToRequestQueue(servicesRequest);
    }

    /**
     * Starts from an empty quantity with no currency. The first pay replaces it, and later pays
     * are combined with Utils.add; for example, pays of 100 and 50 give 100 after the first worker
     * and 150 after the second. A job with no workers shows the empty quantity.
     */
    private void getAmountToPayForJob(Jobs_Model job){
        CurrencyQuantity total =  new CurrencyQuantity();
        for (Worker_Attendance worker : job.getWorkerAttendanceList()){
            if(total.getCurrency() != null){
                total = Utils.add(total, worker.getTimeSheet().getTotalPay());
            }else{
                total = worker.getTimeSheet().getTotalPay();
            }
        }

        amountToPay.setText(total.prettyString());
    }

    private void savePayRateToList(int position){
        // A single Rating instance is shared by every worker of the job, so a later change to it
        // is seen by all of them.
        Rating rating = new Rating();
        rating.setSum_professionalism(professionalismRating);
        rating.setSum_quality(qualityRating);
        rating.setSum_speed(speedRating);

        for (Worker_Attendance worker : jobsList.get(position).getWorkerAttendanceList()){
            worker.setRating(rating);
        }
    }

    /**
     * Before the last job, advances and clears the smiles for the next one. On the last job, the
     * confirmation dialog opens and this one closes.
     */
    private void showNewPayRatingScreen(){
        if(position < jobsList.size() - 1){
            position = position + 1;
            deselectRatings();
            showInitialItem(position);
            // Going forward always leaves at least one earlier job, so Back becomes visible.
            showBackButton();
        }else{
            triggerPaymentConfirmation();
            this.dismiss();
        }
    }

    private void showPreviousPayRatingScreen(){
        if(position > 0){
            // The cursor is moved before hiding Back, so hideBackButton sees the new position and
            // hides the button only on the first job.
            position = position - 1;
            hideBackButton();
            // Smiles are cleared before restoring, so a stored value outside the whole numbers 0
            // to 5 shows as deselected.
            deselectRatings();
            showPreviousJob(position);
        }
    }


    private void hideBackButton(){
        // Only the first job has no earlier job, so the button is hidden only at position 0.
        if(position == 0)
            goBack.setVisibility(View.GONE);
    }

    private void showBackButton(){
        if(!goBack.isShown())
            goBack.setVisibility(View.VISIBLE);
    }

    /**
     * Only whole values 1.0 to 5.0 are mapped back onto a smile (TERRIBLE to GREAT), 0.0 onto none.
     * Any other value leaves that smile deselected and its field unchanged.
     */
    private void showRatingForPreviousJob(Rating rating){
        // Widget index is the value minus one; for example, a stored 3.0 selects smile index 2 and
        // sets qualityRating to 3.0, and 0.0 uses -1 to clear the selection.
        if(rating.getSum_quality() == 0.0){
            mSmileRatingQuality.setSelectedSmile(-1);
            qualityRating = 0.0;
        }else if(rating.getSum_quality() == 1.0){
            mSmileRatingQuality.setSelectedSmile(0);
            qualityRating = 1.0;
        }else if(rating.getSum_quality() == 2.0){
            mSmileRatingQuality.setSelectedSmile(1);
            qualityRating = 2.0;
        }else if(rating.getSum_quality() == 3.0){
            mSmileRatingQuality.setSelectedSmile(2);
            qualityRating = 3.0;
        }else if(rating.getSum_quality() == 4.0){
            mSmileRatingQuality.setSelectedSmile(3);
            qualityRating = 4.0;
        }else if(rating.getSum_quality() == 5.0){
            mSmileRatingQuality.setSelectedSmile(4);
            qualityRating = 5.0;
        }

        // Same mapping as quality, applied to speed.
        if(rating.getSum_speed() == 0.0){
            mSmileRatingSpeed.setSelectedSmile(-1);
            speedRating = 0.0;
        }else if(rating.getSum_speed() == 1.0){
            mSmileRatingSpeed.setSelectedSmile(0);
            speedRating = 1.0;
        }else if(rating.getSum_speed() == 2.0){
            mSmileRatingSpeed.setSelectedSmile(1);
            speedRating = 2.0;
        }else if(rating.getSum_speed() == 3.0){
            mSmileRatingSpeed.setSelectedSmile(2);
            speedRating = 3.0;
        }else if(rating.getSum_speed() == 4.0){
            mSmileRatingSpeed.setSelectedSmile(3);
            speedRating = 4.0;
        }else if(rating.getSum_speed() == 5.0){
            mSmileRatingSpeed.setSelectedSmile(4);
            speedRating = 5.0;
        }

        // Same mapping as quality, applied to professionalism.
        if(rating.getSum_professionalism() == 0.0){
            mSmileRatingProfessionalism.setSelectedSmile(-1);
            professionalismRating = 0.0;
        }else if(rating.getSum_professionalism() == 1.0){
            mSmileRatingProfessionalism.setSelectedSmile(0);
            professionalismRating = 1.0;
        }else if(rating.getSum_professionalism() == 2.0){
            mSmileRatingProfessionalism.setSelectedSmile(1);
            professionalismRating = 2.0;
        }else if(rating.getSum_professionalism() == 3.0){
            mSmileRatingProfessionalism.setSelectedSmile(2);
            professionalismRating = 3.0;
        }else if(rating.getSum_professionalism() == 4.0){
            mSmileRatingProfessionalism.setSelectedSmile(3);
            professionalismRating = 4.0;
        }else if(rating.getSum_professionalism() == 5.0){
            mSmileRatingProfessionalism.setSelectedSmile(4);
            professionalismRating = 5.0;
        }

    }

    private void triggerPaymentConfirmation(){
        // The confirmation dialog receives the same jobsList, whose workers now carry their
        // ratings, along with the flattened worker count and the callback this dialog was created
        // with.
        FragmentManager fm = getFragmentManager();
        PayWorkersConfirmationFragment payWorkersConfirmationFragment =
                PayWorkersConfirmationFragment.newInstance(jobsList, workers.size(), mCallback);
        // Registers this dialog as the target fragment with request code 0 before showing the
        // confirmation dialog under the tag pay_rate_confirmation.
        payWorkersConfirmationFragment.setTargetFragment(PayRateByJobFragment.this, 0);
        payWorkersConfirmationFragment.show(fm, "pay_rate_confirmation");
    }

    private void initViews(View view){
        // Both buttons route to onClick, and all three rating widgets use the app font from
        // AppConfig.
        workersCount = (TextView) view.findViewById(R.id.individuals_count);
        jobName = (TextView) view.findViewById(R.id.job_name_pay_rate);
        amountToPay = (TextView) view.findViewById(R.id.amount_to_pay);
        jobIcon = (ImageView) view.findViewById(R.id.job_icon);
        goBack = (Button) view.findViewById(R.id.goBackPayRate);
        goBack.setOnClickListener(this);
        next = (Button) view.findViewById(R.id.pay_workers);
        next.setOnClickListener(this);
        mSmileRatingProfessionalism = (SmileRating) view.findViewById(R.id.smile_rating_professionalism);
        mSmileRatingSpeed = (SmileRating) view.findViewById(R.id.smile_rating_speed);
        mSmileRatingQuality = (SmileRating) view.findViewById(R.id.smile_rating_quality);
        Typeface myFont = AppConfig.getAppFont(getActivity());
        mSmileRatingSpeed.setTypeface(myFont);
        mSmileRatingProfessionalism.setTypeface(myFont);
        mSmileRatingQuality.setTypeface(myFont);
    }

    private void deselectRatings(){
        // Index -1 clears a smile, the same value showRatingForPreviousJob uses for a stored
        // rating of 0.0.
        mSmileRatingQuality.setSelectedSmile(-1);
        mSmileRatingProfessionalism.setSelectedSmile(-1);
        mSmileRatingSpeed.setSelectedSmile(-1);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the pay_workers button validates and advances, and goBackPayRate
        // steps back one job.
        switch (v.getId()){
            case R.id.pay_workers:
                validateRatingInputSelected();
                break;
            case R.id.goBackPayRate:
                showPreviousPayRatingScreen();
                break;
        }
    }
}
