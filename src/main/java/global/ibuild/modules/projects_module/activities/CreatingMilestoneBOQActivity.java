/*
 * Shows the sections or repairs that make up a project's milestone bill of quantities, with its
 * budget, and posts the milestone's BOQ to the server. onCreate builds the toolbar, the budget
 * text and the submit handler from the session, and onResume fetches the project and calls
 * processProjectDataToSubmitTheirIDS to refill the list. The session is the shared state: it holds
 * the viewing mode, the user type, the milestone and project IDs, and two BOQ objects, one for
 * display and one for the server. submitMilestoneBOQ only runs once the server copy has been set
 * again after onCreate cleared it.
 */
package global.ibuild.modules.projects_module.activities;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.A_Detailed_BOQ_Sections_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatingMilestoneBOQActivity extends IbuildAppCompatActivity
{

	private String TAG = "WelcomeScreenActivity";
	/**
	 * Public and static, so it can be reached through the class as well as from this activity;
	 * onCreate assigns it on every creation.
	 */
	public static iBUILDTextView budgetButtonText;
	private SessionManager session;
	private ProjectsAppAdapter mAdapterQuotations;
	private RecyclerView sectionsRecyclerView;
	/**
	 * The list handed to the adapter's constructor; it is cleared and refilled with the same
	 * models as arrayListSectionsActual on every load.
	 */
	private ArrayList<DisplayableItem> arrayListSections = new ArrayList<>();
	/**
	 * Holds the parsed models of the last load; its size is compared with the adapter's item count
	 * after parsing.
	 */
	private ArrayList<A_Detailed_BOQ_Sections_Model> arrayListSectionsActual = new ArrayList<>();
	private LinearLayout wholeLayout;
	private ProgressDialog pDialog;
	/**
	 * Set to the raw text of the last project response; it is only written here.
	 */
	private String projectCategoriesToBePriced = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppCrashTracker.init(this, SplashActivity.class);
		setContentView(R.layout.activity_creating_detailed_boq);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		this.session = SessionManager.session();
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDefaultDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			
			iBUILDTextView textviewTitle = toolbar.findViewById(R.id.toolbar_custom_title);
			iBUILDTextView textviewSubTitle = toolbar.findViewById(R.id.toolbar_custom_subtitle);
			if(this.session.IsBOQCurrentlyBeingViewed())
			{
				textviewTitle.setText(R.string.view_milestone_boq);
			}
			else
			{
				textviewTitle.setText(R.string.add_milestone_boq);
			}
			textviewTitle.setMaxLines(2);
			textviewTitle.setTypeface(AppConfig.getAppFont(this));
			textviewSubTitle.setVisibility(View.GONE);
		}
		pDialog = new ProgressDialog(this);
		pDialog.setCancelable(false);
		// Clears the server-bound BOQ on every creation, so the submit button refuses to post
		// until that object is filled in again during this visit.
		this.session.setDetailedMilestoneBOQ_FOR_SERVER(null);
		// The display BOQ is wiped only when adding and not as a contractor; viewing mode and
		// contractors keep the stored one for the budget shown below.
		if(!this.session.IsBOQCurrentlyBeingViewed() && session.getUserTypeCurrentlyLoggedIn() != AppConfig.contractor)
			this.session.setDetailedMilestoneBOQ(null);
		
		CheckBox checkSaveTemplate = (CheckBox)findViewById(R.id.save_template_radio);
		if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor)
			checkSaveTemplate.setVisibility(View.GONE);
		else
			checkSaveTemplate.setVisibility(View.GONE);
		
		iBUILDTextView instructionsTxtView = (iBUILDTextView)findViewById(R.id.instructions_text);
		iBUILDButton submitButton = (iBUILDButton)findViewById(R.id.submit_button);
		budgetButtonText = (iBUILDTextView)findViewById(R.id.budget_button);
		sectionsRecyclerView = (RecyclerView)findViewById(R.id.my_recycler_view_menu_items);
		wholeLayout = (LinearLayout)findViewById(R.id.layout_welcome_bottom);
		
		// use a linear layout manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		sectionsRecyclerView.setLayoutManager(mLayoutManager);
		
		Typeface mFont = AppConfig.getAppFont(this);
		instructionsTxtView.setTypeface(mFont);
		budgetButtonText.setTypeface(mFont);
		submitButton.setTypeface(mFont);
		// specify an adapter
		mAdapterQuotations = new ProjectsAppAdapter(sectionsRecyclerView, arrayListSections
		  , () ->
		{
			if(AppConfig.hasActiveInternetConnection(this))
			{
				Utils.doNothing();
			}
			else
			{
				Utils.doNothing();
			}
		}
		  , this);
		
		submitButton.setOnClickListener(new IbuildClickListener(this, submitButton)
		{
			@Override
			public void Click(View v)
			{
				if(session.getDetailedMilestoneBOQ_FOR_SERVER() != null)
				{
					submitMilestoneBOQ();
				}
				else
				{
					Utils.toast(getBaseContext(), R.string.add_boq_details);
				}
			}
		});
		
		// Reads the section type saved by the previous load; it is decided before onResume's fetch
		// overwrites it with "sections" or "services".
		if(this.session.getTypeOfSectionsAProjectIsHaving().equals("sections"))
		{
			instructionsTxtView.setText(R.string.select_sections_you_d_like_to_include_in_this_milestone_);
		}
		else
		{
			//specifically for Projects Repairs
			instructionsTxtView.setText(R.string.select_repairs_you_d_like_to_include_in_this_milestone_);
		}
		
		JSONObject detailsJSON = this.session.getDetailedMilestoneBOQ();
		
		// Reads total_cost and currency from the stored display BOQ, which may have been cleared
		// to null a few lines up.
		BigDecimal thisQuoteAmount = Utils.getBigDecimal(detailsJSON, "total_cost");
		Currency thisQuoteCurrency = Utils.getCurrency(detailsJSON, "currency");
		
		// When the BOQ has no currency, the logged-in user's currency is used, so the budget text
		// always has one.
		if(thisQuoteCurrency == null)
			thisQuoteCurrency = this.session.getCurrentUserCurrency();
		
		CurrencyQuantity mCurrencyQuantity = Utils.getCurrencyQuantity(thisQuoteAmount, thisQuoteCurrency, null);
		// In viewing mode the submit button and instructions are hidden and only the budget is
		// shown; when adding, the budget appears only if a display BOQ is still stored.
		if(this.session.IsBOQCurrentlyBeingViewed())
		{
			submitButton.setVisibility(View.GONE);
			instructionsTxtView.setVisibility(View.GONE);
			try
			{
				budgetButtonText.setText(getString(R.string.budget_with_currency_value, CurrencyQuantity.prettyString(mCurrencyQuantity)));
			}
			catch(Exception e)
			{
				ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, savedInstanceState);
			}
		}
		else if(this.session.getDetailedMilestoneBOQ() != null)
		{
			try
			{
				budgetButtonText.setText(getString(R.string.budget_with_currency_value, CurrencyQuantity.prettyString(mCurrencyQuantity)));
			}
			catch(Exception e)
			{
				ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, savedInstanceState);
			}
		}
		
	}
	
	/**
	 * Shows a blocking progress dialog and POSTs the server-bound BOQ, with its currencies
	 * simplified by Utils, to the milestone's boq endpoint.
	 */
	private void submitMilestoneBOQ()
	{
		pDialog.setMessage(getString(R.string.submitting_milestone_boq___));
		Utils.showDialog(pDialog);
		
		JSONObject jsonObject = (JSONObject)Utils.simplifyCurrencies(this.session.getDetailedMilestoneBOQ_FOR_SERVER());

		Utils.LogI("MILESTONE ADDING=> ", jsonObject);
		
		
		// For example, milestone ID 42 gives MILESTONES_URL() followed by "/42/boq".
		String url = AppConfig.MILESTONES_URL() + "/" + session.getMilestoneBeingViewed_ID() + "/boq";
		// Final copy so the response callback can pass the sent body to the exception handler.
		final JSONObject finalJsonObject = jsonObject;
		JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Utils.hideDialog(pDialog);
				Utils.LogI(TAG, " Response: ", response);
				Utils.LogI(TAG, "MILESTONE Response: ", response);
				try
				{
					int statCode = Utils.getStatusCode(response);
					// Status 200 or 201 counts as success: the server's status_message is toasted
					// and the activity closes; any other code toasts the server's message and
					// stays open.
					if(statCode == 201 || statCode == 200)
					{
						Utils.toast(getBaseContext(), response.getString("status_message"));
						finish();
					}
					else
					{
						Utils.toast(getBaseContext(), response.getString("message"));
					}
					
				}
				catch(JSONException e)
				{
					ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, finalJsonObject , response);
					Utils.toast(getBaseContext(), e.toString());
				}
				
			}
		}
		  , error -> {
		Utils.hideDialog(pDialog);
		Utils.toastException(getBaseContext(), error);
	})
		{
			@Override
			public Map<String, String> getHeaders()
			{
				return AppConfig.getHeadersForJsonUSER(session, CreatingMilestoneBOQActivity.this);
			}
		};
		// Adding request to request queue
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
	}
	
	private void handleLoadingServices()
	{
		getProjectCategoriesToBePricedData();
	}
	
	/**
	 * GETs the project being viewed, with an empty JSON body, and hands the response to
	 * processProjectDataToSubmitTheirIDS; with no project ID in the session it only logs an error
	 * and sends nothing.
	 */
	private void getProjectCategoriesToBePricedData()
	{
		
		Map<String, String> params = new HashMap<>();
		
		ID.Project projectID = this.session.getProjectBeingViewedID();
		if(projectID != null)
		{
			String url = AppConfig.PROJECTS_URL() + "/" + projectID;
			JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET, url, new JSONObject(params), response ->
			{
				
				projectCategoriesToBePriced = response.toString();
				
				// Runs on every successful response, which happens on each onResume, so the list
				// is rebuilt each time the screen returns to the foreground.
				processProjectDataToSubmitTheirIDS(response);
			}
			  , error ->
			{
			
			})
			{
				@Override
				public Map<String, String> getHeaders()
				{
					return AppConfig.getHeadersForJsonUSER(session, CreatingMilestoneBOQActivity.this);
				}
			};
			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
		}
		else
		{
			Utils.LogE(TAG, "Missing ID in getProjectCategoriesToBePricedData");
		}
	}
	
	/**
	 * Rebuilds both lists and the adapter from the project JSON. Error code 1 closes the activity.
	 * Otherwise it reads data.services for repair projects or data.sections for the others, and
	 * stores the matching type in the session.
	 */
	private void processProjectDataToSubmitTheirIDS(JSONObject response)
	{
		arrayListSections.clear();
		arrayListSectionsActual.clear();

		// Hides the list and detaches the adapter while it is emptied and refilled; it is attached
		// again only after parsing succeeds.
		sectionsRecyclerView.setVisibility(View.GONE);
		mAdapterQuotations.resetItems(arrayListSections);
		sectionsRecyclerView.setAdapter(null);
		
		try
		{
			if(Utils.getErrorCode(response) == 1)
			{
				finish();
			}
			else
			{
				JSONObject dataObj = response.getJSONObject("data");
				try
				{
					// These key names are used for repairs; the sections branch reassigns them to
					// section_id and project_section_id.
					String serviceID_JSONKEY = "service_id",
					  projectServiceID_JSONKEY = "project_service_id";
					if(this.session.getProjectBeingViewedTYPE() == ProjectType.REPAIR)
					{
						this.session.setTypeOfSectionsAProjectIsHaving("services");
						JSONArray services = dataObj.getJSONArray("services");
						for(int i = 0; i < services.length(); i++)
						{
							JSONObject serviceObj = services.getJSONObject(i);
							A_Detailed_BOQ_Sections_Model model = new A_Detailed_BOQ_Sections_Model();
							model.setName(serviceObj.getString("name"));
							model.setId(Utils.getQuotationRequestID(serviceObj, "id"));
							model.setRequestId(Utils.getQuotationRequestID(serviceObj, "request_id"));
							model.setSectionOrServiceId(Utils.getServiceID(serviceObj, serviceID_JSONKEY));
							model.setProjectSectionOrServiceId(Utils.getProjectServiceID(serviceObj, projectServiceID_JSONKEY));

							model.setFeatured_image_url(AppConfig.getStringDataIfKeyExists(serviceObj, "featured_image_link", ""));
							// An empty featured_image_link falls back to a lookup by the service's
							// name in the session's full services list.
							if(model.getFeatured_image_url().equals(""))
							{
								model.setFeatured_image_url(Utils.getImageFromAllServicesList(this.session, serviceObj.getString("name"), "featured_image_link"));
							}
							// Each model goes into both lists and is appended to the adapter, so
							// after the loop all three hold the same number of items.
							arrayListSections.add(model);
							arrayListSectionsActual.add(model);
							this.AddItemToAdapter(model);
							
						}
					}
					else
					{
						this.session.setTypeOfSectionsAProjectIsHaving("sections");
						JSONArray sections = dataObj.getJSONArray("sections");
						serviceID_JSONKEY = "section_id";
						projectServiceID_JSONKEY = "project_section_id";
						for(int i = 0; i < sections.length(); i++)
						{
							JSONObject serviceObj = sections.getJSONObject(i);
							A_Detailed_BOQ_Sections_Model model = new A_Detailed_BOQ_Sections_Model();
							model.setName(serviceObj.getString("name"));
							model.setId(Utils.getQuotationRequestID(serviceObj, "id"));
							model.setRequestId(Utils.getQuotationRequestID(serviceObj, "request_id"));
							model.setSectionOrServiceId(Utils.getSectionID(serviceObj, serviceID_JSONKEY));
							model.setProjectSectionOrServiceId(Utils.getProjectSectionID(serviceObj, projectServiceID_JSONKEY));
							model.setFeatured_image_url(AppConfig.getStringDataIfKeyExists(serviceObj, "featured_image_link", ""));
							
							// Same fallback as for services, but the name is looked up in the full
							// sections list.
							if(model.getFeatured_image_url().equals(""))
							{
								model.setFeatured_image_url(Utils.getImageFromAllSectionsList(this.session, serviceObj.getString("name"), "featured_image_link"));
							}
							
							arrayListSections.add(model);
							arrayListSectionsActual.add(model);
							this.AddItemToAdapter(model);
						}
					}
					
					// When the adapter ends up holding fewer items than were parsed, a copy of
					// every parsed model, with the same name, IDs and image, is appended to it.
					if(mAdapterQuotations.getItemCount() < arrayListSectionsActual.size())
					{
						for(int i = 0; i < arrayListSectionsActual.size(); i++)
						{
							A_Detailed_BOQ_Sections_Model model = new A_Detailed_BOQ_Sections_Model();
							model.setName(arrayListSectionsActual.get(i).getName());
							model.setId(arrayListSectionsActual.get(i).getId());
							model.setRequestId(arrayListSectionsActual.get(i).getRequestId());
							model.setSectionOrServiceId(arrayListSectionsActual.get(i).getSectionOrServiceId());
							model.setProjectSectionOrServiceId(arrayListSectionsActual.get(i).getProjectSectionOrServiceId());
							
							model.setFeatured_image_url(arrayListSectionsActual.get(i).getFeatured_image_url());
							
							this.AddItemToAdapter(model);
						}
					}
					sectionsRecyclerView.setAdapter(mAdapterQuotations);
				}
				catch(JSONException e)
				{
					// A missing array or field stops parsing partway, and the adapter stays
					// detached.
					ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, response, dataObj);
				}
			}
		}
		catch(JSONException e)
		{
			ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
		}
		
		// Runs after every outcome, even after finish(), so the list is shown again; the animated
		// transition is used only on devices that AppConfig rates strong enough.
		if(AppConfig.isDeviceStrongEnough())
			Utils.beginDelayedTransition(wholeLayout);
		sectionsRecyclerView.setVisibility(View.VISIBLE);
	}
	
	private void AddItemToAdapter(DisplayableItem item)
	{
		mAdapterQuotations.addItem(item);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads the project data every time the activity resumes, including right after
		// onCreate.
		handleLoadingServices();
	}
}
