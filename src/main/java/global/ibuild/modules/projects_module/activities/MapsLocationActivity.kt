/*
 * Lets the user pick a point by moving the map, and hands it back to the caller as a Place.
 * onCreate seeds target from the session's last known location and shows it before the map is
 * ready. Once the map is ready, it moves the camera there and takes the camera's centre as the new
 * target each time the camera comes to rest. showTarget writes the coordinates at once and fills
 * address and placeName from a background Geocoder lookup; the confirm button builds the Place
 * from target, address and placeName.
 */
package global.ibuild.modules.projects_module.activities

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.Locale

/**
 * Location picker: the pin sits in the middle of the map, starting at the user's last known
 * location, and follows the map as it is moved. Confirming returns RESULT_OK with the Place (its
 * address as found by the Geocoder, else the coordinates) under "places/selected_place", where
 * Autocomplete.getPlaceFromIntent reads it.
 */
class MapsLocationActivity : IbuildAppCompatActivity() {

    /**
     * Stays at 0,0 when the session has no last known location.
     */
    private var target = LatLng(0.0, 0.0)
    private var address: String? = null
    private var placeName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_location)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(toolbar) { onBackPressed() }
        findViewById<TextView>(R.id.title).text = Utils.getIntentString(intent, ExtrasTag.title)
            ?: getString(R.string.is_this_pin_in_the_correct_location)

        SessionManager.session().userLastKnownLocation?.let {
            // A missing lat or lng falls back to 0.0 on its own, so one missing value still moves
            // the other.
            target = LatLng(Utils.getDouble(it, "lat") ?: 0.0, Utils.getDouble(it, "lng") ?: 0.0)
        }
        // Runs before the map is ready, so the coordinates appear even if the map never loads.
        showTarget()

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map ->
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15f))
            map.setOnCameraIdleListener {
                target = map.cameraPosition.target
                showTarget()
            }
        }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // If the Geocoder has found nothing, or has not answered yet, the name is null and the
            // address is the coordinates text.
            val place = Place.builder().setName(placeName).setAddress(address ?: coordinates()).setLatLng(target).build()
            setResult(Activity.RESULT_OK, Intent().putExtra(SELECTED_PLACE, place))
            finish()
        }
    }

    /** Shows the coordinates at once, then the address the Geocoder finds for them, if any. */
    private fun showTarget() {
        // Keeps the position this lookup is for. A result that comes back after the map has moved
        // on fails shown == target and is dropped.
        val shown = target
        // Cleared first, so a confirm made before the lookup answers never carries the previous
        // position's address.
        address = null
        placeName = null
        findViewById<TextView>(R.id.address).text = coordinates()
        // Geocoder.getFromLocation blocks, so it runs on its own thread and only the result goes
        // back to the UI thread.
        Thread {
            // Any failure, such as no network or no geocoding service, gives null and leaves the
            // coordinates showing.
            val found = try {
                Geocoder(this, Locale.getDefault()).getFromLocation(shown.latitude, shown.longitude, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                if (found != null && shown == target) {
                    address = found.getAddressLine(0)
                    placeName = found.featureName
                    // getAddressLine(0) can be null, so the coordinates stay as the fallback.
                    findViewById<TextView>(R.id.address).text = address ?: coordinates()
                }
            }
        }.start()
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the device language: 12.5, -3.25
     * becomes "12.500000, -3.250000".
     */
    private fun coordinates() = String.format(Locale.ROOT, "%.6f, %.6f", target.latitude, target.longitude)

    companion object {
        /** The extra Autocomplete.getPlaceFromIntent reads. */
        const val SELECTED_PLACE = "places/selected_place"
    }
}
