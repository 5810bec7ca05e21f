/*
 * Loads a card deposit page, taken from the url intent extra, into a JavaScript-enabled WebView
 * and shows a loading overlay while it loads. The WebView client drives the overlay: page start
 * shows it with determinate progress, the Chrome client feeds progress percentages, page finish
 * hides an order details element and slides the overlay away, and load errors turn it into an
 * error message with a retry button. The page can call back into the app through
 * JengaWebInterface.
 */
package global.ibuild.modules.payments_module.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.payments_module.JengaWebInterface
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.activity_ipaycard_deposit.*

class IPayCardDepositActivity : IbuildAppCompatActivity() {

    private val session = SessionManager.session()
    private var walletID:ID.Wallet? = null
    private var amount:Double? = null

    override fun onCreate(savedInstanceState:Bundle?) {
        // The transition override is set before super.onCreate.
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ipaycard_deposit)
        setSupportActionBar(toolbar);
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(toolbar) { finish() }

        walletID = Utils.getIntentId(intent, ExtrasTag.wallet_id) as ID.Wallet?
        amount = Utils.getIntentDouble(intent, ExtrasTag.amount)
        initCosmetics()

        // Starts the overlay half transparent before the first page start makes it fully opaque.
        loading_view.alpha = 0.5f
        // The url extra is the page address that executeFromData hands to the WebView.
        val data = this.intent.getStringExtra("url")
        val oid = this.intent.getStringExtra("oid")
        val amt = this.intent.getStringExtra("amount")
        val curr = this.intent.getStringExtra("curr")
        executeFromData(data)

    }

    private fun executeFromData(res:String) {
        webView.loadUrl(res)
    }

    private fun initCosmetics() {
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.webViewClient = object:WebViewClient(){

            override fun onPageFinished(view:WebView?, url:String?) {
                super.onPageFinished(view, url)
                // Runs after every finished page load: hides the element with id orderDetails
                // through an injected script, then dismisses the overlay.
                view!!.loadUrl("javascript:document.getElementById(\"orderDetails\").setAttribute(\"style\",\"display:none;\");")
                dismissProgress()
            }

            override fun onPageStarted(view:WebView?, url:String?, favicon:Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Determinate mode lets the 0 to 100 values from onProgressChanged show as a
                // filling bar.
                loading_progress.isIndeterminate = false
                showProgress(getString(R.string.loading____1))
            }

            override fun onReceivedError(view:WebView?, request:WebResourceRequest?, error:WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Uses the WebView's error description, or a fixed message when there is none, and
                // always offers retry.
                showError(error?.description?.toString() ?: "Unexpected error occurred",true)
            }

        }
        webView.webChromeClient = object:WebChromeClient(){
            override fun onProgressChanged(view:WebView?, newProgress:Int) {
                loading_progress.progress = newProgress
                super.onProgressChanged(view, newProgress)
            }
        }
        // Exposes exitActivity, toast, showAlert and log to the page's scripts under the name
        // Jenga.
        webView.addJavascriptInterface(JengaWebInterface(this),JengaWebInterface.ACCESS_NAME)
    }

    override fun dismissProgress() {
        // translationX of exactly 1 marks an overlay that showProgress made visible. Once the
        // animation has moved it to 300, later calls do nothing until showProgress resets it to 1.
        if (loading_view.translationX == 1f) {
            loading_view.animate().setDuration(500)
                .translationX(300f)
                .alpha(0f)
                .withEndAction { loading_view.visibility = View.GONE }.interpolator = AccelerateInterpolator()
        }
    }

    override fun showProgress(msg:String?) {
        if (msg != null)
            loading_msg.setText(msg)
        loading_progress.visibility = View.VISIBLE
        loading_view.alpha = 1f
        // Sets the 1f marker that dismissProgress checks before animating out.
        loading_view.translationX = 1f
        loading_view.visibility = View.VISIBLE
    }

    // Leaves the overlay in place and swaps the spinner for the message. withRetry decides whether
    // the retry button is shown or removed from layout.
    private fun showError(msg:String,withRetry:Boolean = true) {
        loading_msg.setText(msg)
        loading_progress.visibility = View.INVISIBLE
        retry.visibility = if (withRetry) View.VISIBLE else View.GONE
    }
}
