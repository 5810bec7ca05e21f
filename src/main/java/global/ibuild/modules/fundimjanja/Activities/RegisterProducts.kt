/*
 * Runs the screen where a user, or an agent acting for another user, picks products to register
 * against one hardware ID and then pays for and submits them. Typed text is debounced and sent as
 * a product search, and results are shown grouped by category in a CategoryAdapter. Its checkbox
 * callbacks add to or remove from the horizontal cart held by ProductAdapterAcc. Every cart change
 * calls recalibrate, which recomputes the total from the flat fee and relabels the checkout
 * button. Checkout opens a confirmation dialog, then pay checks the wallet, charges it and calls
 * addProducts, which PATCHes the product IDs to the server. Leaving with a non-empty cart saves it
 * to Db, and the next visit for the same hardware ID offers to restore it.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Adapters.CategoryAdapter
import global.ibuild.modules.fundimjanja.Adapters.ProductAdapterAcc
import global.ibuild.modules.fundimjanja.Adapters.ProductConfirmAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.JSONParser
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.fundimjanja.POJOs.ProductCategory
import global.ibuild.modules.fundimjanja.POJOs.ProductChild
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlin.math.ceil

import kotlinx.android.synthetic.main.activity_register_products.*

import org.json.JSONObject

/**
 * Acts as the CategoryListener for the search results, so checking or unchecking a search row
 * changes the cart directly.
 */
class RegisterProducts : BaseActivity(), CategoryAdapter.CategoryListener {
    var productsAdapter: ProductAdapterAcc? = null
    var uid: String? = null
    var primary_phone: String? = null
    var hardware_id: ID.Hardware? = null
    lateinit var searchAdapter: CategoryAdapter
    /**
     * Charge per block of products, computed once in onCreate; total is derived from it in
     * recalibrate.
     */
    var flatFee: CurrencyQuantity? = null
    var total: CurrencyQuantity? = null
    var wasEmpty = false
    var completed = false
    var searching = false
    var agent = false
    internal var parser = JSONParser()

