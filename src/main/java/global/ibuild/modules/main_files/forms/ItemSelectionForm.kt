/*
 * Shows one step of a multi-step form in which the user picks a worker type, or a skill or service
 * along with a skill level. When the view is created, the selection type is read from the
 * arguments. WORKER_TYPE builds a fixed two-item grid locally. Every other type fetches its items
 * in loadItems and passes them to populateList, which either shows the grid or wires a text input
 * to a bottom spinner. Valid input then triggers loadSkillLevels. Grid picks add or remove a
 * follow-up "skills" step through formListener, and onStop writes the choices back as form data.
 */
package global.ibuild.modules.main_files.forms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.JobType
import global.ibuild.libraries.enums.WorkerType
import global.ibuild.modules.fundimjanja.Adapters.GridSelectionAdapter
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.jobs_module.models.SkillLevel
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import org.json.JSONObject

class ItemSelectionForm : FormFragment() {

    /**
     * Filled in ViewCreated from the fragment arguments and checked by nearly every branch below,
     * including the callbacks and onStop.
     */
    var selectionType: SelectionType? = null
    private var adapter: GridSelectionAdapter? = null
    /**
     * Set only by the item bottom spinner; its value is the server id read as a Long, written as
     * "skill_id" in onStop.
     */
    var selectedItem: GridSelection? = null
    /**
     * Set only by the skill-level spinner; its value is the level's name string, written as
     * "skill_level" in onStop.
     */
    var selectedSkillLevel: GridSelection? = null

    /**
     * Null until a grid cell is picked; onStop maps FOREMAN to supervisor and anything else, null
     * included, to standard.
     */
    var selectedWorkerType: WorkerType? = null

