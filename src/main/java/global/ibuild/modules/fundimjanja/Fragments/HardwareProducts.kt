/*
 * Shows one hardware's products in a list where the user selects items, and turns that selection
 * into a request for quotation. initData stores the Hardware and fills the ProductAdapter once a
 * view exists. The send bar then runs pickLocation, and the place that comes back through
 * onActivityResult opens showQuantityDialog. Its send button builds Products with quantities and
 * calls sendQuotation, which posts through QuoteUtils and then shows showSentDialog. Arguments can
 * restore an earlier selection and a drop place, which skips the place picker. For developer
 * accounts, loadDevelopments fills a spinner whose choice is sent as the quotation's development
 * id.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Adapters.MultBillAdapter
import global.ibuild.modules.fundimjanja.Adapters.ProductAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.POJOs.Comment
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.main_files.custom_views.number
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class HardwareProducts : BaseFragment() {
    /**
     * Set in the init block to the runtime class's simple name and used as the log tag in
     * loadDevelopments.
     */
    private val TAG: String
    var settings: SharedPreferences? = null
    /**
     * Defaults to the first development by name once loadDevelopments succeeds, then follows the
     * spinner; it is sent with the quotation only when isDeveloper is true.
     */
    private var selectedDevelopment: ID.Development? = null
    var adapter: ProductAdapter? = null
    /**
     * Set by every initData call, even before a view exists; the send bar and onActivityResult
     * both depend on it being non-null.
     */
    var hardware: Hardware? = null
    /**
     * True once the current adapter has received hardware's products.
     */
    var data_loaded = false
    /**
     * initData can run before or after the view exists, so these two flags make sure products are
     * added to the adapter only once per view, and only while a view is present.
     */
    var ui_loaded = false
    /**
     * Kept sorted by name, so a spinner position in showQuantityDialog is also an index into this
     * list.
     */
    private var developments: List<Development> = emptyList()
    val session = SessionManager.session()
    val mUser = session.user
    /**
     * Becomes true in ViewCreated for the developer, developer_administrator and developer_staff
     * user types, and gates the developments spinner and developmentId.
     */
    private var isDeveloper = false //to be set on loaded
    /**
     * Delivery place. It is set from the autocomplete result and again when the quantity dialog is
     * sent; it pre-fills that dialog and supplies the quotation's coordinates and distance.
     */
    var dropCords: Place? = null
    /**
     * Assigned in ViewCreated with an `as` cast, so a host activity that does not implement
     * HardwareInteractor throws ClassCastException there.
     */
    var interactor: HardwareInteractor? = null
    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_hardware_products, container, false)
    }

    /**
     * Order matters: the adapter is built first, then pending hardware is loaded, then a saved
     * selection is restored, and developer data is fetched last.
     */
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        settings = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        interactor = requireActivity() as HardwareInteractor
        // Raised before the initData call below, so hardware delivered before the view existed is
        // added now.
        ui_loaded = true
        // A JSON array of ProductSku objects, passed in through instantiate.
        val selection =
            if (arguments != null) requireArguments().getString(ExtrasTag.products.name) else null
        adapter =
            ProductAdapter(requireActivity(), object : ProductAdapter.ProductListener {
                // Hides the send bar when nothing is selected, and otherwise shows it with the
                // current count.
                override fun onSelectionChange() {
                    if (adapter!!.selection.isEmpty()) requireView().findViewById<LinearLayout>(
                        R.id.send_all
                    ).visibility = View.GONE else activateQuoteMode()
                }

                override fun onClick(product: ProductSku) {
                    adapter?.toggleSelection(product!!)
                }

                // Toggles the empty-state image from the adapter's report.
                override fun emptyCheck(empty: Boolean) {
                    requireView().findViewById<ImageView>(R.id.empty_view).visibility =
                        if (empty) View.VISIBLE else View.GONE

                }
            })
        val recycler = view.findViewById<IbuildRecyclerView>(
            R.id.recycler
        )
        recycler.setLayoutManager(LinearLayoutManager(requireActivity()))
        view.findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        recycler.setAdapter(adapter)
        // Covers the case where initData ran earlier and only stored the hardware because no view
        // existed.
        if (hardware != null && !data_loaded) initData(hardware)
        Utils.setOnClickListener(view.findViewById(R.id.send_all),
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // With no adapter the check yields false, so the click goes on to the nag
                    // check.
                    if (adapter?.selection?.isEmpty() ?: false) {
                        Utils.toast(context, getString(R.string.long_press_to_select_products))
                        return
                    }
                    // When the funder-loan nag applies, the funder ID page opens instead of the
                    // location picker.
                    if (Utils.showAddFunderLoanNag(session))
                        myActivity().let { activity ->
                            Utils.startActivity(
                                activity, Utils.Intent(
                                    activity, SharedMainActivity::class.java
                                ).putExtra("name", ActivityName.FUNDER_ID_PAGE)
                            )
                        }
                    else if (hardware != null) pickLocation()
                }
            })
        // Each array element is parsed into a ProductSku and added to the selection. The adapter
        // is then refreshed and the listener fired so the send bar shows the restored count.
        if (selection != null) {
            val gson = Gson()
            val json = gson.fromJson(selection, JsonArray::class.java)
            json.map { gson.fromJson(it, ProductSku::class.java) }.forEach { product ->
                adapter?.selection?.add(product)
            }
            adapter?.notifyDataSetChanged()
            adapter?.listener?.onSelectionChange()
        }
        // Any of the three developer account types counts as a developer here.
        if ((session.userTypeCurrentlyLoggedIn == AppConfig.developer
                    || session.userTypeCurrentlyLoggedIn == AppConfig.developer_administrator
                    || session.userTypeCurrentlyLoggedIn == AppConfig.developer_staff)
        ) {
            isDeveloper = true
            loadDevelopments()
        }
    }

    /**
     * Shows the send bar and labels it with the selection size, then tells the host activity the
     * selection changed.
     */
    fun activateQuoteMode() {
        requireView().findViewById<LinearLayout>(R.id.send_all).visibility = View.VISIBLE
        val options = requireView().findViewById<TextView>(R.id.send_all_text)
        // An empty selection gets the plain label; otherwise the count is formatted in, for
        // example 3 selected gives get_quotation_args with 3.
        val text = if (adapter?.selection?.isEmpty() ?: false) getString(R.string.get_quotation)
        else getString(R.string.get_quotation_args, adapter?.selection?.size ?: 0)
        options.text = text
        interactor?.onSelectionChanged()
    }

    /**
     * Products are added only when a view exists and this view has not loaded them yet. Otherwise
     * only the hardware is stored, for ViewCreated to pick up later.
     */
    fun initData(hw: Hardware?) {
        hardware = hw
        if (ui_loaded && !data_loaded) {
            adapter?.addAll(hardware?.products)
            data_loaded = true
            // With products already selected and a place_address argument present, the place
            // picker is skipped. A Place is built from the arguments, with lat and lng defaulting
            // to 0.0, and the quantity dialog opens at once; any exception goes to
            // ExceptionHandler.
            if (adapter?.selection?.isNotEmpty() == true)
                if (arguments != null && requireArguments().containsKey(ExtrasTag.place_address.name)) try {
                    val place = Place.builder()
                        .setAddress(requireArguments().getString(ExtrasTag.place_address.name))
                        .setLatLng(
                            LatLng(
                                requireArguments().getDouble(ExtrasTag.lat.name, 0.0),
                                requireArguments().getDouble(ExtrasTag.lng.name, 0.0)
                            )
                        ).build()
                    showQuantityDialog(hardware!!, place)
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(e, arguments, hardware)
                }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops initData from adding products while there is no view, and lets the next view's
        // adapter receive them again.
        ui_loaded = false
        data_loaded = false
    }

    /**
     * Clears a non-empty selection and returns false; returns true when there was nothing to
     * clear, and a null adapter counts as nothing to clear.
     */
    fun onBackPress(): Boolean {
        if ((adapter?.selection?.isNotEmpty() ?: false)) {
            adapter?.clearSelection()
            return false
        }
        return true
    }

    /**
     * Full-screen dialog listing the selected products with quantity fields. Developers also get a
     * development spinner. On send, the quantities and the drop location text are checked before
     * sendQuotation is called with the given place.
     */
    private fun showQuantityDialog(hardware: Hardware, place: Place) {
        val layout = layoutInflater.inflate(R.layout.activity_multi_quote, null)
        val builder = AlertDialog.Builder(
            requireActivity(), android.R.style.Theme_Light_NoTitleBar_Fullscreen
        )
        val dialog = builder.setView(layout).create()
        val dropLocation = layout.findViewById<EditText>(
            R.id.drop_location
        )
        val dropLocationImage =
            layout.findViewById<ImageView>(R.id.drop_location_image)
        val send = layout.findViewById<Button>(
            R.id.send
        )
        val recycler = layout.findViewById<RecyclerView>(
            R.id.recycler
        )
        val toolbar = layout.findViewById<Toolbar>(
            R.id.toolbar
        )
        val developmentLayout = layout.findViewById<LinearLayout>(R.id.developmentLayout)
        val developmentsSpinner = layout.findViewById<AppCompatSpinner>(R.id.developmentsSpinner)
        val multBillAdapter: MultBillAdapter
        toolbar.title = hardware.name
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener { dialog.dismiss() })
        toolbar.navigationIcon = requireActivity().drawable(R.drawable.ic_action_cancel1)

        // Spinner labels are the development names in list order, so the selected position maps
        // straight back to an id.
        if (isDeveloper) {
            myActivity().showViews(developmentLayout)
            developmentsSpinner.adapter = ArrayAdapter<Any?>(
                myActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                developments.map { it.name })
            developmentsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedDevelopment = developments[position].id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            // Puts the spinner on the current selectedDevelopment, which is the first development
            // by name after loading.
            if (developments.isNotEmpty() && selectedDevelopment != null) {
                val idx = developments.indexOfFirst { d -> d.id == selectedDevelopment }
                developmentsSpinner.setSelection(idx)
            }
        }
        // The bill list is built from the same selection the product list holds.
        multBillAdapter = MultBillAdapter(requireActivity(), adapter?.selection!!)
        recycler.layoutManager = LinearLayoutManager(requireActivity())
        recycler.addItemDecoration(
            MyDividerItemDecoration(
                requireActivity(), DividerItemDecoration.VERTICAL, 10
            )
        )
        recycler.setHasFixedSize(false)
        recycler.adapter = multBillAdapter
        // Pre-fills the address and the static map from an earlier pick.
        if (dropCords != null) {
            dropLocation?.setText(dropCords!!.address)
            val url = K.staticImageURl(dropCords!!.latLng)
            loadStaticMap(url, dropLocationImage)
        }
        // Each recycler row view carries its Product as its tag. Every row's quantity is read and
        // checked before anything is sent.
        Utils.setOnClickListener(send, object : View.OnClickListener {
            override fun onClick(view: View) {
                val priceList = mutableListOf<Product>()
                var hasError = false
                for (i in 0 until recycler.childCount) {
                    val productRow: View = recycler.getChildAt(i)
                    val quantity = productRow.findViewById<EditText>(
                        R.id.quantity
                    )
                    val feature = productRow.tag as Product
                    // The loop keeps going after an empty field, so every empty quantity gets its
                    // error mark before the return below.
                    if (quantity.text.isEmpty()) {
                        hasError = true
                        quantity.error = "*Required"
                    }
                    // Only quantities are requested and unit_price is set to zero; for example a
                    // quantity of "5" becomes 5.0.
                    priceList.add(
                        feature.copy(
                            quantity = quantity.number.toDouble(),
                            unit_price = Utils.BD_ZERO
                        )
                    )
                }
                if (hasError) return
                var hasErrors = false
                if (dropLocation.text.isEmpty()) {
                    hasErrors = true
                    dropLocation.error = "*Required"
                }
                if (hasErrors) return
                else dropCords = place
                // The text field's value is sent as typed, so it may differ from the place's
                // address.
                val location = dropLocation.text.toString()
                sendQuotation(priceList, location, hardware)
                dialog.dismiss()
            }
        })
        // If show throws, the exception is swallowed and no dialog appears.
        try {
            dialog.show()
        } catch (ignored: Exception) {
        }

    }

    /**
     * Staff accounts query developments by user_id with shallow=true, and other developer types
     * use the forpicker endpoint by business_id. The parsed list replaces developments, sorted by
     * name, and its first entry becomes selectedDevelopment.
     */
    private fun loadDevelopments() {
        val uid = session.user.uuid
        val url = if (session.userTypeCurrentlyLoggedIn == AppConfig.developer_staff)
            "${AppConfig.DEVELOPMENTS_URL()}?user_id=${uid}&shallow=true"
        else AppConfig.DEVELOPMENTS_URL() + "/forpicker?business_id=" + session.businessLoggedInId
        showProgress(getString(R.string.loading_developments))
        val jsonArrReq: JsonObjectRequest = object : JsonObjectRequest(
            Request.Method.GET, url, null,
            Response.Listener { response: JSONObject ->
                Utils.LogI(TAG, "Response: $response")
                var array: JSONArray? = null
                try {
                    val data = response["data"]
                    if (data is JSONArray) {
                        array = data
                        this@HardwareProducts.developments =
                            (0 until array.length()).map { Development.fromJson(array.getJSONObject((it))) }
                            .sortedBy { it.name }
                        // An empty array makes first() throw, which the catch below handles by
                        // hiding progress and logging.
                        selectedDevelopment = developments.first().id
                        hideProgress()
                    }
                } catch (e: Exception) {
                    hideProgress()
                    Utils.LogE(TAG, "Error parsing developments: ${e.localizedMessage}")
                    ExceptionHandler.handleAndContinue(
                        e,
                        AppController.getAppContext(),
                        this@HardwareProducts,
                        url,
                        response
                    )
                }
            }, Response.ErrorListener { e: VolleyError? ->
                Utils.LogE(TAG, "Error fetching developments: $e")
                hideProgress()
            }) {
            // Sends the user's token as x-auth-token, or an empty string when the token is null.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = mutableMapOf<String, String>()
                headers["Accept"] = "application/json"
                headers["x-auth-token"] = mUser.token ?: ""
                return headers
            }
        }
        // Volley's arguments here are an initial timeout of 0 ms, one retry and a backoff
        // multiplier of 1.
        jsonArrReq.retryPolicy =
            DefaultRetryPolicy(0, 1, 1.0f)
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonArrReq)
    }

    /**
     * Fills a Quotation from the place, session and hardware: type RFQ, state active, sessionState
     * 1, timestamped now. It is posted through QuoteUtils with this fragment's progress callbacks,
     * and on success the selection is cleared and the sent dialog shown.
     */
    private fun sendQuotation(bills: List<Product>, location: String, hardware: Hardware) {
        val quotation = Quotation()
        quotation.location = location
        quotation.drop_location_lat = dropCords?.latLng?.latitude
        quotation.drop_location_lng = dropCords?.latLng?.longitude
        quotation.uid = session.userId
        quotation.hardware_id = hardware.id
        quotation.hardware = hardware.name
        quotation.hardware_phone = hardware.phone
        quotation.hardware_uid = hardware.uid
        quotation.currency = session.currentUserCurrency.id
        quotation.date = Date(System.currentTimeMillis())
        quotation.type = InboxAdapter.TYPE_RFQ
        quotation.state = QuotationState.STATUS_ACTIVE
        quotation.sessionState = 1
        // Missing hardware coordinates count as 0.0. The distance is null when dropCords or its
        // latLng is null.
        quotation.distance = getDistance(
            dropCords?.latLng,
            LatLng(hardware.latitude ?: 0.0, hardware.longitude ?: 0.0)
        )
        // Only developers send a development id.
        if (isDeveloper) {
            quotation.developmentId = selectedDevelopment
        }
        QuoteUtils.postUpdateQuotation(
            myActivity() as Activity,
            quotation,
            { response ->
                adapter?.clearSelection()
                showSentDialog(quotation)
            },
            this::showProgress,
            this::hideProgress
        )
    }

    /**
     * Loads the static map image and shows it turned by 90 degrees. The bitmap is rescaled to its
     * own size and then rotated, so width and height swap, for example 600x300 becomes 300x600.
     * Start, failure and cancel are ignored, which leaves the image unchanged.
     */
    private fun loadStaticMap(url: String, dropLocationImage: ImageView) {
        imageLoader?.loadImage(url, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String, view: View) {
            }

            override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
            }

            override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
                val matrix = Matrix()
                matrix.postRotate(90f)
                val scaledBitmap = Bitmap.createScaledBitmap(
                    loadedImage, loadedImage.width, loadedImage.height, true
                )

                val rotatedBitmap = Bitmap.createBitmap(
                    scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height,
                    matrix, true
                )

                dropLocationImage.setImageBitmap(rotatedBitmap)
            }

            override fun onLoadingCancelled(imageUri: String, view: View) {
            }
        })
    }

    /**
     * Confirmation dialog with three actions: open the app by its package name, message the
     * hardware in ChatActivity, or close.
     */
    private fun showSentDialog(quote: Quotation) {
        val layout = layoutInflater
            .inflate(R.layout.dialog_quote_sent, null, false)
        val findContractor = layout.findViewById<Button>(R.id.find_contractor)
        findContractor.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val packageName = "global.ibuild"
                // Falls back in order: the launch intent, then the market URI, and if no activity
                // handles that, the Play Store web page.
                try {
                    val launchIntent = activity?.packageManager?.getLaunchIntentForPackage(packageName)
                    Utils.startActivity(
                        this@HardwareProducts,
                        launchIntent
                    )
                } catch (e: Exception) {
                    try {
                        Utils.startActivity(
                            this@HardwareProducts,
                            Utils.Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                            )
                        )
                    } catch (exCode: ActivityNotFoundException) {
                        Utils.startActivity(
                            this@HardwareProducts,
                            Utils.Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                            )
                        )
                    }
                }
            }
        })
        val message = layout.findViewById<Button>(R.id.send_message)
        message.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // If hardware is null, the string template turns the user_id into "null".
                goTo(
                    ChatActivity::class.java, false, mapOf(
                        "user_id" to "${hardware?.uid}",
                        "username" to quote.hardware,
                    )
                )
            }
        })
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(layout)
        val dialog = builder.create()
        Utils.setOnClickListener(layout.findViewById(R.id.close), View.OnClickListener { dialog.dismiss() })
        dialog.show()
    }

    /**
     * Returns kilometres as meters from Location.distanceTo divided by 1000, for example 2500 m
     * gives 2.5; returns null when either point is missing.
     */
    private fun getDistance(myLocation: LatLng?, hardwareLoc: LatLng?): Float? {
        val locationA = Location("Hardware")
        if (myLocation != null && hardwareLoc != null) {
            locationA.latitude = myLocation.latitude
            locationA.longitude = myLocation.longitude
            val locationB = Location("Hardware")
            locationB.latitude = hardwareLoc.latitude
            locationB.longitude = hardwareLoc.longitude
            return locationA.distanceTo(locationB) / 1000
        }
        return null
    }

    /**
     * Only a successful autocomplete result with data is handled. The place is stored and the
     * quantity dialog opens, which requires hardware to be set, as the send bar already checks.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE
            && resultCode == Activity.RESULT_OK && data != null
        ) {
            val place = Autocomplete.getPlaceFromIntent(data)
            dropCords = place
            showQuantityDialog(hardware!!, place)
        }
    }

    /**
     * The toast and place picker appear only when checkforPerms reports the fine-location
     * permission; the picked place comes back through onActivityResult.
     */
    private fun pickLocation() {
        if (checkforPerms(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Utils.toast(context, getString(R.string.choose_delivery_location))
            AppConfig.openPlacePickerNew(
                this@HardwareProducts, getString(
                    R.string.choose_delivery_location
                )
            )
        }
    }

    /**
     * The host activity must implement this; of its methods, only onSelectionChanged is called
     * from this class.
     */
    interface HardwareInteractor {
        fun onCommentsChange(comments: List<Comment>?)
        fun onRequestContacts()
        fun onSelectionChanged()
    }

    companion object {
        /**
         * The place_address key is always stored, even as null, so initData's containsKey check
         * passes for any fragment made here. A null lat or lng is stored as 0.0.
         */
        fun instantiate(
            selection: String?, place_address: String?,
            lat: Double? = 0.0, lng: Double? = 0.0
        ): HardwareProducts {
            val products = HardwareProducts()
            val args = Bundle()
            args.putString(ExtrasTag.products.name, selection)
            args.putDouble(ExtrasTag.lat.name, lat ?: 0.0)
            args.putDouble(ExtrasTag.lng.name, lng ?: 0.0)
            args.putString(ExtrasTag.place_address.name, place_address)
            products.arguments = args
            return products
        }
    }

    init {
        TAG = this.javaClass.simpleName
    }
}
