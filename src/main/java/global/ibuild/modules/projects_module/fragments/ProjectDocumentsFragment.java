/*
 * Lists the documents of the project that the session marks as being viewed, and lets the user add
 * a new one. CreateView sets up the views, then fetchDocuments requests the list, and
 * navigateOnResponseDocuments turns the JSON into Document objects for a DocumentsAdapter or shows
 * an empty-state panel. The shared floating button opens a system file picker. onActivityResult
 * stores the picked Uri, and uploadFile resolves it to a local path and starts
 * UploadFilesToServer. The id that upload returns is wrapped by processAllDocumentsForSending and
 * posted by submitRequestToBusinesses, which fetches the list again on success. fileUri,
 * selectedFilePath and chosenFile are fields passed along this chain, so each step reads what the
 * step before it set.
 */
package global.ibuild.modules.projects_module.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.plans_module.adapters.DocumentsAdapter;
import global.ibuild.modules.shared_files.FileUtils;
import global.ibuild.modules.shared_files.ID;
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

/**
 * The two network calls, the upload task and the view updates all write to the same view fields,
 * so every callback here assumes CreateView has already run.
 */
public class ProjectDocumentsFragment extends IbuildFragment {
    private iBUILDButton btnRefresh;
    private LinearLayout mlinearlayout;
    private ProgressBar mProgressbar;
    private iBUILDTextView mTextView;
    private iBUILDTextView mTextView2;
    private ImageView sadimg, nointernetimg;
    /**
     * This field is static, so every instance shares it and each CreateView overwrites it with its
     * own panel. The fade-click listener reads it through this field rather than a local.
     */
    private static SlidingUpPanelLayout mLayout;
    /**
     * One progress dialog serves both the upload and the later submit. Each step sets its own
     * title before showing it, and the submit callbacks hide it.
     */
    private SweetAlertDialog pDialog;
    private SessionManager session;

