/*
 * Shows developments as map markers with a horizontal card strip, and tapping a card animates the
 * camera to that development. The map arrives asynchronously, so setData fills the cards at once
 * and keeps the list in lastDevelopments. onMapReady then draws markers for whatever list was
 * stored, and later setData calls clear the markers and draw them again. Both paths end by
 * centering on the first development.
 */
package global.ibuild.modules.projects_module.fragments.developments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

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
import global.ibuild.modules.projects_module.adapters.v2.DevelopmentsAdapter
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ListingViewType

class DevelopmentsMapFragment : BaseFragment(), OnMapReadyCallback {

    private var mMap: GoogleMap? = null
    /**
     * Holds the latest list passed to setData, so markers can still be drawn when the map becomes
     * ready after the data.
     */
    private var lastDevelopments: List<Development>? = null
    private lateinit var developmentsAdapter: DevelopmentsAdapter
    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_miyamoto_assessments_map, container, false)

    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The map is a child fragment of this layout. If it isn't found, getMapAsync is never
        // called, so no markers are ever drawn.
        val mapFragment =
            (childFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?)
        mapFragment?.getMapAsync(this)

        // Tapping a card only moves the camera and opens no other screen.
        developmentsAdapter =
            DevelopmentsAdapter(myActivity(), ListingViewType.MAP) {
                moveToDevelopment(it)

            }

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).apply {
            setHasFixedSize(true)
            layoutManager = IBuildLinearLayoutManager(myActivity(), LinearLayoutManager.HORIZONTAL, false)
            adapter = developmentsAdapter
        }
    }


    override fun onMapReady(p0: GoogleMap) {
        mMap = p0

        mMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

        // Covers data that arrived before the map. If none has arrived yet, setData draws the
        // markers later.
        lastDevelopments?.let { showMarkers(it) }

    }

    fun setData(developments: List<Development>) {

        lastDevelopments = developments

        developmentsAdapter.addDevelopments(developments)

        // Removes markers from a previous call. Before onMapReady mMap is null, so markers and the
        // camera move are skipped here and drawn in onMapReady while the adapter still fills.
        mMap?.clear()

        showMarkers(developments)
    }

    private fun showMarkers(developments: List<Development>) {
        developments.forEach { development ->
            mMap?.addMarker(
                MarkerOptions()
                    .position(LatLng(development.latitude ?: 0.0, development.longitude ?: 0.0))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker))

            )?.apply {
                // Stores the development on the marker, so code that receives the marker can read
                // it back.
                this.tag = development
            }
        }

        // An empty list only clears the markers and the cards.
        developments.firstOrNull()?.let { moveToDevelopment(it) }
    }

    private fun moveToDevelopment(development: Development) {
        // Animates to zoom level 12, and does nothing while the map is null, as with card taps
        // made before onMapReady.
        mMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(development.latitude ?: 0.0, development.longitude ?: 0.0),
                12f
            ),
        )
    }
}
