/*
 * Shows a screen where a worker is rated on professionalism, speed and quality, a written review
 * is taken, and a job timesheet is validated for payment. CreateView wires the views and shows the
 * session's timesheet total. The send button copies the three ratings and the review into fields,
 * then opens a confirmation dialog. Proceeding submits the rating and sends a PUT to the job's
 * timesheet approval endpoint, with the session's stored JSON object as the body. onResume either
 * rebuilds the media list from shared preferences or clears them, depending on a session flag, and
 * every visibility call in the file keeps the add-photo controls hidden.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.libraries.smilerating.SmileRating;
import global.ibuild.modules.projects_module.adapters.ImagesSingleItemAdapterUploading;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered on all three SmileRating views as both smiley and rating listener, though both
 * callbacks are empty; ratings are read only when the send button is pressed.
 */
public class WorkerTimesheetValidationFragment extends IbuildFragment implements SmileRating.OnSmileySelectionListener, SmileRating.OnRatingSelectedListener {

    private iBUILDEditText notesET;
    private LinearLayoutManager mLayoutManagerMediaItems;
    private RecyclerView mRecyclerMediaItems;
    private SessionManager session;
    /**
     * Static, so every instance of this fragment shares one list; processIncomingMediaItems clears
     * it before refilling it.
     */
    private static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
    private ImagesSingleItemAdapterUploading mediaSingleItemAdapter;
    private iBUILDTextView addPhotoTextView;
    private ImageView addPhotoImageButton;
    private SmileRating mSmileRatingFragmentProfessionalism,mSmileRatingFragmentSpeed,mSmileRatingFragmentQuality;
    private ProgressDialog pDialog;
    /**
     * Set in the send button handler and read later by the dialog's proceed button, so validation
     * uses the values captured at the moment of the click.
     */
    private String professionalismRatingString, qualityRatingString, speedRatingString, reviewString;


