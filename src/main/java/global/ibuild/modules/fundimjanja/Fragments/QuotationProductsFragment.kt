/*
 * Lists a quotation's product SKUs through SKUAdapter in quote mode and reports price edits to the
 * host activity, which must implement Listener. newInstance stores the quotation and marks the
 * user as supplier when the quotation's hardware_uid equals the session user id. ViewCreated
 * builds the adapter, then initQuote loads the SKUs, and reInit can later swap in a new quotation.
 * The transport field is filled and locked unless the user is the supplier and the type is not
 * TYPE_QUOTE; its edits feed the subtotal only for a supplier on TYPE_RFQ.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Adapters.SKUAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.fundimjanja.Commoners.number
import global.ibuild.modules.fundimjanja.Commoners.onData
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_quotation_products.*

import java.math.BigDecimal

class QuotationProductsFragment: BaseFragment() {
    /**
     * Assigned in ViewCreated by casting the host activity, which throws if the activity does not
     * implement Listener.
     */
    lateinit var listener: Listener
    lateinit var adapter: SKUAdapter
    private var quotation: Quotation? = null
    private var session: SessionManager = SessionManager.session()
    private var isSupplier: Boolean = false

    companion object {
        fun newInstance(quotation: Quotation): QuotationProductsFragment {
            val fragment = QuotationProductsFragment()
            fragment.quotation = quotation
            fragment.isSupplier = quotation.hardware_uid == fragment.session.getUserId()

            return fragment
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_quotation_products, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        listener = activity as Listener
        adapter = SKUAdapter(activity!!)
        adapter.viewType = SKUAdapter.ViewType.quote
        adapter.isSupplier = isSupplier

        // Runs before onPriceChange is assigned. The transport callback looks up onPriceChange
        // only when fired, so it still reaches the lambda set next.
        initQuote(quotation)
        adapter.onPriceChange = {
            listener.updateSubtotal(adapter.skus)
        }

        recycler.setHasFixedSize(true)
        recycler.addItemDecoration(MyDividerItemDecoration(activity!!, 1, 0))
        recycler.adapter = adapter
    }

    fun reInit(quotation: Quotation){
        this.quotation = quotation
        adapter.quote = quotation
        adapter.notifyDataSetChanged()
        adapter.isSupplier = isSupplier
        // A supplier on a non-quote type keeps transport editable, so the field is left untouched.
        if(isSupplier && quotation.type != InboxAdapter.TYPE_QUOTE) return
        transport.setText((quotation.transport ?: 0.0).toString())
        transport.isEnabled = false
        transport.setBackgroundResource(R.drawable.bg_grey_padded)
    }

    fun initQuote(quotation: Quotation?){
        this.quotation = quotation
        val qType = quotation?.type
        // Recomputed here because initQuote can be called with a different quotation than the one
        // given to newInstance.
        this.isSupplier = quotation?.hardware_uid == session.getUserId()
        quotation?.products?.let { products ->
            adapter.skus.addAll(products.map { it!! })
        }
        quotation?.let { reInit(it) }

        // Only a supplier viewing an RFQ gets the transport listener, so only then do transport
        // edits trigger a subtotal update.
        if(qType == null || qType != InboxAdapter.TYPE_RFQ || !isSupplier) return

        transport.onData {
            adapter.onPriceChange?.invoke()
        }
    }

    fun getTransportValue(): BigDecimal {
        return Utils.toBigDecimal(transport.number)
    }

    interface Listener{
        /**
         * Receives the adapter's own SKU list, not a copy.
         */
        fun updateSubtotal(products: MutableList<ProductSku>)
        fun getSubtotal(): BigDecimal
    }
}
