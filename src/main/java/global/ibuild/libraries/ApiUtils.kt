package global.ibuild.libraries

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.io.File
import java.io.IOException
import java.net.URLConnection
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Small request builder over OkHttp for the app's REST endpoints. Requests carry the same headers
 * and general URL arguments as the Volley requests (IbuildJsonObjectRequest).
 */
object ApiUtils {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    class Builder(private val context: Context) {
        private var url: String? = null
        private var method = "GET"
        private var body: JSONObject? = null
        private val query = mutableListOf<Pair<String, String>>()
        private val parts = mutableListOf<Pair<String, String>>()
        private var file: File? = null
        private var multipart = false
        private var showProgress: () -> Unit = {}
        private var hideProgress: () -> Unit = {}
        private var onError: (String?) -> Unit = {}

        fun url(url: String): Builder = apply { this.url = url }

        /** A path under the environment's server, e.g. "skus" for SERVER()/skus. */
        fun path(path: String): Builder = apply { this.url = AppConfig.SERVER() + path }

        fun get(): Builder = apply { method = "GET" }

        fun delete(): Builder = apply { method = "DELETE" }

        fun post(payload: JSONObject?): Builder = apply { method = "POST"; body = payload ?: JSONObject() }

        fun put(payload: JSONObject?): Builder = apply { method = "PUT"; body = payload ?: JSONObject() }

        /** Query parameters added to the URL. */
        fun params(vararg params: Pair<String, String>): Builder = apply { query.addAll(params) }

        @JvmName("paramsArray")
        fun params(pairs: Array<Pair<String, String>>): Builder = apply { query.addAll(pairs) }

        /** Form fields of a multipart POST. */
        fun multipart(vararg pairs: Pair<String, String>): Builder = apply {
            parts.addAll(pairs)
            multipart = true
        }

        /** Adds the file as the "file[]" part of a multipart POST. */
        fun file(file: File): Builder = apply { this.file = file; multipart = true }

        /** Sends the request as a multipart POST even when it carries no file. */
        fun buildMultipart(): Builder = apply { multipart = true }

        fun showProgress(show: () -> Unit): Builder = apply { showProgress = show }

        fun hideProgress(hide: () -> Unit): Builder = apply { hideProgress = hide }

        /** Called with a message when the server cannot be reached or does not answer JSON. */
        fun onError(error: (String?) -> Unit): Builder = apply { onError = error }

        /**
         * Builds the request. With a callback it is sent at once and the callback gets, on the main
         * thread, the whole answer and its "data" object (the whole answer when "data" is not an
         * object). Without one, nothing is sent until [ApiCall.executeNow].
         */
        fun build(callback: ((response: JSONObject, data: JSONObject?) -> Unit)?): ApiCall {
            val call = AppConfig.OkHttpClient(false).newCall(request())
            if (callback != null) {
                showProgress()
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        mainHandler.post { hideProgress(); onError(e.message) }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val text = try {
                            response.body()?.string()
                        } catch (e: IOException) {
                            mainHandler.post { hideProgress(); onError(e.message) }
                            return
                        }
                        mainHandler.post { deliver(text, callback) }
                    }
                })
            }
            return ApiCall(call)
        }

        private fun deliver(text: String?, callback: (JSONObject, JSONObject?) -> Unit) {
            hideProgress()
            val json = try {
                JSONObject(text ?: "")
            } catch (e: JSONException) {
                onError(text)
                return
            }
            try {
                callback(json, json.optJSONObject("data") ?: json)
            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, context, url)
            }
        }

        private fun request(): Request {
            val base = HttpUrl.parse(SessionManager.addImportantGeneralArgsToAllEndpoints(url ?: "", false, null, false, null))
                    ?: throw ExceptionHandler.except(IllegalArgumentException("Bad URL $url"), url)
            val urlBuilder = base.newBuilder()
            query.forEach { urlBuilder.addQueryParameter(it.first, it.second) }
            val builder = Request.Builder().url(urlBuilder.build())
            AppConfig.getHeadersForJsonUSER(SessionManager.session(), context as? Activity).forEach { (k, v) ->
                if (!k.equals("Content-Type", true)) builder.header(k, v)
            }
            if (multipart) {
                val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                parts.forEach { form.addFormDataPart(it.first, it.second) }
                file?.let {
                    val mime = URLConnection.guessContentTypeFromName(it.name) ?: "application/octet-stream"
                    form.addFormDataPart("file[]", it.name, RequestBody.create(MediaType.parse(mime), it))
                }
                // MultipartBody needs at least one part.
                if (parts.isEmpty() && file == null) form.addFormDataPart("", "")
                return builder.post(form.build()).build()
            }
            val json = MediaType.parse("application/json; charset=utf-8")
            return when (method) {
                "POST" -> builder.post(RequestBody.create(json, body.toString()))
                "PUT" -> builder.put(RequestBody.create(json, body.toString()))
                "DELETE" -> builder.delete()
                else -> builder.get()
            }.build()
        }
    }

    /** A built request; [executeNow] sends it on the calling thread (not the main one). */
    class ApiCall(private val call: Call) {
        fun executeNow(): Response? = try {
            if (call.isExecuted) null else call.execute()
        } catch (e: IOException) {
            ExceptionHandler.handleAndContinue(e, call.request().url().toString())
            null
        }
    }
}
