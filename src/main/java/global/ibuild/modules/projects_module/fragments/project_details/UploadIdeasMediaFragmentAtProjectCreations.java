/*
 * Runs the media and quotation step of project creation: the user picks images, each one is
 * uploaded to the file-upload endpoint, the returned file URLs are posted as documents of the
 * current project, and then the user's projects are fetched so the project details screen, the
 * dashboard and, if asked for, the bid screens can be opened. Picked names reach the fragment
 * through a session flag and shared preferences that onResume reads into the static
 * mediaItemsList. One async task per file appends its URL to mediaFilesUploadedJSONArray. When the
 * task for the last list entry finishes, it passes that array to processAllDataForSending, which
 * calls submitRequestToBusinesses and, on success, getProjects.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.adapters.ImagesSingleItemAdapterUploadingProjCreation;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose state lives partly in static fields and partly in SessionManager, so several
 * instances of it and the adapter read and write the same media list.
 */
public class UploadIdeasMediaFragmentAtProjectCreations extends IbuildFragment {

    /**
     * Static so the adapter built in CreateView is the one that processIncomingMediaItems
     * refreshes, even when a later instance runs it.
     */
    public static ImagesSingleItemAdapterUploadingProjCreation mediaSingleItemAdapter;
    private static final String TAG = UploadIdeasMediaFragmentAtProjectCreations.class.getSimpleName();
    private static ProgressDialog pDialog;
    private RecyclerView mRecyclerMediaItems;
    /**
     * Static list shared by the adapter, the upload loop and the completion check in
     * UploadFilesToServer. Index 0 is not uploaded by the upload loop.
     */
    public static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<A_Simple_Name_Model>();
    private View mView;
    private SessionManager session;
    private iBUILDTextView pageTitleQuestions,addPhotoTextView;
    private iBUILDButton requestQuotationsBtn,skipRequestingQuotesButton;
    private iBUILDButton uploadImagesButton;
    private SweetAlertDialog pDialogSweet;
    private List<DisplayableItem> otherBusinessesList = new ArrayList<>();
    /**
     * Collects the URL of each file the server accepted, in the order the upload tasks complete.
     * It is reset each time the upload button starts a new batch.
     */
    private JSONArray mediaFilesUploadedJSONArray = new JSONArray();

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Detaches any view kept from an earlier call from its old parent before a new layout is
        // inflated.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        // If inflation throws, mView keeps its previous value, and the lookups below use that
        // view.
        try {
            mView = inflater.inflate(R.layout.fragment_uploadinggallery_template, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(true);

        // Progress dialog that cannot be cancelled. It is shared by the upload, submit and
        // project-lookup steps, which each show or hide it.
        pDialogSweet = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        pDialogSweet.setCancelable(false);
        session = SessionManager.session();
        // onResume reads this flag to tell a return from the image picker from an ordinary resume.
        // Clearing it here makes a fresh view start in the non-picker branch.
        session.setIsUserFromPickingImages(false);
        // The file type chosen here selects the upload URL in UploadFilesToServer, the gallery
        // mode and the dialog title in submitRequestToBusinesses.
        session.setTypeOfFileBeingCurrentlyUploaded("image");
        String businessName = session.getBusinessBeingViewedName().replace(" ", "").toLowerCase();
        String SEVER_SHORT = AppConfig.SERVER();
        mRecyclerMediaItems = (RecyclerView) mView.findViewById(R.id.my_recycler_view_mealtypes);
        addPhotoTextView = (iBUILDTextView)mView.findViewById(R.id.addphototext);
        pageTitleQuestions = (iBUILDTextView)mView.findViewById(R.id.page_title);
        requestQuotationsBtn = (iBUILDButton)mView.findViewById(R.id.request_quotations);
        skipRequestingQuotesButton = (iBUILDButton)mView.findViewById(R.id.go_to_project);
        ProgressBar otherBusinessesProgress = (ProgressBar) mView.findViewById(R.id.other_businesses_progressbar);
        // Tints the spinner with the accent colour. It stays visible because the list it covers is
        // hidden below.
        otherBusinessesProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        RecyclerView otherBusinessesList = (RecyclerView) mView.findViewById(R.id.other_businesses_list);
        NestedScrollView mainNestedScrollView = (NestedScrollView) mView.findViewById(R.id.nestedview);

        ImageView verifiedTag = (ImageView) mView.findViewById(R.id.verification_badge_image);
        ImageView productImage = (ImageView) mView.findViewById(R.id.imageView2);
        iBUILDTextView businessNameText = (iBUILDTextView) mView.findViewById(R.id.item_title);
        iBUILDTextView businessType = (iBUILDTextView) mView.findViewById(R.id.item_info);
        iBUILDTextView businessLocation = (iBUILDTextView) mView.findViewById(R.id.item_details);
        iBUILDTextView businessRating = (iBUILDTextView) mView.findViewById(R.id.ratings_number_text);
        iBUILDTextView qualityText = (iBUILDTextView) mView.findViewById(R.id.rating_text_tag);
        iBUILDTextView serviceText = (iBUILDTextView) mView.findViewById(R.id.service);
        iBUILDTextView phoneNum = (iBUILDTextView) mView.findViewById(R.id.call_text);
        iBUILDTextView businessNeedsDetails = (iBUILDTextView) mView.findViewById(R.id.sendrequesttitle);
        iBUILDTextView businessOtherText = (iBUILDTextView) mView.findViewById(R.id.other_businesses);
        iBUILDEditText quotationDetailsEdittext = (iBUILDEditText) mView.findViewById(R.id.quotationedittext);
        Switch switchButton = (Switch) mView.findViewById(R.id.switch1);
        uploadImagesButton = (iBUILDButton) mView.findViewById(R.id.send_requests);

        // Vertical layout for the list of other businesses, separate from the horizontal layout
        // used for media thumbnails.
        RecyclerView.LayoutManager mlayoutManager = new LinearLayoutManager(mView.getContext());
        ((LinearLayoutManager) mlayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        otherBusinessesList.setLayoutManager(mlayoutManager);
        Typeface typeface = AppConfig.getAppFont(getActivity());
        businessNameText.setTypeface(typeface);
        businessType.setTypeface(typeface);
        businessLocation.setTypeface(typeface);
        businessRating.setTypeface(typeface);
        qualityText.setTypeface(typeface);
        serviceText.setTypeface(typeface);
        phoneNum.setTypeface(typeface);
        businessNeedsDetails.setTypeface(typeface);
        businessOtherText.setTypeface(typeface);
        requestQuotationsBtn.setTypeface(typeface);
        skipRequestingQuotesButton.setTypeface(typeface);
        switchButton.setTypeface(typeface);
        quotationDetailsEdittext.setTypeface(typeface);

        // Repair projects get a damage-photo title, but showQuotationingLayoutsDirect later
        // replaces this text.
        if (session.getSelectedProjectType() == ProjectType.REPAIR){
            pageTitleQuestions.setText(R.string.any_photos_of_damage);
        }

        // Nested scrolling is turned off so the list scrolls with the outer NestedScrollView
        // rather than on its own.
        otherBusinessesList.setNestedScrollingEnabled(false);
        otherBusinessesProgress.setVisibility(View.VISIBLE);
        otherBusinessesList.setVisibility(View.GONE);


        // Listeners are attached before the button labels are set below. This works because they
        // read the label when clicked, not when attached.
        handleAllOnClickListeners();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mView.getContext());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);

        // Binds the adapter to the static list, so changes made to mediaItemsList show up after
        // notifyDataSetChanged.
        mediaSingleItemAdapter = new ImagesSingleItemAdapterUploadingProjCreation(getActivity(), mediaItemsList, getActivity());
        mRecyclerMediaItems.setHasFixedSize(true);
        mRecyclerMediaItems.setLayoutManager(layoutManager);
        mRecyclerMediaItems.setAdapter(mediaSingleItemAdapter);
        // Clears stored picker names so that an earlier selection is not shown again in this view.
        clearSharedPreferencesForMedias();

        mRecyclerMediaItems.setVisibility(View.GONE);
        uploadImagesButton.setText(R.string.skip_this_step);
        addPhotoTextView.setText(R.string.add_images);
        pageTitleQuestions.setVisibility(View.VISIBLE);

        // Runs last, so its visibility and text settings override the ones just above: the upload
        // controls end up hidden and the quotation question and its two buttons are shown.
        showQuotationingLayoutsDirect();

        return mView;
    }

