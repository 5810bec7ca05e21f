/*
 * Callback contract that hands a chosen InsuranceOffering to the implementer through
 * onOfferingSelected.
 */
package global.ibuild.modules.insurance_module.interfaces

import global.ibuild.modules.insurance_module.models.InsuranceOffering

interface InsuranceOfferingListener {
    fun onOfferingSelected(offering: InsuranceOffering)
}
