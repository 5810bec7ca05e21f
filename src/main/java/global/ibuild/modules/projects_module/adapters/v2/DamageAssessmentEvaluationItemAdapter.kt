/*
 * Shows one row per DamageAssessmentEvaluation in a fixed list given at construction. Each row
 * gets the evaluation item's name as its title, the comments or hidden notes views, and a leading
 * icon picked from the status string. DamageAssessmentEvaluationsAdapter creates one of these for
 * each category group.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.projects_module.models.DamageAssessmentEvaluation
import global.ibuild.modules.shared_files.Utils

class DamageAssessmentEvaluationItemAdapter(private val evaluations: List<DamageAssessmentEvaluation>)
    : RecyclerView.Adapter<DamageAssessmentEvaluationItemAdapter.Holder>() {

    private val TAG = javaClass.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_assessment_evaluation_item, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = evaluations.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(evaluations[position])
    }


    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView){

        fun bind(assessment: DamageAssessmentEvaluation){

            itemView.findViewById<TextView>(R.id.title).text = assessment.evaluationItem.name

            // Treats null, empty and the literal text "null" alike as no comment. In those cases
            // both the notes text and its prefix label are hidden rather than left blank.
            if(!assessment.comments.isNullOrEmpty() && assessment.comments != "null") {
                itemView.findViewById<TextView>(R.id.notes).text = assessment.comments
            }else{
                hideViews(itemView.context, itemView.findViewById<TextView>(R.id.notes), itemView.findViewById<TextView>(R.id.notesPrefix))
            }

            Utils.LogE(TAG, "Comments: ${assessment.comments}")

            // Picks the icon from the status. "moderate" gives the moderate icon and "severe"
            // gives the error icon. Any other value, including null or a differently cased word,
            // falls back to the plain check.
            var drawable =
                    when(assessment.status){
                        "moderate" ->{
                             ContextCompat.getDrawable(itemView.context, R.drawable.ic_check_moderate)
                        }
                        "severe" ->{
                             ContextCompat.getDrawable(itemView.context, R.drawable.ic_check_error)
                        }
                        else ->{
                             ContextCompat.getDrawable(itemView.context, R.drawable.ic_check)
                        }
                    }

            // The icon is set as the relative start drawable with its own intrinsic size. It
            // therefore sits left of the title in left-to-right layouts and right of it in
            // right-to-left ones.
            itemView.findViewById<TextView>(R.id.title).setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)

        }

    }
}
