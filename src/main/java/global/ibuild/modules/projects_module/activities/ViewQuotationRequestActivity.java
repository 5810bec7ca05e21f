/*
 * Shows one quotation request in detail. onCreate decodes the model passed in the launch extras,
 * copies its ids into the shared session, binds the views, and then fetches the request again from
 * the server using the session's quotation-request id. The response is parsed into a
 * ProjectQuotationRequestModel and rendered by processData, which also installs the click
 * handlers; after that the project's files are fetched and listed. Customers get recall and
 * view-quotations actions, while other user types get view-project and view-customer actions. The
 * session values written by setSessionData tell the next screens which project, request and user
 * to show. Document uploads run on an AsyncTask and append each returned link to a static JSON
 * array.
 */
package global.ibuild.modules.projects_module.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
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
import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.plans_module.adapters.DocumentsAdapter;
import global.ibuild.modules.plans_module.adapters.ProductImagesAdapter;
import global.ibuild.modules.plans_module.models.Image;
import global.ibuild.modules.projects_module.adapters.DocumentPuporseAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.FilePath;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.CustomerProfileActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that displays one quotation request and offers role-dependent actions on it.
 */
public class ViewQuotationRequestActivity extends IbuildAppCompatActivity {
    private static final String TAG = ViewQuotationRequestActivity.class.getSimpleName();
    private iBUILDButton viewProjectButton, makeQuotationButton, callButton, messageButton;
    private iBUILDTextView projectName, quotationValue, projectProposedStartDate, projectProposedEndDate, projectLocation, contractorName, projectDescription, customerName, quotationText, customerNote, expectedTimelines, quoteDate;
    private LinearLayout callMessageLayout;
    private LinearLayout GeneralLayout;
    private NestedScrollView mNestedScollWholeView;
    private ProgressBar mProgressBarwhole;
    private LinearLayout customerImageLayout;
    /**
     * Backing list handed to the services adapter in onCreate; nothing in this class adds to it.
     */
    private ArrayList<DisplayableItem> arrayListSections = new ArrayList<>();

    /**
     * Model decoded from the launch extras. getBusinessStatus reads its request id, so it must be
     * non-null whenever a click handler finds a matching business.
     */
    private ProjectQuotationRequestModel currentlySelectedItem = null;
    private SessionManager session;
    /**
     * Request code matched in onActivityResult to route a picked file into uploadFile.
     */
    private static final int FILE_SELECT_CODE = 12111;
    private String selectedFilePath;
    private Context mContext;

    private RecyclerView servicesRecyclerView,  documentsRecyclerView, recyclerViewImages;
    private Uri fileUri;
    boolean allowed;
    private List<Document> documents;
    /**
     * Static, so it is shared by every instance of this screen and lasts as long as the process.
     * Each successful upload appends one link, so its length counts uploads from earlier visits
     * too.
     */
    private static JSONArray mediaFilesUploadedJSONArray = new JSONArray();
    /**
     * Passed to Utils.uploadVideo with the selected path. uploadFile sets it only when the picked
     * Uri resolves to a path.
     */
    private boolean chosenFile;
    private iBUILDTextView  addAttachmentsButton, contractorNote, contractorMobile, contractorEmail, customerMobile, RFQTarget;

    /**
     * A single progress dialog reused for both uploading and recalling; its title is replaced
     * before each show.
     */
    private SweetAlertDialog pDialog;

