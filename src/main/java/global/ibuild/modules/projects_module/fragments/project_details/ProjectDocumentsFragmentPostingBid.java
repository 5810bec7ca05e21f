/*
 * Fragment screen of the bid-posting flow that shows a project's attached documents and images,
 * lets the user attach more, and then posts the bid or quotation request. On creation it wires the
 * views and calls fetchDocuments, which queues GET requests for the project's files and its
 * images; the two response handlers share the hasProjectImages and isProjectPlanAttached flags
 * that the post button later reads. Attaching a file runs documentChooser, onActivityResult and
 * UploadFilesToServer in that order; each upload's returned id is appended to
 * mediaFilesUploadedJSONArray, and processAllDocumentsForSending posts that list to the project's
 * documents endpoint, whose success refreshes the screen through fetchDocuments. Images picked on
 * another screen arrive through a session flag checked in onResume and follow the same
 * upload-then-attach path via UploadFilesToServerIMAGE. Storage permission is requested with
 * request code 1, and a grant for that code reopens the chooser.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.PermissionResultCallback;
import global.ibuild.libraries.PermissionUtils;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.DocumentPurpose;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess;
import global.ibuild.modules.plans_module.adapters.ProductImagesAdapter;
import global.ibuild.modules.plans_module.models.Image;
import global.ibuild.modules.projects_module.adapters.DocumentPuporseAdapter;
import global.ibuild.modules.shared_files.FileUtils;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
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
 * Implements the permission callbacks so that PermissionUtils can report grant, partial grant,
 * denial and never-ask-again results back to this fragment.
 */
