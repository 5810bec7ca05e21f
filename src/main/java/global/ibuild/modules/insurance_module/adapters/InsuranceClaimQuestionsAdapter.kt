/*
 * A RecyclerView adapter for a fixed list of claim questions, with one row per question showing
 * the question and its answer. The list is given to the constructor and never changes, so there is
 * no add or clear method.
 */
package global.ibuild.modules.insurance_module.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.insurance_module.models.InsuranceQuestion

import kotlinx.android.synthetic.main.row_insurance_claim_question.view.*

class InsuranceClaimQuestionsAdapter(private val questions: List<InsuranceQuestion>): RecyclerView.Adapter<InsuranceClaimQuestionsAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_insurance_claim_question, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(questions[position])
    }

    inner class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(question: InsuranceQuestion) {
            itemView.question.text = question.question
            // When a question has no response the answer is set to null, and the TextView then
            // shows nothing.
            itemView.answer.text = question.response?.response
        }
    }
}
