/*
 * Turns filter JSON into URL query parameters, and builds filter objects from comma-separated
 * text.
 */
package global.ibuild.modules.main_files.filters

import global.ibuild.modules.fundimjanja.Commoners.keyPair
import okhttp3.HttpUrl
import org.json.JSONObject

object FilterUtils {

    fun applyFilters(url: String, filters: JSONObject?): String {
        var variantUrl = url
        if (filters != null) {
            variantUrl = HttpUrl.parse(url)?.newBuilder()?.apply {
                // Pairs with null or empty values are skipped, and each kept key replaces any
                // existing parameter of that name.
                filters.keyPair().filter { (_, value) -> !value.isNullOrEmpty() }
                    .forEach { (key, value) ->
                        removeAllQueryParameters(key)
                        addQueryParameter(key, value)
                    }
            }.toString()
        }
        return variantUrl
    }

    /**
     * "a,b" gives {"a":"a","b":"b"}, text with no comma gives a single entry, and null gives an
     * empty object.
     */
    fun filterFromString(commaSeparatedString: String?): JSONObject {
        commaSeparatedString?.run {
            if (!contains(","))
                return JSONObject().apply {
                    put(commaSeparatedString, commaSeparatedString)
                }

            val objects = JSONObject()
            split(",").map { string ->
                objects.put(string, string)
            }
            return objects
        }

        return JSONObject()
    }
}
