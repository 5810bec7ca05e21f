/*
 * Shows one supplier quotation, fetched by the id in the launching intent, in two tabs (details
 * and estimate) with a price line and a single action button. onCreate loads the quote; initQuote
 * builds the fragments and calls initButton, which sets the price and button and refreshes both
 * fragments. performAction then branches. A supplier replying to a request uses replyQuote and
 * posts the update. A customer paying goes through confirmPurchase, deductPayment, an optional
 * WalletPicker and makePayment, which charges escrow and posts the quote as paid. Delivery and
 * release go through requestForPayment or the ReleasePayment screen. The payment steps share the
 * rate, amount, currency-quantity and pending fields, so they must run in that order.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import cn.pedant.SweetAlert.SweetAlertDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseException

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.libraries.enums.WalletType
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.Fragments.QuotationProductsFragment
import global.ibuild.modules.fundimjanja.Fragments.QuoteDetailsFragment
import global.ibuild.modules.fundimjanja.Fragments.QuotesFragment
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.v2.WalletPicker
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

import org.json.JSONObject

class QuoteActivity : BaseActivity(), QuotationProductsFragment.Listener {
    /**
     * Request code for the ReleasePayment screen; onActivityResult matches it to merge the
     * returned quote.
     */
    private val RELEASE_REQUEST_CODE = 8356
    /**
     * Created on first use; in this class it is used only to store a local copy of a quote after a
     * successful reply.
     */
    val db by lazy { Db(this) }
    private lateinit var pager: PagerAdapter
    private lateinit var quoteProducts: QuotationProductsFragment
    /**
     * Set only in initQuote, so it reads false until the quote has loaded (onResume can run before
     * that).
     */
    private var isSupplier = false
    /**
     * Passed to QuoteUtils.loadQuotes to select the quotation; null when the intent carries no id.
     */
    private var quoteId: ID.SupplierQuotation? = null
    /**
     * Stays null until the load succeeds; most methods below dereference it with !!, so they must
     * only run after initQuote.
     */
    var quote: Quotation? = null
    /**
     * Last computed subtotal including transport; written by updateProductQuotesSubtotal and
     * updateSubtotal, read back unchanged by getSubtotal.
     */
    private var quoteTotal: BigDecimal = Utils.BD_ZERO
    private lateinit var quoteDetails: QuoteDetailsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quote)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v -> finish() }
        // The unchecked cast passes a null id through, but it throws if the intent holds an ID of
        // another type.
        this.quoteId = Utils.getIntentId(intent, ExtrasTag.quoteId) as ID.SupplierQuotation?

        findViewById<TextView>(R.id.actionView)
                .setOnClickListener { v -> performAction() }
        // On success the loader gives way to the tab navigator; on error the loader is shown and
        // the navigator hidden again.
        QuoteUtils.loadQuotes(this, { response ->
            hideViews(this, findViewById<LoadingView>(R.id.loader))
            showViews(this, findViewById<LinearLayout>(R.id.navigator))
            // Every entry in "data" is parsed, but only the first is kept; an empty array leaves
            // quote null, so initQuote never runs and the tabs stay empty.
            this.quote = Utils.getJSONArray(response, "data")
                    .let { results ->
                        (0 until results.length()).map { index ->
                            Quotation.fromJson(this, Utils.getJSONObject(results, index))
                        }
                    }.firstOrNull()
            quote?.let { initQuote(it) }
        }, { error ->
            hideViews(this, findViewById<LinearLayout>(R.id.navigator))
            showViews(this, findViewById<LoadingView>(R.id.loader))
        }, { }, null, this.quoteId)
    }

    /**
     * Fragments and the pager are rebuilt on every call, and both fragments are created before
     * initButton, because initButton calls reInit on them.
     */
    private fun initQuote(quote: Quotation) {
        supportActionBar?.title = quote.hardware
        // The viewer counts as the supplier when the quote's hardware_uid equals the session user
        // id; this choice drives the button labels and the reply path.
        isSupplier = quote.hardware_uid == session.userId
        quoteProducts = QuotationProductsFragment()
        quoteDetails = QuoteDetailsFragment()
        pager = PagerAdapter(supportFragmentManager, this@QuoteActivity)
        // Tab order matters: details is page 0 and the estimate is page 1, which performAction and
        // onSuccess select by index.
        pager.addFrag(quoteDetails, (getString(R.string.details)))
        pager.addFrag(quoteProducts, (getString(R.string.estimate)))
        findViewById<ViewPager>(R.id.viewpager).adapter = pager
        @Suppress("DEPRECATION")
        findViewById<TabLayout>(R.id.tabLayout)
                .setupWithViewPager(findViewById(R.id.viewpager))
        // Each fragment receives the quote before initButton calls reInit on it.
        quoteDetails.initQuote(quote)
        quoteProducts.initQuote(quote)
        initButton()
    }

    /**
     * For a TYPE_QUOTE quote the price line shows the quote's own product totals plus transport.
     * Other types hide it for customers, while suppliers keep whatever updateSubtotal last wrote.
     * The button state is reset next, then both fragments are reloaded with the current quote.
     * This runs again after a reply and after a release result.
     */
    fun initButton() {
        if (this.quote!!.type != null && quote!!.type == InboxAdapter.TYPE_QUOTE)
            findViewById<TextView>(R.id.pricing).apply {
                // The quote's currency is used when present, otherwise the session user's
                // currency.
                text = CurrencyQuantity.prettyString(Utils.getCurrencyQuantity(updateProductQuotesSubtotal(),
                        if (quote?.currency == null) session.currentUserCurrency else Currency.find(quote!!.currency)))
            }
        else if (!isSupplier) findViewById<TextView>(R.id.pricing).visibility = View.GONE

        setActionVisibility()
        quoteProducts.reInit(quote!!)
        quoteDetails.reInit(quote!!)
    }

    /**
     * The button starts visible and disabled, and each state enables it only where this viewer has
     * something to do. A supplier on STATUS_PAID gets an enabled "mark delivered"; a customer on
     * STATUS_REPLIED gets the enabled accept label. Unlisted states keep the disabled default.
     */
    private fun setActionVisibility() {
        findViewById<TextView>(R.id.actionView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.actionView).isEnabled = false
        if (isSupplier) {
            when (quote!!.state) {
                QuotationState.STATUS_PAID -> {
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.mark_delivered)
                    findViewById<TextView>(R.id.actionView).isEnabled = true
                }
                QuotationState.STATUS_REQUOTING -> {
                    findViewById<TextView>(R.id.actionView).isEnabled = true
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.resend_quote)
                }
                QuotationState.STATUS_PENDING_LOAN_REVIEW -> {
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.pending_loan_review)
                }
                QuotationState.STATUS_MARKED_DELIVERED -> {
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.order_marked_delivered)
                }
                QuotationState.STATUS_REJECTED -> {
                    findViewById<TextView>(R.id.actionView).isEnabled = false
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.rejected)
                }
                QuotationState.STATUS_DELIVERED -> {
                    findViewById<TextView>(R.id.actionView).isEnabled = false
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.order_status_delivered)
                }
                else -> {
                }
            }
        } else {
            // Set before the when so that customer states it doesn't list still show the accept
            // label, but disabled.
            findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.accept_and_request_delivery)
            when (quote!!.state) {
                QuotationState.STATUS_REPLIED -> {
                    findViewById<TextView>(R.id.actionView).isEnabled = true
                }
                QuotationState.STATUS_PENDING_LOAN_REVIEW -> {
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.pending_loan_review)
                }
                QuotationState.STATUS_MARKED_DELIVERED -> {
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.confirm_delivery_)
                    findViewById<TextView>(R.id.actionView).isEnabled = true
                }
                QuotationState.STATUS_PAID -> {
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.confirm_delivery_)
                    findViewById<TextView>(R.id.actionView).isEnabled = false
                }
                QuotationState.STATUS_REQUOTING -> {
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.pending_requote)
                    findViewById<TextView>(R.id.actionView).isEnabled = false
                }
                QuotationState.STATUS_REJECTED -> {
                    findViewById<TextView>(R.id.actionView).isEnabled = false
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.rejected)
                }
                QuotationState.STATUS_DELIVERED -> {
                    findViewById<TextView>(R.id.actionView).text = IbuildLocatingAppCompatActivity.context.getString(R.string.order_status_delivered)
                    findViewById<TextView>(R.id.actionView).isEnabled = false
                }
                else -> {
                }
            }
        }
        // Applied last, so for a TYPE_RFQ quote it overrides the state-based choice: enabled "send
        // quote" for the supplier, disabled "pending" for the customer.
        if (quote!!.type != null && quote!!.type == InboxAdapter.TYPE_RFQ) {
            findViewById<TextView>(R.id.actionView).apply {
                isEnabled = isSupplier
                text = IbuildLocatingAppCompatActivity.context.getString(if (isSupplier) R.string.send_quote_ else R.string.pending)
            }
        }
    }

    /**
     * The fold starts from the quote's transport (zero when null) and adds each product's
     * total_price; for example, transport 200 with products totalling 1000 and 500 gives 1700.
     */
    fun updateProductQuotesSubtotal(): BigDecimal {
        // Calculate the subtotal in #quoteTotal
        quoteTotal = quote!!.products.fold(quote?.transport
                ?: Utils.BD_ZERO) { transport, sku -> transport.add(sku!!.total_price()) }
        return quoteTotal
    }


    /**
     * Called by the estimate fragment through its Listener with the edited products. It uses the
     * fragment's current transport value rather than the saved quote's, so the price reflects
     * unsaved edits, and it forces the price line visible even where initButton hid it.
     */
    override fun updateSubtotal(products: MutableList<ProductSku>) {
        val transport = quoteProducts.getTransportValue()
        quoteTotal = products.fold(transport) { transport, sku -> transport.add(sku.total_price()) }.apply {
            findViewById<TextView>(R.id.pricing).visibility = View.VISIBLE
            findViewById<TextView>(R.id.pricing)
                    .setText(CurrencyQuantity.prettyString(
                            Utils.getCurrencyQuantity(
                                    this,
                                    if (quote?.currency == null) session.currentUserCurrency else Currency.find(
                                            quote!!.currency
                                    )
                            )
                    ))
        }
    }

    /**
     * Returns the stored value without recomputing, so it is only as fresh as the last subtotal
     * update.
     */
    override fun getSubtotal(): BigDecimal {
        return quoteTotal
    }

    /**
     * A quote whose type is null or not TYPE_QUOTE takes the supplier reply path; a TYPE_QUOTE
     * quote is handled by its state in the when below.
     */
    private fun performAction() {
        if (quote!!.type == null || quote!!.type != InboxAdapter.TYPE_QUOTE) {
            // Show a message that all unit prices must be filled
            if (quoteProducts.adapter.skus.any { it.unit_price == null })
                // A reply is blocked while any estimate line lacks a unit price; OK moves the
                // pager to page 1, the estimate tab.
                return AlertDialog.Builder(this@QuoteActivity)
                        .setMessage(getString(R.string.fill_in_all_ups))
                        .setPositiveButton(R.string.ok) { dialogInterface, i ->
                            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1, true)
                        }.create().show()
            else if (quote!!.state == QuotationState.STATUS_PAID)
                // A paid request cannot be re-quoted, so only a caution dialog is shown.
                return AlertDialog.Builder(this@QuoteActivity)
                        .setTitle("Caution")
                        .setMessage(getString(R.string.rfq_has_already_been_paid))
                        .setPositiveButton("OK", null)
                        .create().show()
            else {
                // walletID is copied into the reply as wallet_id, so the reply is not sent without
                // it.
                if (walletID == null) return toastLong(getString(R.string.failed_try_again))
                else Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.sending___))

                // The reply is built first but only becomes this.quote once the server accepts it,
                // so a failed post leaves the screen unchanged.
                val quotation = replyQuote()
                try {
                    showProgress()
                    // On success the new quote is installed, the button and fragments are
                    // refreshed, a copy marked STATUS_REPLIED is stored locally, and the success
                    // page opens; the other two callbacks show progress and hide it.
                    QuoteUtils.postUpdateQuotation(this, quotation, {
                        this.quote = quotation
                        initButton()
                        db.addQuotation(quotation.copy(state = QuotationState.STATUS_REPLIED))
                        onSuccess(getString(R.string.quote_sent), getString(R.string.quote_sent_msg, quote!!.username), getString(R.string.chat_with_customer), quote!!,
                                getString(R.string.message_customer_to_ask_questions))
                    }, {
                        showProgress(it)
                    }, {
                        hideProgress()
                    })
                } catch (e: DatabaseException) {
                    // Exceptions raised while the request is being built or sent are logged under
                    // Errors/<tag>/<current millis>; failures reported later come through the
                    // callbacks instead.
                    database!!.child("Errors")
                            .child("replyQuotationD")
                            .child(System.currentTimeMillis().toString())
                            .setValue(mapOf("error" to e.message, "quote" to quote))
                } catch (e: Exception) {
                    database!!.child("Errors").child("replyQuotationE").child(System.currentTimeMillis().toString()).setValue(e.message)
                }

            }
        } else when (quote!!.state) {
            // Loan states have no action; the button is left disabled or unchanged for them.
            QuotationState.STATUS_LOAN_REJECTED, QuotationState.STATUS_PENDING_LOAN_REVIEW -> Utils.doNothing(quote)
            // The quote's owner (uid equal to the session user) goes to ReleasePayment for a
            // result. Anyone else, the supplier here, confirms a dialog and then posts the quote
            // as STATUS_MARKED_DELIVERED.
            QuotationState.STATUS_PAID, QuotationState.STATUS_MARKED_DELIVERED -> if (quote!!.uid == mUser?.uuid) goTo(ReleasePayment::class.java, mapOf("id" to quote!!.id), false, RELEASE_REQUEST_CODE)
            else AlertDialog.Builder(this)
                    .setTitle(getString(R.string.please_note))
                    .setMessage(getString(R.string.you_are_about_to_request_release_of_payments))
                    .setPositiveButton(getString(R.string.continue_)) { dialogInterface, i ->
                        requestForPayment(quote!!.copy(state = QuotationState.STATUS_MARKED_DELIVERED))
                    }
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create().show()
            // A delivered order opens the hardware page with "rate" set so the supplier can be
            // rated.
            QuotationState.STATUS_DELIVERED -> Utils.startActivity(this, (Utils.Intent(this, HardwareActivity::class.java)
                    .putExtra("id", quote!!.hardware_id as Serializable?)
                    .putExtra("rate", true)))
            QuotationState.STATUS_REJECTED -> {
            }
            // Both outcomes are empty, so the requoting state does nothing on click.
            QuotationState.STATUS_REQUOTING -> if (quote!!.uid == mUser?.uuid ?: null) {
            }
            else -> confirmPurchase(quote!!)
        }
    }

    /**
     * The supplier's reply takes transport and products from the estimate fragment, is stamped
     * now, and is priced in the session user's currency rather than the quote's.
     */
    private fun replyQuote(): Quotation {
        return quote!!.copy(
                id = quote!!.id,
                transport = quoteProducts.getTransportValue(),
                type = InboxAdapter.TYPE_QUOTE,
                date = Date(System.currentTimeMillis()),
                state = QuotationState.STATUS_REPLIED,
                wallet_id = walletID,
                supplierId = session.userId.toString(),
                currency = session.currentUserCurrency?.id
        ).apply {
            // The copy gets its own list of the estimate adapter's products, which are the quote's
            // lines with the supplier's prices.
            this.products = quoteProducts.adapter.skus.toMutableList()
        }
    }

    /**
     * Opens the shared success page and then returns the pager to the details tab. The chat target
     * is chosen by comparing msg_chat_with with the chat_with_customer string; every caller in
     * this class passes that string, so the customer's uid and username are sent.
     */
    fun onSuccess(title: String, msg: String?, msg_chat_with: String?, quote: Quotation, msg_text: String?) {
        Utils.startActivity(this, Utils.Intent(this, SharedMainActivity::class.java)
                .putExtra("name", ActivityName.SUCCESS_PAGE)
                .putExtra("message", msg)
                .putExtra("title", title)
                .putExtra("msg_prompt", msg_text)
                .putExtra("chat_with", msg_chat_with)
                .putExtra("success_action", WalletSuccess.SuccessAction.OrderSupplies)
                .apply {
                    if (msg_chat_with == getString(R.string.chat_with_customer))
                        putExtra("chat_uid", quote.uid.toString())
                                .putExtra("chat_username", quote.username)
                    else putExtra("chat_uid", quote.hardware_uid.toString())
                            .putExtra("chat_username", quote.hardware)
                })
        // Any exception from resetting the pager is swallowed, so the success page still opens.
        try {
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0, true)
        } catch (e: Exception) {
        }
    }

    /**
     * Posts the given quote, already moved to STATUS_MARKED_DELIVERED. Only a response that passes
     * the check sets the "wallet_updated" flag and shows the success page; otherwise the
     * completion callback just hides progress.
     */
    private fun requestForPayment(quote: Quotation) {
        QuoteUtils.postUpdateQuotation(this, quote, { res ->
            if (AppConfig.isResponseGoodToProceed_Without_Message(res, this)) {
                settings?.edit()?.putBoolean("wallet_updated", true)?.apply()
                hideProgress()
                onSuccess(getString(R.string.order_marked_delivered), getString(R.string.delivery_succcess_message, quote.username), getString(R.string.chat_with_customer), quote, (getString(R.string.message_customer_validate_delivery)))
            }
        }, { showProgress(it) }, { hideProgress() })
    }

    /**
     * The bill comes from QuotesFragment.total_bill and is rounded with bdCeiling; if rounding
     * throws, the raw total is used. Currency falls back from the quotation, to the session
     * currency id, to "KES". Proceed passes the total as a string to deductPayment.
     */
    private fun confirmPurchase(quotation: Quotation) {
        var total: BigDecimal = QuotesFragment.total_bill(quotation)
        try {
            total = Utils.bdCeiling(total)
        } catch (e: Exception) {
            Utils.ignoreException(e, total, quotation)
        }
        val quantity = CurrencyQuantity(total, Currency.find(quotation.currency ?: session.currentUserCurrency?.id ?: "KES"))
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_purchase))
                .setMessage(getString(R.string.you_are_about_to_pay_with_args, quantity.prettyString(), quotation.hardware?.toUpperCase()))
                .setPositiveButton(getString(R.string.proceed)) { _, _ -> deductPayment(total.toString(), quotation.id) }
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show()
    }

    /**
     * Without a loaded rate this only starts loadRates with fromTask false and returns, so the
     * purchase does not continue by itself. Otherwise the pending markers are cleared before a new
     * attempt.
     */
    private fun deductPayment(amount: String, item_id: ID.SupplierQuotation?) {
        if (this.transactionRate == null) return loadRates()
        else this.pending_amount = null
        this.pending_quote = null
        val country = ClientCountry.get(session.user?.country_id)
        val deductedAmount = Utils.toBigDecimal(amount)
        val rate = this.transactionRate!!
        // The rate is a fraction of the amount: 1000 at rate 0.02 gives cost 20 and cost1 1020,
        // then rounded by bdCeiling. That rounded figure only checks the balance; amountCq, built
        // from the plain amount, is what gets charged.
        val cost = deductedAmount.multiply(rate)
        val cost1 = deductedAmount.add(cost)
        val cost_ceiled = Utils.bdCeiling(cost1)
        this.item_id = item_id
        this.amount = amount
        // Uses the quote held by the activity, not the quotation passed in; falls back to the
        // session currency.
        val quoteCurrency = quote?.currency?.let { Currency.find(it) } ?: session.currentUserCurrency
        this.actualAmountCq = CurrencyQuantity(cost_ceiled, quoteCurrency)
        this.amountCq = CurrencyQuantity(amount, quoteCurrency)
        // A picker appears when the country has a monopoly funder or more than one wallet option
        // exists. A loan-type wallet sends an approval request instead of paying; any other wallet
        // becomes the paying wallet. With no picker, makePayment uses whatever wallet is already
        // set.
        if (country.isMonopolyFunder || Utils.selectedWalletOptionsForContext(session, this, true).size > 1)
            WalletPicker.newInstance(this.amountCq) { wallet ->
                if (wallet.type in WalletType.getLoanTypes()) sendLoanApprovalRequest(this.amountCq, wallet)
                else {
                    this.wallet = wallet
                    walletID = wallet.id
                    makePayment()
                }
            }.apply {
                show(supportFragmentManager, "wallet_picker")
            }
        else makePayment()
    }

    /**
     * Needs amount, amountCq and actualAmountCq from deductPayment; the lateinit fields throw if
     * this runs first.
     */
    private fun makePayment() {
        // Use the chosen wallet's balance, or the session's available balance
        val currentBalanceQuantity: CurrencyQuantity = wallet?.currentBalanceQuantity
                ?: session.currentWalletAvailableBalance
        // The balance must cover the rate-inclusive amount: with 900 available against 1020, the
        // result is negative and the 120 shortfall goes to insufficientBalance.
        val balance_after_transaction = Utils.subtract(currentBalanceQuantity, this.actualAmountCq)
        if (balance_after_transaction.LT0()) {
            // The pending fields keep the amount and quote id so the payment can be resumed later.
            this.pending_amount = amount
            this.pending_quote = item_id
            val quantity = Utils.subtract(actualAmountCq, currentBalanceQuantity)
            insufficientBalance(quantity)
            Utils.toast(this, R.string.insufficient_funds)
            return
        }

        showProgress(getString(R.string.processing_payment))
        // Charges amountCq as an escrow transaction; apiPaymentCallback then reports success and
        // the server response.
        this.payFor(TransactionType.SUPPLIER_MODULE_ESCROW, this.amountCq, {
            apiPaymentCallback(it, this.amountCq, TransactionType.SUPPLIER_MODULE_ESCROW
            ) { success, response ->
                hideProgress()
                if (success == true) {
                    // On success the session funds are reduced for the chosen wallet before the
                    // quote update is posted.
                    session.subtractFunds(this.amountCq, {
                    }, wallet)
                    // The paid quote takes payment_id from data.payment.id in the response;
                    // org.json's getJSONObject and getString throw if either key is missing.
                    val quot = this.quote!!.copy(
                            state = QuotationState.STATUS_PAID,
                            payment_id = Utils.getJSONObject(response, "data").getJSONObject("payment").getString("id"),
                            amount_paid = this.amount.toBigDecimal()
                    )
                    QuoteUtils.postUpdateQuotation(this, quot, { res ->
                        if (AppConfig.isResponseGoodToProceed_Without_Message(res, this)) {
                            hideProgress()
                            onSuccess(getString(R.string.paid_success_message), getString(R.string.payment_success, quot.username),
                                    getString(R.string.chat_with_customer), quot, getString(R.string.message_customer_onward_delivery))
                        }
                    }, { progress -> showProgress(progress) }, { hideProgress() })
                } else {
                    // A failed payment keeps the pending amount and quote, and shows the server
                    // message when the response is a String.
                    this.pending_amount = amount
                    this.pending_quote = item_id
                    Utils.toast(this, response as? String
                            ?: getString(R.string.error_messageunknown))
                }
            }
        }, {
            // Transport-level failure: hides progress, keeps the pending values, and shows the
            // error text or a generic message.
            hideProgress()
            this.pending_amount = amount
            this.pending_quote = item_id
            Utils.toast(this, it ?: getString(R.string.error_messageunknown))
        })
    }

    /**
     * The wallet chosen in the picker; while null, makePayment uses the session's available
     * balance.
     */
    private var wallet: WalletModel? = null

    private lateinit var amount: String
    lateinit var amountCq: CurrencyQuantity
    /**
     * Non-null only after a payment attempt failed or lacked funds; onResume uses it to decide
     * whether a loaded rate should resume deductPayment.
     */
    var pending_amount: String? = null
    var pending_quote: ID.SupplierQuotation? = null

    override fun onResume() {
        super.onResume()
        // The wallet balance is refreshed on every resume; rates are fetched only while missing.
        loadWalletBalance(!isSupplier) { }
        // With a pending amount, the fetched rate resumes deductPayment with the stored values.
        if (transactionRate == null) loadRates(this.pending_amount != null)
    }

    /**
     * Fraction applied on top of the amount for escrow payments; stays null until loadRates finds
     * an entry of that transaction type.
     */
    var transactionRate: BigDecimal? = null
    /**
     * Captured once from the session when the activity is constructed and compared with quote.uid
     * to tell the quote's owner.
     */
    val mUser: UserModel? = session.user

    private lateinit var actualAmountCq: CurrencyQuantity
    private var item_id: ID.SupplierQuotation? = null
    /**
     * Sends a GET (Volley method 0) with an empty JSON body. It keeps the first "data" entry whose
     * transaction_type matches the escrow key and stores its rate; with no match the rate stays
     * null. When fromTask is set, it then calls deductPayment with pending_amount, which must be
     * non-null.
     */
    private fun loadRates(fromTask: Boolean = false) {
        val manager = SessionManager.session()
        val params = JSONObject()
        val url = AppConfig.TRANSACTION_RATES_URL()
        if (fromTask) showProgress(getString(R.string.calculating_))
        val jsonObjReq = object : JsonObjectRequest(
                0,
                url,
                params,
                Response.Listener<JSONObject> { response ->
                    hideProgress()
                    Log.e("", "Transactions Response: $response")
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, this@QuoteActivity)) {
                        response.getJSONArray("data").let { data ->
                            (0 until data.length()).map { data.getJSONObject(it) }
                        }.filter { it != null }.firstOrNull {
                            Utils.getString(it, "transaction_type") == TransactionType.SUPPLIER_MODULE_ESCROW.toKey()
                        }?.let {
                            transactionRate = Utils.getBigDecimal(it, "rate")
                            if (fromTask) deductPayment(pending_amount!!, pending_quote)
                        }
                    } else Utils.doNothing(url, response)
                },
                Response.ErrorListener { }

        )
        {
            override fun getBodyContentType(): String {
                return AppController.JSon
            }
        }
        // A 0 ms initial timeout, one retry and a backoff multiplier of 1.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(jsonObjReq, "transaction_rates")
    }

    /**
     * Asks the funder service to approve a supply-order loan from the chosen wallet, sending the
     * order id, supplier, currency, Firebase uid and amount. No payment is made here. After a good
     * response, confirming the dialog calls resetLoans with the current date and the amount.
     */
    private fun sendLoanApprovalRequest(amount: CurrencyQuantity, wallet: WalletModel) {
        val jo = JSONObject()
                .put("wallet_id", wallet.id.toString())
                .put("supply_order_id", quote!!.id?.`val`())
                .put("supplier_id", quote!!.supplierId)
                .put("currency", amount.currency.id)
                .put("firebase_uid", FirebaseAuth.getInstance().uid)
                .put("supply_order_amount", amount.quantity)

        val qsParamsUrl: String = "${AppConfig.FUNDER_URL()}/supplyorderapprovalrequests"
        showProgress()
        val request = object : JsonObjectRequest(Request.Method.POST, qsParamsUrl, jo, Response.Listener<JSONObject> { response ->
            hideProgress()
            if (AppConfig.isResponseGoodToProceed_Without_Message(response, this@QuoteActivity))
                SweetAlertDialog(this@QuoteActivity, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(getString(R.string.request_success))
                        .setContentText(getString(R.string.loan_approval_sent_approver, wallet.loan_approver, amount.prettyString()))
                        .setConfirmText(getString(R.string.proceed))
                        .setConfirmClickListener { sDialog ->
                            sDialog.dismiss()
                            resetLoans(Date(), amount.quantity)
                        }
                        .show()
        }, Response.ErrorListener { error ->
            hideProgress()
            // Request errors only hide progress and show the exception.
            Utils.toastException(this@QuoteActivity, error)
        }) {
            override fun getBodyContentType(): String {
                return AppController.JSon
            }
        }
        request.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1f)
        AppController.getInstance().addToRequestQueue(request, "supplier_subscribe")
    }

    /**
     * Only RESULT_OK results are handled. A release result carries the updated quote as JSON in
     * "data". An Mpesa result retries makePayment with the amounts stored by the last
     * deductPayment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.RELEASE_REQUEST_CODE && data != null) {
                val quot = Quotation.fromJson(this, JSONObject(data.getStringExtra("data")))
                // Only these fields are copied onto the existing quote, so its products and other
                // fields stay as loaded before initButton refreshes the screen.
                this.quote?.state = quot.state
                this.quote?.disputes = quot.disputes
                this.quote?.type = quot.type
                this.quote?.date = quot.date
                this.quote?.amount_released = quot.amount_released
                initButton()
            }
            if (requestCode == Mpesa.MPESA_REQUESTCODE) {
                makePayment()
            }
        }

    }
}
