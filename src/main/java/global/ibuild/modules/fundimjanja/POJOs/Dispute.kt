/*
 * Data holder linking one quotation to a dispute reason, priority and date.
 */
package global.ibuild.modules.fundimjanja.POJOs

data class Dispute(var id: String? = null,
				   var quotation: Quotation? = null,
				   var reason: String? = null,
				   var priority: Int? = 0,
				   var date: Long? = 0
) {

}
