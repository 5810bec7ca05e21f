/*
 * Shows a tabbed pager for browsing workers: applicants, favorite workers and previous hires.
 * onCreate first reads whether the screen was opened to hire for a job, then requests the user's
 * favorite workers. The pager adapter is built only once that response is processed, so the
 * favorites list can be passed into the worker fragments. Page changes, search text, clearing the
 * search and the radius dialog all reach the current page's fragment: page 0 is an applications
 * list, and later pages are worker lists that also get the radius as a query suffix. Worker
 * fragments report results back through onSuccess, which shows an overlay.
 */
package global.ibuild.modules.jobs_module.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ExtrasTag.FROM
import global.ibuild.libraries.enums.ExtrasTag.direction
import global.ibuild.libraries.enums.FavoriteUserReason
import global.ibuild.libraries.enums.JobApplicationStatus
import global.ibuild.libraries.enums.JobStatus
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.jobs_module.fragments.ApplicationsListingFragment
import global.ibuild.modules.jobs_module.fragments.ListWorkersFragment
import global.ibuild.modules.main_files.forms.insurance.GroupInsurancePurchaseActivity
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildOnPageChangeListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.models.FavoriteUserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlinx.android.synthetic.main.activity_list_workers.*
import kotlinx.android.synthetic.main.activity_list_workers.view.*
import kotlinx.android.synthetic.main.dialog_radius.view.*

import org.json.JSONArray
import org.json.JSONObject

class WorkersActivity : IbuildLocatingAppCompatActivity(), ListWorkersFragment.SuccessListener {

    /**
     * Stays null until processFavoriteData builds it after the favorites request returns.
     */
    internal var pagerAdapter: PagerAdapter? = null
    /**
     * Holds "hire" when the FROM extra equals "hire", otherwise "normal". It is passed to both
     * worker fragments and decides whether the pager opens on the favorites tab.
     */
    private var sendingIntent: String? = null

