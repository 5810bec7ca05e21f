/*
 * Shows a hardware's product SKUs in a spaced list and sends taps either to product details or to
 * a product search scoped to that hardware. The hardware comes from newInstance or initData, and
 * it reaches both the adapter (as hardwareId) and the extras of every screen opened from here.
 * initData must run after the view exists, because it finds the progress bar through requireView.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Activities.ProductActivity
import global.ibuild.modules.fundimjanja.Activities.ProductSearchActivity
import global.ibuild.modules.fundimjanja.Adapters.SKUAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.custom_views.goToX

class HardwareSkusFragment : BaseFragment() {

    companion object {
        fun newInstance(hardware: Hardware) : HardwareSkusFragment{
            val fragment = HardwareSkusFragment()
            fragment.hardware = hardware
            return fragment
        }
    }

    private var hardware: Hardware? = null

    /**
     * Only the tapped SKU is used; the action and position are ignored. The hardware extras are
     * null if no hardware has been set yet.
     */
    val onClick : (ProductSku, SKUAdapter.SkuAction, Int) -> Unit = { product, _, position ->
        goToX(ProductActivity::class.java, mapOf(
            ExtrasTag.product_id to product.id,
            ExtrasTag.hardware_id to hardware?.id,
            ExtrasTag.hardware to hardware?.name))
    }

    /**
     * Built on first use, so the fragment must be attached to an activity by then.
     */
    private val adapter: SKUAdapter by lazy {
        SKUAdapter(activity!!, onClick)
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hardware_skus, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        requireView().findViewById<SearchField>(R.id.search).setClickable()

        // Tapping the search field opens the search screen with this hardware's id and name
        // instead of filtering in place.
        requireView().findViewById<SearchField>(R.id.search).setOnClickListener {
            goToX(ProductSearchActivity::class.java, mapOf(ExtrasTag.hardware_id to hardware?.id, ExtrasTag.hardware to hardware?.name))
        }

        adapter.viewType = SKUAdapter.ViewType.shopping
        // Null until a hardware is supplied; initData updates it later.
        adapter.hardwareId = hardware?.id

        // Four dp of spacing, converted to pixels for the current screen density.
        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(SpacesItemDecoration(K.dpToPx(4,  activity!!)))
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    fun initData(hardware: Hardware?, products: List<ProductSku>?) {
        // A null hardware keeps the current one, and null products leave the list and progress bar
        // untouched, so callers can update either part alone.
        if (hardware != null) {
            this.hardware = hardware
            adapter.hardwareId = this.hardware?.id
        }
        if (products != null) {
            // Replaces the whole list; an empty list still hides the progress bar and shows no
            // rows.
            adapter.skus.clear()
            adapter.skus.addAll(products)
            requireView().findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
        }
        adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row each time the screen returns to the foreground.
        adapter.notifyDataSetChanged()
    }

}
