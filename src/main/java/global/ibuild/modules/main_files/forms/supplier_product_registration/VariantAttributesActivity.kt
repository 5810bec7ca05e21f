/*
 * Loads the attribute option types for a product option, lists them for selection and returns the
 * chosen options to the caller. Of the three callbacks given to the loader, the first shows the
 * progress bar, the second hides it, and the third builds the adapter from the result. The
 * adapter's state is saved and restored on recreation only once it exists.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DividerItemDecoration

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.FormAttributeTypesAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.fundimjanja.POJOs.FormOptionType
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.activity_variant_attributes.*

import org.json.JSONArray

class VariantAttributesActivity : BaseActivity() {

    lateinit var formAttributeTypesAdapter: FormAttributeTypesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_variant_attributes)
        setSupportActionBar(toolbar)
        val bar = toolbar
        bar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        bar.setNavigationOnClickListener { finish() }

        // The intent id must be an ID.ProductOption, or the cast throws ClassCastException.
        SupplierUtils.getAttributeOptions(this, Utils.getIntentId(intent, ExtrasTag.product_id) as ID.ProductOption,
        {
           progressbar.visibility = View.VISIBLE

        },{

            progressbar.visibility = View.GONE

        },{
            // When sku_attribute_option_types is null, no adapter is created and the list stays
            // empty.
            it.sku_attribute_option_types?.let {
                formAttributeTypesAdapter = FormAttributeTypesAdapter(this, it.map { FormOptionType(it)  }.toMutableList())
                recycler.addItemDecoration(MyDividerItemDecoration(this, DividerItemDecoration.VERTICAL, 0))
                recycler.adapter = formAttributeTypesAdapter
                recycler.setHasFixedSize(true)
            }

        })

        btn_next.setOnClickListener {

            Intent().apply {
                // Return the selected options as a JSON array string
                val options = JSONArray()
                // Each selected option's raw value becomes one array element, so two selections
                // give a two-element array.
                formAttributeTypesAdapter.selection.forEach {

                    options.put(it.raw)

                }
                putExtra("options",options.toString())
                // Inside apply, this is the Intent being built, so it carries the options extra
                // back with RESULT_OK.
                setResult(Activity.RESULT_OK, this)

            }
            finish()

        }

        // Finishing without setResult leaves the caller with RESULT_CANCELED and no options.
        btn_back.setOnClickListener {

            finish()

        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saving can happen before the loader's success callback has created the adapter, so the
        // check avoids touching an uninitialized property.
        if(::formAttributeTypesAdapter.isInitialized) {
            formAttributeTypesAdapter.onSaveInstanceState(outState)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        if(::formAttributeTypesAdapter.isInitialized) {
            formAttributeTypesAdapter.onRestoreInstanceState(savedInstanceState)
        }
    }
}
