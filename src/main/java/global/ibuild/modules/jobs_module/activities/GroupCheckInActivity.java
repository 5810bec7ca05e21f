/*
 * Loads one job and one skill from the server and shows a group check-in screen for them. onCreate
 * binds the header views, reads both ids from the launching intent and, only when both are
 * present, calls getJobData. That method sends a single batched list query. Its listener parses
 * both models, fills the header in initData and then installs the GroupCheckinFragment. Back
 * presses ask the current fragment through canGoBack first, and the chats menu item opens a chat
 * about the loaded job.
 */
package global.ibuild.modules.jobs_module.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.fragments.GroupCheckinFragment;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.Skills_Model;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.StopTryingException;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity;
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity;
import global.ibuild.modules.support_modules.chats.models.ChatItemType;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCheckInActivity extends IbuildLocatingAppCompatActivity
    implements GroupCheckinFragment.NavigationCallback{

  private TextView skill;
  private TextView date;
  private TextView location;
  private TextView rate;
  private TextView filled;
  private TextView days;
  private ImageView skill_icon;

  private SessionManager session;
  /**
   * Stays null until the batched response has been parsed. OptionsItemSelected checks it so that
   * the chats item does nothing before loading finishes.
   */
  private Jobs_Model job;
  private Skills_Model skillModel;

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    // Called before super.onCreate so the screen enters with the same slide animation used when it
    // launches the chats screen.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_group_check_in );

    Toolbar toolbar = findViewById( R.id.toolbar );
    setSupportActionBar( toolbar );
    ActionBar actionBar = getSupportActionBar();
    if( actionBar != null ) {
      actionBar.setDisplayHomeAsUpEnabled( true );
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false); // hide the default title
    }

    // Get the extras and use them to pick a job
    Intent intent = getIntent();

    // Initialise values
    this.session = SessionManager.session();

    // Views are bound before any request goes out, because initData writes into them when the
    // response arrives.
    initViews();

    // -1L marks a missing extra. If either id is missing, no request is made, initData never runs
    // and no fragment is installed.
    long job_id = Utils.getIntentLong( intent, ExtrasTag.job_id, -1L );
    long skill_id = Utils.getIntentLong( intent, ExtrasTag.skill_id, -1L );

    if( job_id != -1L && skill_id != -1L )
      getJobData( job_id, skill_id );
  }

  @Override
  protected void onResume() {
    super.onResume();
    recordLastLocation( null );
  }

  private void getJobData( Long job_id, Long skill_id ) {

    showProgress( getString( R.string.loading____1 ) );

    final String jobUrl = AppConfig.JOBS() + "/" + job_id;
    final String skillUrl = AppConfig.SKILLS() + "/" + skill_id;

    // Both URLs go into one request body, and the code reads the reply's data array in the same
    // order: index 0 for the job, index 1 for the skill.
    final JSONArray request = Utils.makeSimpleListQueryBody( session, jobUrl, skillUrl );

    Response.Listener<JSONObject> listener = response -> {
      try{
        Utils.LogI( "RESPONSE", response );

        JSONArray data_array = response.optJSONArray( "data" );

        // When the reply has no data array, the progress dialog is dismissed and the activity
        // stays open with nothing filled in.
        if( data_array != null ){
          // The job entry is kept whole so its status can be checked below. The skill entry is
          // unwrapped to its data object at once, with no status check. If fewer than two entries
          // come back, getJSONObject throws and control goes to the exception handler.
          JSONObject job_response = data_array.getJSONObject( 0 );
          JSONObject skill_response = data_array.getJSONObject( 1 ).getJSONObject( "data" );

          if( AppConfig.isResponseGoodToProceed_Without_Message_JSON( job_response, this )) {
            job = Jobs_Model.fromJson( job_response.getJSONObject( "data" ) );
            skillModel = Skills_Model.fromJson( skill_response );
            initData();

          } else {
            Utils.toast( this, getString( R.string.try_again ) );
            finish();
          }
        }

      }catch( Exception e ){
        ExceptionHandler.handleAndContinue( e, AppController.getAppContext(), this, job );
      }
      // Runs after the success path, the rejected path and any caught exception, so the progress
      // dialog is dismissed in every case.
      dismissProgress();
    };

    // A network or server error dismisses the progress dialog, shows a toast and closes the
    // screen, because nothing useful can be shown without the job.
    Response.ErrorListener errorListener = error -> {
      dismissProgress();
      Utils.toast( this, getString( R.string.try_again ) );
      finish();
    };

    IbuildJsonArrayRequest jsonObjectRequest =

        Utils.makeSimpleListQuery( session, this, listener, errorListener, request );

    // Access the Retry Policy for this Request
    jsonObjectRequest.setRetryPolicy( // 0 = disable it!!!
        new DefaultRetryPolicy( 0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue( jsonObjectRequest );
  }

  private void initViews() {
    skill = findViewById( R.id.skill_required );
    date = findViewById( R.id.date );
    location = findViewById( R.id.location );
    rate = findViewById( R.id.rate );
    filled = findViewById( R.id.filled );
    days = findViewById( R.id.days );
    skill_icon = findViewById( R.id.skill_icon );
  }

  private void initData() {

    // Joins the skill and experience names. For example, a Mason job at Expert level reads "Mason
    // - Expert".
    skill.setText( String.format( "%s - %s", job.getSkillName(),
        job.getExperience().getName() ) );

    // The hourly rate is formatted in the signed-in user's currency, not in a currency taken from
    // the job.
    String pay_rate = new
        CurrencyQuantity( job.getPaymentRatePerHour(), session.getCurrentUserCurrency() ).prettyString();
    rate.setText( getString( R.string.pay_per_hour, pay_rate ) );

    days.setText( getString( R.string.days_with_arg, AppConfig.format( "%d",
        job.getNumber_of_days() ) ) );

    location.setText( String.format( "%s - %s, %s", job.getLocationSubCounty(),
        job.getLocationCounty(), job.getLocationCountry() ) );

    // Shows the current time when the data loads, which is the moment of check-in, rather than a
    // date stored on the job.
    date.setText( Utils.prettyPrintDateTime( new Date(), Utils.PrettyDateType.COZY ) );

    // Passes the open positions first and the approved applicant count second into the
    // x_of_x_filled string.
    filled.setText( getString( R.string.x_of_x_filled,
        job.getPositionsOpen(), job.getNumberOfApprovedApplicants() ) );

    String featured_image_link = skillModel.getFeatured_image_link();
    // The icon is loaded only when the skill has an image link. Otherwise the icon from the layout
    // stays. The same drawable is used while loading and on failure.
    if( Utils.present( featured_image_link ))
    Utils.getPicasso( this )
        .load( featured_image_link )
        .placeholder( R.drawable.services_icons_carpentry )
        .error( R.drawable.services_icons_carpentry )
        .into( skill_icon );

    // The detail panel is revealed only once every field has been filled.
    findViewById( R.id.job_detail ).setVisibility( View.VISIBLE );

    // We have received the data we need
    switchTo( GroupCheckinFragment.newInstance( job, featured_image_link ), "check_in", false );
  }

  /**
   * The first fragment is installed without a back-stack entry, so a back press from it leaves the
   * activity. A commit made after the state has been saved, for example when the response arrives
   * late, throws IllegalStateException, which is rethrown as StopTryingException.
   */
  @Override
  public void switchTo( Fragment fragment, String tag, boolean addToBackstack ) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction =
        fragmentManager.beginTransaction();
    fragmentTransaction.replace( R.id.fragment_container, fragment, tag );
    if( addToBackstack )
      fragmentTransaction.addToBackStack( tag );
    try{
      fragmentTransaction.commit();
    }catch( IllegalStateException e ){
      throw new StopTryingException( e );
    }
  }

  /**
   * Assumes that whatever fragment sits in the container is an IbuildFragment. When the container
   * is empty, the back press falls through to normal handling.
   */
  @Override
  public void onBackPressed() {

    // Get the current screen displayed
    IbuildFragment frag =
        (IbuildFragment) getSupportFragmentManager().findFragmentById( R.id.fragment_container );

    // If the fragment does not allow going back, do nothing
    if( frag != null && !frag.canGoBack() )
      return;

    // Otherwise handle the back of this activity
    if( getSupportFragmentManager().getBackStackEntryCount() > 0 )
      getSupportFragmentManager().popBackStack();
    else
      super.onBackPressed();
  }


  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    // Reuses the shared menu, hides the navigation entries and forces the chats item visible. Each
    // hide is skipped when the item is absent.
    getMenuInflater().inflate( R.menu.menu_shared, menu );
    hideMenu( R.id.home, menu );
    hideMenu( R.id.action_home_screen, menu );
    hideMenu( R.id.navigation_item_staffsss, menu );
    hideMenu( R.id.switchaccounts, menu );
    hideMenu( R.id.navigation_item_staffss, menu );
    hideMenu( R.id.navigation_item_staffss, menu );

    MenuItem chat_menu = menu.findItem( R.id.chats );
    if( chat_menu != null ) {
      chat_menu.setVisible( true );
    }
    return true;
  }

  private void hideMenu( int id, Menu menu ) {
    MenuItem itemById = menu.findItem( id );
    if( itemById != null )
      itemById.setVisible( false );
  }

  @Override
  public boolean OptionsItemSelected( MenuItem item ) {

    // The chat description adds the project name only when one exists. For example, title "Roof
    // repair" with project "Block A" gives "Roof repair: Block A".
    if( item.getItemId() == R.id.chats && job != null ) {

      Utils.startActivity( this, Utils.Intent( this, ChatsActivity.class )
          .putExtra( "item_id", job.getId().toString() )
          .putExtra( "item_type", ChatItemType.JOB.toString() )
          .putExtra( "item_desc", job.getTitle() + ( job.getProjectName() != null ?
          ": " + job.getProjectName() : "" ) ) );
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // Always delegates to the superclass, so its handling still runs after a chat has been opened.
    return super.OptionsItemSelected( item );
  }
}
