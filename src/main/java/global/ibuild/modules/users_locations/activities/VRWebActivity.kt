/*
 * Opens a full-screen, keep-awake WebView that shows the training page for the signed-in user and
 * shows a loader over it until the page reports itself ready. The user id from the session is put
 * in the URL's query string. Page scripts call back through the bridge object registered under the
 * name "iBuild". Calling `hideLoaders()` hides the loader views on the UI thread. A Chrome client
 * logs the page's console output and drives the progress bar while the page loads.
 */
package global.ibuild.modules.users_locations.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import global.ibuild.R
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.activity_v_r_web.*

class VRWebActivity : AppCompatActivity() {
    // Read when the activity is constructed, so `userId` is taken from whichever session is
    // current at that moment.
    private val session = SessionManager.session()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v_r_web)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        web_view.settings.javaScriptEnabled = true
        web_view.settings.domStorageEnabled = true
        web_view.settings.allowFileAccess = true
        web_view.settings.allowContentAccess = true
        web_view.settings.loadsImagesAutomatically = true
        web_view.settings.allowFileAccessFromFileURLs = true
        web_view.settings.loadWithOverviewMode = true
        web_view.settings.useWideViewPort = true
        web_view.settings.javaScriptCanOpenWindowsAutomatically = true
        web_view.settings.pluginState = WebSettings.PluginState.ON
        // 1024 * 1024 * 100 = 104,857,600 bytes, so the app cache may use up to 100 MiB under the
        // app's cache directory.
        web_view.settings.setAppCacheMaxSize(1024 * 1024 * 100)
        web_view.settings.setAppCacheEnabled(true)
        web_view.settings.setAppCachePath(cacheDir.path)
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        web_view.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // Methods marked @JavascriptInterface run on a WebView background thread, not the main
        // thread, so view changes are posted with runOnUiThread. Page JavaScript reaches this
        // object as `iBuild.hideLoaders()`.
        web_view.addJavascriptInterface(XRGInterface {
            runOnUiThread {
                hbar.visibility = View.GONE;
                hideLoader()
            }
        }, "iBuild")



        web_view.loadUrl("https://trainings.vendor.example?userId=${session.userId}")
        // The loader stays on screen until the page calls `hideLoaders()`; page progress alone
        // never hides it.
        showLoader()

        web_view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // A null console message is logged as "NO error", so a log line is still written.
                val message = consoleMessage?.message() ?: "NO error"
                Log.e("WEB", message.toString())
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // WebView reports progress from 0 to 100, which matches the bar's maximum only if
                // the layout leaves it at the default.
                progressBar.progress = newProgress
                super.onProgressChanged(view, newProgress)
            }
        }
    }

    private fun showLoader() {
        loader.isVisible = true
        hbar.isVisible = true
    }

    fun hideLoader() {
        loader.isVisible = false
        hbar.isVisible = false
    }

    // The lambda is kept as `onHide` and called on every `hideLoaders()` call from the page, so
    // repeated calls just hide the views again.
    class XRGInterface (val onHide : () -> Unit) {
        @JavascriptInterface
        fun hideLoaders() {
            onHide();
        }
    }
}
