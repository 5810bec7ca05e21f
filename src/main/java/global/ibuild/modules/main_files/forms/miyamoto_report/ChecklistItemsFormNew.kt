/*
 * Shows a phase's checklist items in a form page, where each item can take photos and documents
 * and its update payload is gathered on submit. The phase arrives as JSON in the fragment
 * arguments. Each adapter callback records the active item and session key and then opens a bottom
 * picker; addImage later tags the returned Document with that item, the key and the latest
 * location. Fused location updates fill latitude and longitude, and a session override replaces
 * both. isGoodToGo reads only view holders that are currently bound, so rows that are not laid out
 * add nothing to the payload.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.ChecklistUpdatePhoto
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.projects_module.models.Report
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.fragment_checklist_items_form_new.*
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

class ChecklistItemsFormNew : FormFragment() {
    private val TAG = javaClass.simpleName
    private val session = SessionManager.session()
    private var phase: Phase? = null
    private var creator: DocumentProtocol? = null
    private var adapter: CheckListItemsFormAdapter? = null
    private var checklistUpdateData: JSONObject? = null
    private val REQUEST_CODE = 9009
    private val READ_REQUEST_CODE = 42
    private val CAMERA_REQUEST_CODE = 43
    private var updatedCas = mutableMapOf<ID.CheckListItem, List<ChecklistCorrectiveAction>>()
    /**
     * Every Document given to addImage is collected here, even when its row was not on screen, and
     * the whole list is passed to the creator in isGoodToGo.
     */
    private var documents = mutableListOf<Document>()
    /**
     * Set together with currentSessionKey by the adapter callbacks before the picker opens;
     * addImage reads both, so a result is attached to whichever item's button was tapped last.
     */
    private var currentItem: ChecklistItem? = null
    private var currentSessionKey: Long? = null

    /**
     * Both stay null until the first location result; addImage then stores 0.0 instead.
     */
    private var longitude: Double? = null
    private var latitude: Double? = null
    /**
     * The request asks for updates about every 30 s, never faster than every 10 s, and only after
     * the device moves at least 50 m.
     */
    private val UPDATE_INTERVAL = 30000  /* 30 secs */
    private val FATEST_INTERVAL = 10000  /* 10 sec */
    private val DISPLACEMENT = 50 // 50 meters
    private var mLocationRequest: LocationRequest? = null
    /**
     * Decides whether onResume restarts location updates; stopLocationUpdates rewrites it on every
     * pause.
     */
    private var mRequestingLocationUpdates = false
    var fusedLocationClient: FusedLocationProviderClient? = null
    var mLocationCallback: LocationCallback? = null





    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_checklist_items_form_new, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        creator = myActivity() as? DocumentProtocol?

        // Build Phase out of json

        val res = arguments?.getString("res")
        // Fails if the "res" argument is missing or is not a JSON object; newInstance is what sets
        // it.
        this.phase = Phase.fromJSON(JSONObject(res))

        // Build actions
        adapter = CheckListItemsFormAdapter(myActivity(), childFragmentManager, { checklistItem, sessionKey ->
                currentItem = checklistItem
                currentSessionKey = sessionKey
                pickMediaItem(true)
        },  { checklistItem, sessionKey ->
            currentItem = checklistItem
            currentSessionKey = sessionKey
            pickMediaItem(false)
        })

        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
        recycler.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        recycler.isFocusable = true
        recycler.isFocusableInTouchMode = true
        // Touching the list moves focus to the touched view, and returning false lets the touch go
        // on to normal scrolling.
        recycler.setOnTouchListener({v, _ ->  v.requestFocusFromTouch()
            false
        })

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(myActivity())
        // The raw fix is stored first and is replaced only when both override values are set. The
        // location is then pushed to the session, and Next is enabled, so Next waits for the first
        // result.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {

                val overrideLat = session.overrideLatitude
                val overrideLon = session.overrideLongitude

                // A result without a lastLocation sets both values back to null.
                latitude = locationResult?.lastLocation?.latitude
                longitude = locationResult?.lastLocation?.longitude


                if (overrideLat != null && overrideLon != null) {
                    this@ChecklistItemsFormNew.latitude = overrideLat
                    longitude = overrideLon
                }
                Utils.updateUserLocation(latitude, longitude, session)
                formListener?.enableNext()

            }
        }

        initData()


        // Updates start here only when both permissions are held; otherwise the flag stays false
        // and onResume does not start them either.
        if (checkforPerms(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            initLocationLogic()
        }
    }

    private fun initData() {
        // Items are shown in the reverse of the phase's order. The `!!` below throws if the phase
        // has no checklist item list.
        val updated = phase?.checklistItems?.reversed()

        val reports: MutableList<Report>? = phase?.reports
        val allUpdates = mutableListOf<ChecklistUpdate>()
        reports?.forEach {
            allUpdates.addAll(it.checklistUpdates)
        }

        val allPhotos = mutableListOf<ChecklistUpdatePhoto>()
        for (n: ChecklistUpdate in allUpdates){
            allPhotos.addAll(n.checklistUpdatePhotos)
        }

        // Updates from every report of the phase are grouped by checklist item id, so each row
        // sees all of its item's updates across reports.
        val updated2: MutableMap<ID.CheckListItem, List<ChecklistUpdate>> = allUpdates.groupBy { it.checklistItemId }.toMutableMap()

        adapter?.setAllItems(updated!!)
        adapter?.updates = updated2
        adapter?.notifyDataSetChanged()
    }

    private fun pickMediaItem(isImage: Boolean){
        val options = arrayListOf<GridSelection>()

        if (isImage){
            options.add(GridSelection(title = getString(R.string.take_picture), iconRes = R.drawable.ic_camera_blue, value = 0))
            options.add(GridSelection(title = getString(R.string.upload_photo), iconRes = R.drawable.ic_image, value = 1))
        } else {
            options.add(GridSelection(title = getString(R.string.upload_document), iconRes = R.drawable.ic_doc, value = 2))
        }

        val listener: (GridSelection) -> Unit = {
            when(it.value as? Int){
                0 -> dispatchTakePictureIntent()
                1 -> openPicker(true)
                2 -> openPicker()
            }
        }

        val picker = BottomSpinner.newInstance(options,  itemListener = listener)
        picker.show(childFragmentManager, "photos")
    }

    override fun addImage(image: Document) {
        image.tracker = currentSessionKey
        image.mapId = currentItem?.id?.`val`()
        image.lat = latitude ?: 0.0
        image.lng = longitude ?: 0.0
        image.createdAt = Calendar.getInstance().time
        // Falls back to position 0 when there is no adapter or no current item.
        val pos = adapter?.positionFor(currentItem?.id) ?: 0

        // If the row is not bound, the Document is only stored for submission and is not shown in
        // the row's media list.
        val holder = recycler.findViewHolderForAdapterPosition(pos) as? CheckListItemsFormAdapter.Holder ?: run { documents.add(image); return }
        val isPhoto = image.isIs_image
        val recycle: IbuildRecyclerView = if (isPhoto) holder.itemView.findViewById(R.id.photosRecycler) else holder.itemView.findViewById(R.id.docsRecycler)
        val recyAdapter = recycle.adapter as MediaAdapter
        // Inserted at index 0, so the newest media appears first.
        recyAdapter.media.add(0, image)
        recyAdapter.notifyItemInserted(0)
        documents.add(image)


    }

    override fun isGoodToGo(): Boolean {
        val updated = JSONArray()
        // A valid holder adds its payload. An invalid holder stops submission only when shouldStop
        // is set, scrolling to it and showing a toast; any other invalid holder is skipped.
        for (n in 0 until (adapter?.items?.size ?: 0)){
            val holder = recycler.findViewHolderForAdapterPosition(n) as? CheckListItemsFormAdapter.Holder ?: continue
            if (holder.isValid())
                updated.put(holder.generatePayload())
            else {
                if (holder.shouldStop){
                    recycler.scrollToPosition(n)
                    toast(getString(R.string.please_check_all_fields))
                    return false
                }
            }
        }
        // Runs only after every bound row has passed, and then writes the array under
        // "checklist_updates" and hands over all collected documents.
        formListener?.updateFormData("checklist_updates", updated)
        creator?.addDocuments(documents)
        return super.isGoodToGo()
    }

    override fun onResume() {
        super.onResume()
        if (mRequestingLocationUpdates){
            startLocationUpdates()
        }

        val manager = myActivity().getSystemService( Context.LOCATION_SERVICE ) as LocationManager

        // While the GPS provider is off, every resume shows, after a 1 s delay, a dialog whose Yes
        // button opens the location settings.
        if ( !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {

            Handler().postDelayed({
                val builder = AlertDialog.Builder(myActivity())
                builder.setTitle(R.string.enable_location_)
                builder.setMessage(R.string.enable_gps)
                builder.setPositiveButton(R.string.yes) { _, _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                val dialog = builder.create()
                dialog.show()
            }, 1000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Updates stop on every pause; stopLocationUpdates decides whether onResume will start
        // them again.
        stopLocationUpdates()
    }

    private fun initLocationLogic(){
        createLocationRequest()
        togglePeriodicLocationUpdates()
    }

    private fun startLocationUpdates() {
        try {
            // A null Looper delivers callbacks on the calling thread's looper. A missing
            // permission raises SecurityException, which only shows a toast.
            fusedLocationClient!!.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, null /* Looper */)
        } catch (e: SecurityException) {
            Utils.toast(myActivity(), getString(R.string.permission_denied))
        }

    }

    private fun stopLocationUpdates() {
        // The flag stays true only while no fix has arrived. For example, a pause before any fix
        // sets it to true and the next resume restarts updates; a pause after a fix sets it to
        // false and updates stay off.
        mRequestingLocationUpdates = latitude == null
        fusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    /**
     * The flag starts false, so the call from initLocationLogic always takes the start branch.
     */
    private fun togglePeriodicLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true
            startLocationUpdates()
        } else {
            mRequestingLocationUpdates = false
            stopLocationUpdates()
        }
    }

    /**
     * Builds a high-accuracy request from the interval and displacement fields, converting the Int
     * constants to the Long and Float types the request needs.
     */
    private fun createLocationRequest() {
        Log.e("GPS DEBUG", "Creating a location request")
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL.toLong()
        mLocationRequest!!.fastestInterval = FATEST_INTERVAL.toLong()
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.smallestDisplacement = DISPLACEMENT.toFloat()
        Log.e("GPS DEBUG", "Done creating a location request")
    }

    companion object {
        /**
         * Stores the phase JSON under "res", which ViewCreated parses into the phase.
         */
        fun newInstance(res: String): ChecklistItemsFormNew {

            val args = Bundle()
            args.putString("res", res)
            val fragment = ChecklistItemsFormNew()
            fragment.arguments = args
            return  fragment
        }
    }



}
