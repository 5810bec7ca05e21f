/*
 * Sends the supplier module's hardware requests and hands the results back through callbacks the
 * caller supplies. Each method turns the given IDs into a URL under AppConfig.SUPPLIER_MODULE(),
 * calls showProgress, then queues a request that sends the current session's user headers. On a
 * good response it passes the JSON or parsed objects to the callback. On a bad response it toasts
 * the server's message instead. A null ID makes a method return before any callback runs, so no
 * progress is shown and the caller hears nothing back.
 */
package global.ibuild.modules.fundimjanja.Commoners

import android.app.Activity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.fundimjanja.Fragments.HardwaresFragment
import global.ibuild.modules.fundimjanja.POJOs.Comment
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.forms.supplier_product_registration.SupplierUtils
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlin.Pair

import org.json.JSONObject

/**
 * Keeps no state of its own; every call reads the session afresh and owns only the request it
 * queues.
 */
object HardwareUtils {

    fun
            loadHardware(
            context: Activity,
            id: ID.Hardware?,
            onData: (Hardware, MutableList<Comment>) -> Unit,
            onProducts: (MutableList<ProductSku>) -> Unit,
            showProgress: (msg: String) -> Unit,
            dismissProgress: () -> Unit
    ) {
        // A null ID returns before showProgress, so neither onData nor onProducts is ever called.
        if (id == null) return
        val session = SessionManager.session()
        val link = AppConfig.SUPPLIER_MODULE() + "/hardware/$id"
        val link2 = AppConfig.SKUS() + "/hardware/$id"
        // Batches the hardware detail URL and its ratings URL into one list query; the handler
        // expects the detail at index 0 of the response's data array and the ratings at index 1.
        val urls = Utils.makeSimpleListQueryBody(session, link, AppConfig.SUPPLIER_MODULE() + "/hardware/$id/ratings")
        showProgress(context.getString(R.string.loading_data___))
        val mRequest = Utils.makeSimpleListQuery(session, context,
                { response ->
                    Utils.LogI("HARDWARE_DATA", "Response: ", response)
                    // Runs before the status check, so the progress indicator closes on bad
                    // responses too.
                    dismissProgress()
                    // If the status is good but the response has no data array, nothing further
                    // happens: no onData and no toast.
                    if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                        response.optJSONArray("data")?.let { array ->
                            val hardwareRes = Utils.getJSONObject(array, 0)
                            // The Hardware is parsed from the nested "data" object of the first
                            // batched entry, not from the entry itself.
                            val data = Hardware.fromJson(Utils.getJSONObject(hardwareRes, "data"))
                            val arr = Utils.getJSONArray(Utils.getJSONObject(array, 1), "data")
                            val comments: MutableList<Comment> = mutableListOf()
                            // When the ratings entry has no data array, comments stays empty and
                            // onData still receives the hardware.
                            arr?.let { jsonArray ->
                                (0 until jsonArray.length())
                                        .map { index -> Utils.getJSONObject(jsonArray, index) }
                                        .forEach { dt -> comments.add(Comment.fromJson(dt)) }
                            }
                            onData(data, comments)
                        }
                    } else {
                        Utils.toast(context, Utils.getMessage(response))
                    }
                },
                urls)
        // Initial timeout of 0 ms, one retry, backoff multiplier 1; every request in this object
        // uses the same settings.
        mRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        AppController.getInstance().addToRequestQueue(mRequest)

