/*
 * Collects extra job details (hours per day, open positions, number of days and assigned
 * supervisors) and hands them to the hosting form through formListener when the fragment stops.
 * Once the view exists, it fetches the business's supervisors and wraps each one as a
 * GridSelection. Only then does the supervisor input open a multi-select sheet. The chosen list is
 * kept in supervisors, shown as joined titles and sent as a JSONArray in onStop.
 */
package global.ibuild.modules.main_files.forms.job_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.jobs_module.JobUtils
import global.ibuild.modules.main_files.custom_views.NumberInput
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.custom_views.value
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.forms.MultiBottomSpinner
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONArray

class JobExtrasForm : FormFragment() {

    private val session: SessionManager = SessionManager.session()
    val TAG = javaClass.simpleName

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_job_extras_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        getStaffData()
        // Next is enabled without waiting for the supervisor fetch, so this page needs no input to
        // move on.
        formListener?.enableNext()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // Re-enables Next each time the page becomes visible, not only on first creation.
            formListener?.enableNext()
        }
    }

    private fun getStaffData() {

        // The first two callbacks toggle a progress indicator on the supervisor input, and the
        // third receives the users.
        JobUtils.getBusinessSupervisors(
            myActivity(),
            { _ ->
                view?.findViewById<TextInput>(R.id.supervisor)
                    ?.showProgress()
            },
            {
                view?.findViewById<TextInput>(R.id.supervisor)
                    ?.hideProgress()
            },
            { users ->

                val list: List<GridSelection> = users.map { model ->
                    GridSelection(
                        null,
                        model.full_name,
                        R.drawable.ic_forman_selected,
                        false,
                        model.uuid
                    )
                }

                Utils.LogE(TAG, "Setting ${list.size}!")

                // The click handler is attached only after users arrive; if the fragment's view is
                // already gone, the callback returns without attaching it.
                Utils.setOnClickListener(
                    (view ?: return@getBusinessSupervisors).findViewById<TextInput>(
                        R.id.supervisor
                    )
                ) {

                    // The sheet gets a fresh copy of the options plus the current selection. Its
                    // result replaces supervisors entirely, and the input shows the titles joined
                    // with ", ", with null titles as empty text.
                    MultiBottomSpinner.newInstance(
                        list.toMutableList(),
                        supervisors,
                        getString(R.string.select_supervisors_to_assign)
                    ) { o ->

                        supervisors = o
                        requireView().findViewById<TextInput>(
                            R.id.supervisor
                        )
                            .setText(supervisors.joinToString(transform = { it.title ?: "" }))
                    }
                        .show(childFragmentManager, "sups")

                }
            })
    }

    /**
     * Starts empty, so onStop sends an empty array when nothing was picked.
     */
    var supervisors: List<GridSelection> = emptyList()

    override fun onStop() {
        super.onStop()
        // requireView throws if the view is gone by onStop, and the numbers are sent as strings.
        formListener?.updateFormData("hours_per_day", requireView().findViewById<NumberInput>(R.id.hours_per_day).value.toString())
        formListener?.updateFormData("positions_open", requireView().findViewById<NumberInput>(R.id.workers).value.toString())
        formListener?.updateFormData("number_of_days", requireView().findViewById<NumberInput>(R.id.job_number_of_days).value.toString())

        val array = JSONArray()
        supervisors.forEach {
            // Each selection contributes its value; the fifth GridSelection argument above is the
            // user's uuid.
            array.put(it.value)
        }

        formListener?.updateFormData("supervisors", array)
    }
}
