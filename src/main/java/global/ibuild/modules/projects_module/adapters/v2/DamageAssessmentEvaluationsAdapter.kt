/*
 * Shows damage assessment evaluations grouped by category, one row per inner list. Each row titles
 * itself with the category and fills its own nested list with a
 * DamageAssessmentEvaluationItemAdapter built from that group's evaluations.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.projects_module.models.DamageAssessmentEvaluation

class DamageAssessmentEvaluationsAdapter(private val groupedEvaluations: List<List<DamageAssessmentEvaluation>>)
    : RecyclerView.Adapter<DamageAssessmentEvaluationsAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_assessment_evaluation, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = groupedEvaluations.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(groupedEvaluations[position])
    }


    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView){

        fun bind(evaluations: List<DamageAssessmentEvaluation>){
            // The title comes from the group's first element, so every inner list must be
            // non-empty or binding throws. It also assumes all items in a group share one
            // category.
            itemView.findViewById<TextView>(R.id.title).text = evaluations[0].evaluationItem.evaluationCategory

            val recycler = itemView.findViewById<IbuildRecyclerView>(R.id.recycler)

            recycler.setHasFixedSize(true)
            // A new item adapter is built on every bind, so a recycled row shows only its current
            // group.
            recycler.adapter = DamageAssessmentEvaluationItemAdapter(evaluations)
        }

    }



}
