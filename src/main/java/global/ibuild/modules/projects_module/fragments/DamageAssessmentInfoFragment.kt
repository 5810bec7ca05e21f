/*
 * Shows one DamageAssessment's building: unit and floor counts, footprint, contact, address, a
 * static map thumbnail and two lists of structural attributes. newInstance stores the assessment
 * as a Serializable under "assessment" in the arguments, and the lazy property reads it back on
 * first use. When the BaseFragment ViewCreated hook runs, loadData fills every view in a single
 * pass, so it needs the view to exist already. Tapping the map opens the building's coordinates in
 * Google Maps if that app can handle the intent.
 */
package global.ibuild.modules.projects_module.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.SheetSelectionAdapter
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.shared_files.Utils

class DamageAssessmentInfoFragment : BaseFragment() {

    /**
     * Lazy, so the arguments are read only when loadData first touches it; the cast fails if the
     * fragment was built without newInstance and "assessment" is missing or holds another type.
     */
    private val damageAssessment by lazy { requireArguments().getSerializable("assessment") as DamageAssessment }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_damage_assessment_info, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // loadData goes through view!!, which is non-null only once the view has been created.
        loadData()
    }

    private fun loadData() {
        val building = damageAssessment.building

        // Any count other than 1, including 0, uses the plural format string, so 3 gives
        // R.string.units filled with 3; exactly 1 is built as "1 " plus the singular
        // R.string.unit.
        view!!.findViewById<TextView>(R.id.unhabitable).text =
            if (building.unhabitableResidentialUnits != 1) getString(R.string.units, building.unhabitableResidentialUnits) else building.unhabitableResidentialUnits.toString() + " " + getString(R.string.unit)
        view!!.findViewById<TextView>(R.id.habitable).text =
            if (building.habitableResidentialUnits != 1) getString(R.string.units, building.habitableResidentialUnits) else building.habitableResidentialUnits.toString() + " " + getString(R.string.unit)
        view!!.findViewById<TextView>(R.id.size).text = getString(R.string.sq_feet, building.footprint)
        // Floors follow the same rule, but both branches pass the count to a format string and
        // differ only in using R.string.floors or R.string.floor.
        view!!.findViewById<TextView>(R.id.floorsAbove).text =
            if (building.levelsAboveGround != 1) getString(R.string.floors, building.levelsAboveGround) else getString(
                R.string.floor, building.levelsAboveGround
            )
        view!!.findViewById<TextView>(R.id.floorsBelow).text =
            if (building.levelsBelowGround != 1) getString(R.string.floors, building.levelsBelowGround) else getString(
                R.string.floor, building.levelsBelowGround
            )
        view!!.findViewById<TextView>(R.id.contactName).text = building.buildingContact
        view!!.findViewById<TextView>(R.id.locationDescription).text = building.address
        // The image URL comes from K.staticImageURl for the building's coordinates; the same
        // placeholder drawable shows while loading and if the load fails.
        K.staticImageURl(LatLng(building.lat.toDouble(), building.lng.toDouble())).let {
            Utils.getPicasso(myActivity()).load(
                it
            )
                .error(R.drawable.map_placeholder)
                .placeholder(R.drawable.map_placeholder).into(
                    view!!.findViewById<ImageView>(R.id.mapView)
                )
        }
        Utils.setOnClickListener(view!!.findViewById<ImageView>(R.id.mapView), View.OnClickListener {
            // Geo URI centred at 0,0 whose q parameter drops a pin at lat,lng, labelled with the
            // address in parentheses.
            val gmmIntentUri = Uri.parse("geo:0,0?q=${building.lat.toDouble()},${building.lng.toDouble()}(${building.address})")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            // Because the package is set, only Maps can take the intent; this check makes the tap
            // do nothing when Maps is absent instead of startActivity throwing
            // ActivityNotFoundException.
            if (mapIntent.resolveActivity(myActivity().packageManager) != null) {
                startActivity(mapIntent)
            }
        })

        view!!.findViewById<IbuildRecyclerView>(R.id.constructionTypesRecycler).let {
            it.setHasFixedSize(true)
            // Construction types are the attributes whose attributeType is exactly "Type of
            // Construction"; this list is shown even when it is empty.
            it.adapter = SheetSelectionAdapter(
                myActivity(),
                building.structuralAttributes.filter { it.attributeType == "Type of Construction" }.map { GridSelection(title = it.attributeName) },
                itemLayout = SheetSelectionAdapter.ItemLayout.Default
            )
        }

        // Occupancy attributes are matched the same way, but an empty result hides the section
        // heading, its list and view4 instead of showing an empty list.
        building.structuralAttributes.filter { it.attributeType == "Primary Occupancy" }.map { GridSelection(title = it.attributeName) }.apply {
            if (this.isNotEmpty()){
                view!!.findViewById<IbuildRecyclerView>(R.id.residencyRecycler).let {
                    it.setHasFixedSize(true)
                    it.adapter = SheetSelectionAdapter(
                        myActivity(), this,
                        itemLayout = SheetSelectionAdapter.ItemLayout.Default
                    )
                }
            } else {
                hideViews(
                    myActivity(),
                    view!!.findViewById<TextView>(R.id.residency_details),
                    view!!.findViewById<IbuildRecyclerView>(R.id.residencyRecycler),
                    view!!.findViewById<View>(R.id.view4)
                )
            }
        }
    }

    companion object {
        fun newInstance(assessment: DamageAssessment): DamageAssessmentInfoFragment {
            val damageAssessmentInfoFragment = DamageAssessmentInfoFragment()
            // The assessment goes in the arguments, so a fragment the system restores (rotation,
            // process restore) still has it; loadData reads it as soon as the view is created.
            damageAssessmentInfoFragment.arguments = Bundle().apply { putSerializable("assessment", assessment) }
            return damageAssessmentInfoFragment
        }
    }
}
