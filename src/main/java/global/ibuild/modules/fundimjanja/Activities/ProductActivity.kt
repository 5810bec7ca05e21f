/*
 * Shows one product SKU. onCreate reads the SKU and hardware ids from the intent, fetches the SKU
 * asynchronously, and then initSku fills in the name, description, attributes, price, image
 * carousel and cart button. When the SKU has child SKUs, the variant list starts with a prompt
 * string; tapping it opens a bottom sheet of the children, and each pick is added to the list.
 * Cart changes are written to the local Db, keyed by SKU id and hardware id, before the base
 * listener runs, and the cart view refreshes on every resume.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.os.Bundle
import android.view.View

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotingType
import global.ibuild.modules.fundimjanja.Adapters.VariantAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.CartListener
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.SheetSelectionAdapter
import global.ibuild.modules.main_files.forms.supplier_product_registration.SupplierUtils
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.activity_product.*

class ProductActivity : BaseActivity(), CartListener {

    private lateinit var variantsAdapter: VariantAdapter
    var sku: ProductSku? = null
    private var hardwareId: ID.Hardware? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        // custom toolbar stuff
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // initUi has to run before the fetch so that the lateinit variantsAdapter already exists
        // when initSku adds to it.
        initUi()
        // The non-null cast throws if the product extra is missing or is another ID type, while
        // the hardware id below is allowed to be null.
        val id = Utils.getIntentId(intent, ExtrasTag.product_id) as ID.ProductSku
        hardwareId = Utils.getIntentId<ID>(intent, ExtrasTag.hardware_id) as ID.Hardware?

        // set sub-title on toolbar
        supportActionBar?.subtitle = Utils.getIntentString(intent, ExtrasTag.hardware)

        showProgress()
        SupplierUtils.getSku(this, id) {
            hideProgress()
            // On a null result the screen stays empty and sku stays null, so the variant prompt
            // and the cart code have nothing to act on.
            if (it == null) {
                Utils.toast(this, getString(R.string.product_not_found))
            } else {
                sku = it
                initSku()
            }
        }

    }

    private fun initSku() {
        // Writing through this.sku changes the same object as the shadowing sku, so the intent's
        // hardware id becomes the fallback for the cart button and for the Db keys.
        sku?.let { sku ->

            if (sku.hardware_id == null) this.sku?.hardware_id = hardwareId

            cartButton.bind(sku, this)
            product_name.text = sku.sku_name
            description.text = sku.sku_description
            attributes.text = SupplierUtils.describeByAttr(sku.sku_attributes)
            // A required quote shows a localized label instead of a price. Otherwise the price is
            // formatted in the SKU's currency, and the text is cleared if that yields null.
            pricing.text = if (sku.quoating_type == QuotingType.required) {
                QuotingType.required.localize(this)
            } else {
                Utils.getCurrencyQuantity(Utils.toBigDecimal(sku.price_per_unit), Currency.find(sku.currency))?.prettyString()
            }

            // check for variants
            sku.child_skus.let { skus ->
                if (skus != null && skus.isNotEmpty()) {
                    // The String item is the prompt that initUi's click handler looks for. The
                    // cart button is hidden because a parent with variants is added through its
                    // children.
                    variantsAdapter.items.add(getString(R.string.select_items_first))
                    variantsAdapter.notifyDataSetChanged()
                    cartButton.visibility = View.GONE
                }
            }
            sku.documents?.let {
                // Each carousel page loads the document at its own index, so pageCount is set to
                // the documents' size.
                carouselView.setImageListener { position, imageView ->
                    val file = it[position]
                    K.loadImageFromUrl(file.link, file.link, imageView, R.color.selected)
                }
                carouselView.setImageClickListener {
                    // click listener on carousel image
                }
                carouselView.pageCount = it.size
            }
            btn_back.setOnClickListener { finish() }
        }
    }

    private fun initUi() {
        variantsAdapter = VariantAdapter(this) { any, view ->
            // a String item is the "select variants" prompt; tapping it opens the variant picker
            if (any is String) {
                // The !! holds because the prompt is added only when child_skus is non-empty.
                sku?.child_skus!!.map {
                    GridSelection(
                        iconUrl = it.documents?.firstOrNull()?.link,
                        title = it.sku_name,
                        id = it.id,
                        raw = it
                    )
                }.toMutableList().let { list ->
                    BottomSpinner.Companion.newInstance(
                        list,
                        message = getString(R.string.select_items_to_add),
                        layout = SheetSelectionAdapter.ItemLayout.HugeIcon
                    ) {
                        // raw carries the chosen child ProductSku, which is appended after the
                        // prompt and any earlier picks.
                        variantsAdapter.items.add(it.raw!!)
                        variantsAdapter.notifyItemInserted(variantsAdapter.items.size - 1)
                    }
                        .show(supportFragmentManager, "vars")
                }
            }
        }
        variantsRecycler.adapter = variantsAdapter
        variantsRecycler.setHasFixedSize(false)
    }

    private val db: Db by lazy { Db.instance(this) }

    // This does nothing while no hardware id came from the intent.
    override fun refreshCart() {
        hardwareId?.let { hardwareId ->
            cartView.refresh(hardwareId)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshCart()
    }

    override fun addToCart(sku: ProductSku?) {
        if (null != sku) {
            // The SKU's raw JSON is stored so the cart can rebuild the item later.
            db.addToCart(sku.id?.`val`(), (sku.hardware_id ?: hardwareId)?.`val`(), sku.raw.toString())
        }
        super.addToCart(sku)
    }

    override fun removeFromCart(sku: ProductSku?) {
        if (null != sku) {
            // Uses the same id and hardware fallback as addToCart so that it matches the stored
            // row.
            db.removeFromCart(sku.id?.`val`(), (sku.hardware_id ?: hardwareId)?.`val`())
        }
        super.removeFromCart(sku)
    }
}
