/*
 * Shows the SKUs stored in the form payload as a review list where each row can be deleted or
 * edited. ViewCreated rebuilds the list from every payload entry and wires an adapter callback
 * that stores the clicked row's position in activeIndex. Delete asks for confirmation, then
 * removes the row and its payload entry. Edit opens an editor activity for a result, and
 * onActivityResult writes the edited SKU back into both the payload and the row at activeIndex.
 * onResume, when hosted by a FormActivity, re-enables Next after the wallet balance loads.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.SKUAdapter
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.activities.FragmentHolderActivity
import global.ibuild.modules.shared_files.Utils
import org.json.JSONObject

class ReviewProductsFragment : FormFragment() {
    var skuAdapter: SKUAdapter? = null
    /**
     * Position of the last row acted on; onActivityResult uses it to find the row that the edited
     * SKU replaces, so the list must not shift between launching the editor and getting its
     * result.
     */
    var activeIndex = 0
    /**
     * Request code that ties edit launches to their results in onActivityResult.
     */
    private val RC_EDIT = 435

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_review_products, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        formListener?.enableNext()
        val products = formListener?.getPayload()
        val skuList: MutableList<ProductSku> = ArrayList()
        // Each payload key holds one SKU's JSON, and rows follow the JSONObject's key iteration
        // order.
        products?.keys()?.let { keys ->
            while (keys.hasNext()) {
                val key = keys.next()
                val json: JSONObject = Utils.getJSONObject(products, key)
                skuList.add(ProductSku.fromJson(json))
            }
        }
        // The adapter is built only once and reused when the view is recreated; its contents are
        // replaced at the end of this method.
        if (skuAdapter == null) {
            skuAdapter = SKUAdapter(activity ?: throw NullPointerException()) { productSku: ProductSku, action: SKUAdapter.SkuAction, i: Int ->
                activeIndex = i
                when(action) {
                    SKUAdapter.SkuAction.delete -> {
                        AlertDialog.Builder(requireContext())
                            .setMessage(R.string.are_you_sure_you_want_to_delete_this_item_)
                            .setNegativeButton(R.string.cancel){ _,_ ->}
                            .setPositiveButton(R.string.delete){ _,_ ->
                                skuAdapter?.skus?.removeAt(i)
                                skuAdapter?.notifyItemRemoved(i)
                                // Deleting the row also drops its payload entry, keyed by id,
                                // or by product_options_id when id is null.
                                formListener?.removeValue(if (productSku.id != null) productSku.id.toString() else productSku.product_options_id?.let { it.`val`().toString() })
                            }.create().show()
                    }
                    SKUAdapter.SkuAction.edit -> {
                        // The editor gets the SKU's raw JSON and hardware_id, and its result comes
                        // back through onActivityResult under RC_EDIT.
                        this.goToX(FragmentHolderActivity::class.java, mapOf(ExtrasTag.loadType to R.id.edit_sku, ExtrasTag.product to productSku.raw.toString(), ExtrasTag.hardware_id to productSku.hardware_id), false, RC_EDIT)
                    }
                }
            }
            skuAdapter?.viewType = SKUAdapter.ViewType.review
        }
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = skuAdapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addItemDecoration(
            MyDividerItemDecoration(activity ?: throw NullPointerException(), 1, 0)
        )
        // The rows are replaced rather than appended, so returning to this step shows the current
        // payload without duplicate rows.
        skuAdapter?.skus?.clear()
        skuAdapter?.skus?.addAll(skuList)
        skuAdapter?.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == RC_EDIT && resultCode == RESULT_OK){
            val payload = data!!.getStringExtra("data")
            val ps = ProductSku.fromJson(JSONObject(payload))
            // The payload key is id when present, otherwise product_options_id; the old entry is
            // removed before the edited raw JSON is stored under the same key.
            if(ps.id != null){
                formListener?.removeValue(ps.id.toString())
                formListener?.updateFormData( ps.id.toString(), ps.raw)
            }
            else{
                formListener?.removeValue(ps.product_options_id.toString())
                formListener?.updateFormData( ps.product_options_id.toString(), ps.raw)
            }
            // The row is swapped in place: editing the third row (activeIndex 2) removes index 2
            // and inserts the new SKU at index 2.
            skuAdapter?.skus?.removeAt(activeIndex)
            skuAdapter?.skus?.add(activeIndex, ps)
            skuAdapter?.notifyItemChanged(activeIndex)
        }
    }

    override fun onResume() {
        super.onResume()
        val formActivity = activity as? FormActivity
        formActivity?.let {
            // Next is enabled only once the wallet balance callback fires.
            it.loadWalletBalance { _: CurrencyQuantity ->
                formListener?.enableNext()
            }
        }
    }
}
