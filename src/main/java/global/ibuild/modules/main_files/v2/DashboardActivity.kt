/*
 * Runs the logged-in user's dashboard as one NavController-hosted screen with a bottom navigation
 * bar, and routes incoming intents to destinations or to other activities. onCreate sets up the
 * toolbar, then initNavigation picks the menu by role and wires three things: the toolbar, item
 * clicks, and a destination listener that checks matching items and toggles the app bar and logo.
 * Each onStart may redirect to account switching, then runs notification handling, the
 * remote-config update check, handleIntent and delayed prompts. handleIntent and handleLink remove
 * the extras they consume, so neither a later onStart nor onNewIntent repeats the navigation.
 */
package global.ibuild.modules.main_files.v2

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import global.ibuild.R
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExternalAction
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ExtrasTag.business_id
import global.ibuild.libraries.enums.ExtrasTag.direction
import global.ibuild.libraries.enums.ExtrasTag.tab
import global.ibuild.modules.fundimjanja.Activities.HardwareActivity
import global.ibuild.modules.fundimjanja.Activities.QuoteActivity
import global.ibuild.modules.fundimjanja.Activities.ReleasePayment
import global.ibuild.modules.fundimjanja.Commoners.RemoteConfigUpdateChecker
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.projects_module.activities.DamageAssessmentActivity
import global.ibuild.modules.shared_files.EventStream
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildOnNavigationItemSelectedListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.Utils.LogI
import global.ibuild.modules.shared_files.Utils.getIntentInt
import global.ibuild.modules.shared_files.Utils.getIntentString
import global.ibuild.modules.shared_files.Utils.showAddFunderLoanNag
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.helpers.AppConfig.architect
import global.ibuild.modules.support_modules.helpers.AppConfig.checkBasicUseDetailsFromServer
import global.ibuild.modules.support_modules.helpers.AppConfig.checkContractorVerificationAndPrompt
import global.ibuild.modules.support_modules.helpers.AppConfig.contractor
import global.ibuild.modules.support_modules.helpers.AppConfig.customer
import global.ibuild.modules.support_modules.helpers.AppConfig.developer
import global.ibuild.modules.support_modules.helpers.AppConfig.developer_administrator
import global.ibuild.modules.support_modules.helpers.AppConfig.developer_staff
import global.ibuild.modules.support_modules.helpers.AppConfig.engineer
import global.ibuild.modules.support_modules.helpers.AppConfig.foreman
import global.ibuild.modules.support_modules.helpers.AppConfig.handleFCMNotifications
import global.ibuild.modules.support_modules.helpers.AppConfig.supervisor
import global.ibuild.modules.support_modules.helpers.AppConfig.supplier
import global.ibuild.modules.support_modules.helpers.AppConfig.worker
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity
import org.json.JSONObject

/**
 * Implements DashListener through forceNavigateTo, and receives RemoteConfigUpdateChecker's update
 * callback through onUpdateNeeded.
 */