    @Override
    public View CreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ratingreviews,container,false);

        session = SessionManager.session();
        pDialog = new ProgressDialog(getActivity());
        addPhotoTextView = (iBUILDTextView) view.findViewById(R.id.addphototext);
        //initially set to gone so that the other layout can dictate if to show there or to show here
        addPhotoTextView.setVisibility(View.GONE);
        addPhotoImageButton = (ImageView) view.findViewById(R.id.addphototextimage);
        addPhotoImageButton.setVisibility(View.GONE);
        final iBUILDTextView noteTitle = (iBUILDTextView) view.findViewById(R.id.note_title);
        final iBUILDTextView amountTitle = (iBUILDTextView) view.findViewById(R.id.amount_title);
        final iBUILDTextView ratingsTitle = (iBUILDTextView) view.findViewById(R.id.ratings_title);
        final iBUILDTextView ratingQualityText = (iBUILDTextView) view.findViewById(R.id.rating_quality);
        final iBUILDTextView ratingSpeedText = (iBUILDTextView) view.findViewById(R.id.rating_speed);
        final iBUILDTextView ratingProfessionalismText = (iBUILDTextView) view.findViewById(R.id.rating_professionalism);
        notesET = (iBUILDEditText) view.findViewById(R.id.quotationedittext);
        final iBUILDTextView mAmountText= (iBUILDTextView) view.findViewById(R.id.amount_text);
        mRecyclerMediaItems = (RecyclerView) view.findViewById(R.id.my_recycler_view_mealtypes);
        final iBUILDButton sendRequestsButton = (iBUILDButton) view.findViewById(R.id.send_requests);

        //ratings
        mSmileRatingFragmentProfessionalism = (SmileRating) view.findViewById(R.id.ratingView_onfragment_professionalism);
        mSmileRatingFragmentSpeed = (SmileRating) view.findViewById(R.id.ratingView_onfragment_speed);
        mSmileRatingFragmentQuality = (SmileRating) view.findViewById(R.id.ratingView_onfragment_quality);

        //set listeners for the smile and ratings
        mSmileRatingFragmentSpeed.setOnSmileySelectionListener(this);
        mSmileRatingFragmentSpeed.setOnRatingSelectedListener(this);
        mSmileRatingFragmentQuality.setOnSmileySelectionListener(this);
        mSmileRatingFragmentQuality.setOnRatingSelectedListener(this);
        mSmileRatingFragmentProfessionalism.setOnSmileySelectionListener(this);
        mSmileRatingFragmentProfessionalism.setOnRatingSelectedListener(this);

        //set font
        Typeface appFont = AppConfig.getAppFont(getActivity());

        mSmileRatingFragmentSpeed.setTypeface(appFont);
        mSmileRatingFragmentProfessionalism.setTypeface(appFont);
        mSmileRatingFragmentQuality.setTypeface(appFont);



        addPhotoTextView.setTypeface(appFont);
        noteTitle.setTypeface(appFont);
        amountTitle.setTypeface(appFont);
        ratingsTitle.setTypeface(appFont);
        ratingQualityText.setTypeface(appFont);
        ratingSpeedText.setTypeface(appFont);
        ratingProfessionalismText.setTypeface(appFont);
        sendRequestsButton.setTypeface(appFont);
        mAmountText.setTypeface(appFont);
        notesET.setTypeface(appFont);


        // The total comes from the session rather than from the fragment's arguments, so the
        // session must already hold the timesheet being viewed.
        mAmountText.setText(CurrencyQuantity.prettyString(session.getTimesheetBeingViewed_TOTAL()));


        //Manage media items
        mediaSingleItemAdapter = new ImagesSingleItemAdapterUploading(getActivity(),mediaItemsList,getActivity());
        mRecyclerMediaItems.setHasFixedSize(true);
        mRecyclerMediaItems.setLayoutManager(mLayoutManagerMediaItems);
        mRecyclerMediaItems.setAdapter(mediaSingleItemAdapter);


        // Wipes any image names left from an earlier pick before the screen first shows, and the
        // recycler starts hidden to match.
        clearSharedPreferencesForMedias();
        mRecyclerMediaItems.setVisibility(View.GONE);

        addPhotoTextView.setOnClickListener(new IbuildClickListener(this,addPhotoTextView) {
            @Override
            public void Click(View v) {
                Intent intent = Utils.Intent(getActivity(), Gallery.class);
                Utils.putIntentExtra(intent,ExtrasTag.title, "Select Images");
                Utils.putIntentExtra(intent,ExtrasTag.mode, 2);

                //max selection is set to 5 for now
                Utils.putIntentExtra(intent,ExtrasTag.maxSelection, 5);
                // The request code 7686 must match the value checked in onActivityResult.
                Utils.startActivityForResult(WorkerTimesheetValidationFragment.this,intent,7686);

            }
        });


        sendRequestsButton.setOnClickListener(new IbuildClickListener(this,sendRequestsButton) {
            @Override
            public void Click(View v) {

                //get values from the rating
                professionalismRatingString = ""+mSmileRatingFragmentProfessionalism.getRating();
                qualityRatingString = ""+mSmileRatingFragmentQuality.getRating();
                speedRatingString = ""+mSmileRatingFragmentSpeed.getRating();
                reviewString = notesET.getText().toString();

                // Only the review text is required; the ratings are not checked. An empty review
                // shows a toast and stops before the confirmation dialog.
                if (reviewString.equals("")){
                    Utils.toast(getActivity(), R.string.kindly_write_a_review);
                    return;
                }

                //validate the timesheet with the info provided
                initiateConfirmationDialog(getString(R.string.validate_timesheet), getString(R.string.are_you_sure_you_want_to_validate_this_timesheet_));

            }
        });


        //set gone because we want to make it dynamic
        addPhotoTextView.setVisibility(View.GONE);
        addPhotoImageButton.setVisibility(View.GONE);
        ratingsTitle.setText(R.string.rate_worker_);


        amountTitle.setText(R.string.total_amount_to_be_paid);

        sendRequestsButton.setText(R.string.validate_and_rate_worker);
        notesET.setHint(R.string.write_review_here___);
        noteTitle.setText(R.string.brief_worker_review_);
        addPhotoImageButton.setVisibility(View.GONE);
        addPhotoTextView.setVisibility(View.GONE);


        return view;
    }

    /**
     * The dialog is built on SharedMainActivity.mContext, not on this fragment's activity. When
     * the shared activity is not reported visible, the method returns without a dialog and nothing
     * is validated.
     */
    private void initiateConfirmationDialog(final String title, String message) {
        Context mContext = null;
        if (AppController.issharedActivityVisible()){
            mContext = SharedMainActivity.mContext;
        }
        if (mContext == null) return ;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        //come back to the page
                    }
                })
                .setPositiveButton(R.string.proceed,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        // The rating submission is started first, with "job", the job id, a null
                        // argument and the business id, and then the timesheet validation request
                        // follows.
                        AppConfig.submitRating("job", session.getJobBeingViewed_ID(), null, session.getBusinessBeingViewedId(), reviewString , qualityRatingString, professionalismRatingString, speedRatingString, getActivity());
                        validateTimesheet(  );
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    @Override
    public void onActivityResult ( int requestCode, int resultCode, final Intent data ) {
        super.onActivityResult(requestCode,resultCode,data);
        // A cancelled or failed pick from request 7686 is ignored here. A successful pick is not
        // handled in this method either; onResume rebuilds the list when the session flag is set.
        if (requestCode == 7686 && resultCode != Activity.RESULT_OK) {
            Utils.doNothing();
        }
    }



    private void clearSharedPreferencesForMedias() {
        // Clears every key in the "SelectedCategoriesNames" preferences file, not only image
        // entries; apply writes the change asynchronously.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SelectedCategoriesNames",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Resets the picking flag first, so a later onResume takes the clearing branch unless the flag
     * is set again.
     */
    private void processIncomingMediaItems() {
        session.setIsUserFromPickingImages(false);
        //Get media item names
        mediaItemsList.clear();
        A_Simple_Name_Model item;


        String[] channelsNames = getChannelsNamesFromPrefs();

        // The list was just cleared, so this check always passes and a placeholder named
        // "initialicon" always sits at index 0 ahead of the picked names.
        if (mediaItemsList.size() == 0) {
            item = new A_Simple_Name_Model();
            item.setName("initialicon");
            mediaItemsList.add(item);
        }

        // Appends one model for each name returned by getChannelsNamesFromPrefs. Two names give a
        // list of size 3.
        for (int i = 0; i < channelsNames.length; i++) {
            item = new A_Simple_Name_Model();
            item.setName(channelsNames[i]);
            mediaItemsList.add(item);
        }

        mediaSingleItemAdapter.dataList = mediaItemsList;
        mediaSingleItemAdapter.notifyDataSetChanged();

        // A size of 1 means only the placeholder is present, so no image was picked.
        if (mediaItemsList.size()==1){
            mRecyclerMediaItems.setVisibility(View.GONE);
            addPhotoTextView.setVisibility(View.GONE);
            addPhotoImageButton.setVisibility(View.GONE);
        }else{
            mRecyclerMediaItems.setVisibility(View.VISIBLE);
            addPhotoTextView.setVisibility(View.GONE);
            addPhotoImageButton.setVisibility(View.GONE);


        }
        // Runs after both branches, so the recycler is visible whatever the count.
        mRecyclerMediaItems.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume () {
        super.onResume();

        // The session flag decides the branch: when it is set, the picked images are loaded;
        // otherwise the stored selection is cleared and the list is hidden.
        if (session.IsUserFromPickingImages()){
            //set to gone because this layout will dictate the visibility of the item
            addPhotoTextView.setVisibility(View.GONE);
            processIncomingMediaItems();
            mRecyclerMediaItems.setVisibility(View.VISIBLE);
        }else{
            clearSharedPreferencesForMedias();
            mRecyclerMediaItems.setVisibility(View.GONE);

            // Applies when the current milestone process is "data" or "completion".
            if (session.getMilestoneCurrentProcess().equals("data") || session.getMilestoneCurrentProcess().equals("completion")){
                addPhotoTextView.setVisibility(View.GONE);
            }
        }


        // Runs after both branches, so the add-photo controls end hidden on every resume.
        addPhotoImageButton.setVisibility(View.GONE);
        addPhotoTextView.setVisibility(View.GONE);

    }



    /**
     * Builds a new ProgressDialog on each call and replaces the field, so the hide calls in the
     * request callbacks act on the dialog shown most recently.
     */
    private void showPDialog(String title) {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(true);
        pDialog.setMessage(title);
        if (!pDialog.isShowing())
            pDialog.show();
    }


    private void validateTimesheet() {
        showPDialog("Validating Timesheet...");

        // For example, a job id of 42 gives the JOBS base followed by "/42/timesheetapproval".
        String API_ENDPOINT = AppConfig.JOBS()+"/"+session.getJobBeingViewed_ID() +"/timesheetapproval";

        JSONObject jsonObjectFilled = new JSONObject();


        // If reading the session object throws, the error is reported with the endpoint and the
        // empty JSONObject created above is sent as the body.
        try {
            jsonObjectFilled = session.getJsonObjectBeingPassed();
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),this,API_ENDPOINT);
        }

        // Copied into a final local so the anonymous listener and the exception handler can refer
        // to it.
        final JSONObject jsonObjectToSend = jsonObjectFilled;


        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.PUT, API_ENDPOINT,
                jsonObjectToSend,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse (final JSONObject response) {

                        // The progress dialog is hidden before the response is checked, so it
                        // closes on success and on a rejected request alike.
                        pDialog.hide();


                        try {
                            // On success the user is told the milestone is validated and the
                            // worker paid, and the host activity is finished. Otherwise the
                            // server's "message" text is shown and the screen stays open.
                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())){
                                Utils.toast(getActivity(),R.string.milestone_validated_and_worker_paid);
                                getActivity().finish();
                            } else {
                                Utils.toast(getActivity(), response.getString("message"));
                            }
                        } catch ( Exception e ) {
                            // Also catches a response that has no "message" key, and reports the
                            // endpoint, the request body and the response.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),this,API_ENDPOINT,jsonObjectToSend,response);
                        }

                    }
                }, error -> {
            // On a network or server error the dialog is hidden and the host activity is finished
            // before the error toast is shown.
            pDialog.hide();
            getActivity().finish();
            Utils.toastException(getActivity(),error);
        }) {
            @Override
            public Map<String, String> getHeaders () {
                // Headers are built from the current session on each call, with this fragment
                // passed along.
                return AppConfig.getHeadersForJsonUSER(session,WorkerTimesheetValidationFragment.this);
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued under the tag "re_login_social", so cancelling that tag also
        // cancels this request.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");

    }

    /**
     * Left empty; the selected smiley has no effect until the send button reads getRating.
     */
    @Override
    public void onSmileySelected (int smiley, boolean reselected) {

    }

    /**
     * Left empty; as with the smiley callback, the level is read only through getRating when
     * sending.
     */
    @Override
    public void onRatingSelected (int level, boolean reselected) {

    }

}
