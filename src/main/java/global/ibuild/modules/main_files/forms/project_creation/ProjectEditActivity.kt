/*
 * Shows a summary of a project stored in the session and lets the user edit one part at a time,
 * then send the changes to the server. Each TextInput row opens ProjectCreationActivity in edit
 * mode on the screen named by the row's tag. The JSON that screen returns is merged into a local
 * copy of the project and into a pending patch body, and the summary is redrawn. Save sends only
 * the collected keys as a PATCH, and a good response finishes the activity with RESULT_OK. If the
 * id from the intent has no project in the session map, the rows stay empty.
 */
package global.ibuild.modules.main_files.forms.project_creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class ProjectEditActivity : IbuildAppCompatActivity() {
    var projectId: ID.Project? = null
        private set
    private var projectToEdit: Projects_Model? = null
    private val session = SessionManager.session()
    private val REQUEST_CODE = 101
    /**
     * Holds only the keys returned by edit screens, so a save with no edits sends an empty object.
     */
    private var editJsonData = JSONObject()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_edit)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { finish() }
        projectId = Utils.getIntentId(intent, ExtrasTag.projectId)
        projectToEdit = session.projectMapGet(projectId)

        val fields = findViewById<LinearLayout>(R.id.fields)
        // Only direct children of the fields layout that are TextInput get a click handler; any
        // other child view is skipped.
        for (layout in (0 until fields.childCount).map { findViewById<LinearLayout>(R.id.fields).getChildAt(it) }
            .filterIsInstance<TextInput>()) {
            // each field's tag names the creation screen that edits it
            val screen = ProjectEditScreen.valueOf(layout.tag.toString())
            Utils.setOnClickListener(layout, View.OnClickListener {
                // The request code lets onActivityResult tell this screen's result apart from
                // others.
                goTo(ProjectCreationActivity::class.java, mapOf(
                    ExtrasTag.editMode.name to true,
                    ExtrasTag.projectId.name to projectId,
                    ExtrasTag.editScreen.name to screen,
                ), requestCode = REQUEST_CODE)
            })
        }
        Utils.setOnClickListener(findViewById<iBUILDTextView>(R.id.save), View.OnClickListener {
            postData()
        })

        initData()
    }

    private fun initData() {
        findViewById<TextInput>(R.id.project_name).text = projectToEdit?.projectName
        findViewById<TextInput>(R.id.description).text = projectToEdit?.projectDescription
        findViewById<TextInput>(R.id.contract_type).text = projectToEdit?.projectContractType?.localize(this)
        // Formats the dates as "start to end" in compact form; a missing date passes null into the
        // string.
        findViewById<TextInput>(R.id.dates).text = getString(R.string._to_args,
            projectToEdit?.projectPStartDate?.pretty(Utils.PrettyDateType.COMPACT),
            projectToEdit?.projectPEndDate?.pretty(Utils.PrettyDateType.COMPACT)
        )
        // If the budget is null, the row keeps whatever text it already had.
        projectToEdit?.projectBudget?.let { budget ->
            Utils.getCurrencyQuantity(budget, session.currentUserCurrency).let {
                findViewById<TextInput>(R.id.budget).text = it.prettyString()
            }
        }
        findViewById<TextInput>(R.id.location).text = projectToEdit?.projectLocation
        findViewById<TextInput>(R.id.size).text = getString(R.string.args_bedrooms_baths_size,
            projectToEdit?.bedrooms,
            projectToEdit?.bathrooms,
            projectToEdit?.area?.prettyString(this, session.user)
        )
        // The counts are the lengths of the arrays in the model's JSON; if an array is missing,
        // null is passed to the format.
        findViewById<TextInput>(R.id.sections).text = getString(R.string.args_items,
            Utils.getJSONArray(projectToEdit?.toJSON(), "sections")?.length()?.toString())
        findViewById<TextInput>(R.id.services).text = getString(R.string.args_items,
            Utils.getJSONArray(projectToEdit?.toJSON(), "services")?.length()?.toString())

        // Repair projects hide the sections row and new projects hide the services row; other
        // types show both.
        when (projectToEdit?.projectType) {
            ProjectType.REPAIR -> findViewById<TextInput>(R.id.sections).visibility = View.GONE
            ProjectType.NEW -> findViewById<TextInput>(R.id.services).visibility = View.GONE
            else -> {}
        }
    }

    private fun postData() {
        //network call
        showProgress(getString(R.string.editing_project___))
        val request = object : IbuildJsonObjectRequest(Request.Method.PATCH, AppConfig.PROJECTS_URL() + "/update/${projectId}",
            editJsonData,
            Response.Listener<JSONObject> { response ->
                dismissProgress()
                Utils.LogI("PROJECT EDIT", "Response: ", response)
                // RESULT_OK is set only on a response judged good, so the caller can refresh only
                // after a real update.
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                else
                    Utils.toast(this, R.string.failed_try_again)
            },
            Response.ErrorListener { error ->
                dismissProgress()
                VolleyLog.d("INTRO", "Error: " + error.message)
                Utils.toast(baseContext, AppConfig.getVolleyErrorMessageToDisplay(error))
            }) {
        override fun getHeaders(): Map<String, String> = AppConfig.getHeadersForJsonUSER(session, this@ProjectEditActivity)
        }
        // Allows one retry, and the multiplier of 1 keeps the timeout from growing between
        // attempts.
        request.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))

        AppController.getInstance().addToRequestQueue((request), "re_login_social")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            if (Activity.RESULT_OK == resultCode) {
                val string = Utils.getIntentString(data, ExtrasTag.data)
                try {
                    // A returned string that is not valid JSON throws here, before anything is
                    // merged.
                    val element = JSONObject(string)

                    val projectObject = projectToEdit?.toJSON()
                    // With no loaded project, nothing is merged, the patch body stays as it was,
                    // and fromJson gets null.
                    if (projectObject != null) {
                        element.keys().run {
                            forEach { key ->
                                projectObject.put(key, element[key])
                                // A later edit of the same key overwrites the earlier one. For
                                // example, editing the budget twice leaves only the second value
                                // in the patch.
                                editJsonData.put(key, element[key])
                            }
                        }
                    }

                    // Rebuilding the model from the merged JSON lets initData show the edited
                    // values before they are saved.
                    projectToEdit = Projects_Model.fromJson(projectObject, session)

                    initData()

                } catch (e: Exception) {
                    Utils.ignoreException(e, string, data)
                }
            }
        }
    }

}
