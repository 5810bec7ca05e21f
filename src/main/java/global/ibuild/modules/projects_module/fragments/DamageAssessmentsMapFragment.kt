/*
 * Shows damage assessments both as a horizontal card list and as markers on a Google map, keeping
 * the two in step. ViewCreated finds the child map fragment, requests the map asynchronously and
 * builds the adapter, whose click listener pans the map; onMapReady later stores the map in mMap.
 * setData feeds the adapter, redraws one marker per assessment and centres on the first one, so
 * ViewCreated must already have run, and markers appear only if the map has arrived by then.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.projects_module.adapters.v2.DamageAssessmentsAdapter
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ListingViewType

class DamageAssessmentsMapFragment : BaseFragment(),
    OnMapReadyCallback {

    /**
     * Null until onMapReady runs; every map call uses a safe call, so map work attempted earlier
     * is skipped rather than failing.
     */
    private var mMap: GoogleMap? = null

    private lateinit var assessmentsAdapter: DamageAssessmentsAdapter

    override fun CreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_miyamoto_assessments_map, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        val mapFragment = childFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

        // Tapping a card in the list pans the map to that assessment's building.
        assessmentsAdapter =
            DamageAssessmentsAdapter(
                myActivity(),
                ListingViewType.MAP,
                object : DamageAssessmentsAdapter.AssessmentsListener {
                    override fun onAssessmentClicked(assessment: DamageAssessment) {
                        moveToAssessment(assessment)
                    }

                }
            )

        requireView()
            .findViewById<IbuildRecyclerView>(R.id.recycler)
            .apply {
                setHasFixedSize(true)
                // Horizontal orientation lays the cards out in one scrolling row.
                layoutManager = IBuildLinearLayoutManager(myActivity(), RecyclerView.HORIZONTAL, false)
                adapter = assessmentsAdapter
            }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
    }

    fun setData(data : List<DamageAssessment>) {

        assessmentsAdapter.addData(data)

        // Clearing first removes markers from any earlier call, so repeated setData calls do not
        // pile duplicate markers onto the map.
        mMap?.clear()

        data.forEach {

            // Each marker carries its assessment as its tag, so code that handles markers can
            // recover which assessment a marker stands for.
            mMap
                ?.addMarker(
                    MarkerOptions()
                        .position(LatLng(it.building.lat.toDouble(), it.building.lng.toDouble()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker))
                )
                ?.tag = it
        }

        // After the markers are placed, the camera centres on the first assessment in the list.
        moveToAssessment(data[0])

    }

    private fun moveToAssessment(assessment: DamageAssessment) {
        // animateCamera moves the view smoothly instead of jumping, and zoom level 12 frames
        // roughly a city-sized area around the building.
        mMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(assessment.building.lat.toDouble(), assessment.building.lng.toDouble()),
                12f
            )
        )
    }

}
