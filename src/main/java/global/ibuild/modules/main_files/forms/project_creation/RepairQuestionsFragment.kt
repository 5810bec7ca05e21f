/*
 * Form step that lists repair questions for one of two stages and requires at least one answer
 * before the form moves on. On view creation it reads the stage argument, attaches a
 * RepairQuestionsAdapterNew and builds questions from the session's repair category JSON.
 * First-stage questions come from categories matching the selected service ids; second-stage ones
 * come from categories matching the answers the first stage saved. isGoodToGo stores the adapter's
 * selectedOptions in session.repairSelectedQuestions, which is the list the second stage reads. A
 * stage that yields no questions asks the form listener to skip steps.
 */
package global.ibuild.modules.main_files.forms.project_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import global.ibuild.R
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.RepairCategoryModel
import global.ibuild.modules.projects_module.models.RepairQuestionsModel
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_repair_questions.*

import org.json.JSONException
import org.json.JSONObject

/**
 *
 * Use the [RepairQuestionsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RepairQuestionsFragment : FormFragment() {

    private lateinit var stage: String

    private var adapter: RepairQuestionsAdapterNew? = null

    private val session = SessionManager.session()
    private val TAG = this.javaClass.simpleName

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_repair_questions, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Missing arguments and a missing key both fall back to "first".
        stage = arguments?.getString("stage", "first") ?: "first"

        // The activity is passed because the adapter casts its context to FragmentActivity to show
        // its dialog; activity!! throws if the fragment is not attached.
        adapter = RepairQuestionsAdapterNew(activity!!, stage)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        if (formListener != null) {
            formListener!!.enableNext()
        }

        val jsonObject = session.projectRepairCategory
        // Any stage other than "first" or "second" loads no questions and leaves the list empty.
        when (stage) {
            "first" -> getSelectedQuestions(jsonObject)
            "second" -> getSecondSelectedQuestions(jsonObject)
        }
    }

    /**
     * For each selected service id, scans every "data" entry and turns each entry whose
     * category_id equals that id into a question carrying that id and first_question. A
     * JSONException on one id is caught, and the loop goes on with the next id.
     */
    private fun getSelectedQuestions(jsonObject: JSONObject?) {
        val arrayOfSelectedIds = session.selectedItemsServicesIDs
        val items = arrayListOf<RepairQuestionsModel>()
        if (arrayOfSelectedIds != null && arrayOfSelectedIds.length() > 0) {
            for (i in 0 until arrayOfSelectedIds.length()) {
                try {
                    val jsonId = arrayOfSelectedIds.getLong(i)

                    if (jsonObject != null) {
                        val data = jsonObject.getJSONArray("data")

                        for (j in 0 until data.length()) {
                            val repairCat = RepairCategoryModel.fromJson(data.getJSONObject(j))
                            val model = RepairQuestionsModel()
                            if (repairCat.category_id == jsonId) {
                                model.id = repairCat.category_id
                                model.question = repairCat.first_question
                                if (!items.contains(model)) {
                                    items.add(model)
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        adapter?.clear()
        adapter?.items?.addAll(items)
        adapter?.notifyDataSetChanged()

        // With nothing to ask here, two steps are skipped, one more than the second stage skips
        // when it is empty.
        if (items.isEmpty()) {
            formListener?.skipSteps(2)
        }
    }

    /**
     * Each saved first-stage answer is matched to "data" entries by sub_category_id, and the
     * question takes second_question_id and second_question. Answers that lead to the same
     * second_question_id give a single row, and entries without a second question are left out.
     */
    private fun getSecondSelectedQuestions(jsonObject: JSONObject) {
        val arrayOfSelectedIds = session.repairSelectedQuestions
        val items = arrayListOf<RepairQuestionsModel>()
        if (arrayOfSelectedIds.size > 0) {
            for (i in arrayOfSelectedIds.indices) {
                try {
                    val data = jsonObject.getJSONArray("data")

                    for (j in 0 until data.length()) {
                        val repairCat = RepairCategoryModel.fromJson(data.getJSONObject(j))

                        val model = RepairQuestionsModel()
                        if (repairCat.sub_category_id == arrayOfSelectedIds[i].sub_category_id) {
                            model.id = repairCat.second_question_id
                            model.question = repairCat.second_question
                            if (!containsValue(repairCat,items)) {
                                if (repairCat.second_question != null) {
                                    items.add(model)
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        adapter?.clear()
        adapter?.items?.addAll(items)
        adapter?.notifyDataSetChanged()

        if (items.isEmpty()) {
            formListener?.skipSteps(1)
        }
    }

    /**
     * Compares against second_question_id, so it only fits second-stage items, whose id holds that
     * value.
     */
    private fun containsValue(
        repairCat: RepairCategoryModel,
        items: List<RepairQuestionsModel>
    ): Boolean {
        for (object1 in items) {
            if (object1.id == repairCat.second_question_id) return true
        }
        return false
    }

    override fun isGoodToGo(): Boolean {
        var good = true
        // Cleared even when there are no items, so answers left over from a row's dialog are not
        // kept.
        adapter?.checkedAnswers?.clear()
        if (adapter != null) {
            // with no questions to answer there is nothing to check
            if (adapter!!.items.size != 0) {
                adapter!!.checkedAnswers.addAll(adapter!!.selectedOptions)
                // In the second stage this overwrites the first-stage answers saved here earlier.
                session.repairSelectedQuestions = adapter!!.checkedAnswers
                if (adapter!!.checkedAnswers.size <= 0) {
                    good = false
                }
            }
        } else {
            good = false
        }
        // The toast appears only while isAlive, but the false result is returned either way.
        if (!good) if (isAlive) Utils.toast(
            context,
            getString(R.string.please_fill_in_above_questions)
        )
        return good
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param stage the questions stage, "first" or "second".
         * @return A new instance of fragment RepairQuestionsFragment.
         */
        fun newInstance(stage: String) =
            RepairQuestionsFragment().apply {
                // Reuses any existing arguments bundle instead of replacing it.
                arguments = (this.arguments ?: Bundle()).apply {
                    putString("stage", stage)
                }
            }
    }
}
