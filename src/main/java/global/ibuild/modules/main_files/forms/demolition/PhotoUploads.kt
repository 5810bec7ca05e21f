/*
 * Uploads a set of local photo files one at a time to a single URL on a background thread and
 * reports the outcome through caller-supplied callbacks. A Builder collects the URL, the per-file
 * request fields and the callbacks, copies them into a new PhotoUploads and starts the upload at
 * once inside build. The background task posts each file in turn and counts it as uploaded only
 * when the HTTP call succeeds and the JSON reply carries status_code 200, publishing a percentage
 * each time. On completion it hides progress, then calls onError when no file succeeded and
 * onSuccess with the uploaded paths otherwise.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import global.ibuild.libraries.ApiUtils
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.io.File
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

class PhotoUploads private constructor(private val activity: Activity) {
    private var url: String? = null
    private var showProgress: (() -> Unit)? = null
    private var hideProgress: (() -> Unit)? = null
    private var onProgress: ((Int) -> Unit)? = null
    private var onError: ((String?, List<String>?) -> Unit)? = null
    /**
     * Each key is a local file path wrapped in File for its own request, and its value is spread
     * into that request's multipart fields.
     */
    private var photos: Map<String, List<Pair<String, String>>> = mutableMapOf()
    private var onSuccess: ((String?, List<String>?) -> Unit)? = null
    private var session = SessionManager.session()

    class Builder(var context: Activity) {
        private var url: String? = null
        private var showProgress: (() -> Unit)? = {}
        private var hideProgress: (() -> Unit)? = {}
        private var onProgress: ((Int) -> Unit)? = {}
        // Builder defaults are no-op lambdas, so any callback the caller leaves unset simply does
        // nothing.
        private var onError: ((String?, List<String>?) -> Unit)? = { m: String?, c: List<String>? -> }
        private var onSuccess: ((String?, List<String>?) -> Unit)? = { m: String?, c: List<String>? -> }
        private var photos: Map<String, List<Pair<String, String>>> = mutableMapOf()

        fun url(url: String): PhotoUploads.Builder {
            this.url = url
            return this
        }

        fun onError(onError: ((msg: String?, data: List<String>?) -> Unit)): PhotoUploads.Builder {
            this.onError = onError
            return this
        }

        fun onSuccess(onSucc: ((msg: String?, data: List<String>?) -> Unit)): PhotoUploads.Builder {
            this.onSuccess = onSucc
            return this
        }

        fun photos(photos: Map<String, List<Pair<String, String>>>): PhotoUploads.Builder {
            this.photos = photos
            return this
        }


        fun onProgress(pg: ((Int) -> Unit)): PhotoUploads.Builder {
            this.onProgress = pg
            return this
        }

        fun showProgress(showProgress: (() -> Unit)): PhotoUploads.Builder {
            this.showProgress = showProgress
            return this
        }

        fun hideProgress(hideProgress: (() -> Unit)): PhotoUploads.Builder {
            this.hideProgress = hideProgress
            return this
        }

        // Starts the upload immediately, so every setter must be called first; url must be set,
        // since the task dereferences it with !!. AsyncTask.execute must be invoked on the main
        // thread.
        fun build(onDataHandler: () -> Unit): PhotoUploads {
            val dd = PhotoUploads(context)
            dd.url = url
            dd.showProgress = showProgress
            dd.hideProgress = hideProgress
            dd.onProgress = onProgress
            dd.onError = onError
            dd.photos = photos
            dd.onSuccess = onSuccess
            dd.execute()
            return dd
        }
    }

    private fun execute() {

        class Exec : AsyncTask<String, Int, List<String>>() {
            override fun doInBackground(vararg params: String?): List<String> {
                var cnt: Int = 0
                var res = listOf<String>()
                for (k in photos.keys.toList()) {
                    val v = photos[k]

                    // The count advances for every file, failed ones included, so the percentage
                    // reflects files attempted: with four photos, a success on the third reports
                    // 75.
                    cnt += 1
                    val raw = ApiUtils.Builder(activity)
                            .url(url!!)
                            .multipart(*v!!.toTypedArray())
                            .file(File(k))
                            .build(null).executeNow()

                    // The body is read once and reused for the log and the parse; a null response
                    // leaves the file out of the result.
                    val result = raw?.body()?.string()
                    Log.e("PHTO UPLOAD", result ?: "dss")
                    raw?.run {
                        if (this.isSuccessful && result != null) {
                            // A non-JSON body becomes null, so the status check fails and the file
                            // is skipped instead of throwing.
                            val object1 = try {
                                JSONObject(result)
                            } catch (e: JSONException) {
                                null
                            }
                            if (object1?.optInt("status_code") == 200) {
                                // percentage of photos processed so far
                                val p = ((cnt.toDouble() / photos.size.toDouble()) * 100).roundToInt()
                                publishProgress(p)
                                // Only paths whose upload was confirmed are collected, in the
                                // map's key order.
                                res = res.plus(k)
                            }
                        }
                    }

                }

                return res
            }

            override fun onProgressUpdate(vararg values: Int?) {
                super.onProgressUpdate(*values)
                // Only the first published value is forwarded, matching the single value passed to
                // publishProgress.
                values[0]?.run { onProgress?.invoke(this) }

            }


            override fun onPreExecute() {
                super.onPreExecute()
                showProgress?.run { invoke() }
            }

            override fun onPostExecute(result: List<String>?) {
                super.onPostExecute(result)
                hideProgress?.run { invoke() }
                // doInBackground always returns a list, so an empty photo map or all-failed
                // uploads reach onError with an empty list, and any success reaches onSuccess.
                if (result != null && result.isEmpty()) {
                    onError?.run { invoke(null, result) }
                } else {
                    onSuccess?.run { invoke(null, result) }
                }
            }
        }


        Exec().execute()
    }
}