public class ProjectDocumentsFragmentPostingBid extends IbuildFragment implements
        ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {

    private static final String TAG = ProjectDocumentsFragmentPostingBid.class.getSimpleName();
    private iBUILDButton btnRefresh;
    private ProgressBar mProgressbar;
    private ImageView sadimg, nointernetimg;
    private iBUILDTextView mTextView, mTextView2;
    private LinearLayout mlinearlayout;
    private RecyclerView documentsRecyclerView;
    private iBUILDButton skipAddingDrawings;
    private LinearLayout addDrawings;
    private SweetAlertDialog pDialog;
    Activity activity;
    /**
     * Static, so every instance of this fragment shares the one panel reference, and the last
     * CreateView to run decides which view it points to.
     */
    private static SlidingUpPanelLayout mLayout;
    /**
     * Static list, shared across instances; processIncomingMediaItems clears and refills it on
     * each pass, with a placeholder kept at index 0.
     */
    private static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
    private RecyclerView recyclerViewImages;
    private iBUILDTextView pageTitleQuestions;
    private SessionManager session;
    private Uri fileUri;
    /**
     * Purpose key sent with the next document upload; documentChooser overwrites it before the
     * picker opens, and UploadFilesToServer reads it when building its URL.
     */
    private String selectedFilePath,fileTypeBeingUploaded="other";//set default for all uploads
    /**
     * Passed to Utils.uploadVideo with the file path; set to true just before every upload task is
     * started.
     */
    private boolean chosenFile;
    /**
     * Collects the media id returned by every successful upload, from both upload tasks, for the
     * life of the fragment; each success resends the whole array, not only the newest id.
     */
    private JSONArray mediaFilesUploadedJSONArray = new JSONArray();
    //file chooser
    private static final int FILE_SELECT_CODE = 12111;
    //Permissions
    private PermissionUtils permissionUtils;
    /**
     * Permission names handed to PermissionUtils; checkPermissions appends to it on each call
     * while the session still reports storage access as not granted.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * Read by the post button: outside repair projects, a Kenyan user cannot post while this is
     * false. Set by both fetch handlers from images and from architectural-plan documents.
     */
    private boolean isProjectPlanAttached = false;
    /**
     * Result of the latest images response; the documents handler copies it into
     * isProjectPlanAttached before scanning its own list.
     */
    private boolean hasProjectImages = false;

    /**
     * Builds the screen: inflates the layout, sets up the progress dialog, empty-state views, the
     * documents and images lists and the sliding panel, wires the click handlers, and finally
     * starts the first fetch.
     */
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_all_categories_bid, container, false);
        // Keeps this fragment instance, and its fields such as the uploaded-id array and the plan
        // flags, across a configuration change of the host activity.
        setRetainInstance(true);
        activity = getActivity();
        DAO db = new DAO(activity);
        session = SessionManager.session();

        pDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, R.color.colorAccent));
        pDialog.setTitleText(getString(R.string.loading));
        pDialog.setCancelable(true);

        mProgressbar = (ProgressBar) rootView.findViewById(R.id.fragment_list_progressbar);

        if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.GONE);
        }
        // Tints the spinner's indeterminate drawable red with MULTIPLY, so the drawable's own
        // shading is kept under the tint.
        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.RED,
                android.graphics.PorterDuff.Mode.MULTIPLY);
        mProgressbar.setVisibility(View.GONE);

        btnRefresh = rootView.findViewById(R.id.fragment_list_refresh);
        sadimg = rootView.findViewById(R.id.sadimage);
        nointernetimg = rootView.findViewById(R.id.nointernetimg);
        mTextView = rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = rootView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(font);
        mTextView.setTypeface(font);
        mTextView2.setTypeface(font);

        documentsRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        documentsRecyclerView.setVisibility(View.GONE);
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // Refresh only runs when AppConfig confirms an active connection; otherwise the
        // empty-state block shows the no-internet message with its refresh button.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                Utils.LogI("Start events update", "Start to Refresh");
                if (AppConfig.hasActiveInternetConnection(ProjectDocumentsFragmentPostingBid.this.getContext())) {
                    loadData();
                } else {
                    showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
                }
            }
        });

        recyclerViewImages = rootView.findViewById(R.id.recyclerView);
        recyclerViewImages.setVisibility(View.GONE);
        recyclerViewImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewImages.setNestedScrollingEnabled(true);

        // The sliding panel comes from this fragment's layout; tapping the faded area behind an
        // open panel collapses it again.
        mLayout = (SlidingUpPanelLayout) rootView.findViewById(global.ibuild.R.id.sliding_layout);
        ProgressBar mProgressbarSlideup = (ProgressBar) rootView.findViewById(R.id.slide_up_progressbar);
        LinearLayout mDragLayout = (LinearLayout) rootView.findViewById(R.id.dragView);
        LinearLayout mDragMainTitleLayout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        iBUILDButton mainTitle = (iBUILDButton) rootView.findViewById(R.id.main_title);
        iBUILDButton openAllButton = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);

        mLayout.setAnchorPoint(0.9f);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });

        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mDragLayout.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.categories);
        mDragMainTitleLayout.setVisibility(View.VISIBLE);

        recyclerView.setAdapter(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        LinearLayout mLinearEmptyMessage = (LinearLayout) rootView.findViewById(R.id.slide_up_empty);
        iBUILDButton mBtnRefresh = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        ImageView mSadImg = (ImageView) rootView.findViewById(R.id.sadimage_slideup);
        ImageView mNoInternetImg = (ImageView) rootView.findViewById(R.id.nointernetimg_slideup);
        iBUILDTextView mMessageOne = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);

        mlinearlayout.setVisibility(View.GONE);
        mMessageOne.setTypeface(font);
        mBtnRefresh.setTypeface(font);
        mainTitle.setTypeface(font);
        openAllButton.setTypeface(font);

        pageTitleQuestions = rootView.findViewById(R.id.page_title);
        addDrawings = rootView.findViewById(R.id.request_quotations);
        skipAddingDrawings = rootView.findViewById(R.id.go_to_project);

        mProgressbar.setVisibility(View.GONE);
        // The activity-wide floating button is re-pointed at this fragment, so tapping it opens
        // the purpose chooser directly, without passing through the storage-permission check used
        // by the add-drawings button.
        SharedMainActivity.floatingButtonLayout.setOnClickListener(new IbuildClickListener(this, SharedMainActivity.floatingButtonLayout) {
            @Override
            public void Click(View view) {
                documentChooser();
            }
        });

        // Shows the no-documents state first; navigateOnResponseDocuments switches to the
        // has-documents state once the server returns at least one entry.
        showImagesLayoutsData(false);
        handleOnClickListeners();
        fetchDocuments();

        return rootView;
    }

    /**
     * Switches the page between its two states; true means documents were returned. Both states
     * keep the add and post buttons visible and label the post button post_bid.
     */
    private void showImagesLayoutsData(Boolean availableImages) {
        mlinearlayout.setVisibility(View.GONE);
        addDrawings.setVisibility(View.VISIBLE);
        skipAddingDrawings.setVisibility(View.VISIBLE);

        if (!availableImages) {
            skipAddingDrawings.setText(R.string.post_bid);
            documentsRecyclerView.setVisibility(View.VISIBLE);
            // With no documents returned, the heading text is chosen from the session's
            // isProjectHavingDocuments flag.
            if(session.isProjectHavingDocuments()){
                pageTitleQuestions.setText(R.string.add_drawings_or_documents_for_the_contractors_);
            }else{
                pageTitleQuestions.setText(R.string.add_more_drawings_or_documents_for_the_contractors_);
            }
        } else {
            skipAddingDrawings.setText(R.string.post_bid);
            documentsRecyclerView.setVisibility(View.GONE);
            pageTitleQuestions.setText(R.string.added_drawings_and_documents_);//List of all attached images
            documentsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the two action buttons: one to attach a document, one to post the request with the
     * data stored in the session.
     */
    private void handleOnClickListeners() {
        addDrawings.setOnClickListener(new IbuildClickListener(this,addDrawings) {
            @Override
            public void Click(View v) {
                // Opens the chooser only when storage permission is already granted; otherwise
                // checkPermissions asks for it, and PermissionGranted for request code 1 opens the
                // chooser afterwards.
                if(AppConfig.isStoragePermissionGranted()){
                    documentChooser();
                }else {
                    checkPermissions();
                }
            }
        });

        skipAddingDrawings.setOnClickListener(new IbuildClickListener(this,skipAddingDrawings) {
            @Override
            public void Click(View v) {
                try {
                    // Repair projects post at once; other projects in Kenya must have a plan
                    // attached (any image or an architectural-plan document), and without one only
                    // a toast is shown. Every other case posts.
                    if (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR ) {
                        submitQuotationRequest(session.getCurrentBidBeingPostedData());
                    } else if (!isProjectPlanAttached && session.getUserCountry()==ClientCountry.KENYA) {
                        String msg =getString(R.string.mandatory_architectural_pal);
                        Utils.toast(activity,
                                msg);
                    }  else {
                        submitQuotationRequest(session.getCurrentBidBeingPostedData());
                    }
                }catch (Exception e){
                    ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,v);
                }
            }
        });
    }

    /********
     * POST A NEW REQUEST TO CONTRACTORS
     *******/
    private void submitQuotationRequest(final JSONObject dataPayload){
        // The dialog title follows the session's request type: "bid" shows the posting-bid text,
        // any other value the quotation text.
        if (session.getQuotationRequestTypeBeingSent().equals("bid")) {
            pDialog.setTitleText(getString(R.string.posting_bid___));
        }else {
            pDialog.setTitleText(getString(R.string.sending_quotation_request___));
        }
        pDialog.show();
          final String url = AppConfig.QUOTATION_REQUESTS();
        // POSTs the session's bid payload with user headers from AppConfig; its retry policy below
        // gives Volley an initial timeout of 0 ms, one retry and a backoff multiplier of 1.
        JsonObjectRequest jsonObjecRequest = new IbuildJsonObjectRequest(
                Request.Method.POST,
                url,
                dataPayload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            pDialog.dismiss();
                            // The server's status_message is shown before the success check, so
                            // the user sees it whether or not the request succeeded; a missing key
                            // throws into the catch below.
                            Utils.toast(activity, (response).getString("status_message"));

                            // On success the result is set to RESULT_OK and the host activity
                            // finishes before the success page is started, so the success page
                            // replaces this flow rather than stacking on top of it.
                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,AppController.getAppContext() )) {//successiful response
                                myActivity().setResult(Activity.RESULT_OK);
                                myActivity().finish();
                                Utils.startActivity(ProjectDocumentsFragmentPostingBid.this,
                                        Utils.Intent(myActivity(), SharedMainActivity.class)
                                                .putExtra("name", ActivityName.SUCCESS_PAGE)
                                                .putExtra("message", getString(R.string.your_request_has_been_sent_bids))
                                                .putExtra("title", getString(R.string.request_quote_sent))
                                                .putExtra("msg_prompt", getString(R.string.message_customer_coordinate_on_site))
                                                .putExtra("success_action", WalletSuccess.SuccessAction.BidRequestSubmitted));
                            } else {
                                Utils.doNothing();
                            }
                        }catch (Exception e){
                            // Exceptions that Utils.unattached recognises are ignored, as the
                            // fragment may no longer be attached when the response arrives; others
                            // go to ExceptionHandler with the payload, URL and response.
                            if (Utils.unattached(e)) {
                                Utils.ignoreException(e,response);
                            }else {
                                ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,dataPayload,url,response);
                            }
                        }

                    }
                }, error -> {
            pDialog.dismiss();
            final String error_msg=Utils.getExceptionMessage(error);
            Utils.LogD(TAG, "Error: " + error_msg);
            Utils.toast(activity, error_msg);
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //HEADER...pass data user information
                return AppConfig.getHeadersForJsonUSER(session,ProjectDocumentsFragmentPostingBid.this);
            }
        };
        //Change timeout
        jsonObjecRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1));
        //SEND REQUEST
        AppController.getInstance().addToRequestQueue(jsonObjecRequest, "re_login_social");
    }

    /**
     * Loads the project's files into the documents list and then queues the images request; it
     * runs on creation and again after every successful document attach.
     */
    private void fetchDocuments() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        documentsRecyclerView.setVisibility(View.GONE);

        // Nothing is requested without a project id in the session; in that case fetchImages is
        // not called either.
        ID.Project projectID = session.getProjectBeingViewedID();
        if (projectID != null) {
            // Files live under the project path, for example PROJECTS_URL() followed by "/" and
            // the project id and "/files".
            final String url = AppConfig.PROJECTS_URL() +"/"+ projectID + "/files";
            IbuildJsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(
                    Request.Method.GET,
                    url,
                    response -> {
                        Utils.LogD("response", Utils.toStringSafe(response));
                        navigateOnResponseDocuments(response);
                        mProgressbar.setVisibility(View.GONE);
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this,url);
                    mProgressbar.setVisibility(View.GONE);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    //HEADERS TO SEND...
                    return AppConfig.getHeadersForJsonUSER(session,ProjectDocumentsFragmentPostingBid.this);
                }
            };
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
            // Both GET requests are now queued at once, so the files and images responses may come
            // back in either order; the plan flag logic in the two handlers depends on that order.
            fetchImages();
        }
    }

    /**
     * Requests the project's images for the horizontal image strip; it is only called from
     * fetchDocuments after the project id was found non-null, and reads that id from the session
     * again.
     */
    private void fetchImages() {
        recyclerViewImages.setVisibility(View.GONE);
        final String url = AppConfig.PROJECTS_URL() +"/"+ session.getProjectBeingViewedID() + "/images";
        IbuildJsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(
                Request.Method.GET,
                url,
                response -> {
                    Utils.LogD("response", Utils.toStringSafe(response));
                    navigateOnResponseImages(response);
                    mProgressbar.setVisibility(View.GONE);
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this,url);
                mProgressbar.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //HEADERS TO SEND...
                return AppConfig.getHeadersForJsonUSER(session,ProjectDocumentsFragmentPostingBid.this);
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fills the image strip from a successful response and records whether the project has any
     * images; a failed status leaves the strip hidden and the flags unchanged.
     */
    private void navigateOnResponseImages(JSONObject response) {
        recyclerViewImages.setAdapter(null);
        final List<Image> productImagesArray = new ArrayList<>();
        ProductImagesAdapter imagesRecyclerAdapter = new ProductImagesAdapter(activity, productImagesArray);
        if (response != null) {
            try {
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,AppController.getAppContext())) {
                    JSONArray arrayAttachedDocs = response.getJSONArray("data");
                    // Any image at all counts as a plan. This handler never sets the flag back to
                    // false. Only the documents response resets it, to whether images were found.
                    hasProjectImages = arrayAttachedDocs.length() > 0;
                    if(arrayAttachedDocs.length() > 0){//any attached image counts as a project plan
                        isProjectPlanAttached = true;
                    }

                    // Walks the array from the end, so the image last in the server's list is
                    // shown first; three entries are added in the order 2, 1, 0.
                    for (int i = (arrayAttachedDocs.length() - 1); i >= 0; i--) {
                        JSONObject mediaObj = arrayAttachedDocs.getJSONObject(i);
                        Image document = new Image(mediaObj);
                        productImagesArray.add(document);
                    }

                    // The adapter shares productImagesArray, so the list filled above is what it
                    // displays once attached.
                    recyclerViewImages.setAdapter(imagesRecyclerAdapter);
                    imagesRecyclerAdapter.notifyDataSetChanged();
                    recyclerViewImages.setVisibility(View.VISIBLE);
                } else {
                    Utils.doNothing();
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this,response);
            }
        } else {//null response
            Utils.toast(activity, R.string.null_response);
        }
    }

    /**
     * Fills the documents list from the files response, marks whether an architectural plan is
     * attached, and switches the page to its has-documents state when the list is not empty.
     */
    private void navigateOnResponseDocuments(JSONObject response) {
        documentsRecyclerView.setAdapter(null);
        final List<Document> productImagesArray = new ArrayList<>();
        DocumentPuporseAdapter imagesRecyclerAdapter =
                new DocumentPuporseAdapter(activity, productImagesArray);
        if (response != null) {
            try {
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,AppController.getAppContext())) {
                    // Accepts only 2xx codes by their first digit: 200, 201 and 204 pass, while
                    // 404 or 500 show the server's message and leave the list empty.
                    if(!String.valueOf(Utils.getStatusCode( response)).startsWith("2")){//ensure response is a 200

                        if (response.get("message")!=null){
                            String message =response.get("message").toString();
                            Utils.toast(
                                    activity,
                                   message);
                        }
                        return;//exit
                    }

                    //get the docs
                    isProjectPlanAttached = hasProjectImages;
                    // The plan flag has just been reset to the images result, so it ends true only
                    // if images exist or an entry below has the architectural-plan purpose; a
                    // missing "data" key throws into the catch.
                    JSONArray arrayOfMedia = response.getJSONArray("data");

                    for (int i = 0; i < arrayOfMedia.length(); i++) {
                        JSONObject vidObj = arrayOfMedia.getJSONObject(i);

                        Document document = new Document();

                        // Entries with an empty file_name are skipped; any other missing key makes
                        // getString throw, which aborts the loop and leaves only the documents
                        // added so far.
                        if (!vidObj.getString("file_name").equals("")) {
                            String originalName = vidObj.getString("file_name");
                            document.setId(Utils.getDocumentID(vidObj,"id"));
                            document.setName(originalName);
                            document.setType(vidObj.getString("type"));
                            document.setSize(vidObj.getString("size"));
                            document.setExtension(vidObj.getString("extension"));
                            // A non-empty hash_link is preferred; only an empty one falls back to
                            // the plain link field.
                            if (!vidObj.getString("hash_link").equals("")) {
                                document.setLink(vidObj.getString("hash_link"));
                            } else {
                                document.setLink(vidObj.getString("link"));
                            }
                            document.setMimeType(vidObj.getString("mime_type"));
                            document.setCreatedAt(Utils.getDate(vidObj,"created_at"));
                            document.setCreatedBy(Utils.getUserID(vidObj,"created_by"));
                            document.setPurpose(vidObj.getString("purpose"));
                            productImagesArray.add(document);
                            // The purpose is compared without regard to case against the
                            // architectural-plan key, so "ARCHITECTURAL_PLAN" and its lower-case
                            // form both match if that key has those letters.
                            if(vidObj.getString("purpose").equalsIgnoreCase(DocumentPurpose.ARCHITECTURAL_PLAN.toKey())){//has plan
                                isProjectPlanAttached = true;
                            }
                        }
                        // The adapter is attached and refreshed once per array entry, including
                        // skipped ones, so the list shows the documents parsed up to that point.
                        documentsRecyclerView.setAdapter(imagesRecyclerAdapter);
                        imagesRecyclerAdapter.notifyDataSetChanged();

                        mProgressbar.setVisibility(View.GONE);
                    }

                    // An empty array keeps the no-documents state that was set in CreateView.
                    if(arrayOfMedia.length() > 0){
                        showImagesLayoutsData(true);
                    }
                } else {
                    // A response that fails the status check hides the spinner, the empty-state
                    // block and the documents list together.
                    mProgressbar.setVisibility(View.GONE);
                    mlinearlayout.setVisibility(View.GONE);
                    documentsRecyclerView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this,response);
            }
        } else {//null response
            Utils.toast(activity, R.string.null_response);
        }
    }

    /********************WORK ON ATTACHMENTS******/
    private void documentChooser() {
        // The order of these four options fixes the index mapping used below: 0 architectural
        // plan, 1 structural plan, 2 unpriced BOQ, 3 other.
        CharSequence options[] = new CharSequence[] {
                DocumentPurpose.ARCHITECTURAL_PLAN.localize(activity),
                DocumentPurpose.STRUCTURAL_PLAN.localize(activity),
                DocumentPurpose.UNPRICED_BOQ.localize(activity),
                DocumentPurpose._OTHER.localize(activity)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(this.getString(R.string.select_option_));
        // Picking an item stores its purpose key first, so the later upload is tagged with it, and
        // then opens the system file picker.
        builder.setItems(options, (dialog, which) -> {
            // the user clicked one of the items
            if (which == 0) {
                fileTypeBeingUploaded=DocumentPurpose.ARCHITECTURAL_PLAN.toKey();
            }
            else if (which == 1) {
                fileTypeBeingUploaded=DocumentPurpose.STRUCTURAL_PLAN.toKey();
            }
            else if (which == 2) {
                fileTypeBeingUploaded=DocumentPurpose.UNPRICED_BOQ.toKey();
            }
            else if (which == 3) {
                fileTypeBeingUploaded=DocumentPurpose._OTHER.toKey();
            }
            Intent intent = Utils.Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // If no app can handle the chooser intent, the user is asked to install a file manager
            // instead.
            try {
                Utils.startActivityForResult(
                        this,
                        Intent.createChooser(intent, "Select a File to Upload"),
                        FILE_SELECT_CODE);
            } catch (ActivityNotFoundException ex) {
                Utils.toast(activity,
                        R.string.please_install_file_manager);
            }

            dialog.dismiss();
        });


        AlertDialog alert = builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file-picker request code with RESULT_OK is handled; a cancelled pick reaches
        // the superclass alone.
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK) {
            fileUri = data.getData();
            // The picked content URI is saved to local storage through Utils.saveFileInStorage;
            // when that yields a file, its absolute path becomes selectedFilePath and the document
            // upload starts.
            Utils.saveFileInStorage(fileUri, myActivity(), file -> {
                if (file != null) {
                    selectedFilePath = file.getAbsolutePath();
                    chosenFile = true;
                    new UploadFilesToServer().execute();
                }
                return null;
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the empty-state block with the no-internet image and the given message; when
     * showRefresh is false the message is replaced by the fixed no-internet text and the refresh
     * button is hidden.
     */
    private void showMLinearInfoRefresh(final int message, final boolean showRefresh) {
        mTextView.setText(message);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);
        if (!showRefresh) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the inline empty-state block and spinner as the fragment is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Only hides the inline empty-state block and spinner; the pDialog progress dialog is left as
     * it is.
     */
    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Resolves fileUri to a local path and starts the document upload; with a resolved path the
     * task starts only if the file exists and the device is online.
     */
    private void uploadFile() {
        // Checking whether selected file is null or not
        if (fileUri != null) {
            try {
                // FilePath.getPath is tried first; if it throws, getPathForDownloadFile works out
                // a path from the document id.
                selectedFilePath = FilePath.getPath(activity, fileUri);
            }catch (Exception e){
                selectedFilePath= getPathForDownloadFile();
            }
        } else {
            selectedFilePath = null;
        }

        File myExternalFile;
        if (selectedFilePath != null) {
            chosenFile = true;
            myExternalFile = new File(selectedFilePath);

            if (!myExternalFile.isFile()) {
                Utils.doNothing();
            } else if (RssConnectionDetector.isConnectingToInternet(activity)) {
                chosenFile = true;
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }
        } else if (RssConnectionDetector.isConnectingToInternet(activity)) {
            new UploadFilesToServer().execute();
        } else {
            Utils.doNothing();
        }
    }

    /***
     * Get physical path for downloaded files
     */
    private String getPathForDownloadFile() {
        // Turns a document URI into a file path in three stages: a raw path embedded in the id,
        // then the known download providers, then a copy into the document cache directory.
        String id = DocumentsContract.getDocumentId(fileUri);
//Getting the raw downloads
        if (id!=null && id.startsWith("raw:")) {
            return id.substring(4);
        }else {
            // Try the known download content providers
            String[] contentUriPrefixesToTry = new String[]{
                    "content://downloads/public_downloads",
                    "content://downloads/my_downloads",
                    "content://downloads/all_downloads"
            };
            // Each provider URI gets the id appended as a number, and the first provider whose
            // data column gives a path wins; a provider that throws is skipped.
            for (String contentUriPrefix : contentUriPrefixesToTry) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.valueOf(id));
                try {
                    String path = FileUtils.getDataColumn(activity, contentUri, null, null);
                    if (path != null) {
                        return path;
                    }
                } catch (Exception e) {
                    Utils.ignoreException(e);
                }
            }

            //Use to Manually read the file bytes and save with the original File name
            String fileName = FileUtils.getFileName(activity, fileUri);
            // When no provider gives a path, the URI's bytes are copied under the file's original
            // name into the cache directory and that copy's path is returned; null comes back if
            // no file name could be generated.
            File cacheDir = FileUtils.getDocumentCacheDir(activity);
            File file = FileUtils.generateFileName(fileName, cacheDir);
            String destinationPath = null;
            if (file != null) {
                destinationPath = file.getAbsolutePath();
                FileUtils.saveFileFromUri(activity,fileUri, destinationPath);
                return destinationPath;
            }
            return destinationPath;
        }
    }

    /**
     * Uploads the document at selectedFilePath on a background thread, then attaches the returned
     * id to the project; the progress dialog is shown first and hidden when the task finishes.
     */
    private class UploadFilesToServer extends AsyncTask<Void, Integer, String> {

        UploadFilesToServer() {
        }

        protected void onPreExecute() {
            pDialog.setTitleText(getString(R.string.uploading_project_document___));
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread and only builds the URL and calls the upload helper; no
            // view is touched here.
            return uploadVideo();
        }

        /**
         * Uploading the file to server
         */
        private String uploadVideo() {
            // The upload URL is the session's environment URL plus fileuploads with type document,
            // category project_document and the purpose key chosen in documentChooser.
            String urlUpload=session.getEnvironmentUrl() +
                    "fileuploads/?type="+
                    "document"+
                    "&category="+
                    "project_document"+
                    "&purpose="+
                    fileTypeBeingUploaded;
            // chosenFile and selectedFilePath are read when the task runs, so they must be set
            // before execute is called, as onActivityResult does.
            return Utils.uploadVideo(session,urlUpload,chosenFile,selectedFilePath );
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A result that is not valid JSON only shows a generic upload error toast.
                if (Utils.isValidJSON(result)) {
                    JSONObject response = null;
                    String msg = null;
                    try {
                        response = new JSONObject(result);
                        // "message" is read before the success check, so a response without it
                        // throws and goes to ExceptionHandler even when the upload worked.
                        msg = response.getString("message");
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,AppController.getAppContext())) {
                            JSONArray arrayOfMedia = response.getJSONArray("data");
                            // The new file's id is taken from the first element of "data" and
                            // appended to the running array, which is then posted in full.
                            String mediaid = arrayOfMedia.getString(0);
                            mediaFilesUploadedJSONArray.put(mediaid);//add to jsonarray

                            Utils.LogI("UPLOADED DOCUEMNTS==> ", mediaFilesUploadedJSONArray);
                            processAllDocumentsForSending(mediaFilesUploadedJSONArray);//submit to save

                        } else {
                            Utils.toast(activity, msg);
                        }
                    } catch (Exception err) {
                        ExceptionHandler.handleAndContinue(err,AppController.getAppContext(),this,result,response,msg);
                    }
                } else {
                    Utils.toast(activity,R.string.error_found_uploading_file_);
                }
            } finally {
                // Runs in finally, so the dialog is hidden after a success, a server rejection or
                // an exception alike.
                pDialog.hide();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Turns the array of ids into an object keyed by position, for example ["a","b"] becomes
     * {"0":"a","1":"b"}, and posts it to the project's documents endpoint; a read error keeps the
     * keys built so far.
     */
    private void processAllDocumentsForSending(JSONArray mediaFileIds) {
        //Process and joins images above to string array
        JSONObject postData = new JSONObject();
        try {
            for (int i = 0; i < mediaFileIds.length(); i++) {
                String id = mediaFileIds.getString(i);
                postData.put(String.valueOf(i), id);
            }
        } catch (Exception e) {
            Utils.ignoreException(e);
        }
        Utils.LogI("DATA SUBMIT==>",postData);
        submitRequestToBusinesses(postData);
    }

    /**
     * POSTs the id map to the project's documents endpoint; a 200 or 201 reply reloads both lists
     * through fetchDocuments, while any other code only shows the server's status_message.
     */
    private void submitRequestToBusinesses(final JSONObject data) {
        try {
            pDialog.setTitleText(getString(R.string.adding_document_to_project___));
            pDialog.show();
            ID.Project projectID = session.getProjectBeingViewedID();
            if (projectID != null) {
                final String url = AppConfig.PROJECTS_URL() +"/"+ projectID + "/documents";
                JsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(
                        Request.Method.POST,
                        url,
                        data,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String strResp = response.toString();
                                pDialog.hide();
                                JSONObject json=null;
                                Integer code=null;
                                try {
                                    json = new JSONObject(strResp);
                                    code=Utils.getStatusCode(json);
                                    // code is an Integer from Utils.getStatusCode; it is compared
                                    // as 200 or 201 only.
                                    if(code==200 || code==201) {
                                        Utils.toast(activity, json.getString("status_message"));
                                        // Reloading brings in the newly attached document and
                                        // recomputes the plan flag the post button relies on.
                                        fetchDocuments();
                                        return;
                                    }
                                    Utils.toast(activity, json.getString("status_message"));
                                } catch (Exception e) {
                                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this,data,url,response,json,code);
                                }
                            }
                        }, error -> {
                    pDialog.hide();
                    Utils.toastException(activity,error);
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return AppConfig.getHeadersForJsonUSER(session,ProjectDocumentsFragmentPostingBid.this);
                    }
                };
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        1,
                        1));
                AppController.getInstance().addToRequestQueue(jsonObjectRequest, "re_login_social");
            }
        } catch (Exception e) {
            // Exceptions that Utils.unattached recognises are dropped; any other goes to
            // ExceptionHandler with the payload.
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, data);
            }
        }
    }

    /******************IMAGES*****************************/
    @Override
    public void onResume() {
        // Runs on every return to this screen; images are only processed when the session says the
        // user has just come back from picking images.
        super.onResume();
        // Processes the Media Items************
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        } else {
            Utils.doNothing();
        }
        AppController.postingBidScreenResumed();
    }

    /*Adds the picked media items to the list and uploads them*/
    private void processIncomingMediaItems() {
        // The flag is cleared first, so a later resume does not upload the same picked images
        // again.
        session.setIsUserFromPickingImages(false);
        mediaItemsList.clear();

        // Picked image paths are read through getChannelsNamesFromPrefs; each name becomes one
        // entry of the shared list.
        String[] channelsNames = getChannelsNamesFromPrefs();

        // The list was just cleared, so this placeholder is added on every pass and always sits at
        // index 0.
        if (mediaItemsList.size() == 0) {// add an empty image viewew
            A_Simple_Name_Model model = new A_Simple_Name_Model();
            model.setName("initialicon");
            mediaItemsList.add(model);
        }

        for (String name : channelsNames) {
            A_Simple_Name_Model model = new A_Simple_Name_Model();
            model.setName(name);
            mediaItemsList.add(model);
        }

        // Starts at index 1 to skip the placeholder; with two picked images, index 1 and index 2
        // are each uploaded by their own task.
        for (int i = 1; i < mediaItemsList.size(); i++) {
            // Upload each picked image, skipping the placeholder at index 0
            chosenFile = true;
            // AsyncTask.execute runs these tasks one after another, so with two images the first
            // success posts {"0":id1} and the second posts {"0":id1,"1":id2}.
            new UploadFilesToServerIMAGE().execute(mediaItemsList.get(i).getName(),
                    String.valueOf(i));
        }
    }

    /**
     * Uploads one picked image whose path comes as the first argument; its position in the list
     * comes as the second and is stored in uploadIndex.
     */
    private class UploadFilesToServerIMAGE extends AsyncTask<String, Void, String> {
        String uploadIndex;
        UploadFilesToServerIMAGE() {
        }
        @Override
        protected void onPreExecute() {
            activity.runOnUiThread(() -> {
                pDialog.setTitleText(getString(R.string.uploading_image___));
                pDialog.show();
            });
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            String selectpath = params[0];
            uploadIndex = params[1];
            // doInBackground runs off the main thread, so showing the dialog has to be handed to
            // the UI thread.
            activity.runOnUiThread(() -> pDialog.show());
            String urlUpload=session.getEnvironmentUrl() +
                    "fileuploads/?type="+
                    "image"+
                    "&category="+
                    "project_image";
            // Image uploads go to the same endpoint as documents, with type image, category
            // project_image and no purpose parameter.
            return Utils.uploadVideo(session,urlUpload,chosenFile,selectpath );
        }

        @Override
        protected void onPostExecute(String result) {
            if (Utils.isValidJSON(result)) {
                JSONObject response = null;
                String msg = null;
                try {
                    response = new JSONObject(result);
                    msg = response.getString("message");
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,AppController.getAppContext())) {
                        JSONArray arrayOfMedia = response.getJSONArray("data");
                        String mediaid = arrayOfMedia.getString(0);
                        mediaFilesUploadedJSONArray.put(mediaid);//add to jsonarray
                        // On success the id joins the same array used for documents, and the whole
                        // array is posted; on rejection the dialog is hidden and the server
                        // message shown.
                        processAllDocumentsForSending(mediaFilesUploadedJSONArray);
                    } else {
                        activity.runOnUiThread(() -> pDialog.hide());
                        Utils.toast(activity, msg);
                    }
                } catch (Exception err) {
                    ExceptionHandler.handleAndContinue(err,AppController.getAppContext(),this,result,response,msg);
                }
            } else {
                // A result that is not valid JSON is shown to the user as it stands.
                Utils.toast(activity, result);
            }
            Utils.LogI("UPLOADED DOCUEMNTS==> ", mediaFilesUploadedJSONArray);
            super.onPostExecute(result);
        }

    }

    private void loadData() {
    }

    /********************************ASK PERMISSIONS**************************************************************/
    private void checkPermissions() {
        // Creates the PermissionUtils helper and asks for both storage permissions under request
        // code 1, unless the session already marks storage access as granted.
        permissionUtils = new PermissionUtils(activity);
        //Permissions for storage
        if (!session.isExternalStoragePermissionGranted()) {
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        //Request if not defined*
        if (!session.isExternalStoragePermissionGranted()) {
            permissionUtils.check_permission(permissions, "Kindly allow the app to access your local storage to improve your experience.", 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to the helper created in checkPermissions, which then calls back
        // one of the four permission methods below.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionGranted(int request_code) {
        Utils.LogI("PERMISSION", "GRANTED");
        // Only request code 1, the storage request, is acted on: the grant is saved in the session
        // and the purpose chooser opens straight away.
        if (request_code == 1) {
            session.setIsExternalStoragePermissionGranted(true);
            documentChooser();
        }
    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        Utils.LogI("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void PermissionDenied(int request_code) {
        Utils.LogI("PERMISSION", "DENIED");
        // A denial for the storage request is saved in the session, so the next tap on the add
        // button asks again.
        if (request_code == 1) {
            session.setIsExternalStoragePermissionGranted(false);
        }
    }

    @Override
    public void NeverAskAgain(int request_code) {
        Utils.LogI("PERMISSION", "NEVER ASK AGAIN");
    }
    /********************************END OF PERMISSIONS**************************************************************/


    @Override
    public void onStop() {
        // onStop and onPause each notify AppController before calling the superclass, and onResume
        // notifies it after processing images.
        AppController.postingBidScreenStopped();
        super.onStop();
    }
    public void onPause() {
        AppController.postingBidScreenPaused();
        super.onPause();
    }
}
