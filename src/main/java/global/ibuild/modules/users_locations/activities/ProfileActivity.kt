/*
 * Shows a user's profile screen, working out which user and role to show from intent extras and
 * falling back to the logged-in user. onCreate fixes userID, jobID and userType and wires the
 * action buttons. Each onResume then calls loadUserData, whose listener stores the fetched user
 * and calls initData. initData fills the header views and attaches a worker or business fragment.
 * The favorite and hire buttons only reach workerProfileFragment, so they do nothing until
 * initData has created it for a worker.
 */
package global.ibuild.modules.users_locations.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.main_files.custom_views.alert
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Rating
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.fragments.BusinessesProfileFragment
import global.ibuild.modules.users_locations.fragments.WorkerProfileFragment

import kotlinx.android.synthetic.main.activity_profile.*

import org.json.JSONObject

class ProfileActivity : IbuildAppCompatActivity() {
    private val session: SessionManager = SessionManager.session()
    /**
     * Starts as the logged-in user's role; onCreate replaces it when a roleId extra is present, so
     * the displayed role can differ from the viewer's.
     */
    private var userType: UserRoleModel = session.userTypeCurrentlyLoggedIn
    /**
     * True when the displayed user is the logged-in user; it controls the edit menu and the
     * session-user preload in onResume.
     */
    private var myProfile: Boolean = false
    private var userID: ID.User? = null
    internal var user: UserModel? = null
    internal var jobID: ID.Job? = null
    private var workerProfileFragment: WorkerProfileFragment? = null
    private var businessesFragment: BusinessesProfileFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener { _ -> finish() }
        // The userID extra wins; without it the screen shows the logged-in user's own profile.
        userID = Utils.getIntentId(intent, ExtrasTag.user_id) as ID.User?
        if (userID == null) userID = session.userId
        myProfile = userID == session.user?.getUUID()
        // Hidden first so that it only appears when the check below passes.
        fab_menu.hideMenuButton(false)
        jobID = Utils.getIntentId(intent, ExtrasTag.job_id) as ID.Job?
        (Utils.getIntentId(intent, ExtrasTag.roleId) as? ID.Role)?.also {
            this.userType = UserRoleModel.find(it) as UserRoleModel
        }
        // The floating menu shows only when the profile is a worker and the viewer is a
        // contractor.
        if (userType == AppConfig.worker)
            if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor)
                fab_menu.showMenuButton(true)

        // Hiring needs a job to hire for, so the button is removed when no job_id extra was given.
        if (jobID == null) hire_workers.visibility = View.GONE
        Utils.setOnClickListener(favorite_worker) {
            workerProfileFragment?.favoriteWorker()
        }
        Utils.setOnClickListener(hire_workers) {
            alert(getString(R.string.hire_worker),
                    getString(R.string.hire_worker_prompt, user?.first_name,
                            Utils.getIntentString(intent, ExtrasTag.job)),
                    getString(R.string.confirm), positiveAction = { workerProfileFragment?.hireWorker(jobID?.`val`()) })
        }
        Utils.setOnClickListener(message) {
            goTo(ChatActivity::class.java, mapOf("user_id" to userID.toString(), "username" to user?.first_name))
        }
    }

    /**
     * Requests the user list at "<users url>/<userID>" and expects the record at data[0].data.
     */
    private fun loadUserData() {
        val url = AppConfig.USERS_LISTS() + "/" + userID
        val body = Utils.makeSimpleListQueryBody(session, url)
        showProgress(getString(R.string.loading_data___))
        val listener = Response.Listener<JSONObject> { response ->
            try {
                val data = response.optJSONArray("data")
                if (data != null) {
                    val firstObj = Utils.getJSONObject(data, 0)
                    // Only a first element that passes the check replaces user and rebuilds the
                    // UI; any other response leaves the previous user unchanged.
                    if (AppConfig.isResponseGoodToProceed_Without_Message(firstObj, this@ProfileActivity)) {
                        val userObj = Utils.getJSONObject(firstObj, "data")
                        user = UserModel.fromJson(userObj, true)
                        initData()
                    }
                }
            } catch (e: Exception) {
                // Exceptions that Utils.unattached accepts are ignored; others go to the handler
                // with the request body and response.
                if (!Utils.unattached(e)) ExceptionHandler.handleAndContinue(e, this, this, body, response)
            }
            // Runs after the try/catch, so the progress shown at the start is dismissed whether or
            // not parsing succeeded.
            dismissProgress()
        }
        val jsonRequest = Utils.makeSimpleListQuery(session, this, listener, body)
        // DefaultRetryPolicy takes an initial timeout of 0 ms, the default retry count and the
        // default backoff multiplier.
        jsonRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(jsonRequest)
    }

    /**
     * Runs only from the load listener, right after user is assigned, which is why the non-null
     * assertions below hold.
     */
    private fun initData() {
        supportActionBar?.title = getString(R.string.args_profile, user?.first_name)
        username.text = getString(R.string.full_name_args, user?.first_name, user?.last_name)
        phone_number.text = user?.phone_no
        national_id.text = user?.national_id_no
        email.text = user?.email_address
        dob.text = user?.dob
        val locationStr = getString(R.string.country_county,
                user?.country?.localize(this@ProfileActivity),
                user?.subcounty_name ?: "")
        location.text = locationStr
        val photoUrl = user?.avatar_url
        if (Utils.present(photoUrl)) {
            val picasso = Utils.getPicasso(this@ProfileActivity)
            picasso.load(photoUrl)
                    .placeholder(R.drawable.default_avatar)
                    .into(profile_photo)
        }
        if (userType == AppConfig.worker) {
            showViews(this, rating)
            if (user!!.ratings != null) {
                if (user!!.ratings!!.containsKey("job")) {
                    val rating: Rating? = user!!.ratings!!["job"]
                    val ratingList = listOf(
                            rating?.avg_professionalism, rating?.avg_quality,
                            rating?.avg_speed, rating?.avg_responsiveness,
                            rating?.avg_reliability, rating?.avg_courtesy
                    )
                    // overall score is the mean of the six job rating categories
                    val ratingAve = ratingList.map { Utils.toDouble(it) ?: 0.0 }.sum() / ratingList.size
                    // For example, averages 4, 5, 3, 4, 5 and 3 give 24 / 6 = 4.0. A missing
                    // category counts as 0.0 but still divides by six, so five scores of 5 and one
                    // null give 25 / 6 ≈ 4.17.
                    profileRating.rating = ratingAve.toFloat()
                    val ratingText = AppConfig.format1DP(ratingAve) + " (" + getString(R.string.arg_reviews, rating?.ratingCount?.toInt().toString()) + ")"
                    profileRatingText.text = ratingText
                }
            }
            workerProfileFragment = WorkerProfileFragment.newInstance(user!!)
            addFragment(workerProfileFragment!!)
        } else if (userType == AppConfig.contractor || userType == AppConfig.architect || userType == AppConfig.engineer) {
            businessesFragment = BusinessesProfileFragment.newInstance(user!!)
            addFragment(businessesFragment!!)
        }
    }

    public override fun onResume() {
        super.onResume()
        // For one's own profile, the session copy fills user before the network reply arrives.
        if (myProfile) user = session.user
        // The data is fetched again on every resume, so edits made elsewhere appear when
        // returning.
        loadUserData()
    }

    private fun addFragment(frag: IbuildFragment) {
        // Replace, not add, keeps repeated loads from stacking fragments in R.id.content.
        supportFragmentManager.beginTransaction().replace(R.id.content, frag).commit()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The edit menu is inflated only for one's own profile.
        if (myProfile) menuInflater.inflate(R.menu.menu_profile, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun OptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.edit)
            // Opens the editor with request code 4554; the profile is reloaded on the next
            // onResume.
            goTo(EditProfileActivity::class.java, requestCode = 4554)
        return super.OptionsItemSelected(item)
    }
}
