package global.ibuild.modules.main_files.v2

import global.ibuild.modules.main_files.general.WebViewActivity

/**
 * Opens a promotion's link, passed whole in the "url" extra, in the web shell. The link is
 * absolute, so no endpoint is put in front of it; Back returns to the screen that opened it.
 */
class PromotionsWebViewActivity : WebViewActivity() {

    override fun getStartAction() = StartAction.LOAD_URL

    override fun getEndpoint() = ""

    override fun onBackPressed() {
        finish()
    }
}
