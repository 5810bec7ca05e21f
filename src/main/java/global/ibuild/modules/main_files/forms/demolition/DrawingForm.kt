/*
 * Holds one form step that shows a floor sketch and opens DrawPlanActivity to draw and upload it.
 * The floor number, building ID and floor ID come in through the fragment arguments and are passed
 * on as intent extras. When the activity returns RESULT_OK, the floor plan JSON is parsed. The
 * bitmap is then read from the K cache by plan ID and shown, and a repair points step for the same
 * floor and plan is queued. The step counts as complete only once that bitmap is loaded.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.FloorPlan
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import org.json.JSONObject

class DrawingForm : FormFragment() {
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_drawing_form,container,false)
    }

    /**
     * This request code tags the DrawPlanActivity launch so onActivityResult accepts only that
     * result.
     */
    private val REQUEST_CODE = 908
    private var floor : Int? = null
    private var buildingID : ID.Building? = null

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // When the arguments lack "floor", getInt returns 0. Only a missing argument bundle leaves
        // floor null.
        floor = arguments?.getInt("floor")
        buildingID = arguments?.getSerializable("building_id") as? ID.Building
        floorID = arguments?.getSerializable("floor_id") as? ID.FloorPlan

        requireView().findViewById<TextView>(R.id.pagePrompt).text =
            getString(R.string.please_sketch_floor_args, floor.toString())

        Utils.setOnClickListener(requireView().findViewById<ImageView>(R.id.draw_view),
            object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Utils.Intent(myActivity(), DrawPlanActivity::class.java)
                    intent.putExtra("floor",floor)
                    intent.putExtra("building_id",buildingID)
                    intent.putExtra("floor_id",floorID)
                    Utils.startActivityForResult(this@DrawingForm,intent,REQUEST_CODE)
                    myActivity()?.overridePendingTransition(R.anim.fade_in,R.anim.fade_out)
                }
            }
        )
    }

    /**
     * This is true only after a sketch has come back from DrawPlanActivity and been loaded from
     * the cache.
     */
    override fun isGoodToGo(): Boolean {
        return bitmap != null
    }

    private var bitmap: Bitmap? = null
    private var floorID: ID.FloorPlan? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or unrelated result leaves the prompt, the bitmap and the queued steps
        // unchanged.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            requireView().findViewById<TextView>(R.id.prompt).visibility = View.GONE
            if (data != null) {
                val plan: FloorPlan = FloorPlan.fromJson(
                    JSONObject(
                        data.getStringExtra("floorplan")!!))

                // DrawPlanActivity cached the bitmap under this plan ID before it returned. That
                // is why looking it up by the same key finds the sketch.
                bitmap = K.get(plan.id.toString())
                requireView().findViewById<ImageView>(R.id.draw_view).setImageBitmap(bitmap)
                // Queue the repair points step for this floor
                formListener?.addFormNext( "repairs_$floor",
                    RepairPointsForm.newInstance(floor!!, buildingID!!,plan))
                // Next is enabled only after the repair step for this floor has been added.
                formListener?.enableNext()
            }
        }
    }

    companion object{
        /**
         * floorId may be null. Floor and building must be given, because onActivityResult needs
         * both to build the repair points step.
         */
        fun newInstance(floor : Int, building : ID.Building, floorId : ID.FloorPlan?) : DrawingForm{
            val args = Bundle()
            args.putInt("floor",floor)
            args.putSerializable("building_id",building)
            args.putSerializable("floor_id",floorId)
            val fragment = DrawingForm()
            fragment.arguments = args
            return fragment
        }
    }
}
