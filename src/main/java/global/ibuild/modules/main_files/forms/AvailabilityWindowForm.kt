/*
 * Form step that lets the user choose morning, afternoon or evening slots for each date already in
 * the form payload under dates. On view creation it turns every date string into a day entry with
 * three unselected slots and hands the list to AvailabilityWindowAdapter. When the step is checked
 * for completion, it requires a selection for each day, then writes the chosen slots to the form
 * data under availability before deferring to the parent check.
 */
package global.ibuild.modules.main_files.forms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.AvailabilityWindowAdapter.SelectionType
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView

import org.json.JSONArray
import org.json.JSONObject

class AvailabilityWindowForm : FormFragment() {
    companion object {
        /**
         * The title, when given, is shown in the pagePrompt view.
         */
        fun newInstance(title: String? = null): AvailabilityWindowForm {
            val fragment = AvailabilityWindowForm()
            val args = Bundle().apply {
                putString("title", title)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned only when the payload holds a dates array.
     */
    private lateinit var availabilityAdapter : AvailabilityWindowAdapter
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_availability_window_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        arguments?.let {
            it.getString("title")?.apply {
                requireView().findViewById<TextView>(R.id.pagePrompt).text = this
            }
        }
        requireView().findViewById<iBUILDTextView>(R.id.title).text = getString(R.string.availability_windows)
        hideViews(requireView().findViewById<LinearLayout>(R.id.footer)!!!!)
        this.getFormListener()?.enableNext()
        val dates = this.getFormListener()?.getPayloadValue("dates") as? JSONArray?
        if(dates!=null){
            // Each day keeps the original date string in raw for submission, while its title is a
            // reformatted display string.
            availabilityAdapter = AvailabilityWindowAdapter(
                (0.until(dates.length())
                    .map { index ->
                        GridSelection(
                            title = Utils.simpleStringFromDate(Utils.toDate(dates.getString(index))),
                            value = listOf(
                                GridSelection(
                                    value = false,
                                    id = SelectionType.MORNING
                                ),
                                GridSelection(
                                    value = false,
                                    id = SelectionType.AFTERNOON
                                ),
                                GridSelection(
                                    value = false,
                                    id = SelectionType.EVENING
                                )
                            ),
                            raw = dates.getString(index)
                        )
                    }).toMutableList()
            )
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler).apply {
                this.setHasFixedSize(true)
                this.layoutManager = LinearLayoutManager(this@AvailabilityWindowForm.myActivity())
                this.adapter = availabilityAdapter
            }
        }

    }

    override fun isGoodToGo(): Boolean = with(availabilityAdapter.days) {
        // A day passes when any of its slots is true; a day whose value is not a list also passes,
        // because null != false holds.
        if (this.all { (it.value as? List<GridSelection>)?.any { it.value as Boolean } !=false }) {
            true
        } else {
            Utils.toast(this@AvailabilityWindowForm.myActivity(), getString(R.string.please_select_atleast_one_date)!!)
            false
        }
    }.run {
        // Each selected slot becomes one entry: with morning and evening picked on day one and
        // afternoon on day two, three objects come out, such as {time_of_day: morning, date: raw
        // of day one}.
        if(this){
            val dates = JSONArray().apply {
                availabilityAdapter.days.forEach {
                    (it.value as? List<GridSelection>)?.forEach {selection->
                        val type = selection.id as? SelectionType
                        if(selection.value==true){
                            put(JSONObject().apply {
                                // Enum names are lowercased, so MORNING is sent as morning.
                                put("time_of_day",type?.name?.lowercase())
                                put("date",it.raw)
                            })
                        }
                    }
                }
            }
            getFormListener()?.updateFormData("availability",dates)
            // The parent check gives the final answer only after the availability data is saved.
            return super.isGoodToGo()
        }
        return false
    }

}
