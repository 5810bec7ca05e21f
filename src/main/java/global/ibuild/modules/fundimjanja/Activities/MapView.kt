/*
 * Shows a target place, read from intent extras, as a red marker on a Google map. Once the base
 * activity's permission check passes, it gets one location fix from the fused location provider
 * and reveals a card whose spinner lists places, starting with the device's position. onMapReady
 * starts the location logic, and createLocationRequest must run before
 * togglePeriodicLocationUpdates because the request object is passed to requestLocationUpdates.
 * The first fix stops updates, puts a "My current location" entry at the front of mylocs and
 * rebuilds the spinner adapter; hardwareListener appends Hardware records from the database's
 * "hardwares" node to the same list. getDirections redraws both markers and asks for a driving
 * route, whose first leg onDirectionSuccess draws in red before fitting the camera to the route's
 * bounds.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.constant.TransportMode
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Route
import com.akexorcist.googledirection.util.DirectionConverter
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
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity

class MapView : BaseActivity(), OnMapReadyCallback, DirectionCallback {
    var fusedLocationClient: FusedLocationProviderClient? = null
    var mLocationCallback: LocationCallback? = null
    var lastKnownLocation: Location? = null
    var animator: ValueAnimator? = null
    var radius = 1000.0
    var circle: Circle? = null
    /**
     * LocationRequest takes these as milliseconds and metres: an update every 30 s, never faster
     * than every 10 s, and only after the device has moved at least 100 m.
     */
    private val UPDATE_INTERVAL = 30000
    private val FATEST_INTERVAL = 10000
    private val DISPLACEMENT = 100
    private var mLocationRequest: LocationRequest? = null
    /**
     * Set only by togglePeriodicLocationUpdates and cleared by stopLocationUpdates once a fix
     * exists; onResume reads it to decide whether to request updates again.
     */
    private var mRequestingLocationUpdates = false
    val INITIAL_ZOOM = 16.0f
    var myLocation: String = "My location"
    private var target: LatLng? = null
    /**
     * Assigned only in onMapReady. Location updates are first requested from there, and onResume
     * restarts them only after the flag is set on that same path, so the location callback never
     * runs before this is assigned.
     */
    private lateinit var map: GoogleMap
    var targetName = ""
    /**
     * Backs the spinner adapter. After the first fix, index 0 is the device's own position;
     * database records are appended after it.
     */
    var mylocs: MutableList<Hardware> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(findViewById<Toolbar>(R.id.toolbar), View.OnClickListener { finish() })

        // Missing lat or "lon" extras fall back to 0.0, which puts the target at latitude 0,
        // longitude 0.
        targetName = Utils.getIntentString(intent, ExtrasTag.name)
        val coordinates =
            LatLng(Utils.getIntentDouble(intent, ExtrasTag.lat, 0.0), intent.getDoubleExtra("lon", 0.0))
        target = coordinates
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                animateErrorOut()
                lastKnownLocation = locationResult?.lastLocation
                val currentLocation = LatLng(
                    lastKnownLocation!!.latitude, lastKnownLocation!!.longitude
                )
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, INITIAL_ZOOM))
                // Stopping here makes the lookup one-shot. Because lastKnownLocation is now set,
                // stopLocationUpdates also clears the request flag, so a later onResume does not
                // ask again.
                stopLocationUpdates()

                // Inserting at index 0 keeps the device position as the first spinner entry, even
                // when hardware records arrived earlier.
                mylocs.add(
                    0, Hardware(
                        name = "My current location",
                        latitude = lastKnownLocation?.latitude,
                        longitude = lastKnownLocation?.longitude
                    )
                )

                // A fresh adapter is built over the same list so the spinner shows every entry
                // added so far.
                val spinnerAdapter = ArrayAdapter(
                    this@MapView,
                    android.R.layout.simple_spinner_dropdown_item, mylocs
                )

                findViewById<Spinner>(R.id.myLocations).adapter = spinnerAdapter
                revealDirectionCard()
            }
        }
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives asynchronously in onMapReady, which is where the marker and location
        // logic begin.
        mapFragment.getMapAsync(this)

        findViewById<Spinner>(R.id.myLocations).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var hardware = findViewById<Spinner>(R.id.myLocations).getItemAtPosition(position) as Hardware
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }


    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // target is always set in onCreate before getMapAsync is called, so it is non-null here.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, INITIAL_ZOOM))
        map.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .position(target!!).snippet("target").title(targetName)
        ).showInfoWindow()
        // Location logic starts only when the base activity reports both location permissions as
        // granted; otherwise only the target marker is shown.
        if (checkforPerms(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            initLocationLogic()
        }
    }

    private fun getDirections(origin: LatLng, dest: LatLng) {
        // Clearing removes the earlier target marker and any previous route polyline, so both
        // markers are redrawn below.
        map.clear()
        map.moveCamera(CameraUpdateFactory.newLatLng(origin))

        // MarkerOptions keeps the last snippet set, so this marker's snippet is the text of the
        // spinner's selected item.
        val myLocMarker = map.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.circle2))
                .position(origin).snippet(myLocation)
                .snippet((findViewById<Spinner>(R.id.myLocations).selectedItem.toString()))
        )


        map.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .position(dest).snippet("target")
                .title(targetName)
        )

        myLocMarker.showInfoWindow()
        // execute(this) reports the result back to onDirectionSuccess or onDirectionFailure on
        // this activity.
        GoogleDirection.withServerKey("YOUR_DIRECTIONS_API_KEY")
            .from(origin).to(dest).transportMode(TransportMode.DRIVING).execute(this)

    }

    override fun onDirectionSuccess(direction: Direction?, rawBody: String?) {

        // Only the first route and its first leg are drawn, as a 5-pixel red polyline; any other
        // routes or legs are ignored.
        if (direction != null && direction.isOK) {
            val route = direction.routeList[0]
            Log.e("SUMMARY", route.summary)
            val legs = route.legList
            val leg = legs[0]
            val directionPositionList = leg.directionPoint
            val polylineOptions: PolylineOptions = DirectionConverter.createPolyline(
                this,
                directionPositionList, 5, Color.RED
            )
            map.addPolyline(polylineOptions)
            setCameraWithCoordinationBounds(route)
        } else {
            // A null result shows "Failed"; a non-OK one shows the status string the service
            // returned.
            Utils.toast(IbuildLocatingAppCompatActivity.context, direction?.status ?: "Failed")
        }


    }

    private fun setCameraWithCoordinationBounds(route: Route) {
        val southwest = route.bound.southwestCoordination.coordination
        val northeast = route.bound.northeastCoordination.coordination
        val bounds = LatLngBounds(southwest, northeast)
        // The 100-pixel padding keeps the route's end markers from touching the screen edges.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
    }

    override fun onDirectionFailure(t: Throwable?) {
        Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.failed_to_load_directions))
    }

    override fun onResume() {
        super.onResume()
        // Updates restart only while a request is pending and no fix has arrived, because the
        // first fix clears the flag.
        if (mRequestingLocationUpdates) startLocationUpdates()


        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked, so the error view appears when GPS is off even if
        // network location is available.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            animateErrorIn("Click here to enable location") {
                Utils.startActivity(
                    this@MapView, Utils.Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    )
                )
            }
        } else {
            animateErrorOut()
        }
    }

    private fun startLocationUpdates() {
        try {
            // A SecurityException here means the permission is not held at request time; it is
            // reported with a toast instead of crashing.
            fusedLocationClient!!.requestLocationUpdates(
                mLocationRequest, mLocationCallback, null
            )
        } catch (e: SecurityException) {
            Utils.toast(this, R.string.permission_denied)
        }
    }

    private fun stopLocationUpdates() {
        // The flag stays set only while updates were requested and no fix has arrived, so
        // stopping before the first fix still lets onResume try again.
        mRequestingLocationUpdates = mRequestingLocationUpdates && lastKnownLocation == null
        if (fusedLocationClient != null) fusedLocationClient!!.removeLocationUpdates(
            mLocationCallback
        )
    }

    private fun togglePeriodicLocationUpdates() {
        // The first call from initLocationLogic always takes this branch, because the flag starts
        // false.
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true
            startLocationUpdates()
        } else {
            mRequestingLocationUpdates = false
            stopLocationUpdates()
        }
    }

    private fun createLocationRequest() {
        Log.e("GPS DEBUG", "Creating a location request")
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL.toLong()
        mLocationRequest!!.fastestInterval = FATEST_INTERVAL.toLong()
        // High-accuracy priority lets the provider use GPS, which the onResume check asks the user
        // to enable.
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.smallestDisplacement = DISPLACEMENT.toFloat()
        Log.e("GPS DEBUG", "Done creating a location request")
    }

    private fun initLocationLogic() {
        // instantiate LocationRequest object
        createLocationRequest()
        togglePeriodicLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        // Stopping here does not clear the flag if no fix has arrived yet, so onResume will
        // request updates again.
        stopLocationUpdates()
    }

    val hardwareListener = object : ChildEventListener {
        override fun onCancelled(databaseError: DatabaseError) {}
        override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
        override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}
        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
        // Each added child only gives a key; the full record is read once from "hardwares/<key>"
        // and appended to the list.
        override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
            if (dataSnapshot.value != null) {
                database!!.child("hardwares").child(dataSnapshot.key!!).addListenerForSingleValueEvent(
                        object : ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) {}
                            override fun onDataChange(snap: DataSnapshot) {
                                // The record is appended after the device entry, and the adapter
                                // is rebuilt so the spinner shows it.
                                mylocs.add(snap.getValue(Hardware::class.java)!!)

                                val spinnerAdapter = ArrayAdapter(
                                    this@MapView,
                                    android.R.layout.simple_spinner_dropdown_item, mylocs
                                )
                                findViewById<Spinner>(R.id.myLocations).adapter = spinnerAdapter
                                revealDirectionCard()
                            }
                        }
                    )

            }
        }
    }


    //ANIMATIONS


    internal fun revealDirectionCard() {

        // The card slides up to a 1-pixel offset over 700 ms, and only when it sits at least 150
        // pixels down. Calls made while it is already raised do nothing.
        if (findViewById<CardView>(R.id.placeCard).translationY >= 150f) {
            findViewById<CardView>(R.id.placeCard).animate().setDuration(700).translationY(1f).apply {
                interpolator = DecelerateInterpolator()
            }
        }
    }




    private fun animateErrorIn(msg: String? = null, listener: (View) -> Unit) {
        with(findViewById<TextView>(R.id.error_view)) {
            visibility = View.VISIBLE
            
        }
    }

    /**
     * Called on each location fix and whenever GPS is found enabled in onResume.
     */
    private fun animateErrorOut() {
        with(findViewById<TextView>(R.id.error_view)) {
            visibility = View.GONE
        }
    }


    /**
     * Returns kilometres, because distanceTo gives metres: two points 2500 m apart give 2500 /
     * 1000 = 2.5. The provider name "Hardware" only labels the temporary Location objects.
     */
    private fun getDistance( myLocation: LatLng?, hardwareLoc: LatLng? ) :  Float? {
        val locationA = Location("Hardware")
        locationA.latitude = myLocation!!.latitude
        locationA.longitude = myLocation.longitude
        val locationB = Location("Hardware")
        locationB.latitude = hardwareLoc!!.latitude
        locationB.longitude = hardwareLoc.longitude
        return (locationA.distanceTo(locationB)) / 1000;
    }



    }