        // skus
        SupplierUtils.getHardwareSkus(context, id) {
            // The SKU lookup is a separate request started right after the first is queued, so
            // onProducts may fire before or after onData. It is copied into a MutableList to match
            // the callback's type.
            onProducts(it.toMutableList())
        }

    }

    /**
     * Sends a DELETE to deleteproduct/{product}/from/{hardware}; the product ID comes first in the
     * path.
     */
    fun deleteProduct(
            context: Activity,
            hardware: ID.Hardware?,
            product: ID.ProductSku?,
            onResult: (JSONObject) -> Unit,
            showProgress: (msg: String) -> Unit,
            dismissProgress: () -> Unit
    ) {
        // Both IDs are required; if either is null the method returns before showing progress.
        hardware ?: return
        product ?: return
        val session = SessionManager.session()
        val link = AppConfig.SUPPLIER_MODULE() + "/deleteproduct/$product/from/$hardware"
        showProgress(context.getString(R.string.please_wait))
        // An anonymous subclass is needed only so getHeaders can attach the user headers built
        // from the session captured above.
        val mRequest = object : IbuildJsonObjectRequest(Request.Method.DELETE, link, Response.Listener { response ->
            dismissProgress()
            Utils.LogI("RESPONSE", "Response: ", response)
            if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                onResult(response)
            } else {
                Utils.toast(context, Utils.getMessage(response))
            }
        }, Response.ErrorListener {
            // A network failure only closes the progress indicator; onResult is not called and no
            // message is shown.
            dismissProgress()
        }) {

            // Builds the headers when the request asks for them, using the session read when
            // deleteProduct was called, not a later one.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = AppConfig.getHeadersForJsonUSER(session, context)
                return headers
            }
        }
        mRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        AppController.getInstance().addToRequestQueue(mRequest)
    }

    /**
     * Mirror of deleteProduct, using PATCH on addproduct/{product}/to/{hardware}.
     */
    fun addProduct(
            context: Activity,
            hardware: ID.Hardware?,
            product: ID.ProductSku?,
            onResult: (JSONObject) -> Unit,
            showProgress: (msg: String) -> Unit,
            dismissProgress: () -> Unit
    ) {
        // Same guard as deleteProduct: a null hardware or product ID ends the call before any
        // progress is shown.
        hardware ?: return
        product ?: return
        val session = SessionManager.session()
        val link = AppConfig.SUPPLIER_MODULE() + "/addproduct/$product/to/$hardware"
        showProgress(context.getString(R.string.please_wait))
        val mRequest = object : IbuildJsonObjectRequest(Request.Method.PATCH, link, Response.Listener { response ->
            dismissProgress()
            Utils.LogI("RESPONSE", "Response: ", response)
            if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                onResult(response)
            } else {
                Utils.toast(context, Utils.getMessage(response))
            }
        }, Response.ErrorListener {
            dismissProgress()
        }) {

            override fun getHeaders(): MutableMap<String, String> {
                val headers = AppConfig.getHeadersForJsonUSER(session, context)
                return headers
            }
        }
        mRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        AppController.getInstance().addToRequestQueue(mRequest)
    }

    /**
     * Archives by sending a multipart form with the single field is_archived=1 to the hardware's
     * own URL, through the ApiUtils builder rather than a hand-built request.
     */
    fun archiveHardware(
            context: Activity,
            hardware: ID.Hardware?,
            onResult: (JSONObject) -> Unit,
            showProgress: (msg: String) -> Unit,
            dismissProgress: () -> Unit
    ) {
        hardware ?: return
        val session = SessionManager.session()
        val link = AppConfig.SUPPLIER_MODULE() + "/hardware/$hardware"
        ApiUtils.Builder(context)
                .url(link)
                .showProgress {
                    // ApiUtils calls these hooks itself; the result handler below also calls
                    // dismissProgress, so callers may see it more than once.
                    showProgress(context.getString(R.string.please_wait))
                }
                .hideProgress {
                    dismissProgress()
                }
                .multipart(
                        "is_archived" to "1"
                ).buildMultipart().build { response, _ ->
                    dismissProgress()
                    // The builder's second callback argument is ignored; only the response JSON
                    // decides success.
                    if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                        onResult(response)
                    } else {
                        Utils.toast(context, Utils.getMessage(response))
                    }
                }
    }

    /**
     * The caller chooses the HTTP method, while the body carries the load type. A LoadType
     * constant's name is lowercased with the app locale, so a constant named ABC would be sent as
     * {"type":"abc"}.
     */
    fun markHardware(
            context: Activity,
            hardware_id: ID.Hardware?,
            type: HardwaresFragment.LoadType,
            method: Int,
            onResult: (JSONObject) -> Unit,
            showProgress: (msg: String) -> Unit, dismissProgress: () -> Unit
    ) {
        // A null hardware_id skips the whole block, including showProgress; inside it, hardware
        // and hardware_id hold the same value.
        hardware_id?.let { hardware ->
            val session = SessionManager.session()
            val link = AppConfig.SUPPLIER_MODULE() + "/hardware/$hardware_id/mark"
            val data = Utils.jo(
                    "type", type.name.toLowerCase(AppConfig.locale())
            )
            showProgress(context.getString(R.string.please_wait))
            // Unlike the delete and add calls, this request carries a JSON body.
            val mRequest = object : IbuildJsonObjectRequest(method, link, data, Response.Listener { response ->
                dismissProgress()
                Utils.LogI("RESPONSE", "Response: ", response)
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                    onResult(response)
                } else {
                    Utils.toast(context, Utils.getMessage(response))
                }
            }, Response.ErrorListener {
                // Errors only close the progress indicator, as in the other requests.
                dismissProgress()
            }) {

                override fun getHeaders(): MutableMap<String, String> {
                    val headers = AppConfig.getHeadersForJsonUSER(session, context)
                    return headers
                }
            }
            mRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
            AppController.getInstance().addToRequestQueue(mRequest)
        }
    }

    /**
     * One endpoint both sets and removes the user's rating, depending on whether rateComment is
     * present.
     */
    fun rateHardware(
            context: Activity,
            hardware_id: ID.Hardware?,
            rateComment: Pair<Float, String>?,
            onResult: (JSONObject) -> Unit,
            showProgress: (msg: String) -> Unit, dismissProgress: () -> Unit
    ) {
        hardware_id?.let { hardware ->
            val session = SessionManager.session()
            val link = AppConfig.SUPPLIER_MODULE() + "/hardware/$hardware_id/rate"
            // For Pair(4.5f, "Good") the body has rating 4.5 and comment "Good" and goes out by
            // POST; for a null pair both fields come from a null receiver and the request is a
            // DELETE.
            val data = Utils.jo(
                    "rating", rateComment?.first,
                    "comment", rateComment?.second
            )
            // no rating given removes the existing one
            val method = if (rateComment == null) Request.Method.DELETE else Request.Method.POST
            showProgress(context.getString(R.string.please_wait))
            val mRequest = object : IbuildJsonObjectRequest(method, link, data, Response.Listener { response ->
                dismissProgress()
                Utils.LogI("RESPONSE", "Response: ", response)
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                    // onResult receives the raw response; any refresh of the shown rating is up to
                    // the caller.
                    onResult(response)
                } else {
                    Utils.toast(context, Utils.getMessage(response))
                }
            }, Response.ErrorListener {
                dismissProgress()
            }) {

                override fun getHeaders(): MutableMap<String, String> {
                    val headers = AppConfig.getHeadersForJsonUSER(session, context)
                    return headers
                }
            }
            // Zero initial timeout and one retry, matching the other requests here.
            mRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
            AppController.getInstance().addToRequestQueue(mRequest)
        }
    }

}
