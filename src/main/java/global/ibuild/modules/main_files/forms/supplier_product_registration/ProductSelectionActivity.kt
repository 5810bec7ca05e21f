/*
 * Lets the user choose product options. Options passed in through the products extra start out
 * selected, and candidates load from SupplierUtils, either for one category or for all products,
 * filtered by the search query. Next returns the raw JSON of every selected option as a JSON array
 * string under the products extra.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.ProductOptionAdapter
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.main_files.custom_views.alert
import global.ibuild.modules.shared_files.Utils
import org.json.JSONArray

class ProductSelectionActivity : AppCompatActivity() {

    lateinit var adapter : ProductOptionAdapter
    private var category : String? = null
    internal var prompted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_selection)

        category = Utils.getIntentString(intent, ExtrasTag.category)
        // When a category is given, the reminder before returning is skipped.
        prompted = category != null

        // A missing extra is treated as an empty array, so nothing starts selected.
        val list = JSONArray(intent.getStringExtra(ExtrasTag.products.name) ?: "[]").asList()
            .map { ProductOption.fromJson(JSON(it)) }

        adapter = ProductOptionAdapter(this)

        findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)

        adapter.selection.addAll(list)

        loadItems()

        // Each query reloads the list from scratch.
        findViewById<SearchField>(R.id.search).setOnQuery { loadItems(it) }

        findViewById<TextView>(R.id.btn_next).setOnClickListener {

            if (!prompted){

                alert(this,
                    getString(R.string.please_note),
                    getString(R.string.ensure_searched_all_materials_prompt),
                    getString(R.string.proceed),
                    { returnData() },
                    getString(R.string.cancel),
                    {})

                // The flag is set as soon as the alert is shown, whatever the user picks, so after
                // Cancel the next tap returns directly.
                prompted = true
            } else returnData()

        }

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }
    }

    internal fun returnData(){
        val intent = Intent()
        val array = JSONArray()
        // Each selected option's raw object is sent back unchanged.
        for (option in adapter.selection) array.put(option.raw)
        intent.putExtra(ExtrasTag.products.name, array.toString())
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun loadItems(query : String? = null){
        findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
        // load data here and call notifyDataSetChanged
        if (category != null) {

            SupplierUtils.getProductOptionsFromCategory(this, category!!, query) { cat ->
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                val list = cat.product_options
                // If product_options is null, the previous list stays as it was and only the
                // progress bar is hidden.
                if (list != null) {
                    adapter.products.clear()
                    adapter.products.addAll(list)
                    adapter.notifyDataSetChanged()
                }

            }
        }
        else SupplierUtils.getProductOptions(this, query) { list ->
            findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
            // Clearing first makes each result replace the list, not add to it.
            adapter.products.clear()
            adapter.products.addAll(list)
            adapter.notifyDataSetChanged()
        }
    }

}
