/*
 * Lets the user mark stabilization repairs on a floor plan image for one floor of a building. A
 * tap on an empty spot opens a sheet of repair types read from the session, then starts a repair
 * form activity that carries the tap position. A tap on an existing point offers duplicate, remove
 * or edit. Results come back through onActivityResult and are drawn onto the FloorPlanView. mX and
 * mY keep the last tap, so each result is placed at the tap that started it.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.Commoners.forEach
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.FloorPlanView
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.forms.MultiBottomSpinner
import global.ibuild.modules.main_files.forms.SheetSelectionAdapter
import global.ibuild.modules.projects_module.models.FloorPlan
import global.ibuild.modules.projects_module.models.StabilizationRepair
import global.ibuild.modules.projects_module.models.StabilizationRepairType
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

class RepairPointsForm: FormFragment(), FloorPlanView.ClickListener {
    companion object {
        /**
         * Floor and building ID go into the arguments bundle, but the floor plan is set straight
         * on the field, so only the arguments survive recreation.
         */
        fun newInstance(floor: Int, id: ID.Building, floorPlan: FloorPlan? = null): RepairPointsForm {
            val bundle = Bundle()
            bundle.putInt("floor", floor)
            bundle.putSerializable("building_id", id as Serializable)

            return RepairPointsForm().also { it.floorPlanModel = floorPlan; it.arguments = bundle }
        }
    }
    /**
     * The two request codes tell onActivityResult which started activity a result belongs to.
     */
    private val REPAIR_REQUEST_CODE = 843
    private val DUPLICATE_REQUEST_CODE = 463

    /**
     * The last tap position is written on every onClick and read both when the repair form starts
     * and when its result is placed.
     */
    private var mY: Float = 0f
    private var mX: Float = 0f
    private var floorPlanModel: FloorPlan? = null
    private var session = SessionManager.session()
    /**
     * Filled by initRepairTypes; each entry's value is a type id and its raw holds that type's
     * JSON.
     */
    private val stabilizationTypes = ArrayList<GridSelection>()

    private var floor: Int? = null
    private var buildingID: ID.Building? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) has lost the floor plan newInstance
        // set. It is removed, and DemolitionCreateActivity, which builds its pages again, adds a new one.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_repair_points_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // getInt gives 0 when the key is absent, so floor is null only when there are no
        // arguments.
        floor = arguments?.getInt("floor")
        buildingID = arguments?.getSerializable("building_id") as? ID.Building
        requireView().findViewById<TextView>(R.id.pagePrompt).text = getString(R.string.identify_repairs_on_floor_args_layout, "$floor")

        // A plan already held under this plan's id is shown at once, and the image link is then
        // not loaded again below.
        val saved = K.get(floorPlanModel?.id?.toString())
        if (saved != null)
            requireView().findViewById<FloorPlanView>(R.id.floorPlan).setFloorPlan(saved)
        requireView().findViewById<FloorPlanView>(R.id.floorPlan).setClickListener(this)

        initRepairTypes()

        floorPlanModel?.let {
            // Deferred with post so that loading the plan and placing points run after the view is
            // attached.
            requireView().findViewById<FloorPlanView>(R.id.floorPlan).post {
                if (saved == null) {
                    requireView().findViewById<FloorPlanView>(R.id.floorPlan).setFloorPlan(it.image?.link ?: "", it.id)
                }
                // Only repairs with both coordinates are drawn; the rest are skipped.
                it.repairs.forEach { repair ->
                    if (repair.drawing_x_coordinate != null && repair.drawing_y_coordinate != null)
                        requireView().findViewById<FloorPlanView>(R.id.floorPlan).setRepairPoint(repair)
                }
            }
            // Next is enabled as soon as a floor plan model exists, even if it has no repairs yet.
            formListener?.enableNext()
        }
    }

    /**
     * stab is null for a tap on an empty spot and holds the tapped repair otherwise.
     */
    override fun onClick(x: Float, y: Float, stab: StabilizationRepair?) {
        mX = x; mY = y
        if (stab == null) {
            BottomSpinner.newInstance(stabilizationTypes, null, null, SheetSelectionAdapter.ItemLayout.HugeIconRepairs) {
                // The chosen type's raw JSON is what the repair form receives as its type.
                openStabRepair(it.raw.toString())
            }.show(childFragmentManager, "stabs")
        }
        else {
            // Menu values: 0 duplicates, 1 removes, 2 edits the tapped repair
            MultiBottomSpinner.newInstance(mutableListOf(
                        GridSelection(null, getString(R.string.duplicate_repair), null, false, 0),
                        GridSelection(null, getString(R.string.remove_repair), null, false, 1),
                        GridSelection(null, getString(R.string.edit_repair), null, false, 2)
                    ), null, getString(R.string.what_to_do), true) { selected ->
                    when (selected.firstOrNull()?.value) {
                        // Duplicating hands the plan and the tapped repair as raw JSON to another
                        // activity, which returns a list of new repairs.
                        0 -> Utils.startActivityForResult(this, Utils.Intent(myActivity(), DuplicateRepairActivity::class.java)
                                .putExtra("floorPlan", floorPlanModel?.raw)
                                .putExtra("stab_repair", stab.raw.toString()),
                            DUPLICATE_REQUEST_CODE)
                        // A repair with an id is deleted on the server first; one without an id
                        // exists only on the view and is removed there directly.
                        1 -> if (stab.id != null) deleteRepair(stab) else requireView().findViewById<FloorPlanView>(R.id.floorPlan).removeRepairPoint(stab)
                        // Editing reopens the form with the repair's own type, and mX and mY are
                        // the tapped point's position set at the top of onClick.
                        2 -> openStabRepair(stab.stabilization_repair_type?.raw?.toString()!!,stab)
                    }
            }.show(childFragmentManager, "remove")
        }
    }

    /**
     * With a stab the form gets the repair's raw data to edit; without one it starts a new repair
     * of the given type.
     */
    private fun openStabRepair(raw: String, stab: StabilizationRepair? = null) {
        val intent = Utils.Intent(myActivity(), StabilizationRepairForm::class.java)
        if (stab != null)
            intent.putExtra(ExtrasTag.repairRaw.name, stab.raw?.toString())
        Utils.startActivityForResult(this,
            intent
                .putExtra(ExtrasTag.raw.name, raw)
                .putExtra("x_value", mX)
                .putExtra("y_value", mY)
                .putExtra("estimate_id", formListener?.getPayloadValue("estimate_id") as? Long)
                .putExtra("floorplan", floorPlanModel?.raw),
            REPAIR_REQUEST_CODE
        )
    }

    private fun initRepairTypes() {
        val responseAPI = session.stabilizationRepairTypeData
        // Types are added only when the stored response passes the check; otherwise the type sheet
        // opens empty.
        if (AppConfig.isResponseGoodToProceed_Without_Message(responseAPI, myActivity())) {
            Utils.getJSONArray(Utils.getJSONObject(responseAPI, "data"), "stabilization_repair_types").forEach {
                val type = StabilizationRepairType.fromJson(it)
                stabilizationTypes.add(GridSelection(type.icon, type.name, raw = type.raw, value = type.id))
            }
        }

    }

    private fun deleteRepair(stab: StabilizationRepair) {
        // The point is removed from the view in the build callback, after the DELETE request.
        ApiUtils.Builder(myActivity())
            .url("${AppConfig.MIYAMOTO()}/stabilization-repairs/${stab.id}")
            .delete()
            .showProgress { showProgress() }
            .hideProgress { hideProgress() }
            .build { _, _ ->
                requireView().findViewById<FloorPlanView>(R.id.floorPlan).removeRepairPoint(stab)
            }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REPAIR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The returned repair gets the coordinates of the tap that opened the form. For
                // example, a tap at (120, 340) places the new point at (120, 340).
                val stabRepairs = JSONObject(Utils.getIntentString(data, ExtrasTag.stabilizationData))
                StabilizationRepair.fromJson(stabRepairs).also{ it.drawing_y_coordinate = mY; it.drawing_x_coordinate = mX }.let {
                    requireView().findViewById<FloorPlanView>(R.id.floorPlan).setRepairPoint(it)
                    formListener?.enableNext()
                }
            }
        } else if (requestCode == DUPLICATE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("stabilization_repairs")) {
                // Duplicated repairs keep the coordinates in their own JSON rather than mX and mY,
                // and Next is not enabled here.
                JSONArray(data.getStringExtra("stabilization_repairs")!!).asList().map{
                    StabilizationRepair.fromJson(it)
                }.forEach{
                    requireView().findViewById<FloorPlanView>(R.id.floorPlan).setRepairPoint(it)
                }
            }

        }
    }

    override fun isGoodToGo(): Boolean {
        // Dummy points are cleared before the base check decides whether the page can move on.
        requireView().findViewById<FloorPlanView>(R.id.floorPlan).clearDummies()
        return super.isGoodToGo()
    }

}
