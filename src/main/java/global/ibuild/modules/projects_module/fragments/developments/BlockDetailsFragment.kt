package global.ibuild.modules.projects_module.fragments.developments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonArrayRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.main_files.custom_views.PhotoItem
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.BlockUnitsAdapter
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.DevelopmentBlock
import global.ibuild.modules.projects_module.models.DevelopmentBlockType
import global.ibuild.modules.projects_module.models.DevelopmentUnitType
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class BlockDetailsFragment : BaseFragment() {
    /**
     * Read once, on first access, from the "block" argument; it is null when the argument is
     * missing or is not a DevelopmentBlock, so every read below uses safe calls and falls back to
     * 0 or null text.
     */
    private val block by lazy { arguments?.getSerializable("block") as? DevelopmentBlock }
    /**
     * Filled once in ViewCreated and read by both initDocuments (the file list) and setMarkers
     * (the map pins), so both views show the same documents.
     */
    private val docs = mutableListOf<Document>()
    /**
     * Stays null until the map callback fires; setMarkers does nothing to the map before then.
     */
    private var mMap: GoogleMap? = null
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_block_details, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The date row is set only when updatedAt is present; otherwise the row keeps its layout
        // text.
        block?.updatedAt?.also {
            requireView().findViewById<PhotoItem>(R.id.last_updated).setName(Utils.dateFromUserString(it).pretty())
        }
        requireView().findViewById<PhotoItem>(R.id.units).setName((block?.units?.size ?: 0).toString())
        // The floor count and the blockType text are provisional: initBlockType overwrites both
        // with the block type's values once the server answers.
        requireView().findViewById<PhotoItem>(R.id.floors).setName((block?.numberOfFloors ?: 0).toString())
        requireView().findViewById<TextView>(R.id.blockType).text = block?.description
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(false)
        // Clearing before adding keeps docs equal to the block's documents if the view is created
        // again on the same fragment instance.
        block?.documents?.also {
            docs.clear()
            docs.addAll(it)
            initDocuments()
        }

        // The map is a child fragment of this layout, so it is looked up through
        // childFragmentManager; the cast fails if R.id.map holds another fragment type.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap?) {
                mMap = googleMap
                // docs was filled synchronously above, so the pins drawn here already match the
                // document list.
                setMarkers()
            }
        })
        getData()
    }

    private fun setMarkers() {
        // Removing earlier markers keeps repeated calls from stacking duplicate pins.
        mMap?.clear()
        var latLng: LatLng? = null;
        docs.forEach { project ->
            latLng = LatLng(project.lat, project.lng)
            mMap?.addMarker(
                MarkerOptions()
                    .position(latLng!!)
                    .title(project.name)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker))
            )
        }

        // The camera centres on the last document's position at zoom 12; with two documents it
        // goes to the second one. With no documents latLng stays null and the camera does not
        // move.
        latLng?.also { mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 12f)) }
    }

    private fun initDocuments() {
        // A null adapter means this is the first setup, so the spacing decoration is added only
        // once and does not widen on later calls.
        if (requireView().findViewById<RecyclerView>(R.id.docsRecycler).adapter == null)
            requireView().findViewById<RecyclerView>(R.id.docsRecycler).addItemDecoration(SpacesItemDecoration(8))
        // Only documents whose isIs_image is false are listed; tapping one hands it to
        // ProjectUtils to start a download.
        requireView().findViewById<RecyclerView>(R.id.docsRecycler).adapter =
            MediaAdapter(myActivity(),
                docs.filterNot { it.isIs_image }.toMutableList(), 0, true) {
                ProjectUtils.InitializeFileDownload(it, myActivity())
            }.apply { notifyDataSetChanged() }

        // The count uses the same filter as the adapter, so with 5 documents of which 2 are images
        // both the list and the label show 3.
        requireView().findViewById<TextView>(R.id.docs_tag)
            .text = getString(R.string.documents_args, docs.filterNot { it.isIs_image }.size.toString())
    }


    private fun getData() {
        // The list-query body takes an array of resource URLs; here it holds one, the block's
        // type.
        val array = arrayOf(
            AppConfig.SERVER() + "developmentblocktypes/" + block?.block_type_id
        )
        val body = Utils.makeSimpleListQueryBody(SessionManager.session(), *array)
        showProgress(getString(R.string.loading_data___))

        val myReq: IbuildJsonArrayRequest =
            Utils.makeSimpleListQuery(SessionManager.session(), this@BlockDetailsFragment,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(jObj: JSONObject) {
                        try {
                            // The response's data array holds one result per requested URL, in
                            // order. Element 0 is the block-type result, and that element carries
                            // its own status and data.
                            jObj.optJSONArray("data")?.also { data ->
                                val index = 0
                                val arr = Utils.getJSONObject(data, index)
                                initBlockType(arr!!)
                            }
                        } catch (e: Exception) {
                            // Exceptions for which Utils.unattached returns true are dropped
                            // without reporting. Any other exception is reported together with the
                            // request body and the response.
                            if (!Utils.unattached(e))
                                ExceptionHandler.handleAndContinue(e, this, this, body, jObj)
                        }
                        // The progress indicator is hidden whether parsing succeeded or threw.
                        hideProgress()
                    }
                }, body)
        myReq.retryPolicy = DefaultRetryPolicy(0, 1, 1f);
        AppController.getInstance().addToRequestQueue(myReq)

    }

    /**
     * res is a single per-URL result. It is checked for success first, and only the first object
     * of its own data array is parsed.
     */
    private fun initBlockType(res: JSONObject) {
        val success = AppConfig.isResponseGoodToProceed_Without_Message(res, myActivity())
        if (success) {
            Utils.getJSONArray(res, "data")?.also { data ->
                if (data.length() > 0) {
                    DevelopmentBlockType.fromJson(Utils.getJSONObject(data, 0))?.also { project ->
                        requireView().findViewById<TextView>(R.id.blockType).text = project.name
                        requireView().findViewById<PhotoItem>(R.id.floors)
                            .setName(project.numberOfFloors.toString())
                        // The unit-type query starts only after a block type parses, so a failed
                        // or empty block-type result leaves the units list empty.
                        getUnitTypes(project)
                    }
                }
            }
        }
    }

    private fun getUnitTypes(blockType: DevelopmentBlockType?) {
        val ids = mutableListOf<String>()
        // One URL is built per unit type id. A null blockType or an empty id list yields a query
        // with no URLs.
        blockType?.unitTypeIds?.forEach { ids.add(AppConfig.SERVER() + "developmentunittypes/$it") }
        val body = Utils.makeSimpleListQueryBody(SessionManager.session(), *ids.toTypedArray())
        showProgress(getString(R.string.loading_data___))
        val myReq: IbuildJsonArrayRequest =
            Utils.makeSimpleListQuery(SessionManager.session(), this@BlockDetailsFragment, object : Response.Listener<JSONObject> {
                override fun onResponse(jObj: JSONObject) {
                    try {
                        // Each per-URL result is kept only if it passes the success check and has
                        // a non-empty data array. Its first object is then parsed, and nulls are
                        // dropped. For ids [3, 7], where the result for 7 has empty data, only
                        // type 3 is shown.
                        jObj.optJSONArray("data")?.also { data ->
                            val units = data
                                .asList()
                                .filter { AppConfig.isResponseGoodToProceed_Without_Message(it, myActivity()) && Utils.getJSONArray(it, "data") != null }
                                .filter { Utils.getJSONArray(it, "data")!!.length() > 0 }
                                .map { Utils.getJSONArray(it, "data")!!.getJSONObject(0) }
                                .mapNotNull { DevelopmentUnitType.fromJson(it) }

                            // A new adapter is made on every response and replaces any earlier one
                            // on the recycler. It is attached first, then filled, then refreshed.
                            BlockUnitsAdapter(myActivity()).run {
                                requireView().findViewById<RecyclerView>(R.id.recycler).adapter = this
                                unitTypes.addAll(units)
                                notifyDataSetChanged()
                            }
                        }
                    } catch (e: Exception) {
                        if (!Utils.unattached(e))
                            ExceptionHandler.handleAndContinue(e, this, this, body, jObj)
                    }
                    // As in getData, progress is hidden even when parsing threw.
                    hideProgress()
                }
            }, body)
        myReq.retryPolicy = DefaultRetryPolicy(0, 1, 1f);
        AppController.getInstance().addToRequestQueue(myReq)

    }


    companion object {
        /**
         * The block goes in the arguments, so a fragment the system restores (rotation, process
         * restore) still has it. An instance built without this factory shows zeros and empty text.
         */
        fun newInstance(block: DevelopmentBlock) = BlockDetailsFragment().apply {
            arguments = Bundle().apply { putSerializable("block", block) }
        }
    }

}