    companion object {
        /**
         * The type is stored under the same "selectionType" key that ViewCreated reads back with a
         * non-null cast, so a fragment built without this argument fails in ViewCreated.
         */
        fun newInstance(selectionType: SelectionType): ItemSelectionForm {
            val itemSelectionForm = ItemSelectionForm()
            val bundle = Bundle()
            bundle.putSerializable("selectionType", selectionType)
            itemSelectionForm.arguments = bundle
            return itemSelectionForm
        }
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_item_selection_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        selectionType = arguments?.getSerializable("selectionType") as SelectionType

        // Only WORKER_TYPE yields a list here; the else branch yields Unit, which is why the cast
        // below sits inside the WORKER_TYPE branch alone.
        val listItems = when (selectionType) {
            SelectionType.WORKER_TYPE -> {
                mutableListOf(
                    GridSelection(
                        title = (getString(R.string.foreman)),
                        iconRes = (WorkerType.FOREMAN.localIcon()),
                        value = WorkerType.FOREMAN,
                    ),
                    GridSelection(
                        title = (getString(R.string.skilled_labor)),
                        iconRes = (WorkerType.SKILLED_LABOR.localIcon()),
                        value = WorkerType.SKILLED_LABOR,
                    )
                )
            }

            else -> {}
        }

        when (selectionType) {
            SelectionType.WORKER_TYPE -> {
                populateList(listItems as MutableList<GridSelection>)
                requireView().findViewById<TextView>(R.id.pagePrompt).text =
                    getString(R.string.what_type_of_workers)
            }

            else -> {
                // Non-worker types show the text input straight away and fetch their choices from
                // the server; populateList later finishes wiring this input.
                requireView().findViewById<TextInput>(R.id.input_view).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.pagePrompt).text =
                    getString(R.string.what_skilled_worker_do_you_need)
                loadItems()
            }
        }
    }

    private fun populateList(listItems: MutableList<GridSelection>) {

        // populateList can run from a network callback after the fragment has gone, so it returns
        // before touching the view.
        if (!alive)
            return
        // Ends the spinner that loadItems started; on the worker path no progress was shown, but
        // the call still runs.
        requireView().findViewById<TextInput>(R.id.input_view).hideProgress()

        if (selectionType == SelectionType.WORKER_TYPE) {

            val gridSize = when (selectionType) {
                SelectionType.WORKER_TYPE -> 2
                else -> 4
            }

            // Fill the last grid row with placeholders
            val modulo = listItems.size % gridSize
            // Pads the list so the last row is full, e.g. three items with two columns gives 3 % 2
            // = 1 and adds one placeholder; the two worker items give 0 and add none.
            if (modulo != 0) {
                for (i in 0 until gridSize - modulo) {
                    listItems.add(GridSelection(placeHolder = true))
                }
            }

            val layout =
                if (selectionType == SelectionType.WORKER_TYPE) GridSelectionAdapter.ItemLayout.FlatBlue
                else GridSelectionAdapter.ItemLayout.Default


            // Every selection change enables the Next button before the type-specific handling
            // runs.
            adapter = GridSelectionAdapter(
                activity!!,
                listItems,
                true,
                itemLayout = layout,
                selectionChange = { gridSelection: GridSelection? ->

                    formListener?.enableNext()

                    when (selectionType) {
                        SelectionType.WORKER_TYPE -> {

                           gridSelection?.let {
                                // A safe cast, so a cell whose value is not a WorkerType leaves
                                // selectedWorkerType null.
                                selectedWorkerType = it.value as? WorkerType
                                // Any type except CASUAL_LABOR, null included, inserts a SKILLS
                                // step under the key "skills" after this one; CASUAL_LABOR removes
                                // that step again.
                                if (selectedWorkerType != WorkerType.CASUAL_LABOR) {
                                    formListener?.addFormNext(
                                        "skills",
                                        newInstance(SelectionType.SKILLS)
                                    )
                                } else {
                                    formListener?.removeForm("skills")
                                }
                            }
                        }

                        else -> {}
                    }
                }
            )

            // The column count matches gridSize, so the placeholders added above complete the
            // final row.
            val mLayoutManager =
                GridLayoutManager(activity, gridSize)
            val recyclerView = requireView().findViewById<IbuildRecyclerView>(R.id.recycler)
            recyclerView?.layoutManager = mLayoutManager
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.setHasFixedSize(false)
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.adapter = adapter
            adapter?.notifyDataSetChanged()

        } else {
            // The list path hides the grid and uses the text input as the tap target that opens
            // the bottom spinner over the fetched items, passing the current selection's value.
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.visibility = View.GONE
            requireView().findViewById<TextInput>(R.id.input_view).visibility = View.VISIBLE
            requireView().findViewById<TextInput>(R.id.input_view).setOnClickListener(object : IbuildClickListener(this) {
                override fun Click(view: View?) {
                    BottomSpinner.newInstance(
                        listItems,
                        selectedItem?.value,
                        itemListener = { checkedItem: GridSelection ->
                            requireView().findViewById<TextInput>(R.id.input_view)
                                .setText(checkedItem.title)

                            selectedItem = checkedItem
                        }
                    ).show(childFragmentManager, "skills")
                }
            })

            requireView().findViewById<TextInput>(R.id.input_view)
                .setOnData {
                    // Skill levels load only once valid data is present and the level field is
                    // still GONE; loadSkillLevels makes it visible first, so later data events do
                    // not fetch again.
                    if (requireView().findViewById<TextInput>(R.id.input_view)?.valid() == true) {
                        if (requireView().findViewById<TextInput>(R.id.skill_level).visibility == View.GONE)
                            loadSkillLevels()
                    }
                }
        }
    }

    private fun loadItems() {
        // SERVICES reads the services list; SKILLS and any other type read the skills endpoint.
        val url = when (selectionType) {
            SelectionType.SERVICES -> AppConfig.SERVICES_LISTS()
            else -> {
                AppConfig.SKILLS()
            }
        }

        val listItems: MutableList<GridSelection> = ArrayList()

        // The progress shown here is hidden by populateList once a good response arrives.
        requireView().findViewById<TextInput>(R.id.input_view).showProgress()

        val stringRequest = object : IbuildJsonObjectRequest(
            Request.Method.GET, url, JSONObject(),
            Response.Listener { response ->
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                        response,
                        activity
                    )!!
                ) {

                    // Each element of the "data" array becomes a selectable item whose value is
                    // its numeric "id" and whose title is its "name".
                    val jsonArray = response.getJSONArray("data")

                    for (item in (0 until jsonArray.length()).map { index ->
                        val jsonObject = jsonArray.getJSONObject(index)
                        GridSelection(
                            iconUrl = Utils.getString(jsonObject, "featured_image_link"),
                            title = Utils.getString(jsonObject, "name"),
                            iconRes = R.drawable.ic_projects_normal,
                            value = Utils.getLong(jsonObject, "id")
                        )
                    })
                        listItems.add(item)
                    populateList(listItems)
                }

            },
            Response.ErrorListener { error ->

                Utils.toastException(activity, error)
            }) {
            /**
             * Passing some request headers
             */
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJson_LESS()
            }
        }

        // Volley retry policy with an initial timeout of 0 ms, a maximum of one retry and a
        // backoff multiplier of 1.
        stringRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        // This request and the skill-level request are queued under the same "services" tag.
        AppController.getInstance().addToRequestQueue(stringRequest, "services")
    }

    private fun loadSkillLevels() {
        val url = AppConfig.SKILL_LEVELS()

        val listItems: MutableList<GridSelection> = ArrayList()

        // Making the field visible before the request starts is what stops the GONE check in
        // populateList's data listener from starting a second load.
        requireView().findViewById<TextInput>(R.id.skill_level).visibility = View.VISIBLE
        requireView().findViewById<TextInput>(R.id.skill_level).showProgress()

        val stringRequest = object : IbuildJsonObjectRequest(
            Request.Method.GET, url, JSONObject(),
            Response.Listener { response ->
                if (alive && requireView().findViewById<TextInput>(R.id.skill_level) != null && AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                        response,
                        activity
                    )!!
                ) {

                    requireView().findViewById<TextInput>(R.id.skill_level).hideProgress()

                    val jsonArray = response.getJSONArray("data")

                    // Levels are ordered by ascending sortOrder; each item shows localizedName but
                    // keeps name as its value.
                    for (item in (0 until jsonArray.length()).map { index ->
                        SkillLevel.fromJson(jsonArray.getJSONObject(index))
                    }.sortedBy { it.sortOrder }
                    )
                        listItems.add(
                            GridSelection(
                                title = item.localizedName,
                                value = item.name,
                            )
                        )

                    // The level field becomes clickable only after levels have loaded, and its
                    // spinner preselects from selectedSkillLevel.
                    requireView().findViewById<TextInput>(R.id.skill_level).setOnClickListener(object : IbuildClickListener(this@ItemSelectionForm) {
                        override fun Click(view: View?) {
                            BottomSpinner.newInstance(
                                listItems,
                                selectedSkillLevel?.value,
                                itemListener = { checkedItem: GridSelection ->
                                    requireView().findViewById<TextInput>(R.id.skill_level)
                                        .setText(checkedItem.title)

                                    selectedSkillLevel = checkedItem
                                }
                            ).show(childFragmentManager, "skill_levels")
                        }
                    })

                    requireView().findViewById<TextInput>(R.id.skill_level)
                        .setOnData {
                            // On this path Next is enabled only once a valid skill level is
                            // entered.
                            if (requireView().findViewById<TextInput>(R.id.skill_level)?.valid() == true)
                                formListener?.enableNext()
                        }
                }

            },
            Response.ErrorListener { error ->

                if (alive) {
                    // Hiding the field again on error returns it to GONE, so the next valid item
                    // entry retries loadSkillLevels.
                    requireView().findViewById<TextInput>(R.id.skill_level).hideProgress()
                    requireView().findViewById<TextInput>(R.id.skill_level).visibility = View.GONE
                }
                Utils.toastException(activity, error)
            }) {
            /**
             * Passing some request headers
             */
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJson_LESS()
            }
        }

        stringRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(stringRequest, "services")
    }

    /**
     * Runs on every stop, so the form data reflects the latest choices each time the user leaves
     * this step.
     */
    override fun onStop() {
        super.onStop()
        // Worker steps report only the job type, and every other type reports skill level and
        // skill id instead.
        if (selectionType == SelectionType.WORKER_TYPE) {
            if (selectedWorkerType == WorkerType.FOREMAN) {
                formListener?.updateFormData("type", JobType.supervisor.toKey())
            } else {
                formListener?.updateFormData("type", JobType.standard.toKey())
            }

        } else {
            // With nothing chosen the safe calls pass null for both keys rather than a string.
            formListener?.updateFormData("skill_level", selectedSkillLevel?.value?.toString())
            formListener?.updateFormData("skill_id", selectedItem?.value?.toString())
        }

    }

    /**
     * SERVICES and SKILLS both use the server-loaded list path, and WORKER_TYPE is the only type
     * that uses the local grid.
     */
    enum class SelectionType { SERVICES, SKILLS, WORKER_TYPE }
}
