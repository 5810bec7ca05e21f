/*
 * Makes an org.json JSONObject Serializable; every constructor parses text, copying another object
 * by reparsing its string form, or starting from "{}".
 */
package global.ibuild.modules.main_files.custom_views

import java.io.Serializable

import org.json.JSONObject

class JSON: JSONObject, Serializable {

    constructor(res: String?): super(res)

    constructor(): this("{}")

    constructor(jsonObject: JSONObject): this(jsonObject.toString())

    override fun toString(): String = super.toString()
}
