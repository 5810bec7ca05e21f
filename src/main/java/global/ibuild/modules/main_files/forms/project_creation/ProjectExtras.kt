/*
 * A page of the project-creation form that collects room or floor counts, a floor area and, for
 * some kinds, a budget, for the kind of project given to newInstance. ViewCreated puts the area
 * unit in the size hint, relabels and shows or hides inputs per type in initViews, then refills
 * the fields from the shared form payload in setData. isGoodToGo writes the page back into the
 * payload's "units" array at a fixed index per type, and updateSize adds the area both in the
 * prompt unit and in square metres. The COMMERCIAL page fetches its building uses from the server,
 * while RENOVATION1 offers a fixed two-item list.
 */
package global.ibuild.modules.main_files.forms.project_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

import global.ibuild.R
import global.ibuild.libraries.Dimension
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.PhysicalUOM
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.NumberInput
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.custom_views.hint
import global.ibuild.modules.main_files.custom_views.prompt
import global.ibuild.modules.main_files.custom_views.value
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.StructuralAttribute
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONArray
import org.json.JSONObject

class ProjectExtras : FormFragment() {
    /**
     * The unit the user types the area in. It names the unit in the size hint, and updateSize
     * stores the typed figure with this unit's id and converts it to square metres through
     * canonicalise.
     */
    private val promptUOM: PhysicalUOM = Dimension.getAreaPromptUOM()
    /**
     * Defaults to NEW and is changed only by newInstance. initViews, setData and isGoodToGo all
     * branch on it.
     */
    private var extrasType: ProjectExtrasType = ProjectExtrasType.NEW
    /**
     * Set by the COMMERCIAL building-use picker from the chosen item's id. That id is cast to
     * Long, so any other id type passes null to wrap.
     */
    var selectedAttributeId: ID.StructuralAttribute? = null
    var session: SessionManager = SessionManager.session()
    val TAG: String = this.javaClass.simpleName

    /**
     * NEW and RENOVATION1 share bedrooms, bathrooms and size and store at units index 0.
     * RENOVATION2 adds rooms3 and stores at index 1. COMMERCIAL reuses rooms1 and rooms2 for
     * floors and units per floor, at index 0.
     */
    enum class ProjectExtrasType { NEW, RENOVATION1, RENOVATION2, COMMERCIAL }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_project_extras_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Naming the unit in the hint keeps what the user types in line with promptUOM, which
        // updateSize records alongside the raw figure.
        requireView().findViewById<TextInput>(R.id.size)
            .setHint(getString(R.string.approximate_floor_area_with_arg_unit, promptUOM.localise()))

        // Next is enabled at once. Validation happens when the page is left, through isGoodToGo
        // and its super call.
        formListener?.enableNext()
        initViews()
        setData()

