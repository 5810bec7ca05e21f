/*
 * Lets the user pick up to five images from a gallery picker, shows them in a horizontal list and
 * uploads them to the gallery of the business being viewed. Creating the view opens the picker at
 * once. The picked names are read back by getChannelsNamesFromPrefs in onResume, but only when the
 * session flag for picking images is set. Uploads skip the "initialicon" placeholder kept at index
 * 0 and run one background task per image. Each task appends the server's file location to a
 * shared JSON array, and when the task for the last index finishes, that array is posted to the
 * business gallery endpoint.
 */
package global.ibuild.modules.template_files.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.template_files.adapters.ImagesSingleItemAdapterUploadingTemplate;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadMultipleImagesTOGalleryFragmentTemplate extends IbuildFragment {
    private static String TAG = UploadMultipleImagesTOGalleryFragmentTemplate.class.getSimpleName();
    /**
     * Static, so the picked list and its adapter outlive this fragment instance and are shared
     * with any other instance. Once filled from the picker, index 0 holds the "initialicon"
     * placeholder and the real file names follow it.
     */
    public static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<A_Simple_Name_Model>();
    public static ImagesSingleItemAdapterUploadingTemplate mediaSingleItemAdapter;
    private iBUILDTextView addPhotoTextView;
    private RecyclerView mRecyclerMediaItems;
    private View mView;
    private SessionManager session;
    private iBUILDButton uploadImagesButton;
    /**
     * Static dialog, replaced each time the view is created. It is used both while files upload
     * and during the final gallery request.
     */
    private static ProgressDialog pDialog;
    /**
     * Collects the reformatted server location from each finished upload. It is reset on every
     * upload click and sent under "files" once the last upload finishes.
     */
    private JSONArray mediaFilesUploadedJSONArray = new JSONArray();

    @Override
    public View CreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view kept from an earlier call may still sit in its old parent, so it is detached
        // before a new one is inflated.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        try {
            mView = inflater.inflate(R.layout.fragment_uploadinggallery_template, container, false);
        } catch (final InflateException e) {
           // If inflation fails, mView keeps its previous value, which is null on the first call.
           Utils.ignoreException(e);
        }
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(true);
        session = SessionManager.session();
        // Cleared here so the onResume that follows view creation takes the reset branch instead
        // of loading picked names.
        session.setIsUserFromPickingImages(false);
        String bizUrlName = session.getBusinessBeingViewedName().replace(" ", "").toLowerCase();
        String baseUrl = AppConfig.SERVER();
        mRecyclerMediaItems = (RecyclerView) mView.findViewById(R.id.my_recycler_view_mealtypes);
        addPhotoTextView = (iBUILDTextView) mView.findViewById(R.id.addphototext);
        final ProgressBar busyRightNowProgressBarBusinessDetailsScreen = (ProgressBar) mView.findViewById(R.id.other_businesses_progressbar);
        // Tints the spinner with the accent colour; SRC_IN keeps the drawable's shape and replaces
        // its colour.
        busyRightNowProgressBarBusinessDetailsScreen.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        /* declarations */
        final RecyclerView listView = (RecyclerView) mView.findViewById(R.id.other_businesses_list);
        NestedScrollView nestedScrollViewShowingCategories = (NestedScrollView) mView.findViewById(R.id.nestedview);
        ImageView verificationBadgeImage = (ImageView) mView.findViewById(R.id.verification_badge_image);
        ImageView logoImageBusinessDetailsScreen = (ImageView) mView.findViewById(R.id.imageView2);
        iBUILDTextView businessNameBusinessDetailsScreen = (iBUILDTextView) mView.findViewById(R.id.item_title);
        iBUILDTextView bussTypeandPriceRange = (iBUILDTextView) mView.findViewById(R.id.item_info);
        iBUILDTextView businessShortDescriptionBusinessDetailsScreen = (iBUILDTextView) mView.findViewById(R.id.item_details);
        iBUILDTextView ratingsNumberText = (iBUILDTextView) mView.findViewById(R.id.ratings_number_text);
        iBUILDTextView readyToAnswerMsgsTV = (iBUILDTextView) mView.findViewById(R.id.rating_text_tag);
        iBUILDTextView respond_time_response_rate_single_details_businessTV = (iBUILDTextView) mView.findViewById(R.id.respond_time_response_rate_single_details_businessTV);
        iBUILDTextView callTV = (iBUILDTextView) mView.findViewById(R.id.call_text);
        iBUILDTextView messageBizTitle = (iBUILDTextView) mView.findViewById(R.id.sendrequesttitle);
        iBUILDTextView yourRequestTitle = (iBUILDTextView) mView.findViewById(R.id.other_businesses);
        iBUILDEditText messageBizEdt = (iBUILDEditText) mView.findViewById(R.id.quotationedittext);
        Switch messageBizSwitch = (Switch) mView.findViewById(R.id.switch1);
        uploadImagesButton = (iBUILDButton) mView.findViewById(R.id.send_requests);
        LinearLayoutManager llm = new LinearLayoutManager(mView.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(llm);
        Typeface typeface = AppConfig.getAppFont(getActivity());
        businessNameBusinessDetailsScreen.setTypeface(typeface);
        bussTypeandPriceRange.setTypeface(typeface);
        businessShortDescriptionBusinessDetailsScreen.setTypeface(typeface);
        ratingsNumberText.setTypeface(typeface);
        readyToAnswerMsgsTV.setTypeface(typeface);
        respond_time_response_rate_single_details_businessTV.setTypeface(typeface);
        callTV.setTypeface(typeface);
        messageBizTitle.setTypeface(typeface);
        yourRequestTitle.setTypeface(typeface);
        messageBizSwitch.setTypeface(typeface);
        messageBizEdt.setTypeface(typeface);
        listView.setNestedScrollingEnabled(false);
        busyRightNowProgressBarBusinessDetailsScreen.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // Must run after uploadImagesButton and addPhotoTextView are assigned above, since both
        // listeners are attached to them.
        handleAllOnClickListeners(); /* general */
        /* horizontal list of picked media */
        LinearLayoutManager llmForMe = new LinearLayoutManager(mView.getContext());
        llmForMe.setOrientation(LinearLayoutManager.HORIZONTAL);
        // The adapter wraps the static list, so the clear and add calls in
        // processIncomingMediaItems change the data it shows.
        mediaSingleItemAdapter = new ImagesSingleItemAdapterUploadingTemplate(getActivity(), mediaItemsList, getActivity());
        mRecyclerMediaItems.setHasFixedSize(true);
        mRecyclerMediaItems.setLayoutManager(llmForMe);
        mRecyclerMediaItems.setAdapter(mediaSingleItemAdapter);
        // Drops names left from an earlier pick so they cannot be loaded into the list.
        clearSharedPreferencesForMedias();
        mRecyclerMediaItems.setVisibility(View.GONE);
        // Opens the picker straight away with mode 2, a five-image limit and request code 7686.
        // The chosen items are not read from the result; they reach the list through onResume.
        Intent intent = Utils.Intent(getActivity(), Gallery.class);
        Utils.putIntentExtra(intent, ExtrasTag.title,"Select Images");
        Utils.putIntentExtra(intent, ExtrasTag.mode,  2);
        Utils.putIntentExtra(intent, ExtrasTag.maxSelection,  5);
        Utils.startActivityForResult(this, intent, 7686);
        return mView;
    }

    /**
     * Wires the upload button to start one upload task per picked image. The "add photo" text
     * reopens the picker with the same settings used on create.
     */
    private void handleAllOnClickListeners() {
        uploadImagesButton.setOnClickListener(new IbuildClickListener(this, uploadImagesButton) {
            @Override
            public void Click(View v) {
                // Reset first so locations from an earlier run are not sent again.
                mediaFilesUploadedJSONArray = new JSONArray();
                pDialog.setMessage(getString(R.string.uploading___));
                pDialog.show();
                // A size below 2 means the list holds only the placeholder or nothing at all.
                if (mediaItemsList.size() < 2) {
                    Utils.toast(getActivity(), R.string.pick_some_photos_from_your_gallery);
                } else {
                    // Starts at 1 to skip the placeholder. Each task gets its own index as a
                    // string so that it can tell whether it is the last. For example, three picked
                    // images give a size of 4, tasks 1, 2 and 3 run, and task 3 triggers the send.
                    for (int i = 1; i < mediaItemsList.size(); i++) {
                        new UploadFilesToServer().execute(mediaItemsList.get(i).getName(), String.valueOf(i));
                    }
                }
            }
        });

        addPhotoTextView.setOnClickListener(new IbuildClickListener(this, addPhotoTextView) {
            @Override
            public void Click(View v) {
                Intent intent = Utils.Intent(UploadMultipleImagesTOGalleryFragmentTemplate.this.getActivity(), Gallery.class);
                Utils.putIntentExtra(intent, ExtrasTag.title,"Select Images");
                Utils.putIntentExtra(intent, ExtrasTag.mode,  2);
                Utils.putIntentExtra(intent, ExtrasTag.maxSelection,  5);
                Utils.startActivityForResult(UploadMultipleImagesTOGalleryFragmentTemplate.this, intent, 7686);
            }
        });
    }

    /**
     * Rebuilds the list from scratch: the placeholder first, then one entry per name returned by
     * getChannelsNamesFromPrefs. It then refreshes the adapter and swaps between the list and the
     * "add photo" text.
     */
    private void processIncomingMediaItems() {
        // Reset so a later resume without a new pick does not reload the same names.
        session.setIsUserFromPickingImages(false);// reset it to false
        mediaItemsList.clear();
        String[] categoryNamesIncomingFromImagePicker = getChannelsNamesFromPrefs();
        /*if mediaItemsList is empty, add "initialicon" as position 0*/
        if (mediaItemsList.size() == 0) {/* start with initialicon if nothing yet : initial for both add and remove */
            // The list was cleared just above, so this branch always runs and the placeholder
            // always ends up at index 0.
            A_Simple_Name_Model mediaObj = new A_Simple_Name_Model();
            mediaObj.setName("initialicon");
            mediaItemsList.add(mediaObj);
        }
        for (String categoryName : categoryNamesIncomingFromImagePicker) {
            A_Simple_Name_Model mediaObj = new A_Simple_Name_Model();
            mediaObj.setName(categoryName);
            mediaItemsList.add(mediaObj);
        }
        // This assigns the same static list object back to the adapter; notifyDataSetChanged is
        // what redraws it.
        mediaSingleItemAdapter.dataList = mediaItemsList;
        mediaSingleItemAdapter.notifyDataSetChanged();// causes the images added from picker to come out
        /*check size after processing incoming media from file picker: if it is only initialicon, then don't show recyclerview*/
        if (mediaItemsList.size() == 1) {
            // A size of 1 means the picker supplied no names, so only the prompt text is shown.
            mRecyclerMediaItems.setVisibility(View.GONE);
            addPhotoTextView.setVisibility(View.VISIBLE); /* show the text */
        } else {
            mRecyclerMediaItems.setVisibility(View.VISIBLE);
            addPhotoTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session flag decides whether this resume follows a pick. Otherwise the stored names
        // are wiped and the prompt is shown instead of the list.
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        } else {
            clearSharedPreferencesForMedias();
            mRecyclerMediaItems.setVisibility(View.GONE);
            addPhotoTextView.setVisibility(View.VISIBLE); /* show the text */
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Wraps the collected locations as {"files": [...]} before posting them.
     */
    private void processAllDataForSending(JSONArray mediaFilesUploadedJSONArray) {
        JSONObject postIt = new JSONObject();
        try {
            postIt.put("files", mediaFilesUploadedJSONArray);
        } catch (Exception e) {
           Utils.ignoreException(e);
        }
        Utils.LogI("DATA SUBMIT==>", postIt);
        submitRequestToBusinesses(postIt);
    }

    private void submitRequestToBusinesses(final JSONObject dataPayload) {
        pDialog.setMessage(getString(R.string.uploading_gallery_images___));
        Utils.showDialog(pDialog);
        // For a business id of 42 the path ends in business/42/addgalleryimages under
        // AppConfig.SERVER().
        String noticeUrl = AppConfig.SERVER() + "business/" + session.getBusinessBeingViewedId() + "/addgalleryimages";
        /*make the call*/
        IbuildJsonObjectRequest signInJsonObjectRequestFB = new IbuildJsonObjectRequest(Request.Method.POST,
                noticeUrl, dataPayload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is hidden before parsing, so it also closes when reading the response
                // throws.
                Utils.hideDialog(pDialog);
                try {
                    int errorCode = Utils.getErrorCode(response);
                    String responseMessage = response.getString("message");
                    Utils.toast(getActivity(), responseMessage);
                    // Only an error code of 1 keeps this screen open. Any other code closes the
                    // host activity after the message is shown.
                    if (errorCode!=1) {
                        getActivity().finish();
                    } else {
                        Utils.doNothing();
                    }
                } catch (Exception e) {
                    // Missing "message" or other parse failures are passed to the crash handler
                    // along with the payload, URL and response.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, dataPayload, noticeUrl, response);
                }
            }
        }, e -> {
            // Network or server errors hide the dialog and show the error without closing the
            // screen.
            Utils.hideDialog(pDialog);
            Utils.toastException(getActivity(), e);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built per request from the current session.
                return AppConfig.getHeadersForJsonUSER(session, UploadMultipleImagesTOGalleryFragmentTemplate.this);
            }
        };
        // Volley settings: an initial timeout of 0 ms, one retry and a backoff multiplier of 1.
        signInJsonObjectRequestFB.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        // The tag lets requests be cancelled by name through the queue.
        AppController.getInstance().addToRequestQueue(signInJsonObjectRequestFB, "re_login_social");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 7686 matches both picker launches. Neither outcome reads data from the
        // result.
        switch (requestCode) {
            case 7686:
                if (resultCode != Activity.RESULT_OK) {
                    Utils.doNothing();
                }
                break;
        }
    }

    /**
     * Clears every key in the "SelectedCategoriesNames" preferences. apply() updates memory at
     * once and writes to disk in the background.
     */
    private void clearSharedPreferencesForMedias() {
        SharedPreferences prefs = getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /*Uploading files*/
    private class UploadFilesToServer extends AsyncTask<String, Void, String> {
        /**
         * The index of this task's image in mediaItemsList, kept so onPostExecute can detect the
         * last upload.
         */
        String uploadIndex;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {
            // arg[0] is the on-device file name and arg[1] the list index as text.
            String filenameOnDevice = arg[0];
            uploadIndex = arg[1];
            String url;
            // Any file type other than "image" uses the video upload URL.
            if(session.getTypeOfFileBeingCurrentlyUploaded().equals("image"))
                url = session.getEnvironmentUrl() + "fileuploads/?type=image&category=project_image";
            else
                url = session.getEnvironmentUrl() + "fileuploads/?type=video&category=project_video";
            // Runs on a worker thread and returns the server's response body as text, which
            // onPostExecute then checks.
            return Utils.uploadVideoParameters(session, url, filenameOnDevice);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. A non-JSON result is shown to the user as it is.
            if (Utils.isValidJSON(result)) {
                JSONObject jObj = null;
                String uploadedLocation = null;
                try {
                    jObj = new JSONObject(result);
                    uploadedLocation = jObj.getString("data");
                    // A failed or unparsable upload adds nothing, so the array can hold fewer
                    // entries than images picked.
                    mediaFilesUploadedJSONArray.put(AppConfig.reformatMediaUrls(uploadedLocation));
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, result, jObj, uploadedLocation);
                }
            } else {
                Utils.toast(getActivity(), result);
            }
            // Tasks started with execute() use AsyncTask's default serial executor, so they finish
            // in submission order. The task with the last index therefore fires the send, even if
            // earlier uploads failed.
            if (Integer.valueOf(uploadIndex) == (mediaItemsList.size() - 1)) {
                Utils.LogI("UPLOADED FILES==> ", mediaFilesUploadedJSONArray);
                Utils.LogI("UPLOADED FILES LEN==> ", mediaFilesUploadedJSONArray.length());
                /*all data has been processed... now process them and send to bizz*/
                processAllDataForSending(mediaFilesUploadedJSONArray);
            }
            super.onPostExecute(result);
        }
    }/*Upload all Files*/

}
