/*
 * Shows a set of projects both as markers on a Google map and in a horizontal list, keeping the
 * two in step. View setup builds the list adapter and requests the map asynchronously. initData
 * parses a JSON array into the project list, and setMarkers redraws the markers and refills the
 * adapter, but only once onMapReady has stored the map. Data and map readiness can arrive in
 * either order, so both initData and onMapReady call setMarkers, and the later one does the
 * drawing.
 */
package global.ibuild.modules.projects_module.fragments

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
import global.ibuild.modules.projects_module.adapters.v2.ProjectListingAdapter
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONArray
import org.json.JSONException

class ProjectsListingMap : BaseFragment(), OnMapReadyCallback {

    var adapter: ProjectListingAdapter? = null
    /**
     * Source list for both the markers and the adapter; initData replaces its contents and
     * setMarkers copies it into the adapter.
     */
    private var projects: MutableList<Projects_Model> = ArrayList()
    private val session: SessionManager = SessionManager.session()
    /**
     * Stays null until onMapReady runs, so every map use first checks it.
     */
    var mMap: GoogleMap? = null

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_hardwares_map, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)


        adapter = ProjectListingAdapter(
            myActivity(),
            object : ProjectListingAdapter.ProjectListener {
                override fun onMainClick(project: Projects_Model?) {
                    // The adapter's main-click callback centres the map on that project; a null
                    // project throws here.
                    moveToProject(project!!)
                }

                override fun onActionButton(project: Projects_Model?, action: ProjectListingAdapter.Action) {
                }
            }
        )
        adapter?.viewType = 2
        getView()!!.findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        // A horizontal layout makes the list a row of cards under or over the map.
        getView()!!.findViewById<IbuildRecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(myActivity(), LinearLayoutManager.HORIZONTAL, false)
        // The map is a child fragment of this layout; if it is not found, getMapAsync is never
        // called, mMap stays null and no markers or list items appear.
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    @Throws(JSONException::class)
    fun initData(data: String?) {
        // Clearing first means null data yields an empty list, and setMarkers then empties the map
        // and adapter; a JSONException mid-parse leaves a partial list and skips setMarkers.
        projects.clear()
        if (data != null) {
            val jsonArray = JSONArray(data)
            (0 until jsonArray.length())
                .map { i -> jsonArray.getJSONObject(i) }
                .map { Projects_Model.fromJson(it,session) }
                .map { it!! }
                .forEach { projects.add(it) }
        }
        setMarkers()
    }

    private fun setMarkers() {
        if (mMap != null) {
            mMap!!.clear()
            // The adapter is emptied and refilled only here, so the list shows exactly the
            // projects that got markers.
            adapter?.projects?.clear()
            adapter?.notifyDataSetChanged()
            for (project in projects) {
                // A missing coordinate falls back to 0.0, so a project with no latitude or
                // longitude is placed at 0,0.
                val marker = mMap!!.addMarker(
                    MarkerOptions().position(
                        LatLng(
                            project.projectLatitude ?: 0.0,
                            project.projectLongitude ?: 0.0
                        )
                    )
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker))
                )
                // Tagging the marker with its project ties each marker back to its data.
                marker!!.tag = project
            }
            if (projects.isNotEmpty())
                // After loading, the camera goes to the first project in the array.
                moveToProject(projects[0])
            adapter?.projects?.addAll(projects)
            adapter?.notifyDataSetChanged()
        }
    }

   companion object {
        /**
         * Stores the raw JSON string in the arguments under the key "data".
         */
        fun newInstance(data: String?): ProjectsListingMap {
            val projectsListingMap = ProjectsListingMap()
            val args = Bundle()
            args.putString("data", data)
            projectsListingMap.arguments = args
            return projectsListingMap
        }
    }
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        mMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
        setMarkers()
    }

    /**
     * Animates to zoom level 12 on the project; does nothing while the map is not ready.
     */
    private fun moveToProject(project: Projects_Model) {
        if (mMap != null)
            mMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        project.projectLatitude ?: 0.0,
                        project.projectLongitude ?: 0.0
                    ), 12f
                )
            )
    }
}
