/*
 * Serializable base for the models, holding archive flags, audit dates and users, and a copy of
 * the source JSON. Both initJson overloads fill archived and the four audit fields through Utils
 * and keep the JSON text in raw; neither sets is_archived.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.io.Serializable
import java.util.Date

import org.json.JSONObject

open class BaseModel : Serializable {
    var is_archived: Int? = null
    var archived: Int? = null
    var updated_at: Date? = null
    var created_at: Date? = null
    var updated_by: ID.User? = null
    var created_by: ID.User? = null

    open var raw: JSON? = null

    constructor(){}

    fun initJson(jsonObject: JSON){

        // This cast throws ClassCastException unless the JSON passed in is a JSONObject.
        val json = jsonObject as JSONObject;

        this.archived = Utils.getInteger(json, "archived");
        this.updated_at = Utils.getDate(json, "updated_at");
        this.created_at = Utils.getDate(json, "created_at");
        this.updated_by = Utils.getUserID(json, "updated_by");
        this.created_by = Utils.getUserID(json, "created_by");

        // Raw is rebuilt from the string form, so it is a separate object from the one passed in.
        this.raw = JSON(jsonObject.toString());
    }

    fun initJson(jsonObject: JSONObject){

        this.archived = Utils.getInteger(jsonObject, "archived");
        this.updated_at = Utils.getDate(jsonObject, "updated_at");
        this.created_at = Utils.getDate(jsonObject, "created_at");
        this.updated_by = Utils.getUserID(jsonObject, "updated_by");
        this.created_by = Utils.getUserID(jsonObject, "created_by");

        this.raw = JSON(jsonObject.toString());
    }
}
