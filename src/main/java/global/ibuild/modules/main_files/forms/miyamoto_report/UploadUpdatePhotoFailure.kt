/*
 * Reports a failed document upload: shows a retry toast, logs the IOException and hides the
 * progress on the callback's activity.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils

import java.io.IOException

internal class UploadUpdatePhotoFailure(
    private val callback: UploadUpdatePhotoCallback,
    private val e: IOException
) : Runnable {
    override fun run() {
        Utils.toast(callback.activity, R.string.failed_try_again)
        Utils.logInternal(e)
        callback.activity.dismissProgress()
    }

}