    /**
     * Sets the initial view to the quotation question. The first title text is replaced straight
     * away by the second, so only the question is shown.
     */
    private void showQuotationingLayoutsDirect() {

        addPhotoTextView.setVisibility(View.GONE);
        pageTitleQuestions.setText(R.string.images_upload_skipped);
        uploadImagesButton.setVisibility(View.GONE);
        mRecyclerMediaItems.setVisibility(View.GONE);
        pageTitleQuestions.setText(R.string.would_you_like_to_request_quotations_from_contractors_right_now_);
        requestQuotationsBtn.setVisibility(View.VISIBLE);
        skipRequestingQuotesButton.setVisibility(View.VISIBLE);
        skipRequestingQuotesButton.setText(R.string.save_as_draft);
    }


    private void handleAllOnClickListeners(){

        // The branch depends on the button's visible label. CreateView sets the skip label, and
        // onResume replaces it with the upload label after the picker returns.
        uploadImagesButton.setOnClickListener(new IbuildClickListener(this, uploadImagesButton) {
            @Override
            public void Click(View v) {

                String stringValue = uploadImagesButton.getText().toString();
                // When the label reads "Skip This Step", no upload happens and the project is
                // looked up without opening the bid screens.
                if (stringValue.equals("Skip This Step")){ // skipping upload images

                   getProjects(false);

                }else { // uploading photos

                    // Starts an empty array so URLs from an earlier batch are not sent with this
                    // one.
                    mediaFilesUploadedJSONArray = new JSONArray();
                    pDialogSweet.setTitleText(getString(R.string.uploading___));
                    pDialogSweet.show();

                    // A list with fewer than two entries is treated as having nothing to upload.
                    // Both branches show the same pick-photos message.
                    if (mediaItemsList.size() < 2){
                        if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")){
                            Utils.toast(getActivity(), R.string.pick_some_photos_from_your_gallery);
                        }else {
                            Utils.toast(getActivity(), R.string.pick_some_photos_from_your_gallery);
                        }
                    }else {

                        // Starts at 1 and gives each later entry its own task, with its name as
                        // the file path and its index as text. Example: a list of 3 starts tasks
                        // for indices 1 and 2, and the task with index 2 equals size minus 1, so
                        // it triggers sending.
                        for (int i = 1; i < mediaItemsList.size(); i++) {

                            String[] mediaDetails = new String[]{mediaItemsList.get(i).getName(), String.valueOf(i)};
                            new UploadFilesToServer().execute(mediaDetails);
                        }
                    }

                }

            }
        });

