/*
 * Gson deserializer for BaseModel subclasses that first maps the JSON into the target class with a
 * plain Gson. It then overwrites the audit dates and users, for keys present, through Utils
 * helpers reading an org.json copy of the same object. The companion's gson() builds a Gson with
 * this deserializer registered for the reified type, so calling fromJson on it gives the audit
 * handling.
 */
package global.ibuild.modules.fundimjanja.POJOs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import global.ibuild.modules.shared_files.Utils

import java.lang.reflect.Type

import org.json.JSONObject

class BaseDeserializer <T: BaseModel>( private val clazz: Class<T>) : JsonDeserializer<T>{

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): T {

        if (json == null) throw NullPointerException()

        val jsn = json.asJsonObject

        //the json object version
        val jsonObject = JSONObject(jsn.toString());

        // A fresh Gson without this adapter is used so that the mapping does not call back into
        // deserialize.
        val gson = Gson()
        val o: T = gson.fromJson<T>(jsn, clazz)

        if (jsn.has("created_at")) {
            (o as BaseModel).created_at = Utils.getDate(jsonObject, "created_at");
        }

        if (jsn.has("updated_at")) {
            (o as BaseModel).updated_at = Utils.getDate(jsonObject, "updated_at");
        }

        if (jsn.has("updated_by")) {
            (o as BaseModel).updated_by = Utils.getUserID(jsonObject, "updated_by");
        }

        if (jsn.has("created_by")) {
            (o as BaseModel).created_by = Utils.getUserID(jsonObject, "created_by");
        }

        return o
    }


    companion object {
        inline fun <reified T: BaseModel> dez(): BaseDeserializer<T> {
            return BaseDeserializer<T>(T::class.java)
        }

        inline fun <reified T: BaseModel> gson(): Gson{
            return GsonBuilder().registerTypeAdapter(T::class.java, BaseDeserializer.dez<T>()).create()!!
        }
    }
}
