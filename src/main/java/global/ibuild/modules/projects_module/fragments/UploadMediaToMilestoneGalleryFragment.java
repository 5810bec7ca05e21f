/*
 * Lets the user pick up to five images or videos with the Gallery picker, shows them in a
 * horizontal list, uploads each file on its own background task, then posts the returned server
 * references as one JSON object to the current milestone's documents endpoint. CreateView builds
 * the screen, clears the stored selection and opens the picker straight away. onResume then either
 * rebuilds the list from shared preferences or resets it. The static mediaItemsList and adapter
 * are shared by the view code, the upload tasks and the adapter. mediaFilesUploadedJSONArray
 * gathers upload results across tasks until the task holding the last index hands it on.
 */
package global.ibuild.modules.projects_module.fragments;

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
import com.android.volley.RetryPolicy;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.modules.projects_module.adapters.ImagesSingleItemAdapterUploadingMilestone;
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

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadMediaToMilestoneGalleryFragment extends IbuildFragment {


    private static String TAG = "UploadMediaToMilestoneGalleryFragment";

    /**
     * Static, so the list outlives any one fragment instance and is shared with the adapter built
     * on it. processIncomingMediaItems clears and refills it, and each upload task's index refers
     * to a position in it.
     */
    public static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<A_Simple_Name_Model>();
    public static ImagesSingleItemAdapterUploadingMilestone mediaSingleItemAdapter;
    private RecyclerView mRecyclerMediaItems;
    private iBUILDTextView addPhotoTextView;
    private View mView;
    /**
     * Reset on every upload tap. Each successful upload task appends one server reference, so
     * entries follow the order in which tasks complete, and failed uploads leave no gap.
     */
    private JSONArray mediaFilesUploadedJSONArray = new JSONArray();
    private SessionManager session;
    /**
     * Static, but recreated in every CreateView call against the current activity, so it always
     * belongs to the latest view.
     */
    private static ProgressDialog pDialog;
    private iBUILDButton uploadImagesButton;


    @Override
    public View CreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaches a previously inflated view from its old parent before inflating again, so a
        // reused view is not attached to two parents.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        try {
            mView = inflater.inflate(R.layout.fragment_uploadinggallery_template, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(true);
        session = SessionManager.session();
        // Cleared so that onResume, which follows creation, resets the screen instead of reading
        // old picks from preferences.
        session.setIsUserFromPickingImages(false);
        String biz_being_viewed = session.getBusinessBeingViewedName().replace(" ", "").toLowerCase();
        AppConfig.SERVER();


        mRecyclerMediaItems = (RecyclerView) mView.findViewById(R.id.my_recycler_view_mealtypes);

        addPhotoTextView = (iBUILDTextView) mView.findViewById(R.id.addphototext);

        // From here to the typeface calls, these views only get the app font and a starting
        // visibility. The progress bar is shown and the business list is hidden, and nothing else
        // in this class changes them.
        final ProgressBar progress_bar = (ProgressBar) mView.findViewById(R.id.other_businesses_progressbar);
        progress_bar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        RecyclerView other_businesses_list = (RecyclerView) mView.findViewById(R.id.other_businesses_list);

        final NestedScrollView nestedView = (NestedScrollView) mView.findViewById(R.id.nestedview);
        final ImageView verification_badge_image = (ImageView) mView.findViewById(R.id.verification_badge_image);
        final ImageView imageView2 = (ImageView) mView.findViewById(R.id.imageView2);
        final iBUILDTextView item_title = (iBUILDTextView) mView.findViewById(R.id.item_title);
        final iBUILDTextView item_info = (iBUILDTextView) mView.findViewById(R.id.item_info);
        final iBUILDTextView item_details = (iBUILDTextView) mView.findViewById(R.id.item_details);
        final iBUILDTextView ratings_number_text = (iBUILDTextView) mView.findViewById(R.id.ratings_number_text);
        final iBUILDTextView rating_text_tag = (iBUILDTextView) mView.findViewById(R.id.rating_text_tag);
        final iBUILDTextView other_reviews_text = (iBUILDTextView) mView.findViewById(R.id.other_reviews_text);
        final iBUILDTextView call_text = (iBUILDTextView) mView.findViewById(R.id.call_text);
        final iBUILDTextView send_request_title = (iBUILDTextView) mView.findViewById(R.id.sendrequesttitle);
        final iBUILDTextView other_businesses_title = (iBUILDTextView) mView.findViewById(R.id.other_businesses);
        final iBUILDEditText quotation_edittext = (iBUILDEditText) mView.findViewById(R.id.quotationedittext);
        final Switch the_email_toggle = (Switch) mView.findViewById(R.id.switch1);
        uploadImagesButton = (iBUILDButton) mView.findViewById(R.id.send_requests);

        RecyclerView.LayoutManager layoutManager_for_other_businesses;
        layoutManager_for_other_businesses = new LinearLayoutManager(mView.getContext());
        ((LinearLayoutManager) layoutManager_for_other_businesses).setOrientation(LinearLayoutManager.VERTICAL);
        other_businesses_list.setLayoutManager(layoutManager_for_other_businesses);
        Typeface tf = AppConfig.getAppFont(getActivity());
        item_title.setTypeface(tf);
        item_info.setTypeface(tf);
        item_details.setTypeface(tf);
        ratings_number_text.setTypeface(tf);
        rating_text_tag.setTypeface(tf);
        other_reviews_text.setTypeface(tf);
        call_text.setTypeface(tf);
        send_request_title.setTypeface(tf);
        other_businesses_title.setTypeface(tf);
        the_email_toggle.setTypeface(tf);
        quotation_edittext.setTypeface(tf);

        other_businesses_list.setNestedScrollingEnabled(false);
        progress_bar.setVisibility(View.VISIBLE);
        other_businesses_list.setVisibility(View.GONE);

        handleAllOnClickListeners();

        RecyclerView.LayoutManager layoutManager_to_handle_viewing_added_medias;
        layoutManager_to_handle_viewing_added_medias = new LinearLayoutManager(mView.getContext());
        ((LinearLayoutManager) layoutManager_to_handle_viewing_added_medias).setOrientation(LinearLayoutManager.HORIZONTAL);

        // The adapter receives the static list itself, so later clear and add calls on
        // mediaItemsList change what it shows once it is notified.
        mediaSingleItemAdapter = new ImagesSingleItemAdapterUploadingMilestone(getActivity(), mediaItemsList, getActivity());
        mRecyclerMediaItems.setHasFixedSize(true);
        mRecyclerMediaItems.setLayoutManager(layoutManager_to_handle_viewing_added_medias);
        mRecyclerMediaItems.setAdapter(mediaSingleItemAdapter);

        // Empties the stored selection before the picker opens, so names from an earlier visit are
        // not loaded back into the list.
        clearSharedPreferencesForMedias();
        mRecyclerMediaItems.setVisibility(View.GONE);
        Intent intent = Utils.Intent(getActivity(), Gallery.class);
        Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");
        // Mode 2 is sent only when the session type is exactly "image"; any other type gets mode 3
        // and the video label. The same rule reappears in the tap handler, the upload URL and the
        // dialog text.
        if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
            Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
            addPhotoTextView.setText(R.string.attach_image);

        } else {
            //video
            Utils.putIntentExtra(intent, ExtrasTag.mode, 3);
            addPhotoTextView.setText(R.string.attach_videos);
        }
        Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);
        // Request code 7686 is the value onActivityResult checks for; the picker is also capped at
        // five selections by the extra above.
        Utils.startActivityForResult(this, intent, 7686);


        return this.mView;
    }

    private void handleAllOnClickListeners() {

        uploadImagesButton.setOnClickListener(new IbuildClickListener(UploadMediaToMilestoneGalleryFragment.this, uploadImagesButton) {
            @Override
            public void Click(View v) {
                // A fresh array on each tap, so references from an earlier attempt are not sent
                // again.
                mediaFilesUploadedJSONArray = new JSONArray();
                pDialog.setMessage(getString(R.string.uploading___));
                pDialog.show();

                // With nothing selected, the dialog is hidden again and a toast asks the user to
                // pick media; no task starts.
                if (mediaItemsList.size() < 1) {
                    pDialog.hide();
                    if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image"))
                        Utils.toast(getActivity(), R.string.pick_some_images_from_your_galley);
                    else
                        Utils.toast(getActivity(), R.string.pick_some_images_from_your_galley);
                } else {

                    //upload media to server
                    for (int i = 0; i < mediaItemsList.size(); i++) {
                        // Each item's name is its local file string. It is passed with its
                        // position as text, so three items start three tasks with indexes "0", "1"
                        // and "2".
                        String getLatestItem = mediaItemsList.get(i).getName();
                        String[] params = {getLatestItem, String.valueOf(i)};
                        new UploadFilesToServer().execute(params);
                    }
                }

            }

        });


        // Re-opens the picker with the same extras and request code as the automatic launch in
        // CreateView.
        addPhotoTextView.setOnClickListener(new IbuildClickListener(UploadMediaToMilestoneGalleryFragment.this, addPhotoTextView) {
            @Override
            public void Click(View v) {
                Intent i = Utils.Intent(getActivity(), Gallery.class);
                Utils.putIntentExtra(i, ExtrasTag.title, "Select Images");
                if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                    Utils.putIntentExtra(i, ExtrasTag.mode, 2);
                    addPhotoTextView.setText(R.string.attach_image);
                } else {
                    Utils.putIntentExtra(i, ExtrasTag.mode, 3);
                    addPhotoTextView.setText(R.string.attach_videos);
                }
                Utils.putIntentExtra(i, ExtrasTag.maxSelection, 5);
                Utils.startActivityForResult(UploadMediaToMilestoneGalleryFragment.this, i, 7686);
            }

        });
    }

    /**
     * Rebuilds the list from the names stored in preferences, refreshes the adapter, and swaps
     * visibility between the list and the add-media text.
     */
    private void processIncomingMediaItems() {
        // Reset first, so a later resume without a new pick takes the clearing branch instead.
        session.setIsUserFromPickingImages(false);
        mediaItemsList.clear();
        String[] channels_names = getChannelsNamesFromPrefs();
        A_Simple_Name_Model noneicon = null;
        if (mediaItemsList.size() == 0) {
            noneicon = new A_Simple_Name_Model();
            noneicon.setName("initialicon");
        }
        for (String channels_name : channels_names) {
            A_Simple_Name_Model channels = new A_Simple_Name_Model();
            channels.setName(channels_name);
            mediaItemsList.add(channels);
        }
        mediaSingleItemAdapter.dataList = mediaItemsList;
        mediaSingleItemAdapter.notifyDataSetChanged();


        // An empty selection shows only the add-media text. One or more items show only the list.
        if (mediaItemsList.size() == 0) {
            mRecyclerMediaItems.setVisibility(View.GONE);
            addPhotoTextView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerMediaItems.setVisibility(View.VISIBLE);
            addPhotoTextView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onResume() {
        super.onResume();


        // The session flag decides whether to load the picked names or wipe them. In the wipe case
        // the stored names are cleared and the list is hidden, but mediaItemsList itself is not
        // emptied.
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        } else {
            clearSharedPreferencesForMedias();
            mRecyclerMediaItems.setVisibility(View.GONE);
            addPhotoTextView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPause() {
        super.onPause();


    }


    /**
     * Uploads one local file per instance, given as a path and a list index. The task records each
     * reference it gets back in the shared array and, when it holds the last index, starts the
     * final submit.
     */
    private class UploadFilesToServer extends AsyncTask<String, Void, String> {

        String uploadIndex;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // getting the local file path
            String uriStringOfFileToUpload = params[0];

            // Kept on the task so onPostExecute, which runs after this method, knows which list
            // position it handled.
            uploadIndex = params[1];


            String upload_url = "";
            // The URL is the environment URL plus "fileuploads/?type=image&category=project_image"
            // for images. Any other type gets the video type and category.
            if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                upload_url = session.getEnvironmentUrl() + "fileuploads/?type=image" + "&category=project_image";
            } else {
                //its video
                upload_url = session.getEnvironmentUrl() + "fileuploads/?type=video" + "&category=project_video";
            }

            // Utils.uploadVideo is used for both images and videos. Its returned string is parsed
            // on the main thread in onPostExecute.
            return Utils.uploadVideo(session, upload_url, true, uriStringOfFileToUpload);

        }

        @Override
        protected void onPostExecute(String response) {
            String string_message = null;
            JSONObject jsonObject = null;
            // A response that is not valid JSON is shown to the user as-is, and no reference is
            // added.
            if (Utils.isValidJSON(response)) {
                try {
                    jsonObject = new JSONObject(response);
                    string_message = jsonObject.getString("message");

                    // Only an accepted response adds a reference: the first entry of its "data"
                    // array. A rejected one shows the server's "message" text instead.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonObject, AppController.getAppContext())) {
                        JSONArray string_data = jsonObject.getJSONArray("data");
                        String singleUri = string_data.getString(0);
                        mediaFilesUploadedJSONArray.put(singleUri);

                    } else {
                        Utils.toast(getActivity(), string_message);
                    }


                } catch (Exception e) {
                    // Any parsing failure, such as a missing "data" array, goes to the handler
                    // along with the response and partial state; nothing is appended.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, response, jsonObject, string_message);
                }

            } else {

                Utils.toast(getActivity(), response);
            }
            // The send is triggered by index, not by a count of finished tasks. With three items,
            // the task given "2" sends whatever the array holds when it finishes, even if that
            // upload itself failed.
            if (Integer.valueOf(uploadIndex) == (mediaItemsList.size() - 1)) {
                //all the files have been processed.
                Utils.LogI("UPLOADED FILES==> ", mediaFilesUploadedJSONArray);
                Utils.LogI("UPLOADED FILES LEN==> ", mediaFilesUploadedJSONArray.length());
                //process all data for sending
                processAllDataForSending(mediaFilesUploadedJSONArray);
            }


            super.onPostExecute(response);
        }


    }

    /**
     * Turns the reference array into an object keyed by position, for example ["a","b"] becomes
     * {"0":"a","1":"b"}. If reading an entry fails, the keys built so far are still submitted.
     */
    private void processAllDataForSending(JSONArray mediaFilesUploadedJSONArray) {
        JSONObject bigparams = new JSONObject();
        try {
            for (int i = 0; i < mediaFilesUploadedJSONArray.length(); i++) {
                String item = mediaFilesUploadedJSONArray.getString(i);
                bigparams.put(String.valueOf(i), item);
            }
        } catch (Exception e) {
            Utils.ignoreException(e);
        }

        Utils.LogI("DATA SUBMIT==>", bigparams);
        submitRequestToBusinesses(bigparams);

    }

    private void submitRequestToBusinesses(final JSONObject paramsForAll) {
        try {
            // The video message is set first and replaced only when the type is "image", matching
            // the type rule used elsewhere.
            pDialog.setMessage(getString(R.string.uploading_videos___));
            if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                pDialog.setMessage(getString(R.string.uploading_milestone_images___));
            }
            Utils.showDialog(pDialog);

            global.ibuild.modules.shared_files.ID.Milestone postId = session.getMilestoneBeingViewed_ID();
            // The endpoint is MILESTONES_URL, then "/", the milestone ID as text, then
            // "/documents".
            final String endpoint = AppConfig.MILESTONES_URL() + "/" + postId + "/" + "documents";

            IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
                    endpoint,
                    paramsForAll,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Utils.hideDialog(pDialog);

                            try {
                                int statusCode = Utils.getStatusCode(response);
                                // A 200 or 201 status closes the host activity. Any other status
                                // leaves the screen open with the dialog already hidden.
                                if (statusCode == 200 || statusCode == 201) {
                                    getActivity().finish();
                                } else {
                                    Utils.doNothing();
                                }
                            } catch (Exception e) {


                                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, paramsForAll, endpoint, response);


                            }

                        }
                    }, error -> {
                // A network or server error hides the dialog and shows the error as a toast. The
                // screen stays open so the user can tap upload again.
                Utils.hideDialog(pDialog);
                Utils.toastException(getActivity(), error);
            }
            ) {
                @Override
                public Map<String, String> getHeaders() {

                    // Headers come from the shared user-header helper, built with the current
                    // session and this fragment.
                    return AppConfig.getHeadersForJsonUSER(session, UploadMediaToMilestoneGalleryFragment.this);
                }
            };

            int socketTimeout = 0; // 0 seconds i.e forever...don't timeout
            // Allows one retry with a backoff multiplier of 1.0, so the retry keeps the same
            // timeout.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            jsonObjReq.setRetryPolicy(policy);
            // Queued under the tag "re_login_social". Any cancel by tag on the shared queue would
            // also cancel this request.
            AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
        } catch (Exception ex) {

            // Exceptions that Utils.unattached reports as true are dropped silently; all others go
            // to the handler with the request body.
            if (!Utils.unattached(ex))
                ExceptionHandler.handleAndContinue(ex, paramsForAll);
            return;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's result data is never read here; every branch for request code 7686 does
        // nothing. The list is filled in onResume, from preferences.
        if (requestCode == 7686) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Utils.doNothing();
                } else {
                    Utils.doNothing();
                }

            } else {
                Utils.doNothing();
            }
        }


    }

    /**
     * Clears every key in the "SelectedCategoriesNames" preferences file. apply writes the change
     * in the background rather than blocking the caller.
     */
    private void clearSharedPreferencesForMedias() {
        SharedPreferences pref = getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }
}
