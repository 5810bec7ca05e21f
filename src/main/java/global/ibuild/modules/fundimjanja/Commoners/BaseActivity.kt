/*
 * Base activity for the module's screens, bundling shared setup, network, wallet, photo and
 * permission helpers. On creation it gets the image loader, the default preferences, Firebase
 * database and storage references and a non-cancelable Progress, and sends VIEW intents through
 * dynamic-link handling to one of three screens. Lifecycle hooks take the Firebase database
 * offline on pause and online on resume, around a connectivity receiver that keeps connected and
 * isWifi current. The wallet calls share state: loadWalletBalance sets walletID and stores the
 * wallet and currency in the session, and payFor and apiPaymentCallback then send or look up
 * payments for that same walletID.
 */
package global.ibuild.modules.fundimjanja.Commoners

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Environment
import android.os.PersistableBundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import cn.pedant.SweetAlert.SweetAlertDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.mukesh.countrypicker.CountryPicker
import com.nostra13.universalimageloader.core.ImageLoader

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Activities.HardwareActivity
import global.ibuild.modules.fundimjanja.Activities.ReleasePayment
import global.ibuild.modules.fundimjanja.Dialogs.Progress
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.fundimjanja.POJOs.User
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.Roles_Model
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.models.Names_Id_Model

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

