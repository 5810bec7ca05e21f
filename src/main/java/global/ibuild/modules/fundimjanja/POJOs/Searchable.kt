/*
 * Lets items appear in search results; the icon and the extra value default to null.
 */
package global.ibuild.modules.fundimjanja.POJOs

interface Searchable {
    fun getSearchId(): String
    fun getSearchName(): String
    fun getSearchDescription(): String
    fun getIconUrl(): String? = null
    fun getExtra(): Any? = null
}