    /**
     * Filled from extras only in hire mode; otherwise both stay 0.
     */
    private var jobId: Long? = 0
    private var jobPositionsOpen: Int? = 0
    /**
     * Held in meters; 5000.0 is the 5 km default. The radius dialog shows kilometers and converts
     * both ways.
     */
    var radius = 5000.0
    /**
     * Filled from the favorites response, and this same list instance is handed to both worker
     * fragments.
     */
    var favorite_user_list = ArrayList<FavoriteUserModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_workers)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.title = getString(R.string.browse_workers)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing FROM extra, or any value other than "hire", falls back to "normal" mode.
        if (intent.hasExtra(ExtrasTag.FROM.name)) {
            if (Utils.getIntentString(intent, ExtrasTag.FROM)!!.contentEquals("hire")){
                sendingIntent = Utils.getIntentString(intent, ExtrasTag.FROM)
                jobId = Utils.getIntentLong(intent, ExtrasTag.job_id)
                jobPositionsOpen = Utils.getIntentInt(intent, ExtrasTag.job_positionsOpen)
            }else{
                sendingIntent = "normal"
            }
        }else{
            sendingIntent = "normal"
        }

        // The pager is not built here but in processFavoriteData, after this request has answered.
        loadfavorites()




        viewpager.addOnPageChangeListener(object: IbuildOnPageChangeListener(this) {
            override fun PageSelected(position: Int) {
                // Reloads the newly shown page with no query. For a worker page the suffix reads,
                // for example, "&search_radius=5000.0".
                if (position > 0) (pagerAdapter?.get(position) as ListWorkersFragment).search(null, "&search_radius=${radius}")
                else (pagerAdapter?.get(position) as ApplicationsListingFragment).search(null)
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })


        search.setSearchPrompt(R.string.search_workers)
        search.setOnQuery {
            val position = viewpager.currentItem

            // Uses the same split as the page listener, but with as?, so a missing or mismatched
            // fragment skips the search instead of throwing.
            if (position > 0) {
                (pagerAdapter?.get(position) as? ListWorkersFragment)?.search(it, "&search_radius=${radius}")

            }else{
                (pagerAdapter?.get(position) as? ApplicationsListingFragment)?.search(it)
            }

        }

        // Clearing the search reloads the current page unfiltered, and only once the adapter
        // returns a fragment for that position.
        search.setOnEmpty {
            val position = viewpager.currentItem


            if (pagerAdapter?.get(position) != null) {
                if (position > 0) (pagerAdapter?.get(position) as ListWorkersFragment).search(null, "&search_radius=${radius}")
                else (pagerAdapter?.get(position) as ApplicationsListingFragment).search(null)
            }


        }


        search.findViewById<ImageButton>(R.id.filter).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View) {
                showFilters()
            }
        })

        provideInsurance.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View) {
                Utils.startActivity(this@WorkersActivity, Utils.Intent(this@WorkersActivity, GroupInsurancePurchaseActivity::class.java))
            }
        })

        successLayout.goHome.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View) {

              // Opens the dashboard on the active jobs view and closes this screen.
              Utils.startActivity(this@WorkersActivity, Intent(applicationContext, DashboardActivity::class.java).putExtra(direction.name, R.id.viewJobsMain).putExtra(FROM.name,"show_active"))
                finish()

            }
        })

        // This default handler only hides the overlay; onSuccess may replace it.
        successLayout.successButton.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View){

                successLayout.visibility = View.GONE

            }
        })




    }
    /**
     * Called by the worker fragments with a message. When the message equals the worker-limit
     * string, the overlay switches to a not-hired state: goHome is hidden and the main button goes
     * to active jobs. Nothing here restores those views or the listener, so the change lasts for
     * later calls on this screen.
     */
    override fun onSuccess(name: String){
        successLayout.visibility = View.VISIBLE

        if (name == getString(R.string.worker_limit_reached)){
            successLayout.goHome.visibility = View.GONE
            successLayout.successButton.text = getString(R.string.go_to_active_jobs)
            successLayout.success_message.text = getString(R.string.worker_not_hired)
            successLayout.successPrompt.visibility = View.INVISIBLE
            successLayout.successButton.setOnClickListener(object : IbuildClickListener(this) {
                override fun Click(v: View) {

                    Utils.startActivity(this@WorkersActivity, Intent(applicationContext, DashboardActivity::class.java).putExtra(direction.name, R.id.viewJobsMain).putExtra(FROM.name,"show_active"))
                    finish()

                }
            })
        }


        // Set in both cases, so the fragment's message is always shown as the description.
        successLayout.success_message_desc.text = name

    }


    private fun showFilters() {
        val modifyView = layoutInflater.inflate(R.layout.dialog_radius, null, false)
        modifyView.croller.setOnProgressChangedListener { progress -> modifyView.croller.setLabel("$progress km") }
        // Integer conversion truncates, e.g. 5500.0 m gives 5 km on the dial.
        modifyView.croller.progress = (radius / 1000).toInt()
        val modify = AlertDialog.Builder(this).setView(modifyView).setTitle("Change search radius")
                .setNegativeButton("CANCEL", null).setPositiveButton("APPLY") { dialog, which ->
                    Handler().postDelayed({
                        // Read after a one-second delay. Progress 12 becomes 12000.0 m, then the
                        // current page searches again. The applications page ignores the radius.
                        radius = (modifyView.croller.progress * 1000).toDouble()
                        val position = viewpager.currentItem
                        if (position > 0) (pagerAdapter?.get(position) as? ListWorkersFragment)?.search(null, "&search_radius=${radius}")
                        else (pagerAdapter?.get(position) as? ApplicationsListingFragment)?.search(null)
                    }, 1000)
                }.create()
        // Any exception from show is passed to Utils.ignoreException along with the dialog and its
        // view.
        try {
            modify.show()
        } catch (e: Exception) {
            Utils.ignoreException(e, modify, modifyView)
        }

    }


    // region > Web calls

    private fun loadfavorites() {

        val endpoint = AppConfig.GET_FAVOURITE__URL()
        // GET request whose error listener does nothing, so the pager is built only when a
        // response arrives.
        val request = object : IbuildJsonObjectRequest(Request.Method.GET, endpoint, true, "", true, 1,
                Response.Listener { response ->
                    try {processFavoriteData(response)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, endpoint, response)
                    }
                }, Response.ErrorListener {
        }) {
            override fun getHeaders(): Map<String, String> {
                // Headers come from the logged-in session.
                return AppConfig.getHeadersForJsonUSER(session, this@WorkersActivity)
            }
        }
        // Adding request to request queue
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        // Sent with a zero timeout and one retry.
        AppController.getInstance().addToRequestQueue(request)


    }

    private fun processFavoriteData(response: JSONObject) {
        // If this check fails, the method returns without building the pager.
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
            val data = response.get("data")

            var workers_favorites: JSONArray? = null
            // When data is not an object, no array is read, and the pager is still built with an
            // empty favorites list.
            if (data is JSONObject) {

                workers_favorites = data.optJSONArray(FavoriteUserReason.WORKER.toKey())

            }
            if (workers_favorites != null) {
                val favorite_users = ArrayList<JSONObject>()
                for (i in 0 until workers_favorites.length()) {
                    favorite_users.add(workers_favorites.getJSONObject(i))
                }
                // Each entry becomes a FavoriteUserModel and is appended. Since onCreate is the
                // only caller of loadfavorites, the list is filled once.
                val favorite_items = favorite_users.map { FavoriteUserModel.fromJsonl(it) }
                favorite_user_list.addAll(favorite_items)
            }




            pagerAdapter = PagerAdapter(supportFragmentManager, this)


            // for contractors

            val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn

            // Only contractors and foremen get tabs; for any other user type the adapter stays
            // empty.
            if (userTypeCurrentlyLoggedIn == AppConfig.contractor || userTypeCurrentlyLoggedIn == AppConfig.foreman) {

                pagerAdapter!!.addFrag(ApplicationsListingFragment.newInstance(ApplicationsListingFragment.LoadType.ByBusiness, JobApplicationStatus.APPLIED, JobStatus.open), getString(R.string.applicants))
                // The activity is passed as the success listener, which links hires to onSuccess.
                pagerAdapter!!.addFrag(ListWorkersFragment.newInstance(ListWorkersFragment.LoadType.Favorites,sendingIntent.toString(), jobId , jobPositionsOpen , this, favorite_user_list), getString(R.string.favorites))
                pagerAdapter!!.addFrag(ListWorkersFragment.newInstance(ListWorkersFragment.LoadType.Local,sendingIntent.toString(), jobId, jobPositionsOpen , this, favorite_user_list), getString(R.string.previous_hires))

            }


            viewpager.adapter = pagerAdapter
            tabLayout.setupWithViewPager(viewpager)

            // In hire mode the pager jumps to index 1, the favorites tab, which exists only for
            // contractors and foremen.
            if (sendingIntent!!.contentEquals("hire")){
                viewpager.setCurrentItem(1, true)
            }

        }
    }

    // endregion

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed()
        return true
    }
}
