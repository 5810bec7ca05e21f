/*
 * Holds one user comment with author name, text and rating, and builds it from a JSONObject
 * through fromJson.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONObject

class Comment(var id: String? = "",
			  var uid: ID.User? = null,
              var first_name: String? = "",
              var last_name: String? = "",
              var text: String? = "",
              var rating: Float? = 0f
) {
    companion object {
        fun fromJson(data: JSONObject) : Comment {
            var comment = Comment()
            comment.id = Utils.getString(data, "id")
            comment.first_name = Utils.getString(data, "first_name")
            comment.last_name = Utils.getString(data, "last_name")
            // The text is read from the JSON key "comment", not "text", and fromJson never sets
            // uid, so it stays null.
            comment.text = Utils.getString(data, "comment")
            // If getDouble returns null, rating becomes null instead of the 0f default.
            comment.rating = Utils.getDouble(data, "rating")?.toFloat()

            return comment
        }
    }
}
