package global.ibuild.modules.main_files.forms.miyamoto_report

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Answer to one checklist-update photo or document upload of a report. An accepted upload moves
 * the report on to its next document; a refused one stops the chain where it is, so submitting
 * again resends that document.
 */
internal class UploadUpdatePhotoCallback(val activity: ReportCreationActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(UploadUpdatePhotoFailure(this, e))
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read on the callback thread, before switching to the UI thread.
        val text = response.body()?.string()
        activity.runOnUiThread {
            val json = try {
                JSONObject(text ?: "")
            } catch (e: JSONException) {
                ExceptionHandler.handleAndContinue(e, activity, text)
                activity.dismissProgress()
                Utils.toast(activity, R.string.failed_try_again)
                return@runOnUiThread
            }
            if (AppConfig.isResponseGoodToProceed_Without_Message(json, activity)) {
                activity.uploadedDocs++
                activity.uploadDocuments()
            } else {
                activity.dismissProgress()
                Utils.toast(activity, AppConfig.responseNotGoodToProceedReason(json, activity))
            }
        }
    }
}
