/*
 * Lets a user release payment on one supplier quotation, and dispute it when the payment is
 * partial. onCreate loads the quotation by the intent's id and passes it to a release fragment and
 * a dispute fragment, showing the release one first. When that fragment calls release, the
 * activity posts a remittance to the payments endpoint. On success it adds the amount to what was
 * already released, updates the quotation on the server and in Db, and returns it as the activity
 * result. A partial total switches to the dispute fragment; a full one marks the quotation
 * delivered and shows a rating fragment, after which back presses are refused.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.Fragments.DisputePaymentFragment
import global.ibuild.modules.fundimjanja.Fragments.QuotesFragment
import global.ibuild.modules.fundimjanja.Fragments.RateFragment
import global.ibuild.modules.fundimjanja.Fragments.ReleasePaymentFragment
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.activity_release_payment.*
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Date

class ReleasePayment : BaseActivity(), ReleasePaymentFragment.Listener {


    lateinit var db: Db
    /**
     * Read from the intent in onCreate; passed unchanged to loadQuotes, even when null.
     */
    var quote_id: ID.SupplierQuotation? = null
    /**
     * First quotation from loadQuotes, or null when the data array is empty or has not arrived
     * yet.
     */
    var quote: Quotation? = null
    /**
     * Back presses counted inside the five-second window used by onBackPressed.
     */
    var exits = 0
    val TAG = javaClass.simpleName!!
    var disputeFrag: DisputePaymentFragment? = null
    var releaseFrag: ReleasePaymentFragment? = null
    /**
     * Set once the full amount is released and the rating fragment is shown; from then on
     * onBackPressed only toasts.
     */
    var rating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_payment)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener { finish() })

        quote_id = Utils.getIntentId(intent, ExtrasTag.id) as ID.SupplierQuotation?

        db = Db(this)

        disputeFrag = DisputePaymentFragment()
        releaseFrag = ReleasePaymentFragment()
        // Both fragments exist before the data arrives; the load callback later calls initData on
        // each of them.
        switchFragment(releaseFrag!!)

        QuoteUtils.loadQuotes(this, { response ->
            val results = Utils.getJSONArray(response, "data")
            // Only the first result is kept; any further results are dropped.
            quote = (0 until results.length()).map { index ->
                Quotation.fromJson(this, Utils.getJSONObject(results, index))
            }.firstOrNull()
            releaseFrag?.initData(quote)
            disputeFrag?.initData(quote)
        }, { message -> showProgress(message) }, { dismissProgress() }, quote_id = quote_id)

        // While a request runs, clicks on the loading overlay are consumed with a toast instead of
        // reaching the views beneath it.
        Utils.setOnClickListener(loader_layout, View.OnClickListener {
            Utils.toast(IbuildAppCompatActivity.context, R.string.please_wait__)
        })
    }

    /**
     * Called by the release fragment. It checks the quotation, posts the remittance, then updates
     * and stores the quotation before choosing the dispute or rating path.
     */
    override fun release(amount: BigDecimal) {
        if (quote?.state == QuotationState.STATUS_DELIVERED) {
            Utils.toast(IbuildAppCompatActivity.context, getString(R.string.payments_already_released))
            releaseFrag?.enableAction()
            return
        } else if (quote?.target_wallet_id == null && quote?.wallet_id == null) {
            toastLong(getString(R.string.failed_try_again))
            Log.e(TAG, "Quotation null. receiver Wallet Id not found ")
            return
        }

        val sessionManager = SessionManager.session()
        // Full bill, computed before the request and compared with the running released total in
        // the success callback.
        val total_bill = QuotesFragment.total_bill(quote!!)


        val url = AppConfig.PAYMENTS_URL() + "/paymentfromsuppliermodule"
        val body = JSONObject()
        body.put("transaction_type", TransactionType.SUPPLIER_MODULE_REMITTANCE)
        // The target wallet takes priority over wallet_id.
        body.put("receiver_wallet_id", quote?.target_wallet_id ?: quote?.wallet_id)
        // Currency falls back from the quotation's, to the session user's, to "KES".
        body.put("currency", quote?.currency ?: sessionManager.currentUserCurrency?.id ?: "KES")
        body.put("amount", amount)

        showProgress()

        val request = object : IbuildJsonObjectRequest(Request.Method.POST, url, body, Response.Listener { response ->
            Log.e("", "Login Response: $response")
            hideProgress()

            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, this)) {
                var disputes = quote!!.disputes ?: 0

                val totalReleased = amount.plus(quote!!.amount_released ?: Utils.BD_ZERO)
                // Example: total_bill 1000, amount_released 400, amount 300 gives 700 < 1000, so
                // disputes goes up and the state is unchanged. Amount 600 gives 1000, which is not
                // less, so the state becomes delivered.
                val shouldDispute = (totalReleased < total_bill)
                if (shouldDispute) disputes++
                val amt_released = amount.plus(quote!!.amount_released ?: Utils.BD_ZERO)
                val updatedQuote = quote!!.copy(
                        date = Date(System.currentTimeMillis()), type = InboxAdapter.TYPE_QUOTE,
                        amount_released = amt_released, disputes = disputes)
                if (!shouldDispute) {
                    updatedQuote.state = QuotationState.STATUS_DELIVERED
                }


                // Db is written and the result is set only after the server accepts the update.
                QuoteUtils.postUpdateQuotation(this, updatedQuote, { res ->
                    db.addQuotation(updatedQuote)
                    val intent = Intent()
                    // The caller receives the updated quotation as JSON under "data".
                    intent.putExtra("data", updatedQuote.toUploadJson().toString())
                    setResult(Activity.RESULT_OK, intent)
                    Utils.toast(IbuildLocatingAppCompatActivity.context, R.string.done)

                    if (shouldDispute) {
                        dispute()

                        // The alert is posted 800 ms after the switch to the dispute fragment.
                        Handler().postDelayed(
                                {
                                    alert(getString(R.string.dispute),
                                            getString(R.string.please_provide_reason_for_dispute))
                                },
                                800)
                    } else {
                        rating = true
                        //Ask for a rating of the delivery
                        val frag = RateFragment.newInstance(updatedQuote.hardware_id, updatedQuote.hardware)
                        switchFragment(frag)
                    }
                }, { message -> showProgress(message) }, { dismissProgress() })

            } else {
                Utils.doNothing(response, url, body)
                Utils.toast(this@ReleasePayment, Utils.getString(response, "message"))
            }

        }, Response.ErrorListener { error ->
            hideProgress()
            // Re-enables the release action so the user can retry after a network error.
            releaseFrag?.enableAction()
            Utils.toastException(this@ReleasePayment, error)
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(sessionManager, this@ReleasePayment)
            }
        }

        // Initial timeout 0 ms, one retry, backoff multiplier 1.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request, "supplier_subscribe")

    }

    /**
     * Reuses the same release fragment instance, so its initialised data is kept.
     */
    override fun goBack() {
        switchFragment(releaseFrag!!)
    }

    override fun dispute() {
        switchFragment(disputeFrag!!)
    }

    override fun showProgress() {
        loader_layout.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        loader_layout.visibility = View.GONE
    }

    /**
     * replace leaves one fragment in the container and adds nothing to the back stack, so back
     * presses go to onBackPressed.
     */
    fun switchFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment).commit()
    }


    /**
     * Two presses within five seconds exit. The first press increments exits and schedules its
     * reset to 0 after 5000 ms.
     */
    override fun onBackPressed() {
        if (rating) {
            Utils.toast(IbuildLocatingAppCompatActivity.context, R.string.please_give_a_rating)
        } else if (exits >= 1) {
            super.onBackPressed()
        } else {
            exits++
            Utils.toast(IbuildLocatingAppCompatActivity.context, R.string.press_back_again_to_exit)

            Handler().postDelayed(
                    {
                        exits = 0
                    },
                    5000)
        }
    }
}
