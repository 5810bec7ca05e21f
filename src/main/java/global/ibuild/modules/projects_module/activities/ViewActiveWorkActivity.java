/*
 * Shows one quotation request (tender) with the milestones of its project, and lets the user act
 * on it. onResume calls loadQuotationRequestDetails, which reads the request ID from the
 * SessionManager and fetches the request. Its response is rendered by processData and then
 * triggers getMilestonesList, whose reply processDefaultDataItemsMilestones turns into one
 * milestones section with BOQ lines and material costs. The session is the shared state: it
 * supplies the request and project IDs, and every click handler writes this request's IDs back
 * into it before leaving the screen. A separate path uploads a chosen file on a background task
 * and lists the uploaded names in the same RecyclerView that shows milestones.
 */
package global.ibuild.modules.projects_module.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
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
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.forms.milestone_creation.MilestoneCreationActivity;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.plans_module.adapters.DocumentsAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.Milestone_Incoming_BOQ2;
import global.ibuild.modules.projects_module.models.MilestonesGeneralModel;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.adapters.MainAppAdapter;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model2;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * What the screen offers depends on the logged-in user type. Customers get recall and
 * view-quotations labels, and others get view-project and view-customer labels. A contractor who
 * does not own the sub-project sees milestones filtered by business and the add-milestone button.
 */
public class ViewActiveWorkActivity extends IbuildAppCompatActivity {

    private static final String TAG = ViewActiveWorkActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult matches before treating the returned Intent's data as a
     * file to upload; results with any other code are only passed to the superclass.
     */
    private static final int FILE_SELECT_CODE = 12111;

    private iBUILDTextView projectName;
    private iBUILDTextView projectDescription;
    private iBUILDTextView projectProposedStartDate;
    private iBUILDTextView projectProposedEndDate;
    private iBUILDTextView projectLocation;
    private iBUILDTextView quotationValue;
    private iBUILDTextView customerName;
    private iBUILDTextView customerMobile;
    private LinearLayout customerImageLayout;
    private iBUILDTextView customerNote;
    private iBUILDTextView expectedTimelines;
    private iBUILDTextView quoteDate;
    private iBUILDTextView contractorName;
    private iBUILDTextView contractorNote;
    private iBUILDTextView RFQTarget;
    private iBUILDTextView contractorEmail;
    private iBUILDTextView contractorMobile;
    /**
     * The label of this button decides what its click does in quoteClick: text containing "View
     * Project" opens the project, and any other text asks to recall the request.
     */
    private iBUILDButton viewProjectButton;//also recall button
    /**
     * Its click handler compares the current label with the literal "View Customer" to choose
     * between opening the customer profile and the navigation by user type.
     */
    private iBUILDButton makeQuotationButton;
    private iBUILDButton callButton;
    private iBUILDButton messageButton;
    /**
     * Resolved file-system path of fileUri, filled by uploadFile and read on the background thread
     * by uploadVideo; null when there is no URI or it could not be resolved.
     */
    private String selectedFilePath;
    /**
     * Only ever set to true in this class, never reset, and uploadVideo adds the file part only
     * while it is true.
     */
    private boolean chosenFile;
    /**
     * Set to this activity in onCreate and used by the anonymous click listeners as the Context
     * for starting activities and loading fonts.
     */
    private Context mContext;
    private iBUILDTextView addAttachmentsButton;
    private iBUILDTextView quotationText;
    private LinearLayout callMessageLayout;
    private RecyclerView documentsRecyclerView;
    private NestedScrollView mNestedScollWholeView;
    private ProgressBar mProgressBarwhole;
    private iBUILDButton editingAdddingButton;
    private RecyclerView servicesRecyclerView;
    private LinearLayout GeneralLayout;
    private SessionManager session;
    private SweetAlertDialog pDialog;

    /**
     * Backs mAdapterMilestones; processDefaultDataItemsMilestones clears it on every reply and
     * then adds at most one MilestonesGeneralModel holding all parsed milestones.
     */
    private List<DisplayableItem> milestones_list_main = new ArrayList<>();

    /**
     * Attached to documentsRecyclerView only after a reply yields at least one milestone;
     * navigateOnResponseDocuments later replaces it with a DocumentsAdapter.
     */
    private MainAppAdapter mAdapterMilestones;

    /**
     * ArrayList which will hold the Section Items to be displayed to the user.
     */
    private ArrayList<DisplayableItem> arrayListSections = new ArrayList<>();

    /**
     * The Uri of the chosen file
     */
    private Uri fileUri;

    /**
     * The names of the documents uploaded so far
     */
    private static JSONArray mediaFilesUploadedJSONArray = new JSONArray();

    /**
     * The currently selected job
     */
    private static ProjectQuotationRequestModel currentlySelectedItem;

    /**
     * Open this activity
     *
     * @param context    The Context of the calling Class
     * @param modelIncoming The model to pass to the Activity
     */
    public static void open(final Context context,
                            ProjectQuotationRequestModel modelIncoming) {
        // Starts the activity, then stores the model in the static field; because the field is
        // static, the model from the latest call to open is the one every instance sees.
        final Intent intent = Utils.Intent(context, ViewActiveWorkActivity.class);
        Utils.startActivity(context, intent);
        currentlySelectedItem = modelIncoming;
    }


    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView adds content, so this comes
        // first; requesting a feature after content is set throws an AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quotation_request_view);

