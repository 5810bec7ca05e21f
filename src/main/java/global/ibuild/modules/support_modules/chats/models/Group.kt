/*
 * Holds a chat group's name, description, photo, members keyed by id, metadata and admins, and
 * flattens them into a map.
 */
package global.ibuild.modules.support_modules.chats.models

class Group(
    var id: String = "",
    var name: String = "",
    var description: String? = "",
    var photoUrl: String? = null,
    var members: Map<String?, GroupMember>? = null,
    var metadata: Map<String, String?>? = null,
    var admins: MutableMap<String, String>? = null
) {
    /**
     * photoUrl is not put in the map, and members keep their GroupMember values.
     */
    fun toMap() = mapOf("id" to id,
        "name" to name,
        "description" to description,
        "members" to members,
        "metadata" to metadata,
        "admins" to admins
    )
}
