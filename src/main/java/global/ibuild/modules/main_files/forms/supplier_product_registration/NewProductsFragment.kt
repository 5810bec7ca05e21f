/*
 * Lists product categories fetched from the API, lets the user pick products per category in a
 * separate screen, and hands the picks to the form. Tapping a category records it as active and
 * launches ProductSelectionActivity with any earlier picks. The result returns through
 * onActivityResult, which stores the picks in the adapter's selection map under that category's
 * id. isGoodToGo flattens all stored picks into one JSON array for the form listener. The lateinit
 * adapter is set in ViewCreated, which must run before loadItems, onActivityResult or isGoodToGo
 * use it.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.ProductCategoryAdapter
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.POJOs.ProductCategories
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONArray

class NewProductsFragment : FormFragment() {
    private lateinit var adapter: ProductCategoryAdapter
    /**
     * Holds the category that launched the selection screen, so the returned picks can be filed
     * under its id. It stays null until a category is tapped, and results arriving while it is
     * null are ignored.
     */
    private var activeCategory: ProductCategories? = null
    private val PRODUCT_REQUEST_CODE = 3432

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_new_products, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // Next is enabled before anything is chosen, so the step can be passed with no products.
        // The label starts as skip and changes to next only after a non-empty selection returns.
        getFormListener()?.enableNext()
        adapter = ProductCategoryAdapter(activity!!) { productCategory ->
            activeCategory = productCategory
            //check if we have already selected sth
            val array = JSONArray()
            // Earlier picks for this category are passed back as raw JSON in the products extra. A
            // category not yet visited sends an empty array.
            if (adapter.selection.containsKey(productCategory.id)) {
                adapter.selection.getValue(productCategory.id).forEach {
                    array.put(it.raw)
                }
            }
            goToX(
                ProductSelectionActivity::class.java, mapOf(
                    ExtrasTag.category to productCategory.category_name,
                    ExtrasTag.products to array.toString()
                ), false, PRODUCT_REQUEST_CODE
            )
        }
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        loadItems()
        requireView().findViewById<SearchField>(R.id.search).setOnQuery { loadItems(it) }
        getFormListener()?.updateNextText(getString(R.string.skip))
    }

    private fun loadItems(query: String? = null) {
        ApiUtils.Builder(activity!!)
            .path("productcategories")
            .get()
            .showProgress {
                activity?.let { activity ->
                    showViews(activity, requireView().findViewById<ProgressBar>(R.id.progressbar))
                }
            }
            .hideProgress {
                activity?.let { activity ->
                    hideViews(
                        activity,
                        requireView().findViewById<ProgressBar>(R.id.progressbar)
                    )
                }
            }
            .params(params = *mutableListOf("limit" to "1000").apply {
                if(query != null ) add("Search" to query)
            }.toTypedArray() )
            .build { response, _ ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, this.activity)) {
                    // A response without a data array leaves the current list as it is.
                    val items = Utils.getJSONArray(response, "data") ?: return@build
                    val products = items.asList().map { ProductCategories.fromJson(it) }
                    adapter.categories.clear()
                    // Categories are de-duplicated by name, not id, so only the first occurrence
                    // is kept. Two Cement entries with different ids give one row.
                    products.forEach { productCategory ->
                        if (!adapter.categories.any { it.category_name == productCategory.category_name })
                            adapter.categories.add(productCategory)
                    }
                    adapter.notifyDataSetChanged()
                }
            }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == PRODUCT_REQUEST_CODE) {
            if (activeCategory == null) return
            if (data == null) return
            val str = data.getStringExtra(ExtrasTag.products.name)
            val jsonArray = JSONArray(str)
            val products = jsonArray.asList().map { ProductOption.fromJson(JSON(it)) }
            // An empty result keeps the earlier picks for this category rather than clearing them.
            if (products.isEmpty()) return
            // A non-empty result replaces this category's previous picks entirely.
            adapter.selection[activeCategory!!.id] = products
            adapter.notifyDataSetChanged()
            getFormListener()?.updateNextText(getString(R.string.next))
        }
    }

    override fun isGoodToGo(): Boolean {
        val jsonArray = JSONArray()
        // Picks from every category are merged into one flat array in map order, without their
        // category ids. The form data is written before the base check, so it is updated even when
        // that check fails.
        adapter.selection.values.forEach { productOptions ->
            productOptions.forEach {
                jsonArray.put(it.raw)
            }
        }
        getFormListener()?.updateFormData(ExtrasTag.product_options.name, jsonArray)
        return super.isGoodToGo()
    }

}
