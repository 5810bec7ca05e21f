/*
 * Contract with a single method, browseOfferings, which takes no arguments and returns nothing.
 */
package global.ibuild.modules.insurance_module.interfaces

interface InsuranceProtocol {
    fun browseOfferings()
}