    //document uploads
    private static final int FILE_SELECT_CODE = 12111;
    /**
     * Holds the id of the latest uploaded file. It is reset before each new id is added, so each
     * submission sends only that upload. Because the instance is retained, this also holds across
     * configuration changes.
     */
    private JSONArray mediaFilesUploadedJSONArray = new JSONArray();
    private RecyclerView documentsRecyclerView;
    /**
     * Set in onActivityResult, then read by uploadFile and getPathForDownloadFile. A cancelled
     * pick leaves the previous value in place.
     */
    private Uri fileUri;
    /**
     * Written on the main thread by uploadFile before the task starts, then read on the worker
     * thread by uploadVideo.
     */
    private String selectedFilePath;
    /**
     * Only ever set to true in this class, so once a path has been resolved it stays true for
     * later uploads. It is passed unchanged to Utils.uploadVideo.
     */
    private boolean chosenFile;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_all_categories, container, false);
        // Keeps this instance, and so the fields above, when the activity is recreated for a
        // configuration change. Only the views are rebuilt.
        setRetainInstance(true);
        DAO db = new DAO(getActivity());
        session = SessionManager.session();
        pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        pDialog.setTitleText(getString(R.string.loading));
        pDialog.setCancelable(false);

        mProgressbar = (ProgressBar) rootView.findViewById(R.id.fragment_list_progressbar);
        if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
            mProgressbar.setVisibility(View.GONE);

        } else {
            mProgressbar.setVisibility(View.GONE);
        }
        // MULTIPLY blends the spinner's colours with red, which tints the indeterminate drawable.
        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        mProgressbar.setVisibility(View.GONE);
        btnRefresh = (iBUILDButton) rootView.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) rootView.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) rootView.findViewById(R.id.nointernetimg);
        mTextView = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) rootView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);

        btnRefresh.setVisibility(View.GONE);

        // createFromAsset throws a RuntimeException if the font asset cannot be loaded, which
        // would abort creating the view.
        final Typeface mLoadFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(mLoadFont);
        mTextView.setTypeface(mLoadFont);
        mTextView2.setTypeface(mLoadFont);

        documentsRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        documentsRecyclerView.setVisibility(View.GONE);
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The refresh button checks for an active connection before loading. Without one it shows
        // the no-internet panel, which keeps the refresh button visible so the user can try again.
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

        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        final ProgressBar mProgress = (ProgressBar) rootView.findViewById(R.id.slide_up_progressbar);
        final LinearLayout myLayout = (LinearLayout) rootView.findViewById(R.id.dragView);

        final LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        final iBUILDButton title = (iBUILDButton) rootView.findViewById(R.id.main_title);
        final iBUILDButton openAllBtn = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);
        final RecyclerView thumView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);

        // The anchor point is a fraction of the panel's slide range, so 0.9f lets the panel rest
        // at 90% expanded.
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

        myLayout.setVisibility(View.VISIBLE);
        title.setText(R.string.categories);
        titleLayout.setVisibility(View.VISIBLE);
        // The slide-up list starts with no adapter, so it shows nothing until one is set.
        thumView.setAdapter(null);
        thumView.setHasFixedSize(true);
        thumView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        final LinearLayout myLayoutempty = (LinearLayout) rootView.findViewById(R.id.slide_up_empty);
        final iBUILDButton btnRefresh2 = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        final ImageView sadimg2 = (ImageView) rootView.findViewById(R.id.sadimage_slideup);
        final ImageView nointternetimg2 = (ImageView) rootView.findViewById(R.id.nointernetimg_slideup);
        final iBUILDTextView mTextView22 = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);

        mlinearlayout.setVisibility(View.GONE);

        mTextView22.setTypeface(mLoadFont);
        btnRefresh2.setTypeface(mLoadFont);
        title.setTypeface(mLoadFont);
        openAllBtn.setTypeface(mLoadFont);
        mProgressbar.setVisibility(View.GONE);

        // Runs on every view creation, so a rotation or a return to this screen reloads the list
        // from the server.
        fetchDocuments();
        // floatingButtonLayout is a static view on the activity. Setting its listener here
        // replaces any earlier one, so the fragment whose view was created last handles the file
        // picker.
        SharedMainActivity.floatingButtonLayout.setOnClickListener(new IbuildClickListener(this, SharedMainActivity.floatingButtonLayout) {
            @Override
            public void Click(View v) {
                documentChooser();
            }
        });
        return rootView;
    }

    /**
     * Hides the list and the empty panel and shows the spinner before the request starts. The
     * success or error callback hides the spinner again.
     */
    private void fetchDocuments() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        documentsRecyclerView.setVisibility(View.GONE);
        // With no project id, no request is queued and the spinner set visible above stays on
        // screen.
        ID.Project projectID = session.getProjectBeingViewedID();
        if (projectID != null) {
            // The id's string form forms the path segment. For an id that prints as 42, this
            // builds PROJECTS_URL() + "/42/documents".
            final String url = AppConfig.PROJECTS_URL() + "/" + projectID + "/documents";

            IbuildJsonObjectRequest req = new IbuildJsonObjectRequest(Request.Method.GET,
                    url, (JSONObject response) -> {

                mProgressbar.setVisibility(View.GONE);
                Utils.LogD("response", Utils.toStringSafe(response));
                navigateOnResponseDocuments(response);
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error is logged through ExceptionHandler and then shown
                    // the same way as a project with no documents.
                    ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, url);
                    mProgressbar.setVisibility(View.GONE);
                    showMLinearInfoFollowTopics(R.string.no_documents_found, true, "", true);
                }
            }

            ) {
                //passing support parameters as headers
                @Override
                public Map<String, String> getHeaders() {
                    // The headers are built from the current session on each send, so they carry
                    // whatever user the session holds at that moment.
                    return AppConfig.getHeadersForJsonUSER(session, ProjectDocumentsFragment.this);
                }
            };

            AppController.getInstance().addToRequestQueue(req);
        }

    }

    /**
     * Clears the adapter first, so a list left over from an earlier load is not shown while the
     * new response is parsed.
     */
    private void navigateOnResponseDocuments(JSONObject response) {
        documentsRecyclerView.setAdapter(null);
        List<Document> projectDocuments = new ArrayList<>();
        if (response != null) {
            try {

                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    // Status has started with 2 etc 200, 201

                    if (!String.valueOf(Utils.getStatusCode(response)).startsWith("2")) {
                        // org.json's get throws when the key is absent, so a non-2xx reply without
                        // a message goes to the catch below and shows no toast. A non-2xx reply
                        // such as 404 returns here without the empty-state panel.
                        if (response.get("message") != null)
                            Utils.toast(getActivity(), response.get("message").toString());
                        return;
                    }
                    // now get the project documents
                    JSONArray documentsArray = response.getJSONArray("data");
                    // The adapter is rebuilt after every element, so the list shows progressively
                    // larger sets until the loop ends. When no document is listed, the empty-state
                    // message is shown after the loop.
                    for (int i = 0; i < documentsArray.length(); i++) {
                        JSONObject documentObject = documentsArray.getJSONObject(i);
                        Document document = new Document();
                        // An entry whose file_name is empty adds no Document, but the adapter is
                        // still rebuilt for that iteration. getString throws on a missing key,
                        // which ends the loop, and the documents added before it stay shown
                        // because the adapter was already set.
                        if (!documentObject.getString("file_name").equals("")) {
                            document.setId(Utils.getDocumentID(documentObject, "id"));
                            document.setName(documentObject.getString("file_name"));
                            document.setType(documentObject.getString("type"));
                            document.setSize(documentObject.getString("size"));
                            document.setExtension(documentObject.getString("extension"));
                            // A non-empty hash_link takes priority over the plain link as the
                            // document's URL.
                            if (!documentObject.getString("hash_link").equals(""))
                                document.setLink(documentObject.getString("hash_link"));
                            else
                                document.setLink(documentObject.getString("link"));
                            document.setMimeType(documentObject.getString("mime_type"));
                            document.setCreatedAt(Utils.getDate(documentObject, "created_at"));
                            document.setCreatedBy(Utils.getUserID(documentObject,"created_by"));

                            projectDocuments.add(document);
                        }
                        documentsRecyclerView.setAdapter(new DocumentsAdapter(getActivity(), projectDocuments));
                        mProgressbar.setVisibility(View.GONE);
                        documentsRecyclerView.setVisibility(View.VISIBLE);
                    }
                    if (projectDocuments.isEmpty())
                        showMLinearInfoFollowTopics(R.string.no_documents_found, true, "", true);
                } else {
                    // When the response fails the first check, the same no-documents panel is
                    // shown as for an error or an empty list.
                    mProgressbar.setVisibility(View.GONE);
                    showMLinearInfoFollowTopics(R.string.no_documents_found, true, "", true);
                }

            } catch (Exception ex) {
                // A parse failure is logged without a toast. The spinner may stay visible if it
                // was not hidden before the exception was thrown.
                ExceptionHandler.handleAndContinue(ex, this, response);
            }
        } else {
            // A null response only shows a toast. The spinner and the empty panel are left
            // unchanged.
            Utils.toast(getActivity(), R.string.null_response);
        }
    }

    private void documentChooser() {
        // Use the GET_CONTENT intent from the utility class
        Intent intent = Utils.Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            Utils.startActivityForResult(this,
                    Intent.createChooser(intent, "Select a File to Upload"),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            // Shown when no app on the device can handle the picker intent.
            Utils.toast(getActivity(), R.string.install_a_file_manager);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                // Only a successful pick starts an upload. A cancelled pick leaves fileUri as it
                // was and sends nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    Utils.LogD("File", "File Uri: ", Utils.toStringSafe(uri));
                    fileUri = uri;
                    uploadFile();
                }
                break;
        }
        // super runs for every request code, so results meant for other requests still reach the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the empty-state panel with the sad image and hides the list and the refresh button.
     * msg2 is parsed as HTML, so an empty string leaves the second line blank. A false flag
     * replaces the first line's text, and when both flags are false the second override wins.
     * Every caller here passes true for both flags, so msg is kept.
     */
    private void showMLinearInfoFollowTopics(final int msg, final boolean infovisibility, final String msg2, final boolean infovisibility2) {

        mTextView.setText(msg);
        mTextView2.setText(Html.fromHtml(msg2));
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.VISIBLE);

        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        documentsRecyclerView.setVisibility(View.GONE);

        if (infovisibility == false) {
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }
        if (infovisibility2 == false) {
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }

    }

    /**
     * The no-internet variant shows the no-connection image and a visible refresh button. Passing
     * false swaps in a different message and hides the button.
     */
    private void showMLinearInfoRefresh(final int msg, final boolean infovisibility) {

        mTextView.setText(msg);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);

        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);

        if (infovisibility == false) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and only resets the panel and the spinner.
        hidePDialog();
    }

    /**
     * Hides only the empty panel and the spinner. The progress dialog itself is shown and hidden
     * by the upload and submit code.
     */
    private void hidePDialog() {

        {
            mlinearlayout.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.GONE);
        }
    }

    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * Callers should check whether the path is local before assuming it
     * represents a local file.
     */
    private String getPathForDownloadFile() {
        // These are the three Downloads provider bases, tried in order when the document id is
        // numeric.
        String download_content = "content://downloads/public_downloads";
        String download_content_dir_file = "content://downloads/my_downloads";
        String download_content_dir_id = "content://downloads/all_downloads";

        // DocumentsContract.getDocumentId throws IllegalArgumentException for a Uri that is not a
        // document Uri.
        String docId = DocumentsContract.getDocumentId(this.fileUri);
        if (docId != null)
            if (docId.startsWith("raw:"))
                return docId.substring(4);
        String[] contentUriPrefixesToTry = new String[]{
                download_content,
                download_content_dir_file,
                download_content_dir_id
        };
        for (String contentUriPrefix : contentUriPrefixesToTry) {
            try {
                Uri contentUriToTry = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.valueOf(docId));
                String path = FileUtils.getDataColumn(getActivity(), contentUriToTry, null, null);
                if (path != null)
                    return path;
            } catch (Exception e) {
                Utils.ignoreException(e);
            }
        }
        // fall back to copying the file into the document cache
        File file = FileUtils.generateFileName(FileUtils.getFileName(getActivity(), this.fileUri), FileUtils.getDocumentCacheDir(getActivity()));

        String path = null;
        if (file != null) {
            path = file.getAbsolutePath();
            FileUtils.saveFileFromUri(getActivity(), this.fileUri, path);
        }
        return path;
    }

    /**
     * FilePath.getPath is tried first. Any exception falls back to getPathForDownloadFile and
     * warns the user, so selectedFilePath may still end up null.
     */
    private void uploadFile() {
        if (this.fileUri != null) {
            try {
                selectedFilePath = FilePath.getPath(getActivity(), this.fileUri);
            } catch (Exception e) {
                selectedFilePath = getPathForDownloadFile();
                Utils.toast(getActivity(), R.string.file_path_cannot_be_found__please_try_again_, "0");
            }
            // This toast appears even when the resolved path is null.
            Utils.toast(getActivity(), getString(R.string.file_path__, selectedFilePath));
        } else {
            selectedFilePath = null;
        }
        // With a path, the upload starts only when that path names an existing regular file and
        // the device reports a connection. Otherwise nothing happens and no message is shown.
        if (selectedFilePath != null) {
            chosenFile = true;
            File f = new File(selectedFilePath);
            if (!(f.isFile())) {
                Utils.doNothing();
            } else {
                if (RssConnectionDetector.isConnectingToInternet(getActivity())) {
                    chosenFile = true;
                    new UploadFilesToServer().execute();
                } else {
                    Utils.doNothing();
                }
            }
        }
        //no file path found
        else {
            // With no path, the upload is still started when connected. chosenFile keeps whatever
            // value an earlier upload left in it.
            if (RssConnectionDetector.isConnectingToInternet(getActivity())) {
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }

        }

    }

    //uploading files to server
    private class UploadFilesToServer extends AsyncTask<Void, Integer, String> {

        /**
         * Runs on the main thread before doInBackground, so the dialog is on screen before the
         * upload begins.
         */
        @Override
        protected void onPreExecute() {
            pDialog.setTitleText(getString(R.string.uploading_project_document___));
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only shows the dialog again; the progress values are not read.
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread and returns the raw server response, which onPostExecute
            // gets on the main thread.
            return uploadVideo();

        }

        private String uploadVideo() {
            String responseString = null;

            // The query string tags the upload as a project document, for example <environment
            // url>fileuploads/?type=document&category=project_document.
            String url = session.getEnvironmentUrl() + "fileuploads/?type=document&category=project_document";
            responseString = Utils.uploadVideo(session, url, chosenFile, selectedFilePath);

            return responseString;

        }

        @Override
        protected void onPostExecute(String s) {

            // A response that is not valid JSON, such as an error text, is shown to the user as it
            // is.
            if (!Utils.isValidJSON(s)) {
                Utils.toast(getActivity(), s);
            } else {
                try {
                    JSONObject imageJs = new JSONObject(s);

                    String msg = imageJs.getString("message");
                    // An error code of 0 marks success. Any other code only toasts the server
                    // message and submits nothing.
                    if (Utils.getErrorCode(imageJs) == 0) {
                        // the uploaded file's id is the first entry of data
                        JSONArray jsonData = imageJs.getJSONArray("data");
                        // Only index 0 of data is used, so any further ids in the response are
                        // ignored.
                        String currentID = jsonData.getString(0);
                        mediaFilesUploadedJSONArray = new JSONArray();
                        mediaFilesUploadedJSONArray.put(currentID);
                        Utils.toast(getActivity(), msg);

                        // Only a successful upload is submitted to the project.
                        Utils.LogI("UPLOADED DOCUEMNTS==> ", mediaFilesUploadedJSONArray);
                        processAllDocumentsForSending(mediaFilesUploadedJSONArray);
                    } else {
                        Utils.toast(getActivity(), msg);
                    }

                } catch (Exception e) {
                    // A parse failure here skips the submission.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, s);
                }
            }

            super.onPostExecute(s);
        }

    }

    /**
     * POSTs the uploaded ids to the same documents path that fetchDocuments reads. A 200 or 201
     * status toasts the server's status_message and reloads the list, so the new document shows
     * up.
     */
    private void submitRequestToBusinesses(final JSONObject data) {
        pDialog.setTitleText(getString(R.string.adding_document_to_project___));
        pDialog.show();
        final String url = AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID() + "/documents";

        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String responseString = response.toString();
                        // The dialog is hidden as soon as any response arrives, before it is
                        // parsed, so a parse failure does not leave it on screen.
                        pDialog.hide();
                        JSONObject result = null;
                        Integer status = null;
                        try {
                            result = new JSONObject(responseString);
                            status = Utils.getStatusCode(result);
                            if (status == 200 || status == 201) {
                                Utils.toast(getActivity(), result.getString("status_message"));
                                fetchDocuments();
                            } else {
                                // unsuccessful
                                Utils.toast(getActivity(), result.getString("status_message"));
                                return;
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, data, url, response, result, status);
                        }
                    }
                }, error -> {
            // A network or HTTP error hides the dialog and reports the error in a toast. The list
            // is not reloaded.
            pDialog.hide();
            Utils.toastException(getActivity(), error);
        }) {

            //passing support parameters as headers
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ProjectDocumentsFragment.this);
            }

        };
        // no socket timeout, a single retry
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
    }

    /**
     * Turns the id array into an object keyed by index strings, so ["abc"] becomes {"0":"abc"}. If
     * reading an element fails, the entries added so far are still sent.
     */
    private void processAllDocumentsForSending(JSONArray imagesUploaded) {
        JSONObject filesUploadedJSONobject = new JSONObject();

        try {
            for (int i = 0; i < imagesUploaded.length(); i++) {
                String element = imagesUploaded.getString(i);
                filesUploadedJSONobject.put(String.valueOf(i), element);
            }
        } catch (Exception e) {
            Utils.ignoreException(e);
        }
        Utils.LogI("DATA SUBMIT==>", filesUploadedJSONobject);
        submitRequestToBusinesses(filesUploadedJSONobject);
    }

    private void loadData() {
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
}
