/*
 * Lists damage assessments either as full list rows or as compact map-marker views, chosen once by
 * the constructor's ListingViewType. Callers push data through addData, which replaces everything
 * and refreshes. Binding then fills the layout matching the type, and a tap on any row hands that
 * row's assessment to the AssessmentsListener.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.devzone.fillprogresslayout.FillProgressLayout

import global.ibuild.R
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.shared_files.ListingViewType
import global.ibuild.modules.shared_files.iBUILDTextView

class DamageAssessmentsAdapter(private val context: Context,
                               private val type: ListingViewType,
                               private val callback: AssessmentsListener)
    : RecyclerView.Adapter<DamageAssessmentsAdapter.Holder>() {

    private val inflater: LayoutInflater
    private val assessments = mutableListOf<DamageAssessment>()

    init {
        this.inflater = LayoutInflater.from(context)
    }

    /**
     * Replaces the whole list instead of appending. An empty list clears the adapter, and the
     * full-refresh notify redraws every row.
     */
    fun addData(assessments: List<DamageAssessment>) {
        this.assessments.clear()
        this.assessments.addAll(assessments)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Only LIST gets the list row layout; every other type inflates the map-marker layout.
        when (type) {
            ListingViewType.LIST -> {
                val view = inflater.inflate(R.layout.row_miyamoto_assessment, parent, false)
                return Holder(view)
            }

            else -> {
                val view = inflater.inflate(R.layout.marker_project, parent, false)
                return Holder(view)
            }
        }
    }

    override fun getItemCount() = assessments.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val assessment = assessments[position]

        // Binding switches on the same type as inflation so view IDs match the inflated layout. A
        // type other than LIST or MAP binds no text, though the click listener below is still
        // attached.
        when (type) {
            ListingViewType.LIST -> {
                bindListAssessment(assessment, holder)
            }

            ListingViewType.MAP -> {
                bindMapAssessment(assessment, holder)
            }
        }

        // Reattached on every bind so a recycled view reports the assessment at its current
        // position.
        holder.itemView.setOnClickListener({ callback.onAssessmentClicked(assessment) })
    }

    private fun bindListAssessment(assessment: DamageAssessment, holder: Holder) {
        holder.itemView.findViewById<TextView>(R.id.name_mm).text = assessment.building.name
        holder.itemView.findViewById<TextView>(R.id.location_mm).text = assessment.building.address

        // The second argument animates the fill to the damage value.
        holder.itemView.findViewById<FillProgressLayout>(R.id.progressBar).setProgress(assessment.damage, true)
        // For a damage of 40 this reads as the estimate_damage string, a space, then "40%".
        holder.itemView.findViewById<iBUILDTextView>(R.id.progressValue).text = "${context.getString(R.string.estimate_damage)} ${assessment.damage}%"

        holder.itemView.findViewById<TextView>(R.id.unhabitable).text = "${assessment.building.unhabitableResidentialUnits}"
        holder.itemView.findViewById<TextView>(R.id.habitable).text = "${assessment.building.habitableResidentialUnits}"
        // The footprint number is shown with a fixed " sqft" suffix, with no unit conversion.
        holder.itemView.findViewById<TextView>(R.id.size).text = "${assessment.building.footprint} sqft"
    }


    private fun bindMapAssessment(assessment: DamageAssessment, holder: Holder) {
        holder.itemView.findViewById<TextView>(R.id.project_name_marker).text = assessment.building.name
        holder.itemView.findViewById<TextView>(R.id.location_marker).text = assessment.building.address
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)


    /**
     * Implemented by the screen that owns the list; it receives the tapped row's assessment.
     */
    interface AssessmentsListener {
        fun onAssessmentClicked(assessment: DamageAssessment)
    }
}
