/*
 * Shows one quotation's details: a map marker at the drop-off point, the other party's name,
 * rating, avatar and chat button, and, for quote-type entries, an itemised cost summary. The host
 * activity must implement QuotationProductsFragment.Listener; ViewCreated casts it, and reInit
 * later asks it for the subtotal. initQuote needs the view to exist. It sets the supplier flag,
 * starts the asynchronous map and user loads, then calls reInit. reInit can also be called again
 * by itself to refresh the summary.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.custom_views.SectionView
import global.ibuild.modules.main_files.forms.supplier_product_registration.SupplierUtils
import global.ibuild.modules.shared_files.Rating
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

class QuoteDetailsFragment: BaseFragment() {
    private var quotation: Quotation? = null
    /**
     * True only when the logged-in user is a supplier whose id matches the quote's hardware_uid.
     * It decides whether the other party shown is the customer (uid) or the hardware
     * (hardware_uid).
     */
    private var isSupplier = false
    private var session = SessionManager.session()
    /**
     * Assigned in ViewCreated, so reInit must not run before then, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: QuotationProductsFragment.Listener
    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_quote_details, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // A host activity that does not implement the Listener interface makes this cast throw
        // ClassCastException.
        listener = activity as QuotationProductsFragment.Listener

    }

    fun initQuote(quotation: Quotation?) {
        // Precondition: quotation is non-null, because the next line asserts it. After that line,
        // the lambdas below can use it without further checks.
        isSupplier = session.getUserTypeCurrentlyLoggedIn() == UserRoleModel.supplier && quotation?.hardware_uid == session.getUserId()

        requireView().findViewById<TextView>(R.id.location).text = quotation!!.location
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(OnMapReadyCallback { map ->
            val gps =
                LatLng(quotation.drop_location_lat ?: 0.0, quotation.drop_location_lng ?: 0.0)
            // The callback runs later, once the map is ready. Missing coordinates fall back to
            // 0.0, so such a marker sits at latitude 0, longitude 0.
            map?.addMarker(
                MarkerOptions().position(gps).icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_hardware_marker
                    )
                )
            )
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(gps, 12f))
        })
        // Loads the profile of whichever party the viewer is not. Both ids are asserted non-null
        // here. The callback fills the views and is the only place the progress bar gets hidden.
        SupplierUtils.loadUser(activity!!, (if (isSupplier) quotation.uid!! else quotation.hardware_uid!!).`val`()) {
            requireView().findViewById<TextView>(R.id.targetName).text = it.full_name
            // Takes the "job" entry of the ratings map. A missing entry or average yields 0f, and
            // the text below copies whatever value the bar then holds.
            requireView().findViewById<ScaleRatingBar>(R.id.rating).rating =
                (it.ratings["job"] as Rating?)?.avg_overall?.toFloat() ?: 0f
            requireView().findViewById<TextView>(R.id.rating_text).text =
                requireView().findViewById<ScaleRatingBar>(R.id.rating).rating.toString()
            K.loadImageFromUrl(
                it.avatar_url,
                it.uuid.toString(),
                requireView().findViewById<IbuildCircularImageView>(R.id.userIcon),
                R.drawable.default_avatar
            )
            requireView().findViewById<TextView>(R.id.chatBtn).text = getString(R.string.message)
            requireView().findViewById<TextView>(R.id.chatBtn).visibility = View.VISIBLE
            // The chat extras follow the same isSupplier choice, so the id and name passed always
            // belong to the profile loaded above.
            requireView().findViewById<TextView>(R.id.chatBtn).setOnClickListener {
                this.goTo(
                    ChatActivity::class.java,
                    false,
                    mapOf(
                        ExtrasTag.user_id.name to if (isSupplier) quotation.uid else quotation.hardware_uid,
                        ExtrasTag.username.name to if (isSupplier) quotation.username else quotation.hardware
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.progressbar).visibility = View.GONE
        }
        reInit(quotation)
    }

    fun reInit(quotation: Quotation) {
        this.quotation = quotation
        // A null type counts as not a quote and hides the summary.
        if(quotation.type?.let { it == InboxAdapter.TYPE_QUOTE } == true) {
            requireView().findViewById<SectionView>(R.id.summary).visibility = View.VISIBLE

            // Uses the session user's currency when the quotation carries none.
            val currency = if (quotation.currency == null) session.getCurrentUserCurrency() else Currency.find(quotation.currency)

            requireView().findViewById<TextView>(R.id.transport).text = CurrencyQuantity.prettyString(quotation.transport, currency)
            // The footer total comes from the listener's subtotal, not from the rows built below.
            requireView().findViewById<SectionView>(R.id.summary).setFooterValue(
                CurrencyQuantity.prettyString(
                    Utils.getCurrencyQuantity(listener.getSubtotal(),currency)
            ))

            //Remove all if exists then Add new
            val products = ArrayList<ProductSku>()
            // Removes duplicate products by id value and keeps the first one. For example, ids A,
            // B, A become A, B. A second product with a null id is also dropped.
            quotation.products.filterNotNull().forEach{
                if (!products.map { it1->it1.id?.`val`() }.contains(it.id?.`val`()))
                    products.add(it)
            }

            // Rebuilds the rows only when the section holds exactly one child, which is kept and
            // re-added last. After a rebuild with N products the count is N+1, so a later call
            // does not rebuild unless N was 0.
            if(requireView().findViewById<SectionView>(R.id.summary).getContentCount() == 1){
                val tvItem = requireView().findViewById<SectionView>(R.id.summary).getChild(0)
                requireView().findViewById<SectionView>(R.id.summary).removeAll()
                products.forEach {
                    val itemView = layoutInflater.inflate(R.layout.row_item_summary, null, false)
                    itemView.findViewById<TextView>(R.id.name).text = it.sku_name+": "+(SupplierUtils.describeByAttr(it.sku_attributes)?:it.sku_description?:it.product_categories?.category_name)
                    // Row total is unit price times quantity, with missing values treated as zero;
                    // for example, 250 × 4 gives 1000.
                    itemView.findViewById<TextView>(R.id.total).text = CurrencyQuantity.prettyString(
                        (it.unit_price?:BigDecimal.ZERO)
                            .multiply(Utils.toBigDecimal(it.quantity?:0.0))
                    , currency)
                    requireView().findViewById<SectionView>(R.id.summary).addView(itemView)
                }
                requireView().findViewById<SectionView>(R.id.summary).addView(tvItem)
            }


        }else {
            requireView().findViewById<SectionView>(R.id.summary).visibility = View.GONE
        }
    }

    companion object{
        fun newInstance(quotation: Quotation): QuoteDetailsFragment{
            val fragment = QuoteDetailsFragment()
            // Sets only the field; the views stay empty until initQuote is called after the view
            // is created.
            fragment.quotation = quotation
            return fragment
        }
    }
}
