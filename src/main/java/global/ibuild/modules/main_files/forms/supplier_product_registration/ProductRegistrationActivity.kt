/*
 * Hosts two forms, keyed "existing" and "new", and passes the hardware id from the launching
 * intent through to the next step. When data is posted, it sends the products and product_options
 * arrays with that id to ProductDetailsActivity. It closes itself only when that activity returns
 * RESULT_OK.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.content.Intent
import android.os.Bundle
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONObject

class ProductRegistrationActivity : FormActivity() {

    private val REQUEST_CODE_PRODUCTS = 7823
    private lateinit var hardwareId : ID.Hardware

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = getString(R.string.product_registration)
        finalButtonText = getString(R.string.next)
        enableBackButton = false

        // The cast throws if the extra is not an ID.Hardware, so callers must supply this id.
        this.hardwareId = Utils.getIntentId(intent, ExtrasTag.hardware_id) as ID.Hardware

        val selectionForm = ExistingProductsFragment()
        // The existing-products form receives all of this activity's extras as its arguments.
        selectionForm.arguments = intent.extras
        addForm("existing", selectionForm)
        addForm("new", NewProductsFragment())
    }

    override fun postData(data: JSONObject, fromButton: Boolean) {
        // getJSONArray throws if either key is missing or is not an array, so the posted data must
        // contain both.
        goToX(ProductDetailsActivity::class.java, mapOf(
            Pair(ExtrasTag.products, data.getJSONArray(ExtrasTag.products.name).toString()),
            Pair(ExtrasTag.product_options, data.getJSONArray(ExtrasTag.product_options.name).toString()),
            Pair(ExtrasTag.hardware_id, hardwareId)
        ), requestCode = REQUEST_CODE_PRODUCTS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result leaves the user on these forms.
        if (requestCode == REQUEST_CODE_PRODUCTS && resultCode == RESULT_OK) finish()
    }

}
