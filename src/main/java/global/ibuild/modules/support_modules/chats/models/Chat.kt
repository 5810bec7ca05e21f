/*
 * Holds one chat entry with its two user ids, sender, latest message, time, a count and an
 * optional linked item, and supplies avatar data through HasAvatar. Gson reads the avatar from
 * either the "avatar_url" or the "avatar" key.
 */
package global.ibuild.modules.support_modules.chats.models

import com.google.gson.annotations.SerializedName

import global.ibuild.libraries.HasAvatar
import global.ibuild.modules.fundimjanja.Commoners.initials
import global.ibuild.modules.shared_files.Utils

data class Chat(
    var id          : String? = null,
    var message     : String? = null,
    var uid_1       : String? = null,
    var uid_2       : String? = null,
    var username    : String? = null,
    var time        : Long = 0,
    var sender_id   : String? = null,
    var item_id     : String? = null,
    var item_type   : String? = null,
    var count       : Int = 0,
    var group       : Boolean? = false,
    @SerializedName(value = "avatar_url", alternate = ["avatar"]) var avatar: String? = null,
    var item_desc: String? = null
) : HasAvatar {
    /**
     * A null avatar gives a fixed default image path, so the result is never null; an empty string
     * is returned as it is.
     */
    override fun getAvatar_url() : String =
        avatar ?: "https://cdn.example/assets/avatar-defaults/default-093.png"
    /**
     * Checked with Utils.present rather than a null test.
     */
    override fun avatarDefaulted() = !Utils.present(avatar)
    /**
     * Null when username is null.
     */
    override fun getInitials(): String? = username?.initials()
}
