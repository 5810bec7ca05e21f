/*
 * Shows the map page of the hardware pager: one marker per hardware plus a horizontal card list,
 * where tapping a card animates the camera to that hardware. The data (through initData) and the
 * GoogleMap (through onMapReady) can arrive in either order. The hardwares list holds the parsed
 * data between them. setMarkers draws it only once mMap is set, so whichever of the two arrives
 * last produces the markers.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.content.Context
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
import global.ibuild.modules.fundimjanja.Adapters.DrawerHardwareAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.POJOs.Hardware

import kotlinx.android.synthetic.main.fragment_my_hardwares_map.*

import org.json.JSONArray
import org.json.JSONException

class MyHardwaresMap : BaseFragment(), OnMapReadyCallback {
    var adapter: DrawerHardwareAdapter? = null
    var mMap: GoogleMap? = null
    /**
     * Holds parsed data until the map is ready, so onMapReady can draw data that arrived earlier.
     */
    private val hardwares: MutableList<Hardware> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) is never filled: MyHardwaresMain
        // fills the new page it made. It is removed, so the pager shows that one.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_my_hardwares_map, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The tag argument is ignored here, so any tap only moves the camera.
        adapter = DrawerHardwareAdapter(myActivity() as Context,
                listener = { hardware, next -> moveToHardware(hardware) })

        adapter?.viewType = 3

        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(myActivity() as Context, LinearLayoutManager.HORIZONTAL, false)

        (childFragmentManager
                .findFragmentById(R.id.mapFragment) as SupportMapFragment?)?.getMapAsync(this)

    }

    /**
     * Clears the stored list before parsing. All objects are mapped first and only then added, so
     * a JSONException on any element leaves the list empty. Null data also empties the list, and a
     * ready map then has its markers and cards removed.
     */
    @Throws(JSONException::class)
    fun initData(data: String?) {
        hardwares.clear()

        data?.let {
            val arr = JSONArray(data)
            (0 until arr.length()).map{ Hardware.fromJson(arr.getJSONObject(it)) }.forEach { hardwares.add(it) }
        }

        setMarkers()
    }

    /**
     * Does nothing until onMapReady has set mMap. Otherwise it clears the old markers and cards
     * and rebuilds both from the stored list.
     */
    private fun setMarkers() {
        mMap?.let { map ->
            map.clear()
            adapter?.clear()
            hardwares.forEach {

                // A missing coordinate becomes 0.0; for example, a null latitude with longitude
                // 36.8 places the marker at (0.0, 36.8).
                val marker = map.addMarker(MarkerOptions()
                        .position(LatLng(it.latitude ?: 0.0, it.longitude ?: 0.0))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker)))

                // The marker tag carries the Hardware object.
                marker.tag = it

                adapter?.add(it, 0)
            }

            // Centres on the first hardware in the parsed order.
            if (hardwares.isNotEmpty()) moveToHardware(hardwares[0])
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap
        mMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

        setMarkers()
    }

    /**
     * Uses the same 0.0 fallback as the markers and zooms to level 12; it does nothing before the
     * map is ready.
     */
    private fun moveToHardware(hardware: Hardware) {
        val location = LatLng(hardware.latitude ?: 0.0, hardware.longitude ?: 0.0)
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 12f))
    }

    companion object {

        /**
         * Stores data under the "data" argument key.
         */
        fun newInstance(data: String?): MyHardwaresMap {
            val fragment = MyHardwaresMap()
            val bundle = Bundle()
            bundle.putString("data", data)
            fragment.arguments = bundle
            return fragment
        }
    }
}
