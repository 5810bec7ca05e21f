/*
 * Shows, on a map and in a list, the hardwares returned for a set of chosen product options.
 * onCreate reads the products from the intent extras, titles the bar with their names and takes
 * the last known location from the session. It then sets up the list adapter, asks for the map
 * asynchronously and calls load. load's GET request and onMapReady can finish in either order.
 * Both keep hardwares as the shared state and both call showMarkers, which waits until the map
 * exists. Taps on a list row, a marker's info window, or the view-products and buy-now buttons all
 * open HardwareActivity on its products tab.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.InfoAdapter
import global.ibuild.modules.fundimjanja.Adapters.MapHardwareAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONArray
import org.json.JSONObject

/**
 * The hardwares that stock the products chosen on the search screen, nearest first, on a map and
 * in a list. The products come as one "product" extra or as a JSON array under
 * ExtrasTag.products. A hardware opens on its products tab, ready to add them to the cart.
 */
class MapActivity : BaseActivity(), OnMapReadyCallback, MapHardwareAdapter.HardwareListener {

    /**
     * Filled once from the intent; their ids go to the server and their names into the title.
     */
    private val products = mutableListOf<ProductOption>()
    private lateinit var adapter: MapHardwareAdapter
    private var map: GoogleMap? = null
    /**
     * Stays null when the session has no last location; then no lat/lng is sent and the camera is
     * not moved.
     */
    private var myLocation: LatLng? = null
    /**
     * The last response's hardwares, kept so markers can be drawn when the map arrives after the
     * data.
     */
    private val hardwares = mutableListOf<Hardware>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(findViewById<Toolbar>(R.id.toolbar), View.OnClickListener { finish() })

        // The array extra is read first and a single product extra is appended after it, so both
        // may contribute.
        Utils.getIntentString(intent, ExtrasTag.products)?.let { array ->
            JSONArray(array).asList().forEach { products.add(ProductOption.fromJson(JSON(it))) }
        }
        intent.getStringExtra(ExtrasTag.product.name)?.let { products.add(ProductOption.fromJson(JSON(JSONObject(it)))) }
        // Products without a name are left out, e.g. "Cement, Sand".
        supportActionBar?.title = products.mapNotNull { it.product_name }.joinToString(", ")

        session.userLastKnownLocation?.let {
            // A missing latitude or longitude becomes 0.0.
            myLocation = LatLng(Utils.getDouble(it, "lat") ?: 0.0, Utils.getDouble(it, "lng") ?: 0.0)
        }

        adapter = MapHardwareAdapter(this, this)
        myLocation?.let { adapter.updateMyLocation(it) }
        findViewById<IbuildRecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this)
        findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter

        (supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync(this)
        // The request does not wait for the map.
        load()
    }

    /** Asks for the hardwares holding every chosen product option, around the last known location. */
    private fun load() {
        // The option ids joined by commas, e.g. "12,15"; options with no id are dropped.
        val params = mutableListOf("product_options" to products.mapNotNull { it.id?.`val`() }.joinToString(","))
        myLocation?.let {
            params.add("lat" to it.latitude.toString())
            params.add("lng" to it.longitude.toString())
        }
        ApiUtils.Builder(this).get().url(AppConfig.SUPPLIER_MODULE() + "/hardware").params(params.toTypedArray())
            .showProgress { findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE }
            .hideProgress { findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE }
            .build { response, _ ->
                if (!AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                    // On a bad response the list and markers keep whatever they showed before.
                    Utils.toast(this, Utils.getMessage(response))
                    return@build
                }
                // A response without "data" counts as empty, which clears the list and the
                // markers.
                val data = Utils.getJSONArray(response, "data") ?: JSONArray()
                hardwares.clear()
                for (i in 0 until data.length()) hardwares.add(Hardware.fromJson(Utils.getJSONObject(data, i)))
                adapter.clear()
                adapter.addAll(hardwares)
                // Sorting happens after every hardware has been added, so the adapter orders the
                // whole new set.
                adapter.sort()
                showMarkers()
            }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.setInfoWindowAdapter(InfoAdapter(this))
        googleMap.setOnInfoWindowClickListener { marker -> (marker.tag as? Hardware)?.let { onViewProducts(it) } }
        // Only with a known location: zoom 13 centred on the user.
        myLocation?.let { googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 13f)) }
        // Draws the markers at once if the hardwares arrived before the map.
        showMarkers()
    }

    private fun showMarkers() {
        // Before the map is ready nothing is drawn; onMapReady calls this again.
        val map = map ?: return
        // Earlier markers are removed first so a second response does not double them.
        map.clear()
        hardwares.forEach { hardware ->
            val lat = hardware.latitude ?: return@forEach
            // A hardware without coordinates stays in the list but gets no marker.
            val lng = hardware.longitude ?: return@forEach
            // The tag lets the info window click in onMapReady recover the hardware.
            map.addMarker(MarkerOptions().position(LatLng(lat, lng)).title(hardware.name))?.tag = hardware
        }
    }

    override fun onSelectionChange() {}

    override fun onClick(hardware: Hardware) = onViewProducts(hardware)

    override fun onCallNow(hardware: Hardware) {
        // A hardware without a phone number does nothing.
        if (!Utils.present(hardware.phone)) return
        Utils.startActivity(this, Utils.Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + hardware.phone)))
    }

    override fun onViewProducts(hardware: Hardware) {
        // The tab extra of 1 opens the products tab.
        Utils.startActivity(this, Utils.Intent(this, HardwareActivity::class.java)
            .putExtra("id", hardware.id).putExtra(ExtrasTag.tab.name, 1))
    }

    override fun onBuyNow(hardware: Hardware) = onViewProducts(hardware)

    override fun emptyCheck(empty: Boolean) {
        // The adapter reports when it has no rows, and the empty view is shown or hidden to match.
        findViewById<LinearLayout>(R.id.empty_view).visibility = if (empty) View.VISIBLE else View.GONE
    }
}
