package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.shared_files.ID
import java.io.Serializable

data class GridSelection(
    val iconUrl: String? = null,
    val title: String? = null,
    val iconRes: Int? = null,
    var placeHolder: Boolean = false,
    var value: Any? = null,
    var disabled: Boolean = false,
    val id: Any? = null,
    val cacheableIcon: Boolean = false,
    val raw: Any? = null,
    val subtitle: String? = null,
) : Serializable {

    /**
     * The cast is unchecked because T is erased, so a wrong T fails only where the result is used,
     * not here.
     */
    fun<T> getActualValue(): T? {
        return this.value as T?
    }

    /**
     * Returns a unique key describing this selection:
     * - If [value] is an [ID], a [Long] or a [String], uses its string form directly
     * - Otherwise falls back to [title]
     */
    fun getUniqueString(): String? {
        return when (value) {
            is ID, is Long, is String -> value.toString()
            else -> title
        }
    }

    override fun toString(): String {
        title?.let {
            return it
        }

        // With both title and value null, this returns the text "null".
        return value.toString()
    }
}
