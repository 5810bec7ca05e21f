/*
 * Agent data with hardware and redeem totals, creation time and active flag, all defaulted.
 */
package global.ibuild.modules.fundimjanja.POJOs

class Agent (var uid: String = "", var username: String? = "", var registered_hardwares: Double? = 0.0, var redeems: Double? = 0.0, var redeemed: Double? = 0.0, var created_on: Long? = 0, var active: Boolean = false)
