/*
 * Lets the user sketch a floor plan on a canvas, uploads it and hands the server's floor plan
 * record back to the screen that opened it. The floor number and IDs come from the launching
 * intent. Tapping next copies the canvas bitmap into the K cache under the floor ID, and postPlan
 * reads it back from there as the multipart file. On an accepted reply the bitmap is cached again
 * under the plan ID from the reply, and the reply JSON is returned with RESULT_OK.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.divyanshu.draw.widget.DrawView

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.projects_module.models.FloorPlan
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

class DrawPlanActivity : BaseActivity() {
    /**
     * The next button stays disabled while the progress bar shows, so a second tap cannot start
     * another upload until hideProgress runs.
     */
    override fun showProgress() {
        findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.btn_next).isEnabled = false
    }

    override fun hideProgress() {
        findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
        findViewById<TextView>(R.id.btn_next).isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draw_plan)

        // If the caller sent no "floor" extra, the prompt shows floor 1.
        findViewById<TextView>(R.id.pagePrompt).text = getString(
            R.string.please_sketch_floor_args,
            intent.getIntExtra("floor", 1).toString()
        )

        // The safe casts leave these IDs null when an extra is missing or has another type.
        buildingID = intent.getSerializableExtra("building_id") as? ID.Building
        floorID = intent.getSerializableExtra("floor_id") as? ID.FloorPlan

        Utils.setOnClickListener(findViewById<ImageButton>(R.id.clear)) {
            findViewById<DrawView>(R.id.draw_view).clearCanvas()
        }


        Utils.setOnClickListener(findViewById<ImageButton>(R.id.redo)) {
            findViewById<DrawView>(R.id.draw_view).redo()
        }

        Utils.setOnClickListener(findViewById<ImageButton>(R.id.undo)) {
            findViewById<DrawView>(R.id.draw_view).undo()
        }

        Utils.setOnClickListener(findViewById<TextView>(R.id.btn_next)) {
            bitmap = findViewById<DrawView>(R.id.draw_view).bitmap
            // The bitmap must be cached before postPlan runs, because postPlan loads the upload
            // file from the cache under this same floorID key.
            K.cache(
                bitmap,
                floorID.toString())
            postPlan()
        }
    }

    private var bitmap: Bitmap? = null
    private var floorID: ID.FloorPlan? = null
    private var buildingID: ID.Building? = null

    private fun postPlan() {
        val file = K.getCachedImageFile(floorID.toString())
        val url = AppConfig.MIYAMOTO() + "/atc-20/assessmentfiles"

        val position = session.userLastKnownLocation

        // A location without lat or lng sends "0.0" for it, and the floor ID goes out as both
        // floor_plan_id and target_primary_key.
        ApiUtils.Builder(this)
            .url(url)
            .showProgress { showProgress() }
            .hideProgress { hideProgress() }
            .multipart(
                pairs = arrayOf(
                    "annotations" to "",
                    "lat" to (position.opt("lat")?.toString() ?: "0.0"),
                    "lng" to (position.opt("lng")?.toString() ?: "0.0"),
                    "target_type" to "floor_plan",
                    "floor_plan_id" to floorID.toString(),
                    "target_primary_key" to floorID.toString(),
                    ))
            .file(file)
            .build { response, jsonObject ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)){
                    val intent = Intent()
                    // The result is accepted only if the canvas has at least one path and the
                    // reply parsed to JSON. Otherwise the reply's message is shown and the button
                    // is re-enabled, which keeps the user on this screen.
                    if (!findViewById<DrawView>(R.id.draw_view).mPaths.isEmpty() && jsonObject != null) {
                        val plan: FloorPlan = FloorPlan.fromJson(jsonObject)
                        // Caching under the server-assigned plan ID lets DrawingForm load the
                        // sketch with the ID it reads from the returned JSON.
                        K.cache(
                            bitmap,
                            plan.id.toString()
                        )
                        intent.putExtra("floorplan", jsonObject.toString())
                        setResult(RESULT_OK, intent)
                        finish()
                        overridePendingTransition(0,android.R.anim.fade_out)
                    } else {
                        val message = Utils.getMessage(response)
                        toast(message)
                        hideProgress()
                    }

                }else{
                    Utils.toast(this, Utils.getMessage(response))
                    hideProgress()
                }
            }
    }

    /**
     * Going back finishes without setting a result, so the caller receives RESULT_CANCELED and
     * keeps its current state.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(0,android.R.anim.fade_out)
    }
}
