/*
 * Lists supplier quotations and requests for quotation in a RecyclerView and moves each one
 * through replying, requoting, rejecting, escrow payment, loan approval and delivery. The
 * InboxAdapter.RFQListener overrides take an adapter position, choose an action from the quote's
 * type and state, post the change through QuoteUtils, then copy it into the adapter and the local
 * Db. A payment runs confirmPurchase, deductPayment, makePayment and then payFor. deductPayment
 * needs transactionRate from loadRates, and the charge needs a wallet id from the picker or from
 * loadWalletBalance. When the balance is short, the amount and quote wait in pending_amount and
 * pending_quote, and after a top-up onActivityResult or loadRates calls deductPayment again.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.Query
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.libraries.enums.WalletType
import global.ibuild.modules.fundimjanja.Activities.HardwareActivity
import global.ibuild.modules.fundimjanja.Activities.ReleasePayment
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.fundimjanja.POJOs.Transaction
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.getNumber
import global.ibuild.modules.main_files.filters.OrderMaterialsFilter
import global.ibuild.modules.main_files.v2.WalletPicker
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.math.BigDecimal
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class QuotesFragment : BaseFragment(), InboxAdapter.RFQListener {
    /**
     * Local store for quotations. Every state change made here is written to it with addQuotation
     * after the adapter is updated.
     */
    val db by lazy { Db(myActivity()) }
    /**
     * Default shared preferences. They are used only to set the "wallet_updated" flag after a
     * payment release is requested.
     */
    val settings by lazy { PreferenceManager.getDefaultSharedPreferences(myActivity()) }
    lateinit var adapter: InboxAdapter

    /**
     * Read when the fragment object is built, so the fragment cannot be created without a session:
     * the !! throws otherwise.
     */
    val session = SessionManager.session()!!
    val mUser = session.user
    /**
     * When set, the fragment shows a single quotation. The empty view turns into a loading
     * indicator, and long-press navigation is disabled.
     */
    var quote_id: ID.SupplierQuotation? = null
    var singleQuote: Quotation? = null
    var developmentId: String? = null
    var state: QuotationState? = null
    /**
     * When true, long presses are ignored. onPick returns a chosen quotation to the calling
     * activity.
     */
    var isPicker = false
    /**
     * A payment amount (pre-fee, as a decimal string) waiting for a wallet top-up or a retry after
     * a failed charge. It is used together with pending_quote. deductPayment clears both before it
     * charges.
     */
    var pending_amount: String? = null
    var pending_quote: ID.SupplierQuotation? = null
    /**
     * Fee fraction for SUPPLIER_MODULE_ESCROW, filled by loadRates. While it is null,
     * deductPayment starts a rate load instead of paying.
     */
    var transactionRate: BigDecimal? = null
    var query: Query? = null
    /**
     * Sender wallet for replies and charges. loadWalletBalance sets it, first from the selected
     * wallet for the context and then from the "id" in the balance response.
     */
    var walletID: ID.Wallet? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quotes, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The arguments are read with getSerializable and a safe cast. A value of any other type
        // leaves the field null, so the full list is loaded instead of one quote.
        quote_id = arguments?.getSerializable(ExtrasTag.id.name) as? ID.SupplierQuotation
        developmentId = arguments?.getString(ExtrasTag.development.name, null)
        state = arguments?.getSerializable(ExtrasTag.state.name) as? QuotationState

        adapter = InboxAdapter(myActivity(), this)

        val recycler = requireView().findViewById<IbuildRecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(myActivity())
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        // Pull-to-refresh reloads the list with the current filters, state, quote_id and
        // developmentId.
        Utils.setOnRefreshListener(requireView().findViewById(R.id.refresh)) { this.loadData() }

        // In single-quote mode the empty view's content is replaced by a 100x100 loading
        // indicator. Until the quote arrives, emptyCheck shows a spinner instead of the empty
        // message.
        if (quote_id != null) {
            requireView().findViewById<LinearLayout>(R.id.empty_view).removeAllViews()
            val v = AVLoadingIndicatorView(myActivity())
            v.setIndicator("LineScalePulseOutRapidIndicator")
            v.setIndicatorColor(Color.GRAY)
            v.layoutParams = LinearLayout.LayoutParams(100, 100)
            requireView().findViewById<LinearLayout>(R.id.empty_view).addView(v)
        }

        // Opens the filter screen with the current filters as a JSON string. The chosen filters
        // come back through onActivityResult under the same request code.
        requireView().findViewById<FilterButton>(R.id.btn_filter).setOnClickListener {
            val extras = mutableMapOf<String, String>()
            requireView().findViewById<FilterButton>(R.id.btn_filter).filters?.let {
                extras["filters"] = it.toString()
            }
            // The filters JSON goes to the filter screen under the key "filters", and
            // onActivityResult reads the result back from that same key.
            goTo(
                OrderMaterialsFilter::class.java,
                false, extras, filterRequestCode
            )
        }
    }

    /**
     * Fetches quotations through QuoteUtils and replaces the whole adapter list with the parsed
     * "data" array. Nothing is merged, so a quote missing from the response drops out of the list.
     * The swipe-refresh spinner is toggled by the progress callbacks.
     */
    private fun loadData() {
        QuoteUtils.loadQuotes(
            myActivity(), onResult = { response ->
                val list = Utils.getJSONArray(response, "data").let { array ->
                    (0 until array.length()).map {
                        // Each element of "data" becomes one Quotation, in response order.
                        Quotation.fromJson(myActivity(), Utils.getJSONObject(array, it))
                    }
                }.toMutableList()
                adapter.quotes.clear()
                adapter.quotes.addAll(list)
                adapter.notifyDataSetChanged()
            },
            showProgress = {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
            },
            dismissProgress = {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            },
            state = state,
            quote_id = quote_id,
            developmentId = developmentId,
            filters = requireView().findViewById<FilterButton>(R.id.btn_filter).filters
        )
    }

    /**
     * Asks the funder service to approve a loan that pays this supply order from a loan-type
     * wallet. On an accepted response the quote becomes STATUS_PENDING_LOAN_REVIEW in both the
     * adapter and the Db. onAction does nothing for that state, so the user cannot buy the order a
     * second time while the review is open.
     */
    private fun sendLoanApprovalRequest(amount: CurrencyQuantity, quote: Quotation, wallet: WalletModel) {
        val requestObj = JSONObject()
        requestObj.put("wallet_id", wallet.id.toString())
        // The quotation id is sent as the supply order id. The amount sent is the pre-fee amount
        // that deductPayment passes in.
        requestObj.put("supply_order_id", quote.id?.`val`())
        requestObj.put("supplier_id", quote.supplierId)
        requestObj.put("currency", amount.currency.id)
        requestObj.put("firebase_uid", user?.uid)
        requestObj.put("supply_order_amount", amount.quantity)
        val url = AppConfig.FUNDER_URL() + "/supplyorderapprovalrequests"

        showProgress()

        val stringRequest = object : JsonObjectRequest(
            Method.POST, url, requestObj,
            Response.Listener { response ->
                hideProgress()
                // Only an accepted response changes the state. On a rejected response the quote
                // stays as it was and the user can act on it again.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, myActivity())) {
                    val pendingReview = quote.copy(state = QuotationState.STATUS_PENDING_LOAN_REVIEW)
                    adapter.change(pendingReview)
                    db.addQuotation(pendingReview)
                } else Utils.doNothing(url, requestObj, response)
            },
            Response.ErrorListener { e ->
                hideProgress()
                // A network or HTTP error only shows a toast. The quote's state is left untouched.
                Utils.toastException(myActivity(), e)
            }
        ) {
            /**
             * Passing some request headers
             */
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                // Every request in this file authenticates with the session's user token in this
                // header.
                headers["x-access-token"] = session.userToken.toString()
                return headers
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1f
        )

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "supplier_subscribe")
    }

    /**
     * Used in picker mode: the chosen quotation is serialized with Gson under ExtrasTag.quote,
     * returned with RESULT_OK, and the host activity finishes.
     */
    override fun onPick(quotation: Quotation) {
        val intent = Utils.Intent()
        Utils.putIntentExtra(intent, ExtrasTag.quote, Gson().toJson(quotation))
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    /**
     * Keeps only one row open: every other position with a bound holder is collapsed.
     * findViewHolderForAdapterPosition returns null for rows that are off screen, and the safe
     * call skips those.
     */
    override fun onExpand(pos: Int) {
        val holder = requireView().findViewById<IbuildRecyclerView>(R.id.recycler)
            .findViewHolderForAdapterPosition(pos) as? InboxAdapter.QuoteHolder
        // Builds the list of every position except pos, e.g. size 4 and pos 2 gives 0, 1, 3.
        List(adapter.quotes.size) { it }.filter {
            it != pos
        }.forEach {
            val holder =
                (requireView().findViewById<IbuildRecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(
                    it
                ) as? InboxAdapter.QuoteHolder)
            holder?.collapse(true)
        }
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).smoothScrollToPosition(pos)
        // Only a holder whose view tag equals 0 is switched to dormant. When the holder is null,
        // the tag is null, so this returns early.
        val notActive = holder?.view?.tag != 0
        if (notActive) {
            return
        }
        holder?.dormant()
    }

    /**
     * Collapsing a quote that is still STATUS_ACTIVE saves it as STATUS_READ with the current
     * time, so it counts as read from then on. Other states are saved unchanged. The adapter row
     * itself is not updated here.
     */
    override fun onCollapse(pos: Int) {
        val quotation = adapter.quotes[pos]
        if (quotation.state == QuotationState.STATUS_ACTIVE) {
            db.addQuotation(
                quotation.copy(
                    date = Date(System.currentTimeMillis()),
                    state = QuotationState.STATUS_READ
                )
            )
        } else {
            db.addQuotation(quotation)
        }
    }

    /**
     * Main button of a row. The result depends on quote.type and quote.state. For a request, the
     * supplier's reply is sent. For a quote, the buyer either pays or acts on delivery and payment
     * release.
     */
    override fun onAction(pos: Int) {
        // The hard cast throws if the row has no bound QuoteHolder, for example when it is off
        // screen.
        val holder =
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler)
                .findViewHolderForAdapterPosition(pos) as InboxAdapter.QuoteHolder
        val quote = adapter.quotes[pos]
        // Only the quote's sender (uid) or the recipient (hardware_uid) may act. Because `and` is
        // evaluated in full, both comparisons always run. The check fails only when neither id
        // matches.
        if ((mUser?.uuid != quote.uid) and (mUser?.uuid != quote.hardware_uid)) {
            val err = getString(R.string.only_sender_and_recepient)
            alert("Unauthorized", err)
            return
        }
        // A row that is not TYPE_QUOTE is a request, and this branch sends the supplier's reply to
        // it.
        if (quote.type != InboxAdapter.TYPE_QUOTE) {
            if (quote.state == QuotationState.STATUS_PAID) {
                AlertDialog.Builder(myActivity()).setTitle("Caution")
                    .setMessage(getString(R.string.rfq_has_already_been_paid))
                    .setPositiveButton("OK", null)
                    .create().show()
                return
            }
            // A reply carries walletID as its wallet, so it is refused until loadWalletBalance has
            // set one.
            if (walletID == null) {
                val err = getString(R.string.failed_try_again)
                toastLong(err)
                return
            }
            Utils.toast(context, getString(R.string.sending___))
            holder.collapse(false)
            // replyQuote reads transport and the other reply fields from the holder, so it runs
            // after the holder is collapsed but while the holder is still bound.
            val quotation = replyQuote(quote, holder)
            try {
                showProgress()
                // On success, the adapter gets the reply as built and the Db gets it as
                // STATUS_REPLIED. Then the success page opens with a chat link to the customer.
                QuoteUtils.postUpdateQuotation(
                    myActivity(),
                    quotation,
                    showProgress = { msg -> showProgress(msg) },
                    dismissProgress = { hideProgress() },
                    onResult = {
                        adapter.change(quotation)
                        db.addQuotation(quotation.copy(state = QuotationState.STATUS_REPLIED))
                        onSuccess(
                            getString(R.string.quote_sent),
                            getString(R.string.quote_sent_msg, quote.username),
                            getString(R.string.chat_with_customer),
                            quote,
                            getString(R.string.message_customer_to_ask_questions)
                        )
                    }
                )
            } catch (e: DatabaseException) {
                // Failures while starting the post are written to Firebase under Errors, keyed by
                // the current time in milliseconds. The Database variant also stores the quote.
                database!!.child("Errors").child("replyQuotationD").child(System.currentTimeMillis().toString()).setValue(
                    mapOf("error" to e.message, "quote" to quote)
                )
            } catch (e: Exception) {
                database!!.child("Errors").child("replyQuotationE").child(System.currentTimeMillis().toString()).setValue(e.message)
            }
        } else {
            // For a quote, the state picks the path. Paid or delivered orders lead to payment
            // release or rating, and states that are waiting or closed do nothing. Any other state
            // falls through to confirmPurchase.
            when (quote.state) {
                QuotationState.STATUS_PAID, QuotationState.STATUS_MARKED_DELIVERED -> {
                    // The party who is not the quote's uid (the supplier side) can ask for release
                    // of payment, which marks the order STATUS_MARKED_DELIVERED. The uid party is
                    // sent to ReleasePayment instead.
                    if (quote.uid != mUser?.uuid) {
                        AlertDialog.Builder(myActivity())
                            .setTitle(getString(R.string.please_note))
                            .setMessage(getString(R.string.you_are_about_to_request_release_of_payments))
                            .setPositiveButton(getString(R.string.continue_)) { _, _ ->
                                requestForPayment(quote.copy(state = QuotationState.STATUS_MARKED_DELIVERED))
                            }
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create().show()
                    } else {
                        goTo(
                            ReleasePayment::class.java,
                            false,
                            mapOf("id" to quote.id)
                        )
                    }
                    return
                }
                QuotationState.STATUS_DELIVERED -> {
                    // A delivered order opens the hardware's page with rate=true so the buyer can
                    // rate the supplier.
                    Utils.startActivity(this, Utils.Intent(myActivity(), HardwareActivity::class.java)
                        .putExtra("id", quote.hardware_id)
                        .putExtra("rate", true))
                    return
                }
                QuotationState.STATUS_REQUOTING -> return
                QuotationState.STATUS_REJECTED -> return
                // While a loan is under review or has been rejected, the button has no effect.
                QuotationState.STATUS_LOAN_REJECTED, QuotationState.STATUS_PENDING_LOAN_REVIEW -> {
                    Utils.doNothing(pos)
                    return
                }
                else -> {}
            }
            // Reached only for quote states that have no case above.
            confirmPurchase(quote)
        }
    }

    /**
     * Second button of a row. For a request it either rejects a requote or opens directions to the
     * drop location. For a quote, the buyer can ask for a requote.
     */
    override fun onReaction(pos: Int) {
        val quote = adapter.quotes[pos]
        if (quote.type != InboxAdapter.TYPE_QUOTE) {
            // A requoting request can only be rejected by the party who is not its uid, after a
            // confirmation. The uid party gets no action.
            if (quote.state == QuotationState.STATUS_REQUOTING) {
                if (quote.uid != mUser?.uuid) {
                    AlertDialog.Builder(myActivity())
                        .setTitle(getString(R.string.please_confirm))
                        .setMessage(getString(R.string.are_you_sure_you_want_to_reject_this_rfq_))
                        .setPositiveButton(getString(R.string.reject_and_delete)) { _, _ ->
                            val rejected = quote.copy(state = QuotationState.STATUS_REJECTED)
                            // The rejected copy is posted, and the adapter is updated only after
                            // the server result arrives. The Db is not written here.
                            QuoteUtils.postUpdateQuotation(
                                myActivity(),
                                rejected,
                                showProgress = { msg -> showProgress(msg) },
                                dismissProgress = { hideProgress() },
                                onResult = {
                                    adapter.change(rejected)
                                }
                            )
                        }
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create().show()
                }
                return
            }
            Utils.toast(context, R.string.please_wait__)
            // Opens a map with directions to the drop location. A missing latitude or longitude is
            // sent as 0.0.
            val uri =
                Uri.parse("http://maps.google.com/maps?daddr=" + (quote.drop_location_lat ?: 0.0) + "," + (quote.drop_location_lng
                    ?: 0.0))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            Utils.startActivity(this, intent)
        } else if ((quote.uid == mUser?.uuid) && (quote.state != QuotationState.STATUS_REJECTED)) {
            // Turns the buyer's quote back into a request in STATUS_REQUOTING so the supplier can
            // quote again. A rejected quote cannot be requoted.
            val quotation = quote.copy(type = InboxAdapter.TYPE_RFQ, state = QuotationState.STATUS_REQUOTING)
            QuoteUtils.postUpdateQuotation(
                myActivity(),
                quotation,
                showProgress = { msg -> showProgress(msg) },
                dismissProgress = { hideProgress() },
                onResult = {
                    adapter.change(quotation)
                    Utils.toast(myActivity(), R.string.request_sent)
                }
            )
        }
    }

    /**
     * Opens one quotation on its own screen through navigation, with the hardware name as title.
     * This is skipped when the fragment already shows a single quote or is in picker mode.
     */
    override fun onLongAction(pos: Int) {
        if (quote_id != null) return
        if (isPicker) return
        val quote = adapter.quotes[pos]
        Navigation.findNavController(myActivity(), R.id.navHostFragment)
            .navigate(
                R.id.openSpecificQuote,
                bundleOf(
                    ExtrasTag.id.name to quote.id,
                    ExtrasTag.title.name to quote.hardware
                )
            )
    }

    /**
     * Builds the supplier's reply from a request. It becomes TYPE_QUOTE with the holder's
     * transport, the current time, STATUS_REPLIED, walletID, the session currency, and the session
     * user as supplierId. All other fields are kept from the request.
     */
    fun replyQuote(quotation: Quotation, holder: InboxAdapter.QuoteHolder): Quotation {
        val childCount = holder.recycler.childCount
        val quote = quotation.copy(
            id = quotation.id,
            type = InboxAdapter.TYPE_QUOTE,
            transport = holder.getTransport(),
            date = Date(System.currentTimeMillis()),
            state = QuotationState.STATUS_REPLIED,
            wallet_id = walletID,
            currency = session.currentUserCurrency?.id,
            supplierId = session.userId.toString()
        )
        for (i in 0 until childCount) {
            val upView = holder.recycler.getChildAt(i).findViewById<EditText>(R.id.up_view)
            getNumber(upView)
        }
        return quote
    }

    /**
     * Works out the bill, rounds it with Utils.bdCeiling, and asks the buyer to confirm before
     * anything is charged. If the rounding throws, the unrounded total is used. The dialog's
     * currency comes from the quote, then the session currency, then "KES".
     */
    private fun confirmPurchase(quote: Quotation) {
        val amount = run {
            var amount = total_bill(quote)
            try {
                amount = Utils.bdCeiling(amount)
            } catch (e: Exception) {
                Utils.ignoreException(e, amount, quote)
            }
            amount
        }
        val amount_to_pay = CurrencyQuantity(
            amount,
            Currency.find(quote.currency ?: session.currentUserCurrency?.id ?: "KES")
        )
        AlertDialog.Builder(myActivity())
            .setTitle(getString(R.string.confirm_purchase))
            .setMessage(
                getString(
                    R.string.you_are_about_to_pay_with_args,
                    amount_to_pay.prettyString(),
                    quote.hardware?.uppercase(Locale.getDefault())
                )
            ).setPositiveButton(getString(R.string.proceed)) { _, _ ->
                deductPayment(amount.toString(), quote.id)
            }.setNegativeButton(getString(R.string.cancel), null)
            .create().show()
    }

    /**
     * Prices a confirmed purchase and sends it to the right wallet. The run block's return leaves
     * this whole method when no rate is loaded yet. A rate load is started without fromTask, so
     * that load does not resume this payment by itself.
     */
    private fun deductPayment(amount: String, item_id: ID.SupplierQuotation?) {
        val rate = run {
            val rate = transactionRate
            if (rate == null) {
                loadRates()
                return
            }
            rate
        }
        // Cleared here, and set again by makePayment if the charge is short or fails.
        pending_amount = null
        pending_quote = null
        val ctry = run {
            val ctry = ClientCountry.get(session.user?.country_id)
            ctry
        }
        // The quote's own currency is used if the quote is still in the adapter. Otherwise the
        // session currency is used.
        val quoteCurrency = adapter.quotes.firstOrNull { it.id == item_id }?.currency?.let { Currency.find(it) }
            ?: session.currentUserCurrency
        // Fee-inclusive amount, used only for the balance check. For example, amount "1000" with
        // rate 0.035 gives 1000 + 35 = 1035 before Utils.bdCeiling.
        val actualAmount_to_pay = run {
            var amount_to_payBase = Utils.toBigDecimal(amount)
            amount_to_payBase += amount_to_payBase.multiply(rate)
            amount_to_payBase = Utils.bdCeiling(amount_to_payBase)
            CurrencyQuantity(
                amount_to_payBase,
                quoteCurrency
            )
        }
        // Pre-fee amount in the quote currency. This is what the picker shows and what payFor
        // charges.
        val actualAmountCq = run {
            val amountCq = CurrencyQuantity(
                amount,
                quoteCurrency
            )
            amountCq
        }
        // The wallet picker is shown when the country has a monopoly funder or there is more than
        // one wallet option. Loan wallet types send an approval request instead of paying. Other
        // wallets are checked against their own available_amount and are the ones charged.
        if (ctry.isMonopolyFunder || Utils.selectedWalletOptionsForContext(session, activity, true).size > 1) {
            //show wallet picker
            val picker = WalletPicker.newInstance(actualAmountCq, itemListener = { wallet ->
                val quotation = adapter.quotes.firstOrNull { it.id == item_id }
                if (quotation != null) {
                    if (WalletType.getLoanTypes().contains(wallet.type)) {
                        sendLoanApprovalRequest(actualAmountCq, quotation, wallet)
                    } else {
                        makePayment(
                            item_id,
                            amount,
                            CurrencyQuantity(wallet.available_amount, session.currentUserCurrency),
                            actualAmount_to_pay,
                            actualAmountCq,
                            wallet.id
                        )
                    }
                }
            })
            // The !! throws if the fragment is not attached to a fragment manager.
            picker.show(fragmentManager!!, "wallet_picker")
            return
        }
        // Without the picker, the session's current wallet balance is required, and the !! throws
        // if it was never loaded.
        val wallet_balance = session.currentWalletAvailableBalance!!
        makePayment(item_id, amount, wallet_balance, actualAmount_to_pay, actualAmountCq)
    }

    /**
     * Checks the balance against the fee-inclusive amount and then charges the pre-fee amount to
     * escrow from wallet_id. The default wallet_id is the value of walletID at the time of the
     * call.
     */
    private fun makePayment(item_id: ID.SupplierQuotation?, amount: String, wallet_balance: CurrencyQuantity, actualAmount_to_pay: CurrencyQuantity, actualAmountCq: CurrencyQuantity, wallet_id: ID.Wallet? = walletID) {
        // When the balance minus the fee-inclusive amount goes below zero, the payment is parked
        // in pending_amount and pending_quote. A top-up for the shortfall is offered: with balance
        // 1000 and 1035 to pay, the dialog asks for 35.
        if (Utils.subtract(wallet_balance, actualAmount_to_pay).LT0()) {
            pending_amount = amount
            pending_quote = item_id
            val amt =
                Utils.subtract(actualAmount_to_pay, wallet_balance)
            insufficientBalance(amt)
            Utils.toast(myActivity(), R.string.insufficient_funds)
            return
        }
        showProgress(getString(R.string.processing_payment))
        payFor(
            transaction_type = TransactionType.SUPPLIER_MODULE_ESCROW,
            amount = actualAmountCq,
            sender_wallet_id = wallet_id,
            onSuccess = {
                hideProgress()
                val paidQuote = adapter.quotes.firstOrNull { it.id == item_id }
                if (paidQuote != null) {
                    // The paid quote is looked up by id after the charge. If it is no longer in
                    // the adapter, neither the adapter nor the Db is updated.
                    val updated = paidQuote.copy(state = QuotationState.STATUS_PAID)
                    adapter.change(updated)
                    db.addQuotation(updated)
                }
            },
            onFailure = { res ->
                hideProgress()
                pending_amount = amount
                pending_quote = item_id
                Utils.toast(myActivity(), res ?: getString(R.string.error_messageunknown))
            }
        )
    }

    /**
     * Each time the fragment resumes, the list is reloaded. The rate is fetched once. When a
     * payment is pending, fromTask is true, so the payment is retried as soon as the rate arrives.
     */
    override fun onResume() {
        super.onResume()
        loadData()
        if (this.transactionRate == null) loadRates(pending_amount != null)
    }

    /**
     * Handles two kinds of result: the wallet top-up started from insufficientBalance, and the
     * filter screen. Any other request code, and any filter result that is not RESULT_OK with
     * data, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Mpesa.MPESA_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing state is treated as STATE_PENDING.
                var state = Utils.getIntentInt(data, ExtrasTag.state, Mpesa.STATE_PENDING)
                val amount = Utils.getIntentString(data, ExtrasTag.amount)
                val checkOut = Utils.getIntentString(data, ExtrasTag.checkout_id)
                val msg = Utils.getIntentString(data, ExtrasTag.msg)
                when (state) {
                    Mpesa.STATE_SUCCESS -> {
                        val msg = getString(R.string.success_proceeding_payments)
                        toastLong(msg)
                        // After a successful top-up, the balance is reloaded first, so the retried
                        // deductPayment sees the new balance and walletID.
                        loadWalletBalance {
                            if (pending_amount != null) {
                                deductPayment(
                                    pending_amount!!,
                                    pending_quote
                                )
                            }
                        }
                    }
                    Mpesa.STATE_PENDING -> {
                        database!!.child("transactions")
                            .child(user!!.uid)
                            .child(checkOut!!)
                            .setValue(
                                Transaction(
                                    checkOut,
                                    System.currentTimeMillis().toString(),
                                    amount?.toDouble(),
                                    "Top up wallet",
                                    "Top-up",
                                    false,
                                    3
                                )
                            )
                    }
                    else -> {
                        // Any other state also reloads the balance and retries the parked payment.
                        // The confirmation toast is shown only when the result carried a message.
                        if (msg != null) Utils.toast(context, getString(R.string.please_proceed_with_confirmation))
                        loadWalletBalance {
                            if (pending_amount != null) {
                                deductPayment(
                                    pending_amount!!,
                                    pending_quote
                                )
                            }
                        }
                    }
                }
                return
            }
        } else if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            // Only the filter button's value is replaced here. The list is reloaded with it by
            // loadData in onResume, which runs after this result on return to the fragment.
            if (requestCode == filterRequestCode) {
                val filterJson = data.getStringExtra("filters")
                if (filterJson != null) {
                    requireView().findViewById<FilterButton>(R.id.btn_filter).filters =
                            JSONObject(filterJson)
                }
            }
        }
    }

    /**
     * Posts the quote as marked delivered. Only a good response updates the adapter, sets
     * "wallet_updated" in preferences and opens the success page with a chat link to the customer.
     * Otherwise the list is left as it was.
     */
    private fun requestForPayment(quote: Quotation) {
        QuoteUtils.postUpdateQuotation(
            myActivity(), quote,
            onResult = { res ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(res, myActivity())) {
                    adapter.change(quote)
                    settings.edit()?.putBoolean("wallet_updated", true)?.apply()
                    hideProgress()
                    onSuccess(
                        getString(R.string.order_marked_delivered),
                        getString(R.string.delivery_succcess_message, quote.username),
                        getString(R.string.chat_with_customer),
                        quote,
                        getString(R.string.message_customer_validate_delivery)
                    )
                }
            },
            showProgress = { msg -> showProgress(msg) },
            dismissProgress = { hideProgress() })
    }


    /**
     * Shows the empty view for an empty list. In single-quote mode that view holds the loading
     * indicator added in ViewCreated.
     */
    override fun emptyCheck(empty: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.empty_view)?.visibility =
            if (empty) View.VISIBLE else View.GONE
    }

    /**
     * Fetches the current wallet balance. The URL depends on whether another user is being
     * registered and on whether the acting user is a contractor. Contractors use the business
     * wallet endpoint, others the user balance endpoint. blocking only controls the progress
     * dialog.
     */
    private fun loadWalletBalance(blocking: Boolean = true, onSuccess: ((CurrencyQuantity) -> Unit)? = null) {
        val manager = SessionManager.session()
        // walletID is set before the request so the URL can carry it. The response later replaces
        // it with the wallet's own id.
        walletID = Utils.selectedWalletForContext(manager, IbuildAppCompatActivity.context)

        val baseUrl: String
        val id: String
        val requestObj = JSONObject()
        var error = false
        // Each branch flags an error when its id is null. In that case the method logs and returns
        // before any request is sent, and onSuccess is not called.
        if (manager!!.isRegisteringAnotherUser()) {
            if (manager.userTypeUserX == AppConfig.contractor) {
                error = manager.businessXCurrentlyLoggedIn_ID == null
                id = manager.businessXCurrentlyLoggedIn_ID?.`val`().toString()
                baseUrl = AppConfig.BUSINESSES_URL() + "/" + id + "/walletbalance?wallet_id=$walletID"
            } else {
                error = manager.userIdUserX == null
                id = manager.userIdUserX?.`val`().toString()
                baseUrl = AppConfig.WALLET_BALANCE_URL() + "/balance/" + id +
                        "?wallet_id=$walletID"
            }
        } else if (manager.userTypeCurrentlyLoggedIn == AppConfig.contractor) {
            error = manager.businessLoggedInId == null
            id = manager.businessLoggedInId?.`val`().toString()
            baseUrl = AppConfig.BUSINESSES_URL() + "/" + id + "/walletbalance?wallet_id=$walletID"
        } else {
            error = manager.userId == null
            id = manager.userId?.`val`().toString()
            baseUrl = AppConfig.WALLET_BALANCE_URL() + "/balance/" + id + "?wallet_id=$walletID"
        }

        // With a missing id the request is skipped, so callers waiting on onSuccess, such as a
        // parked payment, are not resumed.
        if (error) {
            Utils.LogE("Missing ID in loadWalletBalance")
            return
        }

        if (blocking) showProgress()
        val stringRequest = object : JsonObjectRequest(
            Method.GET, baseUrl, requestObj,
            Response.Listener { response ->
                Log.e("", "Login Response: $response")
                hideProgress()
                // On a good response the session's currency and current wallet are updated from
                // "data". The callback then gets available_amount in that currency, with
                // canonical_available_amount as its base quantity.
                if (AppConfig.isResponseGoodToProceed_THOROUGH(response, myActivity())) {
                    val data = response.getJSONObject("data")
                    val wallet = WalletModel.fromJson(data)
                    val quantity = Utils.getBigDecimal(data, "available_amount")
                    val baseQuantity = data.getDouble("canonical_available_amount")
                    val currency = Currency.find(data.getString("currency_code"))
                    val availableBalance = Utils.getCurrencyQuantity(quantity, currency, baseQuantity)
                    // A response without "id" wraps null, which clears walletID.
                    walletID = ID.Wallet.wrap(
                        AppConfig.getIntegerDataIfKeyExists(
                            data,
                            "id",
                            null
                        )
                    )
                    manager.setCurrentUserCurrency(currency)
                    manager.setCurrentWallet(wallet)
                    onSuccess?.invoke(
                        availableBalance
                    )
                } else Utils.doNothing(baseUrl, response)
            },
            Response.ErrorListener {
                // On a network error, only the progress dialog is dismissed, and onSuccess is not
                // called.
                hideProgress()
            }
        ) {
            /**
             * Passing some request headers
             */
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["x-access-token"] = manager.userToken.toString()
                return headers
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1f
        )

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "wallet_balance")
    }

    /**
     * A charge needs a wallet: sender_wallet_id, walletID unless the wallet picker gave another.
     * Without it, a balance load is started, which sets walletID, and the user is asked to try
     * again. No request is sent.
     */
    fun payFor(transaction_type: TransactionType, amount: CurrencyQuantity, onSuccess: (CurrencyQuantity) -> Unit, onFailure: ((String?) -> Unit)? = null,
                       displayProgress: (() -> Unit)? = { showProgress() }, dismissProgress: (() -> Unit)? = { hideProgress() }, sender_wallet_id: ID.Wallet? = walletID) {
        val wallet_id = sender_wallet_id
        if (wallet_id == null) {
            loadWalletBalance()
            val err = getString(R.string.try_again)
            toastLong(err)
            return
        }

        val session = SessionManager.session()

        val requestObj = JSONObject()
        // The request body holds the transaction type key, the sender wallet id, the currency id
        // and the amount exactly as passed in. No fee is added here.
        requestObj.put("transaction_type", transaction_type.toKey())
        requestObj.put("sender_wallet_id", wallet_id.`val`())
        requestObj.put("currency", amount.currency.id)
        requestObj.put("amount", amount.quantity)
        val url = AppConfig.PAYMENTS_URL() + "/paymenttosuppliermodule"

        displayProgress?.invoke()

        val stringRequest = object : JsonObjectRequest(
            Method.POST, url, requestObj,
            Response.Listener { response ->
                dismissProgress?.invoke()

                Log.e("", "Login Response: " + response)
                // On an accepted response, onSuccess receives the same amount that was sent.
                // Otherwise onFailure receives the server's "message", which may be null.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, myActivity())) {
                    onSuccess(amount)
                } else {
                    Utils.doNothing(response, url, requestObj)
                    val msg = Utils.getString(response, "message")
                    onFailure?.invoke(msg)
                }
            },
            Response.ErrorListener { e ->
                dismissProgress?.invoke()
                Utils.toastException(myActivity(), e)
                // On a network error, a toast is shown and onFailure receives the error's
                // localized message.
                onFailure?.invoke(e.localizedMessage)
            }
        ) {
            /**
             * Passing some request headers
             */
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["x-access-token"] = session.userToken.toString()
                return headers
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1f
        )

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "supplier_subscribe")
    }

    /**
     * Offers a wallet top-up for the shortfall. The wallet screen is started for a result with
     * Mpesa.MPESA_REQUESTCODE, and the amount to load is rounded with Utils.bdCeiling.
     * onActivityResult later resumes the parked payment.
     */
    fun insufficientBalance(amt: CurrencyQuantity) {
        AlertDialog.Builder(myActivity())
            .setTitle(getString(R.string.insufficient_funds))
            .setMessage(getString(R.string._needs_additional_funds_not_agent, amt.prettyString()))
            .setPositiveButton(getString(R.string.top_up)) { _, _ ->
                val intent =
                    Utils.Intent(myActivity(), SharedMainActivity::class.java)
                intent.putExtra("name", ActivityName.WALLET_ACTIVITY_NAME)
                intent.putExtra("amount_to_load", Utils.bdCeiling(amt.quantity))
                Utils.startActivityForResult(this, intent, Mpesa.MPESA_REQUESTCODE)
            }.setNegativeButton(getString(R.string.cancel), null)
            .create().show()
    }

    /**
     * Loads the fee rates and keeps the rate of the first entry whose transaction_type matches the
     * escrow key. With fromTask set, it then calls deductPayment with the parked payment. The !!
     * relies on pending_amount still being set, which is why onResume passes fromTask only in that
     * case.
     */
    private fun loadRates(fromTask: Boolean = false) {
        val manager = SessionManager.session()
        val requestObj = JSONObject()
        val url = AppConfig.TRANSACTION_RATES_URL()
        if (fromTask) showProgress(getString(R.string.calculating_))
        val stringRequest = object : JsonObjectRequest(
            Method.GET, url, requestObj,
            Response.Listener { response ->
                hideProgress()
                Log.e("", "Transactions Response: $response")
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, myActivity())) {
                    val data = response.getJSONArray("data")
                    val obj = (0 until data.length()).map {
                        data.getJSONObject(it)
                    }.filterNotNull().firstOrNull {
                        Utils.getString(it, "transaction_type") == TransactionType.SUPPLIER_MODULE_ESCROW.toKey()
                    }
                    // If no escrow entry is found, transactionRate stays null, and the next
                    // deductPayment starts another rate load.
                    if (obj != null) {
                        transactionRate = Utils.getBigDecimal(obj, "rate")

                        if (fromTask) {
                            deductPayment(pending_amount!!, pending_quote)
                        }
                    }
                } else Utils.doNothing(url, response)
            },
            Response.ErrorListener { e ->
                hideProgress()
                Utils.toastException(myActivity(), e)
            }
        ) {
            /**
             * Passing some request headers
             */
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["x-access-token"] = manager!!.userToken.toString()
                return headers
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1f
        )

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "transaction_rates")
    }

    /**
     * Opens the shared success page with the given texts. The chat target is chosen by comparing
     * msg_chat_with with the chat_with_customer string. A match chats with the quote's uid and
     * username. Anything else chats with hardware_uid and the hardware name.
     */
    fun onSuccess(
        title: String,
        msg: String?,
        msg_chat_with: String?,
        quote: Quotation,
        msg_text: String?
    ) {
        Utils.startActivity(this, Utils.Intent(
            myActivity(),
            SharedMainActivity::class.java
        ).putExtra("name", ActivityName.SUCCESS_PAGE)
            .putExtra("message", msg)
            .putExtra("title", title)
            .putExtra("msg_prompt", msg_text)
            .putExtra("chat_with", msg_chat_with)
            .putExtra("success_action", WalletSuccess.SuccessAction.OrderSupplies)
            .apply {
                if (msg_chat_with == getString(R.string.chat_with_customer)) {
                    putExtra("chat_uid", quote.uid.toString())
                        .putExtra("chat_username", quote.username)
                } else {
                    putExtra("chat_uid", quote.hardware_uid.toString())
                        .putExtra("chat_username", quote.hardware)
                }
            })
    }

    companion object {
        /**
         * Puts quoteId under the id key as a plain String. The development id is stored as the
         * string form of its val().
         */
        fun newInstance(quoteId: String? = null, developmentId: ID.Development? = null): QuotesFragment {
            val fragment = QuotesFragment()
            val args = Bundle()
            args.putString(ExtrasTag.id.name, quoteId)
            developmentId?.let { args.putString(ExtrasTag.development.name, "${it.`val`()}") }
            fragment.arguments = args
            return fragment
        }

        /**
         * Sums unit_price times quantity over all products and adds transport, with 0.0 when
         * transport is null. For example, 2 × 500 and 3 × 100 with transport 200 give 1000 + 300 +
         * 200 = 1500. The !! calls throw if any product, price or quantity is null.
         */
        fun total_bill(quotation: Quotation): BigDecimal {
            return Utils.bdSum(quotation.products.map {
                it?.unit_price!!.multiply(Utils.toBigDecimal(it?.quantity!!))
            }).add(Utils.toBigDecimal(quotation.transport ?: 0.0))
        }
    }
}