open class BaseActivity : IbuildLocatingAppCompatActivity() {
    private val TAG = javaClass.simpleName
    /**
     * Request code for checkforPerms; onRequestPermissionsResult reacts only to this code.
     */
    val PERMISSIONS_REQUEST = 909
    /**
     * Request codes for the camera and picker intents. They are open so a subclass can pick its
     * own values and match them in its onActivityResult.
     */
    open val TAKE_PHOTO = 46
    open val CHOOSE_PHOTO = 45
    var settings: SharedPreferences? = null
    var selectedTargetRoleId: ID.Role? = null
    var isWifi = false
    var connected = false
    open var canFinish = true
    var changeRequested = false
    /**
     * True between onSaveInstanceState and the next onResume. showProgress checks it because
     * showing a dialog fragment after state is saved throws IllegalStateException.
     */
    var instaceStateSaved = false
    var progressD: Progress? = null
    var imageLoader: ImageLoader? = null
    var observing: Boolean = false
    var database: DatabaseReference? = null
    var storage: StorageReference? = null
    /**
     * Absolute path of the file most recently made by createImageFile, where the camera app is
     * told to write its picture.
     */
    var mCurrentPhotoPath: String? = null
    /**
     * Wallet used by payFor and apiPaymentCallback. Set by loadWalletBalance or, failing that, by
     * payFor from the session's wallet for this context.
     */
    var walletID: ID.Wallet? = null
    /**
     * True when the activity was opened by an ACTION_VIEW intent, that is, by a link.
     */
    var dynamic = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageLoader = ImageLoader.getInstance()
        // The image loader is a process-wide singleton, so it is set up only the first time any
        // activity is created.
        if (!imageLoader!!.isInited) K.initImageLoader(this)
        settings = PreferenceManager.getDefaultSharedPreferences(this)
        database = K.getDatabase().reference
        storage = FirebaseStorage.getInstance().reference
        progressD = Progress.newInstance("Please wait ...")
        progressD?.isCancelable = false
        dynamic = Intent.ACTION_VIEW == intent.action
        // Link handling runs after database, storage and progressD are set, so the screens it
        // opens can rely on them.
        if (dynamic) getDynamicLink()
    }

    /**
     * Builds an E.164 phone number. The country code comes from the "country_code" preference if
     * present, else from the SIM's country dial code. Example with "+254": "254712345678" gains a
     * leading "+" and "712345678" gains "+254"; both format to "+254712345678". Input shorter than
     * 5 characters gives null. If parsing fails, the prefixed but unformatted string is returned,
     * trimmed.
     */
    fun numberFormatted(phn: String): String? {
        var phone = phn
        val picker = CountryPicker.Builder().with(this).build()

        val country = picker.getCountryFromSIM()
        val setting = settings?.getString("country_code", null)
        val countryCode = setting
                ?: country?.dialCode

        // the number passed in must be at least 5 characters long
        if (phone.length < 5) return null

        val finalPhn = try {
            if (countryCode != null && !phone.startsWith(countryCode)) {
                // A number that already starts with the code minus its "+" only needs the "+";
                // anything else gets the whole code in front of it.
                phone = if (phone.startsWith(countryCode.removePrefix("+"))) "+" + phone else countryCode + phone
            }
            val phoneUtil = PhoneNumberUtil.getInstance()
            // "KE" is only the fallback region for numbers still without a leading "+", e.g. when
            // no country code could be found.
            val phoneNumber = phoneUtil.parse(phone, "KE")
            val formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
            formatted
        } catch (e: Exception) {
            phone
        }
        return finalPhn.trim()
    }

    /**
     * Tells the user a wallet lacks amt. Top-up opens the wallet screen in SharedMainActivity with
     * the amount passed through Utils.bdCeiling. It uses the Mpesa request code, so the result
     * comes back to this activity's onActivityResult.
     */
    open fun insufficientBalance(amt: CurrencyQuantity, walletId: ID.Wallet? = null) {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.insufficient_funds))
                .setMessage(getString(R.string._needs_additional_funds_not_agent, amt.prettyString()))
                .setPositiveButton(getString(R.string.top_up), object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        val wallet = Utils.Intent(this@BaseActivity, SharedMainActivity::class.java)
                        wallet.putExtra("name", ActivityName.WALLET_ACTIVITY_NAME)
                        wallet.putExtra("amount_to_load", Utils.bdCeiling(amt.quantity))
                        walletId?.let {
                            // Without walletId the wallet screen gets no wallet extra and chooses
                            // one itself.
                            wallet.putExtra(ExtrasTag.wallet_id.name, it.`val`())
                        }
                        Utils.startActivityForResult(this@BaseActivity, wallet, Mpesa.MPESA_REQUESTCODE)
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show()
    }


    /**
     * Subclasses override this to react to the loaded user and should call super so the "isAgent"
     * preference stays current. A null user or null agent flag is stored as false.
     */
    open fun onUserLoaded(mUser: User?) {
        settings!!.edit().putBoolean("isAgent", mUser?.agent ?: false).apply()
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        instaceStateSaved = true
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        instaceStateSaved = true
        super.onSaveInstanceState(outState)
    }

    open fun showProgress() {
        if (instaceStateSaved) return
        // The tag check keeps a second copy of the dialog from being added while one is already
        // showing.
        if (supportFragmentManager.findFragmentByTag("PROGRESS") == null)
            progressD?.show(supportFragmentManager, "PROGRESS")
    }

    /**
     * Calls the inherited dismissProgress and then dismisses progressD. Exceptions from either are
     * logged and ignored, so this can be called when nothing is showing.
     */
    open fun hideProgress() {
        try {
            dismissProgress()
            progressD?.dismiss()
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage, e)
        }
    }

    fun setUpWindow() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    /**
     * onDismiss runs however the dialog closes, whether by OK, back or an outside touch, and not
     * only on OK.
     */
    fun alert(title: String, msg: String, onDismiss: (() -> Unit)? = null) {
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .setOnDismissListener { onDismiss?.invoke() }
                .create().show()
    }

    /**
     * Copies map entries into typed intent extras. Order matters: String and the boxed numbers are
     * Serializable too, so the specific branches must come first to keep their extra types. Null
     * values and values of any other type are left out without notice.
     */
    open fun goTo(cls: Class<*>, animate: Boolean = true, map: Map<String, Any?>? = null) {
        val intent = Utils.Intent(this, cls)
        if (map != null) {
            for (entry in map) {
                when (entry.value) {
                    is String -> intent.putExtra(entry.key, entry.value as String)
                    is Double -> intent.putExtra(entry.key, entry.value as Double)
                    is Int -> intent.putExtra(entry.key, entry.value as Int)
                    is Long -> intent.putExtra(entry.key, entry.value as Long)
                    is Float -> intent.putExtra(entry.key, entry.value as Float)
                    is Boolean -> intent.putExtra(entry.key, entry.value as Boolean)
                    is Serializable -> intent.putExtra(entry.key, entry.value as Serializable)
                }
            }
        }
        Utils.startActivity(this, intent)
        if (animate) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun finish(animate: Boolean) {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }


    override fun onPause() {
        super.onPause()
        // The Firebase database is shared by the whole app, so pausing any screen closes its
        // connection until the next onResume turns it back on.
        K.getDatabase().goOffline()
        // unregisterReceiver throws if the receiver is not registered, e.g. when registration
        // failed in onResume, so the error is ignored.
        try {
            unregisterReceiver(networkStateReceiver)
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // The state is live again, so showProgress may add the dialog once more.
        instaceStateSaved = false
        K.getDatabase().goOnline()
        if (changeRequested) {
            changeRequested = false
        }
        try {
            // The receiver is registered only while resumed, so connected and isWifi are updated
            // only for the visible activity.
            registerReceiver(networkStateReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        } catch (e: Exception) {
        }
    }


    /**
     * Listener for the user's record. A cancelled read or a missing record finishes the activity.
     * A present record goes to onUserLoaded, and the user is told to fill in missing fields when
     * phone or username is blank.
     */
    private val userChangeListener = object : ValueEventListener {
        override fun onCancelled(p0: DatabaseError) {
            finish()
        }

        override fun onDataChange(p0: DataSnapshot) {
            if (p0.value != null) {

                val it = p0.getValue(User::class.java)
                onUserLoaded(it)

                if (it?.phone?.isBlank() == true || it?.username?.isBlank() == true) {
                    toastLong("Please fill in the missing fields")
                    changeRequested
                }

            } else {
                finish()
            }
        }

    }


    /**
     * Recomputes connected and isWifi on each connectivity change and takes the shared database
     * offline or online to match.
     */
    private val networkStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
                connected = activeNetwork != null && activeNetwork.isConnected
                // The !! holds because connected is true only when activeNetwork is non-null.
                isWifi = connected && activeNetwork!!.type == ConnectivityManager.TYPE_WIFI

                if (!connected) K.getDatabase().goOffline()
                else K.getDatabase().goOnline()
            } catch (sec: SecurityException) {

            }
        }
    }


    /**
     * Fetches the balance of selectedWallet or of the session's wallet for this context, and
     * stores that id in walletID. onSuccess gets the balance only when the response passes the
     * server check. Either way the progress dialog is hidden, even for a non-blocking call.
     */
    fun loadWalletBalance(blocking: Boolean = true, selectedWallet: ID.Wallet? = null, onSuccess: ((CurrencyQuantity) -> Unit)? = null) {
        val session = SessionManager.session()
        walletID = selectedWallet ?: Utils.selectedWalletForContext(session, IbuildAppCompatActivity.context)
        val data = JSONObject()
        // Four endpoints. When registering another user, a contractor uses that business's wallet
        // balance and anyone else uses that user's balance. Otherwise the logged-in contractor's
        // business or the logged-in user is used. Example: registering another user who is not a
        // contractor and has no user id gives null, so no request is sent.
        val url = if (session.isRegisteringAnotherUser) {
            if (session.userTypeUserX == AppConfig.contractor) {
                AppConfig.BUSINESSES_URL() + "/${session.businessXCurrentlyLoggedIn_ID.`val`()}/walletbalance?wallet_id=$walletID"
            } else {
                if (session.userIdUserX != null)
                    AppConfig.WALLET_BALANCE_URL() + "/balance/${session.userIdUserX.`val`()}?wallet_id=$walletID"
                else null
            }
        } else {
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
                AppConfig.BUSINESSES_URL() + "/${session.businessLoggedInId.`val`()}/walletbalance?wallet_id=$walletID"
            } else AppConfig.WALLET_BALANCE_URL() + "/balance/${session.userId.`val`()}?wallet_id=$walletID"
        }

        if (url != null) {
            if (blocking) showProgress()

            val request = object : IbuildJsonObjectRequest(Request.Method.GET,
                    url, data, { response ->
                Log.e("", "Login Response: $response")

                hideProgress()
                val isResponseGoodToProceed = AppConfig.isResponseGoodToProceed_THOROUGH(response, this@BaseActivity)
                if (isResponseGoodToProceed) {
                    val data = response.getJSONObject("data")
                    val wallet = WalletModel.fromJson(data)
                    val balance = Utils.getBigDecimal(data, "available_amount")
                    // The canonical amount is read as a double next to the decimal balance, and
                    // both go into the CurrencyQuantity.
                    val canonicalAmount = data.getDouble("canonical_available_amount")
                    val currencyCode = data.getString("currency_code")
                    val currency = Currency.find(currencyCode)
                    val currencyQuantity = Utils.getCurrencyQuantity(balance, currency, canonicalAmount)
                    // Updating the session's currency and wallet is what lets other screens see
                    // the freshly loaded wallet.
                    session.setCurrentUserCurrency(currency)
                    session.setCurrentWallet(wallet)
                    onSuccess?.invoke(currencyQuantity)

                } else Utils.doNothing(url, response)

            }, {
                hideProgress()
            })

            {
                override fun getHeaders(): MutableMap<String, String> {
                    return AppConfig.getHeadersForJsonUSER(session, this@BaseActivity)
                }
            }

            request.retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            AppController.getInstance().addToRequestQueue(request, "wallet_balance")
        } else {
            // No URL could be built; the session fields that chose the branch are reported and
            // nothing else happens.
            ExceptionHandler.handleAndContinue(IllegalStateException("Couldn't make a URL here"), walletID, session.isRegisteringAnotherUser, session.userTypeUserX, session.userIdUserX, session.getUserTypeCurrentlyLoggedIn(),
                    session.businessXCurrentlyLoggedIn_ID, session.businessLoggedInId, session.userId)
        }
    }

    /**
     * Sends a payment of amount from walletID to PAYMENTS_URL/path. onSuccess gets the requested
     * amount back, not a server figure. onFailure gets the server's "message" on a rejected
     * response, or the error's text on a network failure. Pass null for displayProgress and
     * dismissProgress to run without the dialog.
     */
    fun payFor(transaction_type: TransactionType,
               amount: CurrencyQuantity, onSuccess: ((CurrencyQuantity) -> Unit),
               onFailure: ((String) -> Unit)? = null,
               path: String = "paymenttosuppliermodule",
               displayProgress: (() -> Unit)? = this::showProgress,
               dismissProgress: (() -> Unit)? = this::hideProgress
    ) {
        walletID = walletID ?: Utils.selectedWalletForContext(session, IbuildAppCompatActivity.context)
        // With no wallet known yet, this starts a balance load, which sets walletID, and asks the
        // user to retry rather than sending without a sender.
        if (walletID == null) {
            loadWalletBalance()
            toastLong(getString(R.string.try_again))
            return
        }
        val session = SessionManager.session()
        val data = JSONObject()
        data.put("transaction_type", transaction_type.toKey())
        data.put("sender_wallet_id", walletID?.`val`())
        data.put("currency", amount.currency.id)
        // The amount goes as the CurrencyQuantity's quantity in the currency given by the currency
        // id.
        data.put("amount", amount.quantity)
        val url = AppConfig.PAYMENTS_URL() + "/" + path
        displayProgress?.invoke()
        val request = object : IbuildJsonObjectRequest(Request.Method.POST,
                url, data, { response ->
            dismissProgress?.invoke()
            Log.e("", "Login Response: $response")
            val goodToProceed = AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, this@BaseActivity)

            if (goodToProceed) {
                onSuccess.invoke(amount)
            } else {
                Utils.doNothing(response, url, data)
                val error = Utils.getString(response, "message")
                onFailure?.invoke(error)
            }

        }, { err ->
            dismissProgress?.invoke()
            Utils.toastException(this@BaseActivity, err)
            onFailure?.invoke(err.localizedMessage)
        })

        {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@BaseActivity)

            }
        }

        request.retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The tag lets queued payment requests be cancelled as a group through Volley.
        AppController.getInstance().addToRequestQueue(request, "supplier_subscribe")
    }

    /**
     * Confirms a payment that payFor reported as accepted: looks up, among this wallet's payments
     * of that type, the latest one of the expected amount. onResult gets (true, {"data":
     * {"payment": record}}) when it is on record, else (false, the server's answer or null).
     */
    fun apiPaymentCallback(paid: CurrencyQuantity, expected: CurrencyQuantity, type: TransactionType,
                           onResult: (Boolean?, JSONObject?) -> Unit) {
        ApiUtils.Builder(this).get().url(AppConfig.PAYMENTS_URL() + "/paymenttosuppliermodule")
                .params("transaction_type" to type.toKey(), "sender_wallet_id" to "${walletID?.`val`()}")
                .onError { onResult(false, null) }
                .build { response, _ ->
                    val payments = Utils.getJSONArray(response, "data") ?: JSONArray()
                    // compareTo is used rather than equals so a different scale still matches:
                    // 100.0 and 100.00 are not equal but compare to 0. lastOrNull keeps the latest
                    // matching payment when several share the amount.
                    val payment = (0 until payments.length()).map { payments.getJSONObject(it) }.lastOrNull {
                        Utils.getBigDecimal(it, "amount")?.compareTo(expected.quantity) == 0
                    }
                    // All three must hold: the server check passes, a payment of the expected
                    // amount exists, and the paid amount equals the expected one.
                    if (AppConfig.isResponseGoodToProceed_Without_Message(response, this) && payment != null
                            && paid.quantity.compareTo(expected.quantity) == 0)
                        onResult(true, Utils.jo("data", Utils.jo("payment", payment)))
                    else onResult(false, response)
                }
    }

    /**
     * After a loan is requested on a wallet its balances change on the server, so they are read
     * again.
     */
    fun resetLoans(requestedAt: Date, amount: BigDecimal) {
        Utils.LogI(TAG, "Loan of $amount requested at $requestedAt: reloading the wallet")
        // Non-blocking, so no progress dialog covers the screen while the wallet reloads;
        // requestedAt and amount are only logged.
        loadWalletBalance(false)
    }

    /**
     * Restart closes every activity in this task with finishAffinity; cancel closes only this one.
     */
    private fun promptToken() {

        SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Warning")
                .setContentText("Please restart application to resolve this issue")
                .setConfirmText("RESTART")
                .setCancelText("CANCEL")
                .setConfirmClickListener {
                    finishAffinity()
                }
                .setCancelClickListener {
                    finish()
                }.show()

    }

    /**
     * Returns true only when every given permission is already granted. Otherwise it asks for just
     * the missing ones and returns false; the answer comes to onRequestPermissionsResult. With no
     * arguments it returns true.
     */
    open fun checkforPerms(vararg perms: String): Boolean {
        val permsRequired = ArrayList<String>()
        perms.forEach { if (!permission_granted(it)) permsRequired.add(it) }
        if (permsRequired.isNotEmpty())
            ActivityCompat.requestPermissions(this, permsRequired.toTypedArray(), PERMISSIONS_REQUEST)
        return permsRequired.isEmpty()
    }

    /**
     * Same check as checkforPerms, but never shows a prompt.
     */
    fun checkforPermsWithoutAsk(vararg perms: String): Boolean {
        val permsRequired = ArrayList<String>()
        perms.forEach { if (!permission_granted(it)) permsRequired.add(it) }
        return permsRequired.isEmpty()
    }

    fun permission_granted(perm: String): Boolean {
        return (ContextCompat.checkSelfPermission(this, perm) ==
                PackageManager.PERMISSION_GRANTED)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST -> {
                // Only the first result decides; a denied first permission, or a cancelled prompt
                // with empty results, closes the activity and then shows a toast.
                if (grantResults.isEmpty() || grantResults[0]
                        != PackageManager.PERMISSION_GRANTED) {
                    //Permission denied
                    finish()
                    Utils.toast(this, getString(R.string.permissions_are_required))
                }
            }
        }
    }

    fun toast(msg: String) {
        Utils.toast(this, msg)
    }

    fun toastLong(msg: String) {
        Utils.toast(this, msg)
    }


    private fun getDynamicLink() {

        // The raw data is read before the async lookup, so both listeners can fall back to the
        // same string.
        val dat = intent.data.toString()

        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener { pendingData ->
                    val deepLink = pendingData?.link
                    // A resolved dynamic link is preferred; without one, the raw intent data is
                    // parsed instead.
                    if (deepLink != null) {
                        handleLink(deepLink.toString())
                    } else {
                        handleLink(dat)
                    }
                }
                .addOnFailureListener {
                    // On failure the raw data is used only when it points at one of the two hosts
                    // listed here.
                    if (dat.contains("https://www.marketplace.example") || dat.contains("https://www.platform.example")) {
                        handleLink(dat)
                    }
                }
    }

    /**
     * Opens the screen for the last two path segments. Example: ".../6/abc123" splits to key 6 and
     * id "abc123", which opens DashboardActivity on that quotation. A non-numeric key, e.g. from a
     * trailing slash, throws and is ignored, so nothing opens. A known-format link with another
     * key shows the update-app toast.
     */
    fun handleLink(link: String) {
        // link is: https://host/key/itemid
        Log.e("LINK", link)
        try {

            val items = link.split("/")
            if (items.size >= 3) {
                val key = items[items.size - 2].toInt()
                val itemId = items[items.size - 1]
                when (key) {
                    1 -> {
                        Utils.startActivity(this, Utils.Intent(this, HardwareActivity::class.java)
                                .putExtra("id", itemId).putExtra("dynamic", true)
                                .putExtra(ExtrasTag.tab.name, 1)
                        )
                    }
                    6-> {
                        Utils.startActivity(this, Utils.Intent(this, DashboardActivity::class.java)
                                .putExtra("id", itemId).putExtra(ExtrasTag.title.name, getString(R.string.quotation)).putExtra(ExtrasTag.direction.name, R.id.openSpecificQuote)
                        )
                    }
                    10 -> {
                        Utils.startActivity(this, Utils.Intent(this, ReleasePayment::class.java)
                                .putExtra("id", itemId).putExtra("dynamic", true)
                        )
                    }
                    else -> {
                        Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.update_app_to_view_item))
                    }
                }
            }
        } catch (e: Exception) {
        }

    }

    fun hideKeyboard() {
        // Check if no view has focus:
        val view = this.currentFocus
        // With no focused view there is no window token to hide from, so nothing is done.
        if (view != null) {
            val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Shows a two-button dialog. The gallery path returns under CHOOSE_PHOTO and the camera path
     * under TAKE_PHOTO, both to this activity's onActivityResult. Each button closes the dialog
     * after starting its intent.
     */
    fun choosePhoto() {
        val layout = layoutInflater.inflate(R.layout.dialog_take_photo, null)
        val dialog = AlertDialog.Builder(this)
                .setView(layout)
                .create()
        layout.findViewById<View>(R.id.gallery).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(mView: View) {
                val galleryIntent = Utils.Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                Utils.startActivityForResult(this@BaseActivity, Intent.createChooser(galleryIntent, "Choose a photo"),
                        CHOOSE_PHOTO)
                dialog.dismiss()
            }

        })
        layout.findViewById<View>(R.id.camera).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(mView: View) {
                dispatchTakePictureIntent()
                dialog.dismiss()
            }

        })
        dialog.show()
    }


    /**
     * Same choice as choosePhoto, shown as a bottom sheet. The item whose value is 0 starts the
     * camera and 1 starts the document picker; any other value does nothing.
     */
    fun selectPhoto() {

        val photoSelections = ArrayList<GridSelection>()
        photoSelections.add(GridSelection(null, getString(R.string.take_picture), R.drawable.ic_camera_blue, false, 0))
        photoSelections.add(GridSelection(null, getString(R.string.upload_photo), R.drawable.ic_image, false, 1))

        val bottomSpinner = BottomSpinner.newInstance(photoSelections, itemListener = {
            when (it.value as? Int) {
                0 -> dispatchTakePictureIntent()
                1 -> openImageSelector()
            }
        })
        bottomSpinner.show(supportFragmentManager, "photos")

    }

    /**
     * Nothing happens when no app handles image capture or when the file cannot be made. Otherwise
     * the camera app gets a content URI to write the full-size image into. The picture then sits
     * at mCurrentPhotoPath rather than in the result intent.
     */
    fun dispatchTakePictureIntent() {
        val takePictureIntent = Utils.Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must equal the FileProvider entry declared for
                // "<package>.provider", or getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(this,
                        applicationContext.packageName + ".provider",
                        photoFile)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                Utils.startActivityForResult(this, takePictureIntent, TAKE_PHOTO)
            }
        }
    }

    /**
     * Uses the document picker limited to openable images, and reports under the same CHOOSE_PHOTO
     * code as the gallery picker.
     */
    fun openImageSelector() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, CHOOSE_PHOTO)
    }

    /**
     * Makes an empty ".jpg" in the app's external pictures folder. createTempFile adds a unique
     * part after the timestamp, so two photos in the same second do not collide. If that folder is
     * unavailable, getExternalFilesDir returns null and the system temp folder is used.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", AppConfig.locale()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Loads the role list. processRolesTypes runs before the raw response is saved in the session.
     * Errors are only logged, so selectedTargetRoleId keeps its old value.
     */
    open fun getUserRoles() {
        val request = object : IbuildJsonObjectRequest(Request.Method.GET,
                AppConfig.ROLES_LISTS_URL(),
                Response.Listener { response ->
                    processRolesTypes(response)
                    session.setAllUserRolesData(response)
                },
                Response.ErrorListener { error ->
                    Utils.LogE(TAG, "Error getting roles: " + error.message)
                }
        ) {

            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@BaseActivity)
            }

            override fun getParams(): Map<String, String> {
                return HashMap()
            }
        }

        request.retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request, "")
    }

    /**
     * Scans the roles and stores in selectedTargetRoleId the id of each role whose lower-cased
     * name Roles_Model.find maps to contractor; the last match wins. A bad role is reported and
     * the scan goes on, unless Utils.unattached says to stop. A missing "data" array is caught by
     * the outer handler.
     */
    open fun processRolesTypes(rawdata: JSONObject) {
        try {
            val data: JSONArray
            data = rawdata.getJSONArray("data")
            for (i in 0 until data.length()) {
                val role = Names_Id_Model.Role(data.getJSONObject(i))
                try {
                    role.getName().toLowerCase(Locale.getDefault()).let {
                        when (Roles_Model.find(it)) {
                            AppConfig.contractor -> {
                                selectedTargetRoleId = ID.Role.wrap(role.id)
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (Utils.unattached(e)) return
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata)
                }

            }
        } catch (e: Exception) {
            if (Utils.unattached(e)) return
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata)
        }
    }

    /**
     * Returning false keeps the options menu from being shown; subclasses that want a menu
     * override this.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return false
    }

}
