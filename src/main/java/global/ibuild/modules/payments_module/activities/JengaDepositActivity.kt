/*
 * Shows a payment page in a WebView and drives a loading overlay from the page's load events.
 * onCreate reads the wallet id from the intent, turns on JavaScript and installs the clients
 * through initCosmetics. When a page starts, the overlay appears, and the Chrome client feeds the
 * load progress into its bar. When an inline data:text/html page finishes, a script submits the
 * form named by formID. Any other finished page dismisses the overlay. showProgress and
 * dismissProgress share the overlay's translationX, which marks whether the overlay is currently
 * shown.
 */
package global.ibuild.modules.payments_module.activities

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.payments_module.JengaWebInterface
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.activity_jenga_deposit.*

class JengaDepositActivity : IbuildAppCompatActivity() {

    private val session = SessionManager.session()

    private var walletID: Long? = null
    private var token: String? = null
    private var txnID: String? = null
    private var callbackUrl: String? = null
    private var txnDesc: String? = null
    private var formID = "eazzycheckout-payment-form"
    private var environment = "api"

    override fun onCreate(savedInstanceState: Bundle?) {

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jenga_deposit)

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        Utils.setNavigationOnClickListener(findViewById<Toolbar>(R.id.toolbar), View.OnClickListener {
            finish()
        })

        // Falls back to 0 when the intent carries no wallet id extra.
        walletID = Utils.getIntentLong(intent, ExtrasTag.wallet_id, 0)

        // Must be on for the javascript: URLs run in onPageFinished and for the interface added in
        // initCosmetics to be reachable from the page.
        webView.settings.javaScriptEnabled= true

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // The FLAG_DEBUGGABLE bit is set only in debuggable builds, so Chrome inspection of
            // this WebView is enabled only for those builds.
            WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE));
        }

        initCosmetics()

        // The overlay starts half transparent, and showProgress raises it to full opacity on the
        // first page start.
        loading_view.alpha = 0.5f
    }

    private fun initCosmetics() {

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Inline HTML pages carry the payment form, which is submitted once loaded
                if (url.toString().contains("data:text/html")) {

                    // The overlay is not dismissed here, so it stays up until the page reached
                    // after the submit finishes loading.
                    findViewById<WebView>(R.id.webView).loadUrl("javascript:document.forms['$formID'].submit()")
                    // Calls a log function that the loaded page itself has to define.
                    findViewById<WebView>(R.id.webView).loadUrl("javascript:log('In Jenga Universe')")

                }else{
                    dismissProgress()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)


                // The bar is switched to determinate so the 0 to 100 values from onProgressChanged
                // show as a filling bar.
                findViewById<ProgressBar>(R.id.loading_progress).isIndeterminate = false
                showProgress(getString(R.string.loading____1))

            }
        }

        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                findViewById<ProgressBar>(R.id.loading_progress).progress = newProgress
                super.onProgressChanged(view, newProgress)
            }
        }

        // Page scripts reach a JengaWebInterface built around this activity under the name
        // JengaWebInterface.ACCESS_NAME.
        webView.addJavascriptInterface(JengaWebInterface(this@JengaDepositActivity), JengaWebInterface.ACCESS_NAME)
    }

    override fun dismissProgress() {
        // Only showProgress sets translationX to exactly 1f, and the animation ends at 300f. A
        // second call therefore returns early until the overlay is shown again.
        if (loading_view.translationX != 1f) return
        loading_view.animate()
            .setDuration(500)
            .translationX(300f)
            .alpha(0f)
            .withEndAction {
                loading_view.visibility = View.GONE
            }.interpolator = AccelerateInterpolator()
    }

    override fun showProgress(msg: String?) {
        msg?.let {
            loading_msg.text = it
        }

        loading_progress.visibility = View.VISIBLE
        loading_view.alpha = 1f
        // This value marks the overlay as shown for dismissProgress.
        loading_view.translationX = 1f
        loading_view.visibility = View.VISIBLE
    }

    private fun showError(msg: String, showRetry: Boolean = true) {
        loading_msg.text = msg
        // INVISIBLE hides the spinner but keeps its space, so the message does not shift.
        loading_progress.visibility = View.INVISIBLE

        retry.visibility = if (showRetry) View.VISIBLE else View.GONE
    }
}
