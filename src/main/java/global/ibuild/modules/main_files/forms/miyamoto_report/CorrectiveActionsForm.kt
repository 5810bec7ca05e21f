/*
 * Form page that either reviews the corrective actions carried by earlier checklist updates or
 * collects a list of new ones, chosen by the integer type argument. newInstance turns the updates
 * into a JSON string in the arguments. ViewCreated parses that string, builds the
 * CorrectiveActionsAdapter and, for type 0, fills it with every action of every update; for any
 * other type it shows a counter that adds or removes blank rows. When isGoodToGo is called the
 * page validates, then sends a JSON array under checklist_corrective_actions through formListener,
 * built either from the review switches or from the typed descriptions.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SwitchCompat

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.CorrectiveActionStatus
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.fragment_corrective_actions_form.*

import org.json.JSONArray

class CorrectiveActionsForm : FormFragment() {
    /**
     * Type 0 selects the review of existing actions and 35 selects new-action entry in isGoodToGo;
     * any other value gets the counter layout but the review-style validation and output.
     */
    private var type = 0
    private var checklistUpdates: MutableList<ChecklistUpdate> = ArrayList()
    private var adapter: CorrectiveActionsAdapter? = null

    override fun CreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        return layoutInflater.inflate(R.layout.fragment_corrective_actions_form, viewGroup, false)
    }

    override fun ViewCreated(view: View, bundle: Bundle?) {
        super.ViewCreated(view, bundle)
        type = arguments?.getInt("type", 0) ?: 0

        // A missing res key falls back to "[]", which gives no updates.
        val res = arguments?.getString("res", "[]")
        val array = JSONArray(res)
        if (array.length() > 0) {
            val list: List<ChecklistUpdate> = (0 until array.length()).map { i ->
                ChecklistUpdate.fromJSON(Utils.getJSONObject(array, i))
            }
            checklistUpdates.addAll(list)
        }

        // The row callback only ever enables Next; a false flag is ignored.
        adapter = CorrectiveActionsAdapter(myActivity(), type) { enable, correctiveAction ->
            if (enable) formListener?.enableNext()
        }
        recycler.adapter = adapter
        recycler.setHasFixedSize(true)

        // Each counter step adds or removes one blank row, e.g. going from 1 to 2 adds a second
        // field and going back to 1 removes it.
        counter.onValueChange = { last: Int, newAmount: Int ->
            if (newAmount > last) adapter?.addField()
            else adapter?.removeField()
            formListener?.enableNext()
        }

        if (type == 0) {
            counter.visibility = View.GONE
            pagePrompt.text = getString(R.string.what_is_the_status_of_the_previous_corrective_actions)


            //build corrective action list
            val correctiveActions: MutableList<ChecklistCorrectiveAction> = java.util.ArrayList()
            // Flattens the actions of all updates in order, so two updates with 2 and 3 actions
            // give 5 rows.
            for (checklistUpdate in checklistUpdates) {
                correctiveActions.addAll(checklistUpdate.checklistCorrectiveActions)
            }
            adapter?.setAllItems(correctiveActions)
        } else {
            pagePrompt.text =
                getString(R.string.please_provide_a_list_of_all_new_corrective_actions_to_be_taken)
            counter.visibility = View.VISIBLE
            counter.setValue(1)
        }
    }

    override fun isGoodToGo(): Boolean {
        val validInputs: Boolean = if (type == 35) {
            // Reads each action's text from adapter data, which its row keeps as the user types,
            // so rows scrolled off screen are checked too.
            val statePassed = adapter?.items.orEmpty().all { !it.description.isNullOrEmpty() }

            if (!statePassed) toast(getString(R.string.fill_in_empty_fields))
            statePassed
        } else {
            super.isGoodToGo()
        }

        // Nothing is sent to formListener when validation fails.
        if (validInputs) {
            val correctiveActions = if (type == 35) {
                generateCorrectiveActions()
            } else {
                getCorrectiveActions()
            }
            formListener?.updateFormData("checklist_corrective_actions", correctiveActions)
        }
        return validInputs
    }

    /**
     * Builds the review output. Actions that are already resolved are left out, and each remaining
     * one is sent as its JSON, with status set to resolved when its row's switch is on. Example:
     * with three actions, where the second is already resolved and the third's switch is on, the
     * result has two entries and the third is marked resolved.
     */
    private fun getCorrectiveActions(): JSONArray {
        val array = JSONArray()
        if (adapter?.items != null) {
            for ((i, correctiveActionBinding) in adapter!!.items.withIndex()) {
                if (correctiveActionBinding?.status != CorrectiveActionStatus.resolved) {
                    val correctiveActionJson = correctiveActionBinding?.toJson()

                    if (correctiveActionJson != null) {
                        var finished = false
                        // A row without a bound view holder makes this lookup throw; the error
                        // goes to ExceptionHandler and the action keeps its own status.
                        try {
                            finished = recycler.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<SwitchCompat>(R.id.check).isChecked
                        } catch (e: Exception) {
                            ExceptionHandler.handleAndContinue(e, correctiveActionJson, adapter?.items, i)
                        }

                        if (finished) {
                            correctiveActionJson.put("status", CorrectiveActionStatus.resolved.toKey())
                        }
                        array.put(correctiveActionJson)
                    }
                }
            }
        }
        return array
    }

    /**
     * Example: the descriptions " Fix railing " and "Add signs" give two objects, the first
     * trimmed to "Fix railing", both with status open.
     */
    private fun generateCorrectiveActions(): JSONArray {
        val array = JSONArray()

        // Every action in the adapter, on screen or not, becomes a new action with status open.
        adapter?.items.orEmpty().map { correctiveAction ->
            val notResolved2ResolvedCA = Utils.jo(
                "description", correctiveAction.description.trim(),
                "status", CorrectiveActionStatus.open.toKey()
            )
            array.put(notResolved2ResolvedCA)
        }
        return array
    }

    companion object {
        fun newInstance(
            type: Int,
            checklistUpdates: List<ChecklistUpdate>?
        ): CorrectiveActionsForm {
            val fragment = CorrectiveActionsForm()

            val args = Bundle()
            args.putSerializable("type", type)

            // Without updates no res key is set, and ViewCreated then falls back to an empty list.
            if (checklistUpdates != null) {
                val array = JSONArray()
                for (checklistUpdate in checklistUpdates) {
                    array.put(checklistUpdate.raw)
                }
                args.putSerializable("res", array.toString())
            }

            fragment.arguments = args
            return fragment
        }
    }
}
