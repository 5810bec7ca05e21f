/*
 * Supplier product registration helpers: two formatters that turn SKU attribute data into display
 * strings, and request wrappers that fetch options, categories, units, SKUs and users or upload a
 * document. Each request wrapper builds a GET through the ApiUtils builder. Its response handler
 * first asks AppConfig.isResponseGoodToProceed_Without_Message whether to continue, then parses
 * the "data" field into model objects and passes them to the caller's callback. When the response
 * is rejected, the callback is not called, so callers get no failure signal. The upload runs
 * through an AsyncTask that reports the new file id back on the main thread.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.app.Activity
import android.os.AsyncTask
import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.POJOs.ProductCategories
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.SkuAttibuteOptionType
import global.ibuild.modules.fundimjanja.POJOs.SkuAttribute
import global.ibuild.modules.fundimjanja.POJOs.UnitOfMeasurement
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import okhttp3.HttpUrl
import org.json.JSONObject

object SupplierUtils {

    /**
     * Formats type and options
     */
    fun describeByType(items: List<SkuAttibuteOptionType>?) : String? {
        // A null list yields null, while an empty list yields an empty result because the loop
        // never runs.
        if(items != null){
            val sBuild = StringBuilder()
            // The index is used only to leave out the ", " separator before the first entry.
            for ((ix, t) in items.withIndex()) {
                if(ix == 0){
                    // Each entry is the type description, a colon, then the description of the
                    // first option whose type id matches this type, so types "Color" then "Size"
                    // give "Color:Red, Size:Large". When no option matches, the safe call gives
                    // null, and StringBuilder appends the text "null".
                    sBuild.append(t.attribute_option_type_description).append(":").append(t.sku_attribute_options?.find {  option -> option.attribute_option_type_id == t.id}?.core_attribute_description)
                } else {
                    sBuild.append(", ").append(t.attribute_option_type_description).append(":").append(t.sku_attribute_options?.find {  option -> option.attribute_option_type_id == t.id}?.core_attribute_description)
                }
            }
            return sBuild.toString()
        }
        return null
    }

    /**
     * Joins the attribute descriptions with a spaced bullet. A null description adds an empty
     * segment between bullets, and a null list gives an empty string.
     */
    fun describeByAttr(items: List<SkuAttribute>?) : String {
        if (items != null) {
            return items.joinToString("  •  ") { item ->
                item.attribute_description ?: ""
            }
        }
        return ""
    }

    /**
     * Gets the attribute options of a product option
     */
    fun getAttributeOptions(context: Activity, product_id: ID.ProductOption, showProgress: () -> Unit, dismissProgress: () -> Unit, onData: (item: global.ibuild.modules.fundimjanja.POJOs.ProductOption) -> Unit) {
        // The progress callbacks are handed to the builder, so the caller's loading UI follows
        // this request. Only the first element of "data" is parsed, and an empty array means
        // onData is never called.
        ApiUtils
                .Builder(context)
                .url(AppConfig.SKUS() + "/attributeoptions/product/$product_id")
                .get()
                .showProgress(showProgress)
                .hideProgress(dismissProgress)
                .build { response, _ ->
                    val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(response, context)

                    if (responseGoodToProceed_Without_Message) {
                        val objArray = Utils.getJSONArray(response, "data")

                        if (objArray.length() > 0) {
                            val obj = objArray.getJSONObject(0)
                            val po = global.ibuild.modules.fundimjanja.POJOs.ProductOption.fromJson(JSON(obj))
                            onData(po)
                        }
                    }
                }
    }

    //category={product_category-id}
    fun getProductOptionsFromCategory(context: Activity, category: String, query: String? = null, onData: (item: ProductCategories) -> Unit) {
        // The category goes in as a real query parameter. The !! throws if HttpUrl.parse rejects
        // the configured base URL.
        val urlBuilder = HttpUrl.parse(AppConfig.PRODUCT_CATEGORIES() + "/withoptions")!!.newBuilder().addQueryParameter("category", category)
        val sQuery = mutableListOf<Pair<String, String>>()

        if(query != null) {
            // A search term is sent only when query is non-null. An empty string is still sent as
            // an empty search.
            sQuery.add("Search" to query)
        }

        ApiUtils
            .Builder(context)
            .url(urlBuilder.build().toString())
            .params(*sQuery.toTypedArray())
            .get()
            .build { response, _ ->
                val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(response, context)

                if (responseGoodToProceed_Without_Message) {
                    val objArray = Utils.getJSONArray(response, "data")

                    if (objArray.length() > 0) {
                        val obj = objArray.getJSONObject(0)
                        val pc = global.ibuild.modules.fundimjanja.POJOs.ProductCategories.fromJson(obj)
                        onData(pc)
                    }
                }
            }
    }

    /**
     * Unlike the category lookup, this parses every element of "data".
     */
    fun getProductOptions(context: Activity, query: String? = null, onData: (items: List<global.ibuild.modules.fundimjanja.POJOs.ProductOption>) -> Unit) {
        val urlBuilder = HttpUrl.parse(AppConfig.PRODUCT_OPTIONS())!!.newBuilder()
        val sQuery = mutableListOf<Pair<String, String>>()

        if(query != null) {
            sQuery.add("Search" to query)
        }

        ApiUtils
            .Builder(context)
            .url(urlBuilder.build().toString())
            .params(*sQuery.toTypedArray())
            .get()
            .build { response, _ ->
                val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(response, context)

                if (responseGoodToProceed_Without_Message) {
                    val objArray = Utils.getJSONArray(response, "data")
                    // An empty "data" array still reaches onData as an empty list.
                    val accounts = objArray.asList().map { item -> global.ibuild.modules.fundimjanja.POJOs.ProductOption.fromJson(JSON(item)) }
                    onData(accounts)
                }
            }
    }

    fun getUoMs(context: Activity, onData: (items: List<UnitOfMeasurement>) -> Unit) {
        // Uses a relative path rather than a full URL.
        ApiUtils
            .Builder(context)
            .path("unitsofmeasurement")
            .get()
            .build { response, _ ->
                val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(response, context)

                if (responseGoodToProceed_Without_Message) {
                    val objArray = Utils.getJSONArray(response, "data")
                    val units = objArray.asList().map { item -> global.ibuild.modules.fundimjanja.POJOs.UnitOfMeasurement.fromJson(item) }
                    onData(units)
                }
            }
    }

    /**
     * The search term, when present, is passed as a request parameter next to the hardware id in
     * the path.
     */
    fun getHardwareSkus(context: Activity, hardwareId: ID.Hardware, query: String? = null, onData: (items: List<ProductSku>) -> Unit) {
        val sQuery = mutableListOf<Pair<String, String>>()

        if(query != null) {
            sQuery.add("Search" to query)
        }

        ApiUtils
            .Builder(context)
            .path("skus/hardware/$hardwareId")
            .params(*sQuery.toTypedArray())
            .get()
            .build { response, _ ->
                val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(response, context)

                if (responseGoodToProceed_Without_Message) {
                    val objArray = Utils.getJSONArray(response, "data")

                    // An empty result calls nothing, so callers cannot tell "no SKUs" from a
                    // rejected response.
                    if (objArray.length() > 0) {
                        val skus = objArray.asList().map { item -> ProductSku.fromJson(item) }
                        onData(skus)
                    }
                }
            }
    }

    fun getSku(context: Activity, id: ID.ProductSku, onData: (item: ProductSku?) -> Unit) {
        ApiUtils
            .Builder(context)
            .path("skus/$id/summary")
            .get()
            .build { response, _ ->
                val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(response, context)

                if (responseGoodToProceed_Without_Message) {
                    val objArray = Utils.getJSONArray(response, "data")
                    // Starts as null so an empty "data" array is reported to onData as null. A
                    // rejected response still produces no call.
                    var sku: ProductSku? = null

                    if (objArray.length() > 0) {
                        val sku_Json = objArray.getJSONObject(0)
                        sku = ProductSku.fromJson(sku_Json)
                    }
                    onData(sku)
                }
            }
    }

    fun uploadFile(context: Activity, doc: Document, showProgress: (String) -> Unit, dismissProgress: () -> Unit, onFinish: (newFileId: Long) -> Unit) {
        // A local AsyncTask captures the caller's callbacks. onPreExecute and onPostExecute run on
        // the main thread, and doInBackground runs on a worker thread.
        class UploadFile : AsyncTask<String, Int, String>() {
            val session: SessionManager = SessionManager.session()

            override fun onPreExecute() {
                super.onPreExecute()

                // Falls back to "..." when the document has no name.
                showProgress(context.getString(R.string.uploading_args, doc.name ?: "..."))
            }

            override fun doInBackground( vararg params: String?): String? {
                // Receives the single argument passed to execute. A null path skips the upload,
                // and onPostExecute gets null.
                val path = params[0]
                if (path != null) {
                    // The category is appended to the upload URL's query string, and the raw
                    // response body is returned as text.
                    return Utils.uploadVideo(session,
                            AppConfig.FILE_UPLOADS_URL() + "document&category=project_document",
                            true, path)
                }

                return null
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)

                // The progress is dismissed before the result is checked, so it closes on success,
                // failure or a null result.
                dismissProgress()

                // A null or non-JSON response ends here silently, without calling onFinish.
                if (result != null && Utils.isValidJSON(result)) {
                    val jsonObject = JSONObject(result)

                    try {
                        var newFileId : Long

                        // The application context is used here instead of the activity.
                        if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonObject, AppController.getAppContext()) ) {
                            val ja = jsonObject.getJSONArray("data")
                            // The new file id is the first element of "data". getLong throws if
                            // that element is missing or not numeric, and the catch below then
                            // passes the error and the response to ignoreException instead of
                            // calling onFinish.
                            newFileId = ja.getLong(0)
                            onFinish(newFileId)
                        }
                    } catch (e: Exception) {
                        Utils.ignoreException(e, jsonObject)
                    }
                }
            }
        }

        // A new task instance is needed for each upload because an AsyncTask can execute only
        // once. The execute call must come from the main thread.
        UploadFile().execute(doc.localFilePath)
    }

    fun loadUser(context: Activity, userId: Long, onData: (item: UserModel) -> Unit) {
        ApiUtils
            .Builder(context)
            .path("users/$userId")
            .get()
            .build { response, _ ->
                val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(response, context)

                if (responseGoodToProceed_Without_Message) {
                    // Unlike the other lookups, "data" is read here as a single object rather than
                    // an array.
                    val obj = Utils.getJSONObject(response, "data")
                    val user = UserModel.fromJson(obj, true)
                    onData(user)
                }
            }
    }

}
