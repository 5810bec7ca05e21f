/*
 * Shows the saved cart of products for one hardware store, lets the user change quantities or
 * remove items, and sends the cart as a request for quotation. onCreate reads the hardware id from
 * the intent, fills the SKUAdapter from the local Db and starts an asynchronous load of the
 * hardware record. Developer users also get a development picker, filled by a network call. The
 * adapter's skus list is the working copy: removeFromCart and modifyQty change it and write the
 * same change to Db, and sendQuotation builds the Quotation from it. On success the cart is
 * cleared in both places and a success screen replaces this activity.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Adapters.SKUAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.CartListener
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.HardwareUtils
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlinx.android.synthetic.main.activity_cart.*

import org.json.JSONArray

import java.util.Date

class CartActivity : BaseActivity(), CartListener {

    /**
     * Built in onCreate; its skus list, not cartItems, is what later edits change and what
     * sendQuotation sends.
     */
    private lateinit var adapter: SKUAdapter

    /**
     * Read from the intent in onCreate and dereferenced there with !!, so the activity needs this
     * extra to start.
     */
    private var hardwareId: ID.Hardware? = null
    /**
     * Stays null until the loadHardware callback delivers; sendQuotation reads it for the distance
     * and the success-page texts.
     */
    private var hardware: Hardware? = null
    private val db: Db by lazy { Db.instance(this) }
    private val cartItems: MutableList<ProductSku> = ArrayList()
    private var place: Place? = null
    /**
     * Set in onCreate for the three developer user types; it decides whether the development field
     * is validated and sent.
     */
    private var isDeveloper: Boolean = false
    /**
     * Filled by the BottomSpinner choice; stays null when nothing is picked or the chosen value is
     * not an ID.Development.
     */
    var selectedDevelopment: ID.Development? = null
    override fun refreshCart() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        hardwareId = Utils.getIntentId(intent, ExtrasTag.hardware_id) as ID.Hardware?
        cartItems.addAll(db.getCart(hardwareId!!.`val`()))
        // With an empty cart Next starts disabled; sendQuotation also returns early on an empty
        // list.
        btn_next.isEnabled = cartItems.isNotEmpty()

        // The count is taken once at load, e.g. three rows give "3", and is not updated when items
        // are removed.
        supportActionBar?.title = getString(R.string.your_cart_args, "${cartItems.size}")
        adapter = SKUAdapter(this).apply {
            viewType = SKUAdapter.ViewType.cart
            skus.addAll(cartItems)
        }
        recycler.setHasFixedSize(true)
        recycler.addItemDecoration(MyDividerItemDecoration(this, DividerItemDecoration.VERTICAL, 0))
        recycler.adapter = adapter

        if (session.userTypeCurrentlyLoggedIn in arrayOf(AppConfig.developer, AppConfig.developer_administrator, AppConfig.developer_staff)) {
            isDeveloper = true
            loadDevelopments()
        }
        location.setOnClickListener {
            // The picked place comes back through onActivityResult under
            // PLACES_AUTOCOMPLETE_REQUEST_CODE.
            AppConfig.openPlacePickerNew(this)
        }
        btn_next.setOnClickListener {
            // The development view is passed for validation only for developers; other users are
            // checked on location alone.
            if (K.validated(location, if (isDeveloper) development else null))
                sendQuotation()
        }
        btn_back.setOnClickListener { finish() }


        // Only the success callback does work, storing the hardware for distance and success
        // texts; the other callbacks are empty.
        HardwareUtils.loadHardware(
            this,
            hardwareId,
            { hw, _ ->
                this.hardware = hw
            },
            { },
            { },
            { }
        )
    }

    override fun removeFromCart(sku: ProductSku?) {
        // Items are matched by id, not by reference, because the adapter holds its own copies from
        // the database. The stored row goes to quantity 0, which getCart skips, so a reopened cart
        // stays without it.
        val pos = adapter.skus.indexOfFirst { it.id == sku?.id }
        adapter.skus.removeAt(pos)
        adapter.notifyItemRemoved(pos)
        db.updateCartQty(sku?.id?.`val`(), hardwareId?.`val`(), 0.0)
    }

    override fun addToCart(sku: ProductSku?) {
        modifyQty(sku!!)
    }

    /**
     * Opens a quantity dialog; on submit the new number is written both to the matching adapter
     * row and to the Db cart row.
     */
    private fun modifyQty(product: ProductSku) {
        if (product.hardware_id == null) {
            // A product without a hardware id is tied to the store this cart belongs to.
            product.hardware_id = hardwareId
        }
        val vg = layoutInflater.inflate(R.layout.dialog_qty, null, false)
        val cartBtn = vg.findViewById<TextInput>(R.id.add_to_cart_action)
        val diag = AlertDialog.Builder(this)
            .setView(vg)
            .create()

        vg.findViewById<Button>(R.id.btn_submit).setOnClickListener {

            // Matched by id for the same reason as in removeFromCart.
            val index = adapter.skus.indexOfFirst { it.id == product.id }
            // Entering 0 keeps the row visible now, but the stored quantity 0 makes getCart skip
            // it on the next opening.
            adapter.skus[index].quantity = cartBtn.getNumberValue().toDouble()
            adapter.notifyItemChanged(index)

            db.updateCartQty(
                product.id?.`val`(),
                hardwareId?.`val`(),
                cartBtn.getNumberValue().toDouble()
            )

            diag.dismiss()
        }

        diag.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed picker leaves both place and the location text unchanged.
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            place = Autocomplete.getPlaceFromIntent(data)
            location.text = place?.address.toString()
        }
    }

    private fun sendQuotation() {
        if (adapter.skus.isEmpty())
            return

        val quotation = Quotation().apply {
            // The text comes from the field while the coordinates come from place, so without a
            // picked place both coordinates are null.
            location = this@CartActivity.location.text.toString()
            drop_location_lat = place?.latLng?.latitude
            drop_location_lng = place?.latLng?.longitude
            uid = session.userId
            hardware_id = hardwareId
            currency = session.currentUserCurrency.id
            date = Date()
            // A copy is taken so that clearing adapter.skus after success does not empty the
            // quotation's products.
            products = adapter.skus.toMutableList()
            type = InboxAdapter.TYPE_RFQ
            state = QuotationState.STATUS_ACTIVE
            sessionState = 1
            // The hardware coordinates come from the asynchronous loadHardware callback; until it
            // has delivered, the distance stays null.
            distance = getDistance(place?.latLng, this@CartActivity.hardware?.let { hw ->
                if (hw.latitude != null && hw.longitude != null) LatLng(hw.latitude!!, hw.longitude!!) else null
            })
            // A developer who picked no development sends the quotation without a developmentId.
            if (isDeveloper) {
                if (selectedDevelopment != null)
                    this.developmentId = selectedDevelopment
            }
        }

        // The success lambda runs only when the post succeeds; the two method references show and
        // hide progress around the request.
        QuoteUtils.postUpdateQuotation(
            this@CartActivity,
            quotation,
            {
                // The adapter list, the stored cart and the Next button are all reset before
                // navigating away.
                adapter.skus.clear()
                adapter.notifyDataSetChanged()

                hardwareId?.let {
                    db.clearCart(it.`val`())
                }
                btn_next.isEnabled = false

                // The success page receives the store's uid and name, which are null if
                // loadHardware had not yet delivered.
                val stepsIntent = Utils.Intent(this, SharedMainActivity::class.java).apply {
                    Utils.putIntentExtra(this, ExtrasTag.name, ActivityName.SUCCESS_PAGE)
                    Utils.putIntentExtra(this, ExtrasTag.title, getString(R.string.quote_requested))
                    Utils.putIntentExtra(this, ExtrasTag.user_id, hardware?.uid?.toString())
                    Utils.putIntentExtra(this, ExtrasTag.username, hardware?.name)
                    Utils.putIntentExtra(
                        this,
                        ExtrasTag.message,
                        getString(R.string.your_request_for_quote_has_been_submitted, this@CartActivity.hardware?.name)
                    )
                    Utils.putIntentExtra(
                        this,
                        ExtrasTag.success_action,
                        WalletSuccess.SuccessAction.ORDERS_REQUEST_QUOTE
                    )
                }
                Utils.startActivity(this, stepsIntent)

                // Finishing removes the emptied cart from the back stack.
                finish()
            },
            this::showProgress,
            this::dismissProgress
        )
    }

    /**
     * Returns kilometres between the drop point and the store, or null if either point is missing.
     * distanceTo gives metres, so 2500 m becomes 2.5.
     */
    private fun getDistance(myLocation: LatLng?, hardwareLoc: LatLng?): Float? {
        val source = Location("Hardware")
        if (myLocation == null || hardwareLoc == null) return null
        source.latitude = myLocation.latitude
        source.longitude = myLocation.longitude

        val dest = Location("Hardware")
        dest.latitude = hardwareLoc.latitude
        dest.longitude = hardwareLoc.longitude

        return source.distanceTo(dest) / 1000 //convert to km
    }

    val TAG = javaClass.simpleName
    private fun loadDevelopments() {

        val userId = session.user.uuid
        // Staff users fetch the developments linked to their own user id; the other developer
        // types fetch the picker list for the logged-in business.
        val fetchDevelopmentsURL = if (session.userTypeCurrentlyLoggedIn == AppConfig.developer_staff)
            AppConfig.DEVELOPMENTS_URL() + "?user_id=$userId&shallow=true"
        else
            AppConfig.DEVELOPMENTS_URL() + "/forpicker?business_id=${session.businessLoggedInId}"

        // Each listener below hides this progress before handling its result.
        showProgress(getString(R.string.loading_developments))
        val jsonObjectRequest = object : IbuildJsonObjectRequest(
            Request.Method.GET, fetchDevelopmentsURL,
            Response.Listener{ response ->
                // Hide progress dialog
                Utils.LogI(TAG, "Response: $response")
                hideProgress()
                try {
                    // Parsing json object response
                    // response will be a json object
                    val productsArr = response.get("data") as? JSONArray
                    productsArr?.let {
                        val developments = ArrayList<GridSelection>()
                        for (i in 0 until it.length()) {
                            val development = Development.fromJson(it.getJSONObject(i))
                            // Each development becomes a selection whose title is its name and
                            // whose value is its id.
                            developments.add(GridSelection(null, title = development.name, value = development.id))
                        }
                        // Options are shown in order of their titles.
                        val sorted = developments.sortedBy { it.title }

                        // The development field appears only after a list was parsed, so on
                        // failure developers see no picker.
                        development.visibility = View.VISIBLE
                        Utils.setOnClickListener(development, View.OnClickListener {
                            BottomSpinner.newInstance(
                                sorted.toMutableList(), selectedDevelopment, getString(R.string.pick_development)
                            ) { selection ->
                                selectedDevelopment = selection.value as? ID.Development
                                development.text = selection.title
                            }.show(supportFragmentManager, "edssd")
                        })
                    }

                } catch (e: java.lang.Exception) {
                    Utils.LogE(TAG, "Error parsing developments: " + e.localizedMessage)
                    // The failure is reported along with the URL and raw response, and the
                    // activity keeps running.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, fetchDevelopmentsURL, response)
                }
            },
            Response.ErrorListener{ error ->
                Utils.LogE(TAG, "Error fetching developments: $error")
                // On a network error the picker stays hidden and selectedDevelopment remains null.
                hideProgress()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                // User-session headers are attached to every attempt of this request.
                return AppConfig.getHeadersForJsonUSER(session, this@CartActivity)
            }
        }
        // Add the JSON object request to the request queue
        val socketTimeout = 0 // 0 means no timeout
        // The default number of retries and backoff multiplier still apply on top of the timeout.
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        jsonObjectRequest.retryPolicy = policy

        // Sent through the app-wide Volley queue; both listeners run later, on the main thread.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }
}
