/*
 * Opens a bottom picker of the form's units of measure and writes the choice into the uom field; a
 * click does nothing while the form's uom list is null.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.view.View
import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.BottomSpinner

internal class UomClickListener(private val form: ProductDetailsForm): View.OnClickListener {

    override fun onClick(v: View?) {
        if (form.uoms != null){
            val uoms = form.uoms!!.map {
                GridSelection(title = it.name, value = it.id?.`val`())
            }.toMutableList()
            // The field's tag holds the chosen unit's id, so the last pick is preselected when the
            // picker opens again.
            BottomSpinner.newInstance(uoms, selected = form.requireView().findViewById<TextInput>(R.id.uom).tag) {
                form.requireView().findViewById<TextInput>(R.id.uom).setText(it.title)
                form.requireView().findViewById<TextInput>(R.id.uom).tag = it.value
            }.show(form.childFragmentManager, "uom")
        }
    }
}