    /**
     * Serialises the model to a JSON string extra and passes the processing flag separately,
     * because fromJson needs that flag back in onCreate to rebuild the model.
     */
    public static void open(final Context ctx, ProjectQuotationRequestModel modelIncoming) {
        final Intent intent = Utils.Intent(ctx, ViewQuotationRequestActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.modelIncoming, modelIncoming.toJSON().toString());
        Utils.putIntentExtra(intent, ExtrasTag.isProcessingActiveWorks, modelIncoming.getIsProcessingActiveWorks());
        Utils.startActivity(ctx, intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added; Android throws if this runs
        // after setContentView, so it comes ahead of super.onCreate.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation_request_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        session = SessionManager.session();

        Bundle extras = null;
        Intent intent = getIntent();
        // A missing intent or missing extras leaves the JSON null and the flag false, which yields
        // no model below.
        if (intent != null) extras = intent.getExtras();

        String modelIncomingJSON = null;
        boolean isProcessingActiveWorks = false;
        if (extras != null) {
            modelIncomingJSON = extras.getString("modelIncoming");
            isProcessingActiveWorks = extras.getBoolean("isProcessingActiveWorks");
        }

        currentlySelectedItem = null;
        try {
            // Null JSON gives a null model and leaves the session untouched. Malformed JSON is
            // rethrown as a runtime exception carrying the raw text, so the screen fails to open.
            currentlySelectedItem = modelIncomingJSON != null ? ProjectQuotationRequestModel.fromJson(new JSONObject(modelIncomingJSON), isProcessingActiveWorks, session) : null;
            // This must happen before loadQuotationRequestDetails, which reads the
            // quotation-request id from the session rather than from the model.
            if (currentlySelectedItem != null) setSessionData(currentlySelectedItem);
        } catch (JSONException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, modelIncomingJSON));
        }
        session.setQuickQuotationSummaryData(null);
        mContext = this;

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            iBUILDTextView mTitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_title);
            iBUILDTextView mSubtitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_subtitle);
            mTitle.setText(R.string.tender_details);
            mTitle.setMaxLines(2);
            mTitle.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
            mSubtitle.setVisibility(View.GONE);
        }

        // Progress-style dialog coloured with the accent colour. It is cancelable, so the user can
        // dismiss it while an upload or recall is still running.
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorAccent));
        pDialog.setCancelable(true);
        GeneralLayout = findViewById(R.id.general_todo_linear_layout);
        callMessageLayout = findViewById(R.id.call_message_layout);
        // Hidden here and again in processData, so the call and message row stays hidden for every
        // role.
        callMessageLayout.setVisibility(View.GONE);
        customerImageLayout = findViewById(R.id.customer_image_layout);
        CircularImageView customerImage = findViewById(R.id.customer_image);
        customerName = findViewById(R.id.customer_name);
        expectedTimelines = findViewById(R.id.expected_timelines);
        quotationValue = findViewById(R.id.quote);
        contractorName = findViewById(R.id.artist_name);
        quoteDate = findViewById(R.id.quote_date);
        contractorNote = findViewById(R.id.artist_note);
        RFQTarget = findViewById(R.id.customer_email);
        customerMobile = findViewById(R.id.customer_phone);
        contractorEmail = findViewById(R.id.artist_email);
        contractorMobile = findViewById(R.id.artist_phone);
        customerNote = findViewById(R.id.customer_note);
        viewProjectButton = findViewById(R.id.call_customer);
        makeQuotationButton = findViewById(R.id.confirm_order);
        callButton = findViewById(R.id.call);
        messageButton = findViewById(R.id.message);
        projectName = findViewById(R.id.category_title);
        projectProposedStartDate = findViewById(R.id.event_time);
        projectProposedEndDate = findViewById(R.id.event_date);
        projectLocation = findViewById(R.id.event_location);
        projectDescription = findViewById(R.id.category_sub_title);
        recyclerViewImages = findViewById(R.id.recyclerView);
        // The image strip stays hidden until navigateOnResponseImages attaches an adapter.
        recyclerViewImages.setVisibility(View.GONE);
        recyclerViewImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewImages.setNestedScrollingEnabled(true);

        final Typeface typeface = AppConfig.getAppFont(this);
        customerName.setTypeface(typeface);
        projectLocation.setTypeface(typeface);
        projectProposedEndDate.setTypeface(typeface);
        projectProposedEndDate.setTypeface(typeface);
        makeQuotationButton.setTypeface(typeface);
        viewProjectButton.setTypeface(typeface);
        projectName.setTypeface(typeface);
        projectDescription.setTypeface(typeface);
        customerNote.setTypeface(typeface);
        contractorName.setTypeface(typeface);
        contractorNote.setTypeface(typeface);
        RFQTarget.setTypeface(typeface);
        customerMobile.setTypeface(typeface);
        contractorEmail.setTypeface(typeface);
        contractorMobile.setTypeface(typeface);
        callButton.setTypeface(typeface);
        messageButton.setTypeface(typeface);
        quotationValue.setTypeface(typeface);
        expectedTimelines.setTypeface(typeface);
        quoteDate.setTypeface(typeface);

        // Placeholder labels only; processData replaces both of them according to the logged-in
        // user type.
        viewProjectButton.setText(R.string.reject);
        makeQuotationButton.setText(R.string.approve);


        addAttachmentsButton = findViewById(R.id.addphototext);
        addAttachmentsButton.setTypeface(typeface);
        addAttachmentsButton.setText(R.string.project_drawings___other_documents_);
        servicesRecyclerView = findViewById(R.id.my_recycler_view_menu_items);

        final iBUILDButton viewContractor = findViewById(R.id.view_contractor);
        viewContractor.setVisibility(View.VISIBLE);
        // Hidden for contractors here, but the button is hidden for all users a few steps below,
        // once its font is set.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) viewContractor.setVisibility(View.GONE);
        viewContractor.setText(R.string.view_contractor_profile);

        mNestedScollWholeView = findViewById(R.id.confirm_bucket);
        mProgressBarwhole = findViewById(R.id.progressbar_load_data);
        // The content stays hidden and the spinner visible until a successful response is rendered
        // in processDefaultDataItemsQRequest.
        mNestedScollWholeView.setVisibility(View.GONE);
        mProgressBarwhole.setVisibility(View.VISIBLE);
        quotationText = findViewById(R.id.quotationedittext);

        final iBUILDTextView general = findViewById(R.id.instructions_tag_text);
        general.setTypeface(AppConfig.getAppFontBold(this));
        quotationText.setTypeface(AppConfig.getAppFont(this));

        servicesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(this);
        servicesRecyclerView.setLayoutManager(mLayoutManager2);


        // The adapter receives the RecyclerView itself together with the shared list. Its callback
        // only checks connectivity and takes no action in either case.
        ProjectsAppAdapter muiNestedRecyclerAdapter1 = new ProjectsAppAdapter(servicesRecyclerView, arrayListSections, () -> {
            if (!AppConfig.hasActiveInternetConnection(ViewQuotationRequestActivity.this)) {
                Utils.doNothing();
            }
        }, ViewQuotationRequestActivity.this);


        viewContractor.setTypeface(AppConfig.getAppFont(this));
        viewContractor.setVisibility(View.GONE);


        handleOnClickListeners();

        documentsRecyclerView = findViewById(R.id.documentsRecyclerView);
        documentsRecyclerView.setVisibility(View.GONE);
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Runs last so every view field is already bound before the network callback touches it.
        loadQuotationRequestDetails();
    }

    /**
     * Builds the detail URL by appending "/" and the session's quotation-request id to the base.
     * With no id it only logs: the spinner stays visible and the content stays hidden.
     */
    private void loadQuotationRequestDetails() {
        mProgressBarwhole.setVisibility(View.VISIBLE);
        ID.QuotationRequest quotationRequestId = session.getQuotationRequestbeingViewedID();
        if (quotationRequestId != null) {
            final String QUOTATION_REQUEST_URL = AppConfig.QUOTATION_REQUESTS() + "/" + quotationRequestId;
            getQuoteRequests(QUOTATION_REQUEST_URL);
        } else {
            Utils.LogE("Missing id in loadQuotationRequestDetails");
        }
    }


    /**
     * getting getRequest json by making http get request
     */
    private void getQuoteRequests(final String url) {
        // The spinner is hidden as soon as the request is built, before any response arrives.
        mProgressBarwhole.setVisibility(View.GONE);
        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "Response: ", response);
                // Parsing and rendering errors are reported and swallowed, so the screen stays
                // open with whatever was already drawn.
                try {
                    processDefaultDataItemsQRequest(response);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response);
                }
            }
        }, error -> {
            // On a network error the failure is reported and a generic toast is shown. The content
            // view remains hidden, because only a successful parse reveals it.
            ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), ViewQuotationRequestActivity.this, url);
            Utils.toast(getBaseContext(), R.string.null_response);
        }

        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are read from the session each time the request is sent, not when it is
                // built.
                return AppConfig.getHeadersForJsonUSER(session, ViewQuotationRequestActivity.this);
            }
        };
        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued with a retry policy whose initial timeout is 0 ms and which keeps Volley's
        // default retry count and backoff multiplier.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Fetches the files of the project whose id is in the session. onCreate set that id from the
     * launch model; it is not read from the detail response. With no id, nothing is requested and
     * the document list stays hidden.
     */
    private void fetchDocuments() {
        documentsRecyclerView.setVisibility(View.GONE);
        ID.Project projectId = session.getProjectBeingViewedID();
        if (projectId != null) {
            final String url = AppConfig.PROJECTS_URL() + "/" + projectId + "/files";

            JsonObjectRequest jsonArrayRequest = new IbuildJsonObjectRequest
                    (Request.Method.GET, url, object -> {
                        Utils.LogD("FILES RESPONSE==>", Utils.toStringSafe(object));
                        navigateOnResponseDocumentsMain(object);
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors are only reported; no toast is shown and the list keeps its
                            // current visibility.
                            ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, url);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    return AppConfig.getHeadersForJsonUSER(session, ViewQuotationRequestActivity.this);
                }
            };
            AppController.getInstance().addToRequestQueue(jsonArrayRequest);
            // Runs right after queuing, so the image strip is hidden whenever project files are
            // requested.
            recyclerViewImages.setVisibility(View.GONE);
        }
    }


    /**
     * Clears the old adapter and rebuilds the document list from the response's "data" array,
     * provided AppConfig accepts the response status.
     */
    private void navigateOnResponseDocumentsMain(JSONObject response) {
        documentsRecyclerView.setAdapter(null);
        documents = new ArrayList<>();
        if (response != null) {
            try {
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    if (AppController.isProjectActivityVisible()) {
                        Utils.doNothing();
                    }
                    final String keyData = "data";
                    JSONArray jsonArray = response.getJSONArray(keyData);
                    allowed = false;
                    // Visibility is recomputed after every entry, so the final state reflects the
                    // count after the last one. With an empty array the loop never runs and the
                    // list keeps the visibility its caller set.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json_obj = jsonArray.getJSONObject(i);
                        Document document = new Document();
                        // Entries with an empty file_name are skipped. A missing key makes
                        // getString throw; the catch below then swallows it before any adapter is
                        // set, so even the entries already parsed are not shown.
                        if (!json_obj.getString("file_name").equals("")) {
                            document.setId(Utils.getDocumentID(json_obj, "id"));
                            document.setName(json_obj.getString("file_name"));
                            document.setType(json_obj.getString("type"));
                            document.setSize(json_obj.getString("size"));
                            document.setExtension(json_obj.getString("extension"));
                            // A non-empty hash_link is preferred; otherwise the plain link is
                            // used.
                            if (!json_obj.getString("hash_link").equals(""))
                                document.setLink(json_obj.getString("hash_link"));
                            else
                                document.setLink(json_obj.getString("link"));

                            document.setMimeType(json_obj.getString("mime_type"));
                            document.setCreatedAt(Utils.getDate(json_obj, "created_at"));
                            document.setCreatedBy(Utils.getUserID(json_obj, "created_by"));
                            document.setPurpose(json_obj.getString("purpose"));
                            documents.add(document);
                            Utils.LogI("ADDING DOC==>", json_obj.getString("file_name"));
                        }
                        addAttachmentsButton.setVisibility(View.VISIBLE);
                        if (documents.size() > 0) {
                            documentsRecyclerView.setVisibility(View.VISIBLE);
                            addAttachmentsButton.setText(R.string.project_drawings___other_documents_);
                        } else {
                            documentsRecyclerView.setVisibility(View.GONE);
                            addAttachmentsButton.setText(R.string.project_drawings___other_documents_);
                        }
                    }
                    // bind adapter  to the view
                    DocumentPuporseAdapter adapter = new DocumentPuporseAdapter(this, documents);
                    documentsRecyclerView.setAdapter(adapter);
                    // The session flag uses the raw array length, so skipped entries still count.
                    // For example, three entries with one empty file_name show two documents and
                    // set the flag to true.
                    if (jsonArray.length() > 0) {
                        session.setIsProjectHavingDocuments(true);
                    } else {
                        session.setIsProjectHavingDocuments(false);
                    }
                } else {
                    Utils.doNothing();
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this, response);
            }
        } else {
            // A null response shows an error toast and leaves the list empty and detached.
            Utils.toast(getBaseContext(), R.string.error_retrieving_documents);
        }
    }


    /**
     * Requests the project's images using the session's project id; the response is handed to
     * navigateOnResponseImages.
     */
    private void fetchImages() {
        recyclerViewImages.setVisibility(View.GONE);
        String url = AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID() + "/images";
        JsonObjectRequest jsonArrayRequest = new IbuildJsonObjectRequest
                (Request.Method.GET, url, object -> {
                    Utils.LogD("response", Utils.toStringSafe(object));
                    navigateOnResponseImages(object);
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, url);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ViewQuotationRequestActivity.this);
            }
        };
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Replaces the image adapter and shows the strip only when the response status is accepted.
     */
    private void navigateOnResponseImages(JSONObject response) {
        recyclerViewImages.setAdapter(null);

        List<Image> images = new ArrayList<>();
        if (null != response) {
            try {
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    JSONArray jsonArray = response.getJSONArray("data");

                    // Iterates backwards so the last server entry appears first. For example, [a,
                    // b, c] is displayed as c, b, a.
                    for (int i = (jsonArray.length() - 1); i >= 0; i--) {
                        JSONObject json_obj = jsonArray.getJSONObject(i);
                        images.add(new Image(json_obj));
                    }
                    ProductImagesAdapter adapter = new ProductImagesAdapter(
                            getBaseContext(), images);
                    recyclerViewImages.setAdapter(adapter);
                    recyclerViewImages.setVisibility(View.VISIBLE);
                } else {
                    Utils.doNothing();
                }

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this, response);
            }
        } else {
            Utils.toast(getBaseContext(), R.string.null_response);
        }
    }

    /**
     * The outer try covers reading "message", so a response without that key is reported and
     * nothing is rendered. The inner try renders the data and passes the message and parsed data
     * to the error handler if anything fails.
     */
    private void processDefaultDataItemsQRequest(JSONObject response) {
        mProgressBarwhole.setVisibility(View.GONE);
        try {
            String message = response.getString("message");
            JSONObject data = null;
            try {
                JSONObject JsonDataOfIncomingResponse = response.getJSONObject("data");
                data = JsonDataOfIncomingResponse;
                // The model is always rebuilt with the processing flag false, whatever flag came
                // with the launch extras.
                processData(ProjectQuotationRequestModel.fromJson(JsonDataOfIncomingResponse, false, session));
                // Called after processData, so documents are requested only once the main details
                // have rendered without throwing.
                fetchDocuments();  // Documents
                mNestedScollWholeView.setVisibility(View.VISIBLE);
                mProgressBarwhole.setVisibility(View.GONE);
                // The layout transition is played only on devices that AppConfig considers strong
                // enough.
                if (AppConfig.isDeviceStrongEnough())
                    Utils.beginDelayedTransition(mNestedScollWholeView);
                // The document list is shown first and then hidden if the response's "documents"
                // array is empty. A missing "documents" key throws into the inner catch after
                // these views are already visible.
                documentsRecyclerView.setVisibility(View.VISIBLE);
                servicesRecyclerView.setVisibility(View.VISIBLE);
                quotationText.setVisibility(View.VISIBLE);
                contractorName.setVisibility(View.VISIBLE);
                JSONArray documents = JsonDataOfIncomingResponse.getJSONArray("documents");
                if (documents.length() == 0) {
                    addAttachmentsButton.setVisibility(View.VISIBLE);
                    documentsRecyclerView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, response, message, 0, data);
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, response);
        }
    }


    /**
     * Processing of the data
     **/
    private void processData(ProjectQuotationRequestModel getRequest) {
        // Renders the model into the views. The role-specific branches run first, then several
        // passes force visibility, so later steps override earlier ones.
        Utils.LogI(TAG, "processData for ", this, " for ", getRequest);

        // clear prev first
        quotationValue.setVisibility(View.GONE);
        // These fields are filled below but stay hidden at this point. The loop near the end shows
        // each one whose text is non-empty.
        projectDescription.setVisibility(View.GONE);
        projectProposedStartDate.setVisibility(View.GONE);
        projectLocation.setVisibility(View.GONE);
        projectProposedEndDate.setVisibility(View.GONE);
        customerName.setVisibility(View.GONE);

        // The name is wrapped in a font tag, inserted into a format string and parsed with
        // Html.fromHtml, so any markup inside the name is also interpreted.
        final String project_name = "<font color='#10345C'>" + getRequest.getProjectName() + "</font>";
        projectName.setText(Html.fromHtml(getString(R.string.project_name_with_arg, project_name)));
        if (!getRequest.getProjectDescription().equals("")) {
            projectDescription.setText(getRequest.getProjectDescription());
            projectDescription.setVisibility(View.GONE);
        }
        if (getRequest.getProjectAStartDate() != null) {
            projectProposedStartDate.setText(AppConfig.formatYMD(getRequest.getProjectAStartDate()));
            projectProposedStartDate.setVisibility(View.GONE);
        }
        if (!getRequest.getProjectLocation().equals("")) {
            projectLocation.setText(getRequest.getProjectLocation());
            projectLocation.setVisibility(View.GONE);
        }
        if (getRequest.getProjectPEndDate() != null) {
            projectProposedEndDate.setText(AppConfig.formatYMD(getRequest.getProjectPEndDate()));
            projectProposedEndDate.setVisibility(View.GONE);
        }


        // The customer note is shown in quotationText for both roles; the created-at date uses its
        // own font colour inside the created_on label.
        final String reply = "<font color='#10345C'>" + getRequest.getCustomerNote() + "</font>";
        final String date = "<font color='#cc002b'>" + Utils.mediumDateTimeFormattedString(getRequest.getCreatedAt()) + "</font>";
        quoteDate.setText(Html.fromHtml(getString(R.string.created_on_with_arg, date)));
        quoteDate.setVisibility(View.VISIBLE);

        // Non-customer branch. The title comes from the request title if present, otherwise from
        // the first sentence of the customer note; if both are empty, the title is hidden. The
        // button labels set here are later compared by the click handlers.
        if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.customer) {
            customerName.setText(R.string.customer_name);
            if (getRequest.getCustomerName().equals("")) {
                customerName.setVisibility(View.GONE);
            } else {
                customerName.setText(getRequest.getCustomerName());
                customerName.setVisibility(View.VISIBLE);
            }
            // Made visible whatever the name check above decided; its text is overwritten again
            // after the visibility loop.
            customerName.setVisibility(View.VISIBLE);
            if (getRequest.getQuoteRequestTitle().equals("")) {
                if (!getRequest.getCustomerNote().equals("")) {
                    // Takes the note up to its first period. For example, "Fix roof. Urgent" gives
                    // "Fix roof".
                    final String dyanamic = "<font color='#9B26AF'>" + getFirstSentence(getRequest.getCustomerNote()) + "</font>";
                    contractorName.setText(Html.fromHtml(getString(R.string.title_with_arg, dyanamic)));
                    contractorName.setVisibility(View.VISIBLE);
                } else if (getRequest.getCustomerNote().equals("")) {
                    contractorName.setVisibility(View.GONE);
                }
            } else {
                final String titleHtml = "<font color='#9B26AF'>" + getRequest.getQuoteRequestTitle() + "</font>";
                contractorName.setText(Html.fromHtml(getString(R.string.title_with_arg, titleHtml)));
                contractorName.setVisibility(View.VISIBLE);
            }
            customerName.setTypeface(AppConfig.getAppFontBold(mContext));
            viewProjectButton.setText(R.string.view_project);
            makeQuotationButton.setText(R.string.view_customer);

            quotationText.setText(Html.fromHtml(reply));
            contractorNote.setVisibility(View.GONE);
            customerNote.setVisibility(View.VISIBLE);
        } else {
            // Customer branch. It differs from the one above only when both title and note are
            // empty: a fixed "Quotation Request" label is then shown without the title prefix.
            customerName.setVisibility(View.VISIBLE);
            customerName.setTypeface(AppConfig.getAppFontBold(mContext));
            if (getRequest.getQuoteRequestTitle().equals("")) {
                if (!getRequest.getCustomerNote().equals("")) {
                    final String dyanamic = "<font color='#9B26AF'>" + getFirstSentence(getRequest.getCustomerNote()) + "</font>";
                    contractorName.setText(Html.fromHtml(getString(R.string.title_with_arg, dyanamic)));
                    contractorName.setVisibility(View.VISIBLE);
                } else if (getRequest.getCustomerNote().equals("")) {
                    final String dyanamic = "<font color='#9B26AF'>" + "Quotation Request" + "</font>";
                    contractorName.setText(Html.fromHtml(dyanamic));
                    contractorName.setVisibility(View.VISIBLE);
                }
            } else {
                final String titleHtml = "<font color='#9B26AF'>" + getRequest.getQuoteRequestTitle() + "</font>";
                contractorName.setText(Html.fromHtml(getString(R.string.title_with_arg, titleHtml)));
                contractorName.setVisibility(View.VISIBLE);
            }
            customerName.setTypeface(AppConfig.getAppFontBold(mContext));
            // The recall label set here is replaced by recall_bid at the end of this method for
            // customers.
            viewProjectButton.setText(R.string.recall_request);
            makeQuotationButton.setText(R.string.view_quotations);

            quotationText.setText(Html.fromHtml(reply));
            contractorNote.setVisibility(View.GONE);
            customerNote.setVisibility(View.VISIBLE);
        }
        RFQTarget.setText(getString(R.string.target_with_arg, "<font color='#9B26AF'>" + "Contractors" + "</font>"));
        RFQTarget.setVisibility(View.VISIBLE);

        // Contact fields, call and message buttons, the target line and the customer image are
        // hidden for every role, whatever was set above.
        customerMobile.setVisibility(View.GONE);
        contractorMobile.setVisibility(View.GONE);
        RFQTarget.setVisibility(View.GONE);
        contractorEmail.setVisibility(View.GONE);
        customerNote.setVisibility(View.VISIBLE);
        quotationValue.setVisibility(View.GONE);
        customerImageLayout.setVisibility(View.GONE);
        quotationValue.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);
        messageButton.setVisibility(View.GONE);
        callMessageLayout.setVisibility(View.GONE);
        // Reinstalls all click handlers so they capture this model; the last model rendered wins.
        quoteClick(getRequest);
        final iBUILDTextView views[] = {contractorName, customerMobile, contractorMobile, contractorEmail, projectName, projectDescription, projectProposedStartDate, projectProposedEndDate, projectLocation};
        // Shows each listed view only when its current text is non-empty.
        for (iBUILDTextView view : views) {
            if (view.getText().toString().equals("")) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
        // Forced hidden again after the loop, so these stay hidden even when they contain text.
        customerMobile.setVisibility(View.GONE);
        contractorMobile.setVisibility(View.GONE);
        customerNote.setVisibility(View.GONE);
        contractorEmail.setVisibility(View.GONE);

        // An empty customer name falls back to a generic label; otherwise the name is inserted
        // into a format string. For customers the view is hidden right after.
        if (getRequest.getCustomerName().equals("")) {
            customerName.setText(R.string.from_customer);
            customerName.setVisibility(View.VISIBLE);
        } else {
            customerName.setText(getString(R.string.customer_with_arg, getRequest.getCustomerName()));
            customerName.setVisibility(View.VISIBLE);
        }
        customerName.setVisibility(View.VISIBLE);

        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            customerName.setVisibility(View.GONE);
        }


        // Both dates are formatted before the check. Only the start date decides whether the
        // timeline line is shown; the end date is not tested.
        final String startDate = "<font color='#9B26AF'>" + AppConfig.formatYMD(getRequest.getExpectedStartDate()) + "</font>";
        final String endDate = "<font color='#9B26AF'>" + AppConfig.formatYMD(getRequest.getExpectedEndDate()) + "</font>";
        if (getRequest.getExpectedStartDate() != null) {
            expectedTimelines.setText(Html.fromHtml(getString(R.string.expected_timelines_with_args, startDate, endDate)));
            expectedTimelines.setVisibility(View.VISIBLE);
        } else {
            expectedTimelines.setVisibility(View.GONE);
        }


        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            viewProjectButton.setVisibility(View.VISIBLE);
            viewProjectButton.setText(R.string.recall_bid);
        }
    }

    /**
     * Splits on a literal period with limit -1, so element 0 always exists. Text without a period
     * is returned whole, "" gives "", and ". Hi" gives "".
     */
    private String getFirstSentence(String reply) {
        String[] words = reply.split("\\.", -1);
        return words[0];
    }


    /**
     * Every handler calls setSessionData first, because the target screens read the project,
     * request and user ids from the session.
     */
    private void quoteClick(final ProjectQuotationRequestModel getRequest) {
        // Tapping the main layout sends customers to SharedMainActivity, tagged to list the
        // quotations for this request; all other users go to project details.
        GeneralLayout.setOnClickListener(new IbuildClickListener(this, GeneralLayout) {
            @Override
            public void Click(View view) {
                setSessionData(getRequest);
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {

                    Intent intent = Utils.Intent(mContext, global.ibuild.modules.shared_files.activities.SharedMainActivity.class);
                    Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC);
                    Utils.startActivity(mContext, intent);
                } else {  //---> contractor
                    openProjectsActivity(getRequest);
                }
            }
        });

        makeQuotationButton.setOnClickListener(new IbuildClickListener(this, makeQuotationButton) {
            @Override
            public void Click(View view) {
                setSessionData(getRequest);
                // The branch is chosen by comparing the button's current text with a literal
                // label; when it does not match, the user type decides.
                if (makeQuotationButton.getText().equals("View Customer")) {
                    // The profile id and names are stored before CustomerProfileActivity starts,
                    // since that screen reads them from the session.
                    session.setUserProfileToViewId(getRequest.getUser_id());
                    session.setUserProfileToViewName(getRequest.getCustomerName());
                    session.setBusinessBeingViewedName(getRequest.getCustomerName());
                    Intent intent = Utils.Intent(mContext, CustomerProfileActivity.class);
                    Utils.startActivity(mContext, intent);
                } else if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    Intent intent = Utils.Intent(mContext, global.ibuild.modules.shared_files.activities.SharedMainActivity.class);
                    Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC);
                    Utils.startActivity(mContext, intent);
                } else {
                    //-- contractor
                    openProjectsActivity(getRequest);
                }
            }
        });
        viewProjectButton.setOnClickListener(new IbuildClickListener(this, viewProjectButton) {
            @Override
            public void Click(View view) {
                setSessionData(getRequest);
                // A label containing "View Project" opens project details. Any other label, such
                // as recall request or recall bid, asks for confirmation first.
                if (viewProjectButton.getText().toString().contains("View Project")) {
                    openProjectsActivity(getRequest);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewQuotationRequestActivity.this);
                    builder.setTitle(getString(R.string.recall_bid_request))
                            .setMessage(getString(R.string.are_you_sure_you_want_to_recall_this_bid_request_))
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel, (dialog, id) -> {
                            })
                            .setPositiveButton(R.string.recall, (dialog, i) -> {
                                // Confirmation recalls by the model's quotation id, not by the
                                // request id stored in the session.
                                recallBidRequest(getRequest.getQuotationId());
                            });
                    builder.create().show();
                }
            }
        });

        messageButton.setOnClickListener(new IbuildClickListener(this, messageButton) {
            @Override
            public void Click(View view) {
                setSessionData(getRequest);
                // When the logged-in user is the request's contractor, the customer's number is
                // used; otherwise the contractor's number is used.
                if (getRequest.getContractorId().equals(session.getUserId())) {
                    Intent sendIntent = Utils.Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("sms:" + getRequest.getCustomerMobile()));
                    Utils.startActivity(mContext, sendIntent);
                } else {
                    Intent sendIntent = Utils.Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("sms:" + getRequest.getContractorMobile()));
                    Utils.startActivity(mContext, sendIntent);
                }
            }
        });
        callButton.setOnClickListener(new IbuildClickListener(this, callButton) {
            @Override
            public void Click(View view) {
                setSessionData(getRequest);
                if (getRequest.getContractorId().equals(session.getUserId())) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    Intent intent = Utils.Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getRequest.getCustomerMobile()));
                    Utils.startActivity(mContext, intent);
                } else {
                    Intent intent = Utils.Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getRequest.getContractorMobile()));
                    Utils.startActivity(mContext, intent);
                }
            }
        });
    }

    /**
     * Overwrites five shared session values with this request's data, replacing whatever the
     * previous screen stored there.
     */
    private void setSessionData(ProjectQuotationRequestModel getRequest) {
        session.setProjectBeingViewedID(getRequest.getProjectId());
        session.setUserProfileToViewId(getRequest.getUser_id());
        session.setUserProfileToViewName(getRequest.getCustomerName());
        session.setQuotationRequestbeingViewedID(getRequest.getRequest_id());
        session.setExpressionOfInterestStatus(getBusinessStatus(getRequest.getBusinesses_expressing_interest(), getRequest.getBusinessId()));
    }


    /**
     * Searches the interested businesses for the given id and returns that business's status for
     * currentlySelectedItem's request. A null list, no match or a null status all give UNKNOWN.
     */
    private ExpressionOfInterestStatus getBusinessStatus(List<Businesses_Model> businesses_expressing_interest, ID.Business businessId) {
        if (businesses_expressing_interest != null) {
            for (Businesses_Model businessesModel : businesses_expressing_interest) {
                if (businessesModel.getId().equals(businessId)) {
                    ExpressionOfInterestStatus status = businessesModel.getExpression_of_interest_status(currentlySelectedItem.getRequest_id());
                    return status == null ? ExpressionOfInterestStatus.UNKNOWN : status;
                }
            }
        }
        return ExpressionOfInterestStatus.UNKNOWN;
    }


    /**
     * Passes the project and request ids as Long extras, and the EOI status key only when a status
     * exists. finish() removes this screen, so going back from project details skips it.
     */
    private void openProjectsActivity(ProjectQuotationRequestModel getRequest) {
        setSessionData(getRequest);
        Intent intent = Utils.Intent(this, ProjectDetailsActivity.class);
        Utils.putIntentExtra$(intent, ExtrasTag.projectId, Long.valueOf(getRequest.getProjectId().val()));
        Utils.putIntentExtra(intent, ExtrasTag.requestId, Long.valueOf(getRequest.getRequest_id().val()));

        ExpressionOfInterestStatus status = getRequest.getEoiStatus(session.getBusinessLoggedInId());
        if (status != null) Utils.putIntentExtra(intent, ExtrasTag.interest_status, status.toKey());

        Utils.startActivity(mContext, intent);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only FILE_SELECT_CODE is handled, and only on RESULT_OK; cancelled picks and other codes
        // go straight to super.
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    Utils.LogD("File", "File Uri: ", Utils.toStringSafe(uri));
                    fileUri = uri;
                    uploadFile();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the Uri to a file path. A path that is not a regular file, or an offline device,
     * leads to no upload. When no path resolves, the upload still runs while online, with
     * chosenFile left at its previous value.
     */
    private void uploadFile() {
        selectedFilePath = fileUri != null ? FilePath.getPath(this, fileUri) : null;

        if (selectedFilePath != null) {
            chosenFile = true;
            File file = new File(selectedFilePath);
            if (!file.isFile()) {
                Utils.doNothing();
            } else if (RssConnectionDetector.isConnectingToInternet(this)) {
                chosenFile = true;
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }
        } else {
            if (RssConnectionDetector.isConnectingToInternet(this)) {
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }
        }
    }


    /**
     * Ignores its argument and rebuilds the list with one placeholder Document per entry in the
     * static upload array, named "Document 1", "Document 2" and so on. An empty array clears the
     * adapter and leaves visibility unchanged. It also hides the progress dialog.
     */
    private void navigateOnResponseDocuments(String response) {
        pDialog.hide();
        documentsRecyclerView.setAdapter(null);
        documents = new ArrayList<>();
        for (int i = 0; i < mediaFilesUploadedJSONArray.length(); i++) {
            Document document = new Document();
            document.setId(null);
            document.setName("Document " + (i + 1));
            document.setType("other");
            document.setSize("5");
            document.setExtension("document");
            document.setLink("");
            document.setMimeType("");
            document.setCreatedAt(null);
            document.setCreatedBy(null);
            documents.add(document);
            // A new adapter is created on every pass; the one from the last pass holds every
            // placeholder.
            DocumentsAdapter adapter = new DocumentsAdapter(this, documents);
            documentsRecyclerView.setAdapter(adapter);
            documentsRecyclerView.setVisibility(View.VISIBLE);
        }
    }



    private void handleOnClickListeners() {

    }

    /**
     * Sends a PUT of {"status":"closed"}. Either outcome hides the progress dialog; only success
     * closes this screen.
     */
    private void recallBidRequest(ID.Quotation quotationRequestId) {
        pDialog.setTitleText(getString(R.string.recalling_bid_request___));
        pDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("status", "closed");
        final String url = AppConfig.QUOTATION_REQUESTS() + "/" + quotationRequestId;

        // The body is the JSON form of the params map. The request is queued under the tag given
        // below.
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.PUT, url, new JSONObject(params), object -> {
            pDialog.hide();
            Utils.LogI(TAG, "APP REPONSE: ", object);
            Utils.toast(getBaseContext(), R.string.bid_request_recalled_successfully_);
            finish();
        }, error -> {
            pDialog.hide();
            Utils.LogD(TAG, "Error: " + error.getMessage());
            ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), ViewQuotationRequestActivity.this, url);
            // The toast text is derived from the Volley error by AppConfig.
            Utils.toast(getBaseContext(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ViewQuotationRequestActivity.this);
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Inner AsyncTask that uploads the selected file. The dialog is shown on the UI thread, the
     * upload runs in the background, and the JSON reply is parsed on the UI thread again.
     */
    private class UploadFilesToServer extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            pDialog.setTitleText(getString(R.string.uploading_document___));
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadVideo();
        }

        private String uploadVideo() {
            // The environment URL is concatenated directly, so it must already end with a slash.
            String url = session.getEnvironmentUrl() + "fileuploads/?type=document";
            return Utils.uploadVideo(session, url, chosenFile, selectedFilePath);
        }

        @Override
        protected void onPostExecute(String rawResponse) {
            JSONObject jsonResponse = null;
            JSONArray uploadedPhotos = null;
            String message = null;
            String url = null;

            // For valid JSON the message is toasted and the first link in "data" is appended; the
            // append happens only if every read before it succeeded. Anything else is toasted raw.
            if (Utils.isValidJSON(rawResponse)) {
                try {
                    jsonResponse = new JSONObject(rawResponse);
                    message = jsonResponse.getString("message");
                    uploadedPhotos = jsonResponse.getJSONArray("data");
                    url = uploadedPhotos.getString(0);
                    mediaFilesUploadedJSONArray.put(url);

                    Utils.toast(getBaseContext(), message);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawResponse, jsonResponse, message, uploadedPhotos, url);
                }
            } else {
                Utils.toast(getBaseContext(), rawResponse);
            }

            Utils.LogI("UPLOADED DOCUEMNTS==> ", mediaFilesUploadedJSONArray);

            // The label reflects the whole static array, so links uploaded on earlier visits also
            // count.
            if (mediaFilesUploadedJSONArray.length() > 0) {
                addAttachmentsButton.setText(R.string.attach_more_documents);
            } else {
                addAttachmentsButton.setText(R.string.documents);
            }
            // Rebuilds the placeholder document list, which also hides the progress dialog.
            navigateOnResponseDocuments("");
            super.onPostExecute(rawResponse);
        }
    }

}
