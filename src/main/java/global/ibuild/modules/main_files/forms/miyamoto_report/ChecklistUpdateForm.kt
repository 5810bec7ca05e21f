/*
 * A form step that shows one checklist item and asks the user to pick a status from a radio group.
 * `newInstance` packs the item, the project id and any past reports into the arguments as JSON
 * strings, and `ViewCreated` parses them back into fields. When the step is validated,
 * `isGoodToGo` collects this item's earlier checklist updates from the past reports and checks
 * whether any still have open corrective actions. Based on the chosen radio button, it queues
 * follow-up forms through `formListener`, then writes the item id and status into the shared form
 * data.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView

import global.ibuild.R
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.libraries.enums.CorrectiveActionStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.forms.DocumentsForm
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.forms.FormType
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.Report
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import org.json.JSONArray
import org.json.JSONObject

class ChecklistUpdateForm : FormFragment() {
    /**
     * Parsed from the "res" argument in `ViewCreated`, and null until then.
     */
    private var checklistItem: ChecklistItem? = null
    /**
     * Filled once from the "reportRes" argument and read by `isGoodToGo` to find earlier updates
     * for this item.
     */
    private val checklistReports = mutableListOf<Report>()

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_checklist_update_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // "res" holds the item's raw JSON as a string, put there by `newInstance`.
        this.checklistItem = ChecklistItem.fromJSON(JSONObject(arguments?.getString("res")))

        val txt: TextView = requireView().findViewById(R.id.prompt)
        txt.text = checklistItem?.name

        // Add past checklist reports
        val reportRes = JSONArray(arguments?.getString("reportRes", "[]"))
        if(reportRes.length() > 0){
            // `List(n)` parses each index from 0 to n-1 in order, so an array of two reports
            // appends two `Report` objects.
            List(reportRes.length()){
                Report.fromJSON(Utils.getJSONObject(reportRes, it))
            }.also { this.checklistReports.addAll(it) }
        }

        // Any selection enables Next, but `isGoodToGo` still checks that a button is checked.
        requireView().findViewById<RadioGroup>(R.id.radios).setOnCheckedChangeListener { _, _ ->
            formListener?.enableNext()
        }
    }


    companion object {
        fun newInstance(checklistItem: ChecklistItem, reports: List<Report>?, projectId: ID.Project?): ChecklistUpdateForm {
            val args = Bundle()
            // Stored as a String through `putSerializable`, and read back with `getString` in
            // `ViewCreated`.
            args.putSerializable("res", checklistItem.raw.toString())
            // A missing project is stored as 0, and `addSharedForms` copies this value to the
            // documents form.
            args.putLong(ExtrasTag.projectId.name, projectId?.`val`() ?: 0)
            // When reports is null, no "reportRes" key is written and `ViewCreated` falls back to
            // "[]".
            reports?.also { reps ->
                // reports are passed as a raw JSON array string
                args.putSerializable("reportRes", JSONArray().also {
                    reps.forEach { r ->
                        it.put(r.raw)
                    }
                }.toString())
            }

            val form = ChecklistUpdateForm()
            form.arguments = args
            return form
        }
    }

    override fun isGoodToGo(): Boolean {

        // Each report is mapped to its updates for this item, then the lists are flattened;
        // reports with one and two matching updates give a list of three.
        val checklistAlerts: List<ChecklistUpdate> = checklistReports.map { report ->
            report.checklistUpdates.filter { it.checklistItemId == checklistItem?.id }
        }.flatten()

        // True if any corrective action on any matching update is still open.
        val openItems = checklistAlerts.map { it.checklistCorrectiveActions }.any { correctiveActions ->
            correctiveActions.any { it.status == CorrectiveActionStatus.open }
        }


        // Stays null when nothing is checked, and in that case the false branch below only toasts.
        var setStatus: ChecklistUpdateStatus? = null
        when(requireView().findViewById<RadioGroup>(R.id.radios).checkedRadioButtonId){
            R.id.certify -> {
                setStatus = ChecklistUpdateStatus.certified

                // add corrective actions
                if(openItems) formListener?.addForm("corrs", CorrectiveActionsForm.newInstance(0, checklistAlerts))

                // add photo documents and notes
                addSharedForms()
            }
            R.id.fixes_required -> {
                setStatus = ChecklistUpdateStatus.fixes_required

                // add corrective actions
                if(openItems) formListener?.addForm("corrs", CorrectiveActionsForm.newInstance(0, checklistAlerts))
                // View type 35 gives editable add rows, and it starts with no items because null
                // is passed.
                formListener?.addForm("corrs_new", CorrectiveActionsForm.newInstance(35, null))

                // add photo documents and notes
                addSharedForms()
            }
            R.id.incomplete -> {
                // Incomplete records the same status as fixes required but adds no form for new
                // corrective actions.
                setStatus = ChecklistUpdateStatus.fixes_required

                // add corrective actions
                if(openItems) formListener?.addForm("corrs", CorrectiveActionsForm.newInstance(0, checklistAlerts))

                // add photo documents and notes
                addSharedForms()
            }
        }

        (requireView().findViewById<RadioGroup>(R.id.radios).checkedRadioButtonId > -1).also {
            if(!it) toast(getString(R.string.please_select_one_option))
            else {
                // Form data is written only when a choice exists.
                formListener?.updateFormData("checklist_item_id", checklistItem?.id?.`val`())
                formListener?.updateFormData("set_status", setStatus?.toKey())
                formListener?.updateFormData("report_id", "TODO")
            }
            return it
        }
    }

    /**
     * Queues the documents form and then the notes form; all three radio branches call it.
     */
    private fun addSharedForms() {

        // add photos documents
        formListener?.apply {
            val docForm = DocumentsForm.newInstance(FormType.MiyamotoReport, checklistItem?.photoGuidance)
            // If the documents form has no arguments bundle, this put is skipped.
            docForm.arguments?.putLong(ExtrasTag.projectId.name, arguments?.getLong(ExtrasTag.projectId.name) ?: 0)
            addForm("docs", docForm)
        }

        // add notes form
        formListener?.addForm("notes", SingleInputForm.newInstance(SingleInputForm.Type.NOTES,
            getString(R.string.provide_additional_notes), getString(R.string.write_brief_notes_here___), null, 300))
    }
}
