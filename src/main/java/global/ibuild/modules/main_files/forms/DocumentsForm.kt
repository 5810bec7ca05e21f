/*
 * Runs one page of a form where the user attaches documents and takes or uploads photos as
 * evidence. The add button stays hidden until the first location update arrives. The location
 * callback writes latitude and longitude, and addImage later stamps those values onto each photo,
 * works out its distance to the project and drops a map marker for it. Location updates start in
 * onResume, or after the permission result, and stop in onPause. isGoodToGo merges the document
 * list and the photo list into Document objects and hands them to the host activity through
 * DocumentProtocol.
 */
package global.ibuild.modules.main_files.forms

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.plans_module.models.Image
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.Calendar

/**
 * The host activity is expected to implement DocumentProtocol, which both supplies earlier
 * documents and receives the final list.
 */
class DocumentsForm : FormFragment() {
    /**
     * Holds the host activity cast with as?, so it is null when the host does not implement
     * DocumentProtocol. In that case the list is not prefilled and isGoodToGo hands nothing over.
     */
    private var creator: DocumentProtocol? = null
    private var mMap: GoogleMap? = null
    private var project: Projects_Model? = null

    private var form: FormType? = null

    private val TAG = javaClass.simpleName

    override fun CreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_milestone_docs, container, false)
    }

    private val session: SessionManager = SessionManager.session()
    private val READ_REQUEST_CODE = 42
    private val CAMERA_REQUEST_CODE = 43

    /**
     * Holds the project's coordinates, set only when the project has a latitude. getDistance
     * measures to this point, so when it is null each photo's distance stays null.
     */
    private var latLng: LatLng? = null

    /**
     * Holds the latest fix, or the session override, written by the location callback. Both stay
     * 0.0 until the first callback runs.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // newInstance stores this value. When it is missing or has another type the cast yields
        // null, and the prompt switch further down is skipped.
        form = arguments?.getSerializable(ExtrasTag.form.name) as? FormType
        creator = myActivity() as? DocumentProtocol

        requireView().findViewById<TextView>(R.id.prompt).text = arguments?.getString("prompt")

        arguments?.getString("pagePrompt")?.let {
            requireView().findViewById<TextView>(R.id.pagePrompt).text = it
        }

        // Runs only when the arguments carry a project id, and newInstance never adds one. Without
        // it, project and latLng stay null.
        if (arguments?.containsKey(ExtrasTag.projectId.name) == true) {
            project = Projects_Model.getKnown(ID.Project.wrap(arguments?.getLong(ExtrasTag.projectId.name)), session)

            if (project?.projectLatitude != null) {
                // Longitude falls back to 0.0 only when it is null while latitude is present.
                latLng = LatLng(project?.projectLatitude ?: 0.0, project?.projectLongitude ?: 0.0)
            }
        }

        // Both adapters start empty with cacheable off. This one holds non-image Documents, and
        // imagesAdapter holds Images in a horizontal strip.
        adapter = MediaAdapter(myActivity(), ArrayList(), MediaAdapter.DOCUMENT_VIEW) {}.apply { cacheable = false }

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(false)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addItemDecoration(SpacesItemDecoration(8))
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter


        imagesAdapter = MediaAdapter(myActivity(), ArrayList(), MediaAdapter.EVIDENCE_VIEW) {}.apply { cacheable = false }
        requireView().findViewById<IbuildRecyclerView>(R.id.evidenceRecycler).adapter = imagesAdapter
        requireView().findViewById<IbuildRecyclerView>(R.id.evidenceRecycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.evidenceRecycler).layoutManager =
                LinearLayoutManager(myActivity(), LinearLayoutManager.HORIZONTAL, false)


        // The map is stored once it is ready. Until then mMap is null and addMarker's null-safe
        // calls do nothing.
        val mapFragment = childFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(object: OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap?) {
                mMap = googleMap
            }
        })

        // Opens a bottom sheet with three choices whose value fields 0, 1 and 2 select camera,
        // image picker and any-file picker.
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object : IbuildClickListener(this@DocumentsForm) {
            override fun Click(view: View?) {
                val data: MutableList<GridSelection> = ArrayList()
                data.add(GridSelection(title = getString(R.string.take_picture), iconRes = R.drawable.ic_camera_blue, value = 0))
                data.add(GridSelection(title = getString(R.string.upload_photo), iconRes = R.drawable.ic_image, value = 1))
                data.add(GridSelection(title = getString(R.string.upload_document), iconRes = R.drawable.ic_doc, value = 2))

                BottomSpinner.newInstance(data) {
                    // Values that are not an Int, or fall outside 0 to 2, are ignored.
                    when (it.value as? Int) {
                        0 -> dispatchTakePictureIntent()
                        1 -> openPicker(true)
                        2 -> openPicker()
                    }
                }.show(childFragmentManager, "photos")
            }
        })

        //setup prompts depending on form type
        form?.let {
            // This runs after the pagePrompt argument is applied, so for these two form types it
            // overwrites any pagePrompt passed in.
            when (it) {
                FormType.MiyamotoReport -> {
                    requireView().findViewById<TextView>(R.id.pagePrompt).text = getString(R.string.please_take_photos_and_attach_docs)
                }
                FormType.Project -> {
                    requireView().findViewById<TextView>(R.id.pagePrompt).text = getString(R.string.please_attach_any_relevant_documents)
                }

            }
        }

        // Prefills the list with documents the host already holds, so returning to this page shows
        // earlier attachments.
        creator?.let {
            it.getAddedDocuments()?.let { data ->
                adapter?.media?.addAll(data)
                adapter?.notifyDataSetChanged()
            }
        }

        //check for location perms
        requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
        requireView().findViewById<LinearLayout>(R.id.locationLaoder).visibility = View.VISIBLE
        //animate
        val anim = AlphaAnimation(0.5f, 1.0f)
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        anim.duration = 500
        anim.interpolator = BounceInterpolator()
        requireView().findViewById<LinearLayout>(R.id.locationLaoder).startAnimation(anim)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(myActivity() as Activity)
        // Runs on every delivered fix. The first one also unlocks the add button and the next
        // step.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                Utils.LogE(TAG, "location update: " + locationResult?.lastLocation)

                val overrideLat = session.overrideLatitude
                val overrideLng = session.overrideLongitude

                // A missing lastLocation becomes 0.0 for both values.
                latitude = locationResult?.lastLocation?.latitude ?: 0.0
                longitude = locationResult?.lastLocation?.longitude ?: 0.0

                // The session override replaces the device fix only when both coordinates are set.
                if (overrideLat != null && overrideLng != null) {
                    latitude = overrideLat
                    longitude = overrideLng
                }

                Utils.updateUserLocation(latitude, longitude, session)

                requireView().findViewById<FloatingActionButton>(R.id.fab)?.show()
                formListener?.enableNext()

                requireView().findViewById<LinearLayout>(R.id.locationLaoder)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.locationLaoder)?.clearAnimation()
            }
        }
        // With permission already granted, updates start at once. Otherwise the grant arrives
        // through onRequestPermissionsResult, which calls initLocationLogic.
        if (checkforPerms(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) initLocationLogic()
    }

    private var adapter: MediaAdapter? = null
    private var imagesAdapter: MediaAdapter? = null

    /**
     * A null lat or lng is plotted as 0.0. The camera animates to zoom 12 on each added photo.
     */
    private fun addMarker(it: Image) {
        val place = LatLng(it.lat ?: 0.0, it.lng ?: 0.0)
        mMap?.addMarker(MarkerOptions()
                .position(place)
                .title(it.name)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker)))
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(place, 12f))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Cancelled or failed pickers and camera runs add nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        } else {
            when (requestCode) {
                READ_REQUEST_CODE -> {
                    resultData?.data?.also { uri ->
                        Utils.LogI(TAG, "Uri: $uri")

                        // Saves a local copy of the picked content. isImagePicker, set by
                        // openPicker just before launch, decides whether the result becomes a
                        // photo or a document.
                        Utils.saveFileInStorage(uri, myActivity()) { file ->
                            val doc = Document().apply {
                                is_image = isImagePicker
                                link = uri.toString()
                                localFilePath = file?.absolutePath
                            }


                            // Reads the display name from the content resolver. use closes the
                            // cursor, and name stays unset when the cursor is empty.
                            activity?.contentResolver?.query(uri, null, null, null, null, null)?.use { c ->
                                if (c.moveToFirst()) {
                                    val name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                                    doc.name = name
                                }
                            }

                            // A picked image goes to the evidence strip through addImage, which
                            // replaces this name with the project name. Other files go to the
                            // document list and update its counter.
                            if (isImagePicker) {
                                addImage(Image().apply {
                                    link = doc.link
                                    localFilePath = doc.localFilePath
                                    name = doc.name
                                })
                            } else {
                                adapter?.media?.add(doc)
                                adapter?.notifyDataSetChanged()

                                requireView().findViewById<TextView>(R.id.docs_tag)?.let {
                                    it.text = getString(R.string.documents_args, adapter?.media?.size?.toString())
                                }
                                requireView().findViewById<TextView>(R.id.docs_tag)?.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                CAMERA_REQUEST_CODE -> {
                    // mCurrentPhotoPath comes from the camera launch in the base class. When it is
                    // null the result is dropped.
                    if (mCurrentPhotoPath != null) {
                        addImage(Image().apply {
                            link = mCurrentPhotoPath
                            localFilePath = mCurrentPhotoPath
                        })
                    }
                }
            }
        }
    }

    /**
     * Stamps each photo with the current fix, the project name as both annotation and name, the
     * distance in km and the current time. It then marks the photo on the map and updates the
     * evidence list and its counter.
     */
    private fun addImage(image: Image) {
        image.apply {
            lat = latitude
            lng = longitude
            annotations = project?.projectName
            name = project?.projectName
            // Say the fix is 1,500 m from the project: distanceTo returns 1500, divided by 1000
            // this gives 1.5, stored as 1.5. Without project coordinates the distance is null.
            distance = getDistance(latLng)?.toDouble()

            //creation date
            val calendar = Calendar.getInstance()
            createdAt = calendar.time
        }
        addMarker(image)
        imagesAdapter?.media?.add(image)
        imagesAdapter?.notifyDataSetChanged()

        requireView().findViewById<ConstraintLayout>(R.id.evidence).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.photos_tag).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.photos_tag).text = getString(R.string.photos_args, imagesAdapter?.media?.size.toString())
    }

    /**
     * Sets isImagePicker before launching so onActivityResult can route the result, because both
     * pickers share READ_REQUEST_CODE.
     */
    override fun openPicker(imageOnly: Boolean) {
        isImagePicker = imageOnly
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (imageOnly) "image/*" else "*/*"
            startActivityForResult(this, READ_REQUEST_CODE)
        }
    }

    /**
     * The next step is enabled as soon as the page becomes visible, so attachments are optional.
     * The location callback enables it again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            formListener?.enableNext()
        }
    }

    override fun isGoodToGo(): Boolean {
        // The list is rebuilt from both adapters on every call. Images are converted using the
        // coordinates, name and date stored on each Image.
        val data = ArrayList<Document>().apply {
            // Every entry in the document adapter is cast to Document, so this list must only ever
            // receive Documents.
            addAll(adapter?.media?.map { it as Document } ?: ArrayList())
            addAll(imagesAdapter?.media?.map {
                Document().apply {
                    val image = it as Image
                    is_image = true
                    lat = image.lat ?: latitude
                    lng = image.lng ?: longitude
                    name = image.name
                    createdAt = image.createdAt
                    link = image.link
                    localFilePath = image.localFile
                }
            } ?: ArrayList())
        }
        // The host gets the full merged list on every call rather than only the changes, and the
        // base class makes the final decision.
        creator?.addDocuments(data)
        return super.isGoodToGo()
    }

    /**
     * Returns the distance in kilometres from the current fix to loc, since Location.distanceTo
     * measures in metres. The provider strings are only labels.
     */
    private fun getDistance(loc: LatLng?): Float? {
        if (loc != null) {
            val startPoint = Location("_")
            startPoint.latitude = latitude
            startPoint.longitude = longitude


            val endPoint = Location("__")
            endPoint.latitude = loc.latitude
            endPoint.longitude = loc.longitude


            return startPoint.distanceTo(endPoint) / 1000
        }
        return null
    }

    /**
     * Only the first grant result is checked, so granting fine location alone is enough to start
     * updates.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSIONS_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocationLogic()
                } else {
                    Utils.toast(myActivity(), getString(R.string.permissions_are_required))
                }
            }
        }
    }

    /**
     * When GPS is off, a dialog offering the location settings appears after one second; the
     * isAdded check skips it if the fragment has left. When GPS is on, updates start right away.
     */
    override fun onResume() {
        super.onResume()
        val manager = myActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        Utils.LogE(TAG, "Location provider: " + enabled)

        if (!enabled) {
            gpsHandler.postDelayed(object : Runnable {
                override fun run() {
                    if (!isAdded) return
                    val dialog = AlertDialog.Builder(myActivity())
                    dialog.setTitle(R.string.enable_location_)
                    dialog.setMessage(R.string.enable_gps)
                    dialog.setPositiveButton(R.string.yes) { p0, p1 ->
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(intent)
                    }
                    gpsDialog = dialog.create()
                    gpsDialog?.show()
                }
            }, 1000)

        } else {
            startLocationUpdates()
        }
    }

    /**
     * Pairs with onResume: drops any pending dialog post, closes a shown dialog and stops updates,
     * so no callbacks arrive while paused.
     */
    override fun onPause() {
        super.onPause()
        gpsHandler.removeCallbacksAndMessages(null)
        gpsDialog?.dismiss()
        gpsDialog = null
        stopLocationUpdates()
    }

    private val gpsHandler = Handler()
    private var gpsDialog: AlertDialog? = null

    /**
     * Builds the request and then flips the updates flag. The flag starts false, so the first call
     * starts updates.
     */
    private fun initLocationLogic() {
        createLocationRequest()
        togglePeriodicLocationUpdates()
    }

    var fusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Tracks whether togglePeriodicLocationUpdates last started updates. stopLocationUpdates
     * always resets it to false.
     */
    private var mRequestingLocationUpdates: Boolean = false
    var mLocationCallback: LocationCallback? = null

    // Location updates intervals in ms
    private val UPDATE_INTERVAL = 30000 // 30 sec
    private val FATEST_INTERVAL = 10000 // 10 sec
    private val DISPLACEMENT = 50 // 50 meters

    /**
     * Builds the request lazily, because onResume can run before initLocationLogic. A null looper
     * delivers callbacks on the calling thread's looper, and a missing permission surfaces as
     * SecurityException.
     */
    private fun startLocationUpdates() {
        try {
            if (mLocationRequest == null) createLocationRequest()
            fusedLocationClient?.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, null/* Looper */)
        } catch (e: SecurityException) {
            Utils.toast(myActivity(), getString(R.string.permission_denied))
        }
    }

    private fun stopLocationUpdates() {
        mRequestingLocationUpdates = false
        fusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    /**
     * Starts updates when the flag is false and stops them when it is true, updating the flag
     * either way.
     */
    private fun togglePeriodicLocationUpdates() {
        Utils.LogE(TAG, "Requesting location updates: $mRequestingLocationUpdates")
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true

            // Starting the location updates
            startLocationUpdates()
        } else {
            mRequestingLocationUpdates = false

            // Stopping the location updates
            stopLocationUpdates()
        }
    }

    companion object {
        /**
         * Only the form type and the two prompts go into the arguments. A project id has to be
         * added to the bundle separately.
         */
        fun newInstance(formType: FormType? = null, prompt: String? = null, pagePrompt: String? = null): DocumentsForm {
            return DocumentsForm().apply {
                arguments = Bundle().apply {
                    putSerializable(ExtrasTag.form.name, formType)
                    prompt?.let { putString("prompt", it) }
                    pagePrompt?.let { putString("pagePrompt", it) }
                }
            }
        }
    }

    /**
     * Replaces any earlier request with a high-accuracy one built from the interval and
     * displacement constants above.
     */
    private fun createLocationRequest() {
        Log.e("GPS DEBUG", "Creating a location request")
        mLocationRequest = LocationRequest.create()
        mLocationRequest!!.let {
            it.interval = UPDATE_INTERVAL.toLong()
            it.fastestInterval = FATEST_INTERVAL.toLong()
            it.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            it.smallestDisplacement = DISPLACEMENT.toFloat()
        }
        Log.e("GPS DEBUG", "Done creating a location request")
    }
}
