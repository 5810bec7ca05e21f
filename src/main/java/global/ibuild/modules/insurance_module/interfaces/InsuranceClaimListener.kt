/*
 * Callback contract that hands a chosen InsuranceClaim to the implementer through onClaimSelected.
 */
package global.ibuild.modules.insurance_module.interfaces

import global.ibuild.modules.insurance_module.models.InsuranceClaim

interface InsuranceClaimListener {
    fun onClaimSelected(claim: InsuranceClaim)
}
