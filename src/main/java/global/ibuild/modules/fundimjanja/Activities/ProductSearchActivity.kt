/*
 * Shows a searchable list of product SKUs for one hardware entry and keeps a cart view in step
 * with a local database. onCreate reads the hardware ID from the intent and builds an adapter
 * whose item clicks open ProductActivity. It then loads every SKU, and each search query reloads
 * the list through SupplierUtils.getHardwareSkus. Cart add and remove calls write to Db before
 * passing on to BaseActivity.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.content.Context
import android.os.Bundle
import android.view.View
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.SKUAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.CartListener
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.forms.supplier_product_registration.SupplierUtils
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.activity_product_search.*

class ProductSearchActivity : BaseActivity(), CartListener {

    private lateinit var adapter: SKUAdapter
    private lateinit var hardwareId: ID.Hardware
    private val db by lazy { Db.instance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_search)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // The cast throws if the hardware_id extra is missing or of another type, so callers must
        // supply an ID.Hardware.
        hardwareId = Utils.getIntentId(intent, ExtrasTag.hardware_id) as ID.Hardware
        val context: Context = this

        adapter = SKUAdapter(context) { sku, _, _ ->
            goToX(ProductActivity::class.java, mapOf(
                    ExtrasTag.product_id to sku.id,
                    ExtrasTag.hardware_id to hardwareId,
                    ExtrasTag.hardware to Utils.getIntentString(intent, ExtrasTag.hardware)
            ))
        }
        adapter.hardwareId = hardwareId
        adapter.viewType = SKUAdapter.ViewType.shopping

        recycler.addItemDecoration(SpacesItemDecoration(K.dpToPx(4, context)))
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        loadData()

        search.setOnQuery { loadData(it) }
    }

    private fun loadData(query: String? = null) {
        // The elvis runs showProgress only when query is null, so the first load shows the bar and
        // later searches do not.
        query ?: showProgress()
        SupplierUtils.getHardwareSkus(this, hardwareId, query) {
            hideProgress()
            dismissProgress()
            // Clearing before addAll makes each result replace the previous list rather than
            // append to it.
            adapter.skus.clear()
            adapter.skus.addAll(it)
            adapter.notifyDataSetChanged()
            search.requestFocus()
        }
    }

    override fun showProgress() {
        progressbar.visibility = View.VISIBLE
    }
    override fun hideProgress() {
        progressbar.visibility = View.GONE
    }

    override fun refreshCart() {
        cartView.refresh(hardwareId)
    }

    override fun addToCart(sku: ProductSku?) {
        // The SKU's raw data is stored as its string form alongside the SKU and hardware ids.
        sku?.let { db.addToCart(it.id?.`val`(), hardwareId.`val`(), "${it.raw}") }
        super.addToCart(sku)
    }

    override fun removeFromCart(sku: ProductSku?) {
        sku?.let { db.removeFromCart(it.id?.`val`(), hardwareId.`val`()) }
        super.removeFromCart(sku)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume makes the cart view match the database whenever the screen
        // comes back to the foreground.
        refreshCart()
    }
}