        addPhotoTextView.setOnClickListener(new IbuildClickListener(this, addPhotoTextView) {
            @Override
            public void Click(View v) {

                // Opens the multi-picker with request code 7686, which onActivityResult checks.
                // The mode extra limits the picker to images (2) or videos (3), and at most 5
                // items can be selected.
                Intent intent = Utils.Intent(getActivity(), Gallery.class);
                Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");

                // Mode 2 for only images and 3 for only videos
                if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                    Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
                } else {
                    Utils.putIntentExtra(intent, ExtrasTag.mode, 3);
                    // Only the video branch changes the label, to the attach-videos text.
                    addPhotoTextView.setText(R.string.attach_videos);

                }
                Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);
                Utils.startActivityForResult(UploadIdeasMediaFragmentAtProjectCreations.this, intent, 7686);
            }
        });


        // Asks for quotations: looks up the project, then opens the bid view and the add-bid
        // screens.
        requestQuotationsBtn.setOnClickListener(new IbuildClickListener(this, requestQuotationsBtn) {
            @Override
            public void Click(View v) {

                getProjects(true);

            }
        });


        // Labelled save-as-draft in showQuotationingLayoutsDirect. It looks up and opens the
        // project without the bid screens.
        skipRequestingQuotesButton.setOnClickListener(new IbuildClickListener(this, skipRequestingQuotesButton) {
            @Override
            public void Click(View v) {
                getProjects(false);
            }
        });
    }


    /**
     * Rebuilds the shared media list from the names returned by getChannelsNamesFromPrefs.
     * Clearing first prevents the list from doubling on repeated resumes.
     */
    private void processIncomingMediaItems() {

        session.setIsUserFromPickingImages(false);

        mediaItemsList.clear();

        // getting names for channels from shared preferenes
        String[] names = getChannelsNamesFromPrefs();

        // placeholder item, created but not added to the list
        if (mediaItemsList.size() == 0) {
            A_Simple_Name_Model model = new A_Simple_Name_Model();
            model.setName("initialicon");
        }

        // setting media items names
        for (String name : names) {
            A_Simple_Name_Model model = new A_Simple_Name_Model();
            model.setName(name);
            // Adding each channel to list
            mediaItemsList.add(model);
        }

        // Puts the rebuilt list into the adapter and redraws it. The list is the same static
        // object, so this mainly triggers the refresh.
        mediaSingleItemAdapter.dataList = mediaItemsList;
        mediaSingleItemAdapter.notifyDataSetChanged();

        // Exactly one name keeps the thumbnail strip hidden, and more than one shows it. The
        // add-photo text is hidden in both cases.
        if (mediaItemsList.size() == 1){
            mRecyclerMediaItems.setVisibility(View.GONE);

            addPhotoTextView.setVisibility(View.GONE);

        }else {
            mRecyclerMediaItems.setVisibility(View.VISIBLE);

            addPhotoTextView.setVisibility(View.GONE);
        }

    }

    /**
     * The session flag decides whether this resume follows a trip to the picker. That branch
     * relabels the upload button and loads the picked names. The other branch clears stored names
     * and keeps the media views hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (session.IsUserFromPickingImages()) {

            // Hides the host activity's floating buttons through its static fields while the
            // picked media are shown.
            SharedMainActivity.floatingButtonLayoutTwoLeft.setVisibility(View.GONE);
            SharedMainActivity.floatingButtonLayout.setVisibility(View.GONE);

            // Changing the label moves the upload button's click handler from the skip branch to
            // the upload branch.
            uploadImagesButton.setText(R.string.upload_images);
            processIncomingMediaItems();

        } else {
            clearSharedPreferencesForMedias();

            mRecyclerMediaItems.setVisibility(View.GONE);

            addPhotoTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Used by the project-lookup error path. It dismisses the plain dialog only if it is showing,
     * and always hides the sweet dialog.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();

        pDialogSweet.hide();
    }


    /**
     * Turns the URL array into an object keyed by position, for example two URLs become {"0":
     * first, "1": second}. If reading an entry throws, the entries added so far are still sent.
     */
    private void processAllDataForSending(final JSONArray mediaFilesUploadedJSONArray) {

        JSONObject object = new JSONObject();
        try {

            for (int i = 0; i < mediaFilesUploadedJSONArray.length(); i++) {

                String individualItemString = mediaFilesUploadedJSONArray.getString(i);
                object.put(String.valueOf(i), individualItemString);
            }
        } catch (Exception e) {
            Utils.ignoreException(e);
        }

        Utils.LogI("DATA SUBMIT==>",object);
        submitRequestToBusinesses(object);
    }

    /**
     * Posts the file-URL object to the documents endpoint of the project held in the session,
     * under the request tag "re_login_social".
     */
    private void submitRequestToBusinesses(final JSONObject dataPayload) {

        if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {

            pDialogSweet.setTitleText(getString(R.string.uploading_images___));
        }
        // Tag used to cancel the request
        String tag_string_req = "re_login_social";
        String request_url = AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID() + "/documents";

        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST, request_url, dataPayload,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        pDialogSweet.hide();

                        String baseJSONObject = response.toString();
                        JSONObject object = null;
                        Integer statusCode = null;
                        try {
                            object = new JSONObject(baseJSONObject);
                            statusCode = Utils.getStatusCode(object);
                            // Only status 200 or 201 leads on. Any other status ends here with the
                            // progress dialog already hidden.
                            if (statusCode == 200 || statusCode == 201) {

                                // Shows the progress dialog again during the short pause before
                                // the success message.
                                pDialogSweet.show();

                                Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // TimerTask runs on a background thread, so dialog and
                                        // view changes are posted back to the UI thread.
                                        getActivity().runOnUiThread(() -> {

                                            pDialogSweet.hide();
                                            // successfully sent images
                                            SweetAlertDialog pDialogSuccess = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                                            pDialogSuccess.setCancelable(false);


                                            pDialogSuccess.setTitleText(getString(R.string.successful_))
                                                    .setContentText(getString(R.string.your_ideas_have_been_uploaded_successfully))
                                                    .show();

                                            addPhotoTextView.setVisibility(View.GONE);

                                            pageTitleQuestions.setText(R.string.would_you_like_to_request_quotations_now_or_view_project_);

                                            uploadImagesButton.setVisibility(View.GONE);
                                            mRecyclerMediaItems.setVisibility(View.GONE);
                                            // Both project types take the same path: look up the
                                            // project without opening the bid screens.
                                            if (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR){
                                                getProjects(false);
                                            }else {
                                                getProjects(false);
                                            }
                                        });
                                    }

                                };

                                // Delay of 500 ms before the success dialog appears and the
                                // project lookup starts.
                                timer.schedule(task, 500L);
                            } else {
                                Utils.doNothing();
                            }
                        } catch (Exception e) {
                            // Failures while parsing or handling the response are reported
                            // together with the payload, URL and partial results, and execution
                            // continues.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, dataPayload, request_url, response, object, statusCode);
                        }
                    }
                },
                error -> {
                    // On a network or server error, hides the plain progress dialog and shows the
                    // error as a toast.
                    Utils.hideDialog(pDialog);

                    Utils.toastException(getActivity(), error);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Uses the signed-in user's JSON headers from AppConfig for this request.
                return AppConfig.getHeadersForJsonUSER(session, UploadIdeasMediaFragmentAtProjectCreations.this);
            }
        };
        // Initial timeout 0 ms, at most one retry, and Volley's default backoff multiplier.
        // getProjects uses the same settings.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Only request code 7686, the gallery picker, is handled, and no data from the result is read.
     * The selection is read in onResume from the session flag and preferences instead.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (7686):
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        Utils.doNothing();
                    }
                } else {
                    Utils.doNothing();
                }
                break;
        }
    }

    /**
     * Removes every entry from the "SelectedCategoriesNames" preferences file. apply writes the
     * change asynchronously.
     */
    private void clearSharedPreferencesForMedias() {
        SharedPreferences mPrefs = getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Uploads one file in the background. uploadIndex keeps the list position so onPostExecute can
     * tell whether this is the last entry.
     */
    private class UploadFilesToServer extends AsyncTask<String, Void, String> {
        String uploadIndex;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {

            // args[0] is the file path taken from the model's name, and args[1] is its list index
            // as text.
            String filePath = args[0];
            uploadIndex = args[1];

            String URL = "";

            // The session's file type picks the query string, image and project_image or video and
            // project_video, on the environment's fileuploads endpoint.
            if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                URL = session.getEnvironmentUrl() + "fileuploads/" +
                        "?type=image&category=project_image";
            } else {
                URL = session.getEnvironmentUrl() + "fileuploads/" +
                        "?type=video&category=project_video";
            }

            // The same upload helper is used for images and videos. It returns the raw response
            // body, which onPostExecute parses.
            String response = Utils.uploadVideo(session, URL, true, filePath);

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject object = null;
            String serverMessage = null;
            String fileURL = null;
            JSONArray array = null;
            // A valid JSON reply gives a message and a data array whose first element is the
            // stored file URL, which is added to the shared array. Any other reply is shown as a
            // toast as it is.
            if (Utils.isValidJSON(result)) {
                try {
                    object = new JSONObject(result);
                    serverMessage = object.getString("message");
                    array = object.getJSONArray("data");
                    fileURL = array.getString(0);

                    mediaFilesUploadedJSONArray.put(fileURL);
                    Utils.toast(getActivity(), serverMessage);

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, result, object, serverMessage, array,fileURL);
                }
            } else {
                Utils.toast(getActivity(), result);
            }

            // checking last index of the array and compare  it with the list index were the loop is exiting
            if (Integer.valueOf(uploadIndex) == mediaItemsList.size() - 1) {

                // all files have been uploaded
                Utils.LogI("UPLOADED FILES==> ",mediaFilesUploadedJSONArray);
                Utils.LogI("UPLOADED FILES LEN==> ",mediaFilesUploadedJSONArray.length());

                processAllDataForSending(mediaFilesUploadedJSONArray);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches all of the user's projects (offset 0, limit 100000). The flag is captured for the
     * callback and decides whether the bid screens open.
     */
    private void getProjects(final Boolean isRequestingQuotesDirectly) {

        pDialogSweet.setTitleText(getString(R.string.initializing_project___));
        pDialogSweet.show();

        Boolean selectPro = isRequestingQuotesDirectly;
        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET,
                AppConfig.PROJECTS_URL() +
                        "/?user_id=" + session.getUserId() + "&offset=0&limit=100000", new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                pDialogSweet.hide();

                Utils.LogI(TAG, "Response: ", response);
                try {
                    processProjectsData(response, selectPro);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, selectPro, response);
                }
            }
        }, error -> {

            // On error, both progress dialogs are hidden and nothing else happens.
            hideDialog();

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return AppConfig.getHeadersForJsonUSER(session, UploadIdeasMediaFragmentAtProjectCreations.this);
            }

        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * An error code of 1 stops processing. Otherwise the data array is walked from its last
     * element to its first, and only the element at index 0 is acted on, and only if its user_id
     * matches the signed-in user. Example: a length of 3 visits 2, 1, 0 and acts at 0.
     */
    private void processProjectsData(JSONObject jObj, Boolean selectPro) {

        Integer errorCode = null;
        JSONArray array = null;
        JSONObject element = null;
        try {
            errorCode = Utils.getErrorCode(jObj);
            if (errorCode == 1) {
                Utils.doNothing();
            } else {
                array = jObj.getJSONArray("data");
                for (int i = array.length() - 1; i >= 0; i--) {
                    element = null;
                    try {
                        element = array.getJSONObject(i);
                        // Makes the matching project the one being viewed in the session. The
                        // business id is cleared because this flow is about the project itself.
                        if (i == 0 && session.getUserId().equals(Utils.getUserID(element, "user_id"))) {
                            Projects_Model xy = Projects_Model.fromJson(element, session);
                            session.setProjectBeingViewedID(xy.getProjectId());
                            session.setProjectBeingViewedNAME(xy.getProjectName());
                            session.setBusinessBeingViewedId(null);
                            session.setProjectBeingViewedTYPE(ProjectType.get(element.getString("type")));
                            // Starts project details in a new task that clears the old one and
                            // keeps no history. The project id is passed as a Long.
                            Intent intent = Utils.Intent(getActivity(), ProjectDetailsActivity.class);
                            Utils.putIntentExtra$(intent, ExtrasTag.projectId, Long.valueOf(xy.getProjectId().val()));
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            Utils.startActivity(this, intent);

                            // Starts the dashboard on tab 0 right after project details.
                            Intent callDashboardIntent = Utils.Intent(getActivity(), DashboardActivity.class);
                            Utils.putIntentExtra(callDashboardIntent, ExtrasTag.tabId,0);
                            Utils.startActivity(this, callDashboardIntent);

                            // When quotations were requested, opens the bids view, sets the
                            // request type to "bid" and opens the add-bid view, then finishes this
                            // activity. The type must be set before the add-bid screen starts.
                            if (selectPro) {
                                openActivity(ActivityName.BIDS_VIEW_ACTIVITY_NAME.name());

                                session.setQuotationRequestTypeBeingSent("bid");
                                openActivity(ActivityName.ADD_BIDS_VIEW_ACTIVITY_NAME.name());

                                getActivity().finish();

                            }
                            // Stops the loop after the first match. The reverse walk only reaches
                            // this at index 0.
                            break;
                        }
                    } catch (Exception e) {
                        // An error in one element is reported with the loop state, and the walk
                        // continues with the next index.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, selectPro, jObj, errorCode, array, i, element);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, selectPro);
        }
    }

    /**
     * Opens SharedMainActivity with the screen chosen by the name extra, in a new task that clears
     * the existing one and keeps no history.
     */
    private void openActivity(String className) {
        Intent intent = Utils.Intent(getActivity(), SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, className);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Utils.startActivity(this, intent);
    }

}
