/*
 * Lets the user pick up to five images or videos for the project being viewed and uploads each
 * chosen file to the file-upload endpoint. It then posts the returned file IDs to the project's
 * documents endpoint and closes the activity when that succeeds. CreateView builds the screen and
 * opens the Gallery picker at once. onResume rebuilds the item list from getChannelsNamesFromPrefs
 * when the session flag says the user came back from picking. Clicking upload starts one
 * UploadFilesToServer task per item; each task appends its ID to a shared JSONArray, and the task
 * for the last index calls processAllDataForSending, which calls submitRequestToBusinesses.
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

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.modules.projects_module.adapters.ImagesSingleItemAdapterUploading;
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

public class UploadMediaToGalleryFragment extends IbuildFragment{

    /**
     * Static, so the list is shared across fragment instances; processIncomingMediaItems clears
     * and refills it, and the upload click walks it by index.
     */
    public static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
    /**
     * Reassigned in every CreateView, always built over the same static list.
     */
    public static ImagesSingleItemAdapterUploading mediaSingleItemAdapter;
    private iBUILDTextView addPhotoTextView;
    private RecyclerView mRecyclerMediaItems;
    private SessionManager session;
    /**
     * Static and recreated in each CreateView; used for the per-file upload phase and for the
     * final documents request.
     */
    private static ProgressDialog pDialog;
    private View mView;

    private iBUILDButton uploadImagesButton;
    /**
     * Collects server file IDs from finished upload tasks; reset to empty on each upload click so
     * a new attempt does not reuse IDs from an earlier one.
     */
    private JSONArray mediaFilesUploadedJSONArray = new JSONArray();
    private static String TAG = UploadMediaToGalleryFragment.class.getSimpleName();


    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the view is being recreated, the old root is detached from its previous parent first
        // so it is never attached to two parents.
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
        // Cleared here so onResume takes its clearing branch until the flag is set true again.
        session.setIsUserFromPickingImages(false);
        
        session.getBusinessBeingViewedName().replace(" ", "").toLowerCase();
        AppConfig.SERVER();

        mRecyclerMediaItems = mView.findViewById(R.id.my_recycler_view_mealtypes);

        addPhotoTextView = mView.findViewById(R.id.addphototext);
        ProgressBar progressBaarrr = mView.findViewById(R.id.other_businesses_progressbar);
        int color = getResources().getColor(R.color.colorAccent);
        progressBaarrr.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        RecyclerView otherBusinessesRecyclerView = mView.findViewById(R.id.other_businesses_list);
        NestedScrollView nestedView = mView.findViewById(R.id.nestedview);
        ImageView verifiedImage = mView.findViewById(R.id.verification_badge_image);
        ImageView itemImage = mView.findViewById(R.id.imageView2);
        iBUILDTextView title = mView.findViewById(R.id.item_title);
        iBUILDTextView name = mView.findViewById(R.id.item_info);
        iBUILDTextView badge = mView.findViewById(R.id.item_details);
        iBUILDTextView ratingCount = mView.findViewById(R.id.ratings_number_text);
        iBUILDTextView ratingText = mView.findViewById(R.id.rating_text_tag);
        iBUILDTextView texttogotobusinessedit = mView.findViewById(R.id.texttogotobusinessedit);
        iBUILDTextView textcall = mView.findViewById(R.id.call_text);
        iBUILDTextView sendRequestTitle = mView.findViewById(R.id.sendrequesttitle);
        iBUILDTextView otherBusinesses = mView.findViewById(R.id.other_businesses);
        iBUILDEditText editT = mView.findViewById(R.id.quotationedittext);


        Switch getQuotationSwitch = mView.findViewById(R.id.switch1);

        uploadImagesButton = mView.findViewById(R.id.send_requests);

        LinearLayoutManager llm = new LinearLayoutManager(mView.getContext());
        llm.setOrientation(RecyclerView.VERTICAL);
        otherBusinessesRecyclerView.setLayoutManager(llm);

        Typeface appFont = AppConfig.getAppFont(getActivity());

        title.setTypeface(appFont);
        name.setTypeface(appFont);
        badge.setTypeface(appFont);
        ratingCount.setTypeface(appFont);
        ratingText.setTypeface(appFont);
        texttogotobusinessedit.setTypeface(appFont);
        textcall.setTypeface(appFont);
        sendRequestTitle.setTypeface(appFont);
        otherBusinesses.setTypeface(appFont);

        getQuotationSwitch.setTypeface(appFont);
        editT.setTypeface(appFont);

        otherBusinessesRecyclerView.setNestedScrollingEnabled(false);
        progressBaarrr.setVisibility(View.VISIBLE);
        otherBusinessesRecyclerView.setVisibility(View.GONE);

        handleAllOnClickListeners();


        LinearLayoutManager layoutManager2 = new LinearLayoutManager(mView.getContext());
        layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        // The adapter is given the static list object itself, so later clears and refills of that
        // list show up after notifyDataSetChanged.
        UploadMediaToGalleryFragment.mediaSingleItemAdapter = new ImagesSingleItemAdapterUploading(this.getActivity(), mediaItemsList, getActivity());
        mRecyclerMediaItems.setHasFixedSize(true);
        mRecyclerMediaItems.setLayoutManager(layoutManager2);
        mRecyclerMediaItems.setAdapter(mediaSingleItemAdapter);


        // Empties the "SelectedCategoriesNames" preferences before the picker opens, so names from
        // an earlier selection are not picked up.
        clearSharedPreferencesForMedias();

        mRecyclerMediaItems.setVisibility(View.GONE);


        Intent intent = Utils.Intent(getActivity(), Gallery.class);

        Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");

        // Type "image" selects mode 2 and the image label; any other value selects mode 3 and the
        // video label.
        if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
            Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
            addPhotoTextView.setText(R.string.attach_image);
        } else {
            Utils.putIntentExtra(intent, ExtrasTag.mode, 3);
            addPhotoTextView.setText(R.string.attach_videos);
        }

        Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);
        // Request code 7686 is the same code used by the add-photo click and checked in
        // onActivityResult; at most 5 items can be selected.
        Utils.startActivityForResult(this, intent, 7686);

        return mView;
    }

    /**
     * Wires the upload button to the upload chain and the add-photo text to a picker launch that
     * uses the same extras as CreateView.
     */
    private void handleAllOnClickListeners() {

        uploadImagesButton.setOnClickListener(new IbuildClickListener(this, uploadImagesButton) {
            @Override
            public void Click(View view) {

                mediaFilesUploadedJSONArray = new JSONArray();

                pDialog.setMessage(getString(R.string.uploading___));
                pDialog.show();


                // With no items the dialog is hidden again and a toast asks for picks; both
                // branches use the same message string.
                if (mediaItemsList.size() < 1) {
                    pDialog.hide();
                    if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                        Utils.toast(getActivity(), R.string.please_pick_some_photos_for_your_gallery);
                    } else {
                        Utils.toast(getActivity(), R.string.please_pick_some_photos_for_your_gallery);
                    }
                } else {

                    // One task per item, passing its name as the file path and its position as a
                    // string index, so three items give indices "0", "1" and "2".
                    // AsyncTask.execute uses the default serial executor, so uploads run one after
                    // another in list order.
                    for (int i = 0; i < mediaItemsList.size(); i++) {
                        String nameStr = mediaItemsList.get(i).getName();
                        String[] params = {nameStr, String.valueOf(i)};
                        new UploadFilesToServer().execute(params);
                    }
                }

            }
        });

        addPhotoTextView.setOnClickListener(new IbuildClickListener(this, addPhotoTextView) {
            @Override
            public void Click(View view) {
                Intent intent = Utils.Intent(getActivity(), Gallery.class);
                Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");

                if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                    Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
                    addPhotoTextView.setText(R.string.attach_image);
                } else {
                    Utils.putIntentExtra(intent, ExtrasTag.mode, 3);
                    addPhotoTextView.setText(R.string.attach_videos);
                }

                Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);
                Utils.startActivityForResult(UploadMediaToGalleryFragment.this, intent, 7686);
            }
        });

    }

    /**
     * Builds one model per name returned by getChannelsNamesFromPrefs. It then shows either the
     * horizontal list or the add-photo text, depending on whether any names came back.
     */
    private void processIncomingMediaItems() {
        // Reset first so a later resume without a new pick goes to the clearing branch in
        // onResume.
        session.setIsUserFromPickingImages(false);
        mediaItemsList.clear();
        String[] itemsList = getChannelsNamesFromPrefs();

        if (mediaItemsList.size() == 0) {
            A_Simple_Name_Model model = new A_Simple_Name_Model();
            model.setName("initialicon");
        }

        for (String place : itemsList) {
            A_Simple_Name_Model model = new A_Simple_Name_Model();
            model.setName(place);
            mediaItemsList.add(model);
        }
        // The adapter's dataList is pointed at the same list before the refresh.
        mediaSingleItemAdapter.dataList = mediaItemsList;
        mediaSingleItemAdapter.notifyDataSetChanged();


        if (mediaItemsList.size() == 0) {
            mRecyclerMediaItems.setVisibility(View.GONE);
            addPhotoTextView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerMediaItems.setVisibility(View.VISIBLE);
            addPhotoTextView.setVisibility(View.GONE);
        }
    }

    /**
     * With the picking flag set, the list is rebuilt from the stored names; otherwise stored
     * selections are cleared and the empty state is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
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
     * Turns the ID array into an object keyed by position strings, so ["a","b"] becomes
     * {"0":"a","1":"b"}. If reading fails partway, the keys already added are still sent.
     */
    private void processAllDataForSending(JSONArray filesUploadedJSONArray) {

        JSONObject dataJson = new JSONObject();

        try {
            for (int i = 0; i < filesUploadedJSONArray.length(); i++) {

                String docID = filesUploadedJSONArray.getString(i);
                dataJson.put(i + "", docID);
            }

        } catch (Exception e) {
            Utils.ignoreException(e);
        }

        Utils.LogI("DATA SUBMIT==>", dataJson);

        submitRequestToBusinesses(dataJson);
    }

    /**
     * Posts the keyed IDs to the documents path of the project being viewed, with headers from
     * AppConfig. A 200 or 201 status finishes the host activity; any other status leaves the
     * screen open with the dialog hidden.
     */
    private void submitRequestToBusinesses(final JSONObject dataJson) {

        // The video message is set first and replaced only for type "image", so every other type
        // shows the video text.
        pDialog.setMessage(getString(R.string.uploading_videos___));
        if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
            pDialog.setMessage(getString(R.string.uploading_gallery_images___));
        }

        Utils.showDialog(pDialog);

        final String url = AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID() + "/documents";

        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, dataJson, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Utils.hideDialog(pDialog);

                try {

                    int statusCode = Utils.getStatusCode(response);
                    if (statusCode == 200 || statusCode == 201) {

                        UploadMediaToGalleryFragment.this.getActivity().finish();
                    } else {
                        Utils.doNothing();
                    }


                } catch (Exception e) {
                    // Parse or status errors are passed to ExceptionHandler together with the
                    // request body, URL and response, and the screen stays open.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, dataJson, url, response);
                }
            }
        }, error -> {
            // Network or server errors hide the dialog and show the error as a toast.
            Utils.hideDialog(pDialog);
            Utils.toastException(getActivity(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, UploadMediaToGalleryFragment.this);
            }
        };

        // Zero initial timeout and at most one retry, with Volley's default backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
    }


    /**
     * Only request code 7686 is checked, and the returned data is not read here; the list is
     * rebuilt in onResume when the session flag is set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7686) {


            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    Utils.doNothing();
                }
            } else {
                Utils.doNothing();
            }
        }
    }

    /**
     * Uploads one file in the background and records its server ID on the UI thread; the
     * parameters are {path, index}.
     */
    private class UploadFilesToServer extends AsyncTask<String, Void, String> {

        String uploadIndex;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            String path = strings[0];

            // Stored in a field so onPostExecute can tell whether this task had the last list
            // position.
            uploadIndex = strings[1];

            String url;

            // Type "image" uploads under the project_image category; any other type uses
            // project_video.
            if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                url = session.getEnvironmentUrl() + "fileuploads/?type=image&category=project_image";
            } else {
                url = session.getEnvironmentUrl() + "fileuploads/?type=video&category=project_video";
            }

            boolean isImageUpload = true;

            // Utils.uploadVideo is called for both types with isImageUpload set to true, so only
            // the query string differs between them.
            return Utils.uploadVideo(session, url, isImageUpload, path);
        }

        @Override
        protected void onPostExecute(String json) {

            // A valid reply that passes the status check adds the first element of its "data"
            // array as the file ID. A failed check or invalid reply shows a toast and adds
            // nothing, so the final request can carry fewer IDs than there are items.
            if (Utils.isValidJSON(json)) {
                JSONObject jObj = null;
                String message = null;
                try {
                    jObj = new JSONObject(json);
                    message = jObj.getString("message");
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj, AppController.getAppContext())) {
                        JSONArray dataArray = jObj.getJSONArray("data");
                        String filesID = dataArray.getString(0);
                        mediaFilesUploadedJSONArray.put(filesID);
                    } else {
                        Utils.toast(getActivity(), message);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, json, jObj, message);
                }
            } else {
                Utils.toast(getActivity(), json);
            }


            // Fires for the task whose index equals the list size minus one, for example index "2"
            // of three items. With the serial executor the earlier tasks have finished by then, so
            // their IDs are already in the array. The size is read at this moment, not when the
            // task started.
            if (Integer.valueOf(uploadIndex) == mediaItemsList.size() - 1) {

                Utils.LogI("UPLOADED FILES==> ", mediaFilesUploadedJSONArray);
                Utils.LogI("UPLOADED FILES LEN==> ", mediaFilesUploadedJSONArray.length());
                processAllDataForSending(mediaFilesUploadedJSONArray);

            }
            super.onPostExecute(json);
        }
    }

    /**
     * Removes every key in that preferences file; apply() writes to disk asynchronously, but later
     * reads in this process already see the cleared values.
     */
    private void clearSharedPreferencesForMedias() {
        SharedPreferences preferences = getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

}
