/*
 * Lets the user place copies of one stabilization repair on a floor plan and uploads their
 * positions. onCreate reads the repair, an optional floor plan and a building id from the intent.
 * It then wires taps on the plan view to two lists: duplicates holds the copies still to upload,
 * and removed holds copies taken off by undo so that redo can restore them. The next button posts
 * only the x and y of each duplicate together with the original repair's id. A successful reply is
 * handed back to the caller as the activity result.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.main_files.custom_views.FloorPlanView
import global.ibuild.modules.projects_module.models.FloorPlan
import global.ibuild.modules.projects_module.models.StabilizationRepair
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import kotlinx.android.synthetic.main.activity_duplicate_repair.*

import org.json.JSONArray
import org.json.JSONObject

class DuplicateRepairActivity : BaseActivity() {


    private lateinit var repair: StabilizationRepair
    private var buildingID: ID.Building? = null
    /**
     * Copies placed on the plan and not yet undone, in placement order; its last element is what
     * undo takes off.
     */
    val duplicates = mutableListOf<StabilizationRepair>()
    /**
     * Copies taken off by undo, newest last; redo restores from the end, so undoing B then A
     * leaves this as [B, A] and redo brings back A first.
     */
    private val removed = mutableListOf<StabilizationRepair>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_duplicate_repair)

        buildingID = intent.getSerializableExtra("building_id") as? ID.Building
        // The repair extra is required: a missing string fails the !! and a malformed one makes
        // the JSONObject constructor throw, both inside onCreate.
        repair = StabilizationRepair.fromJson(JSONObject(intent.getStringExtra("stab_repair")!!))
        val plan = intent.getStringExtra("floorPlan")?.let { FloorPlan.fromJson(JSONObject(it)) }
        val key = plan?.id?.toString()
        val planImage = K.get(key)

        // When K.get returns a value for the plan id it is shown at once; the plan's own link and
        // id are set again later inside post.
        if (planImage != null) floorPlan.setFloorPlan(planImage)

        // Queued with post so it runs on the UI thread after onCreate returns; the original
        // repair's marker is drawn here even when there is no plan.
        floorPlan.post {
            if (plan != null) floorPlan.setFloorPlan(plan.image?.link ?: "", plan.id)
            floorPlan.setRepairPoint(repair)
        }

        floorPlan.setClickListener(object : FloorPlanView.ClickListener {
            override fun onClick(x: Float, y: Float, stab: StabilizationRepair?) {
                // A tap on empty space (no marker hit) adds a copy at that point, while a tap on
                // an existing marker asks to remove it.
                if (stab == null) {
                    // The copy's id is cleared and its coordinates are set to the tap; the upload
                    // later sends only these coordinates.
                    val r = repair.copy(System.currentTimeMillis())
                    r.id = null
                    r.drawing_x_coordinate = x
                    r.drawing_y_coordinate = y
                    duplicates.add(r)
                    findViewById<FloorPlanView>(R.id.floorPlan).setRepairPoint(r)
                } else {
                    // Confirming removes the marker from the view and the copy from the duplicates,
                    // so it is not uploaded. The removed list (for redo) is left unchanged.
                    BottomAlert.newInstance(getString(R.string.remove_repair), null, getString(R.string.confirm),
                        {
                            duplicates.remove(stab)
                            findViewById<FloorPlanView>(R.id.floorPlan).removeRepairPoint(stab)
                        }
                    ).show(supportFragmentManager, "remove")
                }
            }
        })

        // Redo does nothing when removed is empty; new taps do not clear removed, so a point
        // undone earlier can still be restored after newer ones.
        Utils.setOnClickListener(redo) {
            if (removed.isNotEmpty()) {
                val redo = removed.removeAt(removed.lastIndex)
                duplicates.add(redo)
                floorPlan.setRepairPoint(redo)
            }
        }

        Utils.setOnClickListener(undo) {
            if (duplicates.isNotEmpty()) {
                val undo = duplicates.removeAt(duplicates.lastIndex)
                removed.add(undo)
                floorPlan.removeRepairPoint(undo)
            }
        }

        Utils.setOnClickListener(btn_next) {
            uploadDuplicates()
        }
    }

    /**
     * Posts {stabilization_repair_id, duplicates: [{x, y}, ...]} to the duplicate path under
     * AppConfig.MIYAMOTO(). With no duplicates the array is sent empty, and if the repair has no
     * id, org.json's put with a null value leaves that key out.
     */
    private fun uploadDuplicates() {
        val suffix = "/demolition-assessment/stabilization-repairs/duplicate"
        val url = AppConfig.MIYAMOTO() + suffix

        val dupes = JSONArray()
        duplicates.forEach {
            dupes.put(Utils.jo("x", it.drawing_x_coordinate, "y", it.drawing_y_coordinate))
        }

        val params = JSONObject()
        params.put("stabilization_repair_id", repair.id?.toString())
        params.put("duplicates", dupes)

        ApiUtils.Builder(this)
            .post(params)
            .url(url)
            .showProgress { showProgress() }
            .hideProgress { hideProgress() }
            .build { res, body ->
                val stabRepairs = Utils.getJSONArray(body, "stabilization_repairs")
                // Only a reply carrying a stabilization_repairs array ends the screen; otherwise
                // the activity stays open with its lists unchanged.
                if (stabRepairs != null) {
                    val data = Intent()
                    data.putExtra("stabilization_repairs", stabRepairs.toString())
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }

            }
    }

    /**
     * Disables the next button while the request runs so uploadDuplicates is not started twice;
     * hideProgress turns it back on.
     */
    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
        btn_next.isEnabled = false
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
        btn_next.isEnabled = true
    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED, so placed duplicates are
     * discarded.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(0, android.R.anim.fade_out)
    }
}
