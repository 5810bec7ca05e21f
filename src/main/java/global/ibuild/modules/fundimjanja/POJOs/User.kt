/*
 * Holds a user's account fields, each with a default so any argument can be left out, and turns
 * them into a readable string or a string-keyed map.
 */
package global.ibuild.modules.fundimjanja.POJOs

data class User(
    var uid: String="",
    var username: String? = "",
    var phone: String = "",
    var email: String? = "",
    var photo: String?=null,
    var agent: Boolean = false,
    var wallet: Double=0.0,
    var created_at: String? = "",
    var last_seen: Long?=0,
    var ibuild_uid: Long? = 0

){

    override fun toString(): String {
        return "User(uid='$uid', username=$username, customer_phone='$phone', email=$email, photo=$photo, agent=$agent, wallet=$wallet)"
    }

    /**
     * The phone is stored under the key customer_phone, and photo, wallet, last_seen and
     * ibuild_uid are not put in the map.
     */
    fun toMap(): Map<String, Any?> {
        return mutableMapOf(
            "uid" to uid,
            "username" to username,
            "customer_phone" to phone,
            "email" to email,
            "agent" to agent,
            "created_at" to created_at
        )
    }
}