class DashboardActivity : IbuildLocatingAppCompatActivity(), DashListener,
    RemoteConfigUpdateChecker.OnUpdateNeededListener {
    /**
     * Runs when the checker started in onStart reports an update, after this activity was
     * registered with onUpdateNeeded(this); updateUrl is ignored and the dialog shows only the
     * fixed title and explanation strings.
     */
    override fun onUpdateNeeded(updateUrl: String) = IbuildAppCompatActivity.displayDialogueToForceUserToUpdateApp(
        getString(R.string.upgrade_ibuild_title), getString(R.string.upgrade_ibuild_explanation), this)
    /**
     * Lazy, so the lookup happens on first use; that use must come after setContentView has put
     * navHostFragment in the view tree, which initNavigation in onCreate satisfies.
     */
    private val navController: NavController by lazy {
        findNavController(R.id.navHostFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, including the lazy navController
        // reached through initNavigation.
        setContentView(R.layout.activity_dashboard)

        setSupportActionBar(findViewById(R.id.toolbar))
        // The title text stays hidden; the destination listener also clears the title on the home
        // destination, where the logo is shown instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        //Set Up List of Bottom items
        initNavigation()

        //Get profile image / logo to display in the header
        if (this.session.isProfessional){
            // isProfessional is written by initNavigation just above from the current role, so
            // this logo choice depends on initNavigation running first.
            findViewById<ImageView>(R.id.toolbar_logo).setImageResource(R.drawable.miyamoto_logo)
        } else {
            findViewById<ImageView>(R.id.toolbar_logo).setImageResource(R.drawable.ic_launcher_large_horizontal_150x50)
        }

    }

    /**
     * Consumes navigation requests carried by the current intent; it runs on every onStart and
     * after onNewIntent, so each request must be removed once handled.
     */
    private fun handleIntent() {
        // Navigate to the destination passed in the intent extras
        if (intent.hasExtra(direction.name)) {
            // A direction of 0 is skipped; any other value is taken as a destination or action id
            // in the nav graph.
            if (getIntentInt(intent, direction) != 0) {
                // The destination receives a copy of every intent extra, the direction key
                // included, as its arguments bundle.
                navController.navigate(
                    getIntentInt(intent, direction)!!,
                    Bundle().apply {
                        intent?.apply {
                            extras?.apply {
                                putAll(this)
                            }
                        }
                    })
                // Removing the key is what stops the next onStart from navigating again.
                intent.removeExtra(direction.name)  // So that it does not repeat every time!
            }
        }

        // The link is kept in the public link field; handleLink removes the link extra when it
        // finishes.
        link = getIntentString(intent, ExtrasTag.link)
        if (link != null) {
            handleLink(link!!)
        }
    }

    /**
     * Navigates without NavOptions, so unlike bottom-bar clicks there is no popUpTo, single-top or
     * animation.
     */
    override fun forceNavigateTo(direction: Int) {
        navController.navigate(direction)
    }

    /**
     * Each time the activity becomes visible, it checks the session, reacts to notifications and
     * updates, then handles pending intent extras and prompts, in that order.
     */
    override fun onStart() {
        super.onStart()
        checkBasicUseDetailsFromServer(session, this, baseContext)
        // A user type of "data", or no logged-in type at all (for example a null
        // userTypeCurrentlyLoggedIn), sends the user to account switching.
        if ("data" == session.userType || session.userTypeCurrentlyLoggedIn == null) {
            Utils.Intent(
                this, SharedMainActivity::class.java
            ).also {
                Utils.putIntentExtra(it, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME) // Go to account switching...
                // NO_HISTORY together with NEW_TASK and CLEAR_TASK starts the switching screen in
                // a fresh task and drops this activity's task, so Back cannot return to the
                // dashboard.
                it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                Utils.startActivity(this, it)
                finish()
            }
        }

        handleFCMNotifications(this)

        // Registers this activity as the listener, so onUpdateNeeded above runs when an update is
        // required.
        RemoteConfigUpdateChecker.with(this)
            .onUpdateNeeded(this)
            .check()
            .updateConfigs()

        //Navigate within app if the intent carries a direction or a link
        handleIntent()

        // Handle Prompts
        initPrompts()
    }

    /**
     * Holds the most recent link read from the intent; it is written only in handleIntent.
     */
    var link:String? = null

    /**
     * Picks the bottom menu for the current role, then binds the toolbar, bottom-bar clicks and
     * destination changes to the same navController.
     */
    private fun initNavigation() {

        //BOTTOM NAVIGATION
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // Clearing the tint list lets menu icons keep their own drawable colours instead of a
        // shared tint.
        navView.itemIconTintList = null

        // CHOOSE MENU BASED ON APP USER TYPE
        val role = session.userTypeCurrentlyLoggedIn
        // Only architects and engineers are flagged professional; onCreate reads this flag right
        // after to choose the logo.
        session.setIsProfessional(role == architect || role == engineer)
        val itemList: Int
        // The first matching branch wins. A worker in Kenya gets the worker menu and a worker
        // elsewhere gets the timesheets menu. A contractor whose country reports isMonopolyFunder
        // gets the funder menu. Any unmatched role, null included, falls back to the customer
        // menu.
        itemList = if (role == customer) {
            R.menu.bottom_nav_menu_customer
        }
        else if (role == worker) {
            if (session.userCountry == ClientCountry.KENYA){
                R.menu.bottom_nav_menu_worker
            } else {
                R.menu.bottom_nav_menu_worker_timesheets
            }
        }
        else if (role == contractor) {
            if (session.userCountry != null && session.userCountry!!.isMonopolyFunder()){
                R.menu.bottom_nav_menu_funder
            } else {
                R.menu.bottom_nav_menu_contractor
            }
        }
        else if (role == foreman || role == supervisor){
            R.menu.bottom_nav_menu_contractor_supervisor
        }
        else if (role == supplier) {
            R.menu.bottom_nav_menu_supplier
        }
        else if (role == architect || role == engineer) {R.menu.bottom_nav_menu_architect}
        else if (role == developer || role == developer_staff || role == developer_administrator) {
            R.menu.bottom_nav_menu_developer
        } else {
            R.menu.bottom_nav_menu_customer
        }
        // inflateMenu adds items to the view's existing menu, so this relies on being called once
        // per activity instance.
        navView.inflateMenu(itemList)

        //INITIALIZE TOOLBAR
        val appBarConfiguration =
                AppBarConfiguration.Builder(navController.graph)
                    .setDrawerLayout(null)
                    .setFallbackOnNavigateUpListener { false }
                    .build()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Lets the toolbar show destination titles and the Up arrow, following the configuration
        // above.
        toolbar.setupWithNavController(navController, appBarConfiguration)

        //HANDLE BOTTOM NAVIGATION CLICKS
        navView.setOnNavigationItemSelectedListener(
            IbuildOnNavigationItemSelectedListener.wrap(
                object : BottomNavigationView.OnNavigationItemSelectedListener {
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {
                        // Every click uses single-top plus the fragment_in/fragment_out
                        // animations; the popUpTo part depends on the item's order.
                        val options = NavOptions.Builder()
                            .setLaunchSingleTop(true)
                            .setEnterAnim(R.anim.fragment_in)
                            .setExitAnim(R.anim.fragment_out)
                            .also {
                                // Items whose order lacks the Menu.CATEGORY_SECONDARY bit pop the
                                // back stack to the graph's start destination, keeping it, so
                                // switching tabs does not pile up entries. Items with that bit
                                // push onto the stack instead.
                                if ((item.order and Menu.CATEGORY_SECONDARY) == 0) {
                                    it.setPopUpTo(
                                        findStartDestination(navController.graph)?.id
                                            ?: throw NullPointerException(),
                                        false
                                    )
                                }
                            }.build()
                        // Returning true lets the bar mark the item selected; an
                        // IllegalArgumentException from navigate, such as an id absent from the
                        // graph, returns false so the selection stays unchanged.
                        return try {
                                if (item.itemId == R.id.navigation_wallet){
                                // When the funder nag applies, the wallet item opens the funder ID
                                // page in SharedMainActivity instead of the wallet destination,
                                // yet the click still returns true.
                                if (showAddFunderLoanNag(session)) {
                                    Utils.Intent(
                                        this@DashboardActivity,
                                        SharedMainActivity::class.java,
                                    ).also {
                                        it.putExtra(
                                            "name",
                                            ActivityName.FUNDER_ID_PAGE
                                        )
                                    }.apply { Utils.startActivity(this@DashboardActivity, this) }
                                } else {
                                    navController.navigate(item.itemId, null, options)
                                }
                            } else if (item.itemId == R.id.navigation_jobs) {
                                // Only the jobs item passes the activity's intent extras to its
                                // destination; every other item navigates with no arguments.
                                navController.navigate(item.itemId, intent.extras, options)
                            }
                            else {
                                navController.navigate(item.itemId, null, options)
                            }
                            true
                        } catch (e: IllegalArgumentException) {
                            false
                        }
                    }
                },
                this,
                null))

        //HIGHLIGHT ICONS AS APPROPRIATE
        navController.addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener {
            // Runs on every destination change: it logs the screen, checks the matching menu
            // items, then resets and adjusts the app bar and logo.
            override fun onDestinationChanged(
                controller: NavController,
                destination: NavDestination,
                arguments: Bundle?
            ) {

                /*
                Log current destination
                 */
                val screenName = ">> Destination changed (DashboardActivity.kt) -> destination.id = " + resources.getResourceEntryName(destination.id)
                LogI("DashbardActivity", screenName)
                EventStream.add(
                    EventStream.EventStreamEntry(
                        EventStream.EventKind.addOnDestinationChangedListener,
                        null,
                        context,
                        screenName
                    )
                )

                findViewById<BottomNavigationView>(R.id.nav_view).apply {
                    val menu = this.menu
                    for (i in 0 until menu.size()) {
                        val item = menu.getItem(i)
                        // Through matchDestination, an item also counts as matching when the
                        // current destination sits inside a nested graph whose id equals the item
                        // id.
                        if (matchDestination(destination, item.itemId)) {
                            item.isChecked = true
                        }
                    }
                }

                //HIDE TOOLBAR LOGO
                findViewById<ImageView>(R.id.toolbar_logo).apply {visibility =  ImageView.GONE}
                findViewById<AppBarLayout>(R.id.appbar).apply {visibility =  AppBarLayout.VISIBLE}
                // Destinations not listed keep the reset state: app bar visible, logo hidden.
                when (destination.id) {
                    R.id.navigation_jobs,
                    R.id.navigation_bids,
                    R.id.navigation_insurance,
                    R.id.navigation_worker_zombie_resolution,
                    R.id.navigation_worker_by_supervisor,
                    R.id.navigation_workers,
                    R.id.navigation_developments,
                    R.id.navigation_projects,
                    R.id.navigation_miyamoto_assessments,
                    R.id.navigation_miyamoto_projects,
                    R.id.navigation_manage_workers,
                    R.id.navigation_worker,
                    R.id.navigation_worker_rate_pay,
                    R.id.navigation_reports,
                    R.id.navigation_contractors,
                    R.id.navigation_supervisors,
                    R.id.navigation_orders,
                    R.id.navigation_wallet,
                    R.id.navigation_tenders,
                    R.id.navigation_hardwares ->
                        Handler().postDelayed({
                            // For the listed destinations the app bar is hidden after a 200 ms
                            // delay, running after the reset above has made it visible.
                            findViewById<AppBarLayout>(R.id.appbar).apply {
                                visibility =  AppBarLayout.GONE
                            }
                    }, 200)
                    R.id.navigation_home ->
                    {
                        // Home is the only destination that shows the logo, and it clears the
                        // toolbar title so the title does not sit next to the logo.
                        findViewById<ImageView>(R.id.toolbar_logo).apply {visibility =  ImageView.VISIBLE}
                        findViewById<Toolbar>(R.id.toolbar).title = null
                    }
                }
            }
        })
    }

    /**
     * Walks up from destination through its parent graphs until an id equals destId or the root is
     * reached. For example, a fragment nested in a graph with id destId returns true. A null
     * destination throws NullPointerException.
     */
    internal fun matchDestination(destination: NavDestination?, destId: Int): Boolean {
        return if (destination != null) {
            var currentDestination = destination
            while (currentDestination!!.id != destId && currentDestination.parent != null) {
                currentDestination = currentDestination.parent
            }
            currentDestination.id == destId
        } else {
            throw NullPointerException()
        }
    }

    /**
     * Descends through nested graphs by following each graph's startDestination until reaching a
     * node that is not a graph; it returns null if findNode finds no such node. The click listener
     * turns that null into a NullPointerException.
     */
    private fun findStartDestination(graph: NavGraph): NavDestination? {
        var startDestination: NavDestination? = graph
        while (startDestination is NavGraph) {
            val parent = startDestination
            startDestination = parent.findNode(parent.startDestination)
        }
        return startDestination
    }

    override fun onSupportNavigateUp(): Boolean {
        // Navigates up with no drawer; at the top level it returns false.
        return NavigationUI.navigateUp(navController, null as DrawerLayout?)
    }

    // PROMPTS
    private fun initPrompts(){
        // Posted 10 ms later, so it runs after the current onStart pass finishes.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (showAddFunderLoanNag(session)){
                    // The funder page is shown at most once, guarded by isFunderPrompted. The
                    // early return means the contractor check is skipped on the run that opens it.
                    if (!session.isFunderPrompted){
                        Utils.Intent(this@DashboardActivity,SharedMainActivity::class.java)
                            .also {
                                it.putExtra("name", ActivityName.FUNDER_ID_PAGE)
                            }.apply { Utils.startActivity(this@DashboardActivity, this) }
                        session.isFunderPrompted = true
                        return
                    }
                }
                // This reads currentUserRole, while menu selection uses userTypeCurrentlyLoggedIn.
                if (session.currentUserRole == contractor) {
                    checkContractorVerificationAndPrompt(this@DashboardActivity)
                }
            }
        }, 10)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, passing null to recordLastLocation.
        recordLastLocation(null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent is needed because handleIntent and the jobs click read
        // intent; without it they would still see the old extras.
        this.setIntent(intent)
        handleIntent()
    }

    //region LINK HANDLING
    private fun handleLink(string: String) {
        Log.e("LINK", string)
        try {
            val parts = string.split("/")
            // Fewer than three segments returns here, before the link extra is removed at the end.
            if (parts.size < 3) return
            // A non-numeric type, and later a non-numeric id in toLong, throw; the empty catch
            // below swallows them, so nothing opens.
            val type = parts[parts.size - 2].toInt()
            val id = parts[parts.size - 1]
            when (type) {
                // Hardware
                1 -> Utils.Intent(
                    this, HardwareActivity::class.java
                ).putExtra("id", ID.Hardware.wrap(id.toLong()))
                    .putExtra("dynamic", true)
                    .putExtra(tab.name, 1)
                    .also { Utils.startActivity(this, it) }
                // Quote
                6 -> goToX(QuoteActivity::class.java, mapOf(ExtrasTag.quoteId to ID.SupplierQuotation.wrap(id.toLong())))
                // Quote invoice payment
                10 -> Utils.Intent(
                    this, ReleasePayment::class.java
                ).putExtra("id", ID.SupplierQuotation.wrap(id.toLong()))
                    .putExtra("dynamic", true)
                    .also { Utils.startActivity(this, it) }
                // External action
                18 -> {
                    // valueOf throws for any name not in ExternalAction, which the catch absorbs;
                    // among known actions, only pg_bison_contractors leads anywhere.
                    val action = ExternalAction.valueOf(id)
                    when (action) {
                        ExternalAction.pg_bison_contractors -> {
                            // Opens contractors with a "filters" argument holding the JSON string
                            // {"pg_bison_only":"true"}.
                            navController.navigate(R.id.navigation_contractors, Bundle().apply {
                                putString(
                                    "filters", JSONObject().apply {
                                        put("pg_bison_only", "true")
                                    }.toString())
                            })
                        }
                        else -> {}
                    }
                }
                // Insurance
                20 -> navController.navigate(R.id.navigation_insurance)
                // Contractor profile
                19 -> Utils.Intent(
                    this, ContractorProfileActivity::class.java
                ).putExtra(business_id.name, id.toLong())
                    .putExtra("dynamic", true)
                    .also { Utils.startActivity(this, it) }
                // Damage assessment
                17 -> Utils.Intent(
                    this, DamageAssessmentActivity::class.java
                ).putExtra("id", ID.DamageAssessment.wrap(id.toLong()))
                    .also { Utils.startActivity(this, it) }
                else -> Utils.toast(this, R.string.action_not_supported)
            }
        }
        catch (e: Exception){}
        // Runs after success or a caught exception, so a malformed link is also consumed and not
        // retried on the next onStart.
        intent.removeExtra(ExtrasTag.link.name) // So that the link is not handled again
    }
    //endregion
}
