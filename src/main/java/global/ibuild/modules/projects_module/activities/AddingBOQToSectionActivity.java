/*
 * Lets the user pick products from a searchable spinner and add them to the bill-of-quantities
 * materials of one project section or service, or just view that section's materials. onCreate
 * stores the section identity from the intent in the SessionManager and then loads the full
 * product list, from the session cache or from the products endpoint. getMaterialsContinuation
 * then fills the spinner and the search list and loads the section's current materials from the
 * session's detailed milestone BOQ. Each spinner pick calls
 * AppConfig.updateSectionBOQJsonArrayWithData and rebuilds the displayed list from the session's
 * current-section data, so the session is the shared state for every step.
 */
package global.ibuild.modules.projects_module.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.searchablespinnerlibrary.SearchableSpinner;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.projects_module.adapters.GlobalProductsAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.adapters.productsSpinnerAdapterFile;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildOnItemSelectedListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.CategoriesGeneralModel;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also receives item callbacks from GlobalProductsAdapter, which this activity creates with itself
 * as the listener.
 */
public class AddingBOQToSectionActivity extends IbuildAppCompatActivity
        implements GlobalProductsAdapter.CategoriesAdapterListener {

    /**
     * Log tag for every Utils.LogI call in this activity; the error logs use their own literal
     * tags.
     */
    private String TAG = "WelcomeScreenActivity";
    private iBUILDEditText searchInputEditText;
    private SearchableSpinner productsSpinner;
    private RecyclerView selectedProductsRecyclerView, productsForSearchRecyclerView;
    private iBUILDButton submitMaterialsButton;

    private Context mContext;
    private SessionManager session;

    private CountDownTimer runnableCounter;

    /**
     * Backing list for mAdapterProductsBOQ, the list of products already in the section; it is
     * cleared and refilled on every rebuild.
     */
    private ArrayList<DisplayableItem> arrayListSections = new ArrayList<>();

    private ProjectsAppAdapter mAdapterProductsBOQ;
    private GlobalProductsAdapter mAdapter;

    /**
     * Items for the search adapter. handleMainSearchDataAndFunctions and
     * AddCategoriesToSuggestionsList replace it with a new list rather than clearing it, so an
     * adapter built earlier keeps its old list.
     */
    private ArrayList<GlobalProduct_Model> categoriesList = new ArrayList<>();
    /**
     * Static, so it holds the budget view from the latest onCreate and can be reached without an
     * instance; handleInitialItemsLoading writes the section or service budget into it.
     */
    public static iBUILDTextView budgetButtonText;

    /**
     * Slot 0 always holds a name-only placeholder and each parsed product follows it, so it is one
     * longer than arrayListProductsNames. With three products, spinner name index 2 matches entry
     * 3 here, which is why lookups go by name and not by index.
     */
    private ArrayList<Names_Id_Model> arrayListProducts = new ArrayList<> ();
    private ArrayList<String> arrayListProductsNames = new ArrayList<> ();
    private productsSpinnerAdapterFile productsSpinnerAdpater;
    /**
     * Filled from the spinner selection through the name lookups below and then passed on to the
     * session BOQ update.
     */
    private ID.SupplierModuleProduct selectedProductId;
    private String selectedProductName;
    private String selectedProductUnitOfMeasurement;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );


        // Installed first so a crash anywhere in the rest of setup is handled by the tracker with
        // SplashActivity as its target.
        AppCrashTracker.init(this, SplashActivity.class);


        setContentView( R.layout.activity_add_boq_to_section );
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );

        Toolbar mToolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( mToolbar );
        ActionBar mActionBar = getSupportActionBar();


        mContext = getApplicationContext();
        session = SessionManager.session();

        // Not shown or kept; loading uses showProgress and dismissProgress instead.
        ProgressDialog progressDialog = new ProgressDialog( AddingBOQToSectionActivity.this );
        progressDialog.setCancelable( false );

        if( mActionBar != null ) {
            mActionBar.setDisplayHomeAsUpEnabled( true );
            mActionBar.setDefaultDisplayHomeAsUpEnabled( true );
            mActionBar.setDisplayShowCustomEnabled( true );
            mActionBar.setDisplayShowTitleEnabled( false );

            iBUILDTextView mTitleTextView = ( iBUILDTextView ) mToolbar.findViewById( R.id.toolbar_custom_title );
            iBUILDTextView mSubTitleTextView = ( iBUILDTextView ) mToolbar.findViewById( R.id.toolbar_custom_subtitle );

            // The same session flag later decides in getMaterialsContinuation whether the editing
            // controls are hidden.
            if( session.IsBOQCurrentlyBeingViewed() ) {
                mTitleTextView.setText( R.string.view_materials );
            } else {
                mTitleTextView.setText( R.string.add_materials );
            }

            mTitleTextView.setMaxLines( 2 );
            mTitleTextView.setTypeface( AppConfig.getAppFont( this ) );
            mSubTitleTextView.setVisibility( View.GONE );
        }


        // Clears any materials array left from a section viewed earlier. handleNewSelectedChange
        // returns early on null, so nothing stale is shown before getMaterialsContinuation stores
        // this section's data.
        session.setCurrentSectionBOQMaterialsDATA( null );

        Intent mIntent = getIntent();

        // Only when sectionId is present are the section id, project-section id and name copied to
        // the session; otherwise the session keeps the values from the previous screen.
        if( mIntent.hasExtra( ExtrasTag.sectionId.name() ) ) {

            session.setBOQSectionOrServiceBeingViewed_ID( ( ID.SectionOrService ) Utils.getIntentSerializable( getIntent(), ExtrasTag.sectionId ) );
            session.setBOQProjectSectionOrServiceBeingViewed_ID( ( ID.ProjectSectionOrService ) Utils.getIntentSerializable( getIntent(), ExtrasTag.projectSectionId ) );

            session.setBOQSectionOrServiceBeingViewed_NAME( Utils.getIntentString( getIntent(), ExtrasTag.section ) );

        }

        //GET UI OBJECTS
        iBUILDTextView instructionsTextView = ( iBUILDTextView ) findViewById( R.id.constituency_tag );
        productsSpinner = ( SearchableSpinner ) findViewById( R.id.searchable_spinner );
        productsSpinner.setTitle( getString( R.string.search_product_below_ ) );
        productsSpinner.setPositiveButton( mContext.getString( R.string.submit ) );
        // Rebinds the same local variable to the instructions view, so the typeface below goes to
        // R.id.instructions_text and not to the constituency tag found just above.
        instructionsTextView = ( iBUILDTextView ) findViewById( R.id.instructions_text );
        submitMaterialsButton = ( iBUILDButton ) findViewById( R.id.submit_button );
        budgetButtonText = ( iBUILDTextView ) findViewById( R.id.budget_button );



        productsForSearchRecyclerView = ( RecyclerView ) findViewById( R.id.my_recycler_view_search_items );

        selectedProductsRecyclerView = ( RecyclerView ) findViewById( R.id.my_recycler_view_menu_items );

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( this );
        selectedProductsRecyclerView.setLayoutManager( mLayoutManager );


        Typeface boldTypeface = AppConfig.getAppFont( this );

        instructionsTextView.setTypeface( boldTypeface );
        submitMaterialsButton.setTypeface( boldTypeface );

        searchInputEditText = ( iBUILDEditText ) findViewById( R.id.searchedittext );
        searchInputEditText.requestFocus();

        searchInputEditText.setTypeface( AppConfig.getAppFont( this ) );

        // The watcher switches on the view id it was built with, so it only reacts when attached
        // to R.id.searchedittext.
        searchInputEditText.addTextChangedListener( new MyTextWatcher( searchInputEditText ) );

        //singular recyclerview
        mAdapterProductsBOQ = new ProjectsAppAdapter( selectedProductsRecyclerView,
                arrayListSections, () -> {
            if( AppConfig.hasActiveInternetConnection( AddingBOQToSectionActivity.this ) ) {
                Utils.doNothing();
            } else {
                Utils.doNothing();
            }
        }, this );


        // A placeholder adapter over the still-empty categoriesList;
        // AddCategoriesToSuggestionsList replaces it once product data arrives, and the text
        // watcher filters whichever instance is current.
        mAdapter = new GlobalProductsAdapter( this, categoriesList, this );

        submitMaterialsButton.setOnClickListener(
                new IbuildClickListener( this, submitMaterialsButton ) {
                    @Override
                    public void Click( View view ) {

                        // The activity only reports RESULT_OK to its caller; the material changes
                        // themselves were already written to the session at each spinner pick.
                        setResult( RESULT_OK );
                        finish();
                    }
                } );


        // The full product response is cached in the session after the first download, so later
        // openings skip the network and go straight to getMaterialsContinuation.
        JSONObject savedData = session.getAllMaterialsDATA();
        if( savedData == null ) {
            getAllMaterialsData();
        } else {
            getMaterialsContinuation( savedData );
        }

    }

    /**
     * Order matters here: the spinner and search data come first, then the existing section
     * materials, and only at the end is the current-section array stored, which the spinner
     * listener reads to decide whether the submit button shows.
     */
    private void getMaterialsContinuation( JSONObject response ) {

        iBUILDTextView instructionsTextView = ( iBUILDTextView ) findViewById( R.id.instructions_text );

        iBUILDTextView instructionsTextView2 = ( iBUILDTextView ) findViewById( R.id.constituency_tag );
        processProducts( response );
        handleMainSearchDataAndFunctions( response );
        handleInitialItemsLoading();
        productsSpinner.setVisibility( View.VISIBLE );

        // In view-only mode every control for adding materials is hidden, leaving the loaded
        // materials list and the budget text.
        if( session.IsBOQCurrentlyBeingViewed() ) {
            submitMaterialsButton.setVisibility( View.GONE );

            instructionsTextView.setVisibility( View.GONE );

            productsSpinner.setVisibility( View.GONE );

            instructionsTextView2.setVisibility( View.GONE );

            productsForSearchRecyclerView.setVisibility( View.GONE );
        }
        // The search box is hidden in both modes, so the text watcher only runs if something else
        // makes it visible.
        searchInputEditText.setVisibility( View.GONE );

        // Looked up by section name, unlike handleInitialItemsLoading, which matches by project
        // section or service id.
        session.setCurrentSectionBOQMaterialsDATA( getCurrentSectionExistingData() );

    }


    /**
     * Returns the "products" array of the BOQ entry whose section_name equals the session's
     * section name, or null when there is no detailed BOQ or no entry matches. Both "sections" and
     * "services" are scanned in that order, and a later match replaces an earlier one, so a
     * services match wins over a sections match with the same name.
     */
    private JSONArray getCurrentSectionExistingData() {

        if( session.getDetailedMilestoneBOQ() == null ) {
            return null;
        }

        //globals
        JSONObject boqData = null;

        // Only used to tell the exception handler which key was being read; switching it to
        // "services" does not change what is returned.
        String sectionsText = "sections";
        JSONArray boqSectionsArrayList = null;
        JSONObject boqSection = null;

        JSONArray boqMaterialsArray = null;

        try {
            boqData = session.getDetailedMilestoneBOQ();
            //SECTIONS
            if( AppConfig.isKeyInJsonObject( sectionsText, boqData ) ) {
                //boq has sections
                boqSectionsArrayList = boqData.getJSONArray( sectionsText );

                // No break: if two sections share the name, the last one's products are kept.
                for( int i = 0; i < boqSectionsArrayList.length(); i++ ) {
                    boqSection = boqSectionsArrayList.getJSONObject( i );

                    if( boqSection.getString( "section_name" )
                            .equals( session.getBOQSectionOrServiceBeingViewed_NAME() ) ) {

                        boqMaterialsArray = boqSection.getJSONArray( "products" );
                    }
                }
            }

            //boq has services
            String servicesText = "services";
            // Runs even when a section already matched, so this pass can overwrite
            // boqMaterialsArray.
            if( AppConfig.isKeyInJsonObject( servicesText, boqData ) ) {
                boqSectionsArrayList = boqData.getJSONArray( servicesText );
                if( boqSectionsArrayList.length() > 0 ) {
                    sectionsText = servicesText;
                }


                for( int i = 0; i < boqSectionsArrayList.length(); i++ ) {
                    boqSection = boqSectionsArrayList.getJSONObject( i );

                    if( boqSection.getString( "section_name" )
                            .equals( session.getBOQSectionOrServiceBeingViewed_NAME() ) ) {

                        boqMaterialsArray = boqSection.getJSONArray( "products" );
                    }
                }
            }

        } catch( Exception x ) {

            // On a parse error the method still returns whatever array had been found before the
            // failure, possibly null.
            ExceptionHandler.handleAndContinue( x, AppController.getAppContext(), this,
                    boqMaterialsArray, sectionsText, boqData,
                    boqSectionsArrayList, boqSection );
        }

        return boqMaterialsArray;

    }




    /**
     * Sends a GET to the given URL with the user headers and feeds a successful response into
     * processProducts; on error it only logs.
     */
    private void getGlobalProductsData( String query ) {

        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest( Request.Method.GET,
                query, (JSONObject response) -> {
            processProducts( response );
        }, ( VolleyError error ) -> {
            Utils.LogE( "GLOBAL PRODUCTS", " Error: " + error.getMessage() );
        } ) {

            @Override
            public Map< String, String > getHeaders() {
                return AppConfig.getHeadersForJsonUSER( session, AddingBOQToSectionActivity.this );
            }

            @Override
            protected Map< String, String > getParams() {
                // Always an empty map, so the request carries no form parameters.
                Map< String, String > params = new HashMap< String, String >();
                return params;
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy( new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0, 1, 1.0f ) );

        // The empty tag string is passed to the request queue as the request tag.
        AppController.getInstance().addToRequestQueue( jsonObjReq, "" );
    }

    /**
     * Rebuilds the spinner data from rawdata's "data" array. The lists are cleared only after
     * "data" is read, so a response without that key leaves the previous lists untouched and the
     * outer catch handles it.
     */
    private void processProducts( JSONObject rawdata ) {

        JSONArray jsonDataArray = null;
        Names_Id_Model.NameOnlyModel allModulesItem = null;
        JSONObject singleProduct = null;
        try {

            jsonDataArray = rawdata.getJSONArray( "data" );
            arrayListProducts.clear();
            arrayListProductsNames.clear();

            // The placeholder goes into arrayListProducts only, never into the names list the
            // spinner shows.
            allModulesItem = new Names_Id_Model.NameOnlyModel();

            allModulesItem.setName( getString( R.string.select_product_from_list ) );
            arrayListProducts.add( allModulesItem );


            // Each product is parsed inside its own try, so one malformed entry is skipped while
            // the rest still load. The Product is built before its name is read, and both lists
            // are appended only after both succeed, so the two lists stay aligned.
            for( int i = 0; i < jsonDataArray.length(); i++ ) {
                try {
                    singleProduct = jsonDataArray.getJSONObject( i );

                    Names_Id_Model mProduct = new Names_Id_Model.Product( singleProduct );


                    arrayListProductsNames.add( singleProduct.getString( "name" ) );
                    arrayListProducts.add( mProduct );

                } catch( Exception x ) {
                    ExceptionHandler.handleAndContinue( x, AppController.getAppContext(), this,
                            rawdata, jsonDataArray, allModulesItem, singleProduct );
                }
            }

            // A new spinner adapter and listener are built on every call, replacing the previous
            // pair.
            handleproductsSpinnerData( arrayListProductsNames );
            productsSpinnerAdpater.notifyDataSetChanged();

        } catch( Exception x ) {
            ExceptionHandler.handleAndContinue( x, AppController.getAppContext(), this,
                    rawdata, jsonDataArray, allModulesItem, singleProduct );
        }
    }



    private void handleproductsSpinnerData( ArrayList< String > productNames) {
        //Adding data into the products spinner
        productsSpinnerAdpater = new productsSpinnerAdapterFile( this,
                R.layout.spinner_rows, productNames, getResources() );

        // The adapter shows the names list, so spinner positions index arrayListProductsNames and
        // not arrayListProducts.
        productsSpinner.setAdapter( productsSpinnerAdpater );


        // The listener resolves each pick by name, writes the product into the session BOQ for the
        // current section, then redraws the list.
        productsSpinner.setOnItemSelectedListener( new IbuildOnItemSelectedListener( this, productsSpinner,
                productNames ) {

            @Override
            public void ItemSelected( AdapterView< ? > parent, View arg1, int position, long id ) {

                // Storing the selected product's details
                selectedProductName = productsSpinnerAdpater.getItem( position );
                // Both lookups compare names case-insensitively against arrayListProducts. A name
                // with no match yields a null id and the unit "1".
                selectedProductId = getProductIdFromName( selectedProductName );
                selectedProductUnitOfMeasurement = getProductUnitOfMeasurementFromName( selectedProductName );


                try {
                    // The new product goes in with zero for the numeric arguments and the user's
                    // currency; the quantity and cost values come from the adapter rows later.
                    AppConfig.updateSectionBOQJsonArrayWithData(
                            session,
                            mContext,
                            session.getBOQSectionOrServiceBeingViewed_ID(),
                            session.getBOQProjectSectionOrServiceBeingViewed_ID(),
                            session.getBOQSectionOrServiceBeingViewed_NAME(),
                            selectedProductId,
                            selectedProductName,
                            selectedProductUnitOfMeasurement,
                            0.0,
                            Utils.BD_ZERO,
                            0.0,
                            session.getCurrentUserCurrency() );

                } catch( IllegalArgumentException x ) {
                    // An IllegalArgumentException from the update is swallowed so the list is
                    // still redrawn from whatever the session holds.
                    Utils.ignoreException( x );
                }
                // Rebuilds the list from session.getCurrentSectionBOQMaterialsDATA(), so what is
                // shown follows the session and not the pick alone.
                handleNewSelectedChange();

                // The submit button appears only once the current section holds at least one
                // material; a null or empty array hides it.
                if( session.getCurrentSectionBOQMaterialsDATA() == null ||
                        session.getCurrentSectionBOQMaterialsDATA().length() == 0 ) {

                    submitMaterialsButton.setVisibility( View.GONE );

                } else {

                    submitMaterialsButton.setVisibility( View.VISIBLE );

                }
            }

            @Override
            public void NothingSelected( AdapterView< ? > parent ) {
            }

        } );

    }

    private ID.SupplierModuleProduct getProductIdFromName( String name ) {

        // Stays null when no name matches.
        ID.SupplierModuleProduct idReturned = null;
        //  assumes only 1 occurrence of name exists in arrayListProducts
        for( int i = 0; i < arrayListProducts.size(); i++ ) {
            // No early exit, so with duplicate names, compared ignoring case, the last entry's id
            // is returned; a null name would throw here.
            if( arrayListProducts.get( i ).getName().toLowerCase().equals( name.toLowerCase() ) ) {
                idReturned = ( ID.SupplierModuleProduct.wrap( arrayListProducts.get( i ).getId() ) );
            }
        }

        return idReturned;
    }

    private String getProductUnitOfMeasurementFromName( String name ) {

        // Returned as-is when no product name matches.
        String unitReturned = "1";
        //  assumes only 1 occurrence of name exists in arrayListProducts
        for( int i = 0; i < arrayListProducts.size(); i++ ) {
            // Same last-match-wins scan as getProductIdFromName.
            if( arrayListProducts.get( i ).getName().toLowerCase().equals( name.toLowerCase() ) ) {
                unitReturned = ( arrayListProducts.get( i ).getUnitOfMeasurement() );
            }
        }

        return unitReturned;
    }



    /**
     * Turns the product response into the search list: each entry of "data" becomes a
     * GlobalProduct_Model with its id, its name and the fixed unit "Unit", then a new adapter and
     * layout manager are attached to the search RecyclerView.
     */
    private void AddCategoriesToSuggestionsList( JSONObject rawdata ) {

        // preparing material list data
        Utils.LogI( TAG, "MATERIALS PROCESSING..", rawdata );
        CategoriesGeneralModel header = null;
        JSONArray productsArray = null;
        try {
            // A response whose error code reads 1 ends processing here, leaving the search list
            // and adapter as they were.
            if( Utils.getErrorCode( rawdata ) == 1 ) {
                Utils.doNothing();
                //TODO NO MESSAGE TO BE SHOW HERE
                return;
            }
            header = new CategoriesGeneralModel();
            header.setTitle( "" );

            // A fresh list, so an adapter built earlier keeps its own old items.
            categoriesList = new ArrayList<>();
            productsArray = rawdata.getJSONArray( "data" );

            GlobalProduct_Model category = null;
            JSONObject productJson = null;
            for( int i = 0; i < productsArray.length(); i++ ) {

                try {
                    productJson = productsArray.getJSONObject( i );

                    category = new GlobalProduct_Model();

                    try {
                        // A failure on one entry skips only that entry; the nested catches let the
                        // loop continue.
                        category.setId( Utils.getProductID( productJson, "id" ) );
                        category.setName( productJson.getString( "name" ) );
                        category.setUnitOfMeasurement( "Unit" );
                        categoriesList.add( category );

                    } catch ( Exception x) {
                        ExceptionHandler.handleAndContinue( x, AppController.getAppContext(), this,
                                rawdata, rawdata, header, categoriesList, productsArray, productJson, category, i);
                    }

                } catch( Exception x ) {
                    ExceptionHandler.handleAndContinue( x, AppController.getAppContext(), this,
                            rawdata, rawdata, header, categoriesList, productsArray, productJson, category, i );
                }
            }


            // Replaces the adapter created in onCreate; the text watcher's filter then works on
            // this list.
            mAdapter = new GlobalProductsAdapter( AddingBOQToSectionActivity.this,
                    categoriesList, this );

            Utils.LogI( TAG, "MATERIALS IN SEARCH", categoriesList.size() );

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager( this );
            productsForSearchRecyclerView.setLayoutManager( mLayoutManager );
            productsForSearchRecyclerView.setItemAnimator( new DefaultItemAnimator() );
            productsForSearchRecyclerView.setAdapter( mAdapter );
            mAdapter.notifyDataSetChanged();

        } catch( Exception x ) {
            ExceptionHandler.handleAndContinue( x, AppController.getAppContext(), this,
                    rawdata, rawdata, header, categoriesList, productsArray );
        }

    }


    private void getAllMaterialsData() {

        Map< String, Object > jsonParams = new HashMap< > ();
        // Asks for up to 1,000,000 products in one page so the whole catalogue arrives in a single
        // response.
        String url = AppConfig.PRODUCTS_URL() + "/?limit=1000000";

        // Dismissed in both the success and the error callback.
        showProgress( getString( R.string.loading_data___ ) );

        // A GET with an empty JSON object as its body; the product data comes only from the
        // response.
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(
                Request.Method.GET, url, new JSONObject( jsonParams )
                ,( JSONObject response ) -> {
            dismissProgress();
            Utils.LogI( TAG, "Materials data Received: ", response );
            // Cached before continuing, so the next onCreate takes the cached branch.
            session.setAllMaterialsDATA( response );
            getMaterialsContinuation( response );
        }, ( VolleyError error ) -> {
            dismissProgress();
            Utils.LogE( "ALL MATERIALS", " Error: " + error.getMessage() );
            Utils.toast( AddingBOQToSectionActivity.this, AppConfig.getVolleyErrorMessageToDisplay( error ) );
        } ) {

            @Override
            public Map< String, String > getHeaders() {

                return AppConfig.getHeadersForJsonUSER( session, AddingBOQToSectionActivity.this );
            }
        };

        // Initial timeout of zero milliseconds, one retry and a backoff multiplier of 1, as in
        // getGlobalProductsData.
        jsonObjReq.setRetryPolicy( new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0, 1, 1 ) );

        // Queued under the tag "re_login_social".
        AppController.getInstance().addToRequestQueue( jsonObjReq, "re_login_social" );

    }

    private void handleMainSearchDataAndFunctions( JSONObject response ) {
        // AddCategoriesToSuggestionsList creates another new list at once, so this one is replaced
        // before it is used.
        categoriesList = new ArrayList<>();
        AddCategoriesToSuggestionsList( response );


        // The search results start hidden and the existing materials show instead.
        productsForSearchRecyclerView.setVisibility( View.GONE );

    }



    private void AddItemToAdapter( DisplayableItem model ) {

        // The adapter gets the item first; re-setting the adapter afterwards re-attaches it, since
        // handleNewSelectedChange and handleInitialItemsLoading set it to null before loading.
        mAdapterProductsBOQ.addItem( model );

        // Called once per item, so the adapter is attached again for every row added.
        selectedProductsRecyclerView.setAdapter( mAdapterProductsBOQ );
        selectedProductsRecyclerView.setVisibility( View.VISIBLE );
        productsForSearchRecyclerView.setVisibility( View.GONE );


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Replaces any running timer with a new one that ticks every 5000 ms and only logs the time
     * left.
     */
    private void runnableListenToCategoryClick() {

        // Cancelling first keeps at most one timer started here running at a time.
        if( runnableCounter != null ) {
            runnableCounter.cancel();
        }

        final long interval = 5000;
        // The total is (60 * 100000) * 60 = 360,000,000 ms, which is 100 hours, and it fits in an
        // int before widening to long.
        runnableCounter = new CountDownTimer( (60 * 100000) * 60, interval ) {
            @Override
            public void onTick( long millisUntilFinished ) {

                Utils.LogI( TAG, "runnableListenToCategoryClick - AddingBOQToSectionActivity: ", millisUntilFinished );
                //do nothing here ,you have allow it to run
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }


    private void handleNewSelectedChange() {

        // Empties the list and detaches the adapter before refilling, so repeated picks do not
        // stack the previous rows on the new ones.
        arrayListSections.clear();
        mAdapterProductsBOQ.resetItems( arrayListSections );
        selectedProductsRecyclerView.setAdapter( null );

        selectedProductsRecyclerView.setVisibility( View.VISIBLE );



        // extract products data from section already (if exists) for selected section
        //whether it is a section or service
        JSONArray selectedItemsInSectionData = session.getCurrentSectionBOQMaterialsDATA();

        // Logs the literal "null" when no section data is stored, since the array itself cannot be
        // printed then.
        Utils.LogI( TAG, " INITIAL DATA=>", ( selectedItemsInSectionData == null ) ? "null" :
                selectedItemsInSectionData );

        // With no stored materials the list stays empty but visible.
        if( selectedItemsInSectionData == null ) {
            selectedProductsRecyclerView.setVisibility( View.VISIBLE );
            return;
        }

        //globals
        JSONObject sectionItem = null;
        GlobalProduct_Model addItem = null;

        try {
            //load the items in the currently selected section as appears in boq
            selectedItemsInSectionData = session.getCurrentSectionBOQMaterialsDATA();
            Utils.LogI( TAG, "LOADING SELECTED=", selectedItemsInSectionData.length() );
            // Each row is added both to arrayListSections and, through AddItemToAdapter, to the
            // adapter. An exception stops the loop, and the rows already added stay.
            for( int i = 0; i < selectedItemsInSectionData.length(); i++ ) {
                addItem = new GlobalProduct_Model();

                sectionItem = selectedItemsInSectionData.getJSONObject( i );

                addItem.setId( Utils.getProductID( sectionItem, "product_id" ) );
                addItem.setName( sectionItem.getString( "product_name" ) );
                addItem.setUnitOfMeasurement( sectionItem.getString( "unit_of_measurement" ) );
                addItem.setQuantity( Utils.getDouble( sectionItem, "quantity" ) );
                addItem.setCurrency( Utils.getCurrency( sectionItem, "currency" ) );
                addItem.setUnitCost( Utils.getBigDecimal( sectionItem, "unit_cost" ) );
                addItem.setCanonicalUnitCost( Utils.getDouble( sectionItem, "canonical_unit_cost" ) );
                addItem.setUnitCostQuantity( Utils.getCurrencyQuantity( sectionItem, "unit_cost", "currency", "canonical_unit_cost" ) );
                addItem.setCanonicalUnitCost( Utils.getDouble( sectionItem, "canonical_unit_cost" ) );

                Utils.LogI( TAG, "LOADING NAME=", i, " ", sectionItem.getString( "product_name" ) );
                arrayListSections.add( addItem );
                // Re-attaching the adapter inside AddItemToAdapter also makes the list visible and
                // hides the search results on each row.
                AddItemToAdapter( addItem );

            }

        } catch( Exception x ) {
            ExceptionHandler.handleAndContinue( x, AppController.getAppContext(), this,
                    selectedItemsInSectionData, addItem, sectionItem );
        }

    }


    private void handleInitialItemsLoading() {

        // load the products already in the milestone's BOQ for the section or service being viewed
        arrayListSections.clear();
        // Same reset as in handleNewSelectedChange, but the source here is the detailed milestone
        // BOQ rather than the current-section array.
        mAdapterProductsBOQ.resetItems( arrayListSections );
        selectedProductsRecyclerView.setAdapter( null );

        selectedProductsRecyclerView.setVisibility( View.VISIBLE );



        // extract products data from section already (if exists) for selected section
        //whether it is a section or service

        Utils.LogI( TAG, " INITIAL DATA=>", String.valueOf( session.getDetailedMilestoneBOQ() ) );
        // Returns with an empty list when the milestone BOQ is missing or has no keys.
        if( session.getDetailedMilestoneBOQ() == null ||
                session.getDetailedMilestoneBOQ().length() == 0) {

            selectedProductsRecyclerView.setVisibility( View.VISIBLE );
            return;
        }

        //globals
        String typeString = null;
        String servicesText = null;

        JSONArray sectionsArray = null;
        ID.ProjectSectionOrService projecSectionOrService = null;;

        JSONObject boqSection = null;
        JSONArray boqMaterialsArray = new JSONArray();

        try {
            //BOQ
            typeString = session.getTypeOfSectionsAProjectIsHaving();
            // A null type or "sections" reads the "sections" array; any other value reads
            // "services". For example, "services" leads to the else branch below.
            servicesText = ( typeString == null ) ? "sections"
                    : ( session.getTypeOfSectionsAProjectIsHaving().equals( "sections" ) )
                    ? "sections" : "services";




            //SECTIONS
            if( servicesText.equals( "sections" ) ) {
                Utils.LogI( TAG, "SELECTED SECTIONS" );
                // Throws when the key is missing, so the catch ends loading with no rows and the
                // budget text unchanged.
                sectionsArray =
                        session.getDetailedMilestoneBOQ().getJSONArray( "sections" );

                // Matches by project section id and not by name; if several entries match, the
                // last one's products and budget win.
                for( int i = 0; i < sectionsArray.length(); i++ ) {
                    boqSection = sectionsArray.getJSONObject( i );
                    projecSectionOrService = Utils
                            .getProjectSectionID( boqSection, "project_section_id" );

                    // The null check skips entries whose id could not be read.
                    if( projecSectionOrService != null &&
                    projecSectionOrService.equals( session.getBOQProjectSectionOrServiceBeingViewed_ID() ) ) {

                        boqMaterialsArray = boqSection.getJSONArray( "products" );
                        //section budget
                        BigDecimal totalCost = Utils.toBigDecimal( sectionsArray.getJSONObject( i ).get( "total_cost" ) );
                        // total_cost, the entry's currency and canonical_total_cost are combined
                        // into one CurrencyQuantity and formatted into the budget string.
                        Double canonicalTotalCost = Utils.toDouble( sectionsArray.getJSONObject( i ).get( "canonical_total_cost" ) );
                        CurrencyQuantity windowTotalCostQuantity = Utils.getCurrencyQuantity(
                                totalCost,
                                Utils.getCurrency( sectionsArray.getJSONObject( i ), "currency" ),
                                canonicalTotalCost  );

                        // Only written when an entry matches; otherwise the budget text keeps its
                        // layout value.
                        budgetButtonText.setText( getString( R.string.budget_with_currency_value,
                                CurrencyQuantity.prettyString( windowTotalCostQuantity ) ) );
                    }
                }
            } else {
                Utils.LogI( TAG, "SELECTED SERVICES" );
                sectionsArray =
                        session.getDetailedMilestoneBOQ().getJSONArray( "services" );

                for( int i = 0; i < sectionsArray.length(); i++ ) {
                    boqSection = sectionsArray.getJSONObject( i );
                    projecSectionOrService = Utils
                            .getProjectServiceID( boqSection, "project_service_id" );

                    // Same matching as the sections branch, using project_service_id.
                    if( projecSectionOrService.equals( session.getBOQProjectSectionOrServiceBeingViewed_ID() ) ) {

                        boqMaterialsArray = boqSection.getJSONArray( "products" );
                        //service budget
                        BigDecimal totalCost = Utils.toBigDecimal( sectionsArray.getJSONObject( i ).get( "total_cost" ) );
                        Double canonicalTotalCost = Utils.toDouble( sectionsArray.getJSONObject( i ).get( "canonical_total_cost" ) );
                        CurrencyQuantity windowTotalCostQuantity = Utils.getCurrencyQuantity(
                                totalCost,
                                Utils.getCurrency( sectionsArray.getJSONObject( i ), "currency" ),
                                canonicalTotalCost  );

                        budgetButtonText.setText( getString( R.string.budget_with_currency_value,
                                CurrencyQuantity.prettyString( windowTotalCostQuantity ) ) );
                    }
                }
            }

            //globals
            JSONArray sectionItemsArray = null;
            JSONObject sectionItem = null;
            GlobalProduct_Model addItem = null;

            //load the items in the currently selected section as appears in boq
            sectionItemsArray = boqMaterialsArray;
            // When nothing matched, boqMaterialsArray is still the empty array created above, so
            // the loop adds no rows.
            Utils.LogI( TAG, "LOADING SELECTED=", sectionItemsArray.length() );
            for( int i = 0; i < sectionItemsArray.length(); i++ ) {
                // Rows go only to the adapter here, not to arrayListSections, unlike
                // handleNewSelectedChange.
                addItem = new GlobalProduct_Model();

                sectionItem = sectionItemsArray.getJSONObject( i );

                addItem.setId( Utils.getProductID( sectionItem, "product_id" ) );
                addItem.setName( sectionItem.getString( "product_name" ) );
                addItem.setUnitOfMeasurement( sectionItem.getString( "unit_of_measurement" ) );
                addItem.setQuantity( Utils.getDouble( sectionItem, "quantity" ) );
                addItem.setCurrency( Utils.getCurrency( sectionItem, "currency" ) );
                addItem.setUnitCost( Utils.getBigDecimal( sectionItem, "unit_cost" ) );
                addItem.setCanonicalUnitCost( Utils.toDouble( sectionItem.get( "canonical_unit_cost" ) ) );
                addItem.setUnitCostQuantity( Utils.getCurrencyQuantity( sectionItem, "unit_cost", "currency", "canonical_unit_cost" ) );
                addItem.setCanonicalUnitCost( Utils.getDouble( sectionItem, "canonical_unit_cost" ) );

                Utils.LogI( TAG, "LOADING NAME=", i, " ", sectionItem.getString( "product_name" ) );
                // An exception on one row ends the loop; the rows added before it stay in the
                // adapter.
                AddItemToAdapter( addItem );
            }


        } catch( Exception x ) {
            ExceptionHandler.handleAndContinue( x, AppController.getAppContext(), this,
                    servicesText, boqMaterialsArray, sectionsArray, projecSectionOrService );
        }

    }



    /**
     * Keeps the view it was attached to so onTextChanged can tell which field changed.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher( View view ) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {
        }

        @Override
        public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            // Only R.id.searchedittext is handled; any other id falls to the default and does
            // nothing.
            switch( view.getId() ) {
                case R.id.searchedittext:

                    //SEARCH
                    if( searchInputEditText.getText().toString().length() == 0 ) {
                        //SHOW MAIN HOME VIEWS
                        // CHECK IF VIEW IS NOT ALREADY IN STATE
                        if( selectedProductsRecyclerView.getVisibility() == View.GONE ) {
                            // Clearing the text shows the selected-materials list again and hides
                            // the search results, but only if that list had been hidden.
                            selectedProductsRecyclerView.setVisibility( View.VISIBLE );
                            productsForSearchRecyclerView.setVisibility( View.GONE );
                            return;
                        }
                        return;

                    } else {
                        //SHOW SEARCH VIEWS
                        // CHECK IF VIEW IS NOT ALREADY IN STATE
                        if( selectedProductsRecyclerView.getVisibility() == View.VISIBLE ) {

                            // Filtering runs only while the selected list is visible; the
                            // lowercased text goes to the current mAdapter's filter, and the
                            // visibility calls leave the selected list shown and the search list
                            // hidden.
                            selectedProductsRecyclerView.setVisibility( View.VISIBLE );
                            productsForSearchRecyclerView.setVisibility( View.GONE );

                            //3. USER ENTERS QUERY INTO SEARCH BOX
                            // FILTER ADAPTER
                            mAdapter.getFilter()
                                    .filter( searchInputEditText.getText().toString().toLowerCase() );

                        }
                        // Both branches return, so the default case is reached only for other view
                        // ids.
                        return;
                    }
                default:
                    //do nothing
                    break;
            }
        }

        @Override
        public void afterTextChanged( Editable editable ) {
        }
    }


}
