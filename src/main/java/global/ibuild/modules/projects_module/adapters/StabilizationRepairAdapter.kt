/*
 * Renders stabilization repairs as RecyclerView rows. Each row shows the repair type name, the
 * formatted total cost, a read-only floor plan marking this repair and the plan's repair points,
 * and nested lists of attributes, material estimates and document photos. Callers fill the public
 * items list and the floors map directly and must then notify the adapter themselves. The floors
 * map is looked up by each repair's floor_plan_id. Holder's init sets up the nested recyclers once
 * per inflated row, while onBindViewHolder builds new nested adapters on every bind.
 */
package global.ibuild.modules.projects_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.main_files.custom_views.FloorPlanView
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.forms.demolition.AttributesAdapter
import global.ibuild.modules.main_files.forms.demolition.MaterialsAdapter
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.FloorPlan
import global.ibuild.modules.projects_module.models.StabilizationRepair
import global.ibuild.modules.shared_files.ID

class StabilizationRepairAdapter(private val context: Context,
                                 val fragmentManager: FragmentManager) :
    RecyclerView.Adapter<StabilizationRepairAdapter.Holder>() {

    val inflater = LayoutInflater.from(context)
    val items: MutableList<StabilizationRepair> = arrayListOf()
    /**
     * Keys are nullable, so a repair whose floor_plan_id is null finds whatever plan is stored
     * under the null key. A missing entry gives a null plan.
     */
    val floors = mutableMapOf<ID.FloorPlan?, FloorPlan>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_floor_repair, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        h.setIsRecyclable(true)
        val repair = items[position]
        // When plan is null, the posted block below sets no image and no repair points.
        val plan = floors[repair.floor_plan_id]
        h.itemView.run {
            findViewById<TextView>(R.id.title).text = repair.stabilization_repair_type?.name
            findViewById<FloorPlanView>(R.id.floorPlan).editable = false
            findViewById<FloorPlanView>(R.id.floorPlan).activeRepair = repair.id
            findViewById<FloorPlanView>(R.id.floorPlan).setRadius(15)
            // The cost from totalCost is turned into a string and paired with the repair's
            // currency so that prettyString can format it for display.
            findViewById<TextView>(R.id.total).text = CurrencyQuantity(repair.totalCost().toString(), repair.estimated_cost_currency).prettyString()
            // Draw the floor plan and its repair markers once the view has been laid out
            findViewById<FloorPlanView>(R.id.floorPlan).post {
                plan?.image?.link?.let {
                    // The image is set only when the plan, its image and its link are all
                    // non-null. Repair points are still drawn when the image is missing.
                    h.itemView.findViewById<FloorPlanView>(R.id.floorPlan).setFloorPlan(it, repair.floor_plan_id)
                }
                plan?.repairs?.forEach {
                    h.itemView.findViewById<FloorPlanView>(R.id.floorPlan).setRepairPoint(it)
                }
            }

            findViewById<IbuildRecyclerView>(R.id.dimensionsRecycler).apply {
                // A fresh adapter is built on every bind and filled from repair.attributes. Null
                // attributes leave it empty, so the row shows no dimensions.
                val attributesAdapter = AttributesAdapter(this@StabilizationRepairAdapter.context, true)
                repair.attributes?.let {
                    attributesAdapter.attributes.addAll(it)
                }
                attributesAdapter.notifyDataSetChanged()
                adapter = attributesAdapter
            }

            findViewById<IbuildRecyclerView>(R.id.materialsRecycler).apply {
                // Like the attributes adapter: rebuilt on every bind, empty when estimates are
                // null, and it also gets the fragmentManager.
                val estimatesAdapter = MaterialsAdapter(this@StabilizationRepairAdapter.context, true, fragmentManager)
                repair.estimates?.let {
                    estimatesAdapter.items.addAll(it)
                }
                estimatesAdapter.notifyDataSetChanged()
                adapter = estimatesAdapter
            }

            // Null documents are shown as an empty list. An
            // empty list hides both the recycler and its label.
            repair.documents.orEmpty().let {
                findViewById<IbuildRecyclerView>(R.id.photosRecycler).setHasFixedSize(false)
                // The adapter is assigned just below, so it is null only on this holder's first
                // bind. Without this check each rebind would add another 8-spacing decoration, and
                // the gaps would pile up.
                if (findViewById<IbuildRecyclerView>(R.id.photosRecycler).adapter == null) {
                    findViewById<IbuildRecyclerView>(R.id.photosRecycler).addItemDecoration(SpacesItemDecoration(8))
                }
                findViewById<IbuildRecyclerView>(R.id.photosRecycler).adapter = MediaAdapter(this@StabilizationRepairAdapter.context, it.toMutableList(), MediaAdapter.IMAGE_VIEW) {
                    // Tapping a document starts a download of that file.
                    ProjectUtils.InitializeFileDownload(it, this@StabilizationRepairAdapter.context)
                }.apply {
                    cacheable = true
                    shrinkWidth = 100
                }
                // The label shows the document count. For example, three documents put "3" into
                // photos_args.
                findViewById<TextView>(R.id.photos_tag).text = this@StabilizationRepairAdapter.context.getString(R.string.photos_args, "${it.size}")
                findViewById<IbuildRecyclerView>(R.id.photosRecycler).visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.photos_tag).visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Runs once per inflated row layout, so settings here carry over to every later bind of that
     * holder.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.findViewById<IbuildRecyclerView>(R.id.materialsRecycler).setHasFixedSize(false)
            // The decoration is added only when the dimensions recycler has no adapter yet, which
            // keeps it from being added twice.
            if (view.findViewById<IbuildRecyclerView>(R.id.dimensionsRecycler).adapter == null) {
                view.findViewById<IbuildRecyclerView>(R.id.dimensionsRecycler).addItemDecoration(SpacesItemDecoration(5))
            }
            // A fixed size tells RecyclerView that changes to the adapter's contents do not change
            // its own size. The materials recycler above is left free to resize.
            view.findViewById<IbuildRecyclerView>(R.id.dimensionsRecycler).setHasFixedSize(true)

        }

    }
}