    /**
     * Read when the activity object is constructed, so it reflects whichever user the session held
     * at that moment.
     */
    val mUser = session.user

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_products)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener { onBackPressed() })
        findViewById<EditText>(R.id.search_text).requestFocus()

        uid = Utils.getIntentString(intent, ExtrasTag.uid)
        primary_phone = Utils.getIntentString(intent, ExtrasTag.phone)
        hardware_id = Utils.getIntentId(intent, ExtrasTag.hardware_id) as ID.Hardware?
        wasEmpty = Utils.getIntentBoolean(intent, ExtrasTag.empty,true)
        // The caller counts as an agent when the phone number passed in differs from the signed-in
        // user's own number.
        agent = primary_phone != mUser.phone_no
        initUi()
        // The fee is the transaction charge applied to a zero amount, so it holds only the charge
        // for this transaction type, in the user's currency.
        flatFee = AppConfig
                .getAmountPlusApplicableTransactionCharge(TransactionType.SUPPLIER_MODULE_SUBSCRIPTION,
                        CurrencyQuantity(Utils.BD_ZERO, session.currentUserCurrency),
                        Utils.MC_LIABILITIES
                )

        // A cart saved by an earlier onBackPressed for this hardware ID is offered back to the
        // user before anything else is selected.
        val sessionProducts = Db(this).getSession(hardware_id!!)
        if (sessionProducts.isNotEmpty()) {
            cofirmSession(sessionProducts)
        }
    }

    /**
     * Each removal is wrapped on its own, so one failing item does not stop the rest of the
     * category from being cleared; both adapters are redrawn once after the loop.
     */
    override fun onUnSelectAll(product: ProductCategory?) {
        product?.items?.forEach {
            try {
                productsAdapter?.removeSilent(it.toProduct())
                searchAdapter.selection.remove(it.product_id)
            } catch (e: Exception) {}
        }
        productsAdapter?.notifyDataSetChanged()
        searchAdapter.notifyDataSetChanged()
        recalibrate()
    }

    /**
     * Uses the silent add so the cart is redrawn once after the whole category rather than per
     * item, then scrolls to the first cart entry.
     */
    override fun onSelectAll(product: ProductCategory?) {
        product?.items?.forEach {
            productsAdapter?.addSilent(it.toProduct())
            searchAdapter.addSelection(it)
        }
        productsAdapter?.notifyDataSetChanged()
        searchAdapter.notifyDataSetChanged()
        selection_recycler.smoothScrollToPosition(0)
        recalibrate()
    }

    override fun onCheck(product: ProductChild?) {
        productsAdapter?.add(product!!.toProduct())
        selection_recycler.smoothScrollToPosition(0)
        recalibrate()
    }

    /**
     * A failure while removing is swallowed, and then recalibrate is skipped too, so the button
     * text keeps its previous value.
     */
    override fun onUnCheck(product: ProductChild?) {
        try{
            productsAdapter?.removeProduct(product?.toProduct())
            recalibrate()
        } catch (e: Exception) {}
    }

    /**
     * These keys must match the ones read back in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("uid", uid)
        outState.putString("customer_phone", primary_phone)
        outState.putSerializable("hardware_id", hardware_id)
        outState.putBoolean("empty", wasEmpty)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        uid = savedInstanceState?.getString("uid")
        primary_phone = savedInstanceState?.getString("customer_phone")
        hardware_id = savedInstanceState?.getSerializable("hardware_id") as? ID.Hardware
        // A missing bundle or key falls back to true, the same default that onCreate uses for the
        // intent extra.
        wasEmpty = savedInstanceState?.getBoolean("empty", true) ?: true
    }

    private fun initUi() {
        val context = this
        // The cart adapter reports row taps, which open the remove dialog, and empty-state
        // changes, which toggle the placeholder view.
        productsAdapter = ProductAdapterAcc(context, object : ProductAdapterAcc.ProductListener {
            override fun onClick(product: Product) {
                showRemoveDialog(product)
            }

            override fun emptyCheck(empty: Boolean) {
                empty_view2.visibility = if (empty) View.VISIBLE else View.GONE
            }
        })
        selection_recycler.adapter = productsAdapter
        selection_recycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        selection_recycler.setHasFixedSize(true)

        recycler.layoutManager = LinearLayoutManager(context)
        recycler.setHasFixedSize(true)

        // A search runs immediately on the keyboard's search action, skipping the debounce;
        // returning false leaves the default IME handling in place.
        search_text?.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val text = findViewById<EditText>(R.id.search_text)?.text.toString()
                if (text.isNotEmpty() && !text.isBlank()) {
                    search(text)
                }
            }
            false
        })

        search_text?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Only a change that inserts more than one character at once, such as a paste or a
            // suggestion, schedules a debounced search; single keystrokes just stop the spinner.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (count > 1) {
                    refresh.isRefreshing = true
                    restart()
                } else {
                    refresh.isRefreshing = false
                }
            }
        })

        // The cart must hold at least one product before the confirmation dialog opens.
        Utils.setOnClickListener(findViewById<Button>(R.id.checkout), View.OnClickListener {
            if (productsAdapter!!.products.isNotEmpty()) {
                confirmProducts()
            } else {
                Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.select_items_first))
            }
        })

        // Pulling to refresh does not reload anything; it only clears the spinner.
        Utils.setOnRefreshListener(findViewById<SwipeRefreshLayout>(R.id.refresh), SwipeRefreshLayout.OnRefreshListener { refresh.isRefreshing = false })
    }

    /**
     * Builds a dialog that lists the current cart; removing a row there removes it from the cart
     * as well and updates the total.
     */
    private fun confirmProducts() {
        @SuppressLint("InflateParams") val view = layoutInflater.inflate(R.layout.dialog_confirm_products, null, false)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        val context = this
        // Declared before it is assigned so that the removal lambda can refer to the adapter it is
        // passed into.
        var adp: ProductConfirmAdapter? = null
        adp = ProductConfirmAdapter(context, productsAdapter!!.products, {
            productsAdapter?.removeProduct(it.product_id)
            adp?.removeProduct(it.product_id)
            recalibrate()
        })
        recycler.adapter = adp
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(context)
        AlertDialog.Builder(context)
                .setTitle(getString(R.string.confirm_products))
                .setMessage(getString(R.string.you_are_about_to_pay_for_these_items))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(confirmationText
                ) { _, _ ->
                    if (productsAdapter!!.products.isNotEmpty()) {
                        // Emptiness is checked again because the user may have removed every row
                        // inside the dialog.
                        pay()
                    } else {
                        Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.select_items_first))
                    }
                }
                .create()
                .show()
    }

    /**
     * Picks the positive button label: a payment request when acting for another user, otherwise
     * pay if the fee is above zero, else submit.
     */
    private val confirmationText: Int
        get() {
            return if (session.isRegisteringAnotherUser()) R.string.request_user_payment else
                if (Utils.GT0(flatFee?.quantity ?: Utils.BD_ZERO)) R.string.pay else R.string.submit
        }

    private fun recalibrate() {
        val size = productsAdapter!!.products.size

        // the flat fee is charged once for every started block of 20 products
        total = Utils.times(flatFee!!, ceil(size / 20.0))

        val checkoutBtn = findViewById<Button>(R.id.checkout)
        // With no fee to charge, the button reads submit instead of showing the count and the
        // total.
        val btnText = if (Utils.GT0(flatFee?.quantity ?: Utils.BD_ZERO))
            getString(R.string.checkout_args, size.toString(), total?.prettyString())
        else
            getString(R.string.submit)

        checkoutBtn.text = btnText
    }

    /**
     * Sends the product IDs in the cart to the server under this hardware ID; it is reached only
     * from the success callback of payFor in pay.
     */
    private fun addProducts() {
        if (null == hardware_id) {
            return
        }
        // The checkout button is disabled and dimmed for the whole request and is restored only on
        // a rejected response or an error.
        findViewById<Button>(R.id.checkout).isEnabled = false
        findViewById<Button>(R.id.checkout).alpha = 0.3f
        val array = Utils.ja()
        productsAdapter?.products?.forEach { array.put(it.product_id?.`val`()) }
        val jsonObject = Utils.jo("product_ids", array)
        val url = "${AppConfig.SUPPLIER_MODULE()}/addproductsto/$hardware_id"

        val jsonObjRequest = object : IbuildJsonObjectRequest(Request.Method.PATCH, url, jsonObject, Response.Listener { response ->
            hideProgress()
            Utils.LogI("REGISTER PRODUCTS", "Response: ", response)
            if (AppConfig.isResponseGoodToProceed_Without_Message(response, this@RegisterProducts)) {
                // Marks the wallet as changed in settings after a successful registration.
                settings?.edit()?.putBoolean("wallet_updated", true)?.apply()

                // An agent is sent back to login after registering for someone else; otherwise the
                // success screen is shown with the hardware ID and the product count.
                if (session.isRegisteringAnotherUser()) {
                    Utils.toast(this@RegisterProducts, getString(R.string.you_have_registered_the_product_for_user_with_arg, session.usernameUserX))
                    redirectToAgentLogin()
                } else {

                    Utils.startActivity(this@RegisterProducts, Utils.Intent(this@RegisterProducts, RegistrationSuccessActivity::class.java)
                            .putExtra("id", hardware_id)
                            .putExtra("products", productsAdapter?.products?.size ?: 0))
                }

                // The saved cart is cleared only after the server accepts the products, so a
                // failed request leaves any saved session in place.
                Db(this).clearSession(hardware_id!!)
                completed = true

                finish()
            } else {
                findViewById<Button>(R.id.checkout).alpha = 1f
                findViewById<Button>(R.id.checkout).isEnabled = true
                Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.failed_try_again))
            }
        }, Response.ErrorListener { error ->
            hideProgress()
            findViewById<Button>(R.id.checkout).alpha = 1f
            findViewById<Button>(R.id.checkout).isEnabled = true
            Utils.toast(baseContext, AppConfig.getVolleyErrorMessageToDisplay(error))
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@RegisterProducts)
            }
        }

        jsonObjRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        //Adding request to the queue
        AppController.getInstance().addToRequestQueue(jsonObjRequest, "re_login_social")
    }

    /**
     * Removing from the cart also unticks the product in the search results, but only when a
     * search has already created searchAdapter.
     */
    private fun showRemoveDialog(it: Product) {
        val removeAlert = AlertDialog.Builder(this)
                .setItems(arrayOf<CharSequence>("Remove")) { _, _ ->
                    try {
                        productsAdapter?.removeProduct(it)
                        if (::searchAdapter.isInitialized) {
                            searchAdapter.selection.remove(it.product_id)
                            searchAdapter.notifyDataSetChanged()
                        }
                        this.recalibrate()
                    } catch (e: Exception) {}
                }.create()
        removeAlert.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_register_products, menu)
        menu?.findItem(R.id.help)?.setIcon(drawable(this, R.drawable.ic_question))
        return true
    }

    /**
     * Every menu item selected here opens the help dialog, whichever item it is.
     */
    override fun OptionsItemSelected(item: MenuItem): Boolean {
        showHelp()
        return true
    }

    /**
     * Closing the help dialog, by any means, chains into the pricing prompt.
     */
    private fun showHelp() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.how_to_register_a_product))
                .setView(layoutInflater.inflate(R.layout.dialog_reg_product_help, null, false))
                .setOnDismissListener { showPricingPrompt() }
                .setPositiveButton("OK", null)
                .create()
                .show()
    }

    private fun showPricingPrompt() {
        val view: View = layoutInflater.inflate(R.layout.dialog_product_pricing_prompt, null, false)
        val textView = view.findViewById<TextView>(R.id.text)
        // The prompt is filled with the fee twice, then twice the fee and three times the fee,
        // matching the one, two and three block totals from recalibrate.
        textView.text = getString(R.string.pricing_prompt, flatFee?.prettyString(), flatFee?.prettyString(), Utils.times(flatFee, 2).prettyString(), Utils.times(flatFee, 3).prettyString())

        AlertDialog.Builder(this)
                .setView(view)
                .setTitle(getString(R.string.pricing))
                .setPositiveButton(getString(R.string.ok)) { dialog, which -> }
                .create()
                .show()
    }

    /**
     * Fetches products matching the text, grouped by category, and replaces the results list with
     * a new CategoryAdapter on each response.
     */
    private fun search(text: String) {
        val url = AppConfig.SUPPLIER_MODULE() + "/product?group_by_categories=true"

        refresh.isRefreshing = true
        searching = true
        val jsonObjRequest = object : IbuildJsonObjectRequest(Request.Method.GET, url, true, text, false, 1, Response.Listener<JSONObject> { response ->
            Utils.LogI("RESPONSE", "Response: ", response)
            if(AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                val data = Utils.getJSONObject(response, "data")
                val cats: MutableList<ProductCategory> = ArrayList()
                // Each key of the data object is a category name whose value is an array of
                // products; a product that fails to parse is logged and skipped while the rest of
                // its category is kept.
                data?.keys()?.forEach {
                    val jsonArray = Utils.getJSONArray(data, it)
                    val child: MutableList<ProductChild> = ArrayList()
                    (0 until jsonArray.length()).map { index -> Utils.getJSONObject(jsonArray, index) }.forEach { json ->
                        try {
                            val p = Product.fromJson(json)
                            child.add(ProductChild.fromProduct(p))
                        } catch (ex: Exception) {
                            Log.e("ERROR", ex.localizedMessage, ex)
                        }
                    }
                    val pc = ProductCategory(it, child)
                    cats.add(pc)
                }
                searchAdapter = CategoryAdapter(this, cats)
                // Seeds the new adapter's selection with the cart's product IDs so items already
                // in the cart show as checked.
                searchAdapter.selection.addAll(productsAdapter?.products!!.map { it.product_id })
                recycler.adapter = searchAdapter
                searchAdapter.notifyDataSetChanged()
                if (!searching) hideKeyboard()
                searching = false
            }
            // The spinner and the searching flag are reset whether or not the response was
            // accepted.
            refresh.isRefreshing = false
            searching = false
        }, Response.ErrorListener { error ->
            refresh.isRefreshing = false
            searching = false
            Utils.toast(IbuildLocatingAppCompatActivity.context, AppConfig.getVolleyErrorMessageToDisplay(error))
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@RegisterProducts)
            }
        }

        jsonObjRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        //Adding request to the queue
        AppController.getInstance().addToRequestQueue(jsonObjRequest)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the wallet balance on every resume, so the check in pay sees the balance after
        // the user returns from a top-up screen.
        loadWalletBalance()
    }

    /**
     * Does nothing if no total has been computed yet.
     */
    private fun pay() {
        total?. let {
            val balance = session.currentWalletAvailableBalance
            // With a balance of 100 and a total of 150, the difference is -50, so the user is
            // asked to cover the missing 50 and no charge is made.
            val shortfall = Utils.subtract(balance, it)
            if (shortfall.LT0()) {
                insufficientBalance(Utils.subtract(it, balance))
                Utils.toast(this, R.string.insufficient_funds)
                return
            }

            // Only a successful wallet charge leads to addProducts; a failure just shows its
            // message.
            payFor(TransactionType.SUPPLIER_PRODUCT_REGISTRATION, it, {
                addProducts()
            }, {
                Utils.toast(this, it)
            })
        }
    }

    /**
     * Handles the result of an M-Pesa top-up; any result code other than OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Mpesa.MPESA_REQUESTCODE && resultCode == Activity.RESULT_OK) {
            // make sure the request was successful
            val status = Utils.getIntentInt(data, ExtrasTag.state, Mpesa.STATE_PENDING)
            val msg = Utils.getIntentString(data, ExtrasTag.msg)
            val payment = Utils.getIntentString(data, ExtrasTag.amount)
            val checkout = Utils.getIntentString(data, ExtrasTag.checkout_id)
            when {
                // A confirmed top-up goes straight back into pay, which checks the balance again
                // before charging.
                status != null && status == Mpesa.STATE_SUCCESS -> {
                    val text = getString(R.string.success_proceeding_with_pay)
                    toastLong(text)
                    pay()
                }
                status != null && status == Mpesa.STATE_PENDING -> {
                    // nothing to do while the payment is still pending
                }
                else -> {
                    if (null != msg) {
                        toast(msg)
                    }
                    loadWalletBalance { pay() }
                }
            }
        }
    }

    /**
     * Indexes the cart by product ID in cart order; a repeated ID keeps the last product seen.
     */
    private fun productsMap(): Map<ID.SupplierModuleProduct?, Product> {
        val result = LinkedHashMap<ID.SupplierModuleProduct?, Product>()
        productsAdapter?.products?.forEach {
            result[it.product_id] = it
        }
        return result
    }


    var myHandler : Handler = Handler()
    /**
     * Debounce delay in milliseconds between the last qualifying text change and the search it
     * triggers.
     */
    private val TIME_TO_WAIT = 1300L


    /**
     * An empty cart leaves at once; otherwise the user confirms, and the cart is saved for this
     * hardware ID before the activity closes.
     */
    override fun onBackPressed() {
        if (productsAdapter!!.products.isEmpty()) {
            super.onBackPressed()
            return
        }
        val message = getString(R.string.are_you_sure_session_save)
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.question_exit))
                .setMessage(message)
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .setPositiveButton(getString(R.string.exit)) { _, _ -> val db = Db(this)
                    showProgress()
                    // The database write runs off the main thread; hiding the progress view, the
                    // toast and finish are posted back to the UI thread once the write returns.
                    Thread {

                        //do in a thread
                        db.addSession(hardware_id!!, productsAdapter!!.products)
                        runOnUiThread {
                            hideProgress()
                            Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.session_saved))
                            if (session.isRegisteringAnotherUser()) redirectToAgentLogin()
                            finish()
                        }

                    }.start()
                }

                .create()
                .show()
    }

    /**
     * Ends the agent's session for the other user: it clears the flags and user data, signs out of
     * Firebase, and opens the login screen after two seconds.
     */
    private fun redirectToAgentLogin() {
        session.setRegisteringAnotherUser(false)
        session.unsetUser()
        session.userType = "data"
        session.ownerAvatar = "data"
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        Handler().postDelayed({Utils.startActivity(this, Utils.Intent(this, LoginActivity::class.java))}, 2000)
    }

    /**
     * Either choice deletes the saved cart, so it is offered only once; accepting first loads it
     * into the cart and updates the total.
     */
    private fun cofirmSession(sessionProducts: List<Product>) {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.resume_session))
                .setMessage(getString(R.string.would_you_like_to_resume_your_previous_session))
                .setNegativeButton(R.string.no) { _, _ -> Db(this).clearSession(hardware_id!!) }
                .setPositiveButton(R.string.yes) { _, _ ->
                    productsAdapter?.products?.addAll(sessionProducts)
                    productsAdapter?.notifyDataSetChanged()
                    recalibrate()
                    Db(this).clearSession(hardware_id!!)
                    Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.session_restored))
                }
                .create()
                .show()
    }

    /**
     * Reads the search box when it fires, so it searches for the text as it stands after the
     * debounce delay, not when it was scheduled.
     */
    var myRunnable: Runnable = object : Runnable {
        override fun run() {
            val text = findViewById<EditText>(R.id.search_text).text.toString()
            if (text.isNotEmpty() && !text.isBlank()) {
                search(text)
            }
        }
    }

    fun start() {
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }

    fun stop() {
        myHandler.removeCallbacks(myRunnable)
    }

    /**
     * Cancels any pending search and schedules a new one, so a run of rapid changes triggers a
     * single search 1300 ms after the last one.
     */
    fun restart() {
        myHandler.removeCallbacks(myRunnable)
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)

    }
}
