/*
 * Lists existing product SKUs fetched from the skus endpoint, lets the user search them, and hands
 * the chosen ones on as form data. ViewCreated enables Next, wires the search field to reload,
 * installs an SKUAdapter and makes a first load without a filter. Each load replaces adapter.skus
 * with the response's data array. When the step is submitted, isGoodToGo reads adapter.selection,
 * stamps each item with the hardware id taken from the fragment arguments, and sends the raw JSON
 * under the products key. Because adapter is lateinit, ViewCreated must run before any load
 * callback or isGoodToGo.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.SKUAdapter
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import org.json.JSONArray

class ExistingProductsFragment : FormFragment() {
    /**
     * Assigned only in ViewCreated; reading it earlier throws.
     */
    private lateinit var adapter: SKUAdapter

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_existing_products, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Next is enabled before any data arrives, without waiting for a selection.
        formListener?.enableNext()

        // Every query sends a new request, and its results replace the list shown.
        requireView().findViewById<SearchField>(R.id.search).setOnQuery {
            loadItems(it)
        }

        adapter = SKUAdapter(activity!!)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)

        loadItems()
    }

    /**
     * With a null query only Shallow=true is sent; a query of "tile" sends Shallow=true and
     * Search=tile.
     */
    private fun loadItems(
        query: String? = null,
    ) {
        val params = mutableListOf("Shallow" to "true")
        if (query != null) {
            params.add("Search" to query)
        }
        ApiUtils.Builder(activity!!)
            .path("skus")
            .get()
            .showProgress { activity?.showViews(requireView().findViewById<ProgressBar>(R.id.progressbar)) }
            .hideProgress { activity?.hideViews(requireView().findViewById<ProgressBar>(R.id.progressbar)) }
            .params(*params.toTypedArray())
            .build { response, _ ->
                val jsonArray = Utils.getJSONArray(response, "data")
                // When the response has no data array, the current list stays as it was. An empty
                // array clears it.
                if (jsonArray != null) {
                    adapter.skus.clear()
                    adapter.skus.addAll(jsonArray.asList().map {
                        ProductSku.fromJson(it)
                    })
                    adapter.notifyDataSetChanged()
                }
            }

    }

    // Tags each selected SKU with the hardware id and passes them on as form data
    @Suppress("deprecation")
    override fun isGoodToGo(): Boolean {
        // A missing id, or a value that is not ID.Hardware, becomes null through the safe cast,
        // and that null is then written onto every selected item.
        val hw =
            arguments?.getSerializable(ExtrasTag.hardware_id.name) as? ID.Hardware
        val array = JSONArray()
        adapter.selection.forEach {
            it.hardware_id = hw
            it.raw?.put("hardware_id", hw?.`val`())
            array.put(it.raw)
        }
        // The array is sent even when nothing is selected, in which case it is empty.
        formListener?.updateFormData(ExtrasTag.products.name, array)
        return super.isGoodToGo()
    }
}
