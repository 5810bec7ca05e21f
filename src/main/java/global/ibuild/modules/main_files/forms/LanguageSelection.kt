/*
 * Activity that lets the signed-in user choose a spoken language from a grid. It preselects the
 * user's current language and saves the choice with a PATCH to the user's record. Only a
 * successful response stores the language in the session and refreshes the locale. It then closes
 * the task's activities and opens the dashboard.
 */
package global.ibuild.modules.main_files.forms

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.SpokenLanguage
import global.ibuild.modules.fundimjanja.Adapters.GridSelectionAdapter
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

class LanguageSelection:IbuildAppCompatActivity() {
    /**
     * The session and user are read when the activity is constructed, before onCreate, so user is
     * a snapshot taken at that point.
     */
    val session = SessionManager.session()
    private var user: UserModel
    private val TAG: String?

    init {
        user = session.getUser()
        TAG = LanguageSelection::class.java.getSimpleName()
    }

    private lateinit var adapter: GridSelectionAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selection)

        // Only languages flagged for the selector appear. Each one keeps its enum as the value, so
        // updateData can recover it.
        val languages = SpokenLanguage.values().filter {
            it.showInLanguageSelector()
        }.map{
            GridSelection(title = it.nameInOwnLanguage(context), value = it, iconRes = it.flag())
        }
        // Preselect the entry matching the user's current language
        val selected = languages.firstOrNull {
            it.value == user.spkenLanguage
        }
        // The callback runs on selection changes and enables update only while something is
        // selected.
        adapter = GridSelectionAdapter(this, languages, true, GridSelectionAdapter.ItemLayout.WideIcon, selected){
            val update = findViewById<TextView>(R.id.update)
            update.isEnabled = adapter.selection.isNotEmpty()
        }

        val recycler = findViewById<IbuildRecyclerView>(R.id.recycler)
        recycler.adapter = adapter
        findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)

        val cancel = findViewById<TextView>(R.id.cancel)
        Utils.setOnClickListener(cancel, View.OnClickListener {
            finish()
        })
        val update = findViewById<TextView>(R.id.update)
        Utils.setOnClickListener(update, View.OnClickListener {
            updateData()
        })
    }

    private fun updateData(){
        // Only the first selected item is used, and an empty selection sends nothing.
        adapter.selection.firstOrNull()?.value?.let {
            if (it is SpokenLanguage){
                // The user's uuid is appended to the users endpoint to address this user's record.
                val url = AppConfig.USERS_LISTS()+"/"+user.uuid

                // The body pairs spoken_language with the language's key from toKey().
                val data = Utils.jo("spoken_language", it.toKey())

                showProgress(getString(R.string.please_wait))

                val stringRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.PATCH, url, data, Response.Listener { response ->
                    dismissProgress()
                    Utils.LogI(TAG, "Response: ", response)
                    try {
                        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                            // The session is updated before updateLocaleIfNeeded receives it, so
                            // the locale step sees the new language.
                            session.setUserLanguage(it)
                            AppConfig.updateLocaleIfNeeded(this, session)

                            Utils.toast(this, R.string.done)

                            // finishAffinity closes this activity and those below it in the task,
                            // so the dashboard starts as a fresh screen.
                            finishAffinity()
                            goTo(DashboardActivity::class.java)

                        } else {
                            Utils.toast(this, Utils.getMessage(response))
                        }

                    } catch (e: Exception) {
                        // Failures while handling the response go to ExceptionHandler together
                        // with the url and response.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response)
                    }

                },
                    Response.ErrorListener {
                        // On a network error only the progress dialog is dismissed; the selection
                        // and screen stay as they were.
                        dismissProgress()
                    }) {
                    override fun getHeaders(): MutableMap<String, String> {

                        // Headers are built from the session each time the request asks for them.
                        return AppConfig.getHeadersForJsonUSER(session, this@LanguageSelection)
                    }

                }
                // Initial timeout of zero milliseconds, with Volley's default retry count and
                // backoff multiplier.
                stringRequest.retryPolicy = DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                AppController.getInstance().addToRequestQueue(stringRequest)
            }
        }
    }
}
