/*
 * Shows one damage assessment: a posting button coloured by the final posting that opens the
 * evaluations screen, the damage percentage, the demolition complexity, grouped further actions
 * and structural attributes. The assessment is read lazily from the fragment arguments set by
 * newInstance. ViewCreated wires the button and calls loadData, which fills the header fields and
 * then calls loadFurtherActions. loadFurtherActions builds its groups through filterActions. Both
 * lists go to the same adapter in TITLE mode.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.projects_module.activities.DamageAssessmentEvaluationsActivity
import global.ibuild.modules.projects_module.adapters.v2.DamageAssessmentsDetailsAdapter
import global.ibuild.modules.projects_module.models.Building
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.fragment_damage_assessment_details.view.*

class DamageAssessmentDetailsFragment : BaseFragment() {

    // Read on first use, so the arguments must already hold an "assessment" entry; a missing or
    // differently typed entry fails at the cast.
    private val damageAssessment by lazy { requireArguments().getSerializable("assessment") as DamageAssessment }
    private  val TAG = this::class.java.simpleName

    companion object{
        /**
         * The assessment goes in the arguments, so a fragment the system restores (rotation,
         * process restore) still has it.
         */
        fun newInstance(assessment: DamageAssessment) : DamageAssessmentDetailsFragment{
            val fragment = DamageAssessmentDetailsFragment()
            fragment.arguments = Bundle().apply { putSerializable("assessment", assessment) }
            return fragment
        }
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_damage_assessment_details, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // Relies on the inflated layout being attached as this.view; the view!! calls in the other
        // methods depend on the same thing.
        this.view!!.details.setOnClickListener {
            val intent = Utils.Intent(myActivity(), DamageAssessmentEvaluationsActivity::class.java)
            // The whole assessment is handed to the evaluations screen under ExtrasTag.assessment.
            Utils.putIntentExtra(intent, ExtrasTag.assessment, damageAssessment)
            Utils.startActivity(myActivity(), intent)
        }
        loadData()
    }

    private fun loadData(){
        val building: Building = damageAssessment.building
        // Only the exact, case-sensitive string "safe" gets the green button; any other value,
        // such as "Safe", falls into the unsafe red branch.
        when(damageAssessment.finalPosting){
            "safe"->{
                view!!.details.text = "${getString(R.string.safe)} (${getString(R.string.view_details)})"
                view!!.details.background =
                    ContextCompat.getDrawable(myActivity(), R.drawable.btn_green_active)
            }
            else->{
                view!!.details.text = "${getString(R.string.unsafe)} (${getString(R.string.view_details)})"
                view!!.details.background =
                    ContextCompat.getDrawable(myActivity(), R.drawable.btn_red_clock_out)
            }
        }
        // A damage of 40 displays as "40%".
        view!!.estimateDamage.text = "${damageAssessment.damage.toString()}%"
        view!!.demolitionComplexity.text = damageAssessment.demolitionComplexity
        loadFurtherActions()

        //Structure Info
        val structure: List<GridSelection> = mutableListOf<GridSelection>().apply {
            // Each remaining attribute becomes a group titled by its type with a single child
            // holding its name. For example, type "Roof" with name "Gable" yields group "Roof"
            // containing "Gable".
            val structuralAttributes = building.structuralAttributes.filter { it.attributeType != "Primary Occupancy" && it.attributeType != "Type of Construction" }
            addAll(    structuralAttributes.map { Attribute ->
                val attributeTitle = Attribute.attributeType
                val attributeData = mutableListOf<GridSelection>().apply {
                    add(GridSelection(title = Attribute.attributeName))
                }
                GridSelection(title =  attributeTitle, value = attributeData)
            })

        }
        //Vulnerabilities Info
        view!!.vulnerabilityRecycler.setHasFixedSize(true)
        view!!.vulnerabilityRecycler.adapter = DamageAssessmentsDetailsAdapter(
            structure,
            DamageAssessmentsDetailsAdapter.Type.TITLE
        )



    }

    private fun loadFurtherActions(){
        //Further Actions Info
        val furtherActions = mutableListOf<GridSelection>()
        // Filters match by substring, so one action whose type contains more than one keyword
        // appears in more than one group. Groups are added in the fixed order barricades, other,
        // detailed evaluation.
        val barricades = filterActions("barricade")
        if(barricades.isNotEmpty()){
            furtherActions.add(GridSelection(title = "Barricades Required", value = barricades, iconRes = R.drawable.ic_barricade))
        }
        val recommendations = filterActions("other")
        if(recommendations.isNotEmpty()){
            furtherActions.add(GridSelection(title = "Other Recommendations", value = recommendations, iconRes = R.drawable.ic_recommendations))
        }
        val evaluation = filterActions("detailed evaluation")
        if(evaluation.isNotEmpty()){
            furtherActions.add(GridSelection(title = "Detailed Evaluation", value = evaluation, iconRes = R.drawable.ic_clipboard))
        }


        // The header, divider and list are hidden only when all three groups are empty. The
        // adapter is still set below, with an empty list.
        if(barricades.isEmpty() && recommendations.isEmpty() && evaluation.isEmpty()){
            hideViews(myActivity(), view!!.view1, view!!.further_actions, view!!.actionsRecycler)
        }


        view!!.actionsRecycler.setHasFixedSize(true)
        view!!.actionsRecycler.adapter = DamageAssessmentsDetailsAdapter(
                furtherActions,
                DamageAssessmentsDetailsAdapter.Type.TITLE
            )
    }

    private fun filterActions(type : String) : List<GridSelection>{
       // Matching lowercases the type, but the split below uses the original text. "Barricade -
       // Front door" gives the title "Front door", and "a-b-c" keeps only "b". A type without a
       // hyphen uses the action's comment as its title.
       return damageAssessment.damageAssessmentActions.filter { it.type.toLowerCase().contains(type) }
            .map {
                if(it.type.contains("-")) {
                    GridSelection(title = it.type.split("-")[1].trim())
                }else {
                    GridSelection(title = it.comment)
                }
            }
    }

}
