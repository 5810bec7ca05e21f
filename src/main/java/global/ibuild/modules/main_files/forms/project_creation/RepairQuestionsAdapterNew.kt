/*
 * Shows one row per repair question and lets the user answer it by tapping the row. The tap opens
 * a RepairProjectBottomFragment, and each choice made there toggles a RepairCategoryModel in or
 * out of checkedAnswers. After each toggle the row's text is rewritten from checkedAnswers and
 * those answers are merged into selectedOptions. checkedAnswers is emptied whenever a row is
 * opened, so it holds only the current row's answers, while selectedOptions keeps answers from
 * every row until clear() is called.
 */
package global.ibuild.modules.main_files.forms.project_creation

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.projects_module.fragments.project_details.RepairProjectBottomFragment
import global.ibuild.modules.projects_module.interfaces.OnChooseListener
import global.ibuild.modules.projects_module.models.RepairCategoryModel
import global.ibuild.modules.projects_module.models.RepairQuestionsModel
import global.ibuild.modules.shared_files.IbuildClickListener

/**
 * With from equal to "first" (any case), answers are matched by equality and shown through
 * TextUtils.join; any other value matches them by second_sub_category_id and shows their
 * second_sub_category text.
 */
class RepairQuestionsAdapterNew(val context: Context, var from: String) : RecyclerView.Adapter<RepairQuestionsAdapterNew.Holder>() {

    val items: MutableList<RepairQuestionsModel> = ArrayList()
    /**
     * RepairQuestionsFragment.isGoodToGo refills this from selectedOptions before saving it to the
     * session.
     */
    val checkedAnswers: MutableList<RepairCategoryModel> = ArrayList()
    /**
     * Receives the whole of checkedAnswers after every choice, holding each answer once and
     * dropping an answer when it is deselected.
     */
    val selectedOptions: MutableList<RepairCategoryModel> = ArrayList()
    val inflater: LayoutInflater = LayoutInflater.from(context)

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_repair_question, parent, false))
    }

    override fun getItemCount(): Int = items.size

    /**
     * Resets only the answers; items stay, so the rows shown do not change.
     */
    fun clear() {
        checkedAnswers.clear()
        selectedOptions.clear()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

        val model = items[position]

        holder.itemView.findViewById<TextInput>(R.id.project_question)
            .setPrompt(model.question)

        holder.itemView.setOnClickListener(object : IbuildClickListener(this@RepairQuestionsAdapterNew) {

            override fun Click(view: View) {
                // Reopening a row starts its answers from empty, so the first choice after
                // reopening replaces the row's text instead of adding to it.
                checkedAnswers.clear()

                val fragment = RepairProjectBottomFragment.newInstance(model, from)
                fragment.isCancelable = true
                // The context must be a FragmentActivity, otherwise this cast throws
                // ClassCastException.
                fragment.show((context as FragmentActivity).supportFragmentManager, "add_repair_dialog_fragment")
                fragment.setOnChooseListener(object : OnChooseListener {
                    override fun onItemClick(model: RepairCategoryModel) {
                        val answer:String

                        if (from.equals("first", ignoreCase = true)) {
                            if (checkedAnswers.contains(model)) {
                                checkedAnswers.remove(model)

                            } else {
                                checkedAnswers.add(model)
                            }
                            // TextUtils.join writes each answer through its toString().
                            answer = TextUtils.join(", ", checkedAnswers)
                        } else {
                            // Matching by second_sub_category_id treats another instance with the
                            // same id as already chosen.
                            if (containsValue(model)) {
                                checkedAnswers.remove(model)
                            } else {
                                checkedAnswers.add(model)
                            }
                            answer = toCommaSeparatedString(checkedAnswers)
                        }
                        holder.itemView.findViewById<TextInput>(R.id.project_question).setText(answer)
                        // The tapped answer is removed first, which drops it when it was just
                        // deselected. removeAll followed by addAll then re-adds the current row's
                        // answers once each, so repeats never pile up.
                        selectedOptions.remove(model)
                        selectedOptions.removeAll(checkedAnswers)
                        selectedOptions.addAll(checkedAnswers)
                    }
                })
            }
        })
    }

    /**
     * For answers "A" and "B" the builder holds "A, B, ", and cutting the last two characters
     * gives "A, B". An empty list yields "".
     */
    fun toCommaSeparatedString(array: List<RepairCategoryModel>): String {
        var value = ""
        if (array.size > 0) {
            val sb = StringBuilder()
            for (s in array) sb.append(s.second_sub_category).append(", ")
            // drop the trailing ", " separator
            value =
                sb.delete(sb.length - 2, sb.length)
                    .toString()
        }
        return value
    }


    /**
     * Linear scan that returns true at the first answer with the same second_sub_category_id.
     */
    fun containsValue(
        repairCat: RepairCategoryModel
    ): Boolean {
        for (object1 in checkedAnswers) {
            if (object1.second_sub_category_id == repairCat.second_sub_category_id) return true
        }
        return false
    }
}
