/*
 * Describes one group member with avatar support through HasAvatar. isSelected carries Firebase's
 * Exclude, so the database mapper skips it.
 */
package global.ibuild.modules.support_modules.chats.models

import com.google.firebase.database.Exclude

import global.ibuild.libraries.HasAvatar
import global.ibuild.modules.fundimjanja.Commoners.initials
import global.ibuild.modules.shared_files.Utils

data class GroupMember(var user_id : String? = null,
                  var business_id : String? = null,
                  var name : String = "",
                  var role : String? = null,
                  var avatar : String? = null,
                  @Exclude var isSelected : Boolean = false
): HasAvatar {
    /**
     * Unlike Chat, there is no default image, so this is null when avatar is null.
     */
    override fun getAvatar_url() = avatar
    override fun avatarDefaulted(): Boolean = !Utils.present(avatar)
    override fun getInitials(): String? = name.initials()
    /**
     * Only these four keys are written; avatar and isSelected are left out.
     */
    fun toMap() = mapOf("user_id" to user_id,
        "business_id" to business_id,
        "name" to name,
        "role" to role)
}
