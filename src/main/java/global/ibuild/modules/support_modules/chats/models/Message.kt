/*
 * Message is a chat message record that Gson and Firebase fill and read, and that also gives
 * avatar data through HasAvatar. Its constructor fields are the stored data. toMap turns those
 * fields into a key map, with the avatar under "avatar_url". The bitmap field lives only in memory
 * and is never stored.
 */
package global.ibuild.modules.support_modules.chats.models

import android.graphics.Bitmap

import com.google.firebase.database.Exclude
import com.google.gson.annotations.SerializedName

import global.ibuild.libraries.HasAvatar
import global.ibuild.modules.fundimjanja.Commoners.initials
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

/**
 * Every parameter has a default, so a no-argument constructor exists for deserializers. env is set
 * from AppConfig.getServerName() each time a Message is built without one.
 */
data class Message(
        var message_id: String = "",
        var uid: String? = "",
        var uid_2: String? = "",
        var username: String? = "",
        var message: String? = "",
        var chat_id: String? = "",
        var type: Int = 0,
        var time: Long = 0,
        var to_username: String? = "",
        var metaData: MutableMap<String, Any?>? = null,
        var group: Boolean = false,
        @SerializedName(value = "avatar_url", alternate = ["avatar"])
        var avatar: String? = null,
        var env: String? = AppConfig.getServerName()
) : HasAvatar {
    /**
     * Excluding the getter keeps the in-memory image out of Firebase writes. Being declared in the
     * body, it is also left out of the data class equals, hashCode and copy.
     */
    @get:Exclude
    var bitmap: Bitmap? = null

    override fun getAvatar_url() = avatar
    /**
     * The avatar counts as defaulted whenever Utils.present rejects it, so a null avatar gives
     * true here.
     */
    override fun avatarDefaulted()= !Utils.present(avatar)
    override fun getInitials(): String? = username?.initials()


    /**
     * env and bitmap are not in the map, and the avatar goes under "avatar_url", the same name
     * Gson reads.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
                "message_id" to message_id,
                "uid" to uid,
                "uid_2" to uid_2,
                "username" to username,
                "message" to message,
                "chat_id" to chat_id,
                "type" to type,
                "time" to time,
                "to_username" to to_username,
                "metaData" to metaData,
                "group" to group,
                "avatar_url" to avatar
        )
    }


    override fun toString(): String {
        return "Message{" +
               "message_id='" + message_id + '\'' +
               ", uid='" + uid + '\'' +
               ", username='" + username + '\'' +
               ", message='" + message + '\'' +
               ", type=" + type +
               ", time=" + time +
               '}'
    }
}
