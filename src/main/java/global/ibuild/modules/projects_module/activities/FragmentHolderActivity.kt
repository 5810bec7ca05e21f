/*
 * Hosts one fragment, chosen by an integer load type taken from the launching intent. onCreate
 * sets up the toolbar, whose up button closes the activity, then reads the type before initViews
 * maps it to a fragment and adds it to the holder container. The contractor search, variant edit
 * and SKU edit ids each get their own fragment, and any other value gets the materials ordering
 * fragment.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import android.view.View
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Fragments.OrderMaterialsFragment
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.forms.supplier_product_registration.ProductDetailsForm
import global.ibuild.modules.projects_module.fragments.ContractorListingFragment
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.activity_fragment_holder.*
import org.json.JSONObject

class FragmentHolderActivity : BaseActivity() {

    /**
     * Compared against resource ids in initViews to pick the fragment.
     */
    private var type: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_holder)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        type = Utils.getIntentInt(intent, ExtrasTag.loadType)
        if (type == null) {
            finish(true)
        }
        initViews()
    }

    private fun initViews() {
        // Both edit branches also make the toolbar visible.
        val fragment: BaseFragment = when (type) {
            R.id.contractor_search -> {
                ContractorListingFragment.newInstance()
            }
            R.id.edit_variant -> {
                toolbar.visibility = View.VISIBLE
                // The cast fails if the product options extra is missing or is not a
                // ProductOption.
                ProductDetailsForm.newInstance(
                    intent.getSerializableExtra(ExtrasTag.product_options.name) as ProductOption,
                    true
                )
            }
            R.id.edit_sku -> {
                supportActionBar?.title = getString(R.string.edit_sku_details)
                toolbar.visibility = View.VISIBLE
                // The SKU arrives as a JSON string and is parsed once, so the same object feeds
                // both the derived option and the form.
                val sku = ProductSku.fromJson(JSONObject(intent.getStringExtra(ExtrasTag.product.name)))
                ProductDetailsForm.newInstance(
                    ProductOption.fromSku(sku, 4546),
                    false,
                    sku
                )
            }
            else -> {
                OrderMaterialsFragment()
            }
        }

        // Not added to the back stack, so back leaves the activity instead of popping the
        // fragment.
        supportFragmentManager.beginTransaction()
            .add(R.id.holder, fragment)
            .disallowAddToBackStack()
            .commit()
    }
}