        // Only the view is hidden. isGoodToGo on NEW and COMMERCIAL still reads the budget field's
        // text and saves it, and setData still refills it.
        if (session.isProfessional()) {
            requireView().findViewById<TextInput>(R.id.budget).visibility = View.GONE
        }
    }

    private fun initViews() {
        // The else branch covers only NEW, since the other three kinds each have their own branch.
        when(extrasType) {
            ProjectExtrasType.RENOVATION1 -> {
                requireView().findViewById<NumberInput>(R.id.rooms1).prompt =  getString(R.string.existing_number_of_bedrooms)
                requireView().findViewById<NumberInput>(R.id.rooms2).prompt =  getString(R.string.existing_number_of_bathrooms)
                requireView().findViewById<TextInput>(R.id.size).prompt =  getString(R.string.existing_footprint)
                requireView().findViewById<TextInput>(R.id.typeSelector).prompt =  getString(R.string.type_of_renovation)
                showViews(requireView().findViewById<TextInput>(R.id.typeSelector))
                loadRenovationTypes()
            }
            ProjectExtrasType.RENOVATION2 -> {
                requireView().findViewById<TextView>(R.id.pagePrompt).text = getString(R.string.please_provide_details_of_extension)
                requireView().findViewById<NumberInput>(R.id.rooms1).prompt =  getString(R.string.new_number_of_bedrooms)
                requireView().findViewById<NumberInput>(R.id.rooms2).prompt =  getString(R.string.new_number_of_bathrooms)
                requireView().findViewById<NumberInput>(R.id.rooms3).prompt =  getString(R.string.new_number_of_rooms)
                requireView().findViewById<TextInput>(R.id.size).prompt =  getString(R.string.planned_footprint)
                showViews(requireView().findViewById<NumberInput>(R.id.rooms3))
                // The extension page neither shows nor saves a budget. Its isGoodToGo branch
                // leaves the "budget" entry as the earlier page set it.
                hideViews(requireView().findViewById<TextInput>(R.id.budget))
            }
            ProjectExtrasType.COMMERCIAL -> {
                requireView().findViewById<NumberInput>(R.id.rooms1).prompt = getString(R.string.number_of_floors)
                requireView().findViewById<NumberInput>(R.id.rooms1).hint = getString(R.string.how_many_floors)
                requireView().findViewById<NumberInput>(R.id.rooms2).prompt =  getString(R.string.number_of_units_per_floor)
                requireView().findViewById<NumberInput>(R.id.rooms2).hint =  getString(R.string.how_many_units)
                requireView().findViewById<TextInput>(R.id.size).prompt =  getString(R.string.footprint_of_building)
                requireView().findViewById<TextInput>(R.id.typeSelector).prompt =  getString(R.string.primary_use_of_building)
                showViews(requireView().findViewById<TextInput>(R.id.typeSelector))
                loadStructuralAttributes()
            }
            else -> {
                requireView().findViewById<NumberInput>(R.id.rooms1).prompt =  getString(R.string.number_of_bedrooms)
                requireView().findViewById<NumberInput>(R.id.rooms2).prompt =  getString(R.string.number_of_bathrooms)
                requireView().findViewById<TextInput>(R.id.size).prompt =  getString(R.string.size_of_house)
            }
        }
    }

    private fun loadRenovationTypes() {
        // The choice is written straight into the form data as "sub_type", using the item's
        // lowercase value, while the field shows its title.
        Utils.setOnClickListener(requireView().findViewById<TextInput>(R.id.typeSelector), View.OnClickListener {
            BottomSpinner.newInstance(mutableListOf<GridSelection>(
                GridSelection(title = "Home extension", value = "home extension"),
                GridSelection(title = "Home renovation", value = "home renovation")
            ), itemListener = { item ->
                requireView().findViewById<TextInput>(R.id.typeSelector).setText(item.title)
                formListener?.updateFormData("sub_type", item.value)
            }).show(childFragmentManager, "renovation")
        })
    }

    private fun loadStructuralAttributes() {
        // The spinner on typeSelector stays visible until either the success or the error callback
        // hides it.
        requireView().findViewById<TextInput>(R.id.typeSelector).showProgress()
        val url = AppConfig.STRUCTURAL_ATTRIBUTES_URL()
        val req = object : IbuildJsonObjectRequest(Request.Method.GET, url,
            {response ->
                Utils.LogI(TAG, "Response: $response")
                requireView().findViewById<TextInput>(R.id.typeSelector).hideProgress()
                try {
                    val arr = Utils.getJSONArray(response, "data")
                    // With a missing or empty "data" array no click listener is attached here, so
                    // the field offers no choices.
                    if (arr != null && arr.length() > 0) {
                        val primary = mutableListOf<GridSelection>()
                        // Each element is parsed with StructuralAttribute.fromJson. A failure in
                        // any element jumps to the catch, and no picker is wired.
                        val values = (0 until arr.length()).map { StructuralAttribute.fromJson(Utils.getJSONObject(arr, it)) }
                        // Only attributes whose attributeType is exactly "Primary Occupancy"
                        // become choices. The others are parsed and then dropped.
                        values.filter { it.attributeType == "Primary Occupancy" }.forEach {
                            primary.add(GridSelection(title = it.attributeName, id = it.id))
                        }
                        Utils.setOnClickListener(requireView().findViewById<TextInput>(R.id.typeSelector), View.OnClickListener {
                            // Each tap passes a fresh copy of primary to the spinner, so the list
                            // built from the response is not handed over itself.
                            BottomSpinner.newInstance(primary.toMutableList(), itemListener = {  item ->
                                requireView().findViewById<TextInput>(R.id.typeSelector).setText(item.title)
                                selectedAttributeId = ID.StructuralAttribute.wrap(item.id as? Long)
                            }).show(childFragmentManager, "attribute")
                        })
                    }
                } catch (ex: Exception) {
                    // Parse failures are reported together with the url and the raw response, and
                    // the page stays usable without the picker.
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this@ProjectExtras, url, response)
                }
            }, {error ->
                requireView().findViewById<TextInput>(R.id.typeSelector).hideProgress()
                // Network errors are only logged. The user gets no message, and typeSelector keeps
                // no choices.
                Utils.LogI(TAG, "Error: $error")
            }){
            override fun getHeaders(): Map<String, String> { return AppConfig.getHeadersForJsonUSER(session, myActivity())}
        }
        // The arguments are the initial timeout (0), Volley's default retry count and its default
        // backoff multiplier.
        req.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(req)
    }

    private fun setData() {
        // On a first visit the payload has no "units", so every units?.let block is skipped and
        // only the budget is refilled.
        val units = formListener?.getPayloadValue("units") as? JSONArray
        when(extrasType) {
            ProjectExtrasType.NEW,ProjectExtrasType.RENOVATION1 -> {
                units?.let {
                    // Indexes 0 and 1 follow isGoodToGo, which keeps the first page's unit at
                    // index 0 and the RENOVATION2 extension unit at index 1.
                    val q = Utils.getJSONObject(it, 0)
                    requireView().findViewById<NumberInput>(R.id.rooms1).value = Utils.getInteger(q, "number_of_bedrooms")
                    requireView().findViewById<NumberInput>(R.id.rooms2).value = Utils.getInteger(q, "number_of_bathrooms")

                    // The size field is refilled from the stored area value, the figure typed in
                    // the prompt unit, not from the square-metre figure.
                    requireView().findViewById<TextInput>(R.id.size).setText(Utils.getInteger(q, "area"))
                }
                // The budget is refilled from the payload even when the field is hidden for
                // professionals.
                requireView().findViewById<TextInput>(R.id.budget).setText(formListener?.getPayloadValue("budget"))
            }
            ProjectExtrasType.RENOVATION2 -> {
                units?.let {
                    // RENOVATION2 reads the second entry, the one its own isGoodToGo puts after
                    // the RENOVATION1 page's entry.
                    val q = Utils.getJSONObject(it, 1)
                    requireView().findViewById<NumberInput>(R.id.rooms1).value = Utils.getInteger(q, "number_of_bedrooms")
                    requireView().findViewById<NumberInput>(R.id.rooms2).value = Utils.getInteger(q, "number_of_bathrooms")
                    requireView().findViewById<NumberInput>(R.id.rooms3).value = Utils.getInteger(q, "number_of_rooms")

                    requireView().findViewById<TextInput>(R.id.size).setText(Utils.getInteger(q, "area"))
                }
            }
            ProjectExtrasType.COMMERCIAL -> {
                units?.let {
                    // COMMERCIAL shares index 0 with NEW. Both write there in isGoodToGo, so
                    // whichever page saved last owns the entry.
                    val q = Utils.getJSONObject(it, 0)
                    requireView().findViewById<NumberInput>(R.id.rooms1).value = Utils.getInteger(q, "number_of_floors")
                    requireView().findViewById<NumberInput>(R.id.rooms2).value = Utils.getInteger(q, "number_of_units_per_floor")
                    requireView().findViewById<TextInput>(R.id.size).setText(Utils.getInteger(q, "area"))
                }

                requireView().findViewById<TextInput>(R.id.budget).setText(formListener?.getPayloadValue("budget"))
            }
        }
    }

    /**
     * When the page becomes visible in a pager, Next is enabled again, because another page may
     * have disabled it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) formListener?.enableNext()
    }

    override fun isGoodToGo(): Boolean {
        // The cast yields null both when "units" is absent and when it holds something other than
        // a JSONArray. Either way a new array replaces it below.
        var units = formListener?.getPayloadValue("units") as? JSONArray
        // With no units yet, a new array is started. Each page puts its unit at its own index (the
        // one setData reads), replacing it when the page is passed again.
        if (units == null) units = JSONArray()
        when(extrasType) {
            ProjectExtrasType.NEW,ProjectExtrasType.RENOVATION1 -> {
                val q = JSONObject().apply {
                    put("number_of_bedrooms", requireView().findViewById<NumberInput>(R.id.rooms1).value)
                    put("number_of_bathrooms", requireView().findViewById<NumberInput>(R.id.rooms2).value)
                }
                // org.json's put(index, value) overwrites an existing entry, so passing this page
                // again replaces the unit rather than adding a second one.
                units.put(0, updateSize(q))

                // The budget is saved as the field's current text, even when it is empty or
                // hidden.
                formListener?.updateFormData("budget", requireView().findViewById<TextInput>(R.id.budget).getText())
            }
            ProjectExtrasType.RENOVATION2 -> { val q = JSONObject().apply {
                    put("number_of_bedrooms", requireView().findViewById<NumberInput>(R.id.rooms1).value)
                    put("number_of_bathrooms", requireView().findViewById<NumberInput>(R.id.rooms2).value)
                    put("number_of_rooms", requireView().findViewById<NumberInput>(R.id.rooms3).value)
                }
                // If the array is empty, org.json pads index 0 with null before setting index 1.
                // For example, [] becomes [null, {…}] until the RENOVATION1 page fills index 0.
                units.put(1, updateSize(q))
            }
            ProjectExtrasType.COMMERCIAL -> {
                val q = JSONObject().apply {
                    put("number_of_floors", requireView().findViewById<NumberInput>(R.id.rooms1).value)
                    put("number_of_units_per_floor", requireView().findViewById<NumberInput>(R.id.rooms2).value)
                }
                units.put(0, updateSize(q))

                formListener?.updateFormData("budget", requireView().findViewById<TextInput>(R.id.budget).getText())
            }
        }
        // The whole array is written back on every call, even when only one index changed.
        formListener?.updateFormData("units", units)
        // The result comes only from the parent class's check. The unit and budget are already
        // stored whether or not it returns true.
        return super.isGoodToGo()
    }

    private fun updateSize(unit: JSONObject): JSONObject {
        // An invalid size field counts as 0, so the unit is still stored, with area 0.0, instead
        // of blocking the page.
        val size = if (requireView().findViewById<TextInput>(R.id.size).valid()) requireView().findViewById<TextInput>(R.id.size).getText() else 0
        // If canonicalise returns null, the square-metre figure falls back to 0.0 and is stored as
        // the string "0.0".
        val area_m2 = promptUOM.canonicalise(Utils.toDouble(size)) ?: 0.0
        // "area" keeps the number as typed in promptUOM, and "area_uom" records which unit that
        // was. setData reads this figure back into the size field.
        unit.put("area", Utils.toDouble(size))
        unit.put("area_uom", promptUOM.cleanId)
        unit.put("area_square_metres", area_m2.toString())
        return unit
    }

    companion object {
        /**
         * The type is set on the new instance before its views exist, so ViewCreated, initViews
         * and setData all see it.
         */
        fun newInstance(type: ProjectExtrasType): ProjectExtras {
            return ProjectExtras().apply {
                extrasType = type
            }
        }
    }
}
