/*
 * Picks a file with the system chooser, uploads it in the background, attaches the uploaded file
 * IDs to the project currently viewed in the session, and reloads that project's document list.
 * Control runs from documentChooser to onActivityResult, then uploadFile and the
 * UploadFilesToServer task, whose onPostExecute appends the server's file ID to
 * mediaFilesUploadedJSONArray and passes the whole array to processAllDocumentsForSending and
 * submitRequestToBusinesses. A 200 or 201 reply to that POST leads to fetchDocuments, whose reply
 * navigateOnResponseDocuments turns into RecyclerView items. The progress dialog pDialog and the
 * ID array are shared by every upload the fragment makes.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.plans_module.adapters.DocumentsAdapter;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.FilePath;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectDocumentsFragmentRegistration extends IbuildFragment {


    private ProgressBar mProgressbar;
    private iBUILDButton btnRefresh;
    private iBUILDTextView mTextView, mTextView2;
    private ImageView sadimg ,nointernetimg;
    private LinearLayout mlinearlayout;
    private SweetAlertDialog pDialog;
    private RecyclerView documentsRecyclerView;
    private SessionManager session;
    /**
     * Becomes true once a chosen Uri resolves to a path; nothing in this class sets it back to
     * false, and it is passed unchanged to Utils.uploadVideo.
     */
    private boolean chosenFile;
    /**
     * Path resolved from fileUri by FilePath.getPath, or null when there is no Uri or it can't be
     * resolved; the upload task reads it on its background thread.
     */
    private String selectedFilePath;


    /**
     * Uri returned by the chooser; uploadFile reads it to resolve selectedFilePath.
     */
    private Uri fileUri;
    /**
     * Request code that onActivityResult matches so it handles only the chooser's result.
     */
    private static final int FILE_SELECT_CODE = 12111;

    /**
     * Static, so every instance shares one reference, and each CreateView call replaces it with
     * its own panel.
     */
    private static SlidingUpPanelLayout mLayout;

    /**
     * Server IDs of uploaded files; it is only ever appended to, so each attach POST carries every
     * ID collected so far, e.g. ["a"] after the first upload and ["a","b"] after the second.
     */
    private JSONArray mediaFilesUploadedJSONArray = new JSONArray();

    /**
     * These two buttons and pageTitleQuestions are the widgets whose text showImagesLayoutsData
     * switches between the before-upload and after-upload wording.
     */
    private iBUILDButton addDrawings;
    private iBUILDButton skipAddingDrawings;
    private iBUILDTextView pageTitleQuestions;

    /**
     * Inflates the shared list layout, styles and wires its widgets, and opens in the "no upload
     * yet" prompt state; it makes no network request, so documents load only after a successful
     * attach.
     */
    @Override
    public View CreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_all_categories_two, container, false);
        // A retained instance survives configuration changes, so the collected IDs and the chosen
        // path outlive a rotation.
        setRetainInstance(true);
        new DAO(getActivity());
        session = SessionManager.session();

        // One non-cancelable progress dialog is used for both the upload and the attach step, and
        // each step sets its own title before showing it.
        pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        pDialog.setTitleText(getString(R.string.loading));
        pDialog.setCancelable(false);

        mProgressbar = rootView.findViewById(R.id.fragment_list_progressbar);
        // The bar ends up hidden on both branches; it becomes visible only while fetchDocuments is
        // waiting for a reply.
        if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.GONE);
        }

        mProgressbar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.MULTIPLY);
        mProgressbar.setVisibility(View.GONE);
        btnRefresh = (iBUILDButton) rootView.findViewById(R.id.fragment_list_refresh);
        sadimg = rootView.findViewById(R.id.sadimage);
        nointernetimg = rootView.findViewById(R.id.nointernetimg);
        mTextView = rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = rootView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        // One typeface loaded from the app's assets is applied to the refresh button, the info
        // texts and the slide-up labels.
        Typeface face = Typeface.createFromAsset(getContext().getAssets(),"fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(face);
        mTextView.setTypeface(face);
        mTextView2.setTypeface(face);

        documentsRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        documentsRecyclerView.setVisibility(View.GONE);
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));


        // With a connection it calls loadData; without one it shows the no-internet panel with its
        // refresh button left visible.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                Utils.LogI("Start events update", "Start to Refresh");
                if (AppConfig.hasActiveInternetConnection(getContext())) {
                    loadData();
                } else {
                    showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
                }
            }
        });


        /**
         * Start with Slide up panel loading
         */

        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        ProgressBar slideUpProgressBar = (ProgressBar) rootView.findViewById(R.id.slide_up_progressbar);
        LinearLayout dragView = (LinearLayout) rootView.findViewById(R.id.dragView);
        LinearLayout mainTitleLayout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);

        iBUILDButton mainTitle = (iBUILDButton) rootView.findViewById(R.id.main_title);
        iBUILDButton openAllButton = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);


        mLayout.setAnchorPoint(0.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
        // Tapping the faded area outside the panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        dragView.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.categories);
        mainTitleLayout.setVisibility(View.VISIBLE);
        // The slide-up list starts with no adapter, so it shows no rows.
        mRecyclerView.setAdapter(null);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        LinearLayout emptyLayout = (LinearLayout) rootView.findViewById(R.id.slide_up_empty);
        iBUILDButton retryButton = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        ImageView sadIcon = (ImageView) rootView.findViewById(R.id.sadimage_slideup);
        ImageView nointernetIcon = (ImageView) rootView.findViewById(R.id.nointernetimg_slideup);
        iBUILDTextView messageOne = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);
        mlinearlayout.setVisibility(View.GONE);
        messageOne.setTypeface(face);
        retryButton.setTypeface(face);
        mainTitle.setTypeface(face);
        openAllButton.setTypeface(face);


        /**
         * End with Slide up panel loading
         */

        pageTitleQuestions = (iBUILDTextView) rootView.findViewById(R.id.page_title);
        addDrawings = (iBUILDButton) rootView.findViewById(R.id.request_quotations);
        skipAddingDrawings = (iBUILDButton) rootView.findViewById(R.id.go_to_project);



        mProgressbar.setVisibility(View.GONE);
        // The hosting activity's floating button is a static field, so setting a listener here
        // replaces any listener set before and makes it open the file chooser.
        SharedMainActivity.floatingButtonLayout
                .setOnClickListener(new IbuildClickListener(this, SharedMainActivity.floatingButtonLayout) {
                    @Override
                    public void Click(View v) {
                        documentChooser();
                    }
                });

        // false selects the "add drawings / skip" wording and keeps the document list visible.
        showImagesLayoutsData(false);



        handleOnClickListeners();
        return rootView;
    }

    /**
     * Both action buttons are visible in either state; false shows the first-time prompt with the
     * list visible, and true shows "add more / next" with the list hidden.
     */
    private void showImagesLayoutsData(Boolean hasUploadedImage) {
        mlinearlayout.setVisibility(View.GONE);
        addDrawings.setVisibility(View.VISIBLE);
        skipAddingDrawings.setVisibility(View.VISIBLE);
        if(!hasUploadedImage) {
            addDrawings.setText(R.string.add_drawings);
            skipAddingDrawings.setText(R.string.skip);
            documentsRecyclerView.setVisibility(View.VISIBLE);
            pageTitleQuestions.setText(R.string.would_you_like_to_add_building_plan_drawings_);
        }else {
            addDrawings.setText(R.string.add_more);
            skipAddingDrawings.setText(R.string.next);
            documentsRecyclerView.setVisibility(View.GONE);
            pageTitleQuestions.setText(R.string.added_files_);
        }

    }

    private void handleOnClickListeners() {


        // Opens the same chooser as the floating button, so both entry points follow one upload
        // path.
        addDrawings.setOnClickListener(new IbuildClickListener(this, addDrawings) {
            @Override
            public void Click(View v) {
                documentChooser();
            }
        });

        skipAddingDrawings.setOnClickListener(new IbuildClickListener(this, skipAddingDrawings) {
            @Override
            public void Click(View v) {
                // Opens SharedMainActivity with an extra naming the add-ideas-images screen as the
                // next step.
                Intent loginintent = Utils.Intent(getActivity(), SharedMainActivity.class);
                Utils.putIntentExtra(loginintent, ExtrasTag.name, ActivityName.ADD_IDEAS_IMAGES_ACTIVITY_NAME);
                Utils.startActivity(ProjectDocumentsFragmentRegistration.this,loginintent);
                // Finishing the host after starting the next screen removes this one from the back
                // stack.
                getActivity().finish();
            }
        });
    }


    /**
     * Shows the progress bar and hides the list and the empty panel, then sends a GET for the
     * current project's documents; a reply goes to navigateOnResponseDocuments, and an error shows
     * the empty panel with the no-documents text.
     */
    private void fetchDocuments(){
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        documentsRecyclerView.setVisibility(View.GONE);

        // The URL is built the same way as the attach POST, e.g. project ID 42 gives
        // PROJECTS_URL() + "/42/documents", so the list shows what was just attached.
        String url = AppConfig.PROJECTS_URL()+ "/" + session.getProjectBeingViewedID() + "/documents" ;
        IbuildJsonObjectRequest jsonRequest = new IbuildJsonObjectRequest(Request.Method.GET, url,
                object -> {
                    Utils.LogD("response", Utils.toStringSafe(object));
                    navigateOnResponseDocuments(object);
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, url);
                mProgressbar.setVisibility(View.GONE);
                // Passing true for both flags keeps the no-documents text from being replaced by
                // either override in showMLinearInfoFollowTopics.
                showMLinearInfoFollowTopics(R.string.no_documents_found, true, "", true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ProjectDocumentsFragmentRegistration.this);
            }
        };
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    private void navigateOnResponseDocuments(JSONObject response) {
        // Clearing the adapter first means a rejected or failed reply leaves the list empty rather
        // than stale.
        documentsRecyclerView.setAdapter(null);
        List<Document> newItems = new ArrayList<Document>();
        if (response != null) {
            try {
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    // The status code is checked by its decimal text, so 200, 201 and 204 count as
                    // success, while 404 falls through to the message toast.
                    if (String.valueOf(Utils.getStatusCode(response)).startsWith("2")) {
                        JSONArray jsonArray = response.getJSONArray("data");
                        // A JSONException from a missing key in any entry jumps to the catch below
                        // and drops the entries after it.
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject document = jsonArray.getJSONObject(i);
                            Document newDocument = new Document();
                            String link;
                            // Entries whose file_name is empty are left out of the list.
                            if (!document.getString("file_name").equals("")) {
                                newDocument.setId(Utils.getDocumentID(document, "id"));
                                newDocument.setName(document.getString("file_name"));
                                newDocument.setType(document.getString("type"));
                                newDocument.setSize(document.getString("size"));
                                newDocument.setExtension(document.getString("extension"));
                                // hash_link is preferred when it is non-empty; for example
                                // hash_link "" with link "x" stores "x".
                                link = !document.getString("hash_link").equals("") ? document.getString("hash_link") : document.getString("link");
                                newDocument.setLink(link);
                                newDocument.setMimeType(document.getString("mime_type"));
                                newDocument.setCreatedAt(Utils.getDate(document, "created_at"));
                                newDocument.setCreatedBy(Utils.getUserID(document, "created_by"));

                                newItems.add(newDocument);
                            }
                            // The adapter is rebuilt on each pass, so after the last pass it holds
                            // every kept entry; with an empty data array the loop never runs and
                            // no adapter is set.
                            documentsRecyclerView.setAdapter(new DocumentsAdapter(getActivity(), newItems));
                            mProgressbar.setVisibility(View.GONE);
                            documentsRecyclerView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // org.json's get throws when the key is absent, which sends control to the
                        // catch rather than the toast.
                        if (response.get("message") != null) {
                            Utils.toast(getActivity(), response.get("message").toString());
                        }
                    }

                } else {
                    // When the shared response check rejects the reply, the spinner, the empty
                    // panel and the list are all hidden.
                    mProgressbar.setVisibility(View.GONE);
                    mlinearlayout.setVisibility(View.GONE);
                    documentsRecyclerView.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this, response);
            }
        } else {
            Utils.toast(getActivity(), R.string.null_response, new Object[0]);
        }
    }

    private void documentChooser() {
        Intent intent = Utils.Intent("android.intent.action.GET_CONTENT");
        // and only return files that can be opened and converted.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            Utils.startActivityForResult(this,Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE
            );
        } catch (ActivityNotFoundException ex) {
            // A device with no app that can handle the intent gets a toast asking for a file
            // manager.
            Utils.toast(getActivity(), R.string.please_install_file_manager, new Object[0]);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes skip the upload, but super is still called for
        // every result.
        if (requestCode == FILE_SELECT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                Utils.LogD("File", "File Uri: ", Utils.toStringSafe(uri));
                fileUri = uri; // This is the selected URI, use this link to get a file url.
                uploadFile();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shows the empty-state panel with the sad image and hides the list and the refresh button;
     * optionalMessage is parsed as HTML, and a false show overrides a false options because it is
     * checked last.
     */
    private void showMLinearInfoFollowTopics(final int textshow, boolean options, String optionalMessage, boolean show) {
        mTextView.setText(textshow);
        mTextView2.setText(Html.fromHtml(optionalMessage));
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.VISIBLE);

        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        documentsRecyclerView.setVisibility(View.GONE);

        if (!options) {
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }
        if (!show) {
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the no-internet panel with its refresh button visible; passing false for visibile
     * swaps in the longer no-connection text and hides the button.
     */
    private void showMLinearInfoRefresh(final int text, boolean visibile) {
        mTextView.setText(text);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);

        if (!visibile) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * On destroy, hidePDialog hides the inline empty panel and the spinner.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Resolves the chosen Uri to a path and starts the upload task only with a connection; a
     * resolved path that isn't a regular file, or no connection, stops it here.
     */
    private void uploadFile() {
        if (fileUri != null) {
            selectedFilePath = FilePath.getPath(getActivity(), fileUri);
        } else {
            selectedFilePath = null;
        }
        if (selectedFilePath != null) {
            chosenFile = true;
            if (selectedFilePath != null && !new File(selectedFilePath).isFile()) {
                Utils.doNothing();
            } else if (RssConnectionDetector.isConnectingToInternet(getActivity())) {
                chosenFile = true;
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }
        } else if (RssConnectionDetector.isConnectingToInternet(getActivity())) {
            new UploadFilesToServer().execute();
        } else {
            Utils.doNothing();
        }
    }

    /**
     * AsyncTask to upload media files to server
     */
    private class UploadFilesToServer extends AsyncTask<Void, Integer, String> {

        /**
         * Runs on the UI thread before the background work, retitling and showing the shared
         * dialog.
         */
        @Override
        protected void onPreExecute() {
            pDialog.setTitleText(getString(R.string.uploading_project_document___));
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            pDialog.show();
        }

        /**
         * Runs off the main thread; the returned string is the raw server reply that onPostExecute
         * parses.
         */
        @Override
        protected String doInBackground(Void... params) {
            return uploadVideo();
        }

        /**
         * The upload endpoint is the session's environment base URL with type=document and
         * category=project_document query parameters.
         */
        @SuppressWarnings("deprecation")
        private String uploadVideo() {
            String uploadURL = session.getEnvironmentUrl() + "fileuploads/?type=document&category=project_document";
            return Utils.uploadVideo(session,uploadURL,chosenFile, selectedFilePath);
        }

        /**
         * A JSON reply gives a message and, from the first element of data, the new file ID, which
         * is appended before the toast; any other reply is shown as-is. Either way the full ID
         * array then goes to the attach step.
         */
        @Override
        protected void onPostExecute(String result) {
            // showing the server response in a toast
            if (Utils.isValidJSON(result)) {
                try {

                    JSONObject serverResponse = new JSONObject(result);
                    String message = serverResponse.getString("message");
                    // A missing data key or an empty array throws, and the catch leaves the ID
                    // array unchanged.
                    String returnedFileID = serverResponse.getJSONArray("data").getString(0);
                    mediaFilesUploadedJSONArray.put(returnedFileID);
                    Utils.toast(getActivity(),message);

                } catch (Exception ex) {
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, result);

                }
            } else {
                Utils.toast(getActivity(),result);
            }
            Utils.LogI("UPLOADED DOCUEMNTS==> ", mediaFilesUploadedJSONArray);
            processAllDocumentsForSending(mediaFilesUploadedJSONArray);
            super.onPostExecute(result);
        }

    }

    /**
     * Turns the ID array into an object keyed by position, e.g. ["a","b"] becomes
     * {"0":"a","1":"b"}; an exception mid-loop is ignored, and the keys put so far are still
     * submitted.
     */
    private void processAllDocumentsForSending(JSONArray mediaFilesUploadedJSONArray) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < mediaFilesUploadedJSONArray.length(); i++) {
                String getPath = mediaFilesUploadedJSONArray.getString(i);
                jsonObject.put(String.valueOf(i), getPath);
            }
        } catch (Exception ex) {
            Utils.ignoreException(ex);
        }
        Utils.LogI("DATA SUBMIT==>", jsonObject);
        submitRequestToBusinesses(jsonObject);
    }


    /**
     * Attaches the uploaded documents to the project being viewed.
     *
     */
    private void submitRequestToBusinesses(final JSONObject JSONbody) {
        // The shared dialog is retitled for this step and hidden on both the success and error
        // paths.
        pDialog.setTitleText(getString(R.string.adding_document_to_project___));
        pDialog.show();

        String url = AppConfig.PROJECTS_URL()+ "/" + session.getProjectBeingViewedID() + "/documents" ;

        // POSTs the position-keyed body to the same documents URL that fetchDocuments reads.
        JsonObjectRequest jsonRequest = new IbuildJsonObjectRequest(Request.Method.POST,
                url, JSONbody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                    String responseString = response.toString();
                    pDialog.hide();
                    JSONObject GeneralObjTwo = null;
                    Integer statusCode = null;
                    try {
                        GeneralObjTwo = new JSONObject(responseString);
                        if (GeneralObjTwo != null) {
                            statusCode = Utils.getStatusCode(GeneralObjTwo);
                            // Only 200 or 201 trigger a reload of the list; any other code only
                            // toasts status_message.
                            if(statusCode.equals(200)|| statusCode.equals(201)){
                                Utils.toast(getActivity(),GeneralObjTwo.getString("status_message"));
                                fetchDocuments();
                            }else{
                                Utils.toast(getActivity(),GeneralObjTwo.getString("status_message"));
                            }
                        }
                    } catch (Exception generalJSONObjectException) {
                        // Logging receives the body, URL, reply, parsed object and status code, so
                        // a failed parse can be traced.
                        ExceptionHandler.handleAndContinue(generalJSONObjectException, AppController.getAppContext(),
                                this, JSONbody, url, response, GeneralObjTwo, statusCode);
                    }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                pDialog.hide();
                Utils.toastException(getActivity(),error);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                return AppConfig.getHeadersForJsonUSER(session, ProjectDocumentsFragmentRegistration.this);
            }
        };
        // Sets an initial timeout of 0 and keeps Volley's default retry count and backoff
        // multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued under a tag string.
        AppController.getInstance().addToRequestQueue(jsonRequest, "re_login_social");
    }


    @Override
    public void onResume() {
        super.onResume();
        if (session.IsUserFromPickingImages()) {
            Utils.doNothing();
        } else {
            Utils.doNothing();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    private void loadData() {

    }


}