        Toolbar toolbar = findViewById(com.ipay.iPaycheckout.R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        session = SessionManager.session();
        // Clears the quick-quotation summary held in the session each time this screen is created.
        session.setQuickQuotationSummaryData(null);
        mContext = ViewActiveWorkActivity.this;

        if (actionBar != null) {
            // Enable the Up button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            final iBUILDTextView title = toolbar.findViewById(R.id.toolbar_custom_title);
            final iBUILDTextView subTitle = toolbar.findViewById(R.id.toolbar_custom_subtitle);
            title.setText(R.string.tender_details);
            title.setMaxLines(2);
            title.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
            subTitle.setVisibility(View.GONE);

        }
        final Intent mIntent = getIntent();
        // An explicit requestId extra replaces the request ID in the session, which
        // loadQuotationRequestDetails reads in onResume; without the extra, whatever request ID
        // the session already holds is loaded.
        if (mIntent.hasExtra(ExtrasTag.requestId.name())) {
            session.setQuotationRequestbeingViewedID(
                    ID.QuotationRequest.wrap(Utils.getIntentLong(
                            mIntent, ExtrasTag.requestId)));
        }
        // One progress dialog is shared by the upload task and recallBidRequest; each sets its own
        // title before showing it and hides it when done.
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorAccent));
        pDialog.setCancelable(true);

        GeneralLayout = findViewById(R.id.general_todo_linear_layout);
        callMessageLayout = findViewById(R.id.call_message_layout);
        // Hidden here and again in processData; no path in this class makes the call and message
        // row visible.
        callMessageLayout.setVisibility(View.GONE);
        customerImageLayout = findViewById(R.id.customer_image_layout);

        final CircularImageView customerImage = findViewById(R.id.customer_image);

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
        messageButton = findViewById(com.hbb20.R.id.message);

        projectName = findViewById(R.id.category_title);
        projectProposedStartDate = findViewById(R.id.event_time);
        projectProposedEndDate = findViewById(R.id.event_date);
        projectLocation = findViewById(R.id.event_location);
        projectDescription = findViewById(R.id.category_sub_title);


        editingAdddingButton = findViewById(R.id.additem_btn);
        editingAdddingButton.setText(R.string.add_milestone);
        // Stays hidden until processDefaultDataItemsQRequest shows it, which it does only for a
        // contractor who does not own the sub-project.
        editingAdddingButton.setVisibility(View.GONE);
        // The new milestone takes the project and request this screen loaded (the session's), as
        // the routes here (notification, open()) give no ID extras.
        editingAdddingButton.setOnClickListener(new IbuildClickListener(this, editingAdddingButton) {
            @Override
            public void Click(View view) {
                Intent intent = Utils.Intent(ViewActiveWorkActivity.this, MilestoneCreationActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.projectId, session.getProjectBeingViewedID());
                Utils.putIntentExtra(intent, ExtrasTag.requestId, session.getQuotationRequestbeingViewedID());
                Utils.startActivity(ViewActiveWorkActivity.this, intent);
            }
        });

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(ViewActiveWorkActivity.this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setNestedScrollingEnabled(true);

        Typeface iBUILDFont = AppConfig.getAppFont(ViewActiveWorkActivity.this);
        customerName.setTypeface(iBUILDFont);
        projectLocation.setTypeface(iBUILDFont);
        projectProposedEndDate.setTypeface(iBUILDFont);
        projectProposedEndDate.setTypeface(iBUILDFont);
        makeQuotationButton.setTypeface(iBUILDFont);
        viewProjectButton.setTypeface(iBUILDFont);
        projectName.setTypeface(iBUILDFont);
        projectDescription.setTypeface(iBUILDFont);

        customerNote.setTypeface(iBUILDFont);

        contractorName.setTypeface(iBUILDFont);
        contractorNote.setTypeface(iBUILDFont);

        RFQTarget.setTypeface(iBUILDFont);
        customerMobile.setTypeface(iBUILDFont);
        contractorEmail.setTypeface(iBUILDFont);
        contractorMobile.setTypeface(iBUILDFont);

        callButton.setTypeface(iBUILDFont);
        messageButton.setTypeface(iBUILDFont);
        quotationValue.setTypeface(iBUILDFont);


        expectedTimelines.setTypeface(iBUILDFont);
        quoteDate.setTypeface(iBUILDFont);

        // Starting labels only; processData replaces both according to the user type and finally
        // hides both buttons.
        viewProjectButton.setText(R.string.reject);
        makeQuotationButton.setText(R.string.approve);

        addAttachmentsButton = findViewById(R.id.addphototext);
        addAttachmentsButton.setTypeface(iBUILDFont);
        addAttachmentsButton.setText(R.string.project_drawings___other_documents_);

        servicesRecyclerView = findViewById(R.id.my_recycler_view_menu_items);

        addAttachmentsButton.setVisibility(View.GONE);

        iBUILDButton viewContractorButton = findViewById(R.id.view_contractor);
        viewContractorButton.setVisibility(GONE);

        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer ||
                session.isCurrentContractorOwnerOfThisSubProject()) {
            viewContractorButton.setVisibility(VISIBLE);
        }
        viewContractorButton.setText(R.string.view_contractor_profile);

        mNestedScollWholeView = findViewById(R.id.confirm_bucket);
        mProgressBarwhole = findViewById(R.id.progressbar_load_data);

        // The content stays hidden behind the progress bar until processDefaultDataItemsQRequest
        // renders a request and swaps the two.
        mNestedScollWholeView.setVisibility(GONE);

        mProgressBarwhole.setVisibility(View.VISIBLE);

        quotationText = findViewById(R.id.quotationedittext);

        iBUILDTextView instructions_tag_text = findViewById(R.id.instructions_tag_text);
        instructions_tag_text.setTypeface(AppConfig.getAppFontBold(this));
        quotationText.setTypeface(AppConfig.getAppFont(this));

        servicesRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        servicesRecyclerView.setLayoutManager(layoutManager);

        // Its callback checks connectivity but takes no action whether or not a connection exists.
        ProjectsAppAdapter adapter = new ProjectsAppAdapter(
                servicesRecyclerView, arrayListSections,
                () -> {
                    if (!AppConfig.hasActiveInternetConnection(ViewActiveWorkActivity.this)) {
                        Utils.doNothing();
                    }
                }, ViewActiveWorkActivity.this
        );


        viewContractorButton.setTypeface(AppConfig.getAppFont(ViewActiveWorkActivity.this));
        // This runs after the role check above, so the contractor-profile button ends hidden
        // whatever the user type.
        viewContractorButton.setVisibility(GONE);

        handleOnClickListeners();

        // Shared by two lists: the milestones adapter when milestones load, and a DocumentsAdapter
        // after a file upload, whichever was set last.
        documentsRecyclerView = findViewById(R.id.documentsRecyclerView);
        documentsRecyclerView.setVisibility(GONE);
        // use a linear layout manager
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Built over milestones_list_main, so resetItems and notifyDataSetChanged in
        // processDefaultDataItemsMilestones act on the same list object this adapter displays.
        mAdapterMilestones = new MainAppAdapter(
                documentsRecyclerView, milestones_list_main,
                () -> {
                    if (!AppConfig.hasActiveInternetConnection(getBaseContext())) {
                        Utils.doNothing();
                    }
                }, getBaseContext(), this
        );

    }

    /**
     * Turns the milestones reply into one section. Only status 200 or 201 is parsed. Each
     * milestone object becomes a Milestones_Model whose BOQ entries and products are read from
     * nested arrays. Its material cost falls back to a sum computed from those products when the
     * server value yields no cost quantity.
     */
    private void processDefaultDataItemsMilestones(JSONObject jObj) {

        String message;
        final int statusCode;
        // Clearing and resetting the adapter before parsing removes the previous milestones even
        // when this reply fails or holds none.
        milestones_list_main.clear();
        mAdapterMilestones.resetItems(milestones_list_main);

        try {

            // "message" is read before the status, so a reply without it ends the whole parse in
            // the outer catch even with a success status.
            message = jObj.getString("message");
            statusCode = Utils.getStatusCode(jObj);

            // Any other status leaves the list empty, as cleared above.
            if (statusCode == 200 || statusCode == 201) {

                final MilestonesGeneralModel milestonesGeneralModel = new MilestonesGeneralModel();
                milestonesGeneralModel.setTitle(getString(R.string.milestones));
                ArrayList<Milestones_Model> milestonesArrayList = new ArrayList<>();

                // "data" must be an array; a missing or non-array value throws to the outer catch
                // and no milestone is shown.
                final JSONArray milestonesJSONArray = jObj.getJSONArray("data");
                for (int i = 0; i < milestonesJSONArray.length(); i++) {

                    JSONObject milestoneJSONObject = null;

                    // A broken milestone is reported and skipped
                    try {
                        milestoneJSONObject = milestonesJSONArray.getJSONObject(i);

                        final Milestones_Model milestonesModel =
                                Milestones_Model.fromJson(milestoneJSONObject);


                        // Running cost for this milestone, started from the session's currency
                        // quantity and grown by each product below.
                        CurrencyQuantity modelCost = Utils.getCurrencyQuantity(session);
                        final ArrayList<Milestone_Incoming_BOQ2> boqArrayList = new ArrayList<>();
                        //BOQ

                        final JSONArray boqJSONArray = milestoneJSONObject.getJSONArray("boq");
                        // The "boq" array above is read with getJSONArray, so a milestone without
                        // it is dropped by the catch below. Each entry also needs its section and
                        // service names as strings; a missing key drops the whole milestone, not
                        // just the entry.
                        for (int j = 0; j < boqJSONArray.length(); j++) {

                            final JSONObject boqJSONObject = boqJSONArray.getJSONObject(j);

                            final Milestone_Incoming_BOQ2 boqModel = new Milestone_Incoming_BOQ2();

                            boqModel.setId(Utils.getMilestoneBoqID(boqJSONObject, "id"));
                            boqModel.setMilestoneId(Utils.getMilestoneID(boqJSONObject, "milestone_id"));
                            boqModel.setProjectSectionId(Utils.getProjectSectionID(boqJSONObject, "project_section_id"));
                            boqModel.setProjectSectionName(boqJSONObject.getString("project_section_name"));
                            boqModel.setProjectServiceId(Utils.getProjectServiceID(boqJSONObject, "project_service_id"));
                            boqModel.setProjectServiceName(boqJSONObject.getString("project_service_name"));

                            final ArrayList<GlobalProduct_Model2> productsArrayList = new ArrayList<>();

                            // Unlike "boq", "products" is optional: a missing array leaves this
                            // entry with an empty product list and adds nothing to the cost.
                            final JSONArray productsJSONArray = boqJSONObject.optJSONArray("products");
                            if (productsJSONArray != null) {

                                for (int k = 0; k < productsJSONArray.length(); k++) {

                                    final JSONObject productJSONObject = productsJSONArray.getJSONObject(k);
                                    final GlobalProduct_Model2 productModel = new GlobalProduct_Model2();
                                    productModel.setName(productJSONObject.getString("product_name"));
                                    productModel.setQuantity(Utils.getDouble(productJSONObject, "quantity"));

                                    productModel.setUnitCost(Utils.getBigDecimal(productJSONObject, "unit_cost"));

                                    // "canonical_unit_cost" and "unit_cost" are read with get, so
                                    // a product without them throws and drops the milestone; the
                                    // same raw values feed both the plain fields and the unit-cost
                                    // quantity.
                                    productModel.setCanonicalUnitCost(Utils.toDouble(productJSONObject.get("canonical_unit_cost")));
                                    productModel.setUnitCostQuantity(Utils.getCurrencyQuantity(
                                            Utils.toBigDecimal(productJSONObject.get("unit_cost")),
                                            Utils.getCurrency(productJSONObject, "currency"),
                                            Utils.toDouble(productJSONObject.get("canonical_unit_cost"))));
                                    // Every product gets the fixed unit label "unit"; no unit is
                                    // read from the reply.
                                    productModel.setUnitOfMeasurement("unit");

                                    // Adds, through Utils.add and Utils.times, the product's
                                    // unit-cost quantity scaled by its quantity. For example,
                                    // products of 3 at 50 and 2 at 20 add 150 and 40, so the
                                    // running cost grows by 190.
                                    modelCost = Utils.add(modelCost, Utils.times(productModel.getUnitCostQuantity(),
                                            Utils.toDouble(productModel.getQuantity())));

                                    productsArrayList.add(productModel);
                                }
                            }
                            boqModel.setProducts(productsArrayList);
                            boqArrayList.add(boqModel);
                        }
                        milestonesModel.setBoq(boqArrayList);

                        // The server's "material_cost" is applied first; get throws if the key is
                        // absent, which drops the milestone.
                        milestonesModel.setMaterialCost(Utils.toNumber(milestoneJSONObject.get("material_cost")));

                        // When setting the server value leaves no cost quantity, the sum built
                        // from the products is used, both as the number and as the currency
                        // quantity.
                        if (milestonesModel.getMaterialCostQuantity() == null) {
                            milestonesModel.setMaterialCost(modelCost.getQuantity());
                            milestonesModel.setMaterialCostQuantity(modelCost);
                        }

                        // Last fallback, a zero cost in the session's currency, reached only if
                        // the computed sum was also null.
                        if (milestonesModel.getMaterialCostQuantity() == null) {
                            milestonesModel.setMaterialCost(0);
                            milestonesModel.setMaterialCostQuantity(Utils.getCurrencyQuantity(session));
                        }

                        milestonesArrayList.add(milestonesModel);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, message,
                                statusCode, milestonesGeneralModel, milestonesJSONArray, i, milestoneJSONObject);
                    }

                }

                // With no milestone parsed, no section is added and the adapter is not attached,
                // so this reply adds nothing to the list.
                if (milestonesArrayList.size() > 0) {

                    milestonesGeneralModel.setAds(milestonesArrayList);
                    milestones_list_main.add(milestonesGeneralModel);

                    try {
                        // If this adapter is already attached from an earlier reply, the notify
                        // redraws it; setAdapter then binds it in either case.
                        mAdapterMilestones.notifyDataSetChanged();

                        documentsRecyclerView.setAdapter(mAdapterMilestones);

                        documentsRecyclerView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, message,
                                statusCode, milestonesGeneralModel, milestonesJSONArray);
                    }
                }

                // Hidden on every successful status, whether or not milestones were found.
                addAttachmentsButton.setVisibility(GONE);

            } else {
                Utils.doNothing();
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj);

        }
    }


    /**
     * Requests all milestones of the session's project in one page (offset 0, limit 10000000). The
     * reply goes to processDefaultDataItemsMilestones on the main thread, and errors are toasted.
     */
    private void getMilestonesList() {

        final Map<String, String> params = new HashMap<>();

        // Read from the session, not from the loaded request; setSessionData writes it only when
        // one of the click handlers runs.
        final ID.Project incomingProjectId = session.getProjectBeingViewedID();

        if (incomingProjectId != null) {

            String url = AppConfig.MILESTONES_URL() + "/?project_id=" + incomingProjectId + "&offset=" + 0 + "&limit=" + 10000000;

            // A contractor who does not own the sub-project gets only the milestones for their
            // business; customers and owning contractors get the unfiltered URL.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor &&
                    !session.isCurrentContractorOwnerOfThisSubProject()) {
                final ID.Business businessId = session.getBusinessLoggedInId();
                if (businessId != null) {
                    url = AppConfig.MILESTONES_URL() + "/?project_id=" + incomingProjectId +
                            "&business_id=" + businessId + "&offset=" + 0 + "&limit=" + 10000000;
                } else {
                    // Without a business ID the URL is set to null and no request is sent, so the
                    // milestone list keeps its previous content.
                    Utils.LogD("Missing business ID in getMilestonesList");
                    url = null;
                }
            }

            if (url != null) {
                JsonObjectRequest jsonRequest = new IbuildJsonObjectRequest(
                        Request.Method.GET, url,
                        new JSONObject(params),
                        response -> {

                            Utils.LogI("MILESTONES", "Response data: ", response.toString());

                            processDefaultDataItemsMilestones(response);
                        }, error -> Utils.toastException(getBaseContext(), error)) {

                    /**
                     * Passing some request headers
                     * */
                    @Override
                    public Map<String, String> getHeaders() {
                        // Headers are built from the session each time Volley asks for them.
                        return AppConfig.getHeadersForJsonUSER(session, ViewActiveWorkActivity.this);
                    }

                };
                // Initial timeout of 0 ms with Volley's default retry count and backoff
                // multiplier; the other Volley requests in this class use the same policy.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(jsonRequest, "re_login_social");

            }
        } else {
            Utils.LogD("Missing project ID in getMilestonesList");
        }


    }


    /**
     * Entry point of each reload, called from onResume. Without a request ID in the session it
     * only logs, and on a first load the progress bar shown here stays visible over the hidden
     * content.
     */
    private void loadQuotationRequestDetails() {

        mProgressBarwhole.setVisibility(View.VISIBLE);
        String url;

        final ID.QuotationRequest incomingQuotationRequestId = session.getQuotationRequestbeingViewedID();

        if (incomingQuotationRequestId != null) {

            url = AppConfig.QUOTATION_REQUESTS() + "/" + incomingQuotationRequestId;
            getQuoteRequests(url);

        } else {
            Utils.LogE("Missing ID in loadQuotationRequestDetails");
        }

    }

    /**
     * Loads the quotation request from the API using Volley.
     *
     * @param url The URL of the API to query
     */
    private void getQuoteRequests(final String url) {

        // The bar is hidden as soon as the request is built, before any reply arrives;
        // processDefaultDataItemsQRequest hides it again when a reply comes.
        mProgressBarwhole.setVisibility(View.GONE);

        IbuildJsonObjectRequest jsonObjectRequest = new
                IbuildJsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Utils.LogI(TAG, "Response: ", response);

                        try {
                            // Milestones are fetched only after the request reply arrives. They
                            // are fetched even if rendering that reply failed, because
                            // processDefaultDataItemsQRequest catches its own errors.
                            processDefaultDataItemsQRequest(response);
                            getMilestonesList();
                        } catch (Exception e) {
                            // Inside this anonymous listener, this is the Response.Listener, not
                            // the activity, so the listener object is what gets reported.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response);

                        }
                    }
                }, error -> Utils.toastException(getBaseContext(), error))
        {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ViewActiveWorkActivity.this);
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Renders the "data" object of a request reply. It then reveals the content, sets the document
     * list's visibility and decides whether the add-milestone button shows.
     */
    private void processDefaultDataItemsQRequest(JSONObject jObj) {

        // Hidden first, so the bar disappears even when the reply fails to parse.
        mProgressBarwhole.setVisibility(View.GONE);

        String message;
        int statusCode;
        JSONObject singleMainObject = null;
        try {

            message = jObj.getString("message");
            // No status is read from the reply; the fixed 0 only goes into the error report. Any
            // reply with "message" and a "data" object is rendered.
            statusCode = 0;


            try {

                //MAIN DATA
                singleMainObject = jObj.getJSONObject("data");

                // processData runs before the content is revealed, so an exception in fromJson or
                // processData leaves the content hidden on a first load.
                processData(ProjectQuotationRequestModel.fromJson(singleMainObject,
                        false, session));

                mNestedScollWholeView.setVisibility(View.VISIBLE);

                mProgressBarwhole.setVisibility(View.GONE);

                // The layout transition runs only when AppConfig.isDeviceStrongEnough reports
                // true.
                if (AppConfig.isDeviceStrongEnough()) {
                    Utils.beginDelayedTransition(mNestedScollWholeView);
                }

                documentsRecyclerView.setVisibility(View.VISIBLE);
                servicesRecyclerView.setVisibility(View.VISIBLE);
                quotationText.setVisibility(View.VISIBLE);
                contractorName.setVisibility(View.VISIBLE);

                // "documents" is required. If it is absent, the throw comes after the content is
                // already visible and skips the add-milestone check below.
                final JSONArray documentsJSONArray = singleMainObject.getJSONArray("documents");

                // The documents array is only checked for emptiness; its entries are not rendered
                // here.
                if (documentsJSONArray.length() == 0) {
                    addAttachmentsButton.setVisibility(GONE);
                    documentsRecyclerView.setVisibility(GONE);
                }

                // Reset to hidden on each reload, then shown only for a contractor who does not
                // own the sub-project.
                editingAdddingButton.setVisibility(GONE);
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor &&
                        !session.isCurrentContractorOwnerOfThisSubProject()) {
                    editingAdddingButton.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, message, statusCode, singleMainObject);
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj);
        }
    }

    /**
     * Fills the header views from the model and sets labels and listeners by user type. Many views
     * are hidden when their text is set and later shown by the "has text" loop, so each view's
     * final visibility is decided near the end of this method.
     */
    private void processData(ProjectQuotationRequestModel projectQuotationRequestModel) {

        Utils.LogI(TAG, "processData for ", this, " for ", projectQuotationRequestModel);

        quotationValue.setVisibility(GONE);
        projectDescription.setVisibility(GONE);
        projectProposedStartDate.setVisibility(GONE);
        projectLocation.setVisibility(GONE);
        projectProposedEndDate.setVisibility(GONE);
        customerName.setVisibility(GONE);

        // The name is wrapped in a font tag and the whole localized template is parsed by
        // Html.fromHtml, so only the inserted name is coloured.
        final String projectTitle = projectQuotationRequestModel.getProjectName();
        final String projectTitleHtml = "<font color='#10345C'>" + projectTitle + "</font>";
        final String projectHtml = getString(R.string.project_name_with_arg, projectTitleHtml);
        final Spanned spanned = Html.fromHtml(projectHtml);
        projectName.setText(spanned);

        // Description, start date, location and end date are set but left hidden here; the loop
        // further down makes each one visible if its text is not empty.
        if (!projectQuotationRequestModel.getProjectDescription().equals("")) {
            projectDescription.setText(projectQuotationRequestModel.getProjectDescription());
            projectDescription.setVisibility(GONE);
        }

        if (projectQuotationRequestModel.getProjectAStartDate() != null) {
            projectProposedStartDate.setText(AppConfig.formatYMD(projectQuotationRequestModel.getProjectAStartDate()));
            projectProposedStartDate.setVisibility(GONE);
        }

        if (!projectQuotationRequestModel.getProjectLocation().equals("")) {
            projectLocation.setText(projectQuotationRequestModel.getProjectLocation());
            projectLocation.setVisibility(GONE);
        }

        if (projectQuotationRequestModel.getProjectPEndDate() != null) {
            projectProposedEndDate.setText(AppConfig.formatYMD(projectQuotationRequestModel.getProjectPEndDate()));
            projectProposedEndDate.setVisibility(GONE);
        }

        final String customerNoteL = projectQuotationRequestModel.getCustomerNote();
        final String customerNoteHtml = "<font color='#10345C'>" + customerNoteL + "</font>";
        // quoteDate is always shown, holding the creation date formatted by
        // Utils.mediumDateTimeFormattedString inside the created_on_with_arg template.
        final String quotationDate = Utils.mediumDateTimeFormattedString(projectQuotationRequestModel.getCreatedAt());
        final String quotationDateColor = "<font color='#cc002b'>" + quotationDate + "</font>";
        final String noteHTML = getString(R.string.created_on_with_arg, Html.fromHtml(quotationDateColor));
        quoteDate.setText(noteHTML);
        quoteDate.setVisibility(View.VISIBLE);

        // Non-customer branch. The title comes from the request title or, failing that, the first
        // sentence of the customer note; with neither, the title view is hidden. The buttons get
        // the view-project and view-customer labels.
        if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.customer) {
            customerName.setText(R.string.customer_name);

            // The text and visibility set here are overwritten further down, where the customer
            // name gets its final label.
            if (!projectQuotationRequestModel.getCustomerName().equals("")) {
                customerName.setText(projectQuotationRequestModel.getCustomerName());
                customerName.setVisibility(View.VISIBLE);
            } else {
                customerName.setVisibility(GONE);
            }
            customerName.setVisibility(View.VISIBLE);

            if (projectQuotationRequestModel.getQuoteRequestTitle().equals("")) {
                if (!projectQuotationRequestModel.getCustomerNote().equals("")) {
                    final String custNote = "<font color='#9B26AF'>" +
                            getFirstSentence(projectQuotationRequestModel.getCustomerNote()) + "</font>";
                    final String fins = getString(R.string.title_with_arg, custNote);
                    final Spanned spanFInal = Html.fromHtml(fins);
                    contractorName.setText(spanFInal);
                    contractorName.setVisibility(View.VISIBLE);
                } else {
                    contractorName.setVisibility(GONE);
                }
            } else {
                final String iditle = "<font color='#9B26AF'>" + projectQuotationRequestModel.getQuoteRequestTitle() + "</font>";
                final String finalTitle = getString(R.string.title_with_arg, iditle);
                final Spanned spanFInal = Html.fromHtml(finalTitle);
                contractorName.setText(spanFInal);
                contractorName.setVisibility(View.VISIBLE);
            }

            customerName.setTypeface(AppConfig.getAppFontBold(mContext));
            viewProjectButton.setText(R.string.view_project);
            makeQuotationButton.setText(R.string.view_customer);

            quotationText.setText(Html.fromHtml(customerNoteHtml));

            contractorNote.setVisibility(GONE);
            customerNote.setVisibility(View.VISIBLE);

        } else {//CUSTOMER

            // Customer branch. The title rules match the other branch, except that with neither a
            // request title nor a note the title falls back to the fixed "Quotation Request" text.
            // The buttons get the recall and view-quotations labels.
            customerName.setVisibility(View.VISIBLE);
            customerName.setTypeface(AppConfig.getAppFontBold(mContext));

            if (projectQuotationRequestModel.getQuoteRequestTitle().equals("")) {

                if (!projectQuotationRequestModel.getCustomerNote().equals("")) {
                    final String custNote = "<font color='#9B26AF'>" +
                            getFirstSentence(projectQuotationRequestModel.getCustomerNote()) + "</font>";
                    final String fins = getString(R.string.title_with_arg, custNote);
                    final Spanned spanFInal = Html.fromHtml(fins);
                    contractorName.setText(spanFInal);
                    contractorName.setVisibility(View.VISIBLE);
                } else {
                    contractorName.setText(Html.fromHtml("<font color='#9B26AF'>Quotation Request</font>"));
                    contractorName.setVisibility(View.VISIBLE);
                }

            } else {
                final String idTitle = "<font color='#9B26AF'>" + projectQuotationRequestModel.getQuoteRequestTitle() + "</font>";
                final String finalTitle = getString(R.string.title_with_arg, idTitle);
                final Spanned spanFInal = Html.fromHtml(finalTitle);
                contractorName.setText(spanFInal);
                contractorName.setVisibility(View.VISIBLE);
            }
            customerName.setTypeface(AppConfig.getAppFontBold(mContext));
            viewProjectButton.setText(R.string.recall_request);
            makeQuotationButton.setText(R.string.view_quotations);

            quotationText.setText(Html.fromHtml(customerNoteHtml));

            contractorNote.setVisibility(GONE);
            customerNote.setVisibility(View.VISIBLE);

        }

        // The target line is filled and shown, then hidden a few lines below along with the
        // contact fields.
        final String rfqTarget = "<font color='#9B26AF'>Contractors</font>";
        final String rfqTargetFinal = getString(R.string.target_with_arg, rfqTarget);

        RFQTarget.setText(rfqTargetFinal);
        RFQTarget.setVisibility(View.VISIBLE);

        customerMobile.setVisibility(GONE);
        contractorMobile.setVisibility(GONE);
        RFQTarget.setVisibility(GONE);

        contractorEmail.setVisibility(GONE);
        customerNote.setVisibility(View.VISIBLE);
        quotationValue.setVisibility(GONE);
        customerImageLayout.setVisibility(GONE);


        quotationValue.setVisibility(GONE);
        callButton.setVisibility(GONE);
        messageButton.setVisibility(GONE);
        callMessageLayout.setVisibility(GONE);

        // The listeners read the button labels when clicked, not now, so the labels in force at
        // click time decide each action.
        quoteClick(projectQuotationRequestModel);

        // Show only the views that have some text
        final iBUILDTextView[] textViews = {contractorName, customerMobile, contractorMobile, contractorEmail,
                projectName, projectDescription, projectProposedStartDate, projectProposedEndDate, projectLocation};
        // contractorName holds the title at this point, so an empty title leaves it hidden. For
        // example, a description of "Roof repair" becomes visible, while an empty location stays
        // hidden.
        for (iBUILDTextView textView : textViews) {
            if (textView.getText().toString().equals("")) {
                textView.setVisibility(GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        }

        // The contact fields and the customer note are hidden after the loop, overriding whatever
        // the loop set for them.
        customerMobile.setVisibility(GONE);
        contractorMobile.setVisibility(GONE);
        customerNote.setVisibility(GONE);
        contractorEmail.setVisibility(GONE);

        // Final customer label: the name inside the customer_with_arg template, or the
        // from_customer text when the name is empty; for customers the label is then hidden.
        if (!projectQuotationRequestModel.getCustomerName().equals("")) {
            customerName.setText(getString(R.string.customer_with_arg, projectQuotationRequestModel.getCustomerName()));
            customerName.setVisibility(View.VISIBLE);
        } else {
            customerName.setText(R.string.from_customer);
            customerName.setVisibility(View.VISIBLE);
        }
        customerName.setVisibility(View.VISIBLE);

        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            customerName.setVisibility(GONE);
        }

        // Both dates are formatted before the check, but the timeline line appears only when the
        // expected start date is set; the end date is not checked.
        final String dateone = "<font color='#9B26AF'>" + AppConfig.formatYMD(projectQuotationRequestModel.getExpectedStartDate()) + "</font>";
        final String datetwo = "<font color='#9B26AF'>" + AppConfig.formatYMD(projectQuotationRequestModel.getExpectedEndDate()) + "</font>";
        if (projectQuotationRequestModel.getExpectedStartDate() != null) {
            expectedTimelines.setText(Html.fromHtml(getString(R.string.expected_timelines_with_args, dateone, datetwo)));
            expectedTimelines.setVisibility(View.VISIBLE);
        } else {
            expectedTimelines.setVisibility(GONE);
        }

        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            viewProjectButton.setVisibility(View.GONE);
        }


        // Both action buttons end hidden for every user type, whatever labels were set above.
        viewProjectButton.setVisibility(GONE);
        makeQuotationButton.setVisibility(GONE);

    }

    private String getFirstSentence(String paragraph) {
        // Splits on a literal dot and keeps the first piece. "Fix roof. Paint walls." gives "Fix
        // roof", and text with no dot is returned whole. Text made only of dots, such as "...",
        // gives an empty string.
        return paragraph.split("\\.", -1)[0];
    }

    /**
     * Wires every clickable part to this model. Each handler first calls setSessionData, so the
     * screen it opens reads this request's project, user and request IDs from the session.
     */
    @SuppressWarnings("deprecation")
    private void quoteClick(final ProjectQuotationRequestModel projectQuotationRequestModel) {

        // Tapping the general area sends customers to the quotations list for this request and
        // everyone else to the project details.
        GeneralLayout.setOnClickListener(new IbuildClickListener(this, GeneralLayout) {
            @Override
            public void Click(View view) {
                setSessionData(projectQuotationRequestModel);
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    final Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(intent, ExtrasTag.name,
                            ActivityName.QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC);
                    Utils.startActivity(mContext, intent);
                } else {
                    openProjectsActivity(projectQuotationRequestModel);
                }
            }
        });

        makeQuotationButton.setOnClickListener(new IbuildClickListener(this, makeQuotationButton) {
            @Override
            public void Click(View view) {
                setSessionData(projectQuotationRequestModel);
                // On a match, the session gets the customer's user ID and name before the customer
                // profile opens. Otherwise customers go to the quotations list and everyone else
                // to the project.
                if (makeQuotationButton.getText().equals("View Customer")) {
                    session.setUserProfileToViewId(projectQuotationRequestModel.getUser_id());
                    session.setUserProfileToViewName(projectQuotationRequestModel.getCustomerName());
                    session.setBusinessBeingViewedName(projectQuotationRequestModel.getCustomerName());
                    final Intent intent = Utils.Intent(mContext, CustomerProfileActivity.class);
                    Utils.startActivity(mContext, intent);
                } else if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                    final Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(intent, ExtrasTag.name,
                            ActivityName.QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC);
                    Utils.startActivity(mContext, intent);
                } else {
                    openProjectsActivity(projectQuotationRequestModel);
                }
            }
        });

        viewProjectButton.setOnClickListener(new IbuildClickListener(this, viewProjectButton) {
            @Override
            public void Click(View view) {
                setSessionData(projectQuotationRequestModel);
                // Text containing "View Project" opens the project. Any other label shows a
                // confirmation dialog that guards the recall, and Cancel only dismisses it.
                if (viewProjectButton.getText().toString().contains("View Project")) {
                    openProjectsActivity(projectQuotationRequestModel);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ViewActiveWorkActivity.this);
                    alert.setTitle(ViewActiveWorkActivity.this.getString(R.string.recall_bid_request));
                    alert.setMessage(ViewActiveWorkActivity.this.getString(R.string.are_you_sure_you_want_to_recall_this_bid_request_))
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel, (dialog, which) -> { })
                            .setPositiveButton(R.string.recall, (dialog, which) -> {
                                // The recall uses the model's quotation ID, which recallBidRequest
                                // appends to the quotation-requests URL.
                                recallBidRequest(projectQuotationRequestModel.getQuotationId());
                            });
                    AlertDialog alertMessage = alert.create();
                    alertMessage.show();
                }
            }
        });

        messageButton.setOnClickListener(new IbuildClickListener(this, messageButton) {
            @Override
            public void Click(View view) {
                setSessionData(projectQuotationRequestModel);
                // When the logged-in user is this request's contractor, the customer's number is
                // used, otherwise the contractor's; it goes into an sms: URI opened with
                // ACTION_VIEW.
                if (projectQuotationRequestModel.getContractorId().equals(session.getUserId())) {
                    final Intent intent = Utils.Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("sms:" + projectQuotationRequestModel.getCustomerMobile()));
                    Utils.startActivity(mContext, intent);
                } else {
                    final Intent intent = Utils.Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("sms:" + projectQuotationRequestModel.getContractorMobile()));
                    Utils.startActivity(mContext, intent);
                }
            }
        });

        callButton.setOnClickListener(new IbuildClickListener(this, callButton) {
            @Override
            public void Click(View view) {
                setSessionData(projectQuotationRequestModel);

                // Same choice of number as for messages; ACTION_DIAL opens the dialer with the
                // tel: number filled in and does not place the call.
                if (projectQuotationRequestModel.getContractorId().equals(session.getUserId())) {
                    final Intent intent = Utils.Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + projectQuotationRequestModel.getCustomerMobile()));
                    Utils.startActivity(mContext, intent);
                } else {
                    final Intent intent = Utils.Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + projectQuotationRequestModel.getContractorMobile()));
                    Utils.startActivity(mContext, intent);
                }
            }
        });

    }

    /**
     * Copies this request's project ID, user ID, customer name and request ID into the session. It
     * also clears the business being viewed, so the next screen does not pick up an earlier one.
     */
    private void setSessionData(ProjectQuotationRequestModel projectQuotationRequestModel) {
        //Set the data before user navigates away
        session.setProjectBeingViewedID(projectQuotationRequestModel.getProjectId());
        session.setUserProfileToViewId(projectQuotationRequestModel.getUser_id());
        session.setUserProfileToViewName(projectQuotationRequestModel.getCustomerName());
        session.setQuotationRequestbeingViewedID(projectQuotationRequestModel.getRequest_id());
        session.setBusinessBeingViewedId(null);
    }

    /**
     * Passes the project ID both through the session and as a raw extra, then closes this screen
     * so back does not return to it.
     */
    private void openProjectsActivity(ProjectQuotationRequestModel projectQuotationRequestModel) {
        setSessionData(projectQuotationRequestModel);
        //Just open the projects activity so that the user can do whatever action is necessary
        final Intent intent = Utils.Intent(mContext, ProjectDetailsActivity.class);
        Utils.putIntentExtra$(intent, ExtrasTag.projectId, projectQuotationRequestModel.getProjectId().val());
        Utils.startActivity(mContext, intent);
        finish();
    }


    private void handleOnClickListeners() {

    }


    /**
     * Only a successful result for FILE_SELECT_CODE starts an upload; cancelled results and other
     * codes just go on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    Utils.LogD("File", "File Uri: ", uri);
                    fileUri = uri; //store the URI for use later
                    uploadFile();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Resolves fileUri to a path and starts UploadFilesToServer in two cases: the path names an
     * existing regular file and a connection is live, or there is no path at all and a connection
     * is live. A path that is not a regular file, or no connection, does nothing.
     */
    private void uploadFile() {

        //get the file path
        if (fileUri != null) {
            //the real path of the file
            selectedFilePath = FilePath.getPath(this, fileUri);
        } else {
            selectedFilePath = null;
        }
        if (selectedFilePath != null) {

            // Set as soon as a path resolves, even when the file check or connection check below
            // then stops the upload.
            chosenFile = true;
            //check if the file exists on the storage
            File selectedFile = new File(selectedFilePath);
            if (!selectedFile.isFile()) {
                Utils.doNothing();
            } else {
                if (RssConnectionDetector.isConnectingToInternet(this)) {
                    chosenFile = true;
                    new UploadFilesToServer().execute();
                } else {
                    Utils.doNothing();
                }

            }
        } else if (RssConnectionDetector.isConnectingToInternet(this)) {
            // With no path the task still runs when online; whether it sends a file part depends
            // on chosenFile.
            new UploadFilesToServer().execute();
        } else {
            Utils.doNothing();
        }

    }


    /**
     * Runs the multipart upload off the main thread. onPreExecute and onPostExecute, which drive
     * the dialog and the list, run on the main thread before and after doInBackground.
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

        /**
         * On the background thread, returns the server body on status 200, an error text for any
         * other status, or null if the request throws.
         */
        @Override
        protected String doInBackground(Void... params) {
            return uploadVideo();
        }

        @SuppressWarnings("deprecation")
        private String uploadVideo() {
            String responseString = null;

            HttpResponse response = null;

            String result = "";
            HttpEntity resEntity = null;
            Integer statusCode = null;

            try {
                HttpClient httpclient = AppConfig.getHttpClient();
                // The upload URL is the session's environment base plus the fileuploads path with
                // type=document, passed through SessionManager.AddOtherGeneralArgs.
                HttpPost httppost = new HttpPost(SessionManager.AddOtherGeneralArgs(session.getEnvironmentUrl() + "fileuploads/?type=document"));
                // This request goes through HttpClient, not Volley, so the session headers are
                // added here by Utils.addHeaders.
                Utils.addHeaders(httppost, session);

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                if (chosenFile) {
                    // The single file goes under the part name "file[0]"; without chosenFile the
                    // body has no parts.
                    builder.addBinaryBody("file[0]", new File(selectedFilePath));
                }

                httppost.setEntity(builder.build());

                // execute blocks this background thread until the server answers or the call
                // throws.
                response = httpclient.execute(httppost);
                resEntity = response.getEntity();

                statusCode = response.getStatusLine().getStatusCode();
                // Only 200 counts as success; any other status, 201 included, yields a text that
                // onPostExecute toasts as it is.
                if (statusCode == 200) {
                    responseString = EntityUtils.toString(resEntity);

                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }
                Utils.LogV("result", EntityUtils.toString(resEntity));

            } catch (Exception e) {
                // On any exception responseString keeps its last value, null unless the body was
                // already read, and that is what onPostExecute receives.
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), session, selectedFilePath, chosenFile, result, responseString, response, resEntity, statusCode);

            }
            return responseString;

        }

        /**
         * On the main thread, records the first returned document name in the static list, toasts
         * the server message or the raw result, relabels the attachments text and rebuilds the
         * documents list.
         */
        @Override
        protected void onPostExecute(String result) {
            String message = null; //response
            JSONObject singleObject = null;
            String nameOfReceivedDocument = null;
            JSONArray dataJSONArray = null;

            // Utils.isValidJSON decides the path. A parsable reply needs "message" and a "data"
            // array whose element 0 is the stored name; anything else, an error text included, is
            // toasted as it is.
            if (Utils.isValidJSON(result)) {
                try {

                    JSONObject jObj = new JSONObject(result);
                    singleObject = jObj;
                    message = jObj.getString("message");
                    dataJSONArray = jObj.getJSONArray("data");
                    nameOfReceivedDocument = dataJSONArray.getString(0);
                    // The static array is not cleared in this class, so names accumulate across
                    // uploads and across instances of this screen.
                    mediaFilesUploadedJSONArray.put(nameOfReceivedDocument);

                    Utils.toast(getBaseContext(), message);


                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, result, singleObject, message, dataJSONArray, nameOfReceivedDocument);
                }
            } else {
                Utils.toast(getBaseContext(), result);
            }

            Utils.LogI("UPLOADED DOCUEMNTS==> ", mediaFilesUploadedJSONArray);

            // The label reflects the total so far: at least one stored name gives
            // attach_more_documents, none gives documents.
            if (mediaFilesUploadedJSONArray.length() > 0) {

                addAttachmentsButton.setText(R.string.attach_more_documents);

            } else {
                addAttachmentsButton.setText(R.string.documents);
            }

            navigateOnResponseDocuments("");

            super.onPostExecute(result);
        }

    }


    /**
     * Hides the dialog and rebuilds the list from
     * ViewActiveWorkActivity.mediaFilesUploadedJSONArray, the static field named in full because
     * the parameter has the same name.
     */
    private void navigateOnResponseDocuments(final String mediaFilesUploadedJSONArray) {


        pDialog.hide();

        // Detaching first means that with no stored names the list ends with no adapter at all.
        documentsRecyclerView.setAdapter(null);

        final List<Document> items = new ArrayList<>();

        for (int i = 0; i < ViewActiveWorkActivity.mediaFilesUploadedJSONArray.length(); i++) {
            Document document = new Document();
            document.setId(null);
            // Entries are placeholders numbered from 1. Three stored names give "Document 1",
            // "Document 2" and "Document 3", each with a fixed type, size and extension and an
            // empty link.
            document.setName("Document " + (i + 1));
            document.setType("other");
            document.setSize("5");
            document.setExtension("document");
            document.setLink("");
            document.setMimeType("");
            document.setCreatedAt(null);
            document.setCreatedBy(null);

            items.add(document);
            // A new adapter is set on every pass, and the one from the last pass holds every item,
            // so the end state is a single list of all documents.
            final DocumentsAdapter adapter = new DocumentsAdapter(ViewActiveWorkActivity.this, items);
            documentsRecyclerView.setAdapter(adapter);
            documentsRecyclerView.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Sends DELETE to the quotation-requests URL with the given quotation ID. On success it toasts
     * and closes this screen; on failure it toasts the text from
     * AppConfig.getVolleyErrorMessageToDisplay. The shared dialog is hidden in both cases.
     */
    private void recallBidRequest(ID.Quotation quoteRequestID) {

        pDialog.setTitleText(getString(R.string.recalling_bid_request___));
        pDialog.show();
        final Map<String, String> params = new HashMap<>();

        String url = AppConfig.QUOTATION_REQUESTS() + "/" + quoteRequestID;

        JsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(Request.Method.DELETE,
                url,
                new JSONObject(params),
                response -> {
                    pDialog.hide();
                    Utils.LogI(TAG, "APP REPONSE: ", response);
                    Utils.toast(getBaseContext(), R.string.bid_request_recalled_successfully_);
                    finish();

                }, error -> {

            pDialog.hide();
            Utils.LogD(TAG, "Error: " + error.getMessage());
            Utils.toast(getBaseContext(), AppConfig.getVolleyErrorMessageToDisplay(error));

        }
        ) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ViewActiveWorkActivity.this);
            }

        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "re_login_social");

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so coming back from milestone creation or any
        // other screen reloads the request and then its milestones.
        loadQuotationRequestDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
